/*
 * Shows the user's reading history as a wrapping grid of books, with paging, a clear-all action
 * and an optional bottom banner. On each resume, fetchDataList fills the empty shared dataList on
 * a worker thread, either from the book list cached under "LAST_DATA_READING_BOOK" or from page 0
 * of ReadingBookRepository, with the ids resolved to Book objects by convertBookIdToBook. Reaching
 * the bottom of the list loads the next page into the same list. The clear-history dialog sends
 * CONFIRM to a Handler, which deletes the stored history off the main thread and then empties the
 * grid. Event-bus subscriptions, active between onStart and onStop, toggle the move-to-top button
 * and schedule a full reload.
 */
package com.nortazo.mango.ui.home.continuousreading;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyAlertDialog;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.RealmReadingBook;
import com.nortazo.mango.model.event.OnDeleteOneReadBookWithDataEvent;
import com.nortazo.mango.model.event.OnFetchAndUpdateLastReadBookEvent;
import com.nortazo.mango.model.event.OnScrollAtEndEvent;
import com.nortazo.mango.model.event.realmtime.OnDeleteAllRealtimeReadingProgressEvent;
import com.nortazo.mango.repository.ReadingBookRepository;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.home.all.AllFragment;
import com.nortazo.mango.ui.home.continuousreading.listview.full.ContinuousReadingFullAdapter;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.LangUtils;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fields such as page, dataList and isLoadingMore are shared between the main thread and the
 * worker threads started by fetchDataList and the scroll listener; list changes and view updates
 * are posted back through runOnUiThread or main-thread Handlers.
 */
public class BookReadingHistoryActivity extends NoInternetBarActivity {

    /**
     * Message.what code sent by the dialog's negative button; ConfirmDeletedItem has no case for
     * it, so cancelling does nothing beyond dismissing.
     */
    public static final int CANCEL = 1;

    /**
     * Message.what code sent by the dialog's positive button; it is the only code
     * ConfirmDeletedItem acts on.
     */
    public static final int CONFIRM = 0;

    /**
     * Set to this in onCreate before init runs; worker threads use it for runOnUiThread and as the
     * Context for services.
     */
    private Activity activity;

    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private FloatingActionButton btnMoveToTop;
    private FloatingActionButton btnClose;
    private LinearLayout layoutClearHistory;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private ContinuousReadingFullAdapter recyclerViewAdapter;
    /**
     * Layout-manager state captured in onPause; initDataList restores it only when it is non-null.
     */
    private Parcelable recyclerViewState;

    private BookRelatedViewModel viewModel;

    /**
     * Zero-based page index passed to ReadingBookRepository.getAll. fetchDataList resets it to 0,
     * and each load-more increments it before the query and decrements it on failure, so a failed
     * page 2 is asked for again as page 2.
     */
    private int page = 0;

    /**
     * Guards load-more so only one paging thread runs at a time; set on the main thread and
     * cleared by cancelProgressLoadMoreHandler.
     */
    private boolean isLoadingMore = false;

    /**
     * The same list instance is given to the adapter and to setDataList. It is only cleared or
     * appended to, never replaced, so changes followed by notifyDataSetChanged redraw the grid.
     */
    private List<Book> dataList = new ArrayList<>();

    private AlertDialog progressDialog;

    private View root;

