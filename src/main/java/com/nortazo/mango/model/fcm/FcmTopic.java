package com.nortazo.mango.model.fcm;

/**
 * Messaging topics the app subscribes to, by name().
 */
public enum FcmTopic {
    all
}
