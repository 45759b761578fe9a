/*
 * Carries only a notification kind and no user id, unlike the per-user read-all event; the type is
 * stored as given, without a null check.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.realtime.NotificationStatusTypeEnum;

/**
 * Every system notification was read.
 */
public class OnUpdateNotificationStatusReadAllForSystemEvent {

    private NotificationStatusTypeEnum type;

    public OnUpdateNotificationStatusReadAllForSystemEvent(NotificationStatusTypeEnum type) {
        this.type = type;
    }

    public NotificationStatusTypeEnum getType() {
        return type;
    }
}
