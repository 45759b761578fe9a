/*
 * Periodically purges cached data on a fire-and-forget background thread. runCheck reads the
 * LAST_CLEAN_DATA_TIME state entry. On the first run it only records the current time; after that
 * it cleans once more than CLEAN_CACHE_INTERVAL_IN_DAYS multiples of Const.ONE_DAY have passed. A
 * cleaning pass first deletes cache files except downloaded books. It then prunes old repository
 * rows, prefixed state entries and the in-memory stores of the open book and open review
 * singletons.
 */
package com.nortazo.mango.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.mango.Const;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.repository.DownloadingFileRepository;
import com.nortazo.mango.repository.FavouriteCategoryRepository;
import com.nortazo.mango.repository.FavouriteSubjectRepository;
import com.nortazo.mango.repository.KeywordRepository;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.repository.SuggestionBookRepository;
import com.nortazo.mango.utils.FileCacheUtils;

public class CacheCleanerService {

    /**
     * Every use goes through getApplicationContext, so the repositories receive the application
     * context rather than the context passed in.
     */
    private Context context;

    public CacheCleanerService(Context context) {
        this.context = context;
    }

    /**
     * Used twice: as the minimum gap between cleaning passes and as the age cutoff for deleting
     * stored rows and state entries.
     */
    public static final int CLEAN_CACHE_INTERVAL_IN_DAYS = 14;

    /**
     * check and clean cache on a background thread
     */
    public void runCheck() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StateRepository stateRepository = new StateRepository(context.getApplicationContext());
                    Long now = System.currentTimeMillis();
                    if (stateRepository.isExists("LAST_CLEAN_DATA_TIME")) {
                        // The stored stamp is parsed with Long.valueOf. A non-numeric value throws
                        // here and is only logged by the outer catch, so cleaning never runs while
                        // the entry stays unparsable.
                        Long lastCleanTime = Long.valueOf(stateRepository.getValueById("LAST_CLEAN_DATA_TIME"));
                        // With a stamp 15 intervals old, 15 > 14 and cleaning runs; at exactly 14
                        // intervals the strict comparison skips it until the next call.
                        if ((now - lastCleanTime) > Const.ONE_DAY * CLEAN_CACHE_INTERVAL_IN_DAYS) {
                            // clean cache
                            try {
                                FileCacheUtils.deleteCacheIgnoreDownloadedBooks(context);
                                // The stamp is saved only after the file purge succeeds, so a
                                // failed purge is retried on the next call. The database cleanup
                                // below runs either way.
                                stateRepository.save(new RealmState("LAST_CLEAN_DATA_TIME", String.valueOf(now)));
                            } catch (Exception ex) {
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                            }

                            // clean realm cache
                            try {
                                // Taken from a fresh clock read rather than from now, so this
                                // cutoff is slightly later than the time saved in the stamp.
                                long cleanTime = System.currentTimeMillis() - (Const.ONE_DAY * CLEAN_CACHE_INTERVAL_IN_DAYS);
                                (new FavouriteCategoryRepository(context.getApplicationContext())).deleteBeforeTime(cleanTime);
                                (new FavouriteSubjectRepository(context.getApplicationContext())).deleteBeforeTime(cleanTime);
                                (new KeywordRepository(context.getApplicationContext())).deleteBeforeTime(cleanTime);
                                (new SuggestionBookRepository(context.getApplicationContext())).deleteBeforeTime(cleanTime);
                                (new DownloadingFileRepository(context.getApplicationContext())).deleteBeforeTime(cleanTime);
                                stateRepository.deleteBeforeTime("LAST_COMMENT_BOOK_DATA_", cleanTime);
                                stateRepository.deleteBeforeTime("BOOK_REVIEW_COUNT_", cleanTime);
                                stateRepository.deleteBeforeTime("REALTIME_COMMENT_READ_", cleanTime);
                                stateRepository.deleteBeforeTime("SEARCH_KEYWORD_", cleanTime);
                                stateRepository.deleteBeforeTime("TOC_DATA_", cleanTime);

                                // clean OpenBookService and OpenReviewService
                                long cleanCachekMemTime = System.currentTimeMillis() - Const.ONE_DAY;
                                // In-memory entries get a shorter lifetime of one Const.ONE_DAY,
                                // but they are only purged when the full 14-interval clean is due.
                                OpenBookService.getInstance().cleanBeforeTime(cleanCachekMemTime);
                                OpenReviewService.getInstance().cleanBeforeTime(cleanCachekMemTime);
                            } catch (Exception ex) {
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    } else {
                        // The first call only records the time, so the earliest clean happens at
                        // least one full interval after it.
                        stateRepository.save(new RealmState("LAST_CLEAN_DATA_TIME", String.valueOf(now)));
                    }
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        })).start();
    }

}
