/*
 * Holds one comment, quote or review, with its author as a nested User and its counters as a
 * BookStatistic. It can nest further Comment objects, so Gson reads a whole thread of replies and
 * admin answers in one pass. Identity is the id alone through equals and hashCode. Apart from
 * publicAccess, no field has an initial value, so a Comment read from JSON that lacks a key leaves
 * that field null.
 */
package com.nortazo.mango.model;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A comment, quote or review on a book (collection "user_comment"). Replies are kept in
 * userComments by id, the answers of the admins in adminComments.
 */
public class Comment {

    private String id;
    private String bookId;
    /**
     * parentId and the userComments map are separate fields; nothing in this class keeps a reply's
     * parentId in step with the map it is stored in.
     */
    private String parentId;
    private User user;
    private CommentType type;
    // Comments and quotes are public; a review sets its own access.
    private PublicAccessEnum publicAccess = PublicAccessEnum.public_mode;
    private String content;
    private String quote;
    private BookStatistic statistic;
    /**
     * The order of replies is the order of the keys in the JSON, not the order of the time fields,
     * so sort by time or createdTime when display order matters.
     */
    private Map<String, Comment> userComments;
    /**
     * A List rather than a map, so admin answers keep the order they had in the JSON and cannot be
     * looked up by id.
     */
    private List<Comment> adminComments;
    private Long time;
    /**
     * Two timestamps are kept, time under its own name and createdTime under "created_time"; both
     * are boxed and either can be null without the other.
     */
    @SerializedName("created_time")
    private Long createdTime;
    /**
     * Typed Map<String, Object>, so Gson gives numeric entries back as Double and nested objects
     * as maps; cast entries with care.
     */
    private Map<String, Object> extras;

    public Comment() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public CommentType getType() {
        return type;
    }

    public void setType(CommentType type) {
        this.type = type;
    }

    public PublicAccessEnum getPublicAccess() {
        return publicAccess;
    }

    public void setPublicAccess(PublicAccessEnum publicAccess) {
        this.publicAccess = publicAccess;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getQuote() {
        return quote;
    }

    public void setQuote(String quote) {
        this.quote = quote;
    }

    public BookStatistic getStatistic() {
        return statistic;
    }

    public void setStatistic(BookStatistic statistic) {
        this.statistic = statistic;
    }

    public Map<String, Comment> getUserComments() {
        return userComments;
    }

    public void setUserComments(Map<String, Comment> userComments) {
        this.userComments = userComments;
    }

    public List<Comment> getAdminComments() {
        return adminComments;
    }

    public void setAdminComments(List<Comment> adminComments) {
        this.adminComments = adminComments;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    /**
     * Equal when the ids are equal, so lists built from overlapping pages or repeated loads skip
     * rows already present.
     */
    @Override
    public boolean equals(Object o) {
        // Contents are ignored, so an edited copy with the same id equals the old one. Replacing
        // it in a list therefore means removing and then adding it, or setting it by index,
        // because a contains check already reports it as present.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(id, ((Comment) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals, and a null id hashes to 0.
        return Objects.hashCode(id);
    }
}
