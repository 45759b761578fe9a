/*
 * Carries only the id of the comment whose bookmark was removed, fixed at construction.
 */
package com.nortazo.mango.model.event;

/**
 * A comment bookmark was removed.
 */
public class OnDeleteBookmarkCommentEvent {

    private String commentId;

    public OnDeleteBookmarkCommentEvent(String commentId) {
        this.commentId = commentId;
    }

    public String getCommentId() {
        return commentId;
    }
}
