/*
 * Plain data holder linking a user to a liked quotation by quotationsId, with a timestamp, two
 * keyword lists and an extras map. Each field has a getter and setter, and there is no equals
 * override, so duplicates are not merged by value.
 */
package com.nortazo.mango.model;

import java.util.List;
import java.util.Map;

/**
 * A favourite quotation of a user (collection "user_favourite_quotations").
 */
public class UserFavouriteQuotations {

    /**
     * Id of this favourite record itself, distinct from quotationsId, which names the quotation
     * that was liked.
     */
    private String id;
    private User user;
    /**
     * Holds the quotation's id only; its text and other data are not copied in.
     */
    private String quotationsId;
    private long time;
    private List<String> keywords;
    private List<String> exactKeywords;
    /**
     * Untyped values that callers must cast; null until setExtras is called.
     */
    private Map<String, Object> extras;

    public UserFavouriteQuotations() {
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

    public String getQuotationsId() {
        return quotationsId;
    }

    public void setQuotationsId(String quotationsId) {
        this.quotationsId = quotationsId;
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

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }
}
