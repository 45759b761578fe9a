/*
 * Plain data holder for a user's portfolio: an id, a name and a map of its books.
 */
package com.nortazo.mango.model;

import java.util.Map;

/**
 * The portfolio of a user (collection "user_portfolio"); its books by book id.
 */
public class UserPortfolio {

    private String id;
    private String name;
    /**
     * Because entries are keyed by book id, putting a second entry under the same key replaces the
     * first. The map is null until it is set.
     */
    private Map<String, UserPortfolioBook> portfolioBooks;

    public UserPortfolio() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, UserPortfolioBook> getPortfolioBooks() {
        return portfolioBooks;
    }

    public void setPortfolioBooks(Map<String, UserPortfolioBook> portfolioBooks) {
        this.portfolioBooks = portfolioBooks;
    }
}
