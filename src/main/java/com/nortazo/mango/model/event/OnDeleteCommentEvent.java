/*
 * Pairs the deleted comment's id with the id of the book it belonged to; both are set in the
 * constructor, with no setters.
 */
package com.nortazo.mango.model.event;

/**
 * A comment of a book was deleted.
 */
public class OnDeleteCommentEvent {

    private String commentId;
    private String bookId;

    public OnDeleteCommentEvent(String commentId, String bookId) {
        this.commentId = commentId;
        this.bookId = bookId;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getBookId() {
        return bookId;
    }
}
