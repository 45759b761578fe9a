/*
 * Shows a single-column, paged list of quotations filtered by the author and/or category passed in
 * the launching intent, with a title bar, a close button and bottom ads. On each resume, if the
 * list is still empty, a worker thread loads the first page from a 15-minute cache or from the
 * remote search and posts it to the main thread. Scrolling to the bottom starts another worker
 * that fetches the next page using the page counter and the lastDocument cursor. The list, page
 * counter and cursor are shared between these worker threads and the main thread, while
 * isLoadingMore keeps only one load-more running at a time.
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
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.Quotations;
import com.nortazo.mango.model.SearchMode;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.quotations.activity.listview.QuotationsAdapter;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuotationsSubjectDetailActivity extends NoInternetBarActivity {

  private String title;
  private String prefix;
  private String categoryId;
  private String authorId;
  private Activity activity;
  private View root;

  private ProgressBar progressSearchResult;
  private TextView txtNoData;
  private ProgressBar progressLoadMore;
  private FloatingActionButton btnClose;
  private TextView txtTitle;
  private LinearLayout layoutSearchResult;

  private RecyclerView dataRecyclerView;
  private QuotationsAdapter dataAdapter;
  private RecyclerView.LayoutManager dataRecyclerViewLayoutManager;
  private AlertDialog progressDialog;

  /**
   * Written in onPause and read back in initDataList to restore the list's scroll position.
   */
  private Parcelable dataListState;
  /**
   * 1-based page number: the first fetch sends it unchanged, and each load-more increments it
   * before querying, so the first scroll to the bottom requests page 2.
   */
  private int page = 1;
  /**
   * Cursor passed to each load-more query; it moves only when a query returns rows, so an empty
   * page leaves it at the last row already seen.
   */
  private DocumentSnapshot lastDocument = null;
  /**
   * Same list instance handed to the adapter; items are only added through addDataItem, inside
   * runnables posted to the main thread.
   */
  private List<Quotations> dataList = new ArrayList<>();
  /** True while a load-more query is running; read and written on the main thread only. */
  private boolean isLoadingMore = false;

  public String lastCacheCoverUrl = null;
  private Gson gson = new Gson();
  private AdView mAdView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().hide();

    setContentView(R.layout.activity_quotation_subject_detail);

    activity = this;

    // Each key is optional, so any absent value stays null; a null categoryId or authorId is then
    // passed as null to the search calls.
    Bundle data = getIntent().getExtras();
    if (data.containsKey("categoryId")) categoryId = (String) data.get("categoryId");
    if (data.containsKey("authorId")) authorId = (String) data.get("authorId");
    if (data.containsKey("prefix")) prefix = (String) data.get("prefix");
    if (data.containsKey("title")) title = (String) data.get("title");

    init(activity, savedInstanceState);
  }

  private void init(Activity root, Bundle savedInstanceState) {

    // load ads
    loadAds(root);

    progressSearchResult = root.findViewById(R.id.progressSearchResult);
    txtNoData = root.findViewById(R.id.txtNoData);
    progressLoadMore = root.findViewById(R.id.progressLoadMore);
    btnClose = root.findViewById(R.id.btnClose);
    txtTitle = root.findViewById(R.id.txtTitle);
    layoutSearchResult = root.findViewById(R.id.layoutSearchResult);

    initDataList(root);
    // With nothing loaded yet, passing false hides the results layout without showing the no-data
    // text.
    showResult(false);

    // With prefix "Author" and title "Kim", for example, the header reads "Author: Kim".
    String dialogTitle = prefix + ": " + title;
    txtTitle.setText(dialogTitle);

    // Capture button clicks
    btnClose.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            AlphaAnimationUtils.start(v);
            finish();
          }
        });

    doOnChangeHomeCover();
  }

  /**
   * An empty list hides the results layout, and a non-empty one pushes the list into the adapter
   * and shows it; hasNoData only decides whether txtNoData is toggled as well, so the first fetch
   * passes true and load-more passes false.
   */
  private void showResult(boolean hasNoData) {
    if (CollectionUtils.isEmpty(dataList)) {
      layoutSearchResult.setVisibility(View.GONE);
      if (hasNoData) {
        txtNoData.setVisibility(View.VISIBLE);
      }
    } else {
      dataAdapter.setDataList(dataList);
      dataAdapter.notifyDataSetChanged();
      layoutSearchResult.setVisibility(View.VISIBLE);
      if (hasNoData) {
        txtNoData.setVisibility(View.GONE);
      }
    }
  }

  private void initDataList(Activity root) {
    progressSearchResult.setVisibility(View.VISIBLE);
    dataRecyclerView = root.findViewById(R.id.recyclerView);

    // A span count of 1 gives a single column.
    RecyclerView.LayoutManager dataLayoutManager = new NoCrashGridLayoutManager(root, 1);
    dataRecyclerView.setLayoutManager(dataLayoutManager);

    dataAdapter = new QuotationsAdapter(this.activity, dataList);
    dataRecyclerView.setAdapter(dataAdapter);

    // kept to save and restore the scroll position
    dataRecyclerViewLayoutManager = dataRecyclerView.getLayoutManager();

    // Created on the main thread, so handleMessage runs there too and isLoadingMore is cleared on
    // the same thread where the scroll listener reads it.
    Handler progressLoadMoreHandler =
        new Handler() {
          // Hides the load-more progress bar
          @Override
          public void handleMessage(Message message) {
            progressLoadMore.setVisibility(View.GONE);
            isLoadingMore = false;
          }
        };

    dataRecyclerView.addOnScrollListener(
        new RecyclerView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // False means the list cannot scroll further down, so a scroll-state change at the
            // bottom starts another page load unless one is already running.
            if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
              isLoadingMore = true;
              progressLoadMore.setVisibility(View.VISIBLE);
              new Thread() {
                public void run() {
                  try {
                    // The increment happens before the query and is kept even if the query throws,
                    // so the next attempt asks for the following page.
                    page = page + 1;
                    Page<Quotations> datas =
                        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                            .searchQuotationsNewest(
                                null,
                                authorId,
                                categoryId != null ? Arrays.asList(categoryId) : null,
                                BookType.quotations.name(),
                                null,
                                page,
                                getPageSize(),
                                lastDocument,
                                SearchMode.ALMOST);
                    // Only a non-empty page moves the cursor forward.
                    if (datas.getRows().size() > 0) lastDocument = datas.getLast();

                    // The adapter and views are updated on the main thread, so the rows are handed
                    // over through runOnUiThread.
                    activity.runOnUiThread(
                        new Runnable() {
                          public void run() {
                            addDataItem(datas.getRows(), false);
                            dataAdapter.notifyDataSetChanged();
                            showResult(false);
                          }
                        });
                  } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                  } finally {
                    // Being in finally, this hides the bar and clears isLoadingMore on success and
                    // on error alike; without it a failed load would leave the flag set and block
                    // every later load.
                    progressLoadMoreHandler.sendEmptyMessage(0);
                  }
                }
              }.start();
            }
          }
        });

    // Hides the initial spinner once setup is done; fetchDataList shows it again when it actually
    // loads.
    hideProgressBar(progressSearchResult);

    // Restore state
    try {
      // Only onPause assigns dataListState, and the position is restored only when a saved state
      // exists.
      if (dataListState != null) {
        dataRecyclerViewLayoutManager.onRestoreInstanceState(dataListState);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns null when there is no active network, which fetchDataList treats as being offline.
   */
  private NetworkInfo getNetwork(Activity act) {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
    return connectivityManager.getActiveNetworkInfo();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Save list scroll state
    try {
      if (dataRecyclerViewLayoutManager != null) {
        dataListState = dataRecyclerViewLayoutManager.onSaveInstanceState();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, but fetchDataList returns at once after a page has loaded, so coming
    // back to the screen keeps the current list.
    fetchDataList();
  }

  private void fetchDataList() {
    // This guard prevents a reload and duplicate work once rows are present.
    if (!CollectionUtils.isEmpty(dataList)) return;
    progressDialog = new MySpotsDialog(activity, R.style.Custom);
    progressSearchResult.setVisibility(View.VISIBLE);
    new Thread() {
      public void run() {
        try {
          NetworkInfo networkInfo = getNetwork(activity);
          // When offline, an error dialog is posted and the method returns; the finally block
          // still runs, so the spinner is hidden.
          if (networkInfo == null) {
            progressDialog.dismiss();
            activity.runOnUiThread(
                new Runnable() {
                  public void run() {
                    AppDialog.showDialog(activity, "title_error_no_internet");
                  }
                });
            return;
          }
          // Both ids are joined into the key, and a null id appears as "null" through string
          // concatenation, so each author and category pair gets its own cache entry.
          String cacheKey = "LAST_DATA_DANH_NGON_CATEGORY_DETAIL" + categoryId + authorId;
          TypeToken<List<Quotations>> typeToken = new TypeToken<List<Quotations>>() {};
          // A null result from the cache makes the code run the remote query, with a null cursor,
          // and save the fetched rows under the same key.
          Page<Quotations> datas =
              BookCacheService.getInstance()
                  .loadCacheData(activity, cacheKey, Const._15_MINUTES, typeToken);
          if (datas == null) {
            datas =
                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                    .searchQuotationsNewest(
                        null,
                        authorId,
                        categoryId != null ? Arrays.asList(categoryId) : null,
                        BookType.quotations.name(),
                        null,
                        page,
                        getPageSize(),
                        null,
                        SearchMode.ALMOST);
            BookCacheService.getInstance().saveCacheData(activity, cacheKey, datas.getRows());
          }
          final List<Quotations> rows = datas.getRows();
          // Sets the cursor from the first page so that load-more continues after its last row.
          if (datas.getRows().size() > 0) lastDocument = datas.getLast();
          activity.runOnUiThread(
              new Runnable() {
                public void run() {
                  addDataItem(rows, false);
                  dataAdapter.notifyDataSetChanged();
                  // Passing true shows the no-data text when the first load yields nothing.
                  showResult(true);
                  progressSearchResult.setVisibility(View.GONE);
                }
              });
        } catch (Exception e) {
          Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
          activity.runOnUiThread(
              new Runnable() {
                public void run() {
                  // On failure the no-data text appears only if the list is still empty.
                  showResult(true);
                }
              });
        } finally {
          // Runs after success, failure and the offline return alike, so the dialog and spinner
          // never stay up.
          progressDialog.dismiss();
          hideProgressBar(progressSearchResult);
        }
      }
    }.start();
  }

  /**
   * Skips a null list and any item already present according to Quotations.equals; first = true
   * inserts at the front, otherwise the item is appended.
   */
  private void addDataItem(Quotations data, boolean first) {
    if (dataList == null) {
      return;
    }
    if (dataList.contains(data)) {
      return;
    }
    if (first) {
      dataList.add(0, data);
    } else {
      dataList.add(data);
    }
  }

  /**
   * Forwards items in order, so with first = true the batch ends up reversed: adding [a, b] gives
   * b at index 0 and a at index 1. Every call here passes false, which keeps the order.
   */
  private void addDataItem(List<Quotations> datas, boolean first) {
    for (Quotations data : datas) {
      addDataItem(data, first);
    }
  }

  /**
   * Posts to the UI thread, so worker threads can call it too; any exception from posting is
   * ignored.
   */
  private void hideProgressBar(final ProgressBar progressBar) {
    try {
      runOnUiThread(
          new Runnable() {
            public void run() {
              progressBar.setVisibility(View.GONE);
            }
          });
    } catch (Exception e) {
    }
  }

  /**
   * Both the tablet and phone branches, and the error path, return Const.PAGE_SIZE_5.
   */
  private int getPageSize() {
    try {
      return (getResources().getBoolean(R.bool.isTablet)
          ? Const.PAGE_SIZE_5
          : Const.PAGE_SIZE_5);
    } catch (Exception e) {
      return Const.PAGE_SIZE_5;
    }
  }

  private void loadAds(Activity root) {
    if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
      return;
    }
    // Users without a subscription get a bottom banner; subscribers have the ad container hidden
    // instead.
    if (!SubscriptionPlanService.hasRegistered()) {
      FrameLayout adContainer = root.findViewById(R.id.adViewContainerBottom);
      new BannerAdsInstance(this, adContainer, R.string.mango_book_related_bottom).setup();
    } else {
      LinearLayout layoutAdContainer = root.findViewById(R.id.layoutAdViewContainerBottom);
      layoutAdContainer.setVisibility(View.GONE);
    }
  }
}
