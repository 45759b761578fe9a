package com.nortazo.mango.model.event;

import com.nortazo.mango.model.Book;

/**
 * A book was picked for the portfolio.
 */
public class OnPortfolioSelectedBookEvent {

    private Book book;

    public OnPortfolioSelectedBookEvent(Book book) {
        this.book = book;
    }

    public Book getBook() {
        return book;
    }
}
