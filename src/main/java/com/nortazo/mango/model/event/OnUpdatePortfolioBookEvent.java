/*
 * Wraps one changed portfolio book; the reference is stored as passed, so the getter returns that
 * same object, not a copy.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.UserPortfolioBook;

/**
 * A portfolio book was changed.
 */
public class OnUpdatePortfolioBookEvent {

    private UserPortfolioBook portfolioBook;

    public OnUpdatePortfolioBookEvent(UserPortfolioBook portfolioBook) {
        this.portfolioBook = portfolioBook;
    }

    public UserPortfolioBook getPortfolioBook() {
        return portfolioBook;
    }
}
