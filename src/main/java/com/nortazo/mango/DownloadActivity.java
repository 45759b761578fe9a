/*
 * Downloads one book into the local file cache for offline use, shows progress on a circular
 * indicator, and records the finished book in DownloadedBookRepository. Audio books fetch every
 * chapter file on one thread, then a five-second polling timer starts a finishing thread that
 * caches the cover and manifest, rewrites the manifest links to local URLs and saves the record.
 * Other book types fetch the cover and one media file on a thread started after a two-second
 * delay, and may check its SHA-256. Worker threads and timers share the atomic progress, size and
 * lock fields and reach the UI through runOnUiThread or EventBus events. A retry event resets that
 * shared state and calls startDownload again; an error event shows a dialog that closes the
 * screen.
 */
package com.nortazo.mango;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.Chapter;
import com.nortazo.mango.model.File;
import com.nortazo.mango.model.RealmDownloadedBook;
import com.nortazo.mango.model.event.OnDeleteFilesEvent;
import com.nortazo.mango.model.event.OnDownloadErrorEvent;
import com.nortazo.mango.model.event.OnDownloadRetryEvent;
import com.nortazo.mango.model.event.OnShowInterstitialAdsEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.model.event.OnUpdateDownloadPercentEvent;
import com.nortazo.mango.model.event.OnUpdateDownloadSizeEvent;
import com.nortazo.mango.model.webpub.Link;
import com.nortazo.mango.model.webpub.ReadingOrder;
import com.nortazo.mango.model.webpub.Toc;
import com.nortazo.mango.model.webpub.WebPubAudio;
import com.nortazo.mango.receiver.network.NetworkChangeReceiver;
import com.nortazo.mango.repository.DownloadedBookRepository;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppToast;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.DataUtils;
import com.nortazo.mango.utils.FileCacheUtils;
import com.nortazo.mango.utils.FilenameUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.UrlUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The four onMessageEvent handlers run on the main thread. Timers and worker threads send them
 * percent, size, retry and error changes by posting events rather than calling them directly.
 */
public class DownloadActivity extends NoInternetBarActivity {
    /**
     * Taken from intent JSON or saved state, then changed during the download (default cover,
     * chapter hrefs, offline flag) and serialized into the saved record.
     */
    private Book book;
    private LinearLayout layoutClose;
    private LinearLayout layoutComplete;
    private CircularProgressIndicator circularProgress;
    private FloatingActionButton btnClose;
    /**
     * Always this instance; worker threads use it for runOnUiThread and view lookups.
     */
    private Activity activity;
    private TextView txtTotalSize;
    private TextView txtTitle;
    private TextView txtNotice;
    /**
     * Percent from 0 to 100 that drives the indicator. At 100 the complete button is enabled and
     * the percent and size handlers stop adding. A retry swaps in a new object; the anonymous
     * classes read the field, so they see the new one.
     */
    private AtomicInteger currentProgress = new AtomicInteger(0);
    /**
     * Static, so a thread started by one instance can still be interrupted from onDestroy of a
     * later one; each start overwrites the reference.
     */
    private static Thread downloadThread;
    /**
     * Also static like downloadThread; it runs the audio finishing step and is interrupted in
     * onDestroy.
     */
    private static Thread finishThread;
    /**
     * Makes the audio finishing step start at most once per attempt, even though its timer keeps
     * firing every five seconds; a retry resets it.
     */
    private AtomicBoolean finishTaskLock = new AtomicBoolean(false);
    /**
     * Counts retry events for the activity's whole life; the retry path does not reset it, so
     * Const.MAX_RETRY_DOWNLOAD limits all attempts together.
     */
    private AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * Last text sent to txtNotice; repeats are dropped so the UI queue gets no redundant posts.
     */
    private String lastNotice = "";
    /**
     * Downloaded bytes shown to the user and stored in the record; updated by worker threads and
     * by size events.
     */
    private AtomicLong totalSize = new AtomicLong(0);
    /**
     * Last size rendered, used to skip unchanged size updates.
     */
    private long lastTotalSize = 0;
    /**
     * Files named before their download starts and removed when it returns; whatever is left at
     * onDestroy is posted for deletion.
     */
    private List<String> pendingDownloadFiles = new ArrayList<>();
    /**
     * Repeats the complete-button check every 100 ms until onDestroy cancels it.
     */
    private Timer completeTimer;
    /**
     * The timers of the running download attempt; a retry cancels them before it starts new ones.
     */
    private final List<Timer> downloadTimers = new ArrayList<>();

