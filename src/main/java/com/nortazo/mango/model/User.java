/*
 * Plain holder for a user's identity and contact fields, with getters and setters only. It defines
 * no equals, so two User objects with the same id are still different keys in a set.
 */
package com.nortazo.mango.model;

/**
 * The signed-in user, or the author of a comment, review or collection ("user" map).
 */
public class User {

    private String id;
    private String name;
    private String email;
    private String photoUrl;
    private String phoneNumber;
    /**
     * Holds the provider id string as given; no check here limits it to a known set of values.
     */
    private String providerId;

    public User() {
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }
}
