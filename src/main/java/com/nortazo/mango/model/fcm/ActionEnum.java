package com.nortazo.mango.model.fcm;

/**
 * Action of a data message from the server, by name().
 */
public enum ActionEnum {
    CLEAN_LOCAL_CACHE
}
