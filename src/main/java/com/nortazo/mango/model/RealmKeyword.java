/*
 * Realm record of one searched keyword, keyed by the keyword text, with a timestamp.
 */
package com.nortazo.mango.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A keyword the user searched (Realm "keyword").
 */
public class RealmKeyword extends RealmObject {

    @PrimaryKey
    private String key;
    /**
     * Defaults to the epoch milliseconds at which the object was built; setTime replaces it.
     */
    private long time = System.currentTimeMillis();

    public RealmKeyword() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
