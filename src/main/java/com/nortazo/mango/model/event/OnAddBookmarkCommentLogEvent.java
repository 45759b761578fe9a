package com.nortazo.mango.model.event;

import com.nortazo.mango.model.Comment;

/**
 * Writes an activity log for the author of a bookmarked comment.
 */
public class OnAddBookmarkCommentLogEvent {

    private Comment comment;

    public OnAddBookmarkCommentLogEvent(Comment comment) {
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
