package com.nortazo.mango.model.event;

/**
 * Reloads a book of the reading history from the server.
 */
public class OnFetchAndUpdateLastReadBookEvent {

    private String bookId;

    public OnFetchAndUpdateLastReadBookEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
