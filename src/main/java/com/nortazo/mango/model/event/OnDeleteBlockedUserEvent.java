package com.nortazo.mango.model.event;

/**
 * A user was removed from the blocked list.
 */
public class OnDeleteBlockedUserEvent {

    private String blockedUserId;

    public OnDeleteBlockedUserEvent(String blockedUserId) {
        this.blockedUserId = blockedUserId;
    }

    public String getBlockedUserId() {
        return blockedUserId;
    }
}
