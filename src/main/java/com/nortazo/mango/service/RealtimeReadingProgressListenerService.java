package com.nortazo.mango.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.mango.model.RealmReadingBook;
import com.nortazo.mango.model.event.OnFetchAndUpdateLastReadBookEvent;
import com.nortazo.mango.model.realtime.ReadingProgress;
import com.nortazo.mango.repository.ReadingBookRepository;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.DeviceUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import java.util.Map;

/**
 * Follows the reading progress that the signed-in user's other devices push for the current
 * month (realtime "reading_progress/month_<m>/user_<uid>"). A book read there more recently than
 * here goes to the front of the local reading history, and OnFetchAndUpdateLastReadBookEvent
 * refreshes the "continue reading" row and the history screen. Runs after login when the remote
 * setting SETTING_ENABLE_REALTIME_READING_PROGRESS is on.
 */
public class RealtimeReadingProgressListenerService {

    private static final RealtimeReadingProgressListenerService INSTANCE = new RealtimeReadingProgressListenerService();

    /** The user whose progress already has a listener; it stays attached for the process. */
    private String listeningUserId;

    public static RealtimeReadingProgressListenerService getInstance() {
        return INSTANCE;
    }

    public synchronized void runCheck(Context context) {
        try {
            if (!ConfigCacheService.getSettingEnableRealtimeReadingProgress()) {
                return;
            }
            if (!UserService.getInstance().isSignedIn()) {
                return;
            }
            final String userId = UserService.getInstance().getCurrentUser().getId();
            if (userId.equals(listeningUserId)) {
                return;
            }
            listeningUserId = userId;

            final Context appContext = context.getApplicationContext();
            final String deviceId = DeviceUtils.getDeviceId(appContext);

            // The listener first reports every stored book of the month, then each change.
            // Callbacks arrive on the main thread; the Realm work moves to a worker.
            RealtimeServiceFactory.pickService().receiveUpdateReadingProgress(userId, DateTimeUtils.currentMonth(), new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                    applyProgress(appContext, userId, deviceId, snapshot);
                }

                @Override
                public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                    applyProgress(appContext, userId, deviceId, snapshot);
                }

                @Override
                public void onChildRemoved(DataSnapshot snapshot) {
                }

                @Override
                public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Log.w("MANGO", "Reading progress listener cancelled: " + error.getMessage());
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void applyProgress(Context context, String userId, String deviceId, DataSnapshot snapshot) {
        final Object value = snapshot.getValue();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!UserService.getInstance().isSignedIn() || !userId.equals(UserService.getInstance().getCurrentUser().getId())) {
                        return;
                    }
                    ReadingProgress progress = JsonUtils.mapToObject((Map<String, Object>) value, ReadingProgress.class);
                    // This device's own pushes are already in its history.
                    if (progress == null || progress.getBookId() == null || deviceId.equals(progress.getDeviceId())) {
                        return;
                    }
                    // The stored time is negated.
                    long readTime = progress.getUpdatedTime() * -1L;
                    ReadingBookRepository repository = new ReadingBookRepository(context);
                    RealmReadingBook local = repository.getOne(progress.getBookId());
                    if (local != null && local.getTime() >= readTime) {
                        return;
                    }

                    RealmReadingBook readingBook = new RealmReadingBook();
                    readingBook.setId(progress.getBookId());
                    readingBook.setTime(readTime);
                    repository.save(readingBook);

                    EventBusUtils.post(new OnFetchAndUpdateLastReadBookEvent(progress.getBookId()));
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }
}
