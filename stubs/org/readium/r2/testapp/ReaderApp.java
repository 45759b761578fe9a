// Stand-in for the Readium test-app's application object that BookUtils is handed: holds the bookshelf in memory.
package org.readium.r2.testapp;

import org.readium.r2.testapp.data.model.Book;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ReaderApp {
    private final Map<Long, Book> books = new ConcurrentHashMap<>();
    private final Set<Long> openBookIds = ConcurrentHashMap.newKeySet();

    /** Books ever opened, by reader book id, with their reading progression. */
    public Map<Long, Book> getBooks() {
        return books;
    }

    /** Ids of the books open in the reader now. */
    public Set<Long> getOpenBookIds() {
        return openBookIds;
    }
}
