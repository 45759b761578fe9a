/*
 * Shows a grid of quotation categories under one parent, chosen by the Intent extras parentId,
 * categoryType and alphabet, with relatedNote as the title. onCreate reads the extras and calls
 * init, which binds views and the RecyclerView. onResume then runs fetchDataList on a worker
 * thread, which takes the first page from a seven-day cache or from the search service and appends
 * it on the UI thread. Reaching the bottom of the grid loads further pages, using page and
 * lastDocument as the shared cursor and isLoadingMore as the guard. The scroll position is kept in
 * static fields across instances, keyed by the query.
 */
package com.nortazo.mango.ui.quotations.activity.subject;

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

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.Const;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.quotations.activity.subject.listview.SubjectAdapter;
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

public class QuotationsSubjectActivity extends NoInternetBarActivity {

    public static final String HAN_HOC_PARENT_ID = "a6b16a4696233419c0951501e0fbf350";
    public static final String NGON_TINH_PARENT_ID = "1cfe9c91de4f511110aa760a9169fd51";
    public static final String CHU_DE_PARENT_ID = "845c5c6e926a2623c3465004ec979906";
    public static final String CA_DAO_PARENT_ID = "e91eef059a29580addf8ca7c9727e778";

    /**
     * Starts at 1 for the first page; each scroll load pre-increments it, so the first scroll
     * request asks for page 2, then 3, and so on.
     */
    private int page = 1;
    /**
     * Cursor handed to the search together with page. It is null for the first request and is
     * replaced only when a page returns rows, so an empty page leaves the previous cursor for the
     * next attempt.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Set on the UI thread by the scroll listener and cleared by loadMoreHandler once the worker
     * ends, whether it succeeded or not.
     */
    private boolean isLoadingMore = false;

    private RecyclerView categoryRecyclerView;
    private SubjectAdapter categoryAdapter;
    private Activity activity;
    private ProgressBar progressLoadMore;
    private ProgressBar progressSearchResult;
    private AlertDialog progressDialog;
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;

    private FloatingActionButton btnClose;
    private TextView txtTitle;
    private View root;
    /**
     * Static, so the saved scroll position outlives this instance. It is saved in onPause together
     * with the subject it belongs to, and restored in initDataList only for that same subject.
     */
    private static Parcelable categoryListState;
    /**
     * Built as parentId|categoryType|alphabet; for example "p1", "t" and "A" give "p1|t|A".
     */
    private static String categoryListStateKey;
    private RecyclerView.LayoutManager categoryRecyclerViewLayoutManager;

    /**
     * Same list object given to the adapter; changed only through addDataItem on the UI thread.
     * While it holds data, fetchDataList does nothing.
     */
    private List<Category> categoryList = new ArrayList<>();
    private String parentId = "";
    private String categoryType = "";
    private String alphabet = "";
    private String relatedNote = "";

