package com.nortazo.mango.model.event;

/**
 * Drops the has-reading mark of a book once its ad was shown.
 */
public class OnDeleteHasReadingBookEvent {

    private String bookId;

    public OnDeleteHasReadingBookEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
