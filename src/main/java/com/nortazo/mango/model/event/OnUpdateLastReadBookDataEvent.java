package com.nortazo.mango.model.event;

import com.nortazo.mango.model.Book;

/**
 * Puts a book at the head of the cached reading history.
 */
public class OnUpdateLastReadBookDataEvent {

    private Book book;

    public OnUpdateLastReadBookDataEvent(Book book) {
        this.book = book;
    }

    public Book getBook() {
        return book;
    }
}
