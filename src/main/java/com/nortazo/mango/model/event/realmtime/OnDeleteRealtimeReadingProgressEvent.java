package com.nortazo.mango.model.event.realmtime;

/**
 * Deletes the reading progress of a book from the realtime database.
 */
public class OnDeleteRealtimeReadingProgressEvent {

    private String bookId;

    public OnDeleteRealtimeReadingProgressEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
