/*
 * Shows a single-column list of ExtendBookConfig rows fetched in pages from the TAMARIND_FIREBASE
 * search service, with a close button, an optional bottom banner and a move-to-top button.
 * onCreate wires the views and the scroll listener. onResume then runs fetchDataList, which on a
 * background thread takes rows from a one-hour cache or from the service's first page and hands
 * them to the UI thread. Reaching the bottom of the list starts a load-more thread that asks for
 * the next page, using the page counter, minWeight and lastDocument cursor it shares with the
 * initial fetch. Every scroll-state change posts an OnScrollAtEndEvent, which this activity
 * handles on the main thread between onStart and onStop to show or hide the move-to-top button.
 */
package com.nortazo.mango;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.model.ExtendBookConfig;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.event.OnScrollAtEndEvent;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.mango.ui.activity.extend.listview.ExtendBookAdapter;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 延展閱讀
 */
public class ExtendBookActivity extends NoInternetBarActivity {
    private FloatingActionButton btnMoveToTop;
    private ProgressBar progressSearchResult;
    private LinearLayout layoutSearchResult;
    private RecyclerView recyclerView;
    private TextView txtNoData;
    private ProgressBar progressLoadMore;

    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private ExtendBookAdapter recyclerViewAdapter;
    private Parcelable recyclerViewState;
    private BookRelatedViewModel viewModel;

    /**
     * Set to this in onCreate before init runs, so listeners and worker threads use it to reach
     * views and runOnUiThread.
     */
    private Activity activity;
    private View root;
    private FloatingActionButton btnClose;
    private AlertDialog progressDialog;
    /**
     * Paging cursor passed to every search; it is replaced only when a search returns at least one
     * row, so an empty page keeps the previous cursor.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Backing list handed to the adapter; rows only enter it through addDataItem, which skips
     * duplicates, and fetchDataList does nothing while this list holds any row.
     */
    private List<ExtendBookConfig> dataList = new ArrayList<>();
    /**
     * Chosen once per activity instance; with integer division it lies in [0,
     * Const.MAX_EXTEND_CONFIG_SIZE / 2), and the same value goes to every search this screen
     * makes.
     */
    private int minWeight = new Random().nextInt(Const.MAX_EXTEND_CONFIG_SIZE / 2);
    /**
     * Page number sent to the search; the initial fetch resets it to 1 and each load-more
     * pre-increments it, so the first load-more asks for page 2.
     */
    private int page = 1;
    /**
     * True while a load-more thread runs. Only read and written on the UI thread.
     */
    private boolean isLoadingMore = false;
    public String lastCacheCoverUrl = null;
    private Gson gson = new Gson();
    private TextView txtTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隱藏上方Action Bar
        getSupportActionBar().hide();