    public String lastCacheCoverUrl = null;

    /**
     * The action bar is hidden and the layout set before init, because init looks up views and
     * starts the download at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_download);
        this.activity = this;

        Bundle extras = getIntent().getExtras();
        // Two launch forms: a "book" extra carrying the book JSON, or a "bookId" extra. With
        // "bookId" the id itself is not read; the book comes from the state value stored under
        // LAST_BOOK_NAVIGATE.
        if (extras.containsKey("book")) {
            String bookJson = extras.containsKey("book") ? (String)extras.get("book") : null;
            this.book = JsonUtils.jsonToObject(bookJson, new TypeToken<Book>() {});
        } else if (extras.containsKey("bookId")) {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String bookJson = stateRepository.getValueById("LAST_BOOK_NAVIGATE");
            this.book = JsonUtils.jsonToObject(bookJson, new TypeToken<Book>() {});
        }

        init(this.activity, savedInstanceState);
    }

    /**
     * Wires the screen in order: ads, views, title, buttons, then the progress indicator, which
     * also starts the download. The complete timer is created after the download starts.
     */
    private void init(Activity activity, Bundle savedInstanceState) {
        this.loadAds(activity);

        this.layoutClose = (LinearLayout)activity.findViewById(R.id.layoutClose);
        this.btnClose = (FloatingActionButton)activity.findViewById(R.id.btnClose);

        this.txtTitle = (TextView)activity.findViewById(R.id.txtTitle);
        // Strings are looked up by resource name through the static main-activity instance rather
        // than this activity's resources.
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        String titlePrefix = langUtils.getStringResourceByName("title_download_prefix");
        String bookName = this.book.getName();
        // Title reads as the localized prefix, a colon and the book name, e.g. "<prefix>: My
        // Book".
        this.txtTitle.setText(titlePrefix + ": " + bookName);

        // Closing during a download only finishes the activity; onDestroy then stops the timers
        // and threads and posts any unfinished files for deletion.
        this.layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                showAds();
                DownloadActivity.this.finish();
            }
        });
        this.txtNotice = (TextView)activity.findViewById(R.id.txtNotice);
        this.txtTotalSize = (TextView)activity.findViewById(R.id.txtTotalSize);
        this.layoutComplete = (LinearLayout)activity.findViewById(R.id.layoutComplete);
        // This button is only usable once updateCompleteStatus sees progress at 100; both buttons
        // post the interstitial event before finishing.
        this.layoutComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                showAds();
                DownloadActivity.this.activity.finish();
            }
        });
        // Starting the download here means the fake-progress timers may already be running before
        // completeTimer exists.
        this.initProgress(activity);
        completeTimer = new Timer();
        // Polls progress so the complete button follows changes that arrive as percent events and
        // not only through the worker threads' own calls.
        completeTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateCompleteStatus();
            }
        }, 100, 100);

        // 设置书籍封面图片透明度
        float alpha = 0.15F;
        this.setBookCoverAlpha(alpha);

        // 设置书籍封面图片
        this.doOnChangeHomeCover();

        // 设置下载说明
        this.initNote();
    }

    /**
     * Both introduction texts are HTML resource strings rendered in compact mode, so markup in the
     * translations shows as styled text.
     */
    private void initNote() {
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        String titleDownloadIntroductionTop = langUtils.getStringResourceByName("title_download_introduction_top");
        TextView txtIntroductionTop = (TextView)activity.findViewById(R.id.txtIntroductionTop);
        txtIntroductionTop.setText(Html.fromHtml(titleDownloadIntroductionTop, Html.FROM_HTML_MODE_COMPACT));

        String titleDownloadIntroductionBottom = langUtils.getStringResourceByName("title_download_introduction_bottom");
        TextView txtIntroductionBottom = (TextView)activity.findViewById(R.id.txtIntroductionBottom);
        txtIntroductionBottom.setText(Html.fromHtml(titleDownloadIntroductionBottom, Html.FROM_HTML_MODE_COMPACT));
    }


    /**
     * Posts an interstitial request tagged with the book id and NONE_OPEN_BOOK "true". Any
     * failure, such as book being null, is logged so closing the screen still goes ahead.
     */
    private void showAds() {
        try {
            OnShowInterstitialAdsEvent event = new OnShowInterstitialAdsEvent();
            event.getExtras().put("BOOK_ID", book.getId());
            event.getExtras().put("NONE_OPEN_BOOK", Boolean.TRUE.toString());
            EventBusUtils.post(event);
        } catch(Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Sets the indicator's maximum from Const.MAX_PROGRESS while the rest of the class counts to
     * 100. The indicator starts at zero before any download step can raise it.
     */
    private void initProgress(Activity activity) {
        this.circularProgress = (CircularProgressIndicator)activity.findViewById(R.id.circular_progress);
        this.circularProgress.setMaxProgress(Const.MAX_PROGRESS);
        this.circularProgress.setCurrentProgress(0);

        this.startDownload();
    }

    /**
     * Entry point for the first attempt and for every retry. It branches on book type; both
     * branches register their timers in downloadTimers so a retry or onDestroy can cancel them.
     * Exceptions thrown while setting up are logged only.
     */
    private void startDownload() {
        try {
            boolean noInternet = NetworkChangeReceiver.isNoInternet();
            // With no connection, only a toast is shown and nothing is scheduled, so the screen
            // stays at 0% with the complete button disabled.
            if (noInternet) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppToast.showDialog(activity, "title_error_no_internet", CuteToast.ERROR);
                    }
                });
                return;
            }

            final File bookFile = book.getBookFile();
            File coverFile = book.getCover();
            // A book without a cover gets one with id "IMAGE_" plus the book id and the book's
            // time. It is attached to the book, so the saved JSON carries it too.
            if (coverFile == null) {
                coverFile = new File();
                coverFile.setId("IMAGE_" + book.getId());
                coverFile.setTime(book.getTime());
                book.setCover(coverFile);
            }
            final File finalCoverFile = coverFile;
            // 有声读物
            if (BookType.audio == this.book.getBookType()) {
                // Chapters plus one finishing step share the bar. Example: 4 chapters give 5 steps
                // of ceil(100/5) = 20 each; 6 chapters give 7 steps of ceil(14.29) = 15, summing
                // to 105, which updateAndAddCurrentProgress caps at 100.
                int totalChapters = this.book.getChapters().size();
                int finishProcessCount = totalChapters + 1;
                int currentProcess = (int)Math.ceil(100.0 / (double)finishProcessCount);
                final int finalCurrentProcess = currentProcess;

                // Starts at chapters + 1 and drops by one for each chapter saved without error.
                // Reaching 1 signals that all chapters are done; the finishing thread then takes
                // it to 0.
                final AtomicInteger leftProcess = new AtomicInteger(finishProcessCount);
                Timer timer = new Timer();
                downloadTimers.add(timer);
                // Keeps the bar moving with percent events while progress is below half of one
                // step, e.g. below 10 when a step is 20, so the screen does not look stalled
                // before the first chapter finishes.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            int curr = currentProgress.get();
                            if (curr < (finalCurrentProcess / 2)) {
                                EventBusUtils.post(new OnUpdateDownloadPercentEvent(null, 100, 1));
                            }
                        } catch(Exception ex) {
                            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    }
                }, 300, 100);

                // Maps each chapter's original href to its local URL; the finishing step uses it
                // to rewrite the manifest's reading order and table of contents.
                final Map<String, String> locationMap = new HashMap<>();
                // Server Host
                String host = "http://localhost";
                int port = 10089;

                // Fetches chapters one after another on a single thread. A failure is logged and
                // reported per chapter, and the loop moves on to the next one.
                downloadThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        long totalSizeLong = 0;
                        for (Chapter chapter : book.getChapters()) {
                            try {
                                String chapterUrl = chapter.getHref();
                                String md5Url = DataUtils.MD5Hash(chapterUrl);
                                String url = chapterUrl;
                                String ext = FilenameUtils.getExtension(url);
                                File chapterFile = chapter.getChapterFile();
                                if (chapterFile == null) {
                                    chapterFile = new File();
                                    chapter.setChapterFile(chapterFile);
                                }
                                long time = chapter.getTime();

                                // The downloading notice is only shown while the bar is below 100,
                                // so a late chapter does not overwrite the final text.
                                if (currentProgress.get() < 100) {
                                    updateNotice(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading") + ": " + chapter.getName() + " -> " + md5Url + "." + ext);
                                }
                                url = UrlUtils.stripQueryStringAndHashFromPath(url);
                                // The expected cache name is recorded before the transfer. If the
                                // activity is destroyed mid-download, that partial file stays in
                                // pendingDownloadFiles and is posted for deletion.
                                String fileName = FileCacheUtils.calcDownloadFileName(getApplicationContext(), url, chapter.getId(), "local_", ext, time);
                                pendingDownloadFiles.add(fileName);
                                String cacheFile = FileCacheUtils.downloadBook(getApplicationContext(), url, chapter.getId(), "local_", ext, null, time);
                                // The path returned by the download is removed from the pending
                                // list once the file is complete.
                                pendingDownloadFiles.remove(cacheFile);
                                chapterFile.setLocalFile(cacheFile);

                                java.io.File localCacheFile = new java.io.File(cacheFile);
                                // Sizes come from the file on disk; the running sum covers chapter
                                // files only, as the cover and manifest are not added.
                                long localSize = localCacheFile.length();
                                chapterFile.setLocalSize(localSize);
                                totalSizeLong = totalSizeLong + localSize;
                                if (totalSizeLong != totalSize.get()) {
                                    totalSize.set(totalSizeLong);
                                }

                                String md5LocalUrl = DataUtils.base64EncodeNoWrap(cacheFile);
                                String newUrl = String.format("%s:%d?f=%s", host, port, md5LocalUrl);
                                //也替换阅读列表的href
                                chapter.setHref(newUrl);

                                // Keyed by the href before it was replaced in the line above,
                                // which matches the hrefs in the manifest.
                                locationMap.put(chapterUrl, newUrl);

                                // 更新界面进度
                                updateAndAddCurrentProgress(finalCurrentProcess);
                                // 更新完成按钮状态
                                updateCompleteStatus();
                                // 更新下载提示
                                updateNotice(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloaded") + ": " + chapter.getName() + " -> " + md5Url + "." + ext);
                                updateTotalSize(totalSize.get());
                                // Counted only after every step above succeeds; a chapter that
                                // throws leaves the count above 1, so the finishing step is not
                                // started.
                                leftProcess.decrementAndGet();
                            } catch(Exception ex) {
                                // The error event opens the error dialog, which closes the
                                // activity once dismissed.
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                                EventBusUtils.post(new OnDownloadErrorEvent(ex.getLocalizedMessage()));
                            }

                        }
                    }
                });
                downloadThread.start();

                timer = new Timer();
                downloadTimers.add(timer);
                // Polls every five seconds from time zero for the moment all chapters are done. It
                // does not cancel itself, but finishTaskLock stops repeat runs.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            int val = leftProcess.get();
                            // val == 1 means every chapter has decremented, leaving only the
                            // finishing step.
                            if (val == 1 && !finishTaskLock.get()) {
                                finishTaskLock.set(Boolean.TRUE);

                                String mediaUrl = bookFile.getUrl();
                                String mediaExt = bookFile.getExt();

                                String coverUrl = finalCoverFile.getUrl();
                                String coverExt = finalCoverFile.getExt();
                                DownloadedBookRepository downloadedBookRepository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
                                boolean isExists = downloadedBookRepository.isExists(book.getId());
                                // If the book is already saved, the cover, manifest and record are
                                // not rebuilt; the finish step's share is still added below.
                                if (!isExists) {
                                    // Runs the finishing step off the timer thread so the
                                    // five-second polling is not held up by the cover and manifest
                                    // downloads.
                                    finishThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                updateNotice(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_download_create_meta_data"));
                                                // 缓存封面图片
                                                String coverPathName = FileCacheUtils.downloadBook(getApplicationContext(), coverUrl, finalCoverFile.getId(), "local_", coverExt, null, finalCoverFile.getTime());
                                                // The cover's localFile holds the local URL, while
                                                // the book file's localFile, set below, holds the
                                                // plain cache path.
                                                String coverMd5LocalUrl = DataUtils.base64EncodeNoWrap(coverPathName);
                                                String coverLocalUrl = String.format("%s:%d?f=%s", host, port, coverMd5LocalUrl);
                                                finalCoverFile.setLocalFile(coverLocalUrl);

                                                // 缓存audio.json文件，并将其中的链接替换为本地地址
                                                String bookFileName = FileCacheUtils.downloadBook(getApplicationContext(), mediaUrl, bookFile.getId(), "local_", mediaExt, null, bookFile.getTime());
                                                String md5LocalMediaUrl = DataUtils.base64EncodeNoWrap(bookFileName);
                                                String mediaUrlLocal = String.format("%s:%d?f=%s", host, port, md5LocalMediaUrl);
                                                bookFile.setLocalFile(bookFileName);

                                                // The downloaded manifest is parsed as WebPubAudio
                                                // so its links can point at local copies.
                                                String audioJson = FileCacheUtils.readFileToString(bookFileName);
                                                WebPubAudio webPubAudio = JsonUtils.jsonToObject(audioJson, new TypeToken<WebPubAudio>() {});
                                                for (Link link : webPubAudio.getLinks()) {
                                                    // The "self" link points to the local manifest URL
                                                    // and the "cover" link to the local cover URL; other
                                                    // relations are kept as they are.
                                                    if ("self".equals(link.getRel())) {
                                                        link.setHref(mediaUrlLocal);
                                                    }
                                                    if ("cover".equals(link.getRel())) {
                                                        link.setHref(coverLocalUrl);
                                                    }
                                                }
                                                // Reading-order and TOC entries are looked up by
                                                // their original href; an href missing from
                                                // locationMap gets null from the HashMap.
                                                for (ReadingOrder readingOrder : webPubAudio.getReadingOrder()) {
                                                    String href = locationMap.get(readingOrder.getHref());
                                                    readingOrder.setHref(href);
                                                }
                                                for (Toc toc : webPubAudio.getToc()) {
                                                    String href = locationMap.get(toc.getHref());
                                                    toc.setHref(href);
                                                }
                                                // The rewritten manifest replaces the downloaded one
                                                // in the same file, so its local paths persist after
                                                // the activity closes.
                                                FileCacheUtils.writeStringToFile(bookFileName, JsonUtils.objectToJson(webPubAudio));

                                                DownloadedBookRepository repository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
                                                RealmDownloadedBook realmDownloadedBook = new RealmDownloadedBook();
                                                // The record is keyed by book id, and its bookData
                                                // holds the book JSON with offline set to true and
                                                // the chapter hrefs already local.
                                                realmDownloadedBook.setId(book.getId());
                                                book.setOffline(Boolean.TRUE);
                                                realmDownloadedBook.setBookData(JsonUtils.objectToJson(book));
                                                realmDownloadedBook.setTotalSize(totalSize.get());
                                                realmDownloadedBook.setStatus("DOWNLOADED");
                                                repository.save(realmDownloadedBook);

                                                // Adds the last step's share; the cap in
                                                // updateAndAddCurrentProgress brings the total to
                                                // exactly 100 when the shares sum past it.
                                                updateAndAddCurrentProgress(finalCurrentProcess);
                                                updateCompleteStatus();
                                                leftProcess.decrementAndGet();
                                                updateNotice(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_download_created_meta_data"));
                                                updateTotalSize(totalSize.get());
                                            } catch(Exception ex) {
                                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                                                EventBusUtils.post(new OnDownloadErrorEvent(ex.getLocalizedMessage()));
                                            }
                                        }
                                    });
                                    finishThread.start();
                                } else {
                                    // Already-saved book: only the remaining share is added so the
                                    // complete button turns on. leftProcess stays at 1, and the
                                    // lock keeps this branch from running again.
                                    updateAndAddCurrentProgress(finalCurrentProcess);
                                    updateCompleteStatus();
                                }
                            }
                        } catch(Exception ex) {
                            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    }
                }, 0, 5000);


                // The non-audio path below must not run for audio books.
                return;
            }

            // 其它类型：下载封面和书籍文件
            String url = bookFile.getUrl();
            // Expected SHA-256 of the media file; a blank value skips the check after the
            // download.
            String hash = bookFile.getHash();

            String md5Url = DataUtils.MD5Hash(url);
            String mediaExt = bookFile.getExt();

            String coverUrl = null;
            // Poems use a configured image URL as their cover instead of the book's own cover URL.
            if (BookType.poem == this.book.getBookType()) {
                coverUrl = ConfigCacheService.getSettingPoemImageUrl();
            } else if (coverFile != null) {
                coverUrl = coverFile.getUrl();
            } else {
                coverUrl = "";
            }

            final String coverExt = finalCoverFile.getExt();

            updateNotice(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading") + ": " + bookFile.getName() + " -> " + md5Url + "." + mediaExt);
            // The fake-progress timer stops adding once the bar reaches 50. The real download then
            // adds 100, and the cap brings the bar to 100.
            final int finalCoverProgress = 50;
            Timer timer = new Timer();
            downloadTimers.add(timer);
            // Same fake-progress ticking as the audio path, every 100 ms after 300 ms, but the
            // limit here is a fixed 50.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        int curr = currentProgress.get();
                        if (curr < finalCoverProgress) {
                            EventBusUtils.post(new OnUpdateDownloadPercentEvent(null, 100, 1));
                        }
                    } catch(Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }, 300, 100);

            final String finalCoverUrl = coverUrl;
            timer = new Timer();
            downloadTimers.add(timer);
            // One-shot timer that starts the download thread after 2 s; registering it in
            // downloadTimers lets a retry or onDestroy cancel a start that has not happened yet.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    downloadThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 下载封面和媒体文件
                                int retryCount = 1;
                                // The cover's expected cache name is recorded so it can be cleaned
                                // up if the activity ends first.
                                String key = FileCacheUtils.calcDownloadFileName(getApplicationContext(), finalCoverUrl, finalCoverFile.getId(), "local_", coverExt, finalCoverFile.getTime());
                                pendingDownloadFiles.add(key);
                                // Each attempt gets one retry inside downloadBookWithRetry; a
                                // blank result starts a whole new attempt through the retry event.
                                String coverFileName = FileCacheUtils.downloadBookWithRetry(retryCount, getApplicationContext(), finalCoverUrl, finalCoverFile.getId(), "local_", coverExt, null, finalCoverFile.getTime());
                                if (StringUtils.isBlank(coverFileName)) {
                                    EventBusUtils.post(new OnDownloadRetryEvent());
                                    return;
                                }
                                pendingDownloadFiles.remove(coverFileName);

                                java.io.File coverFileObject = new java.io.File(coverFileName);
                                long localCoverSize = coverFileObject.length();

                                String md5Cover = DataUtils.base64EncodeNoWrap(coverFileName);
                                // Same local URL form as the audio path, with the host and port
                                // written out here.
                                String coverUrlLocal = String.format("%s:%d?f=%s", "http://localhost", 10089, md5Cover);
                                finalCoverFile.setLocalFile(coverUrlLocal);

                                // 媒体文件内容
                                boolean enableBookVerifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();
                                // When verification is enabled in config, the expected hash is
                                // passed to the download; otherwise null is passed and only the
                                // check below applies.
                                String fileName = FileCacheUtils.downloadBookWithRetry(retryCount, getApplicationContext(), url, bookFile.getId(), "local_", mediaExt, enableBookVerifyHash ? bookFile.getHash() : null, bookFile.getTime());

                                if (StringUtils.isBlank(fileName)) {
                                    EventBusUtils.post(new OnDownloadRetryEvent());
                                    return;
                                }
                                bookFile.setLocalFile(fileName);
                                java.io.File bookFileObject = new java.io.File(fileName);
                                long localBookSize = bookFileObject.length();
                                // Set rather than added, so the saved size is cover plus media
                                // bytes, e.g. 40 KB + 2 MB.
                                totalSize.set(localCoverSize + localBookSize);

                                updateNotice(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_download_hint_check_sum"));
                                String sha256 = FilenameUtils.calcSha256Hash(fileName);
                                // The comparison ignores case, so an upper-case hex hash still
                                // matches a lower-case computed one. A mismatch counts as a retry,
                                // not an error.
                                if (StringUtils.isNotBlank(hash) && !hash.equalsIgnoreCase(sha256)) {
                                    EventBusUtils.post(new OnDownloadRetryEvent());
                                    return;
                                }

                                DownloadedBookRepository downloadedBookRepository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
                                // 下载完成，生成realmDownloadedBook对象
                                RealmDownloadedBook realmDownloadedBook = new RealmDownloadedBook();
                                // Saved before the progress update, so the record exists by the
                                // time the complete button can be pressed.
                                realmDownloadedBook.setId(book.getId());
                                book.setOffline(Boolean.TRUE);
                                realmDownloadedBook.setBookData(JsonUtils.objectToJson(book));
                                realmDownloadedBook.setTotalSize(totalSize.get());
                                realmDownloadedBook.setStatus("DOWNLOADED");
                                downloadedBookRepository.save(realmDownloadedBook);

                                // Adding 100 fills whatever remains, e.g. from 50 to 100, because
                                // the addition is limited to the gap.
                                updateAndAddCurrentProgress(100);
                                updateCompleteStatus();
                                EventBusUtils.post(new OnShowToastEvent("title_downloaded_hint_book_detail", CuteToast.HAPPY));
                                updateNotice(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloaded") + ": " + bookFile.getName() + " -> " + md5Url + "." + mediaExt);
                                updateTotalSize(totalSize.get());
                            } catch(Exception ex) {
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                                EventBusUtils.post(new OnDownloadErrorEvent(ex.getLocalizedMessage()));
                            }
                        }
                    });
                    downloadThread.start();
                }
            }, 2000L);
        } catch(Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Called from worker and timer threads; only the view update goes to the UI thread. Identical
     * consecutive notices are dropped.
     */
    private void updateNotice(String notice) {
        if (notice.equals(this.lastNotice)) {
            return;
        }
        this.lastNotice = notice;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtNotice.setText(notice);
            }
        });
    }

    /**
     * The parameter shadows the field; the value is formatted by DataUtils.getFileSize on the UI
     * thread.
     */
    private void updateTotalSize(long totalSize) {
        if (totalSize == this.lastTotalSize) {
            return;
        }
        this.lastTotalSize = totalSize;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtTotalSize.setText(DataUtils.getFileSize(totalSize));
            }
        });
    }

    /**
     * Adds at most the gap to 100. Example: at 90, adding 15 gives a gap of 10, so the bar ends at
     * 100. The read, the add and the view update run together on the UI thread.
     */
    private void updateAndAddCurrentProgress(int progress) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int curr = currentProgress.get();
                int diff = 100 - curr;
                if (progress <= diff) {
                    diff = progress;
                }
                int result = currentProgress.addAndGet(diff);
                if (result > 100) {
                    result = 100;
                }
                circularProgress.setCurrentProgress(result);
            }
        });
    }

    /**
     * Runs on the UI thread so the enabled state, clickability and background change together;
     * below 100 the button is gray and inert.
     */
    private void updateCompleteStatus() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int curr = currentProgress.get();
                if (curr < 100) {
                    layoutComplete.setEnabled(false);
                    layoutComplete.setClickable(false);
                    layoutComplete.setBackgroundResource(R.drawable.background_button_gray);
                } else {
                    layoutComplete.setEnabled(true);
                    layoutComplete.setClickable(true);
                    layoutComplete.setBackgroundResource(R.drawable.background_button_organe);
                }
            }
        });
    }

    private void loadAds(Activity activity) {
        boolean isFilterCopyright = ConfigCacheService.isFilterCopyright(AppUtils.getVersion());
        if (isFilterCopyright) {
            return;
        }
        boolean hasRegistered = SubscriptionPlanService.hasRegistered();
        if (!hasRegistered) {
            // 显示广告
            FrameLayout bannerFrameLayout = (FrameLayout)activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this.activity, bannerFrameLayout, R.string.mango_book_related_bottom);
            bannerAdsInstance.setup();
        } else {
            // 隐藏广告布局
            LinearLayout bannerFrameLayout = (LinearLayout)activity.findViewById(R.id.layoutAdViewContainerBottom);
            bannerFrameLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stops everything the screen started: the complete timer, the download timers and both worker
     * threads (interrupted, not joined). Unfinished cache files are then handed off for deletion.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            completeTimer.cancel();
            cancelDownloadTimers();
            // The thread fields are static, so this can interrupt a thread started by an earlier
            // instance.
            if (downloadThread != null) {
                try {
                    downloadThread.interrupt();
                } catch(Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }

            if (finishThread != null) {
                try {
                    finishThread.interrupt();
                } catch(Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
            // Only names still in the list, downloads that started but did not return, are posted
            // for deletion.
            if (!CollectionUtils.isEmpty(this.pendingDownloadFiles)) {
                EventBusUtils.post(new OnDeleteFilesEvent(this.pendingDownloadFiles));
            }
        } catch(Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Cancelling stops future runs of each task; the list is cleared so the next attempt starts
     * empty.
     */
    private void cancelDownloadTimers() {
        for (Timer timer : downloadTimers) {
            timer.cancel();
        }
        downloadTimers.clear();
    }

    /**
     * Size events add bytes only while the download is below 100%, so late reports do not change
     * the final figure.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateDownloadSizeEvent event) {
        try {
            int curr = currentProgress.get();
            if (curr < 100) {
                totalSize.addAndGet(event.getAddSize());
                updateTotalSize(totalSize.get());
            }
        } catch(Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Percent events from the fake-progress timers pass through the same cap as real steps; at 100
     * they are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateDownloadPercentEvent event) {
        try {
            int curr = currentProgress.get();
            if (curr < 100) {
                updateAndAddCurrentProgress(event.getPercent());
                updateCompleteStatus();
            }
        } catch(Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Past Const.MAX_RETRY_DOWNLOAD, the retry becomes an error event with an empty message, which
     * opens the error dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadRetryEvent event) {
        try {
            int retry = retryCount.incrementAndGet();
            if (retry > Const.MAX_RETRY_DOWNLOAD) {
                EventBusUtils.post(new OnDownloadErrorEvent(""));
            } else {
                LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                String suffix = langUtils.getStringResourceByName("title_download_retry_suffix");
                String suffixDetail = String.format(suffix, retryCount.get());
                String prefixDetail = langUtils.getStringResourceByName("title_download_retry");
                // Toast text is the retry prefix, then the formatted suffix with the current
                // count, then "/" and the maximum, e.g. "<prefix> <suffix 2>/3".
                String downloadRetry = String.format("%s %s/%s", prefixDetail, suffixDetail, Const.MAX_RETRY_DOWNLOAD);
                EventBusUtils.post(OnShowToastEvent.fromMsg(downloadRetry, CuteToast.WARN));

                // New objects replace the shared counters and the pending list, so the next
                // attempt starts from zero and the finishing lock is open again.
                currentProgress = new AtomicInteger(0);
                finishTaskLock = new AtomicBoolean(false);
                lastNotice = "";
                totalSize = new AtomicLong(0);
                lastTotalSize = 0;
                pendingDownloadFiles = new ArrayList<>();
                circularProgress.setCurrentProgress(0);

                // Timers are cancelled before startDownload so the old attempt's fake progress
                // does not add to the new bar.
                cancelDownloadTimers();
                startDownload();
            }
        } catch(Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Any download error shows one dialog; dismissing it closes the activity, and an exception
     * thrown by finish is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadErrorEvent event) {
        try {
            AppDialog.showDialog(activity, "title_download_error", new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        activity.finish();
                    } catch(Exception ex) {
                    }
                }
            });
        } catch(Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
