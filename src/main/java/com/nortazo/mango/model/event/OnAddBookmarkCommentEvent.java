/*
 * Event carrying only the id of the bookmarked comment.
 */
package com.nortazo.mango.model.event;

/**
 * A comment was bookmarked.
 */
public class OnAddBookmarkCommentEvent {

    private String commentId;

    public OnAddBookmarkCommentEvent(String commentId) {
        this.commentId = commentId;
    }

    public String getCommentId() {
        return commentId;
    }
}
