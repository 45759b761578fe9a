/*
 * Records one report written by a user and holds the author as a nested User object rather than an
 * id, so the user's data is embedded in each serialized report. time is a primitive long that
 * stays 0 until set, and extras is a Map<String, Object> whose numbers Gson reads back as Double.
 */
package com.nortazo.mango.model;

import java.util.Map;

/**
 * An error report sent by a user (collection "error_report").
 */
public class ErrorReport {

    private String id;
    private User user;
    private String content;
    private long time;
    private Map<String, Object> extras;

    public ErrorReport() {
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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
