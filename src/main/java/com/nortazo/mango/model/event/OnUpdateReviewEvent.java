package com.nortazo.mango.model.event;

import com.nortazo.mango.model.Review;

/**
 * A review was written (edit: an existing one was changed).
 */
public class OnUpdateReviewEvent {

    private Review review;
    private boolean edit;

    public OnUpdateReviewEvent(Review review, boolean edit) {
        this.review = review;
        this.edit = edit;
    }

    public Review getReview() {
        return review;
    }

    public boolean isEdit() {
        return edit;
    }
}
