/*
 * init wires the close, clean and download-manager buttons, but computes no sizes; those come from
 * onResume, which runs after onCreate and again on every return to this screen. loadSizes and
 * cleanCache each show the progress bar, do their file work on a new thread and post the outcome
 * back with runOnUiThread. cleanCache ends by calling loadSizes, so the sizes shown afterwards are
 * the ones left after cleaning. Book files are counted as downloads or cache by isDownloaded; the
 * image figure is the recursive total of Glide's photo cache folder.
 */
package com.nortazo.mango;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.activity.downloadmanager.DownloadManagerActivity;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.DataUtils;
import com.nortazo.mango.utils.FileCacheUtils;
import com.nortazo.mango.utils.LangUtils;
import com.rejowan.cutetoast.CuteToast;

import java.io.File;

/**
 * Storage screen: shows the space taken by the book file cache, the image cache and the books
 * downloaded for offline reading. Cleaning empties both caches and keeps the downloads, which are
 * managed (and deleted book by book) in the download manager.
 */
public class StorageActivity extends NoInternetBarActivity {
    private Activity activity;
    private LinearLayout layoutClose;
    private TextView txtTitle;
    private TextView txtBookCacheSize;
    private TextView txtImageCacheSize;
    private TextView txtDownloadedSize;
    private LinearLayout layoutCleanCache;
    private LinearLayout layoutDownloadManager;
    private ProgressBar progressStorage;

