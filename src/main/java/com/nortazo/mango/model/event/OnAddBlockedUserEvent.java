/*
 * Event carrying the id of the user who was just blocked.
 */
package com.nortazo.mango.model.event;

/**
 * The signed-in user blocked another user.
 */
public class OnAddBlockedUserEvent {

    private String blockedUserId;

    public OnAddBlockedUserEvent(String blockedUserId) {
        this.blockedUserId = blockedUserId;
    }

    public String getBlockedUserId() {
        return blockedUserId;
    }
}
