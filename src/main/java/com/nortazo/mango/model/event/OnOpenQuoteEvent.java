/*
 * Pairs the comment holding the quote with the Activity from which the book is opened.
 */
package com.nortazo.mango.model.event;

import android.app.Activity;

import com.nortazo.mango.model.Comment;

/**
 * Opens the book at the quote of a comment.
 */
public class OnOpenQuoteEvent {

    private Comment comment;
    /**
     * Holds a strong reference to the Activity for as long as this event object lives.
     */
    private Activity activity;

    public OnOpenQuoteEvent(Comment comment, Activity activity) {
        this.comment = comment;
        this.activity = activity;
    }

    public Comment getComment() {
        return comment;
    }

    public Activity getActivity() {
        return activity;
    }
}
