/*
 * Runs one queued book-file download as a WorkManager job and records the result for offline
 * reading. doWork finds the OnNewDownloadingFileEvent stored in EVENT_MAP under the input id, and
 * downloadBookFile starts a thread that downloads the file with retries and checks its hash. That
 * thread reports status and size through updateStatus and updateDownloadSize, which write to
 * DownloadingFileRepository on the main looper and then post EventBus events. After a success,
 * downloadBookInfo stores the book (cover and, for audio, its manifest) as a RealmDownloadedBook
 * and signals a handler; for audio and comic books that handler runs mergeChapterInfo to fold the
 * chapter into the stored book JSON. The static maps and QUEUE_LOCK are shared by every worker
 * instance.
 */
package com.nortazo.mango.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.Chapter;
import com.nortazo.mango.model.File;
import com.nortazo.mango.model.LocatorType;
import com.nortazo.mango.model.RealmDownloadedBook;
import com.nortazo.mango.model.download.DownloadStatus;
import com.nortazo.mango.model.download.DownloadingFile;
import com.nortazo.mango.model.event.OnDownloadedFileReadyEvent;
import com.nortazo.mango.model.event.OnDownloadingFileReadyEvent;
import com.nortazo.mango.model.event.OnDownloadingFileShowNotificationEvent;
import com.nortazo.mango.model.event.OnNewDownloadingFileEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.model.event.OnUpdateDownloadingFileEvent;
import com.nortazo.mango.model.webpub.Link;
import com.nortazo.mango.model.webpub.ReadingOrder;
import com.nortazo.mango.model.webpub.Toc;
import com.nortazo.mango.model.webpub.WebPubAudio;
import com.nortazo.mango.repository.DownloadedBookRepository;
import com.nortazo.mango.repository.DownloadingFileRepository;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.DataUtils;
import com.nortazo.mango.utils.FileCacheUtils;
import com.nortazo.mango.utils.FilenameUtils;
import com.nortazo.mango.utils.IaUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.UrlUtils;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

/**
 * doWork returns before the download thread ends, so all progress lives in the static maps and
 * repositories rather than in the worker instance.
 */
public class DownloadFileWorker extends Worker {

    /**
     * Key in the worker's input Data that holds the id used to look up EVENT_MAP.
     */
    public static final String EVENT_ID = "EVENT_ID";

    public static final int UPDATE_FILE_SIZE_MILLIS_INTERVAL = 100;

    public static final AtomicInteger notificationIdCounter = new AtomicInteger(10000);

    public static final String CHANNEL_ID = "download";

    public static final String CHANNEL_NAME = "Download";

    public static final Queue<String> QUEUE = new ConcurrentLinkedDeque<>();

    /**
     * Set true when downloadBookFile starts and back to false when the download thread ends, on
     * every path through its finally block, or when the downloading file id is not in DWNFL_MAP.
     */
    public static final AtomicBoolean QUEUE_LOCK = new AtomicBoolean(false);

    /**
     * Pending events keyed by the id read from input data; downloadBookFile removes entries by
     * downloading file id when a download ends or is skipped.
     */
    public static final Map<String, OnNewDownloadingFileEvent> EVENT_MAP = new ConcurrentHashMap<>();

    /**
     * A downloading file must already be here when the worker runs; if its id is absent,
     * downloadBookFile drops the request without any status update.
     */
    public static final Map<String, DownloadingFile> DWNFL_MAP = new ConcurrentHashMap<>();

    /**
     * Holds the thread for each downloading file id; it is put here right after start(), so the
     * thread may already be running or finished by then.
     */
    public static final Map<String, Thread> DWNFL_THREAD_MAP = new ConcurrentHashMap<>();

    public static final String DOWNLOAD_WORKER_ID_ = "DOWNLOAD_WORKER_ID_";

    /**
     * Maps the download href to its downloading file id; for audio books the key is the URL with
     * its query string and fragment stripped.
     */
    public static final Map<String, String> downloadFileUrlMap = new ConcurrentHashMap<>();

    public static final Map<String, Long> downloadFileUpdateTimeMap = new ConcurrentHashMap<>();

    public static final Map<String, Integer> notificationIdCounterMap = new ConcurrentHashMap<>();

