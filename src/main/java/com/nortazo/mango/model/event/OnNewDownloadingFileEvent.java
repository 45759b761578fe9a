/*
 * The constructor sets only the book and file; chapter, downloading-file id and event id start
 * null and are filled in with setters.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.Chapter;
import com.nortazo.mango.model.File;

/**
 * Queues the download of a book file (or of one chapter); the file id is used as event id.
 */
public class OnNewDownloadingFileEvent {

    private Book book;
    private File file;
    /**
     * Null for a whole-book download; set through setChapter when only one chapter is queued.
     */
    private Chapter chapter;
    /**
     * Null until setDownloadingFileId is called.
     */
    private String downloadingFileId;
    /**
     * Null until setEventId is called; nothing in this class derives it from file, so the sender
     * has to set it.
     */
    private String eventId;

    public OnNewDownloadingFileEvent(Book book, File file) {
        this.book = book;
        this.file = file;
    }

    public Book getBook() {
        return book;
    }

    public File getFile() {
        return file;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    public String getDownloadingFileId() {
        return downloadingFileId;
    }

    public void setDownloadingFileId(String downloadingFileId) {
        this.downloadingFileId = downloadingFileId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }
}
