/*
 * Data object describing one backup, linking the owning user id, a Google account id, whether an
 * automatic job made it, a time and free-form extras. It also carries the most recent restore as a
 * nested UserRestore, so one read returns both.
 */
package com.nortazo.mango.model;

import java.util.Map;

/**
 * A backup of the local data to Google Drive (collection "user_backup", realtime
 * "backups/<userId>_latest"); extras hold BACKUP_FILE_ID, BACKUP_PATH, BACKUP_FILE_HASH, GOOGLE_ACC_ID.
 */
public class UserBackup {

    private String id;
    private String userId;
    /**
     * Primitive long, 0 until set.
     */
    private long time;
    private String googleId;
    /**
     * Defaults to false when the field is absent or never set.
     */
    private boolean autoJob;
    /**
     * Values are typed Object; readers cast each one to the type they expect.
     */
    private Map<String, Object> extras;
    /**
     * Null until a restore is attached.
     */
    private UserRestore latestRestore;

    public UserBackup() {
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

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getGoogleId() {
        return googleId;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public boolean isAutoJob() {
        return autoJob;
    }

    public void setAutoJob(boolean autoJob) {
        this.autoJob = autoJob;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    public UserRestore getLatestRestore() {
        return latestRestore;
    }

    public void setLatestRestore(UserRestore latestRestore) {
        this.latestRestore = latestRestore;
    }
}
