/*
 * Plain data holder for a user's public profile: a name, a photo URL, a short description and four
 * timestamps. Each field has a getter and setter, and the no-argument constructor leaves every
 * field null.
 */
package com.nortazo.mango.model;

/**
 * Public profile of a user (collection "user_profile", realtime "update_profiles").
 */
public class UserProfile {

    private String id;
    private String name;
    private String photoUrl;
    private String shortDesc;
    /**
     * The boxed Long types let an absent timestamp stay null, so "never set" can be told apart
     * from 0.
     */
    private Long createdTime;
    private Long updatedTime;
    /**
     * Time of the last name change, kept apart from updatedTime; it is null until set.
     */
    private Long changeNameLastTime;
    /**
     * Time of the last photo change, tracked separately from the name change; it is null until
     * set.
     */
    private Long changePhotoLastTime;

    public UserProfile() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public Long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public Long getChangeNameLastTime() {
        return changeNameLastTime;
    }

    public void setChangeNameLastTime(Long changeNameLastTime) {
        this.changeNameLastTime = changeNameLastTime;
    }

    public Long getChangePhotoLastTime() {
        return changePhotoLastTime;
    }

    public void setChangePhotoLastTime(Long changePhotoLastTime) {
        this.changePhotoLastTime = changePhotoLastTime;
    }
}
