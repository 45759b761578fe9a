/*
 * Holds the data of one book as a mutable bean. Nested Author, Category, File, Chapter and
 * BookStatistic objects carry the related records, and Gson fills the fields through the
 * no-argument constructor, with @SerializedName giving the JSON keys for three of them. Identity
 * rests on id alone through equals and hashCode, so two Book objects with the same id count as one
 * in sets, in maps and in List.contains, whatever their other fields hold.
 */
package com.nortazo.mango.model;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A book (collection "book"). It travels as JSON in Intents and local caches. When statistic
 * holds the counts a chart ranked the book by, primaryStatistic holds the book's own counts. The
 * flags after extras are local.
 */
public class Book {

    private String id;
    private String name;
    private String altName;
    private String description;
    private Author author;
    private Category category;
    private List<Category> supplementCategories;
    /**
     * Gson reads and writes this field under the key "book_file" instead of its Java name;
     * changing the annotation value makes stored JSON with the old key load as null here.
     */
    @SerializedName("book_file")
    private File bookFile;
    private File cover;
    private List<Chapter> chapters;
    /**
     * Stored under "book_type" as the constant's name, for example "comic"; a name with no
     * matching BookType constant is read back as null by Gson's default enum handling.
     */
    @SerializedName("book_type")
    private BookType bookType;
    private String lang;
    private String source;
    private String status;
    /**
     * Stored under "book_series"; a plain string, not a reference to another record.
     */
    @SerializedName("book_series")
    private String bookSeries;
    private BookStatistic statistic;
    private BookStatistic primaryStatistic;
    /**
     * Boxed, so it is null when the JSON has no time; unboxing it into a long without a null check
     * throws NullPointerException.
     */
    private Long time;
    /**
     * A raw Map, so Gson fills it with its own types from the JSON, with nested objects as maps
     * and numbers as Double; callers must cast entries themselves.
     */
    private Map extras;
    // Row type in FavouriteAdapter: 1 a book, 0 a native ad slot.
    private int viewType = 1;
    /**
     * These four flags start false on each new object and nothing in this class sets them; none is
     * transient, so Gson writes them into the JSON along with the other fields.
     */
    private boolean blocked;
    private boolean duplicate;
    private boolean offline;
    private boolean selected;

    public Book() {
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

    public String getAltName() {
        return altName;
    }

    public void setAltName(String altName) {
        this.altName = altName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public List<Category> getSupplementCategories() {
        return supplementCategories;
    }

    public void setSupplementCategories(List<Category> supplementCategories) {
        this.supplementCategories = supplementCategories;
    }

    public File getBookFile() {
        return bookFile;
    }

    public void setBookFile(File bookFile) {
        this.bookFile = bookFile;
    }

    public File getCover() {
        return cover;
    }

    public void setCover(File cover) {
        this.cover = cover;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBookSeries() {
        return bookSeries;
    }

    public void setBookSeries(String bookSeries) {
        this.bookSeries = bookSeries;
    }

    public BookStatistic getStatistic() {
        return statistic;
    }

    public void setStatistic(BookStatistic statistic) {
        this.statistic = statistic;
    }

    public BookStatistic getPrimaryStatistic() {
        return primaryStatistic;
    }

    public void setPrimaryStatistic(BookStatistic primaryStatistic) {
        this.primaryStatistic = primaryStatistic;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Map getExtras() {
        return extras;
    }

    public void setExtras(Map extras) {
        this.extras = extras;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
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
        // The same class is required, so an instance of a subclass never equals a Book. Two books
        // whose ids are both null are equal, since Objects.equals(null, null) is true.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(id, ((Book) o).id);
    }

    @Override
    public int hashCode() {
        // Stays in step with equals, and a null id gives 0. Changing id while the book sits in a
        // HashSet or serves as a HashMap key leaves it in the wrong bucket, so set the id before
        // adding it.
        return Objects.hashCode(id);
    }
}
