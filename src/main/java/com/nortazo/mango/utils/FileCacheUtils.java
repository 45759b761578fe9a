package com.nortazo.mango.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.nortazo.mango.R;
import com.nortazo.mango.model.event.OnUpdateDownloadSizeEvent;
import com.nortazo.mango.service.DownloadFileWorker;
import com.nortazo.mango.ui.common.EventBusUtils;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CancellationException;

/**
 * Book files on the device. Every book, cover and chapter file lives in the "books" folder of the
 * app's files directory under a name made of a prefix, the file id and the file's version time,
 * so a changed file on the server gets a new name. Downloads kept for offline reading use the
 * prefix "local_"; files fetched only to open a book online have no prefix and form the cache
 * that cleaning removes.
 *
 * Downloads are blocking (call them from worker threads), are written to a ".part" file first and
 * renamed when complete and verified, report progress as OnUpdateDownloadSizeEvent (file id =
 * the URL downloaded, the key of DownloadFileWorker.downloadFileUrlMap; a failed attempt takes its
 * bytes back with a negative size), and stop when their thread is interrupted, throwing
 * CancellationException. A failed download returns null.
 */
public final class FileCacheUtils {

    public static final String DOWNLOADED_PREFIX = "local_";

    public static final String BOOK_DIR = "books";
    public static final String AUDIO_DIR = "audio";
    private static final String AUDIO_INTRO_FILE = "app_intro.mp3";
    private static final String PART_SUFFIX = ".part";
    private static final String LOCAL_SERVER_URL = "http://localhost";

    private static final int CONNECT_TIMEOUT_MILLIS = 30000;
    private static final int READ_TIMEOUT_MILLIS = 60000;
    private static final long RETRY_DELAY_MILLIS = 1000;

    private enum Digest {
        SHA256, MD5
    }

    /**
     * Absolute path of the file: books/[prefix][fileId]_[time].[ext]. Without a file id the MD5
     * of the URL is used in its place.
     */
    public static String calcDownloadFileName(Context context, String url, String fileId, String prefix, String ext, long time) {
        String id = StringUtils.isNotBlank(fileId) ? fileId.replaceAll("[^A-Za-z0-9._-]", "_") : DataUtils.MD5Hash(String.valueOf(url));
        String name = StringUtils.defaultString(prefix) + id + "_" + time + (StringUtils.isBlank(ext) ? "" : "." + ext);
        return new File(new File(context.getFilesDir(), BOOK_DIR), name).getAbsolutePath();
    }

    /**
     * Cache copy (no prefix) of a file opened online; see downloadBook with a prefix.
     */
    public static String downloadBook(Context context, String url, String fileId, String ext, String sha256Hash, long time) {
        return downloadBook(context, url, fileId, "", ext, sha256Hash, time);
    }

    /**
     * One attempt. A file already present under the computed name is reused without a download
     * when it matches the hash (or no hash is given). With a hash, a download whose SHA-256
     * differs is discarded.
     */
    public static String downloadBook(Context context, String url, String fileId, String prefix, String ext, String sha256Hash, long time) {
        return download(url, calcDownloadFileName(context, url, fileId, prefix, ext, time), sha256Hash, Digest.SHA256);
    }

    /**
     * downloadBook tried up to maxRetry times (at least once), waiting 1 s, 2 s, ... between
     * attempts. Null when every attempt failed or the thread was interrupted.
     */
    public static String downloadBookWithRetry(int maxRetry, Context context, String url, String fileId, String prefix, String ext, String sha256Hash, long time) {
        return downloadWithRetry(maxRetry, url, calcDownloadFileName(context, url, fileId, prefix, ext, time), sha256Hash, Digest.SHA256);
    }

    /**
     * As downloadBookWithRetry, the file being checked against an MD5 instead (archive.org
     * files).
     */
    public static String downloadBookWithRetryMd5(Integer maxRetry, Context context, String url, String fileId, String prefix, String ext, String md5Hash, long time) {
        return downloadWithRetry(maxRetry == null ? 1 : maxRetry, url, calcDownloadFileName(context, url, fileId, prefix, ext, time), md5Hash, Digest.MD5);
    }

