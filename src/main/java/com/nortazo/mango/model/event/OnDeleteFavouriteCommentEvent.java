/*
 * Carries only the id of the comment whose like was removed, fixed at construction.
 */
package com.nortazo.mango.model.event;

/**
 * A comment like was removed.
 */
public class OnDeleteFavouriteCommentEvent {

    private String commentId;

    public OnDeleteFavouriteCommentEvent(String commentId) {
        this.commentId = commentId;
    }

    public String getCommentId() {
        return commentId;
    }
}
