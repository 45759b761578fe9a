package com.nortazo.mango.model.event;

/**
 * A book was added to the bookshelf.
 */
public class OnAddFavouriteBookEvent {

    private String bookId;

    public OnAddFavouriteBookEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
