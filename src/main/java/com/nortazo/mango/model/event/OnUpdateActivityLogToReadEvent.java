/*
 * Names one activity log by its id, together with a user id and the log's updated time; all three
 * are set once in the constructor and only read back through getters, with no checks on null ids
 * or time values.
 */
package com.nortazo.mango.model.event;

/**
 * Marks an activity log as read.
 */
public class OnUpdateActivityLogToReadEvent {

    private String id;
    private String userId;
    private long logUpdatedTime;

    public OnUpdateActivityLogToReadEvent(String id, String userId, long logUpdatedTime) {
        this.id = id;
        this.userId = userId;
        this.logUpdatedTime = logUpdatedTime;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public long getLogUpdatedTime() {
        return logUpdatedTime;
    }
}
