/*
 * Shows a grid of the child categories of one parent category, which the launching intent passes
 * as JSON. onCreate decodes the parent, then init sets up ads, views, the grid, the title and the
 * close button. Each onResume calls fetchDataList, which runs on a worker thread: it reads a cache
 * keyed by the parent id, or queries the search service and caches the rows, then passes them to
 * the UI thread. On the UI thread the rows are merged into categoryList, the same list the adapter
 * holds. Once categoryList is non-empty, later resumes skip fetching. onPause keeps the grid's
 * scroll state in categoryListState.
 */
package com.nortazo.mango;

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

import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.home.category.listview.CategoryAdapter;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.LangUtils;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class CategoryDetailActivity extends NoInternetBarActivity {

    private RecyclerView categoryRecyclerView;

    private FloatingActionButton btnClose;

    private RecyclerView.LayoutManager categoryRecyclerViewLayoutManager;
    private CategoryAdapter categoryAdapter;

    /**
     * Handed to the adapter as the same instance and appended to by addDataItem. Its emptiness
     * decides whether fetchDataList runs and whether showResult shows the grid or the no-data
     * text.
     */
    private List<Category> categoryList = new ArrayList<>();
    private Activity activity;

    /**
     * Scroll state captured by onPause; initDataList restores it only when it is non-null.
     */
    private Parcelable categoryListState;
    private TextView txtNoData;

    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private AlertDialog progressDialog;
    /**
     * Decoded in onCreate. Its id builds the cache key and the query, and its name forms the
     * title, so it must be set before init runs.
     */
    private Category parentCategory;
    private TextView txtTitle;
    public String lastCacheCoverUrl = null;
    private AdView mAdView;
    private View root;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_category_detail);
        activity = this;
        // The intent must carry the parent category as a JSON string under "parentCategory". Later
        // code reads it without a null check.
        String parentCategoryJson = (String) getIntent().getExtras().get("parentCategory");
        parentCategory = new Gson().fromJson(parentCategoryJson, new TypeToken<Category>() {
        }.getType());
        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        // loadAds finds its own ad containers, so it does not depend on the view lookups below.
        loadAds(activity);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);

        // initDataList must run before any showResult call that finds a non-empty list, because
        // that branch uses categoryAdapter.
        initDataList(activity);
        // With false and an empty list, this only hides the grid container and leaves txtNoData as
        // the layout set it.
        showResult(false);
        // The label is looked up by resource name through the MainActivity instance. For example,
        // a label L and a parent named N give the title "L: N".
        String genre = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tab_genre");
        String parentCategoryName = parentCategory.getName();
        txtTitle.setText(genre + ": " + parentCategoryName);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });
        doOnChangeHomeCover();
    }

    /**
     * showNoData false only toggles the grid container. True also sets txtNoData to the opposite
     * state: an empty list hides the grid and shows the no-data text, and a non-empty list pushes
     * the list into the adapter, shows the grid and hides the text.
     */
    private void showResult(boolean showNoData) {
        if (CollectionUtils.isEmpty(categoryList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            categoryAdapter.setDataList(categoryList);
            categoryAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (showNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        progressSearchResult.setVisibility(View.VISIBLE);
        categoryRecyclerView = activity.findViewById(R.id.districtRecyclerView);
        // The isTablet boolean resource picks 4 columns on tablets and 2 otherwise.
        int column = getResources().getBoolean(R.bool.isTablet) ? 4 : 2;
        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, column);
        categoryRecyclerView.setLayoutManager(layoutManager);
        categoryAdapter = new CategoryAdapter(activity, categoryList);
        categoryRecyclerView.setAdapter(categoryAdapter);
        categoryRecyclerViewLayoutManager = categoryRecyclerView.getLayoutManager();
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

            }
        };
        // Runs on the UI thread here, so the bar is hidden at once. fetchDataList shows it again
        // while loading.
        hideProgressBar(progressSearchResult);

        try {
            // The restore is wrapped in try so that a bad saved state does not stop setup.
            if (categoryListState != null) {
                categoryRecyclerViewLayoutManager.onRestoreInstanceState(categoryListState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no network is active, and fetchDataList treats that as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // The null check covers a pause that happens before initDataList has assigned the
            // manager.
            if (categoryRecyclerViewLayoutManager != null) {
                categoryListState = categoryRecyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once when categories are already
        // loaded. So only the first resume, or one after an empty or failed load, does real work.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(categoryList)) {
            return;
        }

        progressDialog = new MySpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        // The cache read and the service query run off the UI thread. Every view change is posted
        // back with runOnUiThread.
        new Thread() {
            public void run() {
                try {
                    NetworkInfo activeNetwork = getNetwork(activity);
                    // When offline, a no-internet dialog is shown and categoryList stays empty, so
                    // the next resume tries again.
                    if (activeNetwork == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // For a parent id of 42, the key is "LAST_DATA_CATEGORY_DETAIL42", so each
                        // parent has its own cache entry.
                        String cacheKey = "LAST_DATA_CATEGORY_DETAIL" + parentCategory.getId();
                        Page page = BookCacheService.getInstance().loadCacheData(activity, cacheKey, new TypeToken<List<Category>>() {
                        });
                        if (page == null) {
                            // On a cache miss, the first page is requested with a size of
                            // PAGE_SIZE_1000. The rows are then stored under the same key for
                            // later visits.
                            page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .searchCategoryByParent(null, parentCategory.getId(), 1, Const.PAGE_SIZE_1000, null);
                            BookCacheService.getInstance().saveCacheData(activity, cacheKey, page.getRows());
                        }
                        final List<Category> rows = page.getRows();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Appends in service order and skips rows already in the list.
                                // showResult then shows the grid, or the no-data text if nothing
                                // arrived.
                                addDataItem(rows, false);
                                categoryAdapter.notifyDataSetChanged();
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            showResult(true);
                        }
                    });
                } finally {
                    // The finally block runs on every path and hides the progress bar through the
                    // UI thread.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Skips an item that is already present by equals. For example, with [A, B], adding A changes
     * nothing, and adding C with insertHead true gives [C, A, B].
     */
    private void addDataItem(Category it, boolean insertHead) {
        if (categoryList == null || categoryList.contains(it)) {
            return;
        }

        if (insertHead) {
            categoryList.add(0, it);
        } else {
            categoryList.add(it);
        }
    }

    /**
     * Adds the rows one at a time. With insertHead true the batch ends up reversed, so [X, Y]
     * added to an empty list gives [Y, X]; fetchDataList passes false to keep the service order.
     */
    private void addDataItem(List<Category> rows, boolean insertHead) {
        for (Category it : rows) {
            addDataItem(it, insertHead);
        }
    }

    /**
     * Posts the hide to the UI thread so worker threads can call it. Any exception from posting is
     * ignored.
     */
    private void hideProgressBar(final ProgressBar bar) {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    bar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }

    private void loadAds(Activity activity) {
        boolean isFilterCopyright = ConfigCacheService.isFilterCopyright(AppUtils.getVersion());
        if (isFilterCopyright) {
            return;
        }

        // Unregistered users get a bottom banner set up in the container. Registered users have
        // the whole ad container layout hidden.
        if (!SubscriptionPlanService.hasRegistered()) {
            final FrameLayout adContainer = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance ads = new BannerAdsInstance(this.activity, adContainer, R.string.mango_book_related_bottom);
            ads.setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = (LinearLayout) activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }
}