    public String lastCacheCoverUrl = null;

    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_quotation_subject);

        activity = this;
        Bundle extras = getIntent().getExtras();
        // Each extra is optional; a missing one keeps its empty-string default, which then goes
        // into the query, the cache key and the scroll-state key.
        if (extras.containsKey("parentId")) {
            parentId = (String) extras.get("parentId");
        }
        if (extras.containsKey("categoryType")) {
            categoryType = (String) extras.get("categoryType");
        }
        if (extras.containsKey("alphabet")) {
            alphabet = (String) extras.get("alphabet");
        }
        if (extras.containsKey("relatedNote")) {
            relatedNote = (String) extras.get("relatedNote");
        }
        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {

        loadAds(activity);
        // init UI
        progressSearchResult = (ProgressBar) activity.findViewById(R.id.progressSearchResult);
        txtNoData = (TextView) activity.findViewById(R.id.txtNoData);
        progressLoadMore = (ProgressBar) activity.findViewById(R.id.progressLoadMore);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);

        // The list is still empty here, so showResult(false) only hides the result layout and
        // leaves the no-data text as laid out until a load passes true.
        initDataList(activity);
        showResult(false);
        txtTitle.setText(relatedNote);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        doOnChangeHomeCover();
    }

    /**
     * The result layout always follows whether categoryList is empty; isShowNoData only decides
     * whether txtNoData is toggled as well. Paging passes false so the no-data text is not touched
     * mid-scroll.
     */
    private void showResult(boolean isShowNoData) {
        if (CollectionUtils.isEmpty(categoryList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isShowNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            categoryAdapter.setDataList(categoryList);
            categoryAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (isShowNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        progressSearchResult.setVisibility(View.VISIBLE);

        categoryRecyclerView = (RecyclerView) activity.findViewById(R.id.dataRecyclerView);
        // Four columns when the isTablet resource is true, otherwise two.
        int spanCount = getResources().getBoolean(R.bool.isTablet) ? 4 : 2;

        RecyclerView.LayoutManager mLayoutManager = new NoCrashGridLayoutManager(activity, spanCount);
        categoryRecyclerView.setLayoutManager(mLayoutManager);
        categoryAdapter = new SubjectAdapter(activity, categoryList);
        categoryRecyclerView.setAdapter(categoryAdapter);
        // Kept so onPause can save its state and the block below can restore it.
        categoryRecyclerViewLayoutManager = categoryRecyclerView.getLayoutManager();
        // Created on the UI thread, so handleMessage runs there; the worker thread uses it to hide
        // the spinner and reset isLoadingMore.
        Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        categoryRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The load runs only when the list cannot scroll further down, and only when no
                // earlier load is still running.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    // Set before the thread starts, so later scroll-state callbacks skip while
                    // this load runs.
                    isLoadingMore = true;
                    QuotationsSubjectActivity.this.progressLoadMore.setVisibility(View.VISIBLE);
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Both the incremented page and the current lastDocument are sent;
                                // the request runs off the UI thread.
                                Page<Category> items = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchCategoryByParentAndType(null, parentId, categoryType, alphabet, ++page, getPageSize(), lastDocument);
                                if (items.getRows().size() > 0) {
                                    lastDocument = items.getLast();
                                }

                                QuotationsSubjectActivity.this.activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // categoryList is changed here, on the UI thread, before
                                        // the adapter is notified.
                                        addDataItem(items.getRows(), false);
                                        categoryAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception ex) {
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                // In finally so the guard is released even after an exception;
                                // otherwise no further page could ever be requested.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    };
                    thread.start();
                }
            }
        });

        try {
            // Restored only when the saved key matches this query, so opening a different parent,
            // type or alphabet starts at the top.
            if (categoryListState != null
                    && (parentId + "|" + categoryType + "|" + alphabet).equals(categoryListStateKey)) {
                categoryRecyclerViewLayoutManager.onRestoreInstanceState(categoryListState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no active network; fetchDataList treats null as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (categoryRecyclerViewLayoutManager != null) {
                // Saved on every pause together with the key that identifies the query it belongs
                // to.
                categoryListState = categoryRecyclerViewLayoutManager.onSaveInstanceState();
                categoryListStateKey = parentId + "|" + categoryType + "|" + alphabet;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume but returns at once when the list already has data, so it loads
        // only while the list is empty.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(categoryList)) {
            return;
        }
        progressDialog = new MySpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        Thread thread = new Thread() {
            @Override
            public void run() {

                try {
                    NetworkInfo conn = QuotationsSubjectActivity.this.getNetwork(activity);
                    if (conn != null) {
                        // No separator between parts: parentId "p1" and alphabet "A" give
                        // "LAST_DATA_DANH_NGON_CATEGORY_DETAILp1A".
                        String cacheKey = "LAST_DATA_DANH_NGON_CATEGORY_DETAIL" + parentId + alphabet;
                        Page<Category> items = BookCacheService.getInstance()
                                .loadCacheData(activity, cacheKey, Const.SEVEN_DAY, new TypeToken<List<Category>>() {
                                });
                        // A null result is handled as a cache miss: page 1 is fetched with a null
                        // cursor and its rows are saved under the same key.
                        if (items == null) {
                            items = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .searchCategoryByParentAndType(null, parentId, categoryType, alphabet, 1, getPageSize(), null);
                            BookCacheService.getInstance()
                                    .saveCacheData(activity, cacheKey, items.getRows());
                        }

                        final List<Category> rows = items.getRows();
                        // The cursor is taken from either source, so the first scroll load
                        // continues after these rows.
                        if (items.getRows().size() > 0) {
                            lastDocument = items.getLast();
                        }
                        QuotationsSubjectActivity.this.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                addDataItem(rows, false);
                                categoryAdapter.notifyDataSetChanged();
                                // True here so an empty first page shows the no-data text.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        progressDialog.dismiss();
                        QuotationsSubjectActivity.this.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    }
                } catch (Exception ex) {
                    // With the list still empty, showResult(true) shows the no-data text after an
                    // error.
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    QuotationsSubjectActivity.this.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            showResult(true);
                        }
                    });
                } finally {
                    // Runs on every path, offline included; hideProgressBar posts the hide to the
                    // UI thread because this code is on the worker.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        };
        thread.start();
    }

    /**
     * Skips null lists and items already present, using the list's contains and so Category's
     * equals. Each check scans the whole list, so appending n rows to a list of size s costs about
     * n times s comparisons.
     */
    private void addDataItem(Category item, boolean isAddToTop) {
        if (categoryList == null) {
            return;
        }
        if (categoryList.contains(item)) {
            return;
        }
        if (isAddToTop) {
            categoryList.add(0, item);
        } else {
            categoryList.add(item);
        }
    }

    /**
     * Delegates item by item, so appending keeps order; with isAddToTop true, [a, b] would end up
     * as b, a at the top.
     */
    private void addDataItem(List<Category> items, boolean isAddToTop) {

        for (Category item : items) {
            addDataItem(item, isAddToTop);
        }
    }

    private void hideProgressBar(ProgressBar p) {
        try {
            // Posting through runOnUiThread lets worker threads call this method.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    p.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Both paths return Const.PAGE_SIZE_50, so phones and tablets request the same page size.
     */
    private int getPageSize() {
        try {
            getResources().getBoolean(R.bool.isTablet);
            return Const.PAGE_SIZE_50;
        } catch (Exception e) {
            return Const.PAGE_SIZE_50;
        }
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        // Unregistered users get a bottom banner; for registered users the whole bottom ad layout
        // is hidden.
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adContainerView = activity.findViewById(
                    R.id.adViewContainerBottom);
            BannerAdsInstance ai = new BannerAdsInstance(QuotationsSubjectActivity.this.activity, adContainerView, R.string.mango_book_related_bottom);
            ai.setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);

        }
    }
}