    public static String readFileToString(String filePath) throws IOException {
        return new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8);
    }

    public static void writeStringToFile(String filePath, String content) throws IOException {
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Accepts a path, a file:// URI or a local file server URL (http://localhost:port?f=...).
     * Blank values and missing files are ignored.
     */
    public static void deleteFile(String path) {
        try {
            String localPath = toLocalPath(path);
            if (StringUtils.isNotBlank(localPath)) {
                File file = new File(localPath);
                if (file.isFile() && !file.delete()) {
                    Log.w("MANGO", "Could not delete " + localPath);
                }
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Empties the book cache: every file of the books folder except the downloads kept for
     * offline reading ("local_" files); unfinished ".part" files go too.
     */
    public static void deleteCacheIgnoreDownloadedBooks(Context context) {
        File[] files = new File(context.getFilesDir(), BOOK_DIR).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && (!file.getName().startsWith(DOWNLOADED_PREFIX) || file.getName().endsWith(PART_SUFFIX))) {
                if (!file.delete()) {
                    Log.w("MANGO", "Could not delete " + file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Copies the intro played before downloaded audio books (res/raw/app_intro.mp3) to
     * files/audio/app_intro.mp3, where the downloaded books' manifests point, unless it is there
     * already. Runs on its own thread.
     */
    public static void prepareAudioIntro(Context context) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread(new Runnable() {
            public void run() {
                try {
                    File target = new File(new File(appContext.getFilesDir(), AUDIO_DIR), AUDIO_INTRO_FILE);
                    if (target.isFile() && target.length() > 0) {
                        return;
                    }
                    target.getParentFile().mkdirs();
                    try (InputStream in = appContext.getResources().openRawResource(R.raw.app_intro)) {
                        Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * The file path behind a stored location: a local file server URL gives the path carried
     * Base64-encoded in its f parameter, a file:// URI its path, anything else is returned as
     * is.
     */
    public static String toLocalPath(String location) {
        if (location == null) {
            return null;
        }
        if (location.startsWith(LOCAL_SERVER_URL)) {
            String encoded = Uri.parse(location).getQueryParameter("f");
            if (encoded == null) {
                return null;
            }
            // Uri decoding turns a '+' of the Base64 text into a space.
            return new String(Base64.decode(encoded.replace(' ', '+'), Base64.DEFAULT), StandardCharsets.UTF_8);
        }
        if (location.startsWith("file://")) {
            return Uri.parse(location).getPath();
        }
        return location;
    }

    private static String downloadWithRetry(int maxRetry, String url, String filePath, String hash, Digest digest) {
        int attempts = Math.max(1, maxRetry);
        for (int attempt = 1; attempt <= attempts; attempt++) {
            String result = download(url, filePath, hash, digest);
            if (result != null) {
                return result;
            }
            if (attempt == attempts) {
                break;
            }
            try {
                Thread.sleep(RETRY_DELAY_MILLIS * attempt);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CancellationException("Download cancelled: " + url);
            }
        }
        return null;
    }

    private static String download(String url, String filePath, String hash, Digest digest) {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        File target = new File(filePath);
        File part = new File(filePath + PART_SUFFIX);
        long reported = 0;
        try {
            if (target.isFile() && target.length() > 0) {
                if (matches(filePath, hash, digest)) {
                    return filePath;
                }
                target.delete();
            }
            target.getParentFile().mkdirs();

            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code >= 300) {
                    Log.w("MANGO", "Download failed with HTTP " + code + ": " + url);
                    ((HttpURLConnection) connection).disconnect();
                    return null;
                }
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                long unreported = 0;
                long lastReportTime = System.currentTimeMillis();
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("Download cancelled: " + url);
                    }
                    out.write(buffer, 0, read);
                    unreported += read;
                    long now = System.currentTimeMillis();
                    if (now - lastReportTime >= DownloadFileWorker.UPDATE_FILE_SIZE_MILLIS_INTERVAL) {
                        EventBusUtils.post(new OnUpdateDownloadSizeEvent(url, unreported));
                        reported += unreported;
                        unreported = 0;
                        lastReportTime = now;
                    }
                }
                if (unreported > 0) {
                    EventBusUtils.post(new OnUpdateDownloadSizeEvent(url, unreported));
                    reported += unreported;
                }
            } finally {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }

            if (!matches(part.getAbsolutePath(), hash, digest)) {
                Log.w("MANGO", "Downloaded file does not match its hash: " + url);
                part.delete();
                EventBusUtils.post(new OnUpdateDownloadSizeEvent(url, -reported));
                return null;
            }
            if (!part.renameTo(target)) {
                throw new IOException("Could not move " + part + " to " + target);
            }
            return filePath;
        } catch (Exception e) {
            part.delete();
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException("Download cancelled: " + url);
            }
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(new OnUpdateDownloadSizeEvent(url, -reported));
            return null;
        }
    }

    /**
     * True without an expected hash; otherwise compares case-insensitively with the file's
     * digest.
     */
    private static boolean matches(String filePath, String hash, Digest digest) throws IOException {
        if (StringUtils.isBlank(hash)) {
            return true;
        }
        String actual = Digest.MD5 == digest ? FilenameUtils.calcMd5Hash(filePath) : FilenameUtils.calcSha256Hash(filePath);
        return hash.equalsIgnoreCase(actual);
    }
}
