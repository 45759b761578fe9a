/*
 * Passes the whole Comment object to edit rather than its id; it is fixed at construction.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.Comment;

/**
 * Opens the editor for a comment.
 */
public class OnOpenEditorCommentEvent {

    private Comment comment;

    public OnOpenEditorCommentEvent(Comment comment) {
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
