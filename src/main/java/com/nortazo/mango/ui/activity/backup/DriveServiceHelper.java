package com.nortazo.mango.ui.activity.backup;

import com.nortazo.mango.utils.FilenameUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

/**
 * The Google Drive account of the backups: the Drive client built at sign-in and the account's
 * e-mail (googleId). Uploads and downloads run on a background executor and are handed back as
 * Tasks. When the system property "mango.drive.url" is set, the client is pointed at that root URL
 * instead of Google's (e.g. the local stand-in server).
 */
public class DriveServiceHelper {

    public static final String DRIVE_URL_PROPERTY = "mango.drive.url";

    private static final DriveServiceHelper INSTANCE = new DriveServiceHelper();

    private final Executor executor = Executors.newSingleThreadExecutor();

    private volatile Drive driveService;

    private volatile String googleId;

    public static DriveServiceHelper getInstance() {
        return INSTANCE;
    }

    public void setDriveService(Drive driveService) {
        String rootUrl = System.getProperty(DRIVE_URL_PROPERTY);
        if (driveService != null && StringUtils.isNotBlank(rootUrl)) {
            driveService = new Drive.Builder(driveService.getRequestFactory().getTransport(),
                    driveService.getJsonFactory(), driveService.getRequestFactory().getInitializer())
                    .setApplicationName(driveService.getApplicationName())
                    .setRootUrl(rootUrl)
                    .build();
        }
        this.driveService = driveService;
    }

    public String getGoogleId() {
        return googleId;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public boolean isSignIn() {
        return driveService != null && StringUtils.isNotBlank(googleId);
    }

    /**
     * Forgets the account after a Drive sign-out.
     */
    public void clearData() {
        driveService = null;
        googleId = null;
    }

    /**
     * Creates a file named fileName in the account's Drive with the content of the local file;
     * the task gives the new file's id.
     */
    public Task<String> uploadNewFile(String fileName, String mimeType, String filePath) {
        final Drive drive = driveService;
        return Tasks.call(executor, () -> {
            File metadata = new File()
                    .setName(fileName)
                    .setMimeType(mimeType);
            FileContent content = new FileContent(mimeType, new java.io.File(filePath));
            Drive.Files.Create request = drive.files().create(metadata, content).setFields("id");
            // One multipart request: metadata and content together.
            request.getMediaHttpUploader().setDirectUploadEnabled(true);
            File file = request.execute();
            if (file == null || StringUtils.isBlank(file.getId())) {
                throw new IOException("Null result when requesting file creation.");
            }
            return file.getId();
        });
    }

    /**
     * Downloads the Drive file to targetPath. The task gives true when the MD5 of the downloaded
     * file equals hashKey (case ignored; a backup without a recorded hash is not checked).
     */
    public Task<Boolean> readFile(String fileId, String hashKey, String targetPath) {
        final Drive drive = driveService;
        return Tasks.call(executor, () -> {
            try (OutputStream outputStream = new FileOutputStream(targetPath)) {
                drive.files().get(fileId).executeMediaAndDownloadTo(outputStream);
            }
            if (StringUtils.isBlank(hashKey)) {
                return true;
            }
            return hashKey.equalsIgnoreCase(FilenameUtils.calcMd5Hash(targetPath));
        });
    }
}
