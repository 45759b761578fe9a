package com.nortazo.mango.model.event;

import com.nortazo.mango.model.Comment;

/**
 * Writes an activity log for the author of a liked comment.
 */
public class OnAddFavouriteCommentLogEvent {

    private Comment comment;

    public OnAddFavouriteCommentLogEvent(Comment comment) {
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
