/*
 * Shows everyone's public user collections in a two- or four-column grid under two tabs, newest
 * and most liked, and pages further as the user scrolls to the bottom. fetchDataList loads the
 * first page of the selected tab, from the page cache or a search, and loadMore appends later
 * pages. Both run on a worker thread and post their results back to the UI thread, where a result
 * is dropped if the tab changed meanwhile. Both share dataList, tabIdx, page and lastDocument. One
 * isLoading flag lets only one request run at a time. An empty dataList means the first page of
 * the current tab is still to be loaded.
 */
package com.nortazo.mango;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.PublicAccessEnum;
import com.nortazo.mango.model.RelatedTypeEnum;
import com.nortazo.mango.model.UserCollection;
import com.nortazo.mango.model.event.OnScrollAtEndEvent;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.activity.publiccollection.listview.UserCollectionAdapter;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Public user collections of everyone (home "Tuyển tập"), newest or most liked. Extras:
 * "relatedType" (USER_COLLECTION), "relatedNote" (title), "relatedPrefixEnable". The first page of
 * each order is cached for Const._1_HOUR under the LAST_DATA_RELATED_RECENT_/TOP_USER_COLLECTION
 * keys that a collection change drops.
 */
public class UserCollectionActivity extends NoInternetBarActivity {

    /**
     * The activity itself, kept so the worker threads can reach runOnUiThread, system services and
     * the cache.
     */
    private Activity activity;
    /**
     * Used when the "relatedType" extra is absent; it only feeds cacheKey.
     */
    private RelatedTypeEnum relatedType = RelatedTypeEnum.USER_COLLECTION;
    private String relatedNote = "";

    private RecyclerView recyclerView;
    private UserCollectionAdapter recyclerViewAdapter;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private TextView txtNoData;
    private FloatingActionButton btnMoveToTop;

