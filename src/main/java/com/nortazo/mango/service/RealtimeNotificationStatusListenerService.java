package com.nortazo.mango.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.mango.Const;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.UnreadNotification;
import com.nortazo.mango.model.event.OnUpdateNotificationStatusEvent;
import com.nortazo.mango.model.realtime.NotificationStatus;
import com.nortazo.mango.model.realtime.NotificationStatusTypeEnum;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import java.util.Map;

/**
 * Follows the signed-in user's unread counters (realtime "notification_status/user_<uid>/<TYPE>")
 * and posts each value as OnUpdateNotificationStatusEvent, which updates the notification badge.
 * System notifications are public, so their count is not kept per user but counted from the ones
 * newer than the last opening of their list (LAST_NOTIFICATION_APP_READ_TIME). Runs after login when the remote setting SETTING_ENABLE_REALTIME_NOTIFICATION_STATUS is on.
 */
public class RealtimeNotificationStatusListenerService {

    private static final RealtimeNotificationStatusListenerService INSTANCE = new RealtimeNotificationStatusListenerService();

    /** The user whose counters already have a listener; it stays attached for the process. */
    private String listeningUserId;

    public static RealtimeNotificationStatusListenerService getInstance() {
        return INSTANCE;
    }

    public synchronized void runCheck(Context context) {
        try {
            if (!ConfigCacheService.getSettingEnableRealtimeNotificationStatus()) {
                return;
            }
            if (!UserService.getInstance().isSignedIn()) {
                return;
            }
            countSystemUnread(context);
            final String userId = UserService.getInstance().getCurrentUser().getId();
            if (userId.equals(listeningUserId)) {
                return;
            }
            listeningUserId = userId;

            // The listener first reports every stored counter, then each change. Callbacks arrive
            // on the main thread.
            RealtimeServiceFactory.pickService().receiveUpdateNotificationStatus(userId, new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                    postStatus(userId, snapshot, false);
                }

                @Override
                public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                    postStatus(userId, snapshot, false);
                }

                @Override
                public void onChildRemoved(DataSnapshot snapshot) {
                    postStatus(userId, snapshot, true);
                }

                @Override
                public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Log.w("MANGO", "Notification status listener cancelled: " + error.getMessage());
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Never opened, the system notifications of the last week count as unread, as the list shows
     * them.
     */
    private void countSystemUnread(Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String readTime = new StateRepository(context.getApplicationContext()).getValueById("LAST_NOTIFICATION_APP_READ_TIME");
                    long since = readTime != null ? Long.parseLong(readTime) : DateTimeUtils.getNowTime() - Const.SEVEN_DAY;
                    UnreadNotification unread = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).countUnreadNotification(since);
                    NotificationStatus status = new NotificationStatus();
                    status.setType(NotificationStatusTypeEnum.SYSTEM);
                    status.setUnreadCount((int) unread.getCountSystem());
                    status.setUpdatedTime(DateTimeUtils.getNowTime());
                    EventBusUtils.post(new OnUpdateNotificationStatusEvent(status));
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * A removed counter counts as read. Counters of a user who is no longer signed in are
     * ignored.
     */
    private void postStatus(String userId, DataSnapshot snapshot, boolean removed) {
        try {
            if (!UserService.getInstance().isSignedIn() || !userId.equals(UserService.getInstance().getCurrentUser().getId())) {
                return;
            }
            NotificationStatus status = removed ? new NotificationStatus()
                    : JsonUtils.mapToObject((Map<String, Object>) snapshot.getValue(), NotificationStatus.class);
            // The node key is the type name, for a value stored without its type.
            if (status.getType() == null) {
                status.setType(NotificationStatusTypeEnum.valueOf(snapshot.getKey()));
            }
            if (removed) {
                status.setUnreadCount(0);
            }
            EventBusUtils.post(new OnUpdateNotificationStatusEvent(status));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
