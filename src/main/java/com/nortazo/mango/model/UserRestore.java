/*
 * Plain data holder for one restore of a backup, naming the user and the backup by string id, with
 * a time and an extras map.
 */
package com.nortazo.mango.model;

import java.util.Map;

/**
 * A restore of a backup (the "latestRestore" map of a backup).
 */
public class UserRestore {

    private String id;
    /**
     * Unlike the favourite records, which embed a User, this refers to the user only by id.
     */
    private String userId;
    private String backupId;
    private long time;
    /**
     * Untyped values that callers must cast; null until setExtras is called.
     */
    private Map<String, Object> extras;

    public UserRestore() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBackupId() {
        return backupId;
    }

    public void setBackupId(String backupId) {
        this.backupId = backupId;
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
