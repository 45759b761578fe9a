package com.nortazo.mango.ui.activity.backup;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.utils.LangUtils;

import java.io.File;

/**
 * Where the backup files live and the backup notification. A backup writes the reader's database
 * (getDbFile) and the reader book id mappings kept in the state store (getReadiumFile) into the
 * backup folder (getDbDir), where MyApplication zips them for Drive. A restore downloads the zip
 * into its own folder (getRestoreDir) and unzips it there, so the same two files come back under
 * getDbRestoreFile and getReadiumRestoreFile.
 */
public class BackupWorkerService {

    private static final BackupWorkerService INSTANCE = new BackupWorkerService();

    private static final String CHANNEL_ID = "backup";
    private static final String CHANNEL_NAME = "Backup";
    private static final int NOTIFICATION_ID = 9999;

    private static final String BACKUP_DIR = "backup";
    private static final String RESTORE_DIR = "restore";
    private static final String DB_FILE_NAME = "reader_db.bak";
    private static final String READIUM_FILE_NAME = "readium_book_id.json";
    private static final String ZIP_FILE_NAME = "backup.zip";

    public static BackupWorkerService getInstance() {
        return INSTANCE;
    }

    /**
     * The backup folder, created when missing.
     */
    public String getDbDir() {
        File dir = new File(MyApplication.getAppContext().getFilesDir(), BACKUP_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public String getDbFile() {
        return getDbDir() + File.separatorChar + DB_FILE_NAME;
    }

    public String getReadiumFile() {
        return getDbDir() + File.separatorChar + READIUM_FILE_NAME;
    }

    public String getRestoreDir() {
        return new File(MyApplication.getAppContext().getFilesDir(), RESTORE_DIR).getAbsolutePath();
    }

    public String getZipFileRestore() {
        return getRestoreDir() + File.separatorChar + ZIP_FILE_NAME;
    }

    public String getDbRestoreFile() {
        return getRestoreDir() + File.separatorChar + DB_FILE_NAME;
    }

    public String getReadiumRestoreFile() {
        return getRestoreDir() + File.separatorChar + READIUM_FILE_NAME;
    }

    public void checkCreateRestoreDir() {
        File dir = new File(getRestoreDir());
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Deletes the restore folder with everything in it.
     */
    public void deleteRestoreDir() {
        deleteRecursively(new File(getRestoreDir()));
    }

    private void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (file.exists() && !file.delete()) {
            Log.w("MANGO", "Cannot delete " + file.getAbsolutePath());
        }
    }

    /**
     * Shows the progress of the running backup worker (BackupWorker.progressPercent), or removes
     * the notification once the worker is done.
     */
    public void showNotification(Context context) {
        try {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (!BackupWorker.BACKUP_LOCK.get()) {
                notificationManager.cancel(NOTIFICATION_ID);
                return;
            }
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW));

            int percent = BackupWorker.progressPercent.get();
            String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_in_processing");
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher_xxxhdpi)
                    .setContentTitle(title)
                    .setContentText(percent + "%")
                    .setProgress(Const.MAX_PROGRESS, percent, false)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
