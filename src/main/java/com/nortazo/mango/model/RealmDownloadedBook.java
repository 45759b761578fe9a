/*
 * Realm-stored record of one downloaded book, keyed by id, holding its serialized Book data, its
 * size in bytes, a status string and a timestamp.
 */
package com.nortazo.mango.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A downloaded book: bookData is the Book as JSON with its local file paths, totalSize the
 * bytes on disk.
 */
public class RealmDownloadedBook extends RealmObject {

    /**
     * Primary key, so each id names at most one row of this Realm class.
     */
    @PrimaryKey
    private String id;
    private String bookData;
    /**
     * A long, so sizes past the int range fit; it is 0 until set.
     */
    private long totalSize;
    private String status;
    /**
     * Epoch milliseconds taken when the object is constructed, unless setTime replaces it.
     */
    private long time = System.currentTimeMillis();

    public RealmDownloadedBook() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBookData() {
        return bookData;
    }

    public void setBookData(String bookData) {
        this.bookData = bookData;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
