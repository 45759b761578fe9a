/*
 * Data object for one notification, read and written by field name, with Gson names for user_id
 * and created_time. Equality and hashing use id alone, so sets and lookups treat two copies with
 * the same id as one entry.
 */
package com.nortazo.mango.model;

import com.google.gson.annotations.SerializedName;
import java.util.Map;
import java.util.Objects;

/**
 * A notification (collection "notification"); meta holds the push data to replay on a tap.
 */
public class Notification {

    private String id;
    private NotificationTypeEnum type;
    @SerializedName("user_id")
    private String userId;
    private String title;
    private String body;
    private String image;
    /**
     * String-to-string map that stays null until set; nothing here defaults it to an empty map.
     */
    private Map<String, String> meta;
    /**
     * A boxed Long, so it stays null when the data has no creation time.
     */
    @SerializedName("created_time")
    private Long createdTime;

    public Notification() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public NotificationTypeEnum getType() {
        return type;
    }

    public void setType(NotificationTypeEnum type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Map<String, String> getMeta() {
        return meta;
    }

    public void setMeta(Map<String, String> meta) {
        this.meta = meta;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * Equal when the ids are equal, so lists built from overlapping pages or repeated loads skip
     * rows already present.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Objects.equals treats two nulls as equal, so two notifications that both lack an id
        // compare equal and collapse into one entry in a set.
        return Objects.equals(id, ((Notification) o).id);
    }

    @Override
    public int hashCode() {
        // Hashes id only, matching equals, so hash-based collections key rows by id; a null id
        // hashes to 0.
        return Objects.hashCode(id);
    }
}
