/*
 * Describes one chapter as a mutable bean that refers to its book only through bookId, not through
 * a Book object. It defines no equals or hashCode, so two chapter objects are equal only when they
 * are the same instance, and finding a chapter by value in a list means comparing ids by hand.
 */
package com.nortazo.mango.model;

/**
 * A chapter of a book, with its own file for audio books and comics.
 */
public class Chapter {

    private String id;
    private String bookId;
    private String name;
    private String href;
    /**
     * weight and startTime are boxed and are null when absent, while time is a primitive long that
     * reads 0 when the JSON omits it; check the first two for null before unboxing them.
     */
    private Integer weight;
    private Integer startTime;
    private long time;
    private File chapterFile;
    /**
     * These four flags default to false and nothing here ties them together; for example, first
     * and last can both be true on one chapter.
     */
    private boolean offline;
    private boolean first;
    private boolean last;
    private boolean lastOpened;

    public Chapter() {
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Integer getStartTime() {
        return startTime;
    }

    public void setStartTime(Integer startTime) {
        this.startTime = startTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public File getChapterFile() {
        return chapterFile;
    }

    public void setChapterFile(File chapterFile) {
        this.chapterFile = chapterFile;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public boolean isLastOpened() {
        return lastOpened;
    }

    public void setLastOpened(boolean lastOpened) {
        this.lastOpened = lastOpened;
    }
}
