package com.nortazo.mango.ui.activity.backup;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.nortazo.mango.BookHelper;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.UserBackup;
import com.nortazo.mango.model.event.OnBackupFailedEvent;
import com.nortazo.mango.model.event.OnBackupShowNotificationEvent;
import com.nortazo.mango.model.event.OnUpdateBackupProgressEvent;
import com.nortazo.mango.model.event.OnUploadUserBackupEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.DeviceUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Prepares a backup of the user data: writes the reader's database and the reader book id mappings
 * into the backup folder, then posts OnUploadUserBackupEvent with a new UserBackup record, on which
 * MyApplication zips the two files, uploads the zip to Drive and saves the record. Runs once from
 * BackupActivity, or periodically ("dailyBackupJob", input IS_AUTO_JOB) where it backs up at most
 * once a day and only while automatic daily backup is enabled. Needs a signed-in user and Drive
 * account.
 */
public class BackupWorker extends Worker {

    public static final String IS_AUTO_JOB = "IS_AUTO_JOB";

    /**
     * Held while a worker prepares a backup; a second worker started meanwhile does nothing.
     */
    public static final AtomicBoolean BACKUP_LOCK = new AtomicBoolean(false);

    public static final AtomicInteger progressPercent = new AtomicInteger(0);

    private static final String BACKUP_AUTO_DAILY_HAS_RUN_ = "BACKUP_AUTO_DAILY_HAS_RUN_";

    /**
     * The reader's own database, copied into the backup by BookUtils.backupDb.
     */
    private static final String READER_DATABASE_NAME = "database";

    private static final long READER_BACKUP_TIMEOUT_SECONDS = 60;

    public BackupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Always succeeds, so WorkManager never retries: a failed manual backup is reported with
     * OnBackupFailedEvent, a failed automatic one is tried again at the next period.
     */
    @NonNull
    @Override
    public Result doWork() {
        boolean isAutoJob = getInputData().getBoolean(IS_AUTO_JOB, false);

        if (isAutoJob && (!BackupBottomDialog.checkEnableAutoDailyBackup() || hasAutoDailyBackupRunToday())) {
            return Result.success();
        }
        if (!BACKUP_LOCK.compareAndSet(false, true)) {
            return Result.success();
        }

        boolean prepared = false;
        try {
            User currentUser = UserService.getInstance().getCurrentUser();
            if (currentUser == null || !DriveServiceHelper.getInstance().isSignIn()) {
                return Result.success();
            }
            updateProgress(10);

            BackupWorkerService backupWorkerService = BackupWorkerService.getInstance();
            String dbFile = backupWorkerService.getDbFile();
            String readiumFile = backupWorkerService.getReadiumFile();

            String readerDatabase = getApplicationContext().getDatabasePath(READER_DATABASE_NAME).getAbsolutePath();
            if (!backupReaderDatabase(readerDatabase, dbFile)) {
                return Result.success();
            }
            updateProgress(40);

            BookHelper.backupReadiumBookId(readiumFile);
            updateProgress(70);

            String googleId = DriveServiceHelper.getInstance().getGoogleId();
            long now = System.currentTimeMillis();

            Map<String, Object> extras = new HashMap<>();
            extras.put("GOOGLE_ACC_ID", googleId);
            extras.put("BACKUP_DEVICE_NAME", DeviceUtils.getDeviceName());
            extras.put("BACKUP_TIME", now);
            extras.put("BACKUP_SIZE", new File(dbFile).length() + new File(readiumFile).length());

            UserBackup userBackup = new UserBackup();
            userBackup.setId(UUID.randomUUID().toString());
            userBackup.setUserId(currentUser.getId());
            userBackup.setTime(now);
            userBackup.setGoogleId(googleId);
            userBackup.setAutoJob(isAutoJob);
            userBackup.setExtras(extras);

            EventBusUtils.post(new OnUploadUserBackupEvent(userBackup));
            prepared = true;
            updateProgress(90);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        } finally {
            BACKUP_LOCK.set(false);
            if (!prepared) {
                BackupActivity.BACKUP_BUTTON_LOCK.set(false);
            }
            EventBusUtils.post(new OnUpdateBackupProgressEvent());
            EventBusUtils.post(new OnBackupShowNotificationEvent());
            if (!prepared && !isAutoJob) {
                EventBusUtils.post(new OnBackupFailedEvent());
            }
        }
        return Result.success();
    }

    /**
     * Marks today's automatic backup as done (called once its record is saved).
     */
    public static void saveAlreadyAutoDailyBackup() {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            stateRepository.save(new RealmState(BACKUP_AUTO_DAILY_HAS_RUN_ + DateTimeUtils.currentDay(),
                    String.valueOf(System.currentTimeMillis())));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private static boolean hasAutoDailyBackupRunToday() {
        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        return stateRepository.isExists(BACKUP_AUTO_DAILY_HAS_RUN_ + DateTimeUtils.currentDay());
    }

    /**
     * Asks the reader to write its database to dbFile and waits for the answer (what 0 = done) on
     * a looper of its own, since this worker thread has none.
     */
    private boolean backupReaderDatabase(String readerDatabase, String dbFile) throws InterruptedException {
        HandlerThread handlerThread = new HandlerThread("backup-reader-db");
        handlerThread.start();
        try {
            CountDownLatch done = new CountDownLatch(1);
            AtomicBoolean success = new AtomicBoolean(false);
            Handler handler = new Handler(handlerThread.getLooper(), msg -> {
                success.set(msg.what == 0);
                done.countDown();
                return true;
            });
            BookHelper.backupDb(MainActivity.mainActivityInstance, readerDatabase, dbFile, handler);
            return done.await(READER_BACKUP_TIMEOUT_SECONDS, TimeUnit.SECONDS) && success.get();
        } finally {
            handlerThread.quitSafely();
        }
    }

    private void updateProgress(int percent) {
        progressPercent.set(percent);
        EventBusUtils.post(new OnUpdateBackupProgressEvent());
        EventBusUtils.post(new OnBackupShowNotificationEvent());
    }
}
