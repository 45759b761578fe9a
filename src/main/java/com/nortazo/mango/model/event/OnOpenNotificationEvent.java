/*
 * Carries the opened Notification object itself, so subscribers get its full data without looking
 * it up by id.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.Notification;

/**
 * A notification was opened.
 */
public class OnOpenNotificationEvent {

    private Notification notification;

    public OnOpenNotificationEvent(Notification notification) {
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }
}
