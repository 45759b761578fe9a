/*
 * The no-argument constructor leaves userId null; the other records which user signed out.
 */
package com.nortazo.mango.model.event;

/**
 * The user signed out.
 */
public class OnLogoutSuccessEvent {

    private String userId;

    public OnLogoutSuccessEvent() {
    }

    public OnLogoutSuccessEvent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
