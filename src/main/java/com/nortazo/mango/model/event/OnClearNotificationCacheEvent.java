package com.nortazo.mango.model.event;

import com.nortazo.mango.model.NotificationTypeEnum;

/**
 * Clears the cached notification list of a type (all types when null).
 */
public class OnClearNotificationCacheEvent {

    private NotificationTypeEnum type;

    public OnClearNotificationCacheEvent(NotificationTypeEnum type) {
        this.type = type;
    }

    public NotificationTypeEnum getType() {
        return type;
    }
}
