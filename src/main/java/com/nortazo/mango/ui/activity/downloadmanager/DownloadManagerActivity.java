/*
 * Shows the locally stored download records as a paged, wrapping list that can be cleared and
 * scrolled back to the top. The first page is loaded on resume when the list is empty, and later
 * pages are loaded each time the list is scrolled to the bottom. Every repository read or delete
 * runs on a new worker thread, and the results go back through runOnUiThread so that dataList and
 * the adapter are only changed on the main thread. Event-bus messages, received only between
 * onStart and onStop, update single rows in place and toggle the move-to-top button. The fields
 * dataList, page and isLoadingMore are shared between those threads and the scroll listener.
 */
package com.nortazo.mango.ui.activity.downloadmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyAlertDialog;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.download.DownloadStatus;
import com.nortazo.mango.model.download.DownloadingFile;
import com.nortazo.mango.model.download.RealmDownloadingFile;
import com.nortazo.mango.model.event.OnDeleteDownloadingFileEvent;
import com.nortazo.mango.model.event.OnScrollAtEndEvent;
import com.nortazo.mango.model.event.OnUpdateDownloadingFileEvent;
import com.nortazo.mango.repository.DownloadingFileRepository;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.mango.ui.activity.downloadmanager.listview.DownloadingFileAdapter;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.LangUtils;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadManagerActivity extends NoInternetBarActivity {

    /**
     * Message codes that the confirm dialog sends to its handler; ConfirmDeletedItem acts only on
     * CONFIRM, so CANCEL just closes the dialog.
     */
    final public static int CONFIRM = 0;
    final public static int CANCEL = 1;

    private FloatingActionButton btnMoveToTop, btnClose;

    private BookRelatedViewModel viewModel;

    private Activity activity;
    private View root;

    /**
     * Page index passed to the repository; fetchDataList resets it to 0 and each bottom-scroll
     * load increments it before the request, so the first extra load asks for page 1.
     */
    private int page = 1;

    /**
     * Set while a load-more thread is running so repeated scroll-state changes at the bottom start
     * only one request; cleared through loadMoreHandler.
     */
    private boolean isLoadingMore = false;

    private RecyclerView recyclerView;
    /**
     * The same list instance is handed to the adapter, so removals and additions here show up
     * after a notify call; it is only mutated on the main thread.
     */
    private List<DownloadingFile> dataList = new ArrayList<>();
    private LinearLayout layoutSearchResult, layoutClearHistory;
    private TextView txtNoData;
    private DownloadingFileAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Scroll position captured in onPause and applied in initDataList when it is not null.
     */
    private Parcelable recyclerViewState;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private AlertDialog progressDialog;

    public String lastCacheCoverUrl = null;

    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide(); // hide the title bar

        setContentView(R.layout.activity_download_manager);

        this.activity = this;
        this.init(this);

    }

    /**
     * Views are looked up first because initDataList, showResult and the listeners all use them;
     * showResult(false) hides the empty list without yet showing the no-data text, since nothing
     * has loaded at this point.
     */
    private void init(Activity activity) {

        loadAds(activity);

        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);
        btnClose = activity.findViewById(R.id.btnClose);
        layoutClearHistory = activity.findViewById(R.id.layoutClearHistory);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        this.initDataList(activity);
        showResult(false);
        this.checkClearHistory();
        this.checkMoveToTop(activity);

        this.doOnChangeHomeCover();
    }

    private void checkClearHistory() {
        try {
            layoutClearHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    // The handler is built on the main thread, so its handleMessage runs there and
                    // must hand the deletion off to a worker thread.
                    Handler yesHandler = new ConfirmDeletedItem();
                    AlertDialog deleteHistoryDlg = newAskOption(yesHandler);
                    deleteHistoryDlg.show();
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Receives the dialog's answer; on CONFIRM it deletes finished records in the repository off
     * the main thread, then prunes the same statuses from the visible list.
     */
    private class ConfirmDeletedItem extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CONFIRM) {
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                            // The repository is called with a start time of 0L; the list below is
                            // then brought into line by status rather than reloaded.
                            downloadingFileRepository.deleteDownloadedFromTime(0L);
                            // refresh
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        // The index is stepped back after each removal because
                                        // later items shift down by one; for [downloaded,
                                        // downloading, failed], i=0 removes the first entry and is
                                        // retried at 0, keeps downloading, then at i=1 removes
                                        // failed.
                                        for(int i = 0; i < dataList.size(); i++) {
                                            DownloadingFile downloadingFile = dataList.get(i);
                                            if (downloadingFile.getStatus().equals(DownloadStatus.downloaded.name())
                                                    || downloadingFile.getStatus().equals(DownloadStatus.failed.name())
                                                    || downloadingFile.getStatus().equals(DownloadStatus.cancelled.name())) {
                                                dataList.remove(downloadingFile);
                                                i--;
                                            }
                                        }
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        // Passing true shows the no-data text if every entry was
                                        // removed.
                                        showResult(true);
                                    } catch (Exception e) {
                                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                });
                thread.start();
            }
        }
    }

    /**
     * Builds, but does not show, a confirm dialog with localized text taken through the main
     * activity's instance; each button sends its code to the given handler and then dismisses the
     * dialog.
     */
    private AlertDialog newAskOption(Handler handler) {
        final String askForDeleteDownloadFileHistory = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_download_file_history");
        final String askForDeleteDownloadFileHistoryYes = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        final String askForDeleteDownloadFileHistoryNo = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");
        AlertDialog askDialog = new MyAlertDialog(activity);
        askDialog.setMessage(askForDeleteDownloadFileHistory);
        askDialog.setButton(AlertDialog.BUTTON_POSITIVE, askForDeleteDownloadFileHistoryYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(CONFIRM);
                dialog.dismiss();
            }
        });
        askDialog.setButton(AlertDialog.BUTTON_NEGATIVE, askForDeleteDownloadFileHistoryNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(CANCEL);
                dialog.dismiss();
            }
        });
        return askDialog;
    }

    private void checkMoveToTop(Activity activity) {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The smooth scroll starts 50 ms after the click.
                new Handler().postDelayed(() -> {
                    try {
                        // SNAP_TO_START lines item 0 up with the top edge of the list instead of
                        // stopping as soon as it becomes visible.
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(activity) {
                            @Override
                            protected int getVerticalSnapPreference() {
                                return LinearSmoothScroller.SNAP_TO_START;
                            }
                        };
                        smoothScroller.setTargetPosition(0);
                        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }, 50);
            }
        });
    }

    /**
     * With an empty list the results and the clear-history control are hidden; otherwise they are
     * shown and the adapter is refreshed. The no-data text is only changed when showNoDataMessage
     * is true, so calls with false leave it as it was.
     */
    private void showResult(boolean showNoDataMessage) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            layoutClearHistory.setVisibility(View.GONE);
            if (showNoDataMessage) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the recycled view pool makes every row bind a fresh view holder instead of
            // reusing a cached one.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            layoutClearHistory.setVisibility(View.VISIBLE);
            if (showNoDataMessage) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        recyclerView = (RecyclerView) activity.findViewById(R.id.recyclerView);

        // Flexbox with wrapping lets the items flow into rows and break onto the next line when a
        // row is full.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this.activity);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerView.setLayoutManager(flexboxLayoutManager);

        recyclerViewAdapter = new DownloadingFileAdapter(this.activity, this.activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the main thread, so the progress bar and the loading flag are reset there; it
        // is signalled from a finally block, so a failed load still allows the next one.
        Handler loadMoreHandler = new Handler() {
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once nothing remains below, so a scroll-state
                // change at the bottom requests another page unless one is still loading.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {  // scrolled to BOTTOM of the list
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                                // The page is incremented on the worker thread before the call;
                                // after a fresh fetch set it to 0, successive bottom scrolls
                                // request pages 1, 2, 3 and so on.
                                Page<RealmDownloadingFile> pageInfo = downloadingFileRepository.getAll(++page, Const.PAGE_SIZE_20);
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Rows already in the list are skipped by addDataItem, and
                                        // showResult(false) leaves the no-data text untouched.
                                        addDataItem(pageInfo.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    };
                    thread.start();
                }
                // Posted on every scroll-state change, not only at the bottom, so the move-to-top
                // button is re-evaluated whenever scrolling starts or stops.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception error) {
            Log.w("MANGO", "Unexpected error: " + error.getMessage(), error);
        }
    }

    /**
     * Returns null when the device has no active network.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save the Scroll Position of the List:
        try {
            if (recyclerViewLayoutManager != null) {
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once when items are already loaded,
        // so coming back to the screen keeps the pages and position already shown.
        this.fetchDataList();
    }

    /**
     * Loads page 0 on a worker thread and fills the list on the main thread; the progress bar is
     * hidden in finally, so it also goes away after a failure.
     */
    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        this.progressDialog = new MySpotsDialog(activity, R.style.Custom);

        progressSearchResult.setVisibility(View.VISIBLE);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                        // With no active network an error dialog is shown; the records are
                        // stored on the device, so they are loaded all the same.
                        if (getNetwork(activity) == null) {
                            progressDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    AppDialog.showDialog(activity, "title_error_no_internet");
                                }
                            });
                        }
                        // Restarts paging so that later bottom-scroll loads continue from this
                        // first page.
                        page = 0;

                        DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                        Page<RealmDownloadingFile> pageInfo = downloadingFileRepository.getAll(page, Const.PAGE_SIZE_20);

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                addDataItem(pageInfo.getRows(), false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });

                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        thread.start();
    }

    /**
     * Skips the item when the list is null or already holds an equal item, so a reloaded page does
     * not add duplicates; true inserts at index 0, false appends. Every caller shown here passes
     * false.
     */
    private void addDataItem(DownloadingFile dataItem, boolean isAddToTopOfList) {
        if (dataList == null || dataList.contains(dataItem)) {
            return;
        }
        if (isAddToTopOfList) {
            dataList.add(0, dataItem); // add to top of list
        } else {
            dataList.add(dataItem); // add to end of list
        }
    }

    /**
     * Converts each stored record to a DownloadingFile and adds it through the single-item
     * overload, keeping the duplicate check and the given position.
     */
    private void addDataItem(List<RealmDownloadingFile> dataItems, boolean isAddToTopOfList) {
        for (RealmDownloadingFile realmDownloadingFile : dataItems) {
            addDataItem(DownloadingFile.fromRealm(realmDownloadingFile), isAddToTopOfList);
        }
    }

    /**
     * Posts the visibility change to the main thread because it is called from a worker thread's
     * finally block.
     */
    private void hideProgressBar(ProgressBar progress) {
        try {
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            // ignored
        }
    }

    private void loadAds(Activity activity) {

        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        if (SubscriptionPlanService.hasRegistered()) {
            LinearLayout layout = (LinearLayout) activity.findViewById(R.id.layoutAdViewContainerBottom);
            layout.setVisibility(View.GONE);
        } else {
            FrameLayout bannerAdViewContainerBottom = (FrameLayout) activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this, bannerAdViewContainerBottom, R.string.mango_book_related_bottom);
            bannerAdsInstance.setup();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means events are only delivered while the
        // screen is visible.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Only re-evaluates visibility through showResult; the list itself is not changed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteDownloadingFileEvent event) {
        try {
            // Refresh list
            showResult(true);
        } catch (Exception error) {
            Log.w("MANGO", "Unexpected error: " + error.getMessage(), error);
        }
    }

    /**
     * Reads the changed record by id on the main thread and copies its status, note and download
     * size into every loaded item with the same id, redrawing only those rows. Ids that are not in
     * the loaded pages are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateDownloadingFileEvent event) {
        try {
            DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
            RealmDownloadingFile realmDownloadingFile = downloadingFileRepository.getOne(event.getId());
            DownloadingFile eventItem = DownloadingFile.fromRealm(realmDownloadingFile);
            for (int i = 0; i < dataList.size(); i++) {
                DownloadingFile downloadingFile = dataList.get(i);
                if (downloadingFile.getId().equals(event.getId())) {
                    downloadingFile.setStatus(eventItem.getStatus());
                    downloadingFile.setNote(eventItem.getNote());
                    downloadingFile.setDownloadSize(eventItem.getDownloadSize());
                    recyclerViewAdapter.notifyItemChanged(i);
                }
            }
        } catch (Exception error) {
            Log.w("MANGO", "Unexpected error: " + error.getMessage(), error);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent onScrollAtEndEvent) {
        try {
            // canScrollVertically(-1) is false once nothing remains above, so the button is hidden
            // at the top and shown anywhere below it.
            if (!recyclerView.canScrollVertically(-1)) { // scrolled to TOP of the list
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception error) {
            Log.w("MANGO", "Unexpected error: " + error.getMessage(), error);
        }
    }
}
