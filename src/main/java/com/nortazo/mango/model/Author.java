package com.nortazo.mango.model;

import java.util.Objects;

/**
 * An author (collection "author").
 */
public class Author {

    private String id;
    private String name;
    private String description;
    private String dob;

    public Author() {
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    /**
     * Equal when the ids are equal, so lists built from overlapping pages or repeated loads skip
     * rows already present.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(id, ((Author) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
