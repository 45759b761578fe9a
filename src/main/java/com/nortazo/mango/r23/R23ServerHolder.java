package com.nortazo.mango.r23;

import com.nortazo.mango.MyApplication;

import org.readium.r2.testapp.ReaderApp;

/**
 * Holds the Readium reader's application object (bookshelf and open books) for the whole process:
 * created in MyApplication.onCreate and dropped in onTerminate. Every BookUtils is built on it.
 */
public class R23ServerHolder {

    private static final R23ServerHolder INSTANCE = new R23ServerHolder();

    private ReaderApp r23App;

    public static R23ServerHolder getInstance() {
        return INSTANCE;
    }

    public void onCreate(MyApplication application) {
        r23App = new ReaderApp();
    }

    public ReaderApp getR23App() {
        return r23App;
    }

    /**
     * Closes the books still open in the reader and drops the reader.
     */
    public void onTerminate() {
        if (r23App != null) {
            r23App.getOpenBookIds().clear();
        }
        r23App = null;
    }
}
