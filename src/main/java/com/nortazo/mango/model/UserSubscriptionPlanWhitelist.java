/*
 * Plain data holder for a whitelisted e-mail address, with an expiry time, a creation time and a
 * free-text note.
 */
package com.nortazo.mango.model;

import com.google.gson.annotations.SerializedName;

/**
 * An e-mail given the subscription until expired_time (collection
 * "user_subscription_plan_whitelist").
 */
public class UserSubscriptionPlanWhitelist {

    private String email;
    /**
     * Gson reads and writes this field under the key expired_time. Being a Long, it can be null
     * when the key is absent.
     */
    @SerializedName("expired_time")
    private Long expiredTime;
    private Long createdTime;
    private String note;

    public UserSubscriptionPlanWhitelist() {
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Long getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(Long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