        // The layout must be set before init, because init looks up every view by id in it.
        setContentView(R.layout.activity_book_extend);
        setCheckBookQuickView(true);
        activity = ExtendBookActivity.this;
        Bundle b = getIntent().getExtras();
        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);
        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        // Must run before showResult, which uses the adapter and recycler view created here.
        initDataList(activity);
        showResult(false);
        checkMoveToTopBtn();
        doOnChangeHomeCover();
    }

    /**
     * Syncs the list container with dataList: an empty list hides it, and a non-empty list is
     * pushed to the adapter and shown. The flag only gates the no-data text, and only
     * fetchDataList passes true, so init and load-more never show or hide that text.
     */
    private void showResult(boolean isListNetworkZIP) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isListNetworkZIP) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Emptying the recycled view pool before a full rebind means no previously recycled
            // row holders are reused for the new data.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);
            if (isListNetworkZIP) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        /** data list init start */
        recyclerView = activity.findViewById(R.id.recyclerView);
        //使用GridLayoutManager，需要帶入一個參數表示spanCount，即欄位數量，這邊指定為1
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);
        //RecyclerView.Adapter
        recyclerViewAdapter = new ExtendBookAdapter(ExtendBookActivity.this, activity, dataList);
        //設定Adapter給RecyclerView
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // Created on the UI thread during onCreate, so handleMessage runs on the main looper; the
        // load-more worker messages it to clear isLoadingMore and hide the spinner without
        // touching views from the background thread.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };
        //recyclerView監聽scroll event
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);
                // False once the list cannot scroll further down, which includes a list shorter
                // than the screen. This fires on every scroll-state change, but a new load only
                // starts once the previous one has finished. Rows already present are skipped by
                // addDataItem.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    // Set before the worker starts so that scroll-state changes during the fetch
                    // cannot start a second load.
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            Page<ExtendBookConfig> tmp = null;
                            try {
                                // page is pre-incremented on the worker thread before the request,
                                // so it advances even if the search throws.
                                tmp = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).
                                        searchExtendBookConfig(++page, Const.PAGE_SIZE_5, minWeight, lastDocument);
                                final List<ExtendBookConfig> rows = tmp.getRows();

                                if (tmp.getRows().size() > 0) {
                                    lastDocument = tmp.getLast();
                                }
                                // An empty result posts nothing to the UI and leaves the list
                                // unchanged; the finally block still clears the loading flag.
                                if (!CollectionUtils.isEmpty(tmp.getRows())) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            addDataItem(dataList, rows, false);
                                            recyclerViewAdapter.notifyDataSetChanged();
                                            showResult(false);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Runs on every exit from the try, whether success, empty result
                                // or exception, so the next bottom-of-list scroll can load again.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    };
                    thread.start();
                }
                //button顯示判斷
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            // Only onPause fills recyclerViewState, so on a first creation it is null and nothing
            // is restored.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }


    private void checkMoveToTopBtn() {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Jumps to the first row, then hides the button 2000 ms later on the main
                    // looper; later scroll events can still show it again through onMessageEvent.
                    recyclerView.scrollToPosition(0);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                btnMoveToTop.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }, 2000);

                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Returns null when there is no active network, and fetchDataList treats that as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                // This saved state is the only source initDataList restores the scroll position
                // from.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, but fetchDataList returns at once when dataList already holds
        // rows, so coming back to this screen keeps the loaded list.
        fetchDataList();
    }

    private void fetchDataList() {
        // An empty list is the only case that triggers the initial load.
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new MySpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo info = getNetwork(activity);
                    // Offline: the error dialog is shown through runOnUiThread, and nothing is
                    // fetched or cached.
                    if (info == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // Reset so that the initial fetch asks for page 1 and load-more goes on
                        // from 2.
                        page = 1;
                        //cache data
                        Page<ExtendBookConfig> tmp = BookCacheService.getInstance().
                                loadCacheData(MainActivity.mainActivityInstance, "LAST_DATA_EXTEND_BOOK_CONFIG",
                                        Const._1_HOUR, new TypeToken<List<ExtendBookConfig>>() {
                                        });
                        // The cache lookup above passes Const._1_HOUR as its age limit, and a null
                        // result counts as a miss: the service is then searched for page 1 and its
                        // rows are saved under the same key. A cache hit leaves lastDocument as it
                        // was.
                        if (tmp == null) {
                            tmp = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).
                                    searchExtendBookConfig(page, Const.PAGE_SIZE_5, minWeight, lastDocument);
                            if (tmp.getRows().size() > 0) {
                                lastDocument = tmp.getLast();
                            }
                            BookCacheService.getInstance().saveCacheData(MainActivity.mainActivityInstance, "LAST_DATA_EXTEND_BOOK_CONFIG", tmp.getRows());
                        }
                        // Copied to a final local so the UI runnable can read it; showResult(true)
                        // lets an empty result show the no-data text.
                        final List<ExtendBookConfig> rows = tmp.getRows();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(dataList, rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    // Even after a failure, showResult(true) runs, so an empty list shows the
                    // no-data text.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResult(true);
                        }
                    });
                } finally {
                    // Runs on every path, including the offline one, so both the dialog and the
                    // search spinner are dismissed; hideProgressBar posts the view change to the
                    // UI thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        thread.start();
    }

    /**
     * Adds one row unless dataList is null or already contains an equal row, checked with
     * contains, which uses the element's equals and scans the list linearly. addFirst puts the row
     * at index 0 instead of the end.
     */
    private void addDataItem(List<ExtendBookConfig> dataList, ExtendBookConfig tmp, boolean addFirst) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(tmp)) {
            return;
        }
        if (addFirst) {
            dataList.add(0, tmp);
        } else {
            dataList.add(tmp);
        }
    }

    /**
     * Applies the single-row rule to each row in order; with addFirst true the batch ends up
     * reversed, so adding [a, b] to [x] gives [b, a, x].
     */
    private void addDataItem(List<ExtendBookConfig> dataList, List<ExtendBookConfig> tmpList, boolean addFirst) {
        for (ExtendBookConfig next : tmpList) {
            addDataItem(dataList, next, addFirst);
        }
    }

    /**
     * Called from worker threads, so the visibility change is posted to the UI thread; any
     * exception thrown while posting is swallowed.
     */
    private void hideProgressBar(ProgressBar progressBar) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {

        }
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adLayout = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(this, adLayout, R.string.mango_book_related_bottom).setup();
        } else {
            LinearLayout mLayoutBanner = activity.findViewById(R.id.layoutAdViewContainerBottom);
            mLayoutBanner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        // The subscription lasts from onStart to onStop, so scroll events only update the button
        // while the activity is visible.
        super.onStart();
        // Register the EventBus
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregister the EventBus
        EventBusUtils.unregister(this);
    }

    /**
     * Runs on the main thread; canScrollVertically(-1) is false only at the very top, so the
     * button hides there and shows anywhere below.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            if (!recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
