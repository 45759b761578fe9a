/*
 * Realm record of one suggested book, keyed by book id, with a timestamp.
 */
package com.nortazo.mango.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A book suggested to the user; time is when it was suggested.
 */
public class RealmSuggestionBook extends RealmObject {

    @PrimaryKey
    private String id;
    private long time = System.currentTimeMillis();

    public RealmSuggestionBook() {
    }

    /**
     * Sets only the id. The time field still takes its default from the field initializer, so it
     * holds the construction time.
     */
    public RealmSuggestionBook(String id) {
        this.id = id;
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
