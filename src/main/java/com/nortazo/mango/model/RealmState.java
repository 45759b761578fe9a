package com.nortazo.mango.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A key/value state entry (Realm "state"). time is when it was saved; the caches read
 * its age from it.
 */
public class RealmState extends RealmObject {

    @PrimaryKey
    private String key;
    private String value;
    private long time = System.currentTimeMillis();

    public RealmState() {
    }

    public RealmState(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
