// Stand-in for the Readium test-app's bookshelf bridge: books, reading progression and the reader screen, without a renderer.
package org.readium.r2.testapp.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import androidx.activity.result.ActivityResultLauncher;
import androidx.lifecycle.LifecycleOwner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.readium.r2.testapp.ReaderApp;
import org.readium.r2.testapp.data.model.Book;
import org.readium.r2.testapp.reader.ReaderActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Every answer goes to the given Handler: what 0 = success (obj = the result), what 1 = failure (obj = a message).
 */
public class BookUtils {
    private final ReaderApp app;
    private final ActivityResultLauncher<Intent> resultLauncher;

    public BookUtils(LifecycleOwner owner, ReaderApp app, ActivityResultLauncher<Intent> resultLauncher) {
        this.app = app;
        this.resultLauncher = resultLauncher;
    }

    /**
     * Shelves the book and opens the reader on it: at the given locator if any, else at the chapter href if any,
     * else where the last reading stopped. highlightId would select a highlight; the stand-in keeps none.
     * obj on success: the book id.
     */
    public void openBookDelegate(Book book, Activity activity, Handler handler, String href, String fragment,
                                 String locatorType, Integer highlightId, String locator) {
        try {
            File file = new File(Uri.parse(book.getHref()).getPath());
            if (!file.isFile()) {
                send(handler, 1, file.getPath());
                return;
            }
            Book shelved = app.getBooks().get(book.getId());
            if (locator != null) {
                book.setProgression(locator);
            } else if (href != null) {
                book.setProgression(new JSONObject().put("href", href).put("type", locatorType).put("title", fragment)
                        .put("locations", new JSONObject().put("progression", 0d)).toString());
            } else if (shelved != null) {
                book.setProgression(shelved.getProgression());
            }
            if (book.getProgression() == null) {
                // A first open starts at the beginning, which the reader reports as its location.
                book.setProgression(new JSONObject().put("href", book.getHref()).put("type", book.getMediaType())
                        .put("locations", new JSONObject().put("progression", 0d).put("totalProgression", 0d)).toString());
            }
            app.getBooks().put(book.getId(), book);
            app.getOpenBookIds().add(book.getId());

            Intent intent = new Intent(activity, ReaderActivity.class)
                    .putExtra(ReaderActivity.EXTRA_BOOK_ID, book.getId())
                    .putExtra(ReaderActivity.EXTRA_TITLE, book.getTitle())
                    .putExtra(ReaderActivity.EXTRA_HREF, currentHref(book));
            if (resultLauncher != null) {
                resultLauncher.launch(intent);
            } else {
                activity.startActivity(intent);
            }
            send(handler, 0, book.getId());
        } catch (Exception e) {
            send(handler, 1, e.getLocalizedMessage());
        }
    }

    public void closeBook(long bookId) {
        app.getOpenBookIds().remove(bookId);
    }

    /** obj: the total progression as a Double fraction (0 when the book has no progression yet). */
    public void getProgression(Long bookId, Handler handler) {
        Book book = app.getBooks().get(bookId);
        if (book == null) {
            send(handler, 1, "unknown book " + bookId);
            return;
        }
        try {
            double total = 0;
            if (book.getProgression() != null) {
                JSONObject locations = new JSONObject(book.getProgression()).optJSONObject("locations");
                total = locations == null ? 0 : locations.optDouble("totalProgression", 0);
            }
            send(handler, 0, total);
        } catch (Exception e) {
            send(handler, 1, e.getLocalizedMessage());
        }
    }

    /** obj: the locator JSON of where the reading stopped. */
    public void getProgressionAsJson(long bookId, Handler handler) {
        Book book = app.getBooks().get(bookId);
        if (book == null || book.getProgression() == null) {
            send(handler, 1, "no progression for book " + bookId);
            return;
        }
        send(handler, 0, book.getProgression());
    }

    /** obj: the book's media type. */
    public void getBookMediaType(long bookId, Handler handler) {
        Book book = app.getBooks().get(bookId);
        if (book == null) {
            send(handler, 1, "unknown book " + bookId);
            return;
        }
        send(handler, 0, book.getMediaType());
    }

    /** Finds the shelved book whose file href contains one of the two paths; obj: its id. */
    public void findByLikeHref(String path, String otherPath, Long bookId, Handler handler) {
        for (Book book : app.getBooks().values()) {
            if (book.getHref().contains(path) || book.getHref().contains(otherPath)) {
                send(handler, 0, book.getId());
                return;
            }
        }
        send(handler, 1, "no book with href like " + path);
    }

    /** Writes the bookshelf (books and progressions) to backupPathName as JSON. dbName names the reader database. */
    public void backupDb(String dbName, String backupPathName, Handler handler) {
        try {
            JSONArray books = new JSONArray();
            for (Book book : app.getBooks().values()) {
                books.put(book.toJson());
            }
            Files.write(new File(backupPathName).toPath(), books.toString().getBytes(StandardCharsets.UTF_8));
            send(handler, 0, backupPathName);
        } catch (Exception e) {
            send(handler, 1, e.getLocalizedMessage());
        }
    }

    /** Replaces the bookshelf with the one written by backupDb. */
    public void restoreDb(String backupPathName, Handler handler) {
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(new File(backupPathName).toPath()), StandardCharsets.UTF_8));
            List<Book> books = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                books.add(Book.fromJson(array.getJSONObject(i)));
            }
            app.getBooks().clear();
            for (Book book : books) {
                app.getBooks().put(book.getId(), book);
            }
            send(handler, 0, backupPathName);
        } catch (Exception e) {
            send(handler, 1, e.getLocalizedMessage());
        }
    }

    private static String currentHref(Book book) throws JSONException {
        if (book.getProgression() != null) {
            String href = new JSONObject(book.getProgression()).optString("href", null);
            if (href != null) {
                return href;
            }
        }
        return book.getHref();
    }

    private static void send(Handler handler, int what, Object obj) {
        handler.sendMessage(Message.obtain(handler, what, obj));
    }
}
