/*
 * Handles a data message map whose ACTION value selects an ActionEnum; only CLEAN_LOCAL_CACHE does
 * work, and every other action is just logged. The cleanup clears the search service's persistence
 * and the file cache through FileCacheUtils. It then asks OpenBookService and OpenReviewService to
 * clean before the current time, and deletes stored state keys beginning with each book-list
 * prefix on a background thread.
 */
package com.nortazo.mango.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.StateConstGroup;
import com.nortazo.mango.model.fcm.ActionEnum;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.utils.FileCacheUtils;

import java.util.Map;

public class MyFirebaseDataBackgroundHandler {
    private static final MyFirebaseDataBackgroundHandler INSTANCE = new MyFirebaseDataBackgroundHandler();

    public static MyFirebaseDataBackgroundHandler getInstance()
    {
        return INSTANCE;
    }

    public void onMessageReceived(final Context context, Map<String, String> data)
    {
        try {
            // Messages without an ACTION key are ignored; an ACTION value naming no ActionEnum
            // constant makes valueOf throw and is only logged.
            if (data != null && data.containsKey("ACTION")) {
                ActionEnum action = ActionEnum.valueOf(data.get("ACTION"));
                switch (action) {
                    case CLEAN_LOCAL_CACHE: {
                        cleanLocalCache(context, data);
                        break;
                    }
                    default: {
                        Log.d("MANGO", "Other action: " + action);
                        break;
                    }
                }
            }
        } catch (Exception ex) {

            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void cleanLocalCache(Context context, Map<String, String> data)
    {
        try {
            // The provider is fixed to TAMARIND_FIREBASE here rather than read from the message
            // data.
            INewsSearchService iNewsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

            iNewsSearchService.clearPersistence();

            FileCacheUtils.deleteCacheIgnoreDownloadedBooks(context);

            // One timestamp is taken and shared, so both cleanups below use the same cutoff.
            long now = System.currentTimeMillis();

            OpenBookService.getInstance().cleanBeforeTime(now);
            OpenReviewService.getInstance().cleanBeforeTime(now);

            // Key deletions run on a separate thread, so this method returns before they finish,
            // and their failures are logged inside the thread rather than by the outer catch.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        // Deletes by prefix, one pass per key from
                        // StateConstGroup.bookListStateKeys.
                        for(String sk : StateConstGroup.bookListStateKeys())
                        {
                            stateRepository.deleteBeginsWith(sk);
                        }
                    } catch (Exception ex) {

                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }).start();
        } catch (Exception ex) {

            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
