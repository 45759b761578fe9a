/*
 * One registered device of a user, holding its id, name, platform and update time, in bean form
 * with setters so a mapper can fill it.
 */
package com.nortazo.mango.model.realtime;

import com.google.gson.annotations.SerializedName;

/**
 * A device of the user (realtime "devices/user_<uid>/device_<id>").
 */
public class UserDevice {

    private String userId;
    /**
     * Only this field is renamed for Gson, to device_id; updatedTime keeps its Java name here,
     * unlike in ActivityLog.
     */
    @SerializedName("device_id")
    private String deviceId;
    private String deviceName;
    /**
     * An enum, so Gson leaves it null for a stored name with no matching constant.
     */
    private Platform platform;
    private long updatedTime;

    public UserDevice() {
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

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
