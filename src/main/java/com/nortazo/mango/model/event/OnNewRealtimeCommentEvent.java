package com.nortazo.mango.model.event;

import com.nortazo.mango.model.Comment;

/**
 * Pushes a new comment to the realtime database.
 */
public class OnNewRealtimeCommentEvent {

    private Comment comment;

    public OnNewRealtimeCommentEvent(Comment comment) {
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
