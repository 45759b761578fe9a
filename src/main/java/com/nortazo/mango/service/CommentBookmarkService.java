/*
 * Tracks whether a user has bookmarked a comment. It keeps a remote record through the service
 * picked for TAMARIND_FIREBASE and a local marker in StateRepository under HAD_BOOKMARK_COMMENT_
 * plus the comment id. isLocalBookmark checks only that marker, and isRemoteBookmark asks the
 * remote service; both block and belong on a background thread. The add and delete methods each
 * start their own thread and act only for a signed-in user. They write remotely first and locally
 * second, clear the bookmark cache of UserCacheService, and post EventBus events plus a toast
 * event. Failures are only logged, so callers get no result back.
 */
package com.nortazo.mango.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.Comment;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.UserBookmarkComment;
import com.nortazo.mango.model.event.OnAddBookmarkCommentEvent;
import com.nortazo.mango.model.event.OnDeleteBookmarkCommentEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.DateTimeUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.HashMap;
import java.util.UUID;

public class CommentBookmarkService {

    /**
     * Eagerly created singleton with no state of its own; all data lives in the repositories and
     * services it calls.
     */
    private static final CommentBookmarkService INSTANCE = new CommentBookmarkService();

    public static CommentBookmarkService getInstance() {
        return INSTANCE;
    }

    /**
     * run this on background thread
     */
    public boolean isLocalBookmark(Comment comment) {
        // Presence of the key is the whole test. The stored value is never read, so any entry
        // under this id counts as bookmarked.
        String key = "HAD_BOOKMARK_COMMENT_" + comment.getId();
        return (new StateRepository(MyApplication.getAppContext().getApplicationContext()))
                .isExists(key);
    }

    /**
     * run this on background thread
     */
    public boolean isRemoteBookmark(Comment comment, User user) {
        // A null user means no one is signed in, and the method returns false without any remote
        // call.
        if (user == null) return false;

        try {
            return NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                    .isBookmarkComment(comment.getId(), user.getId());
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
        // Reached only after an exception, so false can also mean the lookup failed rather than
        // that no bookmark exists.
        return false;
    }

    public void onDeleteFavourite(Comment comment) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // When no user is signed in, nothing happens: no remote or local delete, no
                    // event and no toast.
                    if (UserService.getInstance().isSignedIn()) {
                        // The remote delete runs before the local key is removed. If it throws,
                        // the catch skips every later step, so the local marker and listeners are
                        // left unchanged.
                        User user = UserService.getInstance().getCurrentUser();
                        // delete from remote server
                        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .deleteBookmarkCommentByUserId(comment.getId(), user.getId());
                        // delete from local cache
                        String key = "HAD_BOOKMARK_COMMENT_" + comment.getId();
                        (new StateRepository(MyApplication.getAppContext().getApplicationContext())).delete(key);

                        // remove from cache
                        Handler handler = new Handler(Looper.getMainLooper());

                        // run 1 second later
                        handler.postDelayed(() -> {
                            // Runs on the main thread about one second after posting. The delete
                            // event below is posted at once, so listeners may see it before the
                            // cache is cleared.
                            UserCacheService.getInstance().cleanBookmarkComment();
                        }, 1000);

                        // emit events
                        EventBusUtils.post(new OnDeleteBookmarkCommentEvent(comment.getId()));
                        // The event carries a message id and a toast style, not displayed text.
                        EventBusUtils.post(OnShowToastEvent.fromMsgId(
                                "title_bookmark_comment_unsaved", CuteToast.DELETE));
                    }
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        }).start();
    }

    public void onAddFavourite(Comment comment) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (UserService.getInstance().isSignedIn()) {
                        User user = UserService.getInstance().getCurrentUser();
                        UserBookmarkComment userBookmarkComment = new UserBookmarkComment();
                        // Each add builds a new record with a random UUID, so repeated adds send
                        // separate records rather than updating one.
                        userBookmarkComment.setId(UUID.randomUUID().toString());
                        userBookmarkComment.setCommentId(comment.getId());
                        userBookmarkComment.setCommentType(comment.getType());
                        userBookmarkComment.setUser(user);
                        userBookmarkComment.setTime(DateTimeUtils.getNowTime());
                        userBookmarkComment.setExtras(new HashMap<>());
                        // save to remote server
                        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .addBookmarkComment(userBookmarkComment);

                        // save to local cache
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext()
                                .getApplicationContext());
                        RealmState state = new RealmState(
                                "HAD_BOOKMARK_COMMENT_" + comment.getId(),
                                Boolean.TRUE.toString());
                        // The marker stores the string true, stamped with the current time;
                        // isLocalBookmark looks only at whether the key exists.
                        state.setTime(DateTimeUtils.getNowTime());
                        stateRepository.save(state);
                        // update cache
                        UserCacheService.getInstance().cleanBookmarkComment();

                        // Unlike the delete path, the cache is cleared at once, and only the add
                        // event is delayed by about one second on the main thread. The toast event
                        // below is posted immediately.
                        Handler handler = new Handler(Looper.getMainLooper());
                        // run 1 second later
                        handler.postDelayed(() -> {
                            // notify that the comment bookmark was added
                            EventBusUtils.post(new OnAddBookmarkCommentEvent(comment.getId()));
                        }, 1000);

                        // emit events
                        EventBusUtils.post(OnShowToastEvent.fromMsgId(
                                "title_bookmark_comment_saved", CuteToast.SUCCESS));
                    }
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        }).start();
    }

}
