/*
 * Passes the removed UserPortfolioBook entry itself rather than a book id; it is set once in the
 * constructor and has no setter.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.UserPortfolioBook;

/**
 * A book was removed from the portfolio.
 */
public class OnDeletePortfolioBookEvent {

    private UserPortfolioBook portfolioBook;

    public OnDeletePortfolioBookEvent(UserPortfolioBook portfolioBook) {
        this.portfolioBook = portfolioBook;
    }

    public UserPortfolioBook getPortfolioBook() {
        return portfolioBook;
    }
}
