package com.nortazo.mango.model.event;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts saving the reading progress of a book to the realtime database; extras carries BOOK_NAME
 * and AUTHOR_NAME.
 */
public class OnInitSaveReadingProgressRealtimeEvent {

    private String bookId;
    private String bookType;
    private Map<String, String> extras = new HashMap<>();

    public OnInitSaveReadingProgressRealtimeEvent(String bookId, String bookType) {
        this.bookId = bookId;
        this.bookType = bookType;
    }

    public String getBookId() {
        return bookId;
    }

    public String getBookType() {
        return bookType;
    }

    public Map<String, String> getExtras() {
        return extras;
    }
}
