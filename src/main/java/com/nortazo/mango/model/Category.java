/*
 * Describes one category as a mutable bean read from JSON, with a second constructor that builds
 * an entry from just an id and a name and leaves parentId, type and weight null. Identity is the
 * id alone, so equals and hashCode make two categories with the same id interchangeable in sets,
 * maps and contains checks, and the local selected flag plays no part in them.
 */
package com.nortazo.mango.model;

import com.google.gson.annotations.SerializedName;
import java.util.Objects;

/**
 * A category of books or quotations (collection "category", "category_filter" and realtime
 * "categories"). Top-level categories store an explicit null parent_id.
 */
public class Category {

    private String id;
    private String name;
    /**
     * Gson maps this field to "parent_id"; a Category built with the two-argument constructor has
     * it null, so it reads as top-level.
     */
    @SerializedName("parent_id")
    private String parentId;
    private CategoryType type;
    /**
     * Boxed, so it is null when absent; any comparison or sort on it must handle null.
     */
    private Integer weight;
    private String alphabet;
    private boolean selected;

    public Category() {
    }

    public Category(String id, String name) {
        this.id = id;
        this.name = name;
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

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public CategoryType getType() {
        return type;
    }

    public void setType(CategoryType type) {
        this.type = type;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public String getAlphabet() {
        return alphabet;
    }

    public void setAlphabet(String alphabet) {
        this.alphabet = alphabet;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Equal when the ids are equal, so lists built from overlapping pages or repeated loads skip
     * rows already present.
     */
    @Override
    public boolean equals(Object o) {
        // A selected copy and an unselected copy with the same id are equal, so toggling selected
        // never breaks a lookup; two null ids also compare equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(id, ((Category) o).id);
    }

    @Override
    public int hashCode() {
        // Stays in step with equals; the id must not change while the category is a key in a
        // hash-based collection.
        return Objects.hashCode(id);
    }
}
