/*
 * Only the book id is required by the constructor; chapter id, book type and extras are filled in
 * afterwards through setters, and any of them left unset stays null.
 */
package com.nortazo.mango.model.event;

import java.util.Map;

/**
 * Pushes the reading progress of a book to the realtime database.
 */
public class OnFinishSaveReadingProgressRealtimeEvent {

    private String bookId;
    private String chapterId;
    private String bookType;
    /**
     * Unlike the extras of OnInitSaveReadingProgressRealtimeEvent, no map is created here, so
     * getExtras returns null until setExtras is called.
     */
    private Map<String, String> extras;

    public OnFinishSaveReadingProgressRealtimeEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }
}
