package com.nortazo.mango.model.event;

/**
 * A comment of a book was edited.
 */
public class OnUpdateCommentEvent {

    private String bookId;

    public OnUpdateCommentEvent() {
    }

    public OnUpdateCommentEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
