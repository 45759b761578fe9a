package com.nortazo.mango.model.event;

/**
 * The display name of this user changed.
 */
public class OnChangedDisplayNameEvent {

    private String userId;

    public OnChangedDisplayNameEvent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
