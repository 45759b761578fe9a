/*
 * Reads and writes the app's data in a Firebase Realtime Database: book comments, profile updates,
 * user backups, categories, push tokens, book info, monthly reading progress, userdata and profile
 * status, devices, activity logs and notification counters. Each method builds a path from the key
 * constants plus a "user_", "book_", "month_" or similar prefix, and almost every method first
 * checks ConfigCacheService's realtime-DB flag, returning an empty or zero result when it is off.
 * One-shot reads and writes block on Tasks.await, while the receive methods only attach a listener
 * and return. One shared instance holds the database URL that getDatabaseReference resolves on
 * every call.
 */
package com.nortazo.mango.service.impl;

import android.util.Log;

import com.nortazo.mango.exception.IMaintenanceException;
import com.nortazo.mango.exception.ISearchException;
import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.Comment;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.UserBackup;
import com.nortazo.mango.model.UserProfile;
import com.nortazo.mango.model.UserToken;
import com.nortazo.mango.model.realtime.ActivityLog;
import com.nortazo.mango.model.realtime.BookMetaInfo;
import com.nortazo.mango.model.realtime.NotificationStatus;
import com.nortazo.mango.model.realtime.NotificationStatusTypeEnum;
import com.nortazo.mango.model.realtime.ReadingProgress;
import com.nortazo.mango.model.realtime.UserDevice;
import com.nortazo.mango.model.realtime.UserdataStatus;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.IFirebaseRealtimeService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class FirebaseRealtimeServiceImpl implements IFirebaseRealtimeService {

    /**
     * Shared instance made on the first getInstance call and kept for the life of the process.
     */
    private static IFirebaseRealtimeService INSTANCE;
    /**
     * URL passed to FirebaseDatabase.getInstance each time a reference is built; only set through
     * setDbUrl.
     */
    private String dbUrl;

    /**
     * Key names and prefixes used as path segments. A stored path looks like
     * reading_progress/month_<month>/user_<id>/book_<bookId>, so renaming a value here moves where
     * data is read and written, and existing data under the old name is no longer found.
     */
    public static final String COMMENTS = "comments";
    public static final String NEWEST_ID = "newest_id";
    public static final String UPDATE_PROFILES = "update_profiles";
    public static final String UPDATED_TIME = "updatedTime";
    public static final String USER_BACKUP = "backups";
    public static final String CATEGORIES = "categories";
    public static final String BOOK_INFO = "book_info";
    public static final String READING_PROGRESS = "reading_progress";
    public static final String READING_PROGRESS_UPDATED_TIME = "updated_time";
    public static final String USER_TOKEN = "tokens";
    public static final String MONTH_PREFIX = "month_";
    public static final String USER_PREFIX = "user_";
    public static final String BOOK_PREFIX = "book_";
    public static final String DEVICE_PREFIX = "device_";
    public static final String USERDATA_STATUS = "userdata_status";
    public static final String USER_DEVICE = "devices";
    public static final String USER_DEVICE_DEVICE_ID = "device_id";
    public static final String USER_DEVICE_IS_VIP = "is_vip";
    public static final String ACTIVITY_LOG = "activity_log";
    public static final String ACTIVITY_LOG_READ = "read";
    public static final String ACTIVITY_LOG_UPDATED_TIME = "updated_time";
    public static final String LOG_PREFIX = "log_";
    public static final String NOTIFICATION_STATUS = "notification_status";
    public static final String NOTIFICATION_STATUS_UNREAD_COUNT = "unread_count";
    public static final String USERPROFILE_STATUS = "userprofile_status";
    public static final String USERPROFILE_STATUS_IS_CREATED = "is_created";
    public static final String PROFILE_PREFIX = "profile_";

    /**
     * Lazily creates the instance. A later call with a different URL still gets the first instance
     * with its first URL, and two threads racing on the null check can each build one.
     */
    public static IFirebaseRealtimeService getInstance(String dbUrl) {
        if (INSTANCE == null) {
            FirebaseRealtimeServiceImpl service = new FirebaseRealtimeServiceImpl();
            service.setDbUrl(dbUrl);
            INSTANCE = service;
        }

        return INSTANCE;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    /**
     * Resolves the database for dbUrl and returns its root reference, so every method starts its
     * path from the top.
     */
    private DatabaseReference getDatabaseReference() {
        FirebaseDatabase database = FirebaseDatabase.getInstance(dbUrl);

        return database.getReference();
    }

    /**
     * Merges the comment's fields into comments/book_<bookId>/newest_id, so that node always holds
     * the latest pushed comment, and listeners from receiveNewComment fire on each push.
     */
    @Override
    public void pushNewComment(Comment comment) throws ISearchException, IMaintenanceException {
        try {
            // firebase realtime service not enable
            if (!ConfigCacheService.getSettingEnableRealtimeDb()) {
                return;
            }

            // JsonUtils converts the model to a key/value map. updateChildren then overwrites only
            // those keys and leaves other keys under newest_id in place.
            Map<String, Object> map = JsonUtils.objectToMap(comment);

            Tasks.await(getDatabaseReference()
                    .child(COMMENTS)
                    .child(BOOK_PREFIX + comment.getBookId())
                    .child(NEWEST_ID)
                    .updateChildren(map));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            // Any failure, including a timeout or interruption of Tasks.await, reaches the caller
            // as an ISearchException wrapping the cause.
            throw new ISearchException(e);
        }
    }

    /**
     * Registers a value listener on the book's newest_id node. It stays attached after this
     * returns, because nothing here removes it, and it fires with the current value and again on
     * each change.
     */
    @Override
    public void receiveNewComment(String bookId,
                                  ValueEventListener valueEventListener) {
        try {
            if (ConfigCacheService.getSettingEnableRealtimeDb()) {
                // Each getRef() returns the same location the child call already points to, so the
                // path matches the one pushNewComment writes.
                getDatabaseReference()
                        .child(COMMENTS).getRef()
                        .child(BOOK_PREFIX + bookId).getRef()
                        .child(NEWEST_ID).getRef()
                        .addValueEventListener(valueEventListener);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Stores the profile under update_profiles/<profileId> by merging its fields. getLastProfile
     * and the two last-time getters read this same node.
     */
    @Override
    public void pushNewProfile(UserProfile userProfile) throws ISearchException, IMaintenanceException {
        try {
            // firebase realtime service not enable
            if (!ConfigCacheService.getSettingEnableRealtimeDb()) {
                return;
            }

            Map<String, Object> map = JsonUtils.objectToMap(userProfile);

            // The profile id is used as the key with no prefix, unlike the user-keyed nodes
            // further down.
            Tasks.await(getDatabaseReference()
                    .child(UPDATE_PROFILES)
                    .child(userProfile.getId())
                    .updateChildren(map));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    /**
     * Attaches a child listener to update_profiles, which reports every stored profile node as it
     * is added, changed or removed.
     */
    @Override
    public void receiveNewProfile(ChildEventListener childEventListener) {
        try {
            // firebase realtime service not enable
            if (!ConfigCacheService.getSettingEnableRealtimeDb()) {
                return;
            }

            // getRef() turns the ordered query back into the plain reference, so the listener is
            // attached to the reference, not to an ordered query.
            getDatabaseReference()
                    .child(UPDATE_PROFILES)
                    .orderByChild(UPDATED_TIME).getRef()
                    .addChildEventListener(childEventListener);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the stored profile for the id, or empty when the flag is off, the node is absent or
     * any read or conversion step throws.
     */
    @Override
    public Optional<UserProfile> getLastProfile(String userProfileId) {
        Optional<UserProfile> userProfileOptional = Optional.empty();
        try {
            // firebase realtime service not enable
            if (!ConfigCacheService.getSettingEnableRealtimeDb()) {
                return userProfileOptional;
            }

            // Blocks until the single read finishes. Calling it on the Android main thread makes
            // Tasks.await throw, and the exception is caught below, giving an empty result.
            DataSnapshot dataSnapshot = Tasks.await(getDatabaseReference()
                    .child(UPDATE_PROFILES)
                    .child(userProfileId)
                    .get());

            if (dataSnapshot.exists()) {
                // The snapshot value of an object node is a Map, which JsonUtils maps back onto
                // the model.
                Map<String, Object> map = (Map) dataSnapshot.getValue();
                UserProfile userProfile = JsonUtils.mapToObject(map, UserProfile.class);
                return Optional.of(userProfile);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }

        return userProfileOptional;
    }

    /**
     * Reads the same profile node as getLastProfile and returns only its photo-change time. A
     * missing node, a missing field or any error all give 0.
     */
    @Override
    public long getChangePhotoLastTime(String userProfileId) {
        try {
            // firebase realtime service not enable
            if (!ConfigCacheService.getSettingEnableRealtimeDb()) {
                return 0;
            }

            DataSnapshot dataSnapshot = Tasks.await(getDatabaseReference()
                    .child(UPDATE_PROFILES)
                    .child(userProfileId)
                    .get());

            if (dataSnapshot.exists()) {
                Map<String, Object> map = (Map) dataSnapshot.getValue();
                UserProfile userProfile = JsonUtils.mapToObject(map, UserProfile.class);
                // A null field becomes 0L. Otherwise unboxing the Long into the long return value
                // would throw.
                return userProfile.getChangePhotoLastTime() != null ? userProfile.getChangePhotoLastTime() : 0L;
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }

        return 0;
    }

    /**
     * Same read as getChangePhotoLastTime, returning the name-change time instead, with the same 0
     * fallbacks.
     */
    @Override
    public long getChangeNameLastTime(String userProfileId) {
        try {
            // firebase realtime service not enable
            if (!ConfigCacheService.getSettingEnableRealtimeDb()) {
                return 0;
            }

            DataSnapshot dataSnapshot = Tasks.await(getDatabaseReference()
                    .child(UPDATE_PROFILES)
                    .child(userProfileId)
                    .get());

            if (dataSnapshot.exists()) {
                Map<String, Object> map = (Map) dataSnapshot.getValue();
                UserProfile userProfile = JsonUtils.mapToObject(map, UserProfile.class);
                return userProfile.getChangeNameLastTime() != null ? userProfile.getChangeNameLastTime() : 0L;
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }

        return 0;
    }

    /**
     * Writes the backup to backups/<userId>_latest, keeping one backup slot per user that each
     * push overwrites.
     */
    @Override
    public void pushUserBackup(UserBackup userBackup) throws ISearchException, IMaintenanceException {
        try {
            // firebase realtime service not enable
            if (!ConfigCacheService.getSettingEnableRealtimeDb()) {
                return;
            }

            Map<String, Object> map = JsonUtils.objectToMap(userBackup);
            // Builds the key from the user id, for example "u42" becomes "u42_latest".
            String id = String.format("%s_latest", userBackup.getUserId());
            // setValue replaces the whole node, so fields absent from this backup are removed,
            // unlike the merge in updateUserBackup.
            Tasks.await(getDatabaseReference()
                    .child(USER_BACKUP)
                    .child(id)
                    .setValue(map));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    /**
     * Merges only the given keys into backups/<userId>_latest. Other stored fields stay as they
     * are.
     */
    @Override
    public void updateUserBackup(String userId, Map<String, Object> map) throws ISearchException, IMaintenanceException {
        try {
            // firebase realtime service not enable
            if (!ConfigCacheService.getSettingEnableRealtimeDb()) {
                return;
            }

            String id = String.format("%s_latest", userId);
            // updateChildren on a node that does not exist creates it with just these keys.
            Tasks.await(getDatabaseReference()
                    .child(USER_BACKUP)
                    .child(id)
                    .updateChildren(map));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    /**
     * Removes the whole backups/<userId>_latest node. Removing a node that is not there completes
     * without error.
     */
    @Override
    public void deleteUserBackup(String userId) throws ISearchException, IMaintenanceException {
        try {
            // firebase realtime service not enable
            if (!ConfigCacheService.getSettingEnableRealtimeDb()) {
                return;
            }

            String id = String.format("%s_latest", userId);
            Tasks.await(getDatabaseReference()
                    .child(USER_BACKUP)
                    .child(id)
                    .removeValue());
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    /**
     * Reads backups/<userId>, using the argument as the key exactly as given, with no suffix
     * added. Returns empty when the flag is off, the node is missing or anything throws.
     */
    @Override
    public Optional<UserBackup> getLastBackupById(String userId) {
        Optional<UserBackup> userBackupOptional = Optional.empty();
        try {
            // firebase realtime service not enable
            if (!ConfigCacheService.getSettingEnableRealtimeDb()) {
                return userBackupOptional;
            }

            // The key is the userId argument unchanged, whereas the push, update and delete
            // methods add "_latest" to it.
            DataSnapshot dataSnapshot = Tasks.await(getDatabaseReference()
                    .child(USER_BACKUP)
                    .child(userId)
                    .get());

            if (dataSnapshot.exists()) {
                Map<String, Object> map = (Map) dataSnapshot.getValue();
                UserBackup userBackup = JsonUtils.mapToObject(map, UserBackup.class);

                return Optional.of(userBackup);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }

        return userBackupOptional;
    }

    /**
     * Looks up categories/<id> and maps it to a Category, or returns empty on a missing node, a
     * disabled flag or an error.
     */
    @Override
    public Optional<Category> getCategoryById(String id) {
        Optional<Category> categoryOptional = Optional.empty();
        try {
            // firebase realtime service not enable
            if (!ConfigCacheService.getSettingEnableRealtimeDb()) {
                return categoryOptional;
            }

            DataSnapshot dataSnapshot = Tasks.await(getDatabaseReference()
                    .child(CATEGORIES)
                    .child(id)
                    .get());

            if (dataSnapshot.exists()) {
                Map<String, Object> map = (Map) dataSnapshot.getValue();
                Category category = JsonUtils.mapToObject(map, Category.class);

                return Optional.of(category);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }

        return categoryOptional;
    }

    /**
     * Stores the token at tokens/user_<id>, replacing any earlier token there. It does not check
     * the realtime-DB flag, so it writes even when the other methods skip.
     */
    @Override
    public void addUserToken(UserToken userToken) throws ISearchException, IMaintenanceException {
        try {
            Map<String, Object> map = JsonUtils.objectToMap(userToken);
            Tasks.await(getDatabaseReference()
                    .child(USER_TOKEN)
                    .child(USER_PREFIX + userToken.getId())
                    .setValue(map));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    /**
     * Reads book_info/<bookId> and returns it as BookMetaInfo, or empty on absence, a disabled
     * flag or an error.
     */
    @Override
    public Optional<BookMetaInfo> getBookInfo(String bookId) {
        Optional<BookMetaInfo> bookMetaInfoOptional = Optional.empty();
        try {
            // firebase realtime service not enable
            if (!ConfigCacheService.getSettingEnableRealtimeDb()) {
                return bookMetaInfoOptional;
            }

            DataSnapshot dataSnapshot = Tasks.await(getDatabaseReference()
                    .child(BOOK_INFO)
                    .child(bookId)
                    .get());

            if (dataSnapshot.exists()) {
                Map<String, Object> map = (Map) dataSnapshot.getValue();
                BookMetaInfo bookMetaInfo = JsonUtils.mapToObject(map, BookMetaInfo.class);
                // The id comes from the key passed in, not from the stored map, so the result
                // carries the key it was read from.
                bookMetaInfo.setId(bookId);

                return Optional.of(bookMetaInfo);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }

        return bookMetaInfoOptional;
    }

    /**
     * Merges one book's progress into reading_progress/month_<month>/user_<userId>/book_<bookId>.
     * Errors are only logged, so callers never learn that a write failed.
     */
    @Override
    public void pushUpdateReadingProgress(String userId, String month, ReadingProgress readingProgress) {
        try {
            // firebase realtime service not enable
            if (!ConfigCacheService.getSettingEnableRealtimeDb()) {
                return;
            }

            Map<String, Object> map = JsonUtils.objectToMap(readingProgress);

            // The month string is used as given after "month_". It must match the month used by
            // the receive and delete methods for them to reach the same node.
            Tasks.await(getDatabaseReference()
                    .child(READING_PROGRESS)
                    .child(MONTH_PREFIX + month)
                    .child(USER_PREFIX + userId)
                    .child(BOOK_PREFIX + readingProgress.getBookId())
                    .updateChildren(map));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Attaches a child listener under the user's node for the given month. It builds a query
     * ordered by updated_time starting just after now and limited to the configured top-K, then
     * calls getRef() on it.
     */
    @Override
    public void receiveUpdateReadingProgress(String userId, String month,
                                             ChildEventListener childEventListener) {
        try {
            if (ConfigCacheService.getSettingEnableRealtimeDb()) {
                // getRef() on the query yields the underlying user reference. The listener is
                // therefore registered on that reference and receives every child, while the
                // ordering, start point and limit are not applied to it.
                getDatabaseReference()
                        .child(READING_PROGRESS)
                        .child(MONTH_PREFIX + month)
                        .child(USER_PREFIX + userId)
                        .orderByChild(READING_PROGRESS_UPDATED_TIME)
                        .startAt(DateTimeUtils.getNowTime() + 1L).limitToFirst(ConfigCacheService.getSettingRealtimeReadingProgressTopK()).getRef()
                        .addChildEventListener(childEventListener);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Removes one book's progress entry without waiting. The empty completion listener means the
     * result, success or error, is ignored.
     */
    @Override
    public void deleteReadingProgress(String userId, String month, String bookId) {
        try {
            if (ConfigCacheService.getSettingEnableRealtimeDb()) {
                // Only exceptions thrown while building the path or starting the removal reach the
                // catch below. Failures reported later by the database do not.
                getDatabaseReference()
                        .child(READING_PROGRESS)
                        .child(MONTH_PREFIX + month)
                        .child(USER_PREFIX + userId)
                        .child(BOOK_PREFIX + bookId).getRef()
                        .removeValue(new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError error,
                                                   DatabaseReference ref) {

                            }
                        });
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Removes every book's progress for the user in that month in one call, also without waiting
     * and ignoring the result.
     */
    @Override
    public void deleteAllReadingProgress(String userId, String month) {
        try {
            if (ConfigCacheService.getSettingEnableRealtimeDb()) {
                getDatabaseReference()
                        .child(READING_PROGRESS)
                        .child(MONTH_PREFIX + month)
                        .child(USER_PREFIX + userId).getRef()
                        .removeValue(new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError error,
                                                   DatabaseReference ref) {

                            }
                        });
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Merges the status into userdata_status/user_<userId>/<action name>, keeping one child per
     * action enum value, so a later status for the same action overwrites the earlier one.
     */
    @Override
    public void pushUpdateUserdataStatus(String userId, UserdataStatus userdataStatus) {
        try {
            if (ConfigCacheService.getSettingEnableRealtimeDb()) {
                Map<String, Object> map = JsonUtils.objectToMap(userdataStatus);
                // getAction() must be non-null. Otherwise name() throws and the exception is only
                // logged.
                Tasks.await(getDatabaseReference()
                        .child(USERDATA_STATUS)
                        .child(USER_PREFIX + userId)
                        .child(userdataStatus.getAction().name())
                        .updateChildren(map));
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Listens to each per-action child under the user's userdata_status node, so each
     * pushUpdateUserdataStatus call shows up as a child added or changed.
     */
    @Override
    public void receiveUpdateUserdataStatus(String userId,
                                            ChildEventListener childEventListener) {
        try {
            if (ConfigCacheService.getSettingEnableRealtimeDb()) {
                getDatabaseReference()
                        .child(USERDATA_STATUS)
                        .child(USER_PREFIX + userId).getRef()
                        .addChildEventListener(childEventListener);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns true only when devices/user_<userId>/device_<deviceId>/device_id exists. A device
     * node without that field, a disabled flag or any error all give false.
     */
    @Override
    public boolean isExistUserDevice(String userId, String deviceId) {
        try {
            // firebase realtime service not enable
            if (!ConfigCacheService.getSettingEnableRealtimeDb()) {
                return false;
            }

            // Reads just the device_id leaf rather than the whole device node.
            DataSnapshot dataSnapshot = Tasks.await(getDatabaseReference()
                    .child(USER_DEVICE)
                    .child(USER_PREFIX + userId)
                    .child(DEVICE_PREFIX + deviceId)
                    .child(USER_DEVICE_DEVICE_ID)
                    .get());

            return dataSnapshot.exists();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }

        return false;
    }

    /**
     * Merges the device into devices/user_<userId>/device_<deviceId>, keyed by the device's own
     * id, so pushing the same device again updates it in place.
     */
    @Override
    public void pushUserDevice(String userId, UserDevice userDevice) {
        try {
            if (ConfigCacheService.getSettingEnableRealtimeDb()) {
                Map<String, Object> map = JsonUtils.objectToMap(userDevice);

                Tasks.await(getDatabaseReference()
                        .child(USER_DEVICE)
                        .child(USER_PREFIX + userId)
                        .child(DEVICE_PREFIX + userDevice.getDeviceId())
                        .updateChildren(map));
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Stores the log under activity_log/month_<yyyyMM>/user_<userId>/log_<id>. The month is
     * computed from the log's updatedTime multiplied by -1.
     */
    @Override
    public void pushActivityLog(String userId, ActivityLog activityLog) {
        try {
            if (ConfigCacheService.getSettingEnableRealtimeDb()) {
                // Multiplying by -1 flips the sign, for example a stored -N is formatted as time N
                // in the default time zone. updateActivityLogToRead applies the same flip, so both
                // methods reach the same month node only when given the same stored updatedTime.
                String month = DateTimeUtils.formatTimeWithDefaultTimeZone(activityLog.getUpdatedTime() * -1, "yyyyMM");
                Map<String, Object> map = JsonUtils.objectToMap(activityLog);
                Tasks.await(getDatabaseReference()
                        .child(ACTIVITY_LOG)
                        .child(MONTH_PREFIX + month)
                        .child(USER_PREFIX + userId)
                        .child(LOG_PREFIX + activityLog.getId())
                        .updateChildren(map));
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public List<ActivityLog> getActivityLogs(String userId, long updatedTime, String month, int limit) {
        List<ActivityLog> activityLogs = new ArrayList<>();
        try {
            // firebase realtime service not enable
            if (!ConfigCacheService.getSettingEnableRealtimeDb()) {
                return activityLogs;
            }

            // filter copyright
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                return activityLogs;
            }

            // startAt(updatedTime + 1) excludes the entry whose time equals the cursor. If a page
            // ended at 500, the next call with 500 starts at 501 and does not return that entry
            // again.
            DataSnapshot activityLogDataSnapshot = Tasks.await(getDatabaseReference()
                    .child(ACTIVITY_LOG)
                    .child(MONTH_PREFIX + month)
                    .child(USER_PREFIX + userId)
                    .orderByChild(ACTIVITY_LOG_UPDATED_TIME)
                    .startAt(updatedTime + 1).limitToFirst(limit)
                    .get());
            // Children arrive in updated_time order, and the loop keeps that order in the list.
            if (activityLogDataSnapshot.exists()) {
                for (DataSnapshot dataSnapshot : activityLogDataSnapshot.getChildren()) {
                    Map<String, Object> keyedActivityLog = (Map) dataSnapshot.getValue();
                    ActivityLog activityLog = JsonUtils.mapToObject(keyedActivityLog, ActivityLog.class);
                    activityLogs.add(activityLog);
                }
            }

            // The list is handed to the service that NewsSearchFactory picks for
            // TAMARIND_FIREBASE, and its mapActivityLogUser result is what the caller receives.
            return NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).mapActivityLogUser(activityLogs);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            // A failure in the read or the mapping discards any logs collected so far.
            return new ArrayList<>();
        }
    }

    /**
     * Sets read to true on one log and leaves its other fields unchanged. updatedTime must be the
     * same value pushActivityLog used, or the month path will differ.
     */
    @Override
    public void updateActivityLogToRead(String userId, String activityLogId, long updatedTime) {
        try {
            if (ConfigCacheService.getSettingEnableRealtimeDb()) {
                String month = DateTimeUtils.formatTimeWithDefaultTimeZone(updatedTime * -1, "yyyyMM");
                Map<String, Object> map = new HashMap<>();
                map.put(ACTIVITY_LOG_READ, true);

                Tasks.await(getDatabaseReference()
                        .child(ACTIVITY_LOG)
                        .child(MONTH_PREFIX + month)
                        .child(USER_PREFIX + userId)
                        .child(LOG_PREFIX + activityLogId)
                        .updateChildren(map));
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Increments the unread counter for one notification type inside a transaction, so concurrent
     * pushes each add one instead of overwriting each other.
     */
    @Override
    public void pushUpdateNotificationStatus(String userId, NotificationStatus notificationStatus) {
        try {
            if (ConfigCacheService.getSettingEnableRealtimeDb()) {
                // runTransaction is not awaited. The method returns before the commit, and the
                // empty onComplete ignores the outcome.
                getDatabaseReference()
                        .child(NOTIFICATION_STATUS)
                        .child(USER_PREFIX + userId)
                        .child(notificationStatus.getType().name())
                        .runTransaction(new Transaction.Handler() {
                            @Override
                            public Transaction.Result doTransaction(MutableData currentData) {
                                // The database may run this handler more than once, first with
                                // locally cached data, which can be null, and again with server
                                // data. The increment is therefore recomputed from currentData
                                // each time.
                                try {
                                    NotificationStatus currentStatus = JsonUtils.mapToObject((Map) currentData.getValue(), NotificationStatus.class);
                                    // A node that does not exist yet counts from 0. For example, a
                                    // stored count of 3 becomes 4, and a missing node becomes 1.
                                    int unreadCount = currentStatus == null ? 0 : currentStatus.getUnreadCount();
                                    // The new count is written into the caller's
                                    // notificationStatus object, so that object is changed as a
                                    // side effect and its other fields replace the stored ones.
                                    unreadCount++;
                                    notificationStatus.setUnreadCount(unreadCount);

                                    Map<String, Object> map = JsonUtils.objectToMap(notificationStatus);
                                    currentData.setValue(map);

                                    // Commits the whole node, replacing it with the map built from
                                    // notificationStatus.
                                    return Transaction.success(currentData);
                                } catch (Exception e) {
                                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                }

                                // Reached only when conversion throws. Aborting leaves the stored
                                // counter unchanged.
                                return Transaction.abort();
                            }

                            // Called once when the transaction finishes. It is left empty, so
                            // errors and aborts go unreported.
                            @Override
                            public void onComplete(DatabaseError error,
                                                   boolean committed, DataSnapshot currentData) {

                            }
                        });
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Resets unread_count to 0 for the given type, leaving the other stored fields of that status
     * alone.
     */
    @Override
    public void updateNotificationStatusToRead(String userId, NotificationStatusTypeEnum notificationStatusType) {
        try {
            if (ConfigCacheService.getSettingEnableRealtimeDb()) {
                Map<String, Object> map = new HashMap<>();
                // The plain key is used here, so the same field is written that the transaction
                // fills through NotificationStatus's unreadCount.
                map.put(NOTIFICATION_STATUS_UNREAD_COUNT, 0);

                Tasks.await(getDatabaseReference()
                        .child(NOTIFICATION_STATUS)
                        .child(USER_PREFIX + userId)
                        .child(notificationStatusType.name())
                        .updateChildren(map));
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Listens to every notification type node under the user, so each increment or reset arrives
     * as a child change.
     */
    @Override
    public void receiveUpdateNotificationStatus(String userId, ChildEventListener childEventListener) {
        try {
            if (ConfigCacheService.getSettingEnableRealtimeDb()) {
                getDatabaseReference()
                        .child(NOTIFICATION_STATUS)
                        .child(USER_PREFIX + userId).getRef()
                        .addChildEventListener(childEventListener);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns true when any value exists at userprofile_status/user_<userId>, whatever is_created
     * holds. It returns false when the flag is off, the node is missing or an error occurs.
     */
    @Override
    public boolean isExistUserProfileStatus(String userId) {
        try {
            // firebase realtime service not enable
            if (!ConfigCacheService.getSettingEnableRealtimeDb()) {
                return false;
            }

            DataSnapshot dataSnapshot = Tasks.await(getDatabaseReference()
                    .child(USERPROFILE_STATUS)
                    .child(USER_PREFIX + userId)
                    .get());

            return dataSnapshot.exists();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }

        return false;
    }

    /**
     * Merges the is_created flag into the user's profile status node, creating the node if needed.
     * After this, isExistUserProfileStatus returns true even when isCreated is false.
     */
    @Override
    public void updateUserProfileStatus(String userId, boolean isCreated) {
        try {
            if (ConfigCacheService.getSettingEnableRealtimeDb()) {
                Map<String, Object> map = new HashMap<>();
                map.put(USERPROFILE_STATUS_IS_CREATED, isCreated);

                Tasks.await(getDatabaseReference()
                        .child(USERPROFILE_STATUS)
                        .child(USER_PREFIX + userId)
                        .updateChildren(map));
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
