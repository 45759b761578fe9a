package com.nortazo.mango.model.event;

import com.nortazo.mango.model.Book;

/**
 * A book was selected or unselected in a book picker.
 */
public class OnSelectBookEvent {

    private Book book;
    private boolean selected;

    public OnSelectBookEvent(Book book, boolean selected) {
        this.book = book;
        this.selected = selected;
    }

    public Book getBook() {
        return book;
    }

    public boolean isSelected() {
        return selected;
    }
}
