package com.nortazo.mango.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.WorkManager;

import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.Chapter;
import com.nortazo.mango.model.File;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.download.DownloadStatus;
import com.nortazo.mango.model.download.DownloadingFile;
import com.nortazo.mango.model.download.RealmDownloadingFile;
import com.nortazo.mango.model.event.OnNewDownloadingFileEvent;
import com.nortazo.mango.model.event.OnNextDownloadingFileEvent;
import com.nortazo.mango.model.event.OnUpdateDownloadSizeEvent;
import com.nortazo.mango.repository.DownloadingFileRepository;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.DataUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the download queue of DownloadFileWorker one file at a time. addQueue records the file
 * (repository row in pending state plus the worker's static maps) and queues its event id; while
 * the queue is not empty a check on the main looper posts OnNextDownloadingFileEvent (MyApplication
 * enqueues the worker) whenever no download holds QUEUE_LOCK. Size updates of running downloads and
 * their progress notifications also go through here.
 */
public class DownloadFileWorkerService {

    private static final DownloadFileWorkerService INSTANCE = new DownloadFileWorkerService();

    private static final long QUEUE_CHECK_INTERVAL_MILLIS = 1000;

    private Context context;
    private final Handler queueHandler = new Handler(Looper.getMainLooper());
    private boolean queueCheckScheduled = false;
    /**
     * The event handed to WorkManager last; until its worker starts, no other file is dispatched.
     */
    private String dispatchedEventId;

    public static DownloadFileWorkerService getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the notification channel of the download notifications.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        try {
            NotificationChannel channel = new NotificationChannel(DownloadFileWorker.CHANNEL_ID,
                    DownloadFileWorker.CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = this.context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Queues one file. The file id is the event id and the downloading-file id, so the worker name
     * DOWNLOAD_WORKER_ID_&lt;id&gt; and the cancel event refer to the same file. A file already queued
     * or downloading is not queued twice.
     */
    public void addQueue(OnNewDownloadingFileEvent event) {
        try {
            String eventId = event.getEventId();
            if (DownloadFileWorker.EVENT_MAP.containsKey(eventId)) {
                return;
            }
            event.setDownloadingFileId(eventId);

            Book book = event.getBook();
            // Audio books and comics are kept chapter by chapter (the worker merges each chapter
            // into the downloaded book), so the whole book is queued as its chapter files.
            if (event.getChapter() == null && BookType.canNotCalcSizeChapter(book.getBookType())
                    && book.getChapters() != null && !book.getChapters().isEmpty()) {
                for (Chapter bookChapter : book.getChapters()) {
                    if (bookChapter.getChapterFile() != null) {
                        OnNewDownloadingFileEvent chapterEvent = new OnNewDownloadingFileEvent(book, bookChapter.getChapterFile());
                        chapterEvent.setChapter(bookChapter);
                        chapterEvent.setEventId(bookChapter.getChapterFile().getId());
                        addQueue(chapterEvent);
                    }
                }
                return;
            }
            File file = event.getFile();
            Chapter chapter = event.getChapter();

            DownloadingFile downloadingFile = new DownloadingFile();
            downloadingFile.setId(eventId);
            downloadingFile.setBookId(book.getId());
            downloadingFile.setBookData(JsonUtils.objectToJson(book));
            downloadingFile.setFileName(chapter != null ? book.getName() + " - " + chapter.getName() : book.getName());
            downloadingFile.setFileSize(file.getSize() != null ? file.getSize() : 0);
            downloadingFile.setDownloadSize(0);
            downloadingFile.setStatus(DownloadStatus.pending.name());
            downloadingFile.setNote("");
            downloadingFile.setTime(System.currentTimeMillis());

            RealmDownloadingFile realmDownloadingFile = new RealmDownloadingFile();
            realmDownloadingFile.setId(downloadingFile.getId());
            realmDownloadingFile.setBookId(downloadingFile.getBookId());
            realmDownloadingFile.setBookData(downloadingFile.getBookData());
            realmDownloadingFile.setFileName(downloadingFile.getFileName());
            realmDownloadingFile.setFileSize(downloadingFile.getFileSize());
            realmDownloadingFile.setDownloadSize(0);
            realmDownloadingFile.setStatus(downloadingFile.getStatus());
            realmDownloadingFile.setNote("");
            realmDownloadingFile.setTime(downloadingFile.getTime());
            new DownloadingFileRepository(getContext()).save(realmDownloadingFile);

            // The worker finds the file through these maps, so they are filled before the id is
            // queued.
            DownloadFileWorker.DWNFL_MAP.put(eventId, downloadingFile);
            DownloadFileWorker.EVENT_MAP.put(eventId, event);
            DownloadFileWorker.QUEUE.add(eventId);

            checkQueue();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Dispatches the head of the queue when nothing is downloading and the last dispatched worker
     * has started. Files cancelled or deleted while waiting are dropped. Checks again every second
     * while there is something queued or running.
     */
    private void checkQueue() {
        queueCheckScheduled = false;
        try {
            if (!DownloadFileWorker.QUEUE_LOCK.get() && !isWaitingForWorker()) {
                DownloadingFileRepository repository = new DownloadingFileRepository(getContext());
                String nextEventId = DownloadFileWorker.QUEUE.peek();
                while (nextEventId != null) {
                    RealmDownloadingFile next = repository.getOne(nextEventId);
                    if (next != null && !DownloadStatus.cancelled.name().equals(next.getStatus())) {
                        break;
                    }
                    DownloadFileWorker.QUEUE.poll();
                    DownloadFileWorker.EVENT_MAP.remove(nextEventId);
                    DownloadFileWorker.DWNFL_MAP.remove(nextEventId);
                    nextEventId = DownloadFileWorker.QUEUE.peek();
                }
                if (nextEventId != null) {
                    dispatchedEventId = nextEventId;
                    EventBusUtils.post(new OnNextDownloadingFileEvent());
                }
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }

        if (!queueCheckScheduled && (!DownloadFileWorker.QUEUE.isEmpty() || DownloadFileWorker.QUEUE_LOCK.get())) {
            queueCheckScheduled = true;
            queueHandler.postDelayed(this::checkQueue, QUEUE_CHECK_INTERVAL_MILLIS);
        }
    }

    /**
     * True while the dispatched file's event is still waiting for its worker (status pending).
     */
    private boolean isWaitingForWorker() {
        if (dispatchedEventId == null || !DownloadFileWorker.EVENT_MAP.containsKey(dispatchedEventId)) {
            return false;
        }
        RealmDownloadingFile dispatched = new DownloadingFileRepository(getContext()).getOne(dispatchedEventId);
        return dispatched != null && DownloadStatus.pending.name().equals(dispatched.getStatus());
    }

    /**
     * Adds the bytes to the running download the event names (by its URL, as the worker recorded
     * it, or by its id) and stores the total at most every UPDATE_FILE_SIZE_MILLIS_INTERVAL ms, but
     * at once when bytes are taken back (a negative size), since the download sheet copies the
     * stored total into the running download. Downloads outside the queue are ignored.
     */
    public void processUpdateDownloadSize(Context context, OnUpdateDownloadSizeEvent event) {
        try {
            String downloadingFileId = DownloadFileWorker.downloadFileUrlMap.get(event.getFileId());
            if (downloadingFileId == null && DownloadFileWorker.DWNFL_MAP.containsKey(event.getFileId())) {
                downloadingFileId = event.getFileId();
            }
            if (downloadingFileId == null || !DownloadFileWorker.DWNFL_MAP.containsKey(downloadingFileId)) {
                return;
            }

            DownloadingFile downloadingFile = DownloadFileWorker.DWNFL_MAP.get(downloadingFileId);
            downloadingFile.setDownloadSize(downloadingFile.getDownloadSize() + event.getAddSize());

            long now = System.currentTimeMillis();
            Long lastUpdate = DownloadFileWorker.downloadFileUpdateTimeMap.get(downloadingFileId);
            if (lastUpdate == null || event.getAddSize() < 0 || now - lastUpdate >= DownloadFileWorker.UPDATE_FILE_SIZE_MILLIS_INTERVAL) {
                DownloadFileWorker.downloadFileUpdateTimeMap.put(downloadingFileId, now);
                DownloadFileWorker.updateDownloadSize(downloadingFileId, (long) downloadingFile.getDownloadSize());
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Shows or updates the notification of one download: a progress bar while it runs, its final
     * status once it ends. Each download keeps its own notification id.
     */
    public void showNotification(Context context, String downloadId) {
        try {
            RealmDownloadingFile realmDownloadingFile = new DownloadingFileRepository(context.getApplicationContext()).getOne(downloadId);
            if (realmDownloadingFile == null) {
                return;
            }
            DownloadingFile downloadingFile = DownloadingFile.fromRealm(realmDownloadingFile);

            Integer notificationId = DownloadFileWorker.notificationIdCounterMap.get(downloadId);
            if (notificationId == null) {
                notificationId = DownloadFileWorker.notificationIdCounter.incrementAndGet();
                DownloadFileWorker.notificationIdCounterMap.put(downloadId, notificationId);
            }

            String status = downloadingFile.getStatus();
            String statusText = new LangUtils(MainActivity.mainActivityInstance)
                    .getStringResourceByName("title_downloading_file_status_" + status);
            boolean running = DownloadStatus.pending.name().equals(status) || DownloadStatus.downloading.name().equals(status);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DownloadFileWorker.CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_baseline_download_26)
                    .setContentTitle(downloadingFile.getFileName())
                    .setOnlyAlertOnce(true)
                    .setOngoing(running)
                    .setAutoCancel(!running)
                    .setPriority(NotificationCompat.PRIORITY_LOW);

            if (running) {
                int percent = downloadingFile.getFileSize() > 0
                        ? (int) Math.min(100, downloadingFile.getDownloadSize() * 100 / downloadingFile.getFileSize())
                        : 0;
                builder.setContentText(String.format("%s: %s / %s", statusText,
                        DataUtils.getFileSize(downloadingFile.getDownloadSize()),
                        DataUtils.getFileSize(downloadingFile.getFileSize())));
                builder.setProgress(Const.MAX_PROGRESS, percent, downloadingFile.getFileSize() <= 0);
            } else {
                builder.setContentText(statusText);
                builder.setProgress(0, 0, false);
            }

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.notify(notificationId, builder.build());
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Runs once at startup: a download left pending or downloading by an earlier process has no
     * worker any more, so it is marked cancelled and its queued work is cancelled.
     */
    public void cancelPendingTask() {
        try {
            DownloadingFileRepository repository = new DownloadingFileRepository(getContext());
            List<String> staleIds = new ArrayList<>();
            int page = 0;
            long total;
            do {
                Page<RealmDownloadingFile> pageInfo = repository.getAll(page++, 100);
                for (RealmDownloadingFile item : pageInfo.getRows()) {
                    boolean unfinished = DownloadStatus.pending.name().equals(item.getStatus())
                            || DownloadStatus.downloading.name().equals(item.getStatus());
                    if (unfinished && !DownloadFileWorker.DWNFL_MAP.containsKey(item.getId())) {
                        staleIds.add(item.getId());
                    }
                }
                total = pageInfo.getTotal();
            } while ((long) page * 100 < total);

            for (String id : staleIds) {
                WorkManager.getInstance(getContext()).cancelUniqueWork(DownloadFileWorker.DOWNLOAD_WORKER_ID_ + id);
                DownloadFileWorker.updateStatus(id, DownloadStatus.cancelled, "");
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private Context getContext() {
        if (context == null) {
            context = MyApplication.getAppContext().getApplicationContext();
        }
        return context;
    }
}
