/*
 * A plain bean saying which user, which device and which kind of data changed, and when; it has no
 * Gson name mappings.
 */
package com.nortazo.mango.model.realtime;

/**
 * Tells the user's other devices that some of their data changed (realtime
 * "userdata_status/user_<uid>/<action>").
 */
public class UserdataStatus {

    private String userId;
    private String deviceId;
    /**
     * The action is also the last path segment, so each user has one record per action, and a
     * later write for the same action lands on the same path.
     */
    private UserdataStatusActionEnum action;
    private long updatedTime;

    public UserdataStatus() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public UserdataStatusActionEnum getAction() {
        return action;
    }

    public void setAction(UserdataStatusActionEnum action) {
        this.action = action;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
