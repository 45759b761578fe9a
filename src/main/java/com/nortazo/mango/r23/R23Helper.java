package com.nortazo.mango.r23;

import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.nortazo.mango.MainActivity;

import org.readium.r2.testapp.ReaderApp;
import org.readium.r2.testapp.bookshelf.BookUtils;

import java.util.ArrayList;

/**
 * Owns the launcher that opens the Readium reader screen from MainActivity. When the reader
 * returns, the books it had open are closed on the bookshelf.
 */
public class R23Helper {

    private static final R23Helper INSTANCE = new R23Helper();

    private static final String READER_RESULT_KEY = "R23_READER_RESULT";

    private ActivityResultLauncher<Intent> resultLauncher;

    public static R23Helper getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the launcher on the activity's result registry. It is registered without a
     * lifecycle, so this may also run after onStart (OnRestartR23HelperEvent); a launcher from an
     * earlier call is released first.
     */
    public void onCreate(MainActivity activity) {
        onDestroy();
        resultLauncher = activity.getActivityResultRegistry().register(READER_RESULT_KEY,
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    try {
                        ReaderApp r23App = R23ServerHolder.getInstance().getR23App();
                        BookUtils bookUtils = new BookUtils(activity, r23App, resultLauncher);
                        for (Long bookId : new ArrayList<>(r23App.getOpenBookIds())) {
                            bookUtils.closeBook(bookId);
                        }
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                });
    }

    public ActivityResultLauncher<Intent> getResultLauncher() {
        return resultLauncher;
    }

    public void onDestroy() {
        if (resultLauncher != null) {
            resultLauncher.unregister();
            resultLauncher = null;
        }
    }
}
