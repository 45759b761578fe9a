/*
 * Realm-persisted record of one download-queue entry, keyed by id, holding the book id and data,
 * file name, total and downloaded sizes, a status string, a note and a time. It extends
 * RealmObject so Realm stores it, and DownloadingFile.fromRealm reads it field by field into a
 * plain copy.
 */
package com.nortazo.mango.model.download;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A file in the download queue; status holds the DownloadStatus name, sizes are in bytes.
 */
public class RealmDownloadingFile extends RealmObject {

    /**
     * As the Realm primary key, the id must be unique: inserting a second object with the same id
     * through copyToRealm fails, while copyToRealmOrUpdate replaces the stored one.
     */
    @PrimaryKey
    private String id;
    private String bookId;
    private String bookData;
    private String fileName;
    private double fileSize;
    private double downloadSize;
    /**
     * A plain string rather than the enum, so any value can be stored; readers compare it against
     * DownloadStatus names.
     */
    private String status;
    private String note;
    /**
     * Set to the current time when the object is constructed, so a new entry carries its creation
     * time unless setTime overwrites it.
     */
    private long time = System.currentTimeMillis();

    /**
     * Realm needs a public no-argument constructor to create instances of the model class.
     */
    public RealmDownloadingFile() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookData() {
        return bookData;
    }

    public void setBookData(String bookData) {
        this.bookData = bookData;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public double getFileSize() {
        return fileSize;
    }

    public void setFileSize(double fileSize) {
        this.fileSize = fileSize;
    }

    public double getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(double downloadSize) {
        this.downloadSize = downloadSize;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
