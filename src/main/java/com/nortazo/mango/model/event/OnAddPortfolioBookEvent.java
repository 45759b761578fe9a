/*
 * Event carrying the whole UserPortfolioBook that was added, not just its id.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.UserPortfolioBook;

/**
 * A book was added to the portfolio.
 */
public class OnAddPortfolioBookEvent {

    private UserPortfolioBook portfolioBook;

    public OnAddPortfolioBookEvent(UserPortfolioBook portfolioBook) {
        this.portfolioBook = portfolioBook;
    }

    public UserPortfolioBook getPortfolioBook() {
        return portfolioBook;
    }
}
