/*
 * Describes one entry of the extended list with plain strings: cover and url are text, not File
 * objects, so nothing here downloads or checks them. weight is a nullable Integer. Identity is the
 * id alone through equals and hashCode.
 */
package com.nortazo.mango.model;

import java.util.Objects;

/**
 * An entry of the extended book list (collection "extend_book_config").
 */
public class ExtendBookConfig {

    private String id;
    private String name;
    private String description;
    private String cover;
    private String url;
    private Integer weight;

    public ExtendBookConfig() {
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

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    /**
     * Equal when the ids are equal, so lists built from overlapping pages or repeated loads skip
     * rows already present.
     */
    @Override
    public boolean equals(Object o) {
        // Name, cover and url play no part, so a reloaded entry with the same id and a new url
        // equals the old one, and a contains check skips it instead of picking up the change.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(id, ((ExtendBookConfig) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
