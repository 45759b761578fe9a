/*
 * Groups books for display by holding CollectionBook entries, each of which is only a book id, so
 * showing a collection takes a separate lookup for each Book. weight is a nullable Integer, and
 * collectionBooks is null rather than empty when the JSON has no list.
 */
package com.nortazo.mango.model;

import java.util.List;

/**
 * An editorial collection of books (collection "collection").
 */
public class Collection {

    private String id;
    private String name;
    private Integer weight;
    private List<CollectionBook> collectionBooks;

    public Collection() {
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

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public List<CollectionBook> getCollectionBooks() {
        return collectionBooks;
    }

    public void setCollectionBooks(List<CollectionBook> collectionBooks) {
        this.collectionBooks = collectionBooks;
    }
}
