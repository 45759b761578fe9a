package com.nortazo.mango.model.realtime;

/**
 * Kind of notification counted; name() is the database key.
 */
public enum NotificationStatusTypeEnum {
    ACTIVITY,
    SYSTEM
}
