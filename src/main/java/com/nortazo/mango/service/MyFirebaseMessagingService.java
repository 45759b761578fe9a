package com.nortazo.mango.service;

import com.nortazo.mango.model.event.OnReceiveDataNotificationEvent;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives FCM messages while the app runs. A data message goes to MyApplication as
 * OnReceiveDataNotificationEvent (MyFirebaseDataBackgroundHandler acts on its ACTION); a tapped
 * notification reaches MainActivity as launch extras instead.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        EventBusUtils.post(new OnReceiveDataNotificationEvent(remoteMessage.getData()));
    }
}
