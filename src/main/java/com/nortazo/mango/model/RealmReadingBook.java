package com.nortazo.mango.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A book the user opened (Realm "reading_book"); time defaults to now, newest first.
 */
public class RealmReadingBook extends RealmObject {

    @PrimaryKey
    private String id;
    private long time = System.currentTimeMillis();

    public RealmReadingBook() {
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
