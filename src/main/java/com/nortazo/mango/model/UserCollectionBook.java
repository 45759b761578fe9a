package com.nortazo.mango.model;

import java.util.Objects;

/**
 * A book of a user collection, by book id.
 */
public class UserCollectionBook {

    private String id;
    private long time;

    public UserCollectionBook() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Equal by book id, so a book is in a collection once and can be removed with a new
     * instance carrying its id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(id, ((UserCollectionBook) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
