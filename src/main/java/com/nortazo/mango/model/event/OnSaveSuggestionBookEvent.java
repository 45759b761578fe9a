package com.nortazo.mango.model.event;

/**
 * Stores a book suggested today and adds it to the home list.
 */
public class OnSaveSuggestionBookEvent {

    private String bookId;

    public OnSaveSuggestionBookEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
