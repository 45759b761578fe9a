/*
 * Carries one NotificationStatus, the unread count of one notification kind together with its last
 * item, so the record travels whole rather than as single fields.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.realtime.NotificationStatus;

/**
 * The notification status of the signed-in user changed.
 */
public class OnUpdateNotificationStatusEvent {

    private NotificationStatus notificationStatus;

    public OnUpdateNotificationStatusEvent(NotificationStatus notificationStatus) {
        this.notificationStatus = notificationStatus;
    }

    public NotificationStatus getNotificationStatus() {
        return notificationStatus;
    }
}
