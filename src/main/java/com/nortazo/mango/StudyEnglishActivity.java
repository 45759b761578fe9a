/*
 * Shows a screen of English study books. It has four navigation tiles that open a category screen,
 * and a grid of top-starred books from the CATEGORY_TODAY ids that loads more as the user scrolls.
 * Setup runs on every onResume: initView wires the listeners and ads, then loadData waits 500 ms
 * before building the grid through initToday, initDataListToday and fetchDataListToday. The book
 * list, the paging cursor and the saved scroll state are static, so they outlive the activity
 * instance. A later visit with a non-empty list reuses it instead of fetching again. Network and
 * cache work runs on plain threads, and every change to the list or views is posted back to the
 * main thread.
 */
package com.nortazo.mango;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.ListItemSizeTypeEnum;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.SearchMode;
import com.nortazo.mango.model.event.OnScrollAtEndEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StudyEnglishActivity extends NoInternetBarActivity {

    /**
     * Set to this in onCreate. The click listeners, worker threads and runOnUiThread calls all go
     * through it.
     */
    private Activity activity;

    /**
     * Each tile in checkNavigation pairs one of these ids with a localized title when it opens
     * CategoryDetailActivity.
     */
    public static String CATEGORY_TOEIC = "206c7a23c32f5ce18f4fc86c96217612";
    public static String CATEGORY_TOELF = "3da6dbe03fab4a91254acacb50d66548";
    public static String CATEGORY_EXAM = "60e1497ae9f167181e4a70763181580e";
    public static String CATEGORY_OTHER = "f15e27a2ba39b007ba94e402032f6377";

    public static List<String> ALL_CATEGORIES = Arrays.asList(
            CATEGORY_TOEIC,
            CATEGORY_TOELF,
            CATEGORY_EXAM,
            CATEGORY_OTHER);

    /**
     * Passed as the category filter to searchBookMostStar for both the first page and every
     * load-more page.
     */
    public static List<String> CATEGORY_TODAY = Arrays.asList(
            "b93063d637628aefebb6fb4266bf8c1c",
            "499b21668d4d742b124c836aa1a2704c",
            "f235e67fd49555a0a340bff194b4746e",
            "d7fa40e1a41184df2ebf768c2cfb486f",
            "bccc2d508c7d896891f1812f5c4787dc",
            "638603ebab73a2b8ac204327d3dc780a",
            "4bd98144f90a8f0ba366b5ea3f02b8be",
            "315fde2f67cf3669703af33a03473497",
            "364e00d208e0dbca9fea093aa7c11c3d");

    /**
     * The saved state is static so that onPause can save the scroll position and the next
     * initDataListToday can restore it.
     */
    private RecyclerView.LayoutManager recyclerViewLayoutManagerToday;
    private static Parcelable recyclerViewStateToday;
    private FavouriteAdapter recyclerViewTodayAdapter;

    /**
     * Set when a load-more thread starts and cleared only by the local loadMoreHandler.
     * Scroll-state callbacks keep firing while a request is in flight, so without it each one
     * would start another request.
     */
    private boolean loadingMoreToday = false;

    private RecyclerView recyclerViewToday;

    private LinearLayout layoutToday;

    private ProgressBar progressToday;
    private ProgressBar progressLoadMore;

    /**
     * An instance field while the list and cursor are static. It is reset to 1 only on the network
     * path of fetchDataListToday, and pre-incremented before each load-more request.
     */
    private int pageToday = 1;

    /**
     * Cursor for the next page: the last document of the most recent non-empty page, passed with
     * the page number to the search. Pages with no rows leave it unchanged.
     */
    private static DocumentSnapshot lastToday = null;

    private FloatingActionButton btnClose;
    private FloatingActionButton btnMoveToTop;
    private LinearLayout layoutDownloadGuide;

    public String lastCacheCoverUrl = null;

    /**
     * The adapter is built on this same list, so it must only be changed on the main thread. While
     * it is non-empty, fetchDataListToday skips loading and a reopened screen shows it at once.
     */
    private static List<Book> dataListToday = new ArrayList<>();

    private Gson gson = new Gson();

    private final Handler loadMoreHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
        }
    };

    /**
     * Only the layout and the activity reference are set here. Listeners and data loading are left
     * to onResume so they run again each time the screen returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_study_english);

        setCheckBookQuickView(true);

        activity = this;
    }

    /**
     * Runs on every onResume. setOnClickListener replaces the previous listener, so repeated calls
     * do not stack click handlers, but a new banner is set up each time.
     */
    private void initView() {
        checkShowAds(activity);

        // Find Views
        btnClose = activity.findViewById(R.id.btnClose);
        layoutDownloadGuide = activity.findViewById(R.id.layoutDownloadGuide);

        // Add Events
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        // The guide screen gets an empty bundle. A failure to start it posts an error toast event
        // instead of throwing.
        layoutDownloadGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);

                try {

                    Bundle bundle = new Bundle();

                    Intent intentCategory = new Intent(activity, EngBookDownloadGuideActivity.class);
                    intentCategory.putExtras(bundle);
                    activity.startActivity(intentCategory);
                } catch (Exception ex) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
            }
        });

        loadData();
        checkMoveToTopBtn();
    }

    /**
     * A one-shot Timer delays the grid setup by 500 ms. The task cancels its own Timer so the
     * timer thread ends, then hops to the main thread because the task runs on the timer thread.
     */
    private void loadData() {

        try {
            checkNavigation();

            doOnChangeHomeCover();

            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    activity.runOnUiThread(() -> {
                        try {
                            // This Handler is created on the main thread and has no handleMessage
                            // override, so the completion messages fetchDataListToday sends it do
                            // nothing.
                            initToday(activity, new Handler());
                        } catch (Exception ex) {
                            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    });
                }
            }, 500);

        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Each tile builds a Category from its id and a title looked up through
     * MainActivity.mainActivityInstance. It passes the category to CategoryDetailActivity as JSON
     * under the "parentCategory" extra. Errors are only logged.
     */
    private void checkNavigation() {
        LinearLayout layoutNavToeic = activity.findViewById(R.id.layoutNavToeic);
        LinearLayout layoutNavToelf = activity.findViewById(R.id.layoutNavToelf);
        LinearLayout layoutNavExam = activity.findViewById(R.id.layoutNavExam);
        LinearLayout layoutNavReference = activity.findViewById(R.id.layoutNavReference);

        layoutNavToeic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlphaAnimationUtils.start(v);

                try {
                    Bundle bundle = new Bundle();

                    String textTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_english_book_toeic");
                    Category parentCategory = new Category(CATEGORY_TOEIC, textTitle);
                    bundle.putString("parentCategory", new Gson().toJson(parentCategory));

                    Intent intentCategory = new Intent(activity, CategoryDetailActivity.class);
                    intentCategory.putExtras(bundle);
                    activity.startActivity(intentCategory);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });

        layoutNavToelf.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlphaAnimationUtils.start(v);

                try {
                    Bundle bundle = new Bundle();

                    String textTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_english_book_toelf");
                    Category parentCategory = new Category(CATEGORY_TOELF, textTitle);
                    bundle.putString("parentCategory", new Gson().toJson(parentCategory));

                    Intent intentCategory = new Intent(activity, CategoryDetailActivity.class);
                    intentCategory.putExtras(bundle);
                    activity.startActivity(intentCategory);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });

        layoutNavExam.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlphaAnimationUtils.start(v);

                try {
                    Bundle bundle = new Bundle();

                    String textTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_english_book_exam");
                    Category parentCategory = new Category(CATEGORY_EXAM, textTitle);
                    bundle.putString("parentCategory", new Gson().toJson(parentCategory));

                    Intent intentCategory = new Intent(activity, CategoryDetailActivity.class);
                    intentCategory.putExtras(bundle);
                    activity.startActivity(intentCategory);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });

        layoutNavReference.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlphaAnimationUtils.start(v);

                try {
                    Bundle bundle = new Bundle();

                    String textTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_english_book_other");
                    Category parentCategory = new Category(CATEGORY_OTHER, textTitle);
                    bundle.putString("parentCategory", new Gson().toJson(parentCategory));

                    Intent intentCategory = new Intent(activity, CategoryDetailActivity.class);
                    intentCategory.putExtras(bundle);
                    activity.startActivity(intentCategory);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * The button jumps to the first item without animating, then hides itself 2 s later. Otherwise
     * onMessageEvent controls its visibility from the scroll position.
     */
    private void checkMoveToTopBtn() {
        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);

        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // recyclerViewToday is assigned only once the delayed initToday has run. A tap
                    // before that ends in the catch block below.
                    recyclerViewToday.scrollToPosition(0);

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                btnMoveToTop.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }, 2000);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Returns the active network info, or null when there is no active network. fetchDataListToday
     * treats null as offline.
     */
    private NetworkInfo getNetwork(Activity activityGetNetWork) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activityGetNetWork.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * showResultToday runs straight after the fetch starts. It shows a list kept from an earlier
     * visit, or hides the section while the list is still empty. The fetch calls it again when
     * rows arrive.
     */
    private void initToday(Activity activity, Handler whenDone) {
        layoutToday = activity.findViewById(R.id.layoutToday);
        progressToday = activity.findViewById(R.id.progressToday);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);

        initDataListToday(activity, whenDone);
        showResultToday();
    }

    /**
     * With an empty list the whole section is hidden and the adapter is not touched. Must run on
     * the main thread, which is why worker threads reach it through runOnUiThread.
     */
    private void showResultToday() {

        if (CollectionUtils.isEmpty(dataListToday)) {
            layoutToday.setVisibility(View.GONE);
            return;
        }

        recyclerViewTodayAdapter.setDataList(dataListToday);
        recyclerViewTodayAdapter.notifyDataSetChanged();

        layoutToday.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a new grid layout manager and a new adapter over the static list on each resume. The
     * span count is computed for the current screen.
     */
    private void initDataListToday(Activity activity, Handler whenDone) {

        recyclerViewToday = activity.findViewById(R.id.recyclerViewToday);

        int spanCount = UIUtils.calcNumOfItemsFavourite(this.activity);
        NoCrashGridLayoutManager gridLayoutManager = new NoCrashGridLayoutManager(this.activity, spanCount);
        recyclerViewToday.setLayoutManager(gridLayoutManager);

        // Create Adapter
        recyclerViewTodayAdapter = new FavouriteAdapter(this.activity, dataListToday, ListItemSizeTypeEnum.SCREEN_2_7_10);

        // Init Adapter
        recyclerViewToday.setAdapter(recyclerViewTodayAdapter);

        // Kept so onPause can save the scroll state and the end of this method can restore it.
        recyclerViewLayoutManagerToday = recyclerViewToday.getLayoutManager();

        // This local Handler shadows the field of the same name and is the one the scroll listener
        // uses. It is created on the main thread, so handleMessage can touch the progress view.
        Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message m) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMoreToday = false;
            }
        };

        // The RecyclerView persists across resumes, so old listeners are cleared first. Otherwise
        // each resume would add one more and start duplicate page loads.
        recyclerViewToday.clearOnScrollListeners();
        recyclerViewToday.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list cannot move further down,
                // including when the content does not fill the view.
                if (!recyclerView.canScrollVertically(1) && !loadingMoreToday) {
                    loadingMoreToday = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // pageToday is incremented before the call. With a fresh instance
                                // at page 1, the first load-more asks for page 2 with the current
                                // lastToday cursor.
                                Page<Book> searchResultBooks = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchBookMostStar(null, null, CATEGORY_TODAY, null, null, ++pageToday, getPageSize(), lastToday, SearchMode.ALMOST);

                                // Both this runnable and the finally message go to the main queue
                                // in that order. The merge therefore finishes before
                                // loadingMoreToday is cleared.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(dataListToday, searchResultBooks.getRows(), false);
                                        if (searchResultBooks.getRows().size() > 0) {
                                            lastToday = searchResultBooks.getLast();
                                        }
                                        recyclerViewTodayAdapter.notifyDataSetChanged();
                                        showResultToday();
                                    }
                                });


                            } catch (Exception ex) {
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
                // Posted on every scroll state change, not only at the bottom. onMessageEvent uses
                // it to show or hide the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        // The saved position from onPause is applied after the adapter is attached, so a reused
        // non-empty list reopens where the user left it.
        fetchDataListToday(whenDone);

        try {
            if (recyclerViewStateToday != null) {
                recyclerViewLayoutManagerToday.onRestoreInstanceState(recyclerViewStateToday);
            }
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * An already filled list skips loading and signals whenDone at once. Otherwise a worker thread
     * checks the network, then tries a cached first page. It falls back to the search service and
     * caches the result.
     */
    private void fetchDataListToday(Handler whenDone) {

        if (!CollectionUtils.isEmpty(dataListToday)) {
            whenDone.sendMessage(new Message());
            return;
        }

        progressToday.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    // Download and read data
                    NetworkInfo network = getNetwork(activity);
                    // The return inside try still runs the finally block. That block hides the
                    // spinner and sends whenDone a second message.
                    if (network == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });

                        whenDone.sendMessage(new Message());
                        return;
                    }

                    pageToday = 1;

                    // The cached entry lives under this key for one hour (Const._1_HOUR). A null
                    // result is treated as a cache miss.
                    Page<Book> responePageBooks = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_MOST_STAR_STUDY_ENGLISH_", Const._1_HOUR, new TypeToken<List<Book>>() {
                    });

                    if (responePageBooks == null) {
                        responePageBooks = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .searchBookMostStar(null, null, CATEGORY_TODAY, null, null, pageToday, getPageSize(), lastToday, SearchMode.ALMOST);

                        // Only the rows list is written to the cache, not the paging cursor.
                        BookCacheService.getInstance()
                                .saveCacheData(activity, "LAST_DATA_MOST_STAR_STUDY_ENGLISH_", responePageBooks.getRows());
                    }

                    // responePageBooks is reassigned above, so the anonymous class needs this
                    // final copy to capture it.
                    final Page<Book> firstPageBooks = responePageBooks;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            addDataItem(dataListToday, firstPageBooks.getRows(), false);
                            if (firstPageBooks.getRows().size() > 0) {
                                // The cursor advances only when rows arrived, so the next
                                // load-more continues after the last book shown.
                                lastToday = firstPageBooks.getLast();
                            }

                            recyclerViewTodayAdapter.notifyDataSetChanged();

                            showResultToday();

                            progressToday.setVisibility(View.GONE);
                        }
                    });

                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // Runs on success, error or early return, so the spinner is always hidden and
                    // the caller is always signalled.
                    hideProgressBar(progressToday);
                    whenDone.sendMessage(new Message());
                }
            }
        }.start();
    }

    /**
     * The scroll state goes into a static field, so the next initDataListToday restores it, even
     * in a new instance of this activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManagerToday != null) {
                recyclerViewStateToday = recyclerViewLayoutManagerToday.onSaveInstanceState();
            }
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Rebuilds the whole screen on each resume. Any failure is logged instead of crashing.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            initView();
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Registered only between onStart and onStop, so onMessageEvent receives events only while the
     * screen is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Skips a null list and any book the list already contains by equals. Example: adding B to
     * [A,B] leaves [A,B]; adding C appends it to give [A,B,C].
     */
    private void addDataItem(List<Book> dataList, Book book, boolean insertFirst) {
        if (dataList == null || dataList.contains(book)) {
            return;
        }

        if (insertFirst) {
            dataList.add(0, book);
        } else {
            dataList.add(book);
        }
    }

    /**
     * Adds items one at a time. With insertFirst set, adding [C,D] to [A] gives [D,C,A], because
     * each item goes to index 0 in turn. Each contains check scans the whole list.
     */
    private void addDataItem(List<Book> dataList, List<Book> books, boolean insertFirst) {
        for (Book sub : books) {
            addDataItem(dataList, sub, insertFirst);
        }
    }

    /**
     * Same duplicate and null-list rules as addDataItem, applied to categories.
     */
    private void addDataItemCategory(List<Category> dataList, Category category, boolean insertFirst) {
        if (dataList == null || dataList.contains(category)) {
            return;
        }

        if (insertFirst) {
            dataList.add(0, category);
        } else {
            dataList.add(category);
        }
    }

    private void addDataItemCategory(List<Category> dataList, List<Category> categorys, boolean insertFirst) {
        for (Category sub : categorys) {
            addDataItemCategory(dataList, sub, insertFirst);
        }
    }

    /**
     * Posts to the main thread, so worker threads can call it directly.
     */
    private void hideProgressBar(final ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * Chooses the tablet page size when the isTablet resource is true. If that lookup throws, it
     * falls back to the phone size.
     */
    private int getPageSize() {
        try {
            // 平板
            if (getResources().getBoolean(R.bool.isTablet)) {
                return Const.PAGE_SIZE_25;
            } else {
                return Const.PAGE_SIZE_15;
            }
        } catch (Exception ex) {
            return Const.PAGE_SIZE_15;
        }

    }

    /**
     * Delivered on the main thread. canScrollVertically(-1) is false at the top of the list, so
     * the button hides there and shows anywhere lower.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            if (!recyclerViewToday.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void checkShowAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adContainerView = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this.activity, adContainerView, R.string.mango_home_top_bottom);
            bannerAdsInstance.setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

}
