package com.nortazo.mango.model.event;

/**
 * Deletes every comment and review of a user (account deletion).
 */
public class OnDeleteCommentsByUserEvent {

    private String userId;

    public OnDeleteCommentsByUserEvent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