    /**
     * Kept so appendAudioIntro can resolve the app's files directory.
     */
    private Context context;

    public DownloadFileWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    /**
     * The result is success even when the event is missing or the later download fails, because
     * the actual transfer runs on its own thread and reports failure through updateStatus.
     */
    @Override
    public Result doWork() {
        try {
            String eventId = getInputData().getString(EVENT_ID);

            // An unknown event id does nothing, and QUEUE_LOCK is not touched in that case.
            if (EVENT_MAP.containsKey(eventId)) {
                OnNewDownloadingFileEvent event = EVENT_MAP.get(eventId);
                downloadBookFile(
                        event.getBook(),
                        event.getChapter(),
                        event.getFile(),
                        event.getDownloadingFileId());
            }
        } catch (Exception e) {
            // Exceptions here are only logged, so WorkManager never retries this job.
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }

        return Result.success();
    }

    /**
     * Marks the queue busy, schedules UI events on the main looper, then picks one of three thread
     * bodies by book type. Each body sets downloading, downloads with retries, checks the hash,
     * sets downloaded and the size, then calls downloadBookInfo. Failures stop at a failed status.
     */
    private void downloadBookFile(final Book book, Chapter chapter, File bookFile, final String downloadingFileId) {
        // Set before the DWNFL_MAP check, so the early return below has to clear it again.
        QUEUE_LOCK.set(true);

        // Without a DownloadingFile there is nothing to report progress against, so the request is
        // dropped and its event removed.
        if (!DWNFL_MAP.containsKey(downloadingFileId)) {
            QUEUE_LOCK.set(false);
            EVENT_MAP.remove(downloadingFileId);
            return;
        }

        final DownloadingFile downloadingFile = DWNFL_MAP.get(downloadingFileId);

        // The 200 ms delay lets listeners see the file before the download thread starts posting
        // status changes.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try{
                EventBusUtils.post(new OnDownloadingFileReadyEvent(downloadingFile));
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }

        }, 200);

        // large files (10 MB and more) get a notification
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try{
                // The threshold is inclusive: a file of exactly 10485760 bytes gets the
                // notification; the size is read one second after scheduling.
                if (downloadingFile.getFileSize() >= 10485760L) {
                    EventBusUtils.post(new OnDownloadingFileShowNotificationEvent(downloadingFile.getId()));
                }
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }

        }, 1000);

        // Audio files are checked against an MD5 looked up through IaUtils by book id and file
        // name. Comic and other files are checked against the file's own hash, compared with a
        // SHA-256 of the downloaded file.
        if (BookType.audio == book.getBookType()) {
            final String href = UrlUtils.stripQueryStringAndHashFromPath(bookFile.getUrl());
            bookFile.getHash();
            String ext = bookFile.getExt();
            // The stripped href is used both as the download URL and as the map key.
            downloadFileUrlMap.put(href, downloadingFile.getId());

            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        // Each status change is applied asynchronously on the main looper, so
                        // listeners see them in the order posted here.
                        updateStatus(downloadingFile.getId(), DownloadStatus.downloading, "");

                        boolean enableVerifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();
                        Integer maxRetryTimes = Const.MAX_RETRY_DOWNLOAD;
                        // The MD5 is handed to the downloader only when the verify-hash setting is
                        // on, but the check after the download below runs whenever an MD5 exists.
                        Optional<String> md5Hash = IaUtils.getFileMd5(book.getId(), bookFile.getName());

                        String filePath = FileCacheUtils.downloadBookWithRetryMd5(
                                maxRetryTimes, getApplicationContext(),
                                href, bookFile.getId(), "local_", ext,
                                (enableVerifyHash && md5Hash.isPresent()) ? md5Hash.get() : null, bookFile.getTime());

                        // A blank path counts as a failed download; the finally block still
                        // releases QUEUE_LOCK and removes the event.
                        if (StringUtils.isBlank(filePath)) {
                            updateStatus(downloadingFile.getId(), DownloadStatus.failed, "");
                            return;
                        }

                        bookFile.setLocalFile(filePath);

                        // The size is read from disk because the declared size in bookFile may
                        // differ.
                        long fileSize = new java.io.File(filePath).length();
                        String localMd5Hash = FilenameUtils.calcMd5Hash(filePath);

                        // The comparison ignores case, so an uppercase expected hash matches a
                        // lowercase computed one; a mismatch marks the download failed even though
                        // the file stays on disk.
                        if (md5Hash.isPresent() && !md5Hash.get().equalsIgnoreCase(localMd5Hash)) {
                            updateStatus(downloadingFile.getId(), DownloadStatus.failed, "");
                            return;
                        }

                        updateStatus(downloadingFile.getId(), DownloadStatus.downloaded, "");
                        // The reported size is the larger of disk and declared size: declared 5000
                        // and 4800 on disk gives 5000, so progress shows complete.
                        updateDownloadSize(downloadingFile.getId(),
                                fileSize < bookFile.getSize() ? bookFile.getSize() : fileSize);

                        //set chapter status
                        chapter.setOffline(true);
                        chapter.getChapterFile().setLocalFile(filePath);
                        chapter.getChapterFile().setLocalSize(fileSize);
                        long totalDownloadedFileSize = fileSize;
                        // The handler runs on the main looper and receives one message, either at
                        // once when the book is already stored or after the new record is saved;
                        // its callback only starts mergeChapterInfo, which does its own work on
                        // another thread.
                        downloadBookInfo(book, downloadingFile.getId(), totalDownloadedFileSize, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                mergeChapterInfo(book, chapter);
                                return false;
                            }
                        }));

                        //when download finished, notify downloading file complete
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            try{
                                EventBusUtils.post(OnShowToastEvent.fromMsg(String.format(
                                        new LangUtils(MainActivity.mainActivityInstance)
                                                .getStringResourceByName("title_downloading_file_toast"),
                                        downloadingFile.getFileName()), CuteToast.HAPPY));
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            }

                        }, 1000);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        // Runs after early returns too, so every outcome frees the lock and clears
                        // the pending event.
                        QUEUE_LOCK.set(false);
                        EVENT_MAP.remove(downloadingFileId);
                    }
                }
            });
            t.start();
            DWNFL_THREAD_MAP.put(downloadingFile.getId(), t);
        } else if (BookType.comic == book.getBookType()) {
            // Unlike the audio branch, the raw URL, query string included, is used and stored in
            // downloadFileUrlMap.
            final String href = bookFile.getUrl();
            String hash = bookFile.getHash();
            String ext = bookFile.getExt();
            downloadFileUrlMap.put(href, downloadingFile.getId());

            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        updateStatus(downloadingFile.getId(), DownloadStatus.downloading, "");

                        boolean enableVerifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();
                        // The hash is passed to the downloader only when verification is enabled;
                        // the SHA-256 check below applies whenever the hash is non-blank.
                        String filePath = FileCacheUtils.downloadBookWithRetry(
                                Const.MAX_RETRY_DOWNLOAD, getApplicationContext(),
                                href, bookFile.getId(), "local_", ext,
                                enableVerifyHash ? hash : null, bookFile.getTime());

                        if (StringUtils.isBlank(filePath)) {
                            updateStatus(downloadingFile.getId(), DownloadStatus.failed, "");
                            return;
                        }

                        bookFile.setLocalFile(filePath);

                        long fileSize = new java.io.File(filePath).length();
                        String sha256Hash = FilenameUtils.calcSha256Hash(filePath);

                        // A blank expected hash skips the check; otherwise a case-insensitive
                        // mismatch with the computed SHA-256 fails the download.
                        if (StringUtils.isNotBlank(hash) && !hash.equalsIgnoreCase(sha256Hash)) {
                            updateStatus(downloadingFile.getId(), DownloadStatus.failed, "");
                            return;
                        }

                        updateStatus(downloadingFile.getId(), DownloadStatus.downloaded, "");
                        // Same rule as for audio: the larger of disk size and declared size is
                        // reported.
                        updateDownloadSize(downloadingFile.getId(),
                                fileSize < bookFile.getSize() ? bookFile.getSize() : fileSize);

                        //set chapter status
                        chapter.setOffline(true);
                        chapter.getChapterFile().setLocalFile(filePath);
                        chapter.getChapterFile().setLocalSize(fileSize);
                        long totalDownloadedFileSize = fileSize;
                        downloadBookInfo(book, downloadingFile.getId(), totalDownloadedFileSize, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                mergeChapterInfo(book, chapter);
                                return false;
                            }
                        }));

                        //when download finished, notify downloading file complete
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            try{
                                EventBusUtils.post(OnShowToastEvent.fromMsg(String.format(
                                        new LangUtils(MainActivity.mainActivityInstance)
                                                .getStringResourceByName("title_downloading_file_toast"),
                                        downloadingFile.getFileName()), CuteToast.HAPPY));
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            }
                        }, 1000);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        QUEUE_LOCK.set(false);
                        EVENT_MAP.remove(downloadingFileId);
                    }
                }
            });
            t.start();
            DWNFL_THREAD_MAP.put(downloadingFile.getId(), t);
        } else {
            // Books that are neither audio nor comic have no per-chapter state, so no chapter is
            // marked offline and no merge happens.
            final String href = bookFile.getUrl();
            String hash = bookFile.getHash();
            String ext = bookFile.getExt();
            downloadFileUrlMap.put(href, downloadingFile.getId());

            Thread t = new Thread(new Runnable() {
                public void run() {
                    try{
                        updateStatus(downloadingFile.getId(), DownloadStatus.downloading, "");

                        boolean enableVerifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();
                        String filePath = FileCacheUtils.downloadBookWithRetry(
                                Const.MAX_RETRY_DOWNLOAD, getApplicationContext(),
                                href, bookFile.getId(), "local_", ext,
                                enableVerifyHash ? hash : null, bookFile.getTime());

                        if (StringUtils.isBlank(filePath)) {
                            updateStatus(downloadingFile.getId(), DownloadStatus.failed, "");
                            return;
                        }

                        bookFile.setLocalFile(filePath);

                        long fileSize = new java.io.File(filePath).length();
                        String sha256Hash = FilenameUtils.calcSha256Hash(filePath);

                        if (StringUtils.isNotBlank(hash) && !hash.equalsIgnoreCase(sha256Hash)) {
                            updateStatus(downloadingFile.getId(), DownloadStatus.failed, "");
                            return;
                        }

                        // Downloaded is reported before the size, and both are applied in that
                        // order on the main looper.
                        updateStatus(downloadingFile.getId(), DownloadStatus.downloaded, "");
                        updateDownloadSize(downloadingFile.getId(),
                                fileSize < bookFile.getSize() ? bookFile.getSize() : fileSize);

                        // Passed on so the stored record's total becomes this file plus the cover.
                        long totalDownloadedFileSize = fileSize;
                        downloadBookInfo(book, downloadingFile.getId(), totalDownloadedFileSize, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // Instead of merging a chapter, listeners get a ready event with
                                // the book id only, 50 ms after downloadBookInfo signals.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    EventBusUtils.post(new OnDownloadedFileReadyEvent(book.getId()));
                                }, 50);
                                return false;
                            }
                        }));

                        //when download finished, notify downloading file complete
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            try {
                                EventBusUtils.post(OnShowToastEvent.fromMsg(String.format(
                                        new LangUtils(MainActivity.mainActivityInstance)
                                                .getStringResourceByName("title_downloading_file_toast"),
                                        downloadingFile.getFileName()), CuteToast.HAPPY));
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            }
                        }, 1000);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        // Same cleanup as the other branches, reached on success, failure and
                        // exception.
                        QUEUE_LOCK.set(false);
                        EVENT_MAP.remove(downloadingFileId);
                    }
                }
            });
            t.start();
            DWNFL_THREAD_MAP.put(downloadingFile.getId(), t);
        }
    }

    /**
     * Stores the book once: if a record exists, the handler is signalled at once on the caller's
     * thread. Otherwise a new thread downloads the cover, for audio re-downloads and rewrites the
     * manifest, saves the record, and then signals. The handler is never signalled after a
     * failure.
     */
    private void downloadBookInfo(Book book, String downloadingFileId, long downloadBookSize, Handler handler) {
        DownloadedBookRepository repository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());

        // Makes a book's later files skip the cover and manifest work and go straight to the
        // chapter merge.
        if (repository.isExists(book.getId())) {
            handler.sendMessage(new Message());
            return;
        }

        // A missing cover is replaced by a new File with id IMAGE_ plus the book id, so imageFile
        // is non-null from here on.
        final File imageFile = book.getCover() == null ? new File() : book.getCover();

        if (book.getCover() == null) {
            imageFile.setId("IMAGE_" + book.getId());
            imageFile.setTime(book.getTime());
            book.setCover(imageFile);
        }

        // Poem books always use the configured poem image URL, even when they have their own
        // cover.
        final String imageFileHref = BookType.poem == book.getBookType() ?
                ConfigCacheService.getSettingPoemImageUrl() : (imageFile == null ? "" : imageFile.getUrl());

        final String imageExt = imageFile.getExt();

        new Thread(new Runnable() {
            public void run() {
                try {
                    Long fileSize = 0L;
                    if (StringUtils.isNotBlank(imageFileHref)) {
                        FileCacheUtils.calcDownloadFileName(getApplicationContext(), imageFileHref, imageFile.getId(), "local_",
                                imageExt, imageFile.getTime());
                        // The cover gets a single attempt and no hash check.
                        String filePath = FileCacheUtils.downloadBookWithRetry(
                                1, getApplicationContext(),
                                imageFileHref, imageFile.getId(), "local_", imageExt, null, imageFile.getTime());

                        // A failed cover download marks the whole downloading file failed and
                        // leaves the handler unsignalled, so no record is saved and no merge or
                        // ready event follows.
                        if (StringUtils.isBlank(filePath)) {
                            updateStatus(downloadingFileId, DownloadStatus.failed, "");
                            return;
                        }

                        fileSize = new java.io.File(filePath).length();
                        imageFile.setLocalFile(filePath);
                    }
                    // Stays 0 when there is no cover URL, so the total size then counts only the
                    // book file.
                    imageFile.setLocalSize(fileSize);

                    //判断是否需要更新音频本地的配置文件
                    if (BookType.audio == book.getBookType()) {
                        // The book file here is parsed as WebPubAudio JSON, so for audio books it
                        // serves as the manifest whose entries updateAudioJsonMetaInfo links to
                        // chapter ids.
                        File audioFile = book.getBookFile();
                        final String audioFileHref = audioFile.getUrl();
                        String extName = audioFile.getExt();
                        String audioFilePath = FileCacheUtils.downloadBookWithRetry(
                                1, getApplicationContext(),
                                audioFileHref, audioFile.getId(),
                                "local_", extName, null, audioFile.getTime());
                        audioFile.setLocalFile(audioFilePath);

                        updateAudioJsonMetaInfo(book, audioFilePath);
                    }

                    DownloadedBookRepository repository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
                    RealmDownloadedBook downloadedBook = new RealmDownloadedBook();
                    downloadedBook.setId(book.getId());
                    // Set before serializing so the stored JSON marks the book offline.
                    book.setOffline(true);
                    downloadedBook.setBookData(JsonUtils.objectToJson(book));
                    // The total is the triggering file plus the cover: 3000000 and 50000 bytes
                    // give 3050000.
                    downloadedBook.setTotalSize(downloadBookSize + fileSize);
                    downloadedBook.setStatus("DOWNLOADED");
                    repository.save(downloadedBook);
                    // Sent only after save, so mergeChapterInfo finds the record it reads back.
                    handler.sendMessage(new Message());
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    // Any exception, including manifest parsing, marks the download failed after
                    // its status was already set to downloaded.
                    updateStatus(downloadingFileId, DownloadStatus.failed, "");
                }

            }
        }).start();
    }

    /**
     * Runs on a new thread. It reads the stored book JSON, swaps in the chapter with a matching
     * id, updates the audio manifest and saves the JSON. It posts a ready event and recomputes the
     * record's total size from all offline chapters plus the cover. If no record exists it does
     * nothing.
     */
    private void mergeChapterInfo(Book book, Chapter chapter) {
        new Thread(new Runnable() {
            public void run() {
                try{
                    DownloadedBookRepository repository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
                    if (repository.isExists(book.getId())) {
                        RealmDownloadedBook downloadedBook = repository.getOne(book.getId());
                        Book loadBook = JsonUtils.jsonToObject(downloadedBook.getBookData(), new TypeToken<Book>(){});
                        int pos = -1;
                        for (int i = 0; i < loadBook.getChapters().size(); i++) {
                            Chapter chapterTmp = loadBook.getChapters().get(i);
                            // Only the first chapter with the same id is replaced; if none
                            // matches, the stored chapters stay as they were but the JSON is still
                            // rewritten.
                            if (chapter.getId().equals(chapterTmp.getId())) {
                                pos = i;
                                break;
                            }
                        }

                        if (pos != -1) {
                            loadBook.getChapters().set(pos, chapter);
                        }

                        if (BookType.audio == book.getBookType()) {
                            // Runs before serialization so the localhost href it sets on the
                            // chapter ends up in the saved JSON, provided the chapter was placed
                            // in loadBook above.
                            updateAudioJsonByChapter(loadBook, chapter);
                        }

                        repository.updateBookData(downloadedBook.getId(), JsonUtils.objectToJson(loadBook));
                        new Handler(Looper.getMainLooper()).postDelayed(()-> {
                            // The ready event carries both the book and chapter ids, so listeners
                            // can refresh one chapter.
                            EventBusUtils.post(new OnDownloadedFileReadyEvent(book.getId(), chapter.getId()));
                        }, 50);

                        long totalDownloadedFileSize = 0L;
                        // This loop variable hides the chapter parameter; inside the loop it
                        // refers to each stored chapter.
                        for (Chapter chapter : loadBook.getChapters()) {
                            if (chapter.isOffline()) {
                                totalDownloadedFileSize += chapter.getChapterFile().getLocalSize();
                            }
                        }

                        // Example: offline chapters of 2000000 and 1500000 bytes plus a 40000-byte
                        // cover give 3540000.
                        totalDownloadedFileSize += loadBook.getCover().getLocalSize();

                        repository.updateTotalSize(downloadedBook.getId(), totalDownloadedFileSize);
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Rewrites the stored manifest so the self link, cover link and this chapter's reading-order
     * and toc entries use a localhost URL on port 10089. The URL's f parameter is the base64 of
     * the local file path. Book file, cover and chapter must all have local paths. Entries match
     * on chapterId, which updateAudioJsonMetaInfo filled in.
     */
    private void updateAudioJsonByChapter(Book book, Chapter chapter) throws Exception {
        String selfHref = String.format( "%s:%d?f=%s",
                "http://localhost", 10089, DataUtils.base64EncodeNoWrap(book.getBookFile().getLocalFile()));

        String coverHref = String.format( "%s:%d?f=%s",
                "http://localhost", 10089, DataUtils.base64EncodeNoWrap(book.getCover().getLocalFile()));

        String chapterHref = String.format( "%s:%d?f=%s",
                "http://localhost", 10089, DataUtils.base64EncodeNoWrap(chapter.getChapterFile().getLocalFile()));
        // The chapter's own href changes too, so the stored chapter points at its local copy.
        chapter.setHref(chapterHref);

        final String audioFileHref = book.getBookFile().getLocalFile();
        WebPubAudio audio = JsonUtils.jsonToObject(FileCacheUtils.readFileToString(audioFileHref), new TypeToken<WebPubAudio>(){});

        for (Link link : audio.getLinks()) {
            if ("self".equals(link.getRel())) {
                link.setHref(selfHref);
            }

            if ("cover".equals(link.getRel())) {
                link.setHref(coverHref);
            }
        }

        for (ReadingOrder readingOrder : audio.getReadingOrder()) {
            if (chapter.getId().equals(readingOrder.getChapterId())) {
                readingOrder.setHref(chapterHref);
            }
        }

        for (Toc toc : audio.getToc()) {
            if (chapter.getId().equals(toc.getChapterId())) {
                toc.setHref(chapterHref);
            }
        }

        // Overwrites the manifest file in place with the rewritten JSON.
        FileCacheUtils.writeStringToFile(audioFileHref, JsonUtils.objectToJson(audio));
    }

    /**
     * Reverses updateAudioJsonByChapter for one chapter. Its reading-order and toc entries get
     * back the chapter file's URL, or the chapter's href when there is no chapter file, and that
     * href is returned. The self and cover links are left unchanged.
     */
    public static String removeAudioJsonByChapter(Book book, Chapter chapter) throws Exception {

        final String audioFileHref = book.getBookFile().getLocalFile();

        String targetHref = chapter.getChapterFile() != null ? chapter.getChapterFile().getUrl() : chapter.getHref() ;

        WebPubAudio audio = JsonUtils.jsonToObject(FileCacheUtils.readFileToString(audioFileHref), new TypeToken<WebPubAudio>(){});

        for (ReadingOrder readingOrder : audio.getReadingOrder()) {
            if (chapter.getId().equals(readingOrder.getChapterId())) {
                readingOrder.setHref(targetHref);
            }
        }

        for (Toc toc : audio.getToc()) {
            if (chapter.getId().equals(toc.getChapterId())) {
                toc.setHref(targetHref);
            }
        }

        FileCacheUtils.writeStringToFile(audioFileHref, JsonUtils.objectToJson(audio));

        return targetHref;
    }

    /**
     * Tags manifest entries with chapter ids by matching each entry's href against chapter hrefs.
     * An entry with no matching chapter gets a null id. When two chapters share an href, the later
     * one wins.
     */
    private void updateAudioJsonMetaInfo(Book book, String audioJsonPath) throws Exception {
        WebPubAudio audio = JsonUtils.jsonToObject(FileCacheUtils.readFileToString(audioJsonPath), new TypeToken<WebPubAudio>(){});
        Map<String, String> linkIdMap = new HashMap<>();

        for (Chapter chapter : book.getChapters()) {
            linkIdMap.put(chapter.getHref(), chapter.getId());
        }

        for (ReadingOrder readingOrder : audio.getReadingOrder()) {
            readingOrder.setChapterId(linkIdMap.get(readingOrder.getHref()));
        }
        // Called after the reading-order mapping, so the intro entry put at index 0 keeps no
        // chapter id; each call adds one more intro entry.
        appendAudioIntro(audio);

        for (Toc toc : audio.getToc()) {
            toc.setChapterId(linkIdMap.get(toc.getHref()));
        }

        FileCacheUtils.writeStringToFile(audioJsonPath, JsonUtils.objectToJson(audio));
    }

    /**
     * Puts an entry at the front of the reading order for app_intro.mp3 under the files
     * directory's audio folder, reached through the same localhost URL scheme. Any failure is
     * ignored, so the manifest is then saved without an intro.
     */
    private void appendAudioIntro(WebPubAudio audio) {
        try {
            String introAudioHref = String.format("%s:%d?f=%s", "http://localhost", 10089,
                    DataUtils.base64EncodeNoWrap(String.format("%s%s%s",
                            new java.io.File(context.getFilesDir(), "audio").getAbsolutePath(),
                            java.io.File.separatorChar,
                            "app_intro.mp3")));

            ReadingOrder readingOrder = new ReadingOrder();
            readingOrder.setTitle(" ");
            readingOrder.setHref(introAudioHref);
            readingOrder.setType(LocatorType.audio.getValue());
            readingOrder.setBitrate(128);
            audio.getReadingOrder().add(0, readingOrder);
        } catch (Exception ignored) {
        }
    }

    /**
     * Callable from any thread: the repository write runs on the main looper and stores the enum
     * name with the reason. Listeners get an update event 200 ms after the write.
     */
    public static void updateStatus(String downloadingFileId, DownloadStatus status, String reason) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try{
                DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                downloadingFileRepository.updateStatus(downloadingFileId, status.name(), reason);
                //notify listeners that the downloading file has changed
                new Handler(Looper.getMainLooper()).postDelayed(()-> {
                    EventBusUtils.post(new OnUpdateDownloadingFileEvent(downloadingFileId));
                }, 200);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Same main-looper pattern as updateStatus, but it also posts a show-notification event right
     * away, with no size threshold.
     */
    public static void updateDownloadSize(String downloadingFileId, long downloadSize) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try{
                DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                downloadingFileRepository.updateDownloadSize(downloadingFileId, downloadSize);

                new Handler(Looper.getMainLooper()).postDelayed(()-> {
                    EventBusUtils.post(new OnUpdateDownloadingFileEvent(downloadingFileId));
                }, 200);

                EventBusUtils.post(new OnDownloadingFileShowNotificationEvent(downloadingFileId));
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }

        });
    }
}
