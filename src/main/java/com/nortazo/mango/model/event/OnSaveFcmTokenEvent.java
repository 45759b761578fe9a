package com.nortazo.mango.model.event;

/**
 * Stores a new FCM registration token.
 */
public class OnSaveFcmTokenEvent {

    private String token;

    public OnSaveFcmTokenEvent(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
