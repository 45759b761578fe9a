/*
 * Event carrying only the id of the liked comment.
 */
package com.nortazo.mango.model.event;

/**
 * A comment was liked.
 */
public class OnAddFavouriteCommentEvent {

    private String commentId;

    public OnAddFavouriteCommentEvent(String commentId) {
        this.commentId = commentId;
    }

    public String getCommentId() {
        return commentId;
    }
}
