package com.nortazo.mango.model.event;

import com.nortazo.mango.model.Book;

/**
 * The highlighted book of the home screen changed.
 */
public class OnChangeHighlightImageEvent {

    private Book book;

    public OnChangeHighlightImageEvent(Book book) {
        this.book = book;
    }

    public Book getBook() {
        return book;
    }
}
