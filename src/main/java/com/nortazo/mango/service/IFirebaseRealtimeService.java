package com.nortazo.mango.service;

import com.nortazo.mango.exception.IMaintenanceException;
import com.nortazo.mango.exception.ISearchException;
import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.Comment;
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
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.ValueEventListener;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The app's main Realtime Database: new comments, profile changes, backups, reading progress,
 * cross-device status, activity logs and unread counters. The receive* methods attach listeners
 * whose callbacks arrive on the main thread; the other calls block and belong on worker threads.
 */
public interface IFirebaseRealtimeService {

    //<editor-fold desc="COMMENT">
    void pushNewComment(Comment comment) throws ISearchException, IMaintenanceException;

    void receiveNewComment(String bookId, ValueEventListener valueEventListener);
    //</editor-fold>

    //<editor-fold desc="PROFILE">
    void pushNewProfile(UserProfile userProfile) throws ISearchException, IMaintenanceException;

    void receiveNewProfile(ChildEventListener childEventListener);

    Optional<UserProfile> getLastProfile(String userProfileId);

    long getChangePhotoLastTime(String userProfileId);

    long getChangeNameLastTime(String userProfileId);

    boolean isExistUserProfileStatus(String userId);

    void updateUserProfileStatus(String userId, boolean isCreated);
    //</editor-fold>

    //<editor-fold desc="BACKUP">
    void pushUserBackup(UserBackup userBackup) throws ISearchException, IMaintenanceException;

    void updateUserBackup(String userId, Map<String, Object> map) throws ISearchException, IMaintenanceException;

    void deleteUserBackup(String userId) throws ISearchException, IMaintenanceException;

    Optional<UserBackup> getLastBackupById(String userId);
    //</editor-fold>

    //<editor-fold desc="CMS">
    Optional<Category> getCategoryById(String id);

    Optional<BookMetaInfo> getBookInfo(String bookId);
    //</editor-fold>

    void addUserToken(UserToken userToken) throws ISearchException, IMaintenanceException;

    //<editor-fold desc="READING_PROGRESS">
    void pushUpdateReadingProgress(String userId, String month, ReadingProgress readingProgress);

    void receiveUpdateReadingProgress(String userId, String month, ChildEventListener childEventListener);

    void deleteReadingProgress(String userId, String month, String bookId);

    void deleteAllReadingProgress(String userId, String month);
    //</editor-fold>

    //<editor-fold desc="USERDATA_STATUS">
    void pushUpdateUserdataStatus(String userId, UserdataStatus userdataStatus);

    void receiveUpdateUserdataStatus(String userId, ChildEventListener childEventListener);

    boolean isExistUserDevice(String userId, String deviceId);

    void pushUserDevice(String userId, UserDevice userDevice);
    //</editor-fold>

    //<editor-fold desc="ACTIVITY_LOG">
    void pushActivityLog(String userId, ActivityLog activityLog);

    /**
     * One month of a user's logs, newest first, strictly older than the negated time updatedTime.
     */
    List<ActivityLog> getActivityLogs(String userId, long updatedTime, String month, int limit);

    void updateActivityLogToRead(String userId, String activityLogId, long updatedTime);
    //</editor-fold>

    //<editor-fold desc="NOTIFICATION_STATUS">
    void pushUpdateNotificationStatus(String userId, NotificationStatus notificationStatus);

    void updateNotificationStatusToRead(String userId, NotificationStatusTypeEnum notificationStatusType);

    void receiveUpdateNotificationStatus(String userId, ChildEventListener childEventListener);
    //</editor-fold>
}
