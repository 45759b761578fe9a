/*
 * Shows the books of one portfolio, passed as JSON in the "portfolio" intent extra, in a
 * single-column list the user can reorder by dragging. onCreate parses the portfolio, and init
 * wires up the views, the ads, the adapter and a drag-only ItemTouchHelper. onResume calls
 * fetchDataList, which checks connectivity on a worker thread, sorts the portfolio's books by
 * weight and fills dataList on the UI thread. Each drag step writes both affected books through
 * PortfolioService and posts a sync event. EventBus registration lasts from onStart to onStop, and
 * during that time scroll events show or hide the move-to-top button.
 */
package com.nortazo.mango.ui.userdetail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.UserPortfolio;
import com.nortazo.mango.model.UserPortfolioBook;
import com.nortazo.mango.model.event.OnScrollAtEndEvent;
import com.nortazo.mango.model.event.OnSyncMyUserdetailStatusRealtimeEvent;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.PortfolioService;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.userdetail.listview.PortfolioBookReorderableAdapter;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.JsonUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PortfolioBookReorderableActivity extends NoInternetBarActivity {

    private Activity activity;
    private AlertDialog progressDialog;
    private int page = 1;
    private View root;
    private ProgressBar progressSearchResult;
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Layout state captured in onPause; initDataList applies it only when it is non-null at that
     * moment.
     */
    private Parcelable recyclerViewState;
    private PortfolioBookReorderableAdapter recyclerViewAdapter;
    private FloatingActionButton btnMoveToTop, btnClose;
    private BookRelatedViewModel viewModel;
    private UserPortfolio portfolio;
    /**
     * The list handed to the adapter at construction and again through setDataList; fetchDataList
     * does nothing while it is non-empty, so books are loaded once per activity instance.
     */
    private List<UserPortfolioBook> dataList = new ArrayList<UserPortfolioBook>();
    public String lastCacheCoverUrl = null;
    private TextView txtTitle;
    private Gson gson = new Gson();

    @SuppressLint("LongLogTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_porfolio_book_reorderable);
        this.activity = this;
        Bundle extras = getIntent().getExtras();

        // If the extra is absent, portfolio stays null, the adapter receives null, and the later
        // portfolio.getPortfolioBooks() call throws inside fetchDataList's try, where it is only
        // logged.
        if (extras.containsKey("portfolio")) {
            this.portfolio = JsonUtils.jsonToObject((String) extras.get("portfolio"), new TypeToken<UserPortfolio>() {});
        }


        // Must run after the portfolio is parsed, because initDataList passes it to the adapter.
        init(activity);
    }

    private void init(Activity activity) {

        loadAds(activity);

        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);
        btnClose = activity.findViewById(R.id.btnClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        // initDataList has to come first: showResult calls recyclerViewAdapter whenever dataList
        // is non-empty. dataList is still empty here, so showResult(false) only hides
        // layoutSearchResult and leaves the no-data text alone.
        initDataList(activity);
        showResult(false);
        checkMoveToTop(activity);
        doOnChangeHomeCover();
    }

    private void checkMoveToTop(Activity activity) {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posts with a 50 ms delay to the main thread; the scroller's SNAP_TO_START aligns
                // item 0 with the top edge instead of stopping once it is merely visible.
                new Handler().postDelayed(() -> {
                    try {
                        RecyclerView.SmoothScroller scroller = new LinearSmoothScroller(PortfolioBookReorderableActivity.this.activity) {
                            @Override
                            protected int getVerticalSnapPreference() {
                                return LinearSmoothScroller.SNAP_TO_START;
                            }
                        };
                        scroller.setTargetPosition(0);
                        PortfolioBookReorderableActivity.this.recyclerView.getLayoutManager().startSmoothScroll(scroller);
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }, 50);
            }
        });
    }

    /**
     * With an empty list, the result area is hidden, and the no-data text is shown only if
     * showNoData is true. Otherwise the adapter gets the list, the recycled view pool is cleared
     * so old holders are not reused, and every row is rebound.
     */
    private void showResult(boolean showNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (showNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        this.recyclerView = activity.findViewById(R.id.recyclerView);
        // A span count of 1 makes the grid a single vertical column.
        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerViewAdapter = new PortfolioBookReorderableAdapter(activity, this.portfolio, this.dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

        // simpleCallback is an instance field initializer, so it already exists when onCreate
        // reaches this point.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Kept so onPause can save the scroll state.
        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }

    }

    // Drag up/down to reorder; swiping is disabled
    ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

            try {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                recyclerViewAdapter.onItemMove(fromPosition, toPosition);

                UserPortfolioBook dataItemFrom = dataList.get(fromPosition);
                UserPortfolioBook dataItemTo = dataList.get(toPosition);

                PortfolioService.getInstance().updateCurrentUserPortfolioBook(dataItemFrom);
                PortfolioService.getInstance().updateCurrentUserPortfolioBook(dataItemTo);
                EventBusUtils.post(new OnSyncMyUserdetailStatusRealtimeEvent());
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

        }

    };


    /**
     * Returns null when there is no active network; fetchDataList treats that as offline.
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
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once after the first successful load.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(this.dataList))
            return;

        this.progressDialog = new MySpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        // Worker thread; every view change it makes goes through runOnUiThread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo activeNetwork = getNetwork(activity);

                    // Offline: show the no-internet dialog and leave dataList empty, so the next
                    // resume tries again.
                    if (activeNetwork == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {

                        page = 1;
                        // The portfolio's book map values are copied into a list and sorted by
                        // ascending weight, so weights 3, 1, 2 give the order 1, 2, 3. A null
                        // weight on the left of compareTo throws and is caught below.
                        List<UserPortfolioBook> bookList = new ArrayList<UserPortfolioBook>(portfolio.getPortfolioBooks().values());
                        bookList.sort((book1, book2) -> book1.getWeight().compareTo(book2.getWeight()));

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Appends in sorted order, skipping any book that dataList already
                                // contains.
                                addDataItem(bookList, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // showResult(true) shows the no-data text if the portfolio had no
                                // books.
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
        };

        thread.start();
    }

    /**
     * Duplicates are found with contains, meaning equals on UserPortfolioBook; a null dataList
     * turns the call into a no-op.
     */
    private void addDataItem(UserPortfolioBook bookList, boolean addFirst) {
        if (this.dataList == null)
            return;

        if (this.dataList.contains(bookList))
            return;

        if (addFirst) {
            this.dataList.add(0, bookList);
        } else {
            this.dataList.add(bookList);
        }
    }

    /**
     * With addFirst true, each book is inserted at index 0, so [a, b, c] ends up as c, b, a at the
     * front; fetchDataList passes false and keeps the sorted order.
     */
    private void addDataItem(List<UserPortfolioBook> bookList, boolean addFirst) {
        for (UserPortfolioBook book : bookList) {
            addDataItem(book, addFirst);
        }
    }

    /**
     * Can be called from the worker thread, since the change is posted to the UI thread; any
     * exception from posting is dropped.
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

        }
    }

    /**
     * No ads at all when ConfigCacheService flags the current app version. Unregistered users get
     * a bottom banner; registered users have the banner container hidden.
     */
    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion()))
            return;

        boolean hasReg = SubscriptionPlanService.hasRegistered();
        if (!hasReg) {
            FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance adsInstance = new BannerAdsInstance(this, adViewContainerBottom, R.string.mango_book_related_bottom);
            adsInstance.setup();

        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so scroll events arrive only while the screen is visible;
        // onStop unregisters to match.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @SuppressLint("LongLogTag")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final OnScrollAtEndEvent event) {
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
