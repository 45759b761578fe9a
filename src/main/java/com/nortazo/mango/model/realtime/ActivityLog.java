/*
 * Holds one activity log row of the realtime database: its kind, the acting user, the comment and
 * its parent, two times, a read flag and extra data. Gson reads and writes the two times under the
 * names created_time and updated_time. Identity rests on id alone through equals and hashCode.
 */
package com.nortazo.mango.model.realtime;

import com.google.gson.annotations.SerializedName;
import java.util.Map;
import java.util.Objects;

/**
 * Something another user did to the user's comment or collection (realtime
 * "activity_log/month_<m>/user_<uid>/log_<id>"). Times are stored negated, so ascending order
 * lists the newest first.
 */
public class ActivityLog {

    private String id;
    private ActivityLogType type;
    private String userId;
    private String commentId;
    private String parentCommentId;
    /**
     * Because the value is negated, logs made at 1000 and 2000 are kept as -1000 and -2000, and
     * ascending order puts -2000, the newer one, first.
     */
    @SerializedName("created_time")
    private long createdTime;
    @SerializedName("updated_time")
    private long updatedTime;
    private boolean read;
    /**
     * Free-form extra data, null until set, since nothing here initialises it.
     */
    private Map<String, Object> extras;

    public ActivityLog() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ActivityLogType getType() {
        return type;
    }

    public void setType(ActivityLogType type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getParentCommentId() {
        return parentCommentId;
    }

    public void setParentCommentId(String parentCommentId) {
        this.parentCommentId = parentCommentId;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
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
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance never equals a plain ActivityLog
        // and equals stays symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        // Objects.equals also counts two null ids as equal, so two logs without ids compare equal.
        return Objects.equals(id, ((ActivityLog) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the id alone (0 for a null id), so a HashSet keeps one log per
        // id.
        return Objects.hashCode(id);
    }
}
