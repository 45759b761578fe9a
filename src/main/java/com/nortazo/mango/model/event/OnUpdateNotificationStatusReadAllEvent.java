/*
 * Names a user and a notification kind whose notifications were all read; unlike the system
 * variant it carries the user id, so user and kind together point at one status record.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.realtime.NotificationStatusTypeEnum;

/**
 * Every notification of a type was read by this user.
 */
public class OnUpdateNotificationStatusReadAllEvent {

    private String userId;
    private NotificationStatusTypeEnum type;

    public OnUpdateNotificationStatusReadAllEvent(String userId, NotificationStatusTypeEnum type) {
        this.userId = userId;
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public NotificationStatusTypeEnum getType() {
        return type;
    }
}