    /**
     * The same list object backs the adapter, so changes show after notifyDataSetChanged. It is
     * changed only on the UI thread: by the tab listener, and by addDataItem inside runOnUiThread.
     */
    private final List<UserCollection> dataList = new ArrayList<>();
    /**
     * Tab 0 newest, tab 1 most liked.
     */
    private int tabIdx = 0;
    /**
     * The number of the last page requested. fetchDataList resets it to 1, and loadMore asks for
     * page + 1 when it has a cursor.
     */
    private int page = 1;
    /**
     * The startAfter cursor for the next page. It stays null after a first page served from cache,
     * since only a fresh search sets it.
     */
    private DocumentSnapshot lastDocument;
    /**
     * Claimed with compareAndSet(false, true) by both loaders and cleared in their finally blocks,
     * so a first load and a load-more never overlap.
     */
    private final AtomicBoolean isLoading = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_user_collection_public);
        activity = this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("relatedType")) {
                // valueOf throws for a name that is not an exact RelatedTypeEnum constant, and
                // onCreate does not catch it.
                relatedType = RelatedTypeEnum.valueOf(extras.getString("relatedType"));
            }
            relatedNote = extras.getString("relatedNote", "");
        }
        init(activity);
    }

    private void init(Activity activity) {
        // The views must be looked up before initTab and initDataList, because their listeners and
        // showResult use these fields.
        loadAds(activity);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        txtNoData = activity.findViewById(R.id.txtNoData);
        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);

        TextView txtTitle = activity.findViewById(R.id.txtTitle);
        txtTitle.setText(relatedNote);
        FloatingActionButton btnClose = activity.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> {
            AlphaAnimationUtils.start(v);
            finish();
        });
        // Hides the button at once. The next scroll-state event re-evaluates it in onMessageEvent.
        btnMoveToTop.setOnClickListener(v -> {
            recyclerView.scrollToPosition(0);
            btnMoveToTop.setVisibility(View.GONE);
        });

        // The tab listener is added after both tabs, so adding them starts no fetch. onTabSelected
        // also needs recyclerViewAdapter, which initDataList creates only after this call.
        initTab(activity);
        initDataList(activity);
        // Passing false keeps the "no data" text hidden while nothing has loaded yet.
        showResult(false);
        doOnChangeHomeCover();
    }

    private void initTab(Activity activity) {
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        tabLayout.addTab(tabLayout.newTab().setText(langUtils.getStringResourceByName("title_tab_recent")));
        tabLayout.addTab(tabLayout.newTab().setText(langUtils.getStringResourceByName("title_tab_top")));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Emptying the list lets fetchDataList pass its empty check. If a load is still
                // running, isLoading makes this fetch return, and the finally of that load starts
                // the fetch for the new tab.
                tabIdx = tab.getPosition();
                dataList.clear();
                recyclerViewAdapter.notifyDataSetChanged();
                showResult(false);
                fetchDataList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);
        // Four columns on tablets, two elsewhere.
        int columns = getResources().getBoolean(R.bool.isTablet) ? 4 : 2;
        recyclerView.setLayoutManager(new NoCrashGridLayoutManager(activity, columns));
        recyclerViewAdapter = new UserCollectionAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the grid is at its bottom. The empty check
                // keeps paging from starting before a first page exists.
                if (!recyclerView.canScrollVertically(1) && !dataList.isEmpty()) {
                    loadMore();
                }
                // Posted on every scroll-state change, so onMessageEvent can show or hide the
                // back-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });
    }

    /**
     * In the empty branch txtNoData is only ever made visible, never hidden. showNoData is true
     * only after a first load has finished.
     */
    private void showResult(boolean showNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            txtNoData.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, but fetchDataList returns at once when rows are present, so coming
        // back keeps the list and its scroll position.
        super.onResume();
        fetchDataList();
    }

    /**
     * For tab 0 and USER_COLLECTION this gives
     * "LAST_DATA_RELATED_RECENT_USER_COLLECTION__public_mode", and for tab 1 the same with TOP.
     */
    private String cacheKey(int tab) {
        return (tab == 0 ? "LAST_DATA_RELATED_RECENT_" : "LAST_DATA_RELATED_TOP_")
                + relatedType.name() + "__" + PublicAccessEnum.public_mode.name();
    }

    /**
     * Any tab other than 0 is treated as most liked. Both queries ask for public collections, ten
     * rows per page, starting after startAfter when it is not null.
     */
    private Page<UserCollection> search(int tab, int pageNumber, DocumentSnapshot startAfter) throws Exception {
        INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        if (tab == 0) {
            return service.searchUserCollectionNewest(null, null, PublicAccessEnum.public_mode, pageNumber, Const.PAGE_SIZE_10, startAfter);
        }
        return service.searchUserCollectionMostStar(null, null, PublicAccessEnum.public_mode, pageNumber, Const.PAGE_SIZE_10, startAfter);
    }

    /**
     * First page of the selected order; only while the list is empty.
     */
    private void fetchDataList() {
        // Returns when rows are already shown or another load holds the flag. A call that returns
        // here leaves the flag untouched.
        if (!CollectionUtils.isEmpty(dataList) || !isLoading.compareAndSet(false, true)) {
            return;
        }
        // The tab is captured so each callback can compare it with tabIdx, which may change while
        // this thread runs.
        final int tab = tabIdx;
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // With no active network the dialog is shown and the list stays empty. The
                    // finally block still clears the flag and the spinner, and a later resume
                    // tries again.
                    if (cm.getActiveNetworkInfo() == null) {
                        activity.runOnUiThread(() -> AppDialog.showDialog(activity, "title_error_no_internet"));
                        return;
                    }
                    // Paging restarts at page 1 with no cursor before the first page is loaded.
                    page = 1;
                    lastDocument = null;
                    Page<UserCollection> rows = BookCacheService.getInstance().loadCacheData(activity, cacheKey(tab), Const._1_HOUR,
                            new TypeToken<List<UserCollection>>() {
                            });
                    if (rows == null) {
                        rows = search(tab, page, null);
                        lastDocument = rows.getLast();
                        // Only the rows are cached, not the cursor, which is why a cached page
                        // leaves lastDocument null.
                        BookCacheService.getInstance().saveCacheData(activity, cacheKey(tab), rows.getRows());
                    }
                    final List<UserCollection> result = rows.getRows();
                    activity.runOnUiThread(() -> {
                        if (tab != tabIdx) {
                            return;
                        }
                        addDataItem(result);
                        // true: an empty first page shows the "no data" text.
                        showResult(true);
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    activity.runOnUiThread(() -> {
                        // After a failed first load the current tab shows its empty state.
                        if (tab == tabIdx) {
                            showResult(true);
                        }
                    });
                } finally {
                    // The flag is cleared before the re-check below posts, so the fetchDataList it
                    // may start can claim it.
                    isLoading.set(false);
                    hideProgressBar(progressSearchResult);
                    // The tab changed while loading: load the tab now in front.
                    activity.runOnUiThread(() -> {
                        if (tab != tabIdx) {
                            fetchDataList();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Next page. After a cached first page there is no cursor, so that page is asked for again (its
     * rows are already shown and skipped) and paging continues from there.
     */
    private void loadMore() {
        // Shares the flag with fetchDataList, so scrolling during a first load does nothing.
        if (!isLoading.compareAndSet(false, true)) {
            return;
        }
        final int tab = tabIdx;
        progressLoadMore.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    // After a searched first page, page is 1 and a cursor is set, so nextPage is
                    // 2. After a cached first page, lastDocument is null, so nextPage is 1 and the
                    // repeated rows are skipped by addDataItem.
                    int nextPage = lastDocument == null ? 1 : page + 1;
                    Page<UserCollection> rows = search(tab, nextPage, lastDocument);
                    page = nextPage;
                    // A page with no last document keeps the previous cursor, so the next scroll
                    // asks from the same point again.
                    if (rows.getLast() != null) {
                        lastDocument = rows.getLast();
                    }
                    final List<UserCollection> result = rows.getRows();
                    activity.runOnUiThread(() -> {
                        // An empty list means a tab change cleared it, so this page belongs to a
                        // tab no longer shown.
                        if (tab != tabIdx || dataList.isEmpty()) {
                            return;
                        }
                        addDataItem(result);
                        // false: an empty extra page must not show the "no data" text.
                        showResult(false);
                    });
                } catch (Exception e) {
                    // A failure is only logged; the next scroll to the bottom tries the same page
                    // again.
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    isLoading.set(false);
                    hideProgressBar(progressLoadMore);
                    // A tab change while loading emptied the list: load the first page of the tab
                    // now in front (fetchDataList loads only into an empty list).
                    activity.runOnUiThread(() -> fetchDataList());
                }
            }
        }.start();
    }

    /**
     * Rows that equal one already present are skipped, using UserCollection.equals. This makes it
     * harmless to request the first page again.
     */
    private void addDataItem(List<UserCollection> rows) {
        for (UserCollection row : rows) {
            if (!dataList.contains(row)) {
                dataList.add(row);
            }
        }
    }

    /**
     * Called from worker threads, so the change is posted to the UI thread; any exception from
     * posting is ignored.
     */
    private void hideProgressBar(ProgressBar progressBar) {
        try {
            activity.runOnUiThread(() -> progressBar.setVisibility(View.GONE));
        } catch (Exception e) {
        }
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adViewContainer = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(activity, adViewContainer, R.string.mango_book_related_bottom).setup();
        } else {
            // Subscribed users get no banner, and its container is hidden.
            LinearLayout adViewContainer = activity.findViewById(R.id.layoutAdViewContainerBottom);
            adViewContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so scroll events update the button only
        // while the screen is visible.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * MAIN mode delivers the event on the UI thread. canScrollVertically(-1) is true whenever the
     * grid is not at its top.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            btnMoveToTop.setVisibility(recyclerView.canScrollVertically(-1) ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
