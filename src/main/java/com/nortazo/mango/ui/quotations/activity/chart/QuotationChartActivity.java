/*
 * Shows a scrolling list of quotations, fetched page by page from the TAMARIND_FIREBASE search
 * service. On every resume, fetchDataList loads the first page only while the list is still empty.
 * It reads a 15-minute cache first and falls back to the remote service, working on a background
 * thread and adding rows on the UI thread. Reaching the bottom of the list starts another
 * background fetch, which uses the page counter and the lastDocument cursor as shared state, while
 * loadingMore stops overlapping fetches. Scroll changes are also posted as OnScrollAtEndEvent,
 * which this activity receives between onStart and onStop to show or hide the move-to-top button.
 */
package com.nortazo.mango.ui.quotations.activity.chart;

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

import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.Quotations;
import com.nortazo.mango.model.SearchMode;
import com.nortazo.mango.model.event.OnScrollAtEndEvent;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.quotations.activity.listview.QuotationsAdapter;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.LangUtils;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QuotationChartActivity extends NoInternetBarActivity {
  /**
   * Upper limit checked before each load-more request, so the list can pass 100 by up to one page:
   * at 99 items a full page is still fetched and appended.
   */
  public static final int MAX_SIZE = 100;
  private AlertDialog progressDialog;
  private View root;
  private Parcelable dataListState;
  private TextView txtNoData;
  private ProgressBar progressSearchResult;
  private RecyclerView dataRecyclerView;
  /**
   * The same list instance is handed to the adapter and later re-passed by showResult; rows are
   * appended and duplicates, judged by equals, are skipped.
   */
  private List<Quotations> dataList = new ArrayList();
  private QuotationsAdapter dataAdapter;
  private RecyclerView.LayoutManager dataRecyclerViewLayoutManager;
  private AdView mAdView;
  public String lastCacheCoverUrl = null;
  /**
   * The first fetch uses 1, and each load-more pre-increments it, so the first scroll fetch asks
   * for page 2. An empty page still consumes a number.
   */
  private int page = 1;
  // last loaded document, used as the cursor for the next page
  private DocumentSnapshot lastDocument = null;
  private Activity activity;
  private LinearLayout layoutSearchResult;
  private ProgressBar progressLoadMore;
  private FloatingActionButton btnMoveToTop;
  private Gson gson = new Gson();
  // true while a load-more fetch is running; only read and written on the UI thread
  private boolean loadingMore = false;
    private FloatingActionButton btnClose;
    private TextView txtTitle;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().hide();
    setContentView(R.layout.activity_quotations_chart);
    activity = this;
    // init runs after setContentView because every view lookup inside it needs the inflated
    // layout.
    init(this, savedInstanceState);
  }

  private void init(Activity activity, Bundle savedInstanceState) {
    loadAds(activity);
    btnMoveToTop = (FloatingActionButton) activity.findViewById(R.id.btnMoveToTop);
    progressSearchResult = (ProgressBar) activity.findViewById(R.id.progressSearchResult);
    txtNoData = (TextView) activity.findViewById(R.id.txtNoData);
    progressLoadMore = (ProgressBar) activity.findViewById(R.id.progressLoadMore);
    btnClose = (FloatingActionButton) activity.findViewById(R.id.btnClose);
    txtTitle = (TextView) activity.findViewById(R.id.txtTitle);

    layoutSearchResult = (LinearLayout) activity.findViewById(R.id.layoutSearchResult);

    // The adapter must exist before showResult, which calls it whenever the list is non-empty.
    initDataList(activity);
    // Passing false leaves txtNoData alone, since no fetch has finished yet.
    showResult(false);
    LangUtils lang = new LangUtils(MainActivity.mainActivityInstance);
    String titleTXT = lang.getStringResourceByName("title_nav_quotations_top_long_text");
      txtTitle.setText(titleTXT);
    btnClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AlphaAnimationUtils.start(view);
        finish();
      }
    });

    checkMoveToTopBtn();
    doOnChangeHomeCover();
  }

  /**
   * An empty list hides the result layout and a non-empty one re-binds the adapter. txtNoData is
   * only touched when withDataFetchCompleted is true, so an empty load-more page never brings up
   * the no-data text.
   */
  private void showResult(boolean withDataFetchCompleted) {
    if (CollectionUtils.isEmpty(dataList)) {
      layoutSearchResult.setVisibility(View.GONE);
      if (withDataFetchCompleted) {
        txtNoData.setVisibility(View.VISIBLE);
      }
    } else {
      dataAdapter.setDataList(dataList);
      dataAdapter.notifyDataSetChanged();
      layoutSearchResult.setVisibility(View.VISIBLE);
      if (withDataFetchCompleted) {
        txtNoData.setVisibility(View.GONE);
      }
    }
  }

  private void initDataList(Activity activity) {
    this.progressSearchResult.setVisibility(View.VISIBLE);
    dataRecyclerView = activity.findViewById(R.id.recyclerView);
    // A grid layout manager with a span count of 1 lays the items out in a single column.
    RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
    dataRecyclerView.setLayoutManager(layoutManager);
    dataAdapter = new QuotationsAdapter(activity, dataList);
    dataRecyclerView.setAdapter(dataAdapter);
    this.dataRecyclerViewLayoutManager = dataRecyclerView.getLayoutManager();

    // Built while init runs on the UI thread, so handleMessage runs there too. The worker's
    // finally block messages it, which clears loadingMore and the spinner after success, failure,
    // or a skipped fetch.
    Handler handler = new Handler() {
      @Override
      public void handleMessage(Message message) {
        progressLoadMore.setVisibility(View.GONE);
        loadingMore = false;
      }
    };

    dataRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // when the last item of the list is reached
        if (!recyclerView.canScrollVertically(1) && !loadingMore) {
          loadingMore = true;
          progressLoadMore.setVisibility(View.VISIBLE);
          new Thread() {
            @Override
            public void run() {
              try {
                if (dataList.size() < MAX_SIZE) {
                  // page is pre-incremented before the request, and lastDocument is passed as the
                  // cursor for where the next page starts.
                  Page<Quotations> rs = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                          .searchQuotationsMostStar(null, null,
                          null, BookType.quotations.name(), null, ++ page, getPageSize(),
                          lastDocument, SearchMode.ALMOST);

                  // The cursor only advances when rows came back, so an empty page keeps the
                  // previous cursor.
                  if (rs.getRows().size() > 0) {
                    lastDocument = rs.getLast();
                  }
                  // Rows are added to the list on the UI thread, where the adapter reads it.
                  activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      addDataItem(rs.getRows(), false);
                      dataAdapter.notifyDataSetChanged();
                      showResult(false);
                    }
                  });
                }

              } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
              } finally {
                handler.sendEmptyMessage(0);
              }
            }
          }.start();
        }
        // Posted on every scroll-state change, not only at the end; onMessageEvent decides what
        // the button shows.
        EventBusUtils.post(new OnScrollAtEndEvent());
      }

    });

    // Hides the spinner shown above straight away; fetchDataList shows it again when it actually
    // loads.
    hideProgressBar(progressSearchResult);

    try {
      if (dataListState != null) {
        dataRecyclerViewLayoutManager.onRestoreInstanceState(dataListState);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void checkMoveToTopBtn() {
    btnMoveToTop.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        try {
          // Jumps to the top, then hides the button 2000 ms later on the main looper.
          dataRecyclerView.scrollToPosition(0);
          new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
              try {
                btnMoveToTop.setVisibility(View.GONE);
              } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
              }
            }

          }, 2000); // Miliseconds
        } catch (Exception e) {
          Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
      }
    });
  }

  /**
   * A null result is treated by fetchDataList as having no connection.
   */
  private NetworkInfo getNetwork(Activity activity) {
    ConnectivityManager cm = (ConnectivityManager) activity.
            getSystemService(Context.CONNECTIVITY_SERVICE);

    // test for connection
    return cm.getActiveNetworkInfo();
  }

  @Override
  public void onPause() {
    super.onPause();
    try {
      // Keeps the scroll position of the layout manager in dataListState.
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
    // Called on every resume, but fetchDataList returns at once when rows are already loaded, so
    // coming back to the screen does not fetch again.
    fetchDataList();
  }

  private void fetchDataList() {
    if (!CollectionUtils.isEmpty(dataList) ) {
      return;
    }
    // A new dialog is made on each loading call and dismissed in the finally block.
    progressDialog = new MySpotsDialog(activity, R.style.Custom);
    this.progressSearchResult.setVisibility(View.VISIBLE);
    new Thread() {
      @Override
      public void run() {
        try {
          NetworkInfo network = getNetwork(activity);
          if (network == null) {
            progressDialog.dismiss();
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // The error dialog is looked up by its resource-name key.
                AppDialog.showDialog(activity, "title_error_no_internet");
              }
            });

          } else {
            // Cached rows are stored under a fixed key and stay valid for Const._15_MINUTES. On a
            // cache miss, the current page is fetched with no cursor and its rows are saved for
            // the next call.
            Page<Quotations> rs = BookCacheService.getInstance().loadCacheData(activity,
                    "LAST_DATA_DANH_NGON_CATEGORY_DETAILTOP", Const._15_MINUTES, new TypeToken<List<Quotations>>() {
                    });
            if (rs == null) {
              rs = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                      .searchQuotationsMostStar(null, null,
                      null, BookType.quotations.name(), null, page, getPageSize(),
                      null, SearchMode.ALMOST);
              BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_DANH_NGON_CATEGORY_DETAILTOP", rs.getRows());
            }

            final List<Quotations> rows = rs.getRows();
            // Same cursor rule as the load-more path: lastDocument only moves when the page has
            // rows.
            if (rs.getRows().size() > 0) {
              lastDocument = rs.getLast();
            }
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                addDataItem(rows, false);
                dataAdapter.notifyDataSetChanged();
                // true here, so a still-empty list shows the no-data text.
                showResult(true);
                progressSearchResult.setVisibility(View.GONE);
              }
            });
          }
        } catch (Exception e) {
          Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // After a failure the list is usually still empty, so this shows the no-data text.
              showResult(true);
            }
          });
        } finally {
          progressDialog.dismiss();
          // The finally block runs on the worker thread, so the hide step is posted to the UI
          // thread inside hideProgressBar.
          hideProgressBar(progressSearchResult);
        }
      }
    }.start();
  }

  /**
   * Returns with no change when the list is null or already holds an equal item; addFirst inserts
   * at index 0 instead of appending.
   */
  private void addDataItem(Quotations item, boolean addFirst) {
    if (dataList == null) {
      return;
    }
    if (dataList.contains(item)) {
      return;
    }
    if (addFirst) {
      dataList.add(0, item);
    } else {
      dataList.add(item);
    }

  }

  /**
   * Items are handled in order, so with addFirst true a batch [a, b] ends up as b, a ahead of the
   * old rows.
   */
  private void addDataItem(List<Quotations> list, boolean addFirst) {
    for (Quotations item : list) {
      addDataItem(item, addFirst);
    }
  }

  /**
   * Posts the hide to the UI thread so worker threads can call it; any exception from posting is
   * swallowed.
   */
  private void hideProgressBar(final ProgressBar progress) {
    try {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          progress.setVisibility(View.GONE);
        }
      });
    } catch (Exception e) {

    }
  }

  private int getPageSize() {
    try {
      boolean isTablet = getResources().getBoolean(R.bool.isTablet);
      // Both the normal path and the exception path return Const.PAGE_SIZE_5, so the tablet flag
      // does not change the size.
      return Const.PAGE_SIZE_5;
    } catch (Exception e) {

    }
    return Const.PAGE_SIZE_5;
  }

  private void loadAds(Activity activity) {
    if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
      return;
    }

    // Users without a registration get a bottom banner; for registered users the banner container
    // is hidden.
    boolean hasRegistered = SubscriptionPlanService.hasRegistered();
    if (!hasRegistered) {
      FrameLayout adContainerViewBottom = (FrameLayout) activity.findViewById(R.id.adViewContainerBottom);
      BannerAdsInstance admobInstance = new BannerAdsInstance(this.activity, adContainerViewBottom, R.string.mango_book_related_bottom);
      admobInstance.setup();
    } else {
      ((LinearLayout) activity.findViewById(R.id.layoutAdViewContainerBottom)).setVisibility(View.GONE);
    }

  }

  public void onStart() {
    super.onStart();
    // Registered only while the activity is started, so scroll events reach onMessageEvent only in
    // that window.
    EventBusUtils.register(this);
  }

  public void onStop() {
    super.onStop();
    EventBusUtils.unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(OnScrollAtEndEvent event) {
    try {

      // canScrollVertically(-1) is false when the list is already at its top, so the button is
      // hidden there and shown anywhere else.
      if (!dataRecyclerView.canScrollVertically(-1)) {
        btnMoveToTop.setVisibility(View.GONE);
        return;
      }
      btnMoveToTop.setVisibility(View.VISIBLE);

    } catch (Exception e) {
      Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
    }

  }

}
