/*
 * Data object for a user's book collection: owner, access mode, two timestamps, search keyword
 * lists, counters, cover URLs and the set of books it holds. getCollectionBooksMap turns the book
 * set into a lookup by book id, and equality and hashing use only id, so collections treat two
 * copies with the same id as one entry.
 */
package com.nortazo.mango.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A collection of books made by a user (collection "user_collection"). covers holds up to four
 * cover URLs. Its exact keywords are stored as "exactKeywords".
 */
public class UserCollection {

    private String id;
    private String name;
    private User user;
    private PublicAccessEnum publicAccess;
    /**
     * time and createdTime are separate boxed Longs, and either may be null.
     */
    private Long time;
    private Long createdTime;
    private List<String> keywords;
    private List<String> exactKeywords;
    private CollectionStatistic statistic;
    /**
     * Nothing here enforces the four-cover limit; setCovers accepts a list of any length.
     */
    private List<String> covers;
    /**
     * A Set, so which entries count as duplicates depends on UserCollectionBook's equals and
     * hashCode.
     */
    private Set<UserCollectionBook> collectionBooks;

    public UserCollection() {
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

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public PublicAccessEnum getPublicAccess() {
        return publicAccess;
    }

    public void setPublicAccess(PublicAccessEnum publicAccess) {
        this.publicAccess = publicAccess;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public List<String> getExactKeywords() {
        return exactKeywords;
    }

    public void setExactKeywords(List<String> exactKeywords) {
        this.exactKeywords = exactKeywords;
    }

    public CollectionStatistic getStatistic() {
        return statistic;
    }

    public void setStatistic(CollectionStatistic statistic) {
        this.statistic = statistic;
    }

    public List<String> getCovers() {
        return covers;
    }

    public void setCovers(List<String> covers) {
        this.covers = covers;
    }

    public Set<UserCollectionBook> getCollectionBooks() {
        return collectionBooks;
    }

    public void setCollectionBooks(Set<UserCollectionBook> collectionBooks) {
        this.collectionBooks = collectionBooks;
    }

    /**
     * The books of the collection by book id (empty when it has none).
     */
    public Map<String, UserCollectionBook> getCollectionBooksMap() {
        // Built fresh on each call, so changes to the returned map do not touch collectionBooks.
        Map<String, UserCollectionBook> map = new HashMap<>();
        // A null set yields an empty map rather than null.
        if (collectionBooks != null) {
            for (UserCollectionBook collectionBook : collectionBooks) {
                // Keyed by getId(). If two books share an id, the one iterated later replaces the
                // earlier: books A and B that both have id 7 leave one entry, holding whichever
                // came last.
                map.put(collectionBook.getId(), collectionBook);
            }
        }
        return map;
    }

    /**
     * Equal when the ids are equal, so lists built from overlapping pages or repeated loads skip
     * rows already present.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Ids are compared with Objects.equals, so two collections whose ids are both null count
        // as equal.
        return Objects.equals(id, ((UserCollection) o).id);
    }

    @Override
    public int hashCode() {
        // Hashes id only, matching equals; a null id gives 0.
        return Objects.hashCode(id);
    }
}
