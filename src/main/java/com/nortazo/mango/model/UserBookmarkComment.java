/*
 * Data object for one bookmark, pointing at a comment by commentId and commentType and recording
 * the bookmarking user, a time and free-form extras.
 */
package com.nortazo.mango.model;

import java.util.Map;

/**
 * A comment bookmarked by a user (collection "user_comment_bookmark").
 */
public class UserBookmarkComment {

    private String id;
    /**
     * Refers to the comment by id alone, and commentType tells which kind of comment that id
     * belongs to.
     */
    private String commentId;
    private CommentType commentType;
    private User user;
    /**
     * Primitive long, so a missing time reads as 0.
     */
    private long time;
    /**
     * Values are typed Object, so readers must cast them; the map is null until set.
     */
    private Map<String, Object> extras;

    public UserBookmarkComment() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public CommentType getCommentType() {
        return commentType;
    }

    public void setCommentType(CommentType commentType) {
        this.commentType = commentType;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }
}
