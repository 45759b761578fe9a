package com.nortazo.mango.model.event;

/**
 * The downloaded copy of a book was deleted.
 */
public class OnDownloadedFileDeletedEvent {

    private String bookId;

    public OnDownloadedFileDeletedEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
