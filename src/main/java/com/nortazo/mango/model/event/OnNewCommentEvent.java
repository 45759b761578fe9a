package com.nortazo.mango.model.event;

/**
 * A comment was posted on a book.
 */
public class OnNewCommentEvent {

    private String bookId;

    public OnNewCommentEvent() {
    }

    public OnNewCommentEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
