/*
 * Records the chapter and position a user reached in one book on one device, with an update time
 * and extra data. It is a plain bean with a no-arg constructor and a setter per field, so a mapper
 * can fill it. Gson maps only the time to updated_time.
 */
package com.nortazo.mango.model.realtime;

import com.google.gson.annotations.SerializedName;
import java.util.Map;

/**
 * Where the user is in a book (realtime "reading_progress/month_<m>/user_<uid>/book_<id>").
 * updated_time is stored negated.
 */
public class ReadingProgress {

    private String userId;
    private String bookId;
    private String chapterId;
    private String deviceId;
    /**
     * Kept as an opaque string; this class neither checks nor parses its format.
     */
    private String progression;
    @SerializedName("updated_time")
    private long updatedTime;
    /**
     * Free-form extra data, null until set.
     */
    private Map<String, Object> extras;

    public ReadingProgress() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getProgression() {
        return progression;
    }

    public void setProgression(String progression) {
        this.progression = progression;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }
}
