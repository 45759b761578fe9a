/*
 * Data object for one review of a book, linking an embedded User, the book id, a title and text
 * with an access mode, two keyword lists, counters, free-form extras and a time. It defines no
 * equals or hashCode, so two Review objects are equal only when they are the same instance.
 */
package com.nortazo.mango.model;

import java.util.List;
import java.util.Map;

/**
 * A review of a book (collection "user_review").
 */
public class Review {

    private String id;
    /**
     * Embedded User object, so the author's details travel inside the review rather than as a
     * separate id.
     */
    private User user;
    private String bookId;
    private String name;
    private String content;
    private PublicAccessEnum publicAccess;
    /**
     * keywords and exactKeywords are stored independently, and nothing here keeps the two lists in
     * step.
     */
    private List<String> keywords;
    private List<String> exactKeywords;
    private ReviewStatistic statistic;
    /**
     * Values are typed Object, so readers must cast them; the map is null until set.
     */
    private Map<String, Object> extras;
    /**
     * Primitive long, so a missing time reads as 0 rather than null.
     */
    private long time;

    public Review() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public PublicAccessEnum getPublicAccess() {
        return publicAccess;
    }

    public void setPublicAccess(PublicAccessEnum publicAccess) {
        this.publicAccess = publicAccess;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public List<String> getExactKeywords() {
        return exactKeywords;
    }

    public void setExactKeywords(List<String> exactKeywords) {
        this.exactKeywords = exactKeywords;
    }

    public ReviewStatistic getStatistic() {
        return statistic;
    }

    public void setStatistic(ReviewStatistic statistic) {
        this.statistic = statistic;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
