/*
 * Shows a grid of categories chosen by an explicit list of ids that the launching intent passes as
 * JSON, with an optional note used in the title. onCreate decodes the ids and the note, and init
 * sets up ads, views, the grid, the title and the close button. Each onResume calls fetchDataList,
 * which runs on a worker thread: it reads a cache keyed by the id list, or fetches those
 * categories and caches them, then passes the rows to the UI thread. On the UI thread the rows are
 * merged into categoryList, the list the adapter holds. A non-empty list makes later resumes skip
 * fetching, and onPause keeps the grid's scroll state.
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.home.category.listview.CategoryAdapter;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class CategoryGroupActivity extends NoInternetBarActivity {

    /**
     * Decoded from the "relatedIds" extra. It is both the query argument and the source of the
     * cache key.
     */
    private List<String> categoryIds = new ArrayList<>();
    /**
     * Stays null when the intent has no "relatedNote" extra, and the title is then just the label.
     */
    private String relatedNote;
    private RecyclerView categoryRecyclerView;

    private FloatingActionButton btnClose;

    private RecyclerView.LayoutManager categoryRecyclerViewLayoutManager;
    private CategoryAdapter categoryAdapter;

    private List<Category> categoryList = new ArrayList<>();
    private Activity activity;

    private Parcelable categoryListState;
    private TextView txtNoData;

    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private AlertDialog progressDialog;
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
        Bundle extras = getIntent().getExtras();
        // The intent must carry "relatedIds" as a JSON string, which is decoded into a list of id
        // strings.
        categoryIds = JsonUtils.jsonToObject((String) extras.get("relatedIds"), new TypeToken<List<String>>() {
        });
        if (extras.containsKey("relatedNote")) {
            relatedNote = (String) extras.get("relatedNote");
        }
        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);

        // This runs before initDataList creates the adapter. It works only because categoryList is
        // empty at creation, so showResult takes the branch that never touches categoryAdapter.
        showResult(false);
        initDataList(activity);
        String genre = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tab_genre");
        String author = this.relatedNote;
        // With a note N and a label L the title is "L: N". Without a note it is just "L".
        txtTitle.setText(author != null ? genre + ": " + author : genre);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen at once, with no click animation.
                finish();
            }
        });
        doOnChangeHomeCover();
    }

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
        // Always uses 2 columns, whatever the screen size.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(activity, 2);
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
            // The restore happens only when a saved state exists, and the try keeps a failed
            // restore from stopping setup.
            if (categoryListState != null) {
                categoryRecyclerViewLayoutManager.onRestoreInstanceState(categoryListState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when no network is active, and fetchDataList treats that as offline.
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // The manager is assigned in initDataList during onCreate, which runs before any
            // onPause.
            categoryListState = categoryRecyclerViewLayoutManager.onSaveInstanceState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once when categories are already
        // loaded.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(categoryList)) {
            return;
        }

        progressDialog = new MySpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        // The cache read and the service call run off the UI thread. Views change only inside
        // runOnUiThread blocks.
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
                        // The key ends with the JSON form of the id list, so each distinct id list
                        // has its own cache entry.
                        String cacheKey = "LAST_DATA_CATEGORY_DETAILGROUP" + JsonUtils.objectToJson(categoryIds);
                        Page page = BookCacheService.getInstance().loadCacheData(activity, cacheKey, new TypeToken<List<Category>>() {
                        });
                        if (page == null) {
                            // On a cache miss, the categories are fetched by id and wrapped in a
                            // Page, so both branches give the same type. Only getRows is read
                            // afterwards, and those rows are cached under the same key.
                            List<Category> rows = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .getCategories(categoryIds);
                            page = new Page<Category>(rows, 1, Const.PAGE_SIZE_10, 0L);
                            BookCacheService.getInstance().saveCacheData(activity, cacheKey, page.getRows());
                        }
                        final List<Category> rows = page.getRows();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Appends in returned order and skips rows already present.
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
                    // Only the message is logged here, and showResult(true) shows the no-data text
                    // if the list is still empty.
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage());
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
     * Skips an item already present by equals. For example, with [A, B], adding B changes nothing,
     * and adding C with insertHead false gives [A, B, C].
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
     * Adds the rows one at a time. With insertHead true the batch ends up reversed; fetchDataList
     * passes false to keep the returned order.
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

        // Unregistered users get a bottom banner. Registered users have the whole ad container
        // layout hidden.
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
