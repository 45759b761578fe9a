package com.nortazo.mango.model.event;

import com.nortazo.mango.model.Book;

/**
 * A book was removed from the reading history.
 */
public class OnDeleteOneReadBookWithDataEvent {

    private Book book;

    public OnDeleteOneReadBookWithDataEvent(Book book) {
        this.book = book;
    }

    public Book getBook() {
        return book;
    }
}
