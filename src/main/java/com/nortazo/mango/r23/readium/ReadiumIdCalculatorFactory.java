package com.nortazo.mango.r23.readium;

import android.os.Handler;
import android.os.Message;

import com.nortazo.mango.BookHelper;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.repository.StateRepository;

/**
 * Works out the id under which the reader shelves a book file. A file with a numeric id from the
 * backend uses that id, unless the same path was already shelved under an older id (kept so its
 * reading progress is not lost); a file without one falls back to BookHelper's path-hash algorithm.
 */
public class ReadiumIdCalculatorFactory {

    private static final String READER_BOOK_ID_CACHE_ = "READER_BOOK_ID_CACHE_";

    /**
     * Runs on its own thread and answers the handler once: what 0 with the id as a Long in obj, or
     * what 1 with the error message.
     */
    public static void calcReaderBookId(String filePath, Long bookId, Handler handler) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    long readerBookId;
                    if (bookId == null) {
                        readerBookId = new BookHelper(null).calcReaderBookIdOldAlgorithm(filePath);
                    } else {
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        RealmState shelved = stateRepository.getOldestByValue(filePath, bookId);
                        readerBookId = shelved != null && shelved.getKey().startsWith(READER_BOOK_ID_CACHE_)
                                ? Long.parseLong(shelved.getKey().substring(READER_BOOK_ID_CACHE_.length()))
                                : bookId;
                    }
                    handler.sendMessage(Message.obtain(handler, 0, readerBookId));
                } catch (Exception e) {
                    handler.sendMessage(Message.obtain(handler, 1, e.getLocalizedMessage()));
                }
            }
        }).start();
    }
}
