package com.nortazo.mango.model.event;

/**
 * A book was removed from the bookshelf.
 */
public class OnDeleteBookFavouriteEvent {

    private String bookId;

    public OnDeleteBookFavouriteEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
