/*
 * Plain data holder pairing an id with a messaging token and the time it was recorded.
 */
package com.nortazo.mango.model;

/**
 * Messaging token of a user (realtime "tokens").
 */
public class UserToken {

    private String id;
    private String token;
    /**
     * A primitive long, so an unset time reads as 0.
     */
    private long time;

    public UserToken() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
