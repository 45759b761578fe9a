package com.nortazo.mango.model.event;

/**
 * The avatar of this user changed.
 */
public class OnChangedAvatarEvent {

    private String userId;

    public OnChangedAvatarEvent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
