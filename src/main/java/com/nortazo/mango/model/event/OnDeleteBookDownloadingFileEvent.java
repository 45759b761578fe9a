package com.nortazo.mango.model.event;

/**
 * Deletes the downloading-file records of a book.
 */
public class OnDeleteBookDownloadingFileEvent {

    private String bookId;

    public OnDeleteBookDownloadingFileEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
