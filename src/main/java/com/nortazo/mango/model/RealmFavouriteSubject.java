/*
 * Realm record marking one subject as favourite, keyed by the subject id, with a timestamp.
 */
package com.nortazo.mango.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A quotation subject the user marked as favourite (Realm "favourite_subject").
 */
public class RealmFavouriteSubject extends RealmObject {

    @PrimaryKey
    private String id;
    /**
     * Defaults to the epoch milliseconds at which the object was built; setTime replaces it.
     */
    private long time = System.currentTimeMillis();

    public RealmFavouriteSubject() {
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
