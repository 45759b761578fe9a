package com.nortazo.mango.model.event;

/**
 * Opening a book failed; a cached file at filePath is deleted.
 */
public class OnOpenBookFailedEvent {

    private String bookId;
    private String filePath;

    public OnOpenBookFailedEvent(String bookId, String filePath) {
        this.bookId = bookId;
        this.filePath = filePath;
    }

    public String getBookId() {
        return bookId;
    }

    public String getFilePath() {
        return filePath;
    }
}
