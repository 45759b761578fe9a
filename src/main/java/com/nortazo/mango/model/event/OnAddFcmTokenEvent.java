package com.nortazo.mango.model.event;

/**
 * Sends the FCM token of the signed-in user; without a token the stored one is used.
 */
public class OnAddFcmTokenEvent {

    private String token;

    public OnAddFcmTokenEvent() {
    }

    public OnAddFcmTokenEvent(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