    public String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_storage);
        // Must be set before init: loadAds passes it to the banner, and both worker threads post
        // their results through it.
        activity = this;
        init(StorageActivity.this);
    }

    private void init(Activity activity) {
        try {
            loadAds(activity);
            layoutClose = activity.findViewById(R.id.layoutClose);
            txtTitle = activity.findViewById(R.id.txtTitle);
            txtBookCacheSize = activity.findViewById(R.id.txtBookCacheSize);
            txtImageCacheSize = activity.findViewById(R.id.txtImageCacheSize);
            txtDownloadedSize = activity.findViewById(R.id.txtDownloadedSize);
            layoutCleanCache = activity.findViewById(R.id.layoutCleanCache);
            layoutDownloadManager = activity.findViewById(R.id.layoutDownloadManager);
            progressStorage = activity.findViewById(R.id.progressStorage);

            txtTitle.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_storage"));

            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    finish();
                }
            });

            // Each tap runs cleanCache, which disables this button until its worker has finished.
            layoutCleanCache.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    cleanCache();
                }
            });

            layoutDownloadManager.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(activity, DownloadManagerActivity.class);
                        intent.putExtras(bundle);
                        // Opens the download manager with an empty bundle; the sizes refresh in
                        // onResume when the user comes back.
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        // Here a launch failure is shown to the user as an error toast, not just
                        // logged.
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                    }
                }
            });

            setBookCoverAlpha(0.15f);
            doOnChangeHomeCover();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sizes are read again on every resume, since downloads may have been deleted in the
        // download manager meanwhile.
        loadSizes();
    }

    /**
     * Walks the folders on a worker thread and shows the three sizes on the main thread.
     */
    private void loadSizes() {
        progressStorage.setVisibility(View.VISIBLE);
        final Context context = getApplicationContext();
        // Each call starts its own thread with no cancellation. If two loads overlap, for example
        // a resume while a clean is running, each one posts its result, and whichever finishes
        // last is what the screen shows.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Totals start at zero, so an exception partway shows partial figures. For
                // example, a failure in the Glide folder lookup after the loop still shows both
                // book sizes and shows 0 for images.
                long bookCacheSize = 0L;
                long downloadedSize = 0L;
                long imageCacheSize = 0L;
                try {
                    File[] files = getBookDir(context).listFiles();
                    // listFiles returns null when the folder is missing or is not a directory;
                    // both book totals then stay 0.
                    if (files != null) {
                        for (File file : files) {
                            // Only files directly in the book folder count; subfolders are skipped
                            // here, unlike getFolderSize, which recurses.
                            if (!file.isFile()) {
                                continue;
                            }
                            // Same split as FileCacheUtils.deleteCacheIgnoreDownloadedBooks:
                            // finished "local_" files are downloads, everything else is cache.
                            if (isDownloaded(file)) {
                                downloadedSize += file.length();
                            } else {
                                bookCacheSize += file.length();
                            }
                        }
                    }
                    imageCacheSize = getFolderSize(Glide.getPhotoCacheDir(context));
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
                // The anonymous Runnable can capture only effectively final locals, hence these
                // copies.
                final long finalBookCacheSize = bookCacheSize;
                final long finalImageCacheSize = imageCacheSize;
                final long finalDownloadedSize = downloadedSize;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            txtBookCacheSize.setText(DataUtils.getFileSize(finalBookCacheSize));
                            txtImageCacheSize.setText(DataUtils.getFileSize(finalImageCacheSize));
                            txtDownloadedSize.setText(DataUtils.getFileSize(finalDownloadedSize));
                            // The bar is hidden only after all three texts are set; if any setText
                            // throws, the bar stays visible.
                            progressStorage.setVisibility(View.GONE);
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Deletes the cached book files (downloads stay) and Glide's disk cache on a worker thread,
     * then its memory cache on the main thread, and shows the new sizes.
     */
    private void cleanCache() {
        progressStorage.setVisibility(View.VISIBLE);
        // Disabling the button prevents a second clean from starting while this one runs; it is
        // re-enabled on the main thread whatever the outcome.
        layoutCleanCache.setEnabled(false);
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Set to false by an exception from either call. If the book file deletion throws,
                // Glide's disk cache is not cleared at all.
                boolean success = true;
                try {
                    FileCacheUtils.deleteCacheIgnoreDownloadedBooks(context);
                    // clearDiskCache must not run on the main thread.
                    Glide.get(context).clearDiskCache();
                } catch (Exception e) {
                    success = false;
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
                final boolean finalSuccess = success;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Glide requires clearMemory to run on the main thread, so it runs in
                            // the posted Runnable; a failure here only logs and does not change
                            // the toast.
                            Glide.get(context).clearMemory();
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                        layoutCleanCache.setEnabled(true);
                        if (finalSuccess) {
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_storage_clean_success", CuteToast.SUCCESS));
                        } else {
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                        }
                        // Refreshes the figures; this shows the progress bar again until the new
                        // sizes arrive.
                        loadSizes();
                    }
                });
            }
        }).start();
    }

    /**
     * The folder where FileCacheUtils keeps every book file, taken from the path it computes.
     */
    private static File getBookDir(Context context) {
        // Only the parent folder of the computed path is used; the file name part is discarded.
        return new File(FileCacheUtils.calcDownloadFileName(context, null, "storage", "", null, 0L)).getParentFile();
    }

    private static boolean isDownloaded(File file) {
        // A name with DOWNLOADED_PREFIX and no ".part" ending counts as a download, e.g.
        // prefix+"book.pdf". prefix+"book.pdf.part", an unfinished download, counts as cache, as
        // does any name without the prefix.
        return file.getName().startsWith(FileCacheUtils.DOWNLOADED_PREFIX) && !file.getName().endsWith(".part");
    }

    /**
     * Sums file lengths recursively. A null or unreadable folder gives 0; a folder with files of
     * 100 and 50 bytes and a subfolder holding a 30-byte file gives 180.
     */
    private static long getFolderSize(File dir) {
        long size = 0L;
        if (dir == null) {
            return size;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return size;
        }
        for (File file : files) {
            size += file.isDirectory() ? getFolderSize(file) : file.length();
        }
        return size;
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(this.activity, adViewContainerBottom, R.string.mango_book_related_bottom).setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }
}
