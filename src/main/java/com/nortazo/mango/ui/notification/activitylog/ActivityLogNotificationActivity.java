/*
 * Shows the signed-in user's activity log entries in a single-column list, filled by three paths:
 * an initial fetch on resume while the list is empty, a load-more when the list is scrolled to its
 * bottom, and a pull-to-refresh that puts the newest entries on top. Every path fetches on a
 * worker thread and then changes the shared dataList on the UI thread through addDataItem, which
 * drops duplicates. Scroll-state changes post an OnScrollAtEndEvent on the EventBus, and this
 * activity handles it to show or hide the move-to-top button. It receives events only between
 * onStart and onStop, and a logout event empties the list so the next resume fetches again.
 */
package com.nortazo.mango.ui.notification.activitylog;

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
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.event.OnLogoutSuccessEvent;
import com.nortazo.mango.model.event.OnScrollAtEndEvent;
import com.nortazo.mango.model.realtime.ActivityLog;
import com.nortazo.mango.service.ActivityLogService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.notification.activitylog.listview.ActivityLogAdapter;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.DataUtils;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.TooltipUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OnRefreshListener so the swipe layout set up in init calls onRefresh directly when
 * the user pulls down.
 */
public class ActivityLogNotificationActivity extends NoInternetBarActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Prefix that userIdFromToken joins to the MD5 hash of a token to build an id string.
     */
    public static final String TOKEN_AS_USER_ID_PREFIX = "USER_ID_TOKEN_";

    private Activity activity;
    private View root;

    private RecyclerView recyclerView;
    private ActivityLogAdapter recyclerViewAdapter;
    private Parcelable recyclerViewState;
    /**
     * Backing list handed to the adapter; it is changed only on the UI thread, through addDataItem
     * or the logout handler.
     */
    private List<ActivityLog> dataList = new ArrayList<>();

    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private BookRelatedViewModel viewModel;
    private ProgressBar progressLoadMore;
    /**
     * Guards load-more so only one load thread runs at a time; it is set before the thread starts
     * and cleared by loadMoreHandler after the thread ends, whether or not the fetch succeeded.
     */
    private boolean isLoadingMore = false;
    public String lastCacheCoverUrl = null;
    private Gson gson = new Gson();
    private AlertDialog progressDialog;
    private SwipeRefreshLayout swipeLayout;
    private FloatingActionButton btnMoveToTop;

    private LinearLayout layoutClose;
    private TextView txtTitle;

    private String title;
    private FloatingActionButton btnGuide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().hide();
        this.setContentView(R.layout.activity_notification);
        this.activity = this;
        // Runs before init, so the service's time state is reset before onResume starts the first
        // fetch.
        ActivityLogService.getInstance().resetTime();

        Bundle extras = this.getIntent().getExtras();
        // The title extra is optional; without it title stays null and the title view shows no
        // text.
        if (extras.containsKey("title")) {
            title = extras.getString("title");
        }
        init(activity);
    }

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
        txtTitle = activity.findViewById(R.id.txtTitle);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                ActivityLogNotificationActivity.this.finish();
            }
        });
        txtTitle.setText(title);

        // initDataList must run before showResult, because showResult uses recyclerViewAdapter
        // once the list has items.
        initDataList(activity);
        initHistoryHint(activity);
        // The list is still empty here, so this only hides the result layout; passing false leaves
        // txtNoData as the layout defines it.
        showResult(false);
        checkMoveToTop(activity);
        this.doOnChangeHomeCover();
    }

    private void checkMoveToTop(Activity activity) {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Waits 50 ms, then smooth-scrolls to item 0; SNAP_TO_START lines up the top of
                // that item with the top of the list.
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
                }, 50);
            }
        });

    }

    /**
     * Flag meaning the first fetch is done; only fetchDataList passes true, so txtNoData is shown
     * or hidden only after that first fetch, and later calls leave it alone.
     */
    private void showResult(boolean isFirstTimeFetchDone) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isFirstTimeFetchDone) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clears cached view holders so rows are bound again from scratch after the data set
            // changes.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (isFirstTimeFetchDone) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);
        // A span count of 1 gives a single column.
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerViewAdapter = new ActivityLogAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // Built on the UI thread during onCreate, so handleMessage runs there and can safely hide
        // the progress bar and clear isLoadingMore.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Runs on every scroll-state change while the list cannot scroll further down; a
                // load starts only when none is running. Duplicate entries are dropped by addDataItem.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The page only wraps the returned rows; the page size is not
                                // passed to the service.
                                Page<ActivityLog> page = new Page<>(0, Const.PAGE_SIZE_10);

                                if (UserService.getInstance().isSignedIn() == false) {
                                    page.setRows(new ArrayList<>());
                                } else {
                                    User user = UserService.getInstance().getCurrentUser();
                                    // Uses the service's lastTime field as the cursor for the next
                                    // batch.
                                    page.setRows(ActivityLogService.getInstance().getNextActivityLogs(user.getId(), ActivityLogService.getInstance().lastTime));
                                }

                                final List<ActivityLog> rows = page.getRows();
                                // The worker thread only fetches; adding rows and notifying the
                                // adapter happen on the UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(rows, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Sent in finally, so isLoadingMore is cleared even after an
                                // exception and a later scroll can try again.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
                // move button
                EventBusUtils.post(new OnScrollAtEndEvent(
                ));
            }
        });
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private NetworkInfo getNetwork(Activity activity) {
        // getActiveNetworkInfo gives null when there is no active network, which fetchDataList
        // treats as offline.
        ConnectivityManager cm = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                // Saves the list's scroll position in recyclerViewState.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, but fetchDataList returns at once unless the list is empty, as
        // on first show or after a logout.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new MySpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo networkInfo = ActivityLogNotificationActivity.this.getNetwork(activity);
                    // With no network only the error dialog is shown; the finally block still
                    // hides the loading spinner.
                    if (networkInfo == null) {
                        progressDialog.dismiss();
                        ActivityLogNotificationActivity.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(ActivityLogNotificationActivity.this.activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        Page<ActivityLog> page = new Page<>(0, Const.PAGE_SIZE_10);

                        if (UserService.getInstance().isSignedIn() == false) {
                            page.setRows(new ArrayList<>());
                        } else {
                            User user = UserService.getInstance().getCurrentUser();

                            // The first attempt passes the negated current time as the cursor; if
                            // that gives nothing, it falls back to the service's lastTime, and an
                            // empty result there leads to one more request with lastTime.
                            List<ActivityLog> newActivityLogs = ActivityLogService.getInstance().getNextActivityLogs(user.getId(), DateTimeUtils.getNowTime() * -1L);
                            page.setRows(newActivityLogs);
                            if (CollectionUtils.isEmpty(newActivityLogs)) {
                                List<ActivityLog> nextActivityLogs = ActivityLogService.getInstance().getNextActivityLogs(user.getId(), ActivityLogService.getInstance().lastTime);
                                if (CollectionUtils.isEmpty(nextActivityLogs)) {
                                    nextActivityLogs = ActivityLogService.getInstance().getNextActivityLogs(user.getId(), ActivityLogService.getInstance().lastTime);
                                }
                                page.setRows(nextActivityLogs);
                            }
                        }

                        final List<ActivityLog> rows = page.getRows();
                        ActivityLogNotificationActivity.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // This is the only call that passes true, so the no-data text is
                                // decided by the result of this first fetch.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    progressDialog.dismiss();
                    // finally runs on the worker thread, so hideProgressBar posts the visibility
                    // change to the UI thread.
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    @Override
    public void onRefresh() {

        // Created on the UI thread that calls onRefresh. what 0 carries new rows in obj; what 1
        // means no rows or a failure, and then only the refresh spinner is stopped in finally.
        final Handler fetchNewsDone = new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<ActivityLog> newObj = (List<ActivityLog>) msg.obj;
                        // Goes through the rows in reverse while prepending, which keeps their
                        // order: for rows [A, B, C], C goes to index 0, then B, then A, giving [A,
                        // B, C, old...].
                        for (int i = newObj.size() - 1; i >= 0; --i) {
                            addDataItem(newObj.get(i), true);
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

        Runnable fetchNewsRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Page<ActivityLog> page = new Page<>(0, Const.PAGE_SIZE_10);

                    if (UserService.getInstance().isSignedIn() == false) {
                        page.setRows(new ArrayList<>());
                    } else {
                        User user = UserService.getInstance().getCurrentUser();
                        page.setRows(ActivityLogService.getInstance().getNewestActivityLogs(user.getId()));
                    }
                    Message msg = new Message();
                    // An empty result is sent as what 1, so the handler adds nothing; the
                    // exception path also sends 1, so setRefreshing(false) still runs.
                    msg.what = page.getRows().size() <= 0 ? 1 : 0;
                    msg.obj = page.getRows();
                    fetchNewsDone.sendMessage(msg);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        };
        new Thread(fetchNewsRunnable).start();
    }

    /**
     * Skips items already present by contains, which relies on ActivityLog equality; each check
     * walks the whole list.
     */
    private void addDataItem(ActivityLog item, boolean isAlwaysAppendToTop) {
        if (dataList == null || dataList.contains(item)) {
            return;
        }

        if (isAlwaysAppendToTop) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    /**
     * The parameter hides the dataList field; the single-item overload it calls still adds to the
     * field.
     */
    private void addDataItem(List<ActivityLog> dataList, boolean isAlwaysAppendToTop) {
        for (ActivityLog item : dataList) {
            addDataItem(item, isAlwaysAppendToTop);
        }
    }

    /**
     * Posts to the UI thread so worker threads can call it; any exception from posting is ignored.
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
     * Gives PAGE_SIZE_10 whether isTablet is true or false; if the resource lookup throws, the
     * default is kept.
     */
    private int getPageSize() {
        int pageSize = Const.PAGE_SIZE_10;
        try {
            boolean isTablet = this.getResources().getBoolean(R.bool.isTablet);
            if (isTablet) {
                pageSize = Const.PAGE_SIZE_10;
            }
        } catch (Exception e) {

        }
        return pageSize;
    }

    /**
     * The same token always gives the same id, because the MD5 hash of a given token is always the
     * same.
     */
    private String userIdFromToken(String token) {
        return TOKEN_AS_USER_ID_PREFIX + DataUtils.MD5Hash(token);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        // After this the list is empty, so the next onResume runs the first fetch again.
        dataList.clear();
        recyclerViewAdapter.notifyDataSetChanged();
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance domainBannerBottom = new BannerAdsInstance(this, adViewContainerBottom, R.string.mango_book_related_bottom);
            domainBannerBottom.setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop; the @Subscribe handlers get events only while the
        // activity is started.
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
            // canScrollVertically(-1) is false at the very top of the list, where the move-to-top
            // button is hidden.
            boolean canScrollTop = recyclerView.canScrollVertically(-1);
            if (!canScrollTop) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void initHistoryHint(Activity activity) {
        try {
            // This local variable hides the btnGuide field, which is not assigned here; if the
            // view lookup throws, the guide button is left unset.
            FloatingActionButton btnGuide = activity.findViewById(R.id.btnGuide);

            btnGuide.setVisibility(View.VISIBLE);
            btnGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tooltip text is looked up by resource name through a LangUtils built on
                    // MainActivity.mainActivityInstance.
                    TooltipUtils.show(activity,
                            btnGuide,
                            new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_activity_log_history_hint"));
                }
            });
        } catch (Exception e) {

        }
    }
}
