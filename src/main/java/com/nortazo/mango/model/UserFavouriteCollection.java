/*
 * Plain data holder linking a user to a liked user collection, with a timestamp and two keyword
 * lists. The no-argument constructor leaves references null and time at 0, and each field has a
 * getter and setter for serializers to fill.
 */
package com.nortazo.mango.model;

import java.util.List;

/**
 * A favourite user collection of a user (collection "user_favourite_collection").
 */
public class UserFavouriteCollection {

    private String id;
    private User user;
    /**
     * Only the id is kept; none of the liked collection's own data is embedded here.
     */
    private String collectionId;
    /**
     * A primitive long, so an unset time reads as 0 rather than null.
     */
    private long time;
    private List<String> keywords;
    private List<String> exactKeywords;

    public UserFavouriteCollection() {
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

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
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
}
