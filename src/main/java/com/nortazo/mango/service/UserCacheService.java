/*
 * Clears locally stored data and tells screens to reset after user actions. Each method that
 * clears the store builds its own StateRepository from the application context and removes one or
 * more key families. Each screen-reset method posts one event through EventBusUtils and swallows
 * any failure. The class holds no state, so its methods may be called in any order and any number
 * of times.
 */
package com.nortazo.mango.service;

import android.util.Log;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.event.OnCleanAllCommunityEvent;
import com.nortazo.mango.model.event.OnCleanBlockedListCommunityEvent;
import com.nortazo.mango.model.event.OnCleanBookmarkCommunityEvent;
import com.nortazo.mango.model.event.OnCleanMyselfCommunityEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.ui.common.EventBusUtils;

public class UserCacheService {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final UserCacheService INSTANCE = new UserCacheService();

    public static UserCacheService getInstance() {
        return INSTANCE;
    }

    /**
     * Targets the same LAST_USER_PROFILE_ plus id key that UserService and UserProfileCacheService
     * read and write, so those readers stop finding this user's stored profile. A null userId is
     * concatenated as the text null.
     */
    public void cleanAfterChangeProfile(String userId) {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String key = "LAST_USER_PROFILE_" + userId;

            stateRepository.deleteBeginsWith(key);
        } catch (Exception ex) {
            // Store failures are only logged under the MANGO tag, and the caller gets no signal
            // that the cleanup did not happen.
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Clears the public, own and book-detail comment families in one call, so none of the three
     * keeps an entry written before the change. The bookmark family is left to
     * cleanBookmarkComment.
     */
    public void cleanAfterChangeComment() {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

            stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_PUBLIC");
            stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_MYSELF");
            stateRepository.deleteBeginsWith("LAST_DATA_RELATED_BOOK_DETAIL_COMMENT");
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    public void cleanBookmarkComment() {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

            stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_BOOKMARK");
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Each of the four screen methods posts a fresh event object. Which screens react depends on
     * the subscribers, and any failure while posting is dropped without logging.
     */
    public void cleanAllActivityScreen() {
        try {
            EventBusUtils.post(new OnCleanAllCommunityEvent());
        } catch (Exception ex) {
            // Ignore refresh failure
        }
    }

    public void cleanMyselfActivityScreen() {
        try {
            EventBusUtils.post(new OnCleanMyselfCommunityEvent());
        } catch (Exception ex) {
            // Ignore refresh failure
        }
    }

    public void cleanBookmarkCommentScreen() {
        try {
            EventBusUtils.post(new OnCleanBookmarkCommunityEvent());
        } catch (Exception ex) {
            // Ignore refresh failure
        }
    }

    public void cleanBlockedListScreen() {
        try {
            EventBusUtils.post(new OnCleanBlockedListCommunityEvent());
        } catch (Exception ex) {
            // Ignore refresh failure
        }
    }

    /**
     * Clears every cached content family listed below in one pass. The calls run in order inside a
     * single try, so an exception on any entry skips all the entries after it and is dropped
     * silently. The comment families cleared by cleanAfterChangeComment and cleanBookmarkComment
     * are cleared here as well.
     */
    public void cleanCacheData() {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

            stateRepository.deleteBeginsWith("LAST_DATA_CATEGORY_VHTN");
            stateRepository.deleteBeginsWith("LAST_DATA_CATEGORY_VNNN");
            stateRepository.deleteBeginsWith("LAST_DATA_CATEGORY_TRUYEN");
            stateRepository.deleteBeginsWith("LAST_DATA_CATEGORY_K");
            stateRepository.deleteBeginsWith("LAST_DATA_TOP");
            stateRepository.deleteBeginsWith("LAST_DATA_RECENT");
            stateRepository.deleteBeginsWith("LAST_DATA_HIGHLIGHT");
            stateRepository.deleteBeginsWith("LAST_DATA_TODAY");
            stateRepository.deleteBeginsWith("LAST_DATA_RELATED_");
            stateRepository.deleteBeginsWith("LAST_DATA_CATEGORY_STUDY_ENGLISH_");
            stateRepository.deleteBeginsWith("LAST_DATA_MOST_STAR_STUDY_ENGLISH_");
            stateRepository.deleteBeginsWith("LAST_DATA_DANH_NGON_HIGHLIGHT");
            stateRepository.deleteBeginsWith("LAST_DATA_DANH_NGON_CATEGORY_DETAIL");
            stateRepository.deleteBeginsWith("LAST_DATA_CATEGORY_DETAIL");
            stateRepository.deleteBeginsWith("LAST_DATA_TOP_KEYWORDS_");
            stateRepository.deleteBeginsWith("LAST_DATA_RECENT_KEYWORDS_");
            stateRepository.deleteBeginsWith("LAST_NOTIFICATION_DATA_");
            stateRepository.deleteBeginsWith("LAST_ERROR_REPORT_HISTORY");
            stateRepository.deleteBeginsWith("LAST_DATA_SUGGESTION");
            stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_PUBLIC");
            stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_MYSELF");
            stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_BOOKMARK");
            stateRepository.deleteBeginsWith("LAST_DATA_USER_FAVOURITE");
            stateRepository.deleteBeginsWith("LAST_DATA_USER_FAVOURITE_COUNT");
            stateRepository.deleteBeginsWith("LAST_DATA_USER_COLLECTION_COUNT_PRIVATE");
            stateRepository.deleteBeginsWith("LAST_DATA_USER_COMMENT_COUNT_PRIVATE");
            stateRepository.deleteBeginsWith("LAST_DATA_USER_COLLECTION_COUNT_PUBLIC");
            stateRepository.deleteBeginsWith("LAST_DATA_USER_COMMENT_COUNT_PUBLIC");

            stateRepository.deleteBeginsWith("BOOK_DATA_");
            stateRepository.deleteBeginsWith("REVIEW_DATA_");
            stateRepository.deleteBeginsWith("COMMENT_DATA_");

            stateRepository.deleteBeginsWith("LAST_BOOK_NAVIGATE");
        } catch (Exception ex) {
            // Ignore cache cleanup failure
        }
    }
}
