/*
 * Data object for one quotation, carrying its text in name and description plus an optional
 * English description, its author, book type, language code, source, extra categories, counters
 * and a time. Equality and hashing use only id, so collections treat two copies with the same id
 * as one entry.
 */
package com.nortazo.mango.model;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import java.util.Objects;

/**
 * A quotation (collection "quotations"), with an optional English version.
 */
public class Quotations {

    private String id;
    private String name;
    private String description;
    /**
     * Stays null unless an English version was set.
     */
    private String enDescription;
    private Author author;
    /**
     * Read and written by Gson under the key book_type.
     */
    @SerializedName("book_type")
    private BookType bookType;
    /**
     * A plain String, not the Lang enum, so any stored language code loads without an enum lookup.
     */
    private String lang;
    private String source;
    private List<Category> supplementCategories;
    private BookStatistic statistic;
    /**
     * A boxed Long, so it is null when the data has no time.
     */
    private Long time;

    public Quotations() {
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

    public String getEnDescription() {
        return enDescription;
    }

    public void setEnDescription(String enDescription) {
        this.enDescription = enDescription;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public BookType getBookType() {
        return bookType;
    }

    public void setBookType(BookType bookType) {
        this.bookType = bookType;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public List<Category> getSupplementCategories() {
        return supplementCategories;
    }

    public void setSupplementCategories(List<Category> supplementCategories) {
        this.supplementCategories = supplementCategories;
    }

    public BookStatistic getStatistic() {
        return statistic;
    }

    public void setStatistic(BookStatistic statistic) {
        this.statistic = statistic;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    /**
     * Equal when the ids are equal, so lists built from overlapping pages or repeated loads skip
     * rows already present.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Ids are compared with Objects.equals, so two quotations whose ids are both null count as
        // equal.
        return Objects.equals(id, ((Quotations) o).id);
    }

    @Override
    public int hashCode() {
        // Must stay in step with equals; it hashes id only, and a null id gives 0.
        return Objects.hashCode(id);
    }
}
