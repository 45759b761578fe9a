/*
 * Shows one user's collections in a paged grid, with an optional banner ad, a close button and a
 * move-to-top button. The user id, display name and access filter come from the launching intent's
 * extras in onCreate, and init then sets up the views, the grid and the listeners. onResume starts
 * the first load on a background thread, using cached rows when the cache returns any and the
 * Tamarind Firebase search service otherwise. Each time scrolling settles at the bottom of the
 * list, the next page is fetched from the same service. Both paths merge rows into the shared
 * dataList on the UI thread through addDataItem, which skips duplicates, and then redraw with
 * showResult.
 */
package com.nortazo.mango.ui.userdetail;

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

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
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
import com.nortazo.mango.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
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
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserDetailCollectionActivity  extends NoInternetBarActivity {
    private String userId;
    private String userName;
    /**
     * Access filter passed to the search and included in the cache key; stays null when the extra
     * is absent.
     */
    private PublicAccessEnum publicAccess;
    private Activity activity;

    private LinearLayout layoutSearchResult;
    private RecyclerView recyclerView;
    private TextView txtNoData;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private SwipeRefreshLayout swipeLayout;
    private FloatingActionButton btnMoveToTop;
    private FloatingActionButton btnClose;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private Parcelable recyclerViewState;
    private UserCollectionAdapter recyclerViewAdapter;
    private TextView txtTitle;

    /**
     * Page number of the last request. The first load sets it to 1 and each load-more
     * pre-increments it, so the first scroll-triggered request asks for page 2.
     */
    private int page = 1;
    /**
     * Stops a second load-more from starting while one runs. It is set on the UI thread when a
     * load starts, and loadMoreHandler clears it once the thread finishes, whether the load
     * succeeded or failed.
     */
    private boolean loadingMore = false;
    private AlertDialog progressDialog;
    /**
     * Cursor handed to the search service so the next page continues after the last row already
     * fetched. It is updated only when a page returns at least one row.
     */
    private DocumentSnapshot lastDocument=null;
    private Book book;
    private View root;
    private BookRelatedViewModel viewModel;
    /**
     * Single list shared with the adapter and filled by both loaders. Every change to it is posted
     * to the UI thread through runOnUiThread.
     */
    private List<UserCollection> dataList = new ArrayList<>();
    public String lastCacheCoverUrl = null;
    //support library json
    private Gson gson= new Gson();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        // Load resources
        setContentView(R.layout.activity_user_collection);
        activity = this;
        Bundle bundle = getIntent().getExtras();
        if(bundle.containsKey("userId"))
            this.userId = bundle.getString("userId");
        if(bundle.containsKey("userName"))
            this.userName = bundle.getString("userName");
        // valueOf throws IllegalArgumentException if the extra is not the name of a
        // PublicAccessEnum constant.
        if(bundle.containsKey("publicAccess"))
            this.publicAccess = PublicAccessEnum.valueOf(bundle.getString("publicAccess"));
        // init uses userName for the title and the loaders use userId and publicAccess, so the
        // extras must be read first.
        init(activity);
    }

    /**
     * Initialize
     * @param activity
     */
    private void init(Activity activity){
        this.loadAds(activity);

        swipeLayout = activity.findViewById(R.id.swipeLayout);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });
        String langPrefix = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_user_collection_prefix");
        String langTitle = String.format(langPrefix, this.userName);
        txtTitle.setText(langTitle);
        // The grid and adapter must exist before showResult, which uses recyclerViewAdapter and
        // recyclerView whenever the list is not empty.
        this.initDataList(activity);
        // dataList is still empty here, so this only hides the result layout and leaves the
        // no-data text alone.
        this.showResult(false);
        this.checkMoveToTop(activity);
        this.doOnChangeHomeCover();
    }

    /**
     * Intialize move to top button
     */
    private void checkMoveToTop(Activity activity) {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Handler is created on the main thread, so the delayed scroll runs there 50
                // ms after the tap.
                Handler handler = new Handler();
                handler.postDelayed(() -> { //Do something after 50ms
                    try {
                        // SNAP_TO_START makes the smooth scroll stop with item 0 aligned to the
                        // top edge, not just somewhere on screen.
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(activity) {

                            @Override protected int getVerticalSnapPreference() {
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
     * With an empty list the result layout is hidden. Otherwise the adapter gets the list,
     * recycled views are discarded and every item rebinds. The no-data text changes only when
     * showNoDataText is true, so load-more redraws never toggle it.
     */
    private void showResult(boolean showNoDataText){
        if(CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if(showNoDataText)
                txtNoData.setVisibility(View.VISIBLE);
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if(showNoDataText)
                txtNoData.setVisibility(View.GONE);
        }
    }
    /**
     * Init data list
     */
    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);
        // Two columns on phones, four when the isTablet boolean resource is true.
        int columnCount = 2;
        // set a grid layout manager, more columns on tablets
        Boolean tablet = getResources().getBoolean(R.bool.isTablet);
        if (tablet) { // Wide screen
            columnCount = 4;
        }
        NoCrashGridLayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, columnCount);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);


        // create an Object for Adapter
        recyclerViewAdapter = new UserCollectionAdapter(activity, dataList);

        // set the adapter object to the Recyclerview
        recyclerView.setAdapter(recyclerViewAdapter);
        this.recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // This Handler is created on the main thread, so handleMessage runs there even though the
        // load thread sends the message. That lets it safely hide the progress bar and reset
        // loadingMore.
        Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // handle the result
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // False when the list cannot move further down. This is checked on every scroll
                // state change, so each settle at the bottom starts another load unless one is
                // already running.
                if (!recyclerView.canScrollVertically(1) && !loadingMore){
                    // Set before the thread starts, so later scroll state changes during the load
                    // do not start another one.
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    // Load more
                    new Thread() {
                        public void run() {
                            try {
                                // TamarindService
                                INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                // Advances the shared page counter on the worker thread. For
                                // example, after the first load page is 1, so this request uses 2
                                // and the next one uses 3.
                                int pageNo = ++ page;
                                String langCode = null;

                                Page<UserCollection> rows = searchService.searchUserCollectionNewest(
                                        langCode,
                                        userId,
                                        publicAccess,
                                        pageNo,
                                        Const.PAGE_SIZE_10, lastDocument);
                                // An empty page leaves lastDocument unchanged, so a later scroll
                                // repeats the query from the same cursor.
                                if(rows.getRows().size() > 0){
                                    lastDocument = rows.getLast();
                                }
                                // The adapter and views may only change on the UI thread, so
                                // merging and redrawing are posted there. Passing false appends
                                // rows at the end and skips any already present.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        addDataItem( rows.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception ex) {
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                // handle the result
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }

                // Publish message
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });
        // Restore state
        try {
            // Restores a scroll position previously saved by onPause, if one exists; a failure is
            // only logged.
            if(this.recyclerViewState != null)
                recyclerViewLayoutManager.onRestoreInstanceState(this.recyclerViewState);
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Return the active network, or null if there is no connection.
     * @param activity
     * @return
     */
    private NetworkInfo getNetwork(Activity activity) {
        // getActiveNetworkInfo returns null when no network is active, and fetchDataList uses that
        // null to detect being offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Save the recyclerView state so it can be restored later
     **/
    @Override
    public void onPause() {
        super.onPause();
        // Save state
        try {
            // The layout manager exists only after init, so this check covers a pause that happens
            // before setup finished.
            if(this.recyclerViewLayoutManager != null)
                this.recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once when rows are already loaded, so
        // returning to this screen does not reload.
        this.fetchDataList();
    }

    private void fetchDataList(){
        // A non-empty list means an earlier load has already filled it.
        if(!CollectionUtils.isEmpty(this.dataList))
            return;
        // Set up Dialog
        progressDialog = new MySpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                try {
                    // Check internet connection
                    NetworkInfo activeNetwork = getNetwork(activity);
                    // When offline, shows the no-internet dialog and returns. The finally block
                    // still dismisses the dialog and hides the spinner.
                    if (activeNetwork == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    // A fresh first load restarts page counting, so the next load-more asks for
                    // page 2.
                    page = 1;
                    String langCode = null;
                    // Cache key is built per user and access filter. For example, user "u42" with
                    // no filter gives "LAST_DATA_RELATED_TOP_USER_COLLECTION_u42_".
                    String keyData = new StringBuilder("LAST_DATA_RELATED_TOP_").append(RelatedTypeEnum.USER_COLLECTION.name())
                            .append("_")
                            .append(userId)
                            .append("_")
                            .append((publicAccess == null ? "" : publicAccess.name()))
                            .toString();
                    // TamarindService
                    INewsSearchService searchSerivce = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    // Get data from cache
                    Page<UserCollection> rowsPage = null;
                    // Reads the cache under this key with the Const._1_HOUR argument. A null
                    // result means no usable cached rows, so the search service is queried and its
                    // rows are written back under the same key.
                    rowsPage = BookCacheService.getInstance().loadCacheData(activity, keyData,
                            Const._1_HOUR,
                            new TypeToken<List<UserCollection>>() {});
                    if(rowsPage == null) {
                        rowsPage = searchSerivce.searchUserCollectionNewest(langCode, userId, publicAccess, page, Const.PAGE_SIZE_10, lastDocument);
                        if(rowsPage.getRows().size() > 0){
                            lastDocument = rowsPage.getLast();
                        }
                        BookCacheService.getInstance().saveCacheData(activity, keyData, rowsPage.getRows());
                    }
                    final Page<UserCollection> resultPage = rowsPage;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            addDataItem(resultPage.getRows(), false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // Passing true lets an empty first result show the no-data text.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // This finally block runs after success, after the offline return and after an
                    // exception, so the spinner is hidden in each of these cases.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }
    /**
     * Add new item
     * @param book
     * @param first true to add at the top, otherwise at the end
     */
    private void addDataItem(UserCollection book, boolean first){
        if(this.dataList == null)
            return;

        // contains uses UserCollection equality, so an item equal to one already listed is skipped
        // rather than shown twice across pages or cache reloads.
        if(dataList.contains(book)){
            return;
        }
        if(first) {
            dataList.add(0, book);
        } else {
            dataList.add(book);
        }
    }

    /**
     * Add multi item
     * @param dataList
     * @param first true to add at the top, otherwise at the end
     */
    private void addDataItem(List<UserCollection> dataList, boolean first){
        // With first false, items are appended in their given order. With first true, each item is
        // inserted at index 0, so the batch ends up reversed at the top.
        for (UserCollection data: dataList){
            this.addDataItem(data, first);
        }

    }

    /**
     * Hide progress bar
     * @param progress
     */
    private void hideProgressBar(ProgressBar progress){
        // Posting through runOnUiThread lets the load thread call this method; any exception is
        // swallowed.
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) { }
    }

    /**
     * Load ads
     */
    private void loadAds(Activity activity){
        // Show Google Ads?
        if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion())){
            return;
        }
        // Show banner only when not yet registered
        if(!SubscriptionPlanService.hasRegistered()){
            // Users who have not registered get a bottom banner in adViewContainerBottom;
            // registered users have the whole bottom ad container hidden.
            FrameLayout adViewContainer = (FrameLayout) activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(this, adViewContainer, R.string.mango_book_related_bottom).setup();
        } else {
            LinearLayout adViewContainer = (LinearLayout) activity.findViewById(R.id.layoutAdViewContainerBottom);
            adViewContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity is registered from onStart to onStop, so scroll events update the button
        // only while the screen is visible.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Receives the OnScrollAtEndEvent that this screen's scroll listener posts on every scroll
     * state change. It shows the move-to-top button only when the list can still scroll up,
     * meaning it is not already at the top.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            if(!recyclerView.canScrollVertically(-1) ){
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        }  catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

}
