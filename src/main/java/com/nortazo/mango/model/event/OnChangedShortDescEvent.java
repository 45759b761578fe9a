package com.nortazo.mango.model.event;

/**
 * The short description of this user changed.
 */
public class OnChangedShortDescEvent {

    private String userId;

    public OnChangedShortDescEvent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
