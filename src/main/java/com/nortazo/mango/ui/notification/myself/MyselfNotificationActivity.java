/*
 * Shows a scrolling list of notifications addressed to the Firebase user id and/or an id derived
 * from the stored FCM token, fetched from the TAMARIND_FIREBASE search service. onResume starts
 * the first load only while the list is empty; reaching the bottom of the list loads the next page
 * using the page counter and the lastDocument cursor; a swipe refresh re-queries the first page
 * and puts unseen rows at the top. Every fetch runs on a plain background thread and hands its
 * rows back to the main thread, where addDataItem merges them into the shared dataList and skips
 * duplicates. The activity listens for logout and scroll events only between onStart and onStop.
 */
package com.nortazo.mango.ui.notification.myself;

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
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.mango.Const;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Notification;
import com.nortazo.mango.model.NotificationTypeEnum;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.event.OnLogoutSuccessEvent;
import com.nortazo.mango.model.event.OnScrollAtEndEvent;
import com.nortazo.mango.repository.StateRepository;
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
import com.nortazo.mango.utils.DataUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OnRefreshListener so that swipeLayout calls onRefresh when the user pulls down.
 */
public class MyselfNotificationActivity extends NoInternetBarActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TITLE = "title";
    public static final String TOKEN_AS_USER_ID_PREFIX = "USER_ID_TOKEN_";
    /**
     * Layout manager state captured in onPause and read back in initDataList.
     */
    private Parcelable recyclerViewState;
    private TextView txtNoData;
    private FloatingActionButton btnMoveToTop;
    private TextView txtTitle;
    private LinearLayout layoutClose;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private AlertDialog progressDialog;
    /**
     * Page index sent with each search: first load and logout set it to 0, and each load-more
     * increments it before the query.
     */
    private int page = 0;
    /**
     * Set on the main thread before a load-more thread starts and cleared by handlerFetchDataDone,
     * so only one load-more runs at a time.
     */
    private boolean isLoadingMore = false;
    /**
     * Cursor from the last non-empty page, passed to the search so the next page starts after it;
     * logout sets it back to null.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Shared with the adapter; every change to it happens on the main thread, through
     * runOnUiThread, a main-thread Handler or a MAIN-mode event.
     */
    private List<Notification> dataList = new ArrayList<>();
    public String lastCacheCoverUrl = null;
    private View root;
    private Activity activity;
    private NotificationAdapter recyclerViewAdapter;
    private Gson gson = new Gson();
    private String title;
    private BookRelatedViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        setContentView(R.layout.activity_notification);
        activity = this;
        Bundle bundle = getIntent().getExtras();
        // The title extra is read before init so txtTitle can show it there; without the key,
        // title stays null.
        if (bundle.containsKey(TITLE)) {
            title = bundle.getString(TITLE);
        }
        init(activity);
    }

    private void init(Activity activity) {
        // Ads are set up before the list views are looked up.
        loadAds(activity);
        layoutSearchResult = (LinearLayout) activity.findViewById(R.id.layoutSearchResult);
        progressSearchResult = (ProgressBar) activity.findViewById(R.id.progressSearchResult);
        txtNoData = (TextView) activity.findViewById(R.id.txtNoData);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        swipeLayout = ((SwipeRefreshLayout) activity.findViewById(R.id.swipeLayout));
        swipeLayout.setOnRefreshListener(this);
        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);
        layoutClose = activity.findViewById(R.id.layoutClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });
        txtTitle.setText(title);
        initDataList(activity);
        // With the list still empty this hides the result layout but keeps the no-data text hidden
        // until the first fetch has answered.
        showResult(false);
        checkMoveToTop(activity);
        doOnChangeHomeCover();
    }

    /**
     * Wires the move-to-top button: a click posts a smooth scroll to position 0 after 50 ms, and
     * SNAP_TO_START lines the first row up with the top edge instead of just bringing it into
     * view. Errors from the scroll are logged, not thrown.
     */
    private void checkMoveToTop(Activity activity) {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    try {
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(activity) {
                            @Override protected int getVerticalSnapPreference() {
                                return LinearSmoothScroller.SNAP_TO_START;
                            }
                        };
                        smoothScroller.setTargetPosition(0);
                        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }, 50L
                );
            }
        });
    }

    /**
     * With no rows, hides the result layout and shows the no-data text only when showNoData is
     * true; otherwise it rebinds dataList to the adapter and shows the list.
     */
    private void showResult(boolean showNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(this.dataList);
            // Clearing the pool makes the adapter build fresh view holders instead of reusing old
            // ones for the rebound data.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            // Only the first load passes true to switch the no-data message on; any load that
            // brings rows switches it off.
            txtNoData.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up a one-column grid over dataList and a scroll listener that pages in more rows
     * whenever the list can no longer scroll down.
     */
    private void initDataList(Activity activity) {
        recyclerView = (RecyclerView) activity.findViewById(R.id.recyclerView);
        NoCrashGridLayoutManager gridLayoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerViewAdapter = new NotificationAdapter(this.activity, this.dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // Created on the main thread during onCreate, so handleMessage runs there; the load-more
        // thread signals it from finally, so the spinner and flag reset even when the fetch
        // throws.
        Handler handlerFetchDataDone = new Handler() {
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false at the bottom, and also when the rows do not
                // fill the screen; isLoadingMore stops a second scroll event from starting a
                // parallel fetch.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    Thread thread = new Thread() {
                        public void run() {
                            try {
                                // Up to two ids: the signed-in user's uid and, if a token is
                                // stored, the id derived from it; with neither, no query is made.
                                List<String> userIds = new ArrayList<>();
                                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                    userIds.add(FirebaseAuth.getInstance().getUid());
                                }
                                StateRepository repository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                if (repository.isExists("LAST_FCM_TOKEN")) {
                                    String token = repository.getValueById("LAST_FCM_TOKEN");
                                    userIds.add(userIdFromToken(token));
                                }
                                Page<Notification> result;
                                if (CollectionUtils.isEmpty(userIds)) {
                                    result = new Page<Notification>(0, Const.PAGE_SIZE_10);
                                    result.setRows(new ArrayList<>());
                                } else {
                                    int pageSize = getPageSize();
                                    // Pre-increment: after the first load used page 0, the first
                                    // load-more asks for page 1, then 2, and so on. The cursor
                                    // moves only on a non-empty page, so an empty result keeps the
                                    // old cursor while page still advances.
                                    result = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchNotification(NotificationTypeEnum.user, userIds, ++page, pageSize, lastDocument);
                                    if (result.getRows().size() > 0) {
                                        lastDocument = result.getLast();
                                    }
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Appends at the end; rows already in dataList are
                                        // skipped.
                                        addDataItem(result.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                handlerFetchDataDone.sendEmptyMessage(0);
                            }
                        }
                    };
                    thread.start();
                }
                // Posted on every scroll state change, whether or not a load started, so the
                // move-to-top button tracks the scroll position.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });
        try {
            // Restores the saved scroll position only when a state was captured earlier.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * A null result from getActiveNetworkInfo is taken as offline by fetchDataList.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                // Saves the scroll position so initDataList can restore it.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once when rows are already shown, so
        // coming back to the screen does not reload.
        fetchDataList();
    }

    private void fetchDataList() {
        // A non-empty list means the first page is already loaded; load-more and refresh add to it
        // from here.
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }
        progressDialog = new MySpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        Thread thread = new Thread() {
            public void run() {
                try {
                    // Offline: shows the no-internet dialog on the main thread and makes no query;
                    // the finally block still hides the spinner.
                    if (getNetwork(activity) == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // The first load always asks for page 0, so later load-more calls continue
                        // from 1.
                        page = 0;
                        List<String> userIds = new ArrayList<>();
                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                            userIds.add(FirebaseAuth.getInstance().getUid());
                        }
                        StateRepository repository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        if (repository.isExists("LAST_FCM_TOKEN")) {
                            String token = repository.getValueById("LAST_FCM_TOKEN");
                            userIds.add(userIdFromToken(token));
                        }
                        Page<Notification> result;
                        if (CollectionUtils.isEmpty(userIds)) {
                            result = new Page<Notification>(0, Const.PAGE_SIZE_10);
                            result.setRows(new ArrayList<>());
                        } else {
                            int pageSize = getPageSize();
                            result = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchNotification(NotificationTypeEnum.user, userIds, page, pageSize, lastDocument);
                            if (result.getRows().size() > 0) {
                                lastDocument = result.getLast();
                            }
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(result.getRows(), false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // Only this first-page path passes true, so an empty first result
                                // shows the no-data text.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs after either branch and after an exception; hideProgressBar posts to
                    // the main thread because this is the worker thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        thread.start();
    }

    /**
     * Pulls the first page again with a null cursor and leaves page and lastDocument alone, so
     * load-more keeps going from where it was.
     */
    @Override
    public void onRefresh() {
        // Main-thread handler: what 0 carries rows to insert, 1 means nothing new or a failure;
        // the refresh spinner stops in both cases.
        Handler fetchNewsDone = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<Notification> rows = (List<Notification>) msg.obj;
                        // Walks the rows backwards and inserts each at index 0 so they keep the
                        // server order at the top: for new rows A, B, C, C goes in first, then B,
                        // then A, giving A, B, C, followed by the old rows.
                        for (int i = rows.size() - 1; i >= 0; i--) {
                            addDataItem(rows.get(i), true);
                        }
                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult(false);
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    swipeLayout.setRefreshing(false);
                }
            }
        };
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> userIds = new ArrayList<>();
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        userIds.add(FirebaseAuth.getInstance().getUid());
                    }
                    StateRepository repository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    if (repository.isExists("LAST_FCM_TOKEN")) {
                        String token = repository.getValueById("LAST_FCM_TOKEN");
                        userIds.add(userIdFromToken(token));
                    }
                    Page<Notification> result;
                    if (CollectionUtils.isEmpty(userIds)) {
                        result = new Page<Notification>(0, Const.PAGE_SIZE_10);
                        result.setRows(new ArrayList<>());
                    } else {
                        int pageSize = getPageSize();
                        // Page 0 and a null cursor always ask for the newest rows, whatever has
                        // been loaded so far.
                        result = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchNotification(NotificationTypeEnum.user, userIds, 0, pageSize, null);
                    }
                    Message msg = new Message();
                    // An empty page is sent as what 1, so the handler skips the insert.
                    msg.what = (result.getRows().size() > 0) ? 0 : 1;
                    msg.obj = result.getRows();
                    fetchNewsDone.sendMessage(msg);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    // On failure only the spinner is stopped; the list stays as it was.
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        });
        thread.start();
    }

    /**
     * Duplicates are found with List.contains, which compares items with Notification.equals; an
     * item already present keeps its place.
     */
    private void addDataItem(Notification item, boolean isAtTopPosition) {
        if (this.dataList == null || this.dataList.contains(item)) {
            return;
        }
        if (isAtTopPosition) {
            this.dataList.add(0, item);
        } else {
            this.dataList.add(item);
        }
    }

    /**
     * Adds in list order; with isAtTopPosition true each item goes to index 0, which reverses the
     * list, so onRefresh iterates backwards instead.
     */
    private void addDataItem(List<Notification> items, boolean isAtTopPosition) {
        for (Notification item : items) {
            addDataItem(item, isAtTopPosition);
        }
    }

    /**
     * Can be called from a worker thread because the visibility change is posted to the main
     * thread.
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

    /**
     * Every path returns Const.PAGE_SIZE_10: tablet, phone, or a failed lookup of the isTablet
     * resource.
     */
    private int getPageSize() {
        try {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            if (isTablet) {
                return Const.PAGE_SIZE_10;
            } else {
                return Const.PAGE_SIZE_10;
            }

        } catch (Exception e) {
        }
        return Const.PAGE_SIZE_10;
    }

    // Builds a pseudo user id from the FCM token so notifications can be matched without a signed-in user
    private String userIdFromToken(String token){
        // Puts TOKEN_AS_USER_ID_PREFIX in front of the DataUtils.MD5Hash value of the token.
        return TOKEN_AS_USER_ID_PREFIX + DataUtils.MD5Hash(token);
    }

    /**
     * Runs on the main thread; it resets only after a non-empty page has set lastDocument.
     * Emptying dataList lets the next onResume run a fresh first load.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        if (lastDocument != null) {
            dataList.clear();
            lastDocument = null;
            page = 0;
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    private void loadAds(Activity activity) {
        boolean isFilterCopyright = ConfigCacheService.isFilterCopyright(AppUtils.getVersion());
        if(isFilterCopyright){
            return;
        }
        boolean isHasRegistered = SubscriptionPlanService.hasRegistered();
        if (!isHasRegistered) {
            FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance instance = new BannerAdsInstance(this, adViewContainerBottom,
                    R.string.mango_book_related_bottom);
            instance.setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so logout and scroll events reach this
        // screen only while it is visible.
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
