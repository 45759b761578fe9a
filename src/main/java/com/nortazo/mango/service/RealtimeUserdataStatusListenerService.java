package com.nortazo.mango.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.RelatedTypeEnum;
import com.nortazo.mango.model.event.OnPushUpdateUserDeviceEvent;
import com.nortazo.mango.model.event.OnUpdateBlockedlistStatusEvent;
import com.nortazo.mango.model.event.OnUpdateBookShelfStatusEvent;
import com.nortazo.mango.model.event.OnUpdateMyUserdetailStatusEvent;
import com.nortazo.mango.model.realtime.UserdataStatus;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.DeviceUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import java.util.Map;

/**
 * Follows what the signed-in user's other devices changed (realtime
 * "userdata_status/user_<uid>/<ACTION>"). For each change not yet handled here, it drops the
 * local copies of that data and tells the open screens to reload. Handled times are kept per user
 * and action under USERDATA_STATUS_HANDLED_TIME_<uid>_<ACTION>, so a change made while this
 * device was off is applied at the next start. Runs after login when the remote setting
 * SETTING_ENABLE_REALTIME_USERDATA_STATUS is on.
 */
public class RealtimeUserdataStatusListenerService {

    public static final String HANDLED_TIME_PREFIX = "USERDATA_STATUS_HANDLED_TIME_";

    private static final RealtimeUserdataStatusListenerService INSTANCE = new RealtimeUserdataStatusListenerService();

    /** The user whose status already has a listener; it stays attached for the process. */
    private String listeningUserId;

    public static RealtimeUserdataStatusListenerService getInstance() {
        return INSTANCE;
    }

    public synchronized void runCheck(Context context) {
        try {
            if (!ConfigCacheService.getSettingEnableRealtimeUserdataStatus()) {
                return;
            }
            if (!UserService.getInstance().isSignedIn()) {
                return;
            }
            final String userId = UserService.getInstance().getCurrentUser().getId();
            if (userId.equals(listeningUserId)) {
                return;
            }
            listeningUserId = userId;
            // this device is registered under the user once it signs in (MyApplication)
            EventBusUtils.post(new OnPushUpdateUserDeviceEvent());

            final Context appContext = context.getApplicationContext();
            final String deviceId = DeviceUtils.getDeviceId(appContext);

            // The listener first reports the last change of every action, then each new one.
            // Callbacks arrive on the main thread; the work moves to a worker, since dropping the
            // block list may wait for a load in progress.
            RealtimeServiceFactory.pickService().receiveUpdateUserdataStatus(userId, new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                    applyStatus(appContext, userId, deviceId, snapshot);
                }

                @Override
                public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                    applyStatus(appContext, userId, deviceId, snapshot);
                }

                @Override
                public void onChildRemoved(DataSnapshot snapshot) {
                }

                @Override
                public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Log.w("MANGO", "Userdata status listener cancelled: " + error.getMessage());
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void applyStatus(Context context, String userId, String deviceId, DataSnapshot snapshot) {
        final Object value = snapshot.getValue();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!UserService.getInstance().isSignedIn() || !userId.equals(UserService.getInstance().getCurrentUser().getId())) {
                        return;
                    }
                    UserdataStatus status = JsonUtils.mapToObject((Map<String, Object>) value, UserdataStatus.class);
                    if (status == null || status.getAction() == null) {
                        return;
                    }
                    StateRepository stateRepository = new StateRepository(context);
                    String handledKey = HANDLED_TIME_PREFIX + userId + "_" + status.getAction().name();
                    String handled = stateRepository.getValueById(handledKey);
                    if (handled != null && Long.parseLong(handled) >= status.getUpdatedTime()) {
                        return;
                    }
                    stateRepository.save(new RealmState(handledKey, String.valueOf(status.getUpdatedTime())));
                    // This device's own changes are already applied here.
                    if (deviceId.equals(status.getDeviceId())) {
                        return;
                    }

                    switch (status.getAction()) {
                        case BOOKSHELF:
                            stateRepository.deleteBeginsWith("LAST_DATA_USER_FAVOURITE");
                            EventBusUtils.post(new OnUpdateBookShelfStatusEvent());
                            break;
                        case MY_COLLECTION:
                            stateRepository.deleteBeginsWith("LAST_DATA_RELATED_TOP_" + RelatedTypeEnum.USER_COLLECTION);
                            stateRepository.deleteBeginsWith("LAST_DATA_RELATED_RECENT_" + RelatedTypeEnum.USER_COLLECTION);
                            stateRepository.deleteBeginsWith("LAST_DATA_USER_COLLECTION_COUNT_PRIVATE");
                            break;
                        case MY_COMMENT:
                            stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_MYSELF");
                            stateRepository.deleteBeginsWith("LAST_DATA_USER_COMMENT_COUNT_PRIVATE");
                            break;
                        case MY_COMMENT_BOOKMARK:
                            UserCacheService.getInstance().cleanBookmarkComment();
                            break;
                        case BLOCKED_LIST:
                            UserBlockListService.getInstance().clearAll();
                            UserCacheService.getInstance().cleanAfterChangeComment();
                            EventBusUtils.post(new OnUpdateBlockedlistStatusEvent());
                            break;
                        case MY_USERDETAIL:
                            UserCacheService.getInstance().cleanAfterChangeProfile(userId);
                            PortfolioService.getInstance().init();
                            EventBusUtils.post(new OnUpdateMyUserdetailStatusEvent());
                            break;
                        default:
                            // Favourite collections and quotations are not kept on the device.
                            break;
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }
}
