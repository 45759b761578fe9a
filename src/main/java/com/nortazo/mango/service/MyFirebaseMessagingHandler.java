package com.nortazo.mango.service;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.nortazo.mango.MainActivity;
import com.nortazo.mango.model.NotificationTypeEnum;
import com.nortazo.mango.model.event.OnClearNotificationCacheEvent;
import com.nortazo.mango.model.event.OnSaveSuggestionBookEvent;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.notification.myself.MyselfNotificationActivity;
import com.nortazo.mango.ui.notification.system.SystemNotificationActivity;
import com.nortazo.mango.utils.LangUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts on a push payload: the data of a tapped push (the launch extras of MainActivity) or the
 * meta of a notification row. Payload keys, all string values:
 * ACTION (an ActionEnum name, run as a data message); BOOK_ID, AUTHOR_ID, COLLECTION_ID,
 * COMMENT_ID or USER_ID (opens that screen, the first present in this order; a pushed book is also
 * kept as today's suggestion for the home Today row); NOTIFICATION_TYPE
 * (a NotificationTypeEnum name, opens that notification list, refreshed). Other keys, such as the
 * ones the messaging service adds, are ignored.
 */
public class MyFirebaseMessagingHandler {

    public static final String ACTION = "ACTION";
    public static final String BOOK_ID = "BOOK_ID";
    public static final String AUTHOR_ID = "AUTHOR_ID";
    public static final String COLLECTION_ID = "COLLECTION_ID";
    public static final String COMMENT_ID = "COMMENT_ID";
    public static final String USER_ID = "USER_ID";
    public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";

    private static final MyFirebaseMessagingHandler INSTANCE = new MyFirebaseMessagingHandler();

    public static MyFirebaseMessagingHandler getInstance() {
        return INSTANCE;
    }

    public void onMessageReceived(MainActivity activity, Bundle data) {
        try {
            if (data == null) {
                return;
            }

            if (data.getString(ACTION) != null) {
                Map<String, String> map = new HashMap<>();
                for (String key : data.keySet()) {
                    Object value = data.get(key);
                    if (value != null) {
                        map.put(key, value.toString());
                    }
                }
                MyFirebaseDataBackgroundHandler.getInstance().onMessageReceived(activity.getApplicationContext(), map);
            }

            if (data.getString(BOOK_ID) != null) {
                EventBusUtils.post(new OnSaveSuggestionBookEvent(data.getString(BOOK_ID)));
                OpenBookService.getInstance().openBook(activity, data.getString(BOOK_ID));
            } else if (data.getString(AUTHOR_ID) != null) {
                MyFirebaseDynamicLinksService.getInstance().openAuthor(activity, data.getString(AUTHOR_ID));
            } else if (data.getString(COLLECTION_ID) != null) {
                MyFirebaseDynamicLinksService.getInstance().openCollection(activity, data.getString(COLLECTION_ID));
            } else if (data.getString(COMMENT_ID) != null) {
                MyFirebaseDynamicLinksService.getInstance().openComment(activity, data.getString(COMMENT_ID));
            } else if (data.getString(USER_ID) != null) {
                MyFirebaseDynamicLinksService.getInstance().openUser(activity, data.getString(USER_ID));
            } else if (data.getString(NOTIFICATION_TYPE) != null) {
                openNotifications(activity, NotificationTypeEnum.valueOf(data.getString(NOTIFICATION_TYPE)));
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The list's cache is dropped first, so the pushed notification is in it.
     */
    private void openNotifications(MainActivity activity, NotificationTypeEnum type) {
        EventBusUtils.post(new OnClearNotificationCacheEvent(type));

        Bundle bundle = new Bundle();
        bundle.putString("title", new LangUtils(activity).getStringResourceByName("menu_notification"));
        Intent intent = new Intent(activity, type == NotificationTypeEnum.system
                ? SystemNotificationActivity.class : MyselfNotificationActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
}
