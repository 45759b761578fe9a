package com.nortazo.mango.model.event;

/**
 * A book is being opened in the reader.
 */
public class OnOpenBookEvent {

    private String bookId;

    public OnOpenBookEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
