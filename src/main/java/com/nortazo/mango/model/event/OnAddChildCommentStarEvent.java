/*
 * Event for a like or unlike on a reply, naming both the parent comment and the reply. If
 * starCount is 4, plus 1 means the new count is 5 and plus -1 means it is 3.
 */
package com.nortazo.mango.model.event;

/**
 * A reply was liked (plus 1) or unliked (plus -1); starCount is the count before.
 */
public class OnAddChildCommentStarEvent {

    /**
     * Needed together with commentId to locate the reply under its parent comment.
     */
    private String parentCommentId;
    private String commentId;
    private long starCount;
    private int plus;

    public OnAddChildCommentStarEvent(String parentCommentId, String commentId, long starCount, int plus) {
        this.parentCommentId = parentCommentId;
        this.commentId = commentId;
        this.starCount = starCount;
        this.plus = plus;
    }

    public String getParentCommentId() {
        return parentCommentId;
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
}
