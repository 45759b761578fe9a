/*
 * Shows a paged list of system-type notifications in a one-column RecyclerView and keeps it filled
 * from background threads. On resume, an empty list triggers fetchDataList, which tries a cached
 * first page and falls back to the notification search service, then adds the rows on the UI
 * thread. Scrolling to the bottom fetches later pages using the page counter and the lastDocument
 * cursor, and pull-to-refresh fetches page 0 and prepends rows not already shown. All three paths
 * feed the shared dataList through addDataItem, which skips items already contained, and
 * showResult switches between the list and the empty state. Between onStart and onStop the
 * activity is on the event bus, where a logout event clears the list and a scroll event toggles
 * the move-to-top button.
 */
package com.nortazo.mango.ui.notification.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.mango.Const;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Notification;
import com.nortazo.mango.model.NotificationTypeEnum;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.event.OnLogoutSuccessEvent;
import com.nortazo.mango.model.event.OnScrollAtEndEvent;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.notification.listview.NotificationAdapter;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own swipe refresh listener; the paging fields below are written from background
 * fetch threads as well as from the UI thread.
 */
public class SystemNotificationActivity extends NoInternetBarActivity implements SwipeRefreshLayout.OnRefreshListener {

    private View root;
    private AlertDialog progressDialog;
    private SwipeRefreshLayout swipeLayout;

    private Activity activity;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private TextView txtNoData;

    /**
     * Index of the last page requested: fetchDataList resets it to 0 and each load-more fetch
     * pre-increments it, so the first scroll fetch asks for page 1, the next for page 2.
     */
    private int page = 0;
    /**
     * Set true when a load-more thread starts and cleared by the handler's message when it ends,
     * so at most one load-more fetch runs at a time.
     */
    private boolean loadingMore = false;
    /**
     * Snapshot of the last row of the latest non-empty page, passed to the service so the next
     * page continues after it; null means no cursor has been taken yet.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * The same list object is handed to the adapter here and in showResult, so every addDataItem
     * call changes what the adapter shows after the next notify.
     */
    private List<Notification> dataList = new ArrayList<>();

    //RECYCLER PROPERTIES
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private NotificationAdapter recyclerViewAdapter;
    /**
     * Captured in onPause and applied in initDataList when non-null.
     */
    private Parcelable recyclerViewState;

    private BookRelatedViewModel viewModel;
    private FloatingActionButton btnMoveToTop;

    public String lastCacheCoverUrl = null;
    private Gson gson = new Gson();
    private String title;

    private LinearLayout layoutClose;
    private TextView txtTitle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide(); // hide the title bar

        setContentView(R.layout.activity_notification);

        this.activity = this;

        // The title extra is optional; without it title stays null and txtTitle shows no text.
        Bundle b = getIntent().getExtras();
        if (b.containsKey("title")) {
            this.title = b.getString("title");
        }

