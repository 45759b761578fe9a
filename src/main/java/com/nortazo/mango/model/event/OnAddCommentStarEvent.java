/*
 * Event for a like or unlike on a top-level comment, carrying the count before the change and the
 * change itself. For example, starCount 7 with plus -1 means the count is now 6.
 */
package com.nortazo.mango.model.event;

/**
 * A comment was liked (plus 1) or unliked (plus -1); starCount is the count before.
 */
public class OnAddCommentStarEvent {

    private String commentId;
    private long starCount;
    private int plus;
    /**
     * The constructor does not set this, so it stays null unless setBookId is called after
     * construction.
     */
    private String bookId;

    public OnAddCommentStarEvent(String commentId, long starCount, int plus) {
        this.commentId = commentId;
        this.starCount = starCount;
        this.plus = plus;
    }

    public String getCommentId() {
        return commentId;
    }

    public long getStarCount() {
        return starCount;
    }

    public int getPlus() {
        return plus;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }
}
