/*
 * Shows the books of one collection as a paged list that loads more when scrolled to the bottom.
 * The collection arrives as a JSON intent extra, and getAll slices its in-memory book rows into
 * blocks. For each block a background thread turns the book ids into Book objects through the
 * service picked for NewsProvider.TAMARIND_FIREBASE, then appends them on the UI thread to
 * dataList, the same list TopAdapter displays. onResume loads block 0 only while dataList is
 * empty, and reaching the bottom loads the next block, with loadingMore letting only one such load
 * run at a time. onPause saves the scroll position.
 */
package com.nortazo.mango;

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

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.Collection;
import com.nortazo.mango.model.CollectionBook;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.home.top.listview.TopAdapter;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.JsonUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookCollectionActivity extends NoInternetBarActivity {
    /**
     * Block index of the last slice loaded. fetchDataList resets it to 0, and each bottom-scroll
     * load increments it before calling getAll.
     */
    private int page = 1;
    private DocumentSnapshot lastDocument = null;
    /**
     * Shared by reference with TopAdapter and appended to only on the UI thread. Whether it is
     * empty decides both whether fetchDataList loads and what showResult displays.
     */
    private List<Book> dataList = new ArrayList<>();
    private TopAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Layout-manager state captured in onPause; initDataList applies it only when it is non-null.
     */
    private Parcelable recyclerViewState;
    private ProgressBar progressLoadMore;
    private View root;
    private SwipeRefreshLayout swipeLayout;
    private TextView txtTitle;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private FloatingActionButton btnClose;
    private BookRelatedViewModel viewModel;
    private String relatedNote = "";
    private AlertDialog progressDialog;
    private Activity activity;
    private Collection collection;
    /**
     * Set and cleared only on the main thread: set when a bottom-scroll load starts, cleared by
     * loadMoreHandler once the load's thread finishes, whether it succeeded or failed.
     */
    private boolean loadingMore = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        this.setContentView(R.layout.activity_book_collection);
        Activity activity = this;
        this.activity = activity;
        Bundle extras = this.getIntent().getExtras();

        // The collection is parsed once here, and getAll slices its book rows for every page, so
        // it must be set before any load runs.
        String collectionJson = extras.containsKey("collection") ? (String) extras.get("collection") : null;
        this.collection = JsonUtils.jsonToObject(collectionJson, new TypeToken<Collection>(){});

        if (extras.containsKey("relatedNote")) {
            this.relatedNote = (String)extras.get("relatedNote");
        }
        // Runs after relatedNote is read because init copies it into the title view.
        this.init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);
        this.layoutSearchResult = (LinearLayout) activity.findViewById(R.id.layoutSearchResult);
        this.progressSearchResult = (ProgressBar) activity.findViewById(R.id.progressSearchResult);
        this.txtNoData = (TextView) activity.findViewById(R.id.txtNoData);
        this.progressLoadMore = (ProgressBar) activity.findViewById(R.id.progressLoadMore);
        this.btnClose = (com.google.android.material.floatingactionbutton.FloatingActionButton) activity.findViewById(R.id.btnClose);
        this.txtTitle = (TextView) activity.findViewById(R.id.txtTitle);
        this.txtTitle.setText(this.relatedNote);
        this.btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });
        this.initDataList(activity);
        // With dataList still empty, passing false hides the result area without showing the
        // no-data text; the first real load is started by onResume.
        this.showResult(false);
    }

    /**
     * Hides the result area when dataList is empty, otherwise rebinds and shows it. Only when
     * status is true does it also toggle the no-data text, so load-more calls pass false and leave
     * that text as it was.
     */
    private void showResult(boolean status) {
        if (CollectionUtils.isEmpty(this.dataList)) {
            this.layoutSearchResult.setVisibility(View.GONE);
            if (status) {
                this.txtNoData.setVisibility(View.VISIBLE);
            }
            return;
        }

        this.recyclerViewAdapter.setDataList(this.dataList);
        // Dropping the pooled views before notifyDataSetChanged makes every row be created again
        // instead of reusing cached views.
        this.recyclerView.getRecycledViewPool().clear();
        this.recyclerViewAdapter.notifyDataSetChanged();
        this.layoutSearchResult.setVisibility(View.VISIBLE);
        if (status) {
            this.txtNoData.setVisibility(View.GONE);
        }
    }

    private void initDataList(Activity activity) {
        this.recyclerView = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // A one-column grid, so books appear as a single vertical list.
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        this.recyclerView.setLayoutManager(layoutManager);

        this.recyclerViewAdapter = new TopAdapter(activity, this.dataList);
        this.recyclerView.setAdapter(this.recyclerViewAdapter);

        this.recyclerViewLayoutManager = this.recyclerView.getLayoutManager();
        // Created on the main thread during onCreate, so handleMessage runs there and can touch
        // the progress bar and loadingMore without racing the scroll listener.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };

        // Load the next page once the list is scrolled to the bottom
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list can't scroll further down. This
                // fires on every scroll-state change at the bottom; while a load is in progress
                // the later ones start nothing.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                // Pre-increment, so the block after the last loaded one is
                                // requested and the field already points at it.
                                Page<CollectionBook> page = getAll(++BookCollectionActivity.this.page, Const.PAGE_SIZE_10);
                                List<CollectionBook> documents = page.getRows();
                                List<Book> books = convertBookIdsToBook(documents);
                                // Book objects come back on the worker thread, but dataList and
                                // the adapter are changed only on the UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(books, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // In finally so the spinner hides and loadingMore clears even when
                                // getAll or the book lookup throws; otherwise no further
                                // bottom-scroll load could start.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });

        try {
            if (this.recyclerViewState != null) {
                this.recyclerViewLayoutManager.onRestoreInstanceState(this.recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
    /**
     * Returns null when the device has no active network, which fetchDataList treats as offline.
     */
    private NetworkInfo getNetwork(Activity context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return  cm.getActiveNetworkInfo();
    }
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (this.recyclerViewLayoutManager != null) {
                // Saved here so a later initDataList can restore the same scroll offset.
                this.recyclerViewState = this.recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume calls fetchDataList, which does nothing once dataList has items, so
        // returning to this screen does not reload the list.
        this.fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(this.dataList)) {
            return;
        }
        this.progressDialog  = new MySpotsDialog(this.activity, R.style.Custom);
        this.progressSearchResult.setVisibility(View.VISIBLE);
        // Load the first page in the background
        new Thread() {
            @Override
            public void run() {
                try {
                    // With no active network it shows the error dialog on the UI thread and stops
                    // before touching page or the list.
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
                    // Resets the field; the local variable on the next line shadows it, so the
                    // field is reached as BookCollectionActivity.this.page.
                    page = 0;
                    Page<CollectionBook> page = getAll(BookCollectionActivity.this.page, Const.PAGE_SIZE_10);
                    List<CollectionBook> documents = page.getRows();
                    List<Book> books = convertBookIdsToBook(documents);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(books, false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // true here, so an empty first block shows the no-data text.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);

                } finally {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                    // Posts back to the UI thread because this finally block runs on the worker
                    // thread.
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }
    private Gson gson = new Gson();
    /**
     * Orders books by ascending favourite count.
     */
    private Comparator favouriteComparator = new Comparator<Book>() {
        @Override
        public int compare(Book t1, Book t2) {
            return t1.getStatistic().getFavoriteCount().compareTo(t2.getStatistic().getFavoriteCount());
        }
    };
    /**
     * Orders books by ascending time value.
     */
    private Comparator timeComparator = new Comparator<Book>() {
        @Override
        public int compare(Book t1, Book t2) {
            return t1.getTime().compareTo(t2.getTime());
        }
    };
    /**
     * Skips a book already present by equals, so overlapping loads cannot duplicate rows; isNew
     * puts the book at the top instead of the end.
     */
    private void addDataItem(Book book, boolean isNew) {
        if (this.dataList == null || this.dataList.contains(book)) {
            return;
        }

        if (isNew) {
            this.dataList.add(0, book);
        }
        else {
            this.dataList.add(book);
        }
    }
    /**
     * Adds each book in order through the single-item version, so duplicate filtering applies to
     * every element.
     */
    private void addDataItem(List<Book> books, boolean isNew) {
        for(Book book : books) {
            addDataItem(book, isNew);
        }
    }

    private void hideProgressBar(ProgressBar progressBar) {
        try {
            // runOnUiThread either runs the change directly when called on the UI thread or queues
            // it there; any exception is swallowed.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Maps collection rows to full Book objects with one batched lookup, returning an empty list
     * for a null or empty input without calling the service.
     */
    private List<Book> convertBookIdsToBook(List<CollectionBook> collectionBooks) throws Exception {
        if (CollectionUtils.isEmpty(collectionBooks)) {
            return new ArrayList<Book>();
        }
        List<String> bookIds = new ArrayList<>();
        for(CollectionBook bookId : collectionBooks) {
            bookIds.add(bookId.getBookId());
        }

        List<Book> books = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(bookIds);
        // Indexing by id lets the results come back in any order from getBooks.
        Map<String, Book> bookMap = new HashMap<>();
        for(Book book : books) {
            bookMap.put(book.getId(), book);
        }
        // Keep the collection's order
        List<Book> result = new ArrayList<>();
        // The output has one entry per input row in row order; a book id repeated in the
        // collection yields the same Book twice.
        for(CollectionBook bookId : collectionBooks) {
            Book book = bookMap.get(bookId.getBookId());
            result.add(book);
        }
        return result;
    }
    /**
     * Returns block blockNum of the collection's rows, using zero-based blocks of pageSize.
     * Example: blockNum 2, pageSize 10, 25 rows gives subList(20, 25), the last 5 rows; blockNum 2
     * with exactly 20 rows gives an empty slice.
     */
    public Page<CollectionBook> getAll(int blockNum, int pageSize) {
        List<CollectionBook> collectionBooks = this.collection.getCollectionBooks();
        long totalSize = this.collection.getCollectionBooks().size();
        // subList returns a view backed by the collection's list, not a copy, so the Page shares
        // those rows.
        List<CollectionBook> subListData = collectionBooks.subList(blockNum * pageSize, (int)Math.min(totalSize, (blockNum * pageSize) + pageSize));
        return new Page<CollectionBook>(subListData, blockNum, pageSize, totalSize);
    }

    private void loadAds(Activity activity) {
        boolean isHideAds = ConfigCacheService.isFilterCopyright(AppUtils.getVersion());
        if (isHideAds) {
            return;
        }
        FrameLayout adContainerView = activity.findViewById(R.id.adViewContainerBottom);

        BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this, adContainerView, R.string.mango_book_related_bottom);
        bannerAdsInstance.setup();
    }
}