        init(activity);
    }

    /**
     * initDataList has to run before showResult and before any fetch, because they use
     * recyclerView and recyclerViewAdapter, which it creates.
     */
    private void init(Activity activity) {
        loadAds(activity);

        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        swipeLayout = activity.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);
        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);

        layoutClose = activity.findViewById(R.id.layoutClose);
        txtTitle  = activity.findViewById(R.id.txtTitle);

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        txtTitle.setText(title);

        initDataList(activity);
        showResult(false);
        checkMoveToTop(activity);

        doOnChangeHomeCover();
    }

    /**
     * The button scrolls to item 0 with SNAP_TO_START, aligning that item's top with the list's
     * top; the scroll is posted 50 ms later on a Handler made in onClick, so on the main looper,
     * and any failure is only logged.
     */
    private void checkMoveToTop(Activity activity) {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new Handler().postDelayed(() -> {
                    try {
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
                }, 50L);
            }
        });
    }

    /**
     * An empty list hides the results layout; a non-empty one is pushed to the adapter, the
     * recycled view pool is cleared so cached holders are not reused, and the layout is shown.
     * Only loading true, passed by the initial fetch, touches txtNoData, so a refresh or load-more
     * never changes the empty message.
     */
    private void showResult(boolean loading) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (loading) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (loading) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {

        recyclerView = activity.findViewById(R.id.recyclerView);
        // A grid with a span count of 1 places one item per row, like a vertical list.
        RecyclerView.LayoutManager mLayoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(mLayoutManager);

        recyclerViewAdapter = new NotificationAdapter(SystemNotificationActivity.this.activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Built on the main thread, so handleMessage runs there; the load-more thread's finally
        // block messages it, hiding the footer spinner and releasing loadingMore whether the fetch
        // succeeded or threw.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list is at its bottom. Every scroll
                // state change while there starts another background fetch, unless one is running.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // ++page runs before the call, so the counter advances even when
                                // the fetch throws.
                                Page<Notification> notificationPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchNotification(
                                        NotificationTypeEnum.system,
                                        null,
                                        ++page,
                                        getPageSize(),
                                        lastDocument);

                                // An empty page leaves the cursor unchanged, so the next scroll
                                // asks for rows after the same document again.
                                if (notificationPage.getRows().size() > 0) {
                                    lastDocument = notificationPage.getLast();
                                }

                                // Rows are appended on the UI thread; addDataItem skips rows
                                // already in the list, so a repeated page adds nothing.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(notificationPage.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });

                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            }
                            finally {
                                handler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
                // Posted on every scroll state change, not only at the bottom;
                // onMessageEvent(OnScrollAtEndEvent) uses it to show or hide the move-to-top
                // button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        // Failures while restoring the saved layout state are logged and the list keeps its
        // default position.
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the active network info; fetchDataList treats null as no connection.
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
                // SAVE RECYCLER LAYOUT STATE
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once while the list has items, so
        // data loads on the first resume or after a logout has emptied the list.
        fetchDataList();
    }

    private void fetchDataList() {

        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new MySpotsDialog(activity, R.style.Custom);
        // This spinner is hidden by hideProgressBar in the thread's finally block, on every path
        // including no network and errors.
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {

            @Override
            public void run() {
                try {
                    // Checked on the background thread; with no active network the no-internet
                    // dialog is shown on the UI thread and nothing is loaded.
                    if (getNetwork(activity) == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // Restarts paging so that the next load-more fetch asks for page 1.
                        page = 0;

                        Page<Notification> notificationPage = null;
                        // The key joins a fixed prefix with the enum constant's name, giving
                        // LAST_NOTIFICATION_DATA_system.
                        String key = "LAST_NOTIFICATION_DATA_" + NotificationTypeEnum.system.name();

                        // A non-null cached page is used as is, skipping the network call, the
                        // cursor update and the cache write below.
                        notificationPage = BookCacheService.getInstance().loadCacheData(activity, key, Const._15_MINUTES, new TypeToken<List<Notification>>() {});

                        if (notificationPage == null) {

                            // Fetches page 0 when the cache returned nothing, then stores its rows
                            // under the same key for the next load.
                            notificationPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchNotification(
                                    NotificationTypeEnum.system,
                                    null,
                                    page,
                                    getPageSize(),
                                    lastDocument);

                            if (notificationPage.getRows().size() > 0) {
                                lastDocument = notificationPage.getLast();
                            }

                            BookCacheService.getInstance().saveCacheData(activity, key, notificationPage.getRows());
                        }

                        // A second, never reassigned local is needed because the anonymous
                        // Runnable can only capture effectively final variables, and
                        // notificationPage is assigned twice above.
                        final Page<Notification> loadedPage = notificationPage;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(loadedPage.getRows(), false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // Of all the callers, only this one passes true, so only the
                                // initial load shows txtNoData when no rows arrived or hides it
                                // when some did.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();


    }

    /**
     * Fetches page 0 with no cursor and places each row not already shown at the top of the list.
     */
    @Override
    public void onRefresh() {
        // Created on the UI thread, so handleMessage runs there; what 0 carries the rows, while
        // what 1 means an empty page or a failure and only stops the refresh spinner.
        final Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<Notification> dataList = (List) msg.obj;
                        // Walking from last to first while inserting at index 0 keeps the page
                        // order: for rows A, B, C the inserts go C, then B, then A, leaving A, B,
                        // C on top; a row already present, say B, is skipped, leaving A, C.
                        for (int i = dataList.size() - 1; i >= 0; i--) {
                            Notification item = dataList.get(i);
                            addDataItem(item, true);
                        }
                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult(false);
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs for both message kinds and after an exception, so the spinner never
                    // stays on.
                    swipeLayout.setRefreshing(false);
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Page<Notification> notificationPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchNotification(
                            NotificationTypeEnum.system,
                            null,
                            0,
                            getPageSize(),
                            null);
                    Message msg = new Message();
                    // 0 only for a non-empty page; an empty one becomes 1 and changes nothing in
                    // the list.
                    msg.what = notificationPage.getRows().size() > 0 ? 0 : 1;
                    msg.obj = notificationPage.getRows();
                    fetchNewsDone.sendMessage(msg);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    // A failed fetch still sends a message so the handler turns the refresh
                    // spinner off.
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * Duplicates are found with List.contains, so Notification.equals decides which items match;
     * top true inserts at index 0, otherwise the item is appended. Each call scans the whole list,
     * so adding n items to a list of m costs about n times m comparisons.
     */
    private void addDataItem(Notification item, boolean top) {
        if (dataList == null) return;

        List<Notification> list = dataList;
        if (list.contains(item)) {
            return;
        }

        if (top) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }


    /**
     * The parameter shadows the dataList field; items are added one by one in iteration order,
     * each through the duplicate check above.
     */
    private void addDataItem(List<Notification> dataList, boolean top) {
        for (Notification item : dataList) {
            addDataItem(item, top);
        }
    }

    /**
     * Can be called from a background thread because the visibility change is posted to the UI
     * thread; errors while posting are ignored.
     */
    private void hideProgressBar(ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Every path returns Const.PAGE_SIZE_10, whether the isTablet resource is true, false or
     * cannot be read.
     */
    private int getPageSize() {
        try {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            if (isTablet) {
                return Const.PAGE_SIZE_10;
            }
        } catch (Exception e) {
            return Const.PAGE_SIZE_10;
        }
        return Const.PAGE_SIZE_10;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        // Clears the list and the cursor only once a cursor exists, which is after a network fetch
        // returned rows. The next onResume then runs fetchDataList again, since the list is empty.
        if (lastDocument != null) {
            dataList.clear();
            lastDocument = null;
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Nothing is set up when isFilterCopyright holds for the app version; otherwise users without
     * a registered plan get a bottom banner and the rest get the ad layout hidden.
     */
    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adContainer = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this, adContainer, R.string.mango_book_related_bottom);
            bannerAdsInstance.setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so both subscribers receive events only while
        // the activity is visible, and ThreadMode.MAIN delivers them on the UI thread.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            // canScrollVertically(-1) is false only at the very top, where the button is hidden;
            // anywhere lower it is shown.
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
