package com.nortazo.mango.model;

/**
 * Audience of a notification, stored by name() in its "type" field.
 */
public enum NotificationTypeEnum {
    system,
    user
}
