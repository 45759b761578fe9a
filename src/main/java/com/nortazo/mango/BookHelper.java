/*
 * Connects app Book records to the Readium-based reader wrapped by BookUtils. openFile asks
 * ReadiumIdCalculatorFactory for the reader's numeric id and records two StateRepository mappings:
 * app book id to reader id, and reader id to file path. It then opens the book, reporting every
 * result or error through the caller's Handler. closeBook reads the first mapping to find the
 * reader id, so it depends on an earlier openFile or restore for that book. The static helpers
 * pair a path with its local_ variant, back up and restore the reader database, and export or
 * re-import both mappings as JSON.
 */
package com.nortazo.mango;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;

import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.FileExt;
import com.nortazo.mango.model.LocatorType;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.event.OnInitSaveReadingProgressRealtimeEvent;
import com.nortazo.mango.r23.R23Helper;
import com.nortazo.mango.r23.R23ServerHolder;
import com.nortazo.mango.r23.readium.ReadiumIdCalculatorFactory;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.DeviceUtils;
import com.nortazo.mango.utils.FileCacheUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.readium.r2.testapp.bookshelf.BookUtils;

public class BookHelper {
    /**
     * Chooses whether openFile does anything; it is fixed at construction.
     */
    private FileExt fileExt;
    public BookHelper(FileExt fileExt) {
        this.fileExt = fileExt;
    }
    public void openFile(Context context, Book book, String href, String fragmentName, Integer highlightId, String filePath, Long bookId, Handler handler) {
        // Same as the full overload with no starting locator.
        this.openFile(context, book, href, fragmentName, highlightId, filePath, bookId, handler, null);
    }
    public void openFile(Context context, final Book book, final String href, final String fragmentName, final Integer highlightId, final String filePath, final Long bookId, final Handler handler, String locator) {
        // Only pdf, epub, json and comic_json files are opened; for any other extension nothing
        // runs and the handler receives no message.
        switch (this.fileExt) {
            case pdf:
            case epub:
            case json:
            case comic_json:
                // The callback is bound to the main looper, so saving state and opening the reader
                // happen on the main thread whichever thread delivers the id.
                ReadiumIdCalculatorFactory.calcReaderBookId(filePath, bookId, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            // Any non-zero what is passed to the caller unchanged.
                            // Message.obtain(msg) copies it because the original is recycled once
                            // this callback returns.
                            if (msg.what != 0) {
                                handler.sendMessage(Message.obtain(msg));
                                return false;
                            }
                            // For what 0 the payload is the reader id boxed as a Long; any other
                            // payload type throws here and is reported as what 1.
                            long bookId = (long) msg.obj;
                            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                            // Lets closeBook find the reader id from the app book id later.
                            stateRepository.save(new RealmState("BOOK_FILE_HASH_CODE_" + book.getId(), String.valueOf(bookId)));
                            stateRepository.save(new RealmState("READER_BOOK_ID_CACHE_" + bookId, filePath));
                            // The reader-side book is built from the file URI, name and author
                            // name, with an empty string when the book has no author.
                            org.readium.r2.testapp.data.model.Book r23Book = new org.readium.r2.testapp.data.model.Book(bookId, System.currentTimeMillis(), Uri.fromFile(new File(filePath)).toString(), book.getName(), book.getAuthor() != null ? book.getAuthor().getName() : "", "", null, fileExt.getMediaType());
                            BookUtils bookUtils = new BookUtils((LifecycleOwner) context, R23ServerHolder.getInstance().getR23App(), R23Helper.getInstance().getResultLauncher());
                            // Audio books are opened with the audio locator type, all others with
                            // html.
                            LocatorType locatorType = BookType.audio == book.getBookType() ? LocatorType.audio : LocatorType.html;
                            bookUtils.openBookDelegate(r23Book, MainActivity.mainActivityInstance , handler, href, fragmentName, locatorType.getValue(), highlightId, locator);
                        } catch (Exception ex) {
                            // Failures become what 1 with the localized message as obj, the same
                            // channel the caller already watches.
                            Message msg2 = new Message();
                            msg2.what = 1;
                            msg2.obj = ex.getLocalizedMessage();
                            handler.sendMessage(msg2);
                        }
                        return false;
                    }
                }));
                break;
            default:
                break;
        }
    }
    /**
     * Closes the reader book through the stored mapping, then posts an event carrying the book's
     * id, type name, book name and author name. Any exception is only logged, and a failure before
     * the post means no event is sent.
     */
    public void closeBook(Context context, Book book) {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            long bookId = Long.valueOf(stateRepository.getValueById("BOOK_FILE_HASH_CODE_" + book.getId()));
            BookUtils bookUtils = new BookUtils((LifecycleOwner)context, R23ServerHolder.getInstance().getR23App(), R23Helper.getInstance().getResultLauncher());
            bookUtils.closeBook(bookId);
            OnInitSaveReadingProgressRealtimeEvent event = new OnInitSaveReadingProgressRealtimeEvent(book.getId(), book.getBookType().name());
            event.getExtras().put("BOOK_NAME", book.getName());
            event.getExtras().put("AUTHOR_NAME", book.getAuthor() != null ? book.getAuthor().getName() : "");
            EventBusUtils.post(event);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " +  e.getMessage());
        }
    }
    /**
     * Searches by href under both the plain and the local_ form of the path, in the order
     * getFilePaths returns them.
     */
    public static void findByLikeHref(Context context, String path, Long bookId, Handler handler){
        BookUtils bookUtils = new BookUtils((LifecycleOwner)context, R23ServerHolder.getInstance().getR23App(), R23Helper.getInstance().getResultLauncher());
        String[] filePaths = BookHelper.getFilePaths(path);
        bookUtils.findByLikeHref(filePaths[0], filePaths[1], bookId, handler);
    }
    /**
     * Always returns {plain path, local_ path} whichever form is passed. Example:
     * "/d/books/local_a.epub" and "/d/books/a.epub" both give {"/d/books/a.epub",
     * "/d/books/local_a.epub"}.
     */
    public static String[] getFilePaths(String mainFilePath) {
        String result1 = "";
        String result2 = "";
        String mainName = new File(mainFilePath).getName();
        if (mainName.startsWith("local_")) {
            // Cuts the file name off the end of the path and appends it without its prefix,
            // keeping the original directory text as written.
            result1 = mainFilePath.substring(0, mainFilePath.length() - mainName.length()) + mainName.substring("local_".length());
            result2 = mainFilePath;
        }
        else {
            File f = new File(mainFilePath);
            String name = f.getName();
            result1 = mainFilePath;
            result2 = String.format("%s/%s%s", f.getParent(), "local_", name);
        }
        return new String[]{result1, result2};
    }
    /**
     * Delegates to BookUtils, which reports the outcome through handler. context must be a
     * LifecycleOwner or the cast throws.
     */
    public static void backupDb(Context context, String oldPathName, String backupPathName, Handler handler){
        BookUtils bookUtils = new BookUtils((LifecycleOwner)context, R23ServerHolder.getInstance().getR23App(), R23Helper.getInstance().getResultLauncher());
        bookUtils.backupDb(oldPathName, backupPathName, handler);
    }
    public static void restoreDb(Context context, String backupPathName, Handler handler){
        BookUtils bookUtils = new BookUtils((LifecycleOwner)context, R23ServerHolder.getInstance().getR23App(), R23Helper.getInstance().getResultLauncher());
        bookUtils.restoreDb(backupPathName, handler);
    }
    /**
     * Derives a reader id from the path's String.hashCode, an int that may be negative, widened to
     * long. It then probes upward past ids already mapped to other paths. Example: hash 100,
     * cache_100 maps to another path and cache_101 is absent, so the result is 101. A lookup error
     * is logged and the current candidate returned.
     */
    public long calcReaderBookIdOldAlgorithm(String filePath){
        long bookId = filePath.hashCode();
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // Probe successive ids until a free one or the one already mapped to this path is found
            if (stateRepository.isExists("READER_BOOK_ID_CACHE_"  + bookId)) {
                while ( !filePath.equals(stateRepository.getValueById("READER_BOOK_ID_CACHE_"  + bookId))) {
                    ++bookId;
                    if (!stateRepository.isExists("READER_BOOK_ID_CACHE_"  + bookId)) {
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("MANGO", ex.getLocalizedMessage(), ex);
        }
        return bookId;
    }
    /**
     * Writes both mapping sets as one JSON array, overwriting the file. restoreReadiumBookId reads
     * a "key" and a "value" from each entry.
     */
    public static void backupReadiumBookId(String filePath) throws Exception{
        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        List<Map> list1 = stateRepository.findAllKvpByPrefix("READER_BOOK_ID_CACHE_");
        List<Map> list2 = stateRepository.findAllKvpByPrefix("BOOK_FILE_HASH_CODE_");
        List<Map> list = new ArrayList<>();
        list.addAll(list1);
        list.addAll(list2);
        String json = JsonUtils.objectToJson(list);
        try (FileWriter fw = new FileWriter(new File(filePath)); BufferedWriter bw = new BufferedWriter(fw)) {
            bw.write(json);
        }
    }
    public static void restoreReadiumBookId(String filePath) throws Exception{
        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        String json = FileCacheUtils.readFileToString(filePath);
        String newFileDataDir = DeviceUtils.getInternalStorageDataDir(MyApplication.getAppContext());
        // An empty file parses to null and fails here too, before anything is cleared.
        List<Map<String, String>> list = Objects.requireNonNull(JsonUtils.jsonToObject(json, new TypeToken<List>() {}));
        // Both prefixes are cleared before saving, so the file's rows replace the current mappings
        // instead of merging with them.
        stateRepository.deleteBeginsWith("READER_BOOK_ID_CACHE_");
        stateRepository.deleteBeginsWith("BOOK_FILE_HASH_CODE_");
        // Each row has its own try, so a malformed row is logged and skipped while the rest are
        // still saved.
        for(Map<String, String> item : list) {
            try {
                String key = item.get("key");
                String value = item.get("value");
                // Rebase stored file paths onto this device's data directory
                if (key.startsWith("READER_BOOK_ID_CACHE_")) {
                    Optional<String> oldFileDataDirs = DeviceUtils.extractInternalStorageDataDirFromPath(MyApplication.getAppContext(), value);
                    if (oldFileDataDirs.isPresent()) {
                        // Every occurrence of the old data directory in the path is replaced.
                        // Example: "/old/dir/books/a.epub" becomes "/new/dir/books/a.epub".
                        // BOOK_FILE_HASH_CODE_ values are saved unchanged.
                        value = value.replace(oldFileDataDirs.get(), newFileDataDir);
                    }
                }
                stateRepository.save(new RealmState(key, value));
            } catch (Exception ex) {
                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            }
        }
    }
}
