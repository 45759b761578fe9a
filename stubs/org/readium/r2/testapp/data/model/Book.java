// Stand-in for the Readium test-app's bookshelf entry: the book's file, metadata and reading progression (a locator JSON).
package org.readium.r2.testapp.data.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Book {
    private final long id;
    private final long creation;
    private final String href;
    private final String title;
    private final String author;
    private final String identifier;
    private final String cover;
    private final String mediaType;
    private volatile String progression;

    public Book(long id, long creation, String href, String title, String author, String identifier, String cover, String mediaType) {
        this.id = id;
        this.creation = creation;
        this.href = href;
        this.title = title;
        this.author = author;
        this.identifier = identifier;
        this.cover = cover;
        this.mediaType = mediaType;
    }

    public long getId() {
        return id;
    }

    public String getHref() {
        return href;
    }

    public String getTitle() {
        return title;
    }

    public String getMediaType() {
        return mediaType;
    }

    /** Locator JSON: {"href", "type", "title", "locations": {"progression", "totalProgression", ...}}, or null before any. */
    public String getProgression() {
        return progression;
    }

    public void setProgression(String progression) {
        this.progression = progression;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("creation", creation).put("href", href).put("title", title)
                .put("author", author).put("identifier", identifier).put("cover", cover)
                .put("mediaType", mediaType).put("progression", progression);
    }

    public static Book fromJson(JSONObject json) throws JSONException {
        Book book = new Book(json.getLong("id"), json.optLong("creation"), json.getString("href"),
                json.optString("title", null), json.optString("author", null), json.optString("identifier", null),
                json.optString("cover", null), json.optString("mediaType", null));
        book.setProgression(json.optString("progression", null));
        return book;
    }
}
