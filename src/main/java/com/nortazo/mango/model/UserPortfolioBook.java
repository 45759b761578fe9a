package com.nortazo.mango.model;

import java.util.Map;
import java.util.Objects;

/**
 * A book shown on a user's portfolio, ordered by weight.
 */
public class UserPortfolioBook {

    private String id;
    private String bookId;
    private String title;
    private Integer weight;
    private Map<String, Object> extras;

    public UserPortfolioBook() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    /**
     * Equal when the ids are equal, so lists built from overlapping pages or repeated loads skip
     * rows already present.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(id, ((UserPortfolioBook) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
