/*
 * Lets the signed-in user pick one book from their favourite books to add to a portfolio. onCreate
 * reads the portfolio and portfolio book as JSON from the intent extras, then init wires the
 * views. initDataList builds a grid and loads the first page of favourites on a background thread,
 * then appends further pages whenever the list reaches its bottom. Selection arrives as
 * OnSelectBookEvent on the event bus, which is registered only between onStart and onStop, and is
 * kept in selectedBook; that value drives the counter and the add button. Pressing add finishes
 * the activity and posts OnPortfolioSelectedBookEvent half a second later.
 */
package com.nortazo.mango.ui.userdetail;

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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.Const;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.ListItemSizeTypeEnum;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.UserFavouriteBook;
import com.nortazo.mango.model.UserPortfolio;
import com.nortazo.mango.model.UserPortfolioBook;
import com.nortazo.mango.model.event.OnPortfolioSelectedBookEvent;
import com.nortazo.mango.model.event.OnSelectBookEvent;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.userdetail.listview.PortfolioBookSelectionAdapter;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PortfolioBookSelectionActivity extends NoInternetBarActivity {

    private UserPortfolio portfolio;

    private View root;

    private FloatingActionButton btnClose;
    private TextView txtSelectedCount;


    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private PortfolioBookSelectionAdapter recyclerViewAdapter;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private TextView txtNoData;
    private AlertDialog progressDialog;

    /**
     * Page number of the last query. fetchDataList resets it to 1, and the scroll listener
     * increments it before each load-more query, so the first load-more asks for page 2.
     */
    private int page = 1;
    /**
     * Cursor passed to the next favourites query. It moves only when a query returns rows, so an
     * empty page leaves it at the end of the previous page.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Gate for load-more. It is set on the UI thread before the worker thread starts and cleared
     * by loadMorehandler once that worker finishes, so only one load-more runs at a time.
     */
    private boolean isLoadingMore = false;

    /**
     * 搜索的小说列表
     */
    private List<Book> dataList = new ArrayList<>();
    private Activity activity;
    private Parcelable recyclerViewState;
    private UserPortfolioBook portfolioBook;
    /**
     * Holds at most one book, so countSelected returns only 0 or 1.
     */
    private Optional<Book> selectedBook = Optional.empty();

    public String lastCacheCoverUrl = null;

    private TextView txtAddCollectionBook;
    private LinearLayout layoutAddCollectionBook;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_select_portfolio_book);
        activity = this;
        Bundle extras = getIntent().getExtras();

        // The portfolio extra is optional; when the key is absent, portfolio stays null.
        if (extras.containsKey("portfolio")) {
            String portfolioStr = (String) extras.get("portfolio");
            portfolio = JsonUtils.jsonToObject(portfolioStr, new TypeToken<UserPortfolio>() {
            });
        }
        String portfolioBookStr = (String) extras.get("portfolioBook");
        portfolioBook = JsonUtils.jsonToObject(portfolioBookStr, new TypeToken<UserPortfolioBook>() {
        });

        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {


        btnClose = (FloatingActionButton) activity.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        txtSelectedCount = activity.findViewById(R.id.txtSelectedCount);
        layoutAddCollectionBook = (LinearLayout) activity.findViewById(R.id.layoutAddCollectionBook);
        txtAddCollectionBook = (TextView) activity.findViewById(R.id.txtAddCollectionBook);


        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressLoadMore = (ProgressBar) activity.findViewById(R.id.progressLoadMore);
        // This must run before showResult, because showResult uses recyclerViewAdapter and
        // recyclerView. At this point the fetch is still running, so dataList is empty and
        // showResult(false) just hides the result layout without touching the no-data text.
        initDataList(activity);
        showResult(false);

        // With nothing selected yet, this shows a count of 0 and leaves the add button disabled.
        checkSelectedCount();
        checkAddCollectionBook();


        setBookCoverAlpha(0.15f);
        doOnChangeHomeCover();
    }

    /**
     * When dataList is empty, this hides the results. Otherwise it hands the list to the adapter,
     * clears the recycled view pool so every row is rebound on a fresh view, and shows the
     * results. showNoData only controls txtNoData, so callers passing false leave that text as it
     * was.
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


    /**
     * 初始化小说结果列表
     *
     * @param activity
     */
    private void initDataList(Activity activity) {

        recyclerView = activity.findViewById(R.id.recyclerView);

        int numColumns = UIUtils.calcNumOfItemsFavourite(this);

        recyclerViewLayoutManager = new NoCrashGridLayoutManager(this, numColumns);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        // 创建Adapter，并指定数据集
        recyclerViewAdapter = new PortfolioBookSelectionAdapter(this, dataList, ListItemSizeTypeEnum.SCREEN_1_3);
        // 设置Adapter
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // 加载更多
        Handler loadMorehandler = new Handler() {
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // This fires on every scroll-state change while the list can no longer scroll
                // down, but a new load only starts once the previous one has finished.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {

                            try {
                                page++;
                                List<Book> searchRetList = new ArrayList<>();
                                // When nobody is signed in, searchRetList stays empty and nothing
                                // is appended.
                                if (FirebaseAuth.getInstance().getCurrentUser() != null) {

                                    Page<UserFavouriteBook>
                                            searchRet = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchFavouriteBook(null,
                                            FirebaseAuth.getInstance().getUid(), page, getPageSize(), lastDocument);

                                    searchRetList =
                                            convertFavouriteBookToBook(searchRet.getRows());

                                    if (searchRet.getRows().size() > 0) {
                                        lastDocument = searchRet.getLast();
                                    }

                                }
                                final List<Book> loadedList = searchRetList;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // addDataItem skips duplicates and books without an id, so
                                        // a page that repeats earlier rows adds nothing twice.
                                        addDataItem(loadedList, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // This runs in finally, so the gate reopens even after an
                                // exception. The runOnUiThread runnable is queued on the main
                                // looper before this message, so the list update runs before
                                // isLoadingMore is cleared.
                                loadMorehandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });
        // Loads the first page; fetchDataList returns at once if dataList already holds items.
        fetchDataList();
        try {
            // Restores the scroll position that onPause saved into recyclerViewState, when there
            // is one.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private int countSelected() {

        if (selectedBook.isPresent()) {
            return 1;
        }

        return 0;
    }

    private void checkSelectedCount() {

        int selectedCount = countSelected();

        updateSelectedCount(selectedCount);

    }


    /**
     * Shows the count as "selected/max", for example "1/" followed by
     * Const.MAX_PORTFOLIO_BOOK_SIZE when a book is chosen. The add button is enabled and orange
     * only while a book is selected, and gray and disabled otherwise.
     */
    private void updateSelectedCount(int selectedCount) {

        txtSelectedCount.setText(selectedCount + "/" + Const.MAX_PORTFOLIO_BOOK_SIZE);


        if (selectedBook.isPresent() == false) {
            layoutAddCollectionBook.setEnabled(false);
            layoutAddCollectionBook.setClickable((false));
            layoutAddCollectionBook.setBackgroundResource(R.drawable.background_button_gray);
        } else {
            layoutAddCollectionBook.setEnabled(true);
            layoutAddCollectionBook.setClickable((true));
            layoutAddCollectionBook.setBackgroundResource(R.drawable.background_button_organe);
        }
    }


    private void checkAddCollectionBook() {
        // Installs the add button's click handler. The handler returns the selected book to
        // subscribers through the event bus.
        layoutAddCollectionBook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                // This guard works alongside the disabled state set in updateSelectedCount and
                // ignores clicks when nothing is selected.
                if (selectedBook.isPresent() == false) {
                    return;
                }
                try {


                    // The event is posted on the main looper 500 ms after finish() is requested,
                    // so the activity is already closing when subscribers receive the book.
                    // selectedBook.get() is read when the callback fires.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {

                        EventBusUtils.post(new OnPortfolioSelectedBookEvent(selectedBook.get()));

                    }, 500);
                    finish();


                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }

            }

        });
    }


    /**
     * 获取当前活动的网络
     */
    private NetworkInfo getNetwork(Activity activity) {
        // Returns null when no network is active; fetchDataList treats null as offline.
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                // Saves the grid's scroll state so initDataList can restore it.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 搜索
     */
    private void fetchDataList() {

        // Loads only into an empty list, so results that are already loaded are never replaced.
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog =
                new MySpotsDialog(this, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {

                    // Offline path: shows the no-internet dialog on the UI thread and returns. The
                    // finally block still runs and hides the progress bar.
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
                    page = 1;

                    List<Book> searchRetList = new ArrayList<>();

                    // Same query as load-more, but it starts at page 1 with whatever lastDocument
                    // currently holds.
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        Page<UserFavouriteBook>
                                searchRet = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchFavouriteBook(null,
                                FirebaseAuth.getInstance().getUid(), page, getPageSize(), lastDocument);

                        searchRetList =
                                convertFavouriteBookToBook(searchRet.getRows());

                        if (searchRet.getRows().size() > 0) {
                            lastDocument = searchRet.getLast();
                        }

                    }
                    final List<Book> loadedList = searchRetList;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(loadedList, false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // Passing true shows the no-data text when the first page comes back
                            // empty.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    progressDialog.dismiss();
                    // This runs on the worker thread, so hideProgressBar posts the change to the
                    // UI thread. It covers the offline and exception paths, where the success
                    // runnable never runs.
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Appends a book unless the list is null, the book is already present (by equals), the book is
     * null, or its id is null. isAddFront true inserts at index 0; every call shown here passes
     * false.
     */
    private void addDataItem(Book item, boolean isAddFront) {

        if (dataList == null) {
            return;
        }

        if (dataList.contains(item)) {
            return;
        }

        if (item == null) {
            return;
        }

        if (item.getId() == null) {
            return;
        }

        if (isAddFront) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    /**
     * Applies the single-item rules to each element in order; items itself must not be null.
     */
    private void addDataItem(List<Book> items, boolean isAddFront) {
        for (Book it : items) {
            addDataItem(it, isAddFront);
        }
    }

    /**
     * Maps each favourite to its book id, keeping the order. A null or empty input returns a new
     * empty list without calling the service.
     */
    private List<Book> convertFavouriteBookToBook(List<UserFavouriteBook> userFavouriteBooks) throws Exception {

        if (CollectionUtils.isEmpty(userFavouriteBooks)) {
            return new ArrayList<>();
        }

        List<String> bookIds = new ArrayList<>();
        for (UserFavouriteBook it : userFavouriteBooks) {
            bookIds.add(it.getBookId());
        }

        return convertBookIdToBook(bookIds);
    }

    /**
     * Fetches all books in one service call and indexes them by id, then rebuilds the list in
     * bookIds order, dropping ids with no matching book. Example: ids [a, b, c] with the service
     * returning c and a gives [a, c]. An id repeated in bookIds yields the same book twice, which
     * addDataItem later drops.
     */
    private List<Book> convertBookIdToBook(List<String> bookIds) throws Exception {
        List<Book> books = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(bookIds);

        Map<String, Book> bookMap = new HashMap<>();
        for (Book it : books) {
            bookMap.put(it.getId(), it);
        }

        List<Book> retList = new ArrayList<>();

        for (String id : bookIds) {

            Book b = MapUtils.getObject(bookMap, id);
            if (b == null) {
                continue;
            }

            retList.add(bookMap.get(id));
        }

        return retList;
    }

    private void hideProgressBar(ProgressBar pb) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb.setVisibility(View.GONE);
                }
            });

        } catch (Exception ignored) {
        }
    }


    /**
     * Every branch, including the exception branch, returns Const.PAGE_SIZE_10, so the tablet flag
     * does not change the page size.
     */
    private int getPageSize() {
        try {

            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            if (isTablet) {
                return Const.PAGE_SIZE_10;
            } else {
                return Const.PAGE_SIZE_10;
            }
        } catch (Exception e) {
            return Const.PAGE_SIZE_10;
        }
    }

    /**
     * Delivered on the main thread, so it can update views directly. A selected event replaces any
     * previous choice, and any deselect event clears the choice whichever book it names.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSelectBookEvent info) {
        try {
            if (info.isSelected()) {
                selectedBook = Optional.of(info.getBook());
            } else {

                selectedBook = Optional.empty();
            }
            checkSelectedCount();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only from onStart to onStop, so selection events posted while the
        // activity is stopped are not received.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }
}
