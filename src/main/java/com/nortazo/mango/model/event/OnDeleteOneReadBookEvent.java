package com.nortazo.mango.model.event;

/**
 * A book was removed from the reading history, by id.
 */
public class OnDeleteOneReadBookEvent {

    private String bookId;

    public OnDeleteOneReadBookEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
