package com.nortazo.mango.model.event;

/**
 * The comment count of a book changed by plus; count is the new count when known.
 */
public class OnUpdateCommentCountEvent {

    private String bookId;
    private int plus;
    private Long count;

    public OnUpdateCommentCountEvent(String bookId, int plus, Long count) {
        this.bookId = bookId;
        this.plus = plus;
        this.count = count;
    }

    public String getBookId() {
        return bookId;
    }

    public int getPlus() {
        return plus;
    }

    public Long getCount() {
        return count;
    }
}
