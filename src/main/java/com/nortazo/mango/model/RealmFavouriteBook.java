/*
 * Realm record marking one book as favourite, keyed by the book id, with a timestamp.
 */
package com.nortazo.mango.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A book the user marked as favourite on this device.
 */
public class RealmFavouriteBook extends RealmObject {

    @PrimaryKey
    private String id;
    /**
     * Defaults to the epoch milliseconds at which the object was built; setTime replaces it.
     */
    private long time = System.currentTimeMillis();

    public RealmFavouriteBook() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
