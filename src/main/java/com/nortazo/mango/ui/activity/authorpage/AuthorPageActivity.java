/*
 * Shows a list of authors in a wrapping flexbox grid, loaded page by page. On each resume with an
 * empty list, a background thread loads the first page, either from a one-day cache or from the
 * search service. It then appends the rows on the UI thread. Reaching the bottom edge starts
 * another thread that requests the next page, passing the last document seen as a cursor. The
 * shared isLoading flag stops a second load from starting while one is running. Each scroll-state
 * change posts an event whose main-thread subscriber shows or hides the move-to-top button.
 */
package com.nortazo.mango.ui.activity.authorpage;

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

import com.nortazo.mango.Const;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Author;
import com.nortazo.mango.model.AuthorSortType;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.event.OnScrollAtEndEvent;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.activity.authorpage.listview.AuthorLargeAdapter;
import com.nortazo.mango.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AuthorPageActivity extends NoInternetBarActivity {
    private Activity activity;
    private View root;
    /**
     * Scroll position captured by onPause and handed to the layout manager in initDataList.
     */
    private Parcelable recyclerViewState;
    /**
     * The adapter displays this same list, and every append goes through addDataItem on the UI
     * thread.
     */
    private List<Author> dataList;
    private AuthorLargeAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private BookRelatedViewModel viewModel;
    private FloatingActionButton btnMoveToTop;
    private FloatingActionButton btnClose;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    /**
     * Zero-based page counter: fetchDataList resets it to 0 before the first request, and each
     * load-more pre-increments it.
     */
    private int page = 1;
    /**
     * Set to true on the UI thread before a worker starts, and cleared on the UI thread through
     * the handler or runOnUiThread. It is volatile so the flag's value is shared across threads.
     */
    private volatile boolean isLoading = false;
    private AlertDialog progressDialog;
    /**
     * Cursor for the next searchAuthorHavingDesc call, written by worker threads. Only the service
     * branch updates it; a cache hit leaves it unchanged.
     */
    private DocumentSnapshot lastDocument = null;
    public String lastCacheCoverUrl = null;
    private Gson gson = new Gson();

    public AuthorPageActivity() {
        // Creating the list here means showResult and the adapter receive an empty list, not null,
        // before any load finishes.
        dataList = new ArrayList<Author>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_author_page);
        activity = AuthorPageActivity.this;
        init(AuthorPageActivity.this);
    }

    /**
     * View lookups must come before initDataList and showResult, because showResult reads
     * layoutSearchResult. With the list still empty, showResult(false) hides the result layout and
     * leaves the no-data text as it is.
     */
    private void init(Activity activity) {
        loadAds(activity);

        layoutSearchResult = (LinearLayout) activity.findViewById(R.id.layoutSearchResult);
        txtNoData = (TextView) activity.findViewById(R.id.txtNoData);
        progressSearchResult = (ProgressBar) activity.findViewById(R.id.progressSearchResult);
        progressLoadMore = (ProgressBar) activity.findViewById(R.id.progressLoadMore);
        btnMoveToTop = (FloatingActionButton) activity.findViewById(R.id.btnMoveToTop);
        btnClose = (FloatingActionButton) activity.findViewById(R.id.btnClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                AuthorPageActivity.this.finish();
            }
        });

        initDataList(activity);
        showResult(false);
        checkMoveToTop(activity);
        doOnChangeHomeCover();
    }

    /****** OnTop ********/
    private void checkMoveToTop(Activity activity) {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new Handler()).postDelayed(() -> {

                    try {
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(activity) {
                            @Override
                            protected int getVerticalSnapPreference() {
                                return LinearSmoothScroller.SNAP_TO_START;
                            }
                        };
                        smoothScroller.setTargetPosition(0);
                        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }, 50);
            }
        });
    }

    /**
     * The parameter shadows the field and only decides whether the no-data text is touched.
     * Load-more passes false, so that text is left unchanged.
     */
    private void showResult(boolean txtNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (txtNoData) {
                this.txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the recycled pool before notifyDataSetChanged makes the adapter bind fresh
            // view holders instead of reusing cached ones.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (txtNoData) {
                this.txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        recyclerView = (RecyclerView) activity.findViewById(R.id.recyclerView);

        // use a flexbox layout manager
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(activity);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        recyclerViewAdapter = new AuthorLargeAdapter(activity, activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        this.recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // Built during onCreate on the main thread, so handleMessage runs there. The load-more
        // worker's finally block sends message 0, which hides the spinner and re-enables loading
        // even when the request threw.
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                //SETUP UI
                progressLoadMore.setVisibility(View.GONE);
                isLoading = false;
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false only at the bottom edge. Each scroll-state
                // change there starts a load-more thread unless a load is already running.
                if (!recyclerView.canScrollVertically(1) && !isLoading) {
                    isLoading = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    Thread t = new Thread() {
                        public void run() {

                            try {
                                // The sort type is taken from the cached setting and defaults to
                                // AuthorSortType.name. An unknown value makes valueOf throw
                                // IllegalArgumentException, which the catch below logs.
                                String bookSourceStr = ConfigCacheService.hasSettingKey("SETTING_AUTHOR_SORT_TYPE") ?
                                        ((String) ConfigCacheService.getSettingValue("SETTING_AUTHOR_SORT_TYPE")) : AuthorSortType.name.name();
                                INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                // Pre-increment: after the initial fetch sets page to 0, the first
                                // load-more asks for page 1 and the next for page 2.
                                Page<Author> page = newsSearchService.searchAuthorHavingDesc(++AuthorPageActivity.this.page,
                                        Const.PAGE_SIZE_20, AuthorSortType.valueOf(bookSourceStr), lastDocument);
                                // Only a non-empty page moves the cursor, so an empty result keeps
                                // lastDocument for the next attempt.
                                if (page.getRows().size() > 0) {
                                    lastDocument = page.getLast();
                                }

                                // Rows are appended on the UI thread because dataList is the
                                // adapter's backing list.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(page.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                handler.sendEmptyMessage(0);
                            }
                        }
                    };
                    t.start();
                }
                // Posted on every scroll-state change, not only at the bottom, so the move-to-top
                // button tracks the current position.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        // Restore the saved scroll position, if any.
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns null when there is no active network, and fetchDataList treats that as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (this.recyclerViewLayoutManager != null) {
                // The saved state is kept in a field rather than in the Bundle, so it only
                // survives while this instance lives.
                this.recyclerViewState = this.recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // fetchDataList returns at once when the list already has rows, so only a resume with an
        // empty list triggers a load.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        // Raising the flag first stops the scroll listener from starting a concurrent load-more
        // while the first page is loading.
        isLoading = true;
        this.progressDialog = new MySpotsDialog(activity, R.style.Custom);
        this.progressSearchResult.setVisibility(View.VISIBLE);
        Thread progressThread = new Thread() {
            public void run() {

                try {
                    // When offline, no request is made; an error dialog is shown on the UI thread
                    // and the list stays empty.
                    if (getNetwork(activity) == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        String bookSourceStr = ConfigCacheService.hasSettingKey("SETTING_AUTHOR_SORT_TYPE") ?
                                ((String) ConfigCacheService.getSettingValue("SETTING_AUTHOR_SORT_TYPE")) : AuthorSortType.name.name();
                        // Resets the field; the local variable named page declared below shadows
                        // it, which is why the request reads AuthorPageActivity.this.page.
                        page = 0;
                        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                        BookCacheService cache = BookCacheService.getInstance();
                        // Looks up rows stored under this key within Const.ONE_DAY. A null result
                        // sends the code to query the service and store the fresh rows.
                        Page<Author> page = cache.loadCacheData(activity, "LAST_DATA_AUTHOR_PAGE",
                                Const.ONE_DAY,
                                new TypeToken<List<Author>>() {
                                }
                        );
                        if(null == page) {
                            page = newsSearchService.searchAuthorHavingDesc(AuthorPageActivity.this.page,
                                    Const.PAGE_SIZE_20, AuthorSortType.valueOf(bookSourceStr), lastDocument);

                            if(page.getRows().size() > 0) {
                                lastDocument = page.getLast();
                            }

                            // Only the rows are cached, not the cursor.
                            cache.saveCacheData(activity, "LAST_DATA_AUTHOR_PAGE", page.getRows());
                        }

                        final List<Author> rows = page.getRows();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // Passing true lets an empty first page show the no-data text.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // By putting the dismiss() in a finally block,
                    // we insure that it is always called and we don't
                    // leave the dialog on the screen.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                    // The flag is cleared on the UI thread whatever the outcome, after the dialog
                    // and spinner are dismissed.
                    activity.runOnUiThread(() -> isLoading = false);
                }
            }
        };
        progressThread.start();
    }

    /**
     * Duplicates are skipped through List.contains, so Author equality decides what counts as the
     * same author; each check scans the whole list. scrollTop inserts at the front, but every call
     * in this class passes false.
     */
    private void addDataItem(Author item, boolean scrollTop) {
        if (this.dataList == null || this.dataList.contains(item)) {
            return;
        }

        if (scrollTop) {
            this.dataList.add(0, item);
        } else {
            this.dataList.add(item);
        }
    }

    private void addDataItem(List<Author> items, boolean scrollTop) {
        for (Author item : items) {
            addDataItem(item, scrollTop);
        }
    }

    /**
     * Posts the visibility change to the UI thread so worker threads can call it. Any exception
     * from posting is silently ignored.
     */
    private void hideProgressBar(final ProgressBar progressBar) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {

        }
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        // Users without a registered plan get a bottom banner; registered users have the whole ad
        // container hidden.
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adContainerView = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this, adContainerView, R.string.mango_book_related_bottom);
            bannerAdsInstance.setup();
        } else {
            LinearLayout parentAdView = (LinearLayout) activity.findViewById(R.id.layoutAdViewContainerBottom);
            parentAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscription lasts from onStart to onStop, so scroll events posted while the
        // activity is stopped are not delivered here.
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
            // canScrollVertically(-1) is false only when the list is at its top edge, where the
            // move-to-top button has nothing to do and is hidden.
            if (!recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
