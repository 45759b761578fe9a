/*
 * One unread counter per user and notification kind, with the last item that raised it and an
 * update time. It is a bean with a no-arg constructor and setters, and Gson maps unread_count onto
 * unreadCount.
 */
package com.nortazo.mango.model.realtime;

import com.google.gson.annotations.SerializedName;
import java.util.Map;

/**
 * Unread count of one kind of notification (realtime "notification_status/user_<uid>/<type>");
 * data is the last item that raised it.
 */
public class NotificationStatus {

    private String userId;
    private NotificationStatusTypeEnum type;
    @SerializedName("unread_count")
    private int unreadCount;
    /**
     * Loose key-value data of the last item; no shape is enforced here and it is null until set.
     */
    private Map<String, Object> data;
    /**
     * Has no SerializedName, unlike unreadCount, so its stored name is not remapped here.
     */
    private long updatedTime;

    public NotificationStatus() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public NotificationStatusTypeEnum getType() {
        return type;
    }

    public void setType(NotificationStatusTypeEnum type) {
        this.type = type;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