    public String lastCacheCoverUrl = null;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.activity_book_reading_history);

        // Must be assigned before init, because initDataList and newAskOption read this.activity
        // rather than their parameter.
        activity = BookReadingHistoryActivity.this;

        init(BookReadingHistoryActivity.this);
    }

    private void init(Activity activity) {
        loadAds(activity);

        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);

        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);
        btnClose = activity.findViewById(R.id.btnClose);

        layoutClearHistory = activity.findViewById(R.id.layoutClearHistory);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        // Has to run before showResult, which uses recyclerView and recyclerViewAdapter.
        initDataList(activity);

        // dataList is still empty here, so this hides the results and the clear button; passing
        // false leaves txtNoData as the layout defines it until loading finishes.
        showResult(false);

        checkClearHistory();
        checkMoveToTop(activity);
        doOnChangeHomeCover();
    }

    private void checkClearHistory() {
        try {
            layoutClearHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);

                    // A new Handler is built for each click on the main thread, so its
                    // handleMessage also runs on the main thread.
                    newAskOption(new ConfirmDeletedItem()).show();
                }
            });

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Labels come from LangUtils built on MainActivity.mainActivityInstance, not on this activity.
     * Each button hands its code to the handler's queue before dismissing, so the handler runs
     * after the click callback returns.
     */
    private AlertDialog newAskOption(Handler handler) {
        String question = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName(
                        "title_ask_for_delete_history"
                );
        String labelYes = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName(
                        "title_ask_for_delete_yes"
                );
        String labelNo = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName(
                        "title_ask_for_delete_no"
                );

        AlertDialog myQuittingDialogBox = new MyAlertDialog(activity);

        myQuittingDialogBox.setMessage(question);

        myQuittingDialogBox.setButton(DialogInterface.BUTTON_POSITIVE, labelYes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                handler.sendEmptyMessage(CONFIRM);
                dialog.dismiss();
            }
        });

        myQuittingDialogBox.setButton(DialogInterface.BUTTON_NEGATIVE, labelNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                handler.sendEmptyMessage(CANCEL);
                dialog.dismiss();
            }
        });

        return myQuittingDialogBox;
    }

    /**
     * handleMessage runs on the main thread, which is why the repository work for CONFIRM is moved
     * to a new Thread.
     */
    private class ConfirmDeletedItem extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONFIRM:
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Clears the stored reading records and removes the
                                // "LAST_DATA_READING_BOOK" state entry, the same key fetchDataList
                                // uses for its book cache.
                                new ReadingBookRepository(MyApplication.getAppContext().getApplicationContext()).deleteFromTime(0L);
                                new StateRepository(MyApplication.getAppContext().getApplicationContext()).delete("LAST_DATA_READING_BOOK");

                                // Tells other subscribers that all reading progress was removed,
                                // before this screen updates its own list.
                                EventBusUtils.post(new OnDeleteAllRealtimeReadingProgressEvent());

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The list is cleared on the UI thread because the
                                            // adapter reads it there. showResult(true) on the
                                            // now-empty list hides the grid and the clear button
                                            // and shows txtNoData.
                                            dataList.clear();
                                            recyclerViewAdapter.notifyDataSetChanged();
                                            showResult(true);

                                            // Reset to 0 here and in the delete-one event handler
                                            // alike.
                                            AllFragment.lastTimeContinuousReading = 0;

                                        } catch (Exception e) {
                                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                        }
                                    }
                                });

                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });

                    thread.start();

                    break;
            }
        }

    }

    /**
     * The scroll is posted 50 ms later on a Handler created during the click, which is on the main
     * thread.
     */
    private void checkMoveToTop(Activity activity) {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Handler handler = new Handler();
                handler.postDelayed(() -> {
                    try {
                        // SNAP_TO_START aligns item 0 with the top edge instead of stopping as
                        // soon as it becomes visible.
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(activity) {
                            @Override
                            protected int getVerticalSnapPreference() {
                                return LinearSmoothScroller.SNAP_TO_START;
                            }
                        };
                        smoothScroller.setTargetPosition(0);
                        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }, 50);
            }
        });
    }

    /**
     * isNotBlank only governs txtNoData; with false its visibility is left unchanged. For example,
     * the call from init with an empty list hides the grid without showing the no-data text, while
     * fetchDataList passes true so an empty history does show it.
     */
    private void showResult(boolean isNotBlank) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);

            layoutClearHistory.setVisibility(View.GONE);

            if (isNotBlank) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            // Hands the list to the adapter again and clears the recycled view pool, so item views
            // are rebuilt rather than reused.
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);

            layoutClearHistory.setVisibility(View.VISIBLE);

            if (isNotBlank) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);
        // FlexWrap.WRAP lets the book cells flow into as many rows as the width requires.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this.activity);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerView.setLayoutManager(flexboxLayoutManager);

        recyclerViewAdapter = new ContinuousReadingFullAdapter(this.activity, this.activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the main thread during onCreate, so handleMessage runs there. The paging
        // thread signals it from its finally block, so the spinner is hidden and isLoadingMore
        // reset whether the load succeeded or failed.
        Handler cancelProgressLoadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // This is true whenever the list cannot scroll further down, including when it is
                // shorter than the screen. It is checked on every scroll-state change, but a new
                // load starts only after the previous one finishes. Repeated books are dropped by addDataItem.
                boolean isScrollEnd = !recyclerView.canScrollVertically(1);

                if (isScrollEnd && !isLoadingMore) {
                    // Set on the main thread before the worker starts, so further scroll-state
                    // changes during the load cannot start a second thread.
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // After the first load page is 0, so the first bottom reach asks
                                // for page 1 with Const.PAGE_SIZE_20 rows, the next for page 2,
                                // and so on.
                                page++;

                                Page<RealmReadingBook> readingBookPage = new ReadingBookRepository(MyApplication.getAppContext().getApplicationContext()).getAll(page, Const.PAGE_SIZE_20);

                                List<String> readingBookIds = new LinkedList<>();
                                for (RealmReadingBook book : readingBookPage.getRows()) {
                                    readingBookIds.add(book.getId());
                                }

                                // May throw; the catch below then undoes the page increment.
                                List<Book> bookList = convertBookIdToBook(readingBookIds);

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An empty page, such as past the end of the history, adds
                                        // nothing, but the adapter is still notified and
                                        // visibility is re-evaluated.
                                        if (!CollectionUtils.isEmpty(bookList)) {
                                            addDataItem(bookList, false);
                                        }

                                        recyclerViewAdapter.notifyDataSetChanged();

                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                page--;
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                cancelProgressLoadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    };
                    thread.start();
                }

                // Posted on every scroll-state change, whether or not a load started; the
                // OnScrollAtEndEvent subscriber below updates the move-to-top button from it.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, which fetchDataList
     * takes as being offline; a non-null result is not checked for actual connectivity.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (recyclerViewLayoutManager != null) {
                // Saved so initDataList can restore the scroll position when recyclerViewState is
                // set.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, but fetchDataList returns at once while dataList holds items, so
        // coming back to the screen does not reload.
        fetchDataList();
    }

    private void fetchDataList() {
        // A non-empty list means data is already shown; callers that want a reload clear dataList
        // first, as the OnFetchAndUpdateLastReadBookEvent handler does.
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new MySpotsDialog(activity, R.style.Custom);

        progressSearchResult.setVisibility(View.VISIBLE);

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // When offline, the error dialog is posted to the UI thread and the method
                    // returns; the finally block still runs and hides the spinner.
                    if (getNetwork(activity) == null) {
                        progressDialog.dismiss();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });

                        return;
                    }

                    // Reset so the next load-more asks for page 1 after this first page.
                    page = 0;

                    List<Book> fetchedBooks = new ArrayList<>();

                    // The cached list is read with a Const.SEVEN_DAY limit. When this returns a
                    // page, its rows are used and the repository is not queried; a page with no
                    // rows leaves fetchedBooks empty.
                    Page<Book> bookPage = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_READING_BOOK", Const.SEVEN_DAY, new TypeToken<List<Book>>() {
                    });

                    if (bookPage == null) {
                        Page<RealmReadingBook> readingBookPage = new ReadingBookRepository(MyApplication.getAppContext().getApplicationContext()).getAll(page, Const.PAGE_SIZE_20);

                        List<String> readingBookIds = new LinkedList<>();
                        for (RealmReadingBook book : readingBookPage.getRows()) {
                            readingBookIds.add(book.getId());
                        }

                        List<Book> bookList = convertBookIdToBook(readingBookIds);
                        if (!CollectionUtils.isEmpty(bookList)) {
                            fetchedBooks.addAll(bookList);

                            // Only a non-empty resolved list is cached, so an empty history
                            // queries the repository again on the next fetch.
                            BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_READING_BOOK", bookList);
                        }
                    } else if (!CollectionUtils.isEmpty(bookPage.getRows())) {
                        fetchedBooks.addAll(bookPage.getRows());
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread because it changes the list the adapter reads;
                            // books already in dataList are skipped.
                            addDataItem(fetchedBooks, false);

                            recyclerViewAdapter.notifyDataSetChanged();

                            showResult(true);

                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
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
     * Fetches the Book objects for the ids from the service chosen for
     * NewsProvider.TAMARIND_FIREBASE, maps them by id and rebuilds the list in the order of ids,
     * dropping any id the service did not return. Example: ids [a, b, c] with returned books [c,
     * a] gives [a, c]. If two returned books share an id, the later one wins. Exceptions reach the
     * caller.
     */
    private List<Book> convertBookIdToBook(List<String> ids) throws Exception {
        List<Book> bookList = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(ids);

        Map<String, Book> bookMap = new HashMap<>();
        for (Book book : bookList) {
            bookMap.put(book.getId(), book);
        }

        List<Book> resultFilteredList = new ArrayList<>();
        for (String id : ids) {
            if (MapUtils.getObject(bookMap, id) == null) {
                continue;
            }

            resultFilteredList.add(bookMap.get(id));
        }

        return resultFilteredList;
    }

    /**
     * Skips null lists and books already present, as judged by List.contains, which uses
     * Book.equals. isOnTop inserts at index 0, otherwise the book is appended; both callers in
     * this class pass false.
     */
    private void addDataItem(Book book, boolean isOnTop) {
        if (this.dataList == null) {
            return;
        }

        if (this.dataList.contains(book)) {
            return;
        }

        if (isOnTop) {
            this.dataList.add(0, book);
        } else {
            this.dataList.add(book);
        }
    }

    /**
     * With isOnTop true each book goes to the front in turn, so adding [x, y] to [a] would give
     * [y, x, a]; with false the order is kept.
     */
    private void addDataItem(List<Book> bookList, boolean isOnTop) {
        for (Book book : bookList) {
            addDataItem(book, isOnTop);
        }
    }

    private void hideProgressBar(ProgressBar progressBar) {
        try {
            // Posted to the UI thread because this is called from the worker thread's finally
            // block; any exception from posting is ignored.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void loadAds(Activity activity) {
        loadAdmobAds(activity);
    }

    private void loadAdmobAds(Activity activity) {
        LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);

        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            layoutAdViewContainerBottom.setVisibility(View.GONE);

            return;
        }

        boolean ENABLE_READING_HISTORY_PAGE = false;

        if (ConfigCacheService.hasSettingKey("SETTING_ENABLE_ADS_READING_HISTORY")) {
            ENABLE_READING_HISTORY_PAGE = (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_ADS_READING_HISTORY");
        }

        if (!Boolean.valueOf(ENABLE_READING_HISTORY_PAGE)) {
            layoutAdViewContainerBottom.setVisibility(View.GONE);

            return;
        }

        if (!SubscriptionPlanService.hasRegistered()) {
            layoutAdViewContainerBottom.setVisibility(View.VISIBLE);

            FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);

            // Only reached when the setting is enabled and SubscriptionPlanService.hasRegistered()
            // is false; the banner is loaded into adViewContainerBottom with the
            // mango_book_related_bottom string resource.
            new BannerAdsInstance(this, adViewContainerBottom, R.string.mango_book_related_bottom).setup();
        } else {
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so events posted while the screen is stopped are
        // not delivered to it.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBusUtils.unregister(this);
    }

    // Called on the main thread when the event is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteOneReadBookWithDataEvent event) {
        try {
            // Only re-evaluates visibility from the current dataList, showing txtNoData if it is
            // empty, and resets the same static as clear-all.
            showResult(true);

            AllFragment.lastTimeContinuousReading = 0;

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    // Called on the main thread when the event is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            // canScrollVertically(-1) is false when the list is already at its top, so the button
            // is hidden there and shown anywhere else.
            if (!recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    // Called on the main thread when the event is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnFetchAndUpdateLastReadBookEvent event) {
        // Waits 5000 ms on the main looper, then resets page and empties dataList so
        // fetchDataList's early return is skipped and the first page is loaded again. The reload
        // can still come from the seven-day cache when loadCacheData returns a page.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    page = 0;
                    dataList.clear();

                    recyclerViewAdapter.notifyDataSetChanged();

                    fetchDataList();
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }, 5000L);
    }

}
