/*
 * The one-argument constructor covers a whole-book download; the two-argument one also records
 * which chapter finished.
 */
package com.nortazo.mango.model.event;

/**
 * A book (or one chapter of it, chapterId) finished downloading.
 */
public class OnDownloadedFileReadyEvent {

    private String bookId;
    /**
     * Stays null when the one-argument constructor is used, which marks a whole-book download.
     */
    private String chapterId;

    public OnDownloadedFileReadyEvent(String bookId) {
        this.bookId = bookId;
    }

    public OnDownloadedFileReadyEvent(String bookId, String chapterId) {
        this.bookId = bookId;
        this.chapterId = chapterId;
    }

    public String getBookId() {
        return bookId;
    }

    public String getChapterId() {
        return chapterId;
    }
}
