package com.nortazo.mango.model.event;

import com.nortazo.mango.model.Comment;

/**
 * Writes an activity log for the author of a comment that got a reply.
 */
public class OnAddReplyCommentLogEvent {

    private Comment parentComment;
    private Comment childComment;

    public OnAddReplyCommentLogEvent(Comment parentComment, Comment childComment) {
        this.parentComment = parentComment;
        this.childComment = childComment;
    }

    public Comment getParentComment() {
        return parentComment;
    }

    public Comment getChildComment() {
        return childComment;
    }
}
