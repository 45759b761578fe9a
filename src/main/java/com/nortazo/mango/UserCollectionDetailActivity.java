/*
 * Shows one book collection as a grid in which the user selects books, then saves the collection
 * through the Firebase-backed search service. onCreate parses the collection from the intent; in
 * edit mode it first reloads that collection on a worker thread, and only then does init wire the
 * views and start fetchDataList. The grid is filled first with the collection's own books, paged
 * out of its in-memory set by getAll, and then with the user's favourite books, fetched by page
 * number and the lastDocument cursor; scrolling to the bottom loads further pages. Selection
 * changes arrive as OnSelectBookEvent on the main thread while the activity is registered between
 * onStart and onStop. They change the collection's book set, and updateSelectedCount compares that
 * set with the beginCollectionBooks snapshot to decide whether saving is enabled.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.ListItemSizeTypeEnum;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.UserCollection;
import com.nortazo.mango.model.UserCollectionBook;
import com.nortazo.mango.model.UserFavouriteBook;
import com.nortazo.mango.model.event.OnCreatedCollectionEvent;
import com.nortazo.mango.model.event.OnSelectBookEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.model.event.OnUpdateCollectionEvent;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.favourite.CollectionNameDialog;
import com.nortazo.mango.ui.favourite.mycollection.listview.FavouriteSelectionAdapter;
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
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections4.MapUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserCollectionDetailActivity extends NoInternetBarActivity {

    private Activity activity;

    private FloatingActionButton btnClose;
    private FloatingActionButton btnSetting;
    private LinearLayout layoutSetting;
    private TextView txtSelectedCount;
    private TextView txtAddCollectionBook;
    private TextView txtTitle;
    /**
     * Page index shared by the first load and load-more. fetchDataList resets it to 0, or leaves
     * it at 1 when favourites were appended in the same load. Each load-more increments it on a
     * worker thread before fetching.
     */
    private int page = 1;
    /**
     * Cursor taken from the last non-empty favourites page and passed to searchFavouriteBook so
     * that the next favourites query continues after it. It stays null until the first favourites
     * page returns rows.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * True while a load-more worker is running. Only read and written on the main thread.
     */
    private boolean loadingMore = false;

    private AlertDialog progressDialog;

    // Favourite ListView
    private RecyclerView recyclerView;
    private FavouriteSelectionAdapter recyclerViewAdapter;

    // Collection book
    private List<Book> dataList = new ArrayList<>();
    public String lastCacheCoverUrl = null;
    private UserCollection collection;
    /**
     * Set only when the intent carries a string extra "editMode" that Boolean.valueOf parses as
     * true. It decides whether the collection is reloaded first, whether the settings button
     * shows, the save button label and which event is posted after saving.
     */
    private boolean editMode;
    /**
     * Copy of the collection's books taken just before init runs. The save button stays disabled
     * while the current set still equals this copy.
     */
    private Set<UserCollectionBook> beginCollectionBooks;

    private View root;
    private LinearLayout layoutAddCollectionBook;
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    /**
     * Scroll state saved in onPause. initDataList applies it only when it is non-null.
     */
    private Parcelable recyclerViewState;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;

    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;


    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_user_collection_detail);
        activity = this;
        final Bundle bundle = getIntent().getExtras();

        // The bundle must be non-null and hold the collection as a JSON string under "collection";
        // otherwise this line throws before any view is set up.
        collection = JsonUtils.jsonToObject((String) bundle.get("collection"), new TypeToken<UserCollection>() {
        });
        if (bundle.containsKey("editMode")) {
            editMode = Boolean.valueOf(bundle.getString("editMode"));
        }
        // In edit mode the views stay unbound until the reload finishes, because init runs only
        // inside the posted UI runnables. The collection from the intent is replaced only when the
        // service returns at least one collection.
        if (editMode) {
            // first, check and Sync bookCollection
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                List<UserCollection> collections = service.getCollections(Arrays.asList(collection.getId()));
                                if (!CollectionUtils.isEmpty(collections)) {
                                    collection = collections.get(0);
                                }
                                activity.runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // The snapshot is taken after the reload, so changes
                                                // are compared with the reloaded book set rather
                                                // than the one from the intent.
                                                beginCollectionBooks = new HashSet<>(collection.getCollectionBooks());
                                                init(activity, savedInstanceState);
                                            }
                                        }
                                );
                            } catch (Exception e) {
                                // If the reload throws, this warning is logged and init runs
                                // with the copy from the intent.
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        beginCollectionBooks = new HashSet<>(collection.getCollectionBooks());
                                        init(activity, savedInstanceState);
                                    }
                                });
                            }
                        }
                    }
            ).start();
        } else {
            // Outside edit mode the intent's copy is used directly and the views are built
            // synchronously.
            beginCollectionBooks = new HashSet<>(collection.getCollectionBooks());
            init(activity, savedInstanceState);
        }

    }


    /**
     * Init views
     *
     * @param activity
     * @param savedInstanceState
     */
    private void init(final Activity activity, final Bundle savedInstanceState) {

        // Needs collection and beginCollectionBooks to be set already, since the title and the
        // save-button state read them.
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        txtTitle.setText(collection.getName());
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        layoutSetting = activity.findViewById(R.id.layoutSetting);
        btnSetting = activity.findViewById(R.id.btnSetting);
        txtSelectedCount = activity.findViewById(R.id.txtSelectedCount);
        layoutAddCollectionBook = activity.findViewById(R.id.layoutAddCollectionBook);
        txtAddCollectionBook = activity.findViewById(R.id.txtAddCollectionBook);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);

        progressSearchResult = activity.findViewById(R.id.progressSearchResult);

        txtNoData = activity.findViewById(R.id.txtNoData);

        progressLoadMore = activity.findViewById(R.id.progressLoadMore);

        // Must run before showResult, which calls recyclerViewAdapter and recyclerView; both are
        // created in initDataList. The following check calls use views looked up just above.
        initDataList(activity);
        showResult(false);
        checkSelectedCount();
        checkAddCollectionBook();
        checkSettingButton();
        checkAddButton();

        setBookCoverAlpha(0.15f);
        doOnChangeHomeCover();
    }

    /**
     * An empty list hides the result area. txtNoData changes only when isSearched is true. For
     * example, load-more passes false, so an empty further page never shows or hides the no-data
     * text.
     */
    private void showResult(boolean isSearched) {

        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isSearched) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {

            recyclerViewAdapter.setDataList(dataList);
            // Discards cached view holders so that every row is bound again for the replaced list.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);

            if (isSearched) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }


    private void initDataList(final Activity activity) {

        recyclerView = activity.findViewById(R.id.recyclerView);
        int numOfItems = UIUtils.calcNumOfItemsFavourite(this);
        RecyclerView.LayoutManager mLayoutManager = new NoCrashGridLayoutManager(this, numOfItems);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerViewAdapter = new FavouriteSelectionAdapter(this, dataList, ListItemSizeTypeEnum.SCREEN_1_3);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Built with the no-argument constructor on the main thread, so handleMessage runs on the
        // main thread. That keeps loadingMore's reset there, as the field's rule requires.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                loadingMore = false;
                progressLoadMore.setVisibility(View.GONE);
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires whenever scrolling stops with the list unable to move further down. A new
                // worker starts only when no load-more is running, and advances page.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;

                    progressLoadMore.setVisibility(View.VISIBLE);
                    // Hết dòng rồi
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Example with 25 collection books: the first load used page 0, so
                                // load-more fetches pages 1 and 2 (books 10–19, then 20–24). Page
                                // 3 starts at 30, which is past 25, so getAll returns no rows and
                                // the favourites branch runs with page 3.
                                page++;

                                List<Book> newBooks = new ArrayList<>();
                                if (FirebaseAuth.getInstance().getCurrentUser() != null) {

                                    // Collection books are exhausted first. Only a page with no
                                    // rows falls through to favourites, which use the same page
                                    // number together with the cursor.
                                    Page<UserCollectionBook> userCollectionBookPage = getAll(page, Const.PAGE_SIZE_10);
                                    if (!CollectionUtils.isEmpty(userCollectionBookPage.getRows())) {
                                        newBooks = convertBookIdsToBook(userCollectionBookPage.getRows());
                                    } else {
                                        final Page<UserFavouriteBook> result = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchFavouriteBook(null, FirebaseAuth.getInstance().getUid(), page, getPageSize(), lastDocument);
                                        newBooks = convertFavouriteBookToBook(result.getRows());
                                        if (result.getRows().size() > 0) {
                                            lastDocument = result.getLast();
                                        }
                                    }
                                }
                                final List<Book> rows = newBooks;
                                activity.runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // addDataItem(List) posts its loop as another UI
                                                // runnable, so the books are appended after this
                                                // runnable returns.
                                                addDataItem(rows, false);
                                                recyclerViewAdapter.notifyDataSetChanged();
                                                showResult(false);
                                            }
                                        });

                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Runs on success and on failure, so loadingMore is always cleared
                                // and a later scroll to the bottom can try again.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });

        // Returns at once. Rows arrive later from its worker thread.
        fetchDataList();

        // restore scroll position
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }


    /**
     * Counts the books in the collection's set, not the rows shown in the grid.
     */
    private int countSelected() {
        return collection.getCollectionBooks().size();
    }

    private void checkSelectedCount() {
        updateSelectedCount(countSelected());
    }

    /**
     * Shows, for example, "3/" followed by Const.MAX_COLLECTION_SIZE. Saving is disabled when the
     * set is empty, larger than the maximum, or equal to the starting snapshot. Starting from
     * {A,B}, selecting C enables it, and deselecting C disables it again.
     */
    private void updateSelectedCount(int count) {
        txtSelectedCount.setText(count + "/" + Const.MAX_COLLECTION_SIZE);
        if (CollectionUtils.isEmpty(collection.getCollectionBooks()) || collection.getCollectionBooks().size() > Const.MAX_COLLECTION_SIZE || compareSets(collection.getCollectionBooks(), beginCollectionBooks)) {
            layoutAddCollectionBook.setEnabled(false);
            layoutAddCollectionBook.setClickable(false);
            layoutAddCollectionBook.setBackgroundResource(R.drawable.background_button_gray);
        } else {
            layoutAddCollectionBook.setEnabled(true);
            layoutAddCollectionBook.setClickable(true);
            layoutAddCollectionBook.setBackgroundResource(R.drawable.background_button_organe);
        }
    }

    /**
     * Returns false if either set is null. Otherwise the sets are equal when their sizes match and
     * s1 contains every element of s2, using the elements' equals. {A,B} against {B,A} is true;
     * {A,B} against {A,C} is false.
     */
    public static boolean compareSets(Set<?> s1, Set<?> s2) {
        if (s1 == null || s2 == null) {
            return false;
        }
        if (s1.size() != s2.size()) return false;
        return s1.containsAll(s2);
    }

    private void checkAddCollectionBook() {
        layoutAddCollectionBook.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlphaAnimationUtils.start(v);
                        // Nothing is saved when the collection has no books.
                        if (countSelected() <= 0) {
                            return;
                        }

                        final INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        new Thread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The save runs on a worker thread. After it succeeds,
                                            // the activity finishes and the update or create event
                                            // (chosen by editMode) is posted 1000 ms later from
                                            // the Timer's thread. If the save throws, an error
                                            // toast event is posted and the activity stays open.
                                            service.addUserCollection(collection);
                                            activity.finish();

                                            // post the event after 1 second
                                            Timer timer = new Timer();
                                            TimerTask task = new TimerTask() {

                                                public void run() {
                                                    if (editMode) {
                                                        EventBusUtils.post(new OnUpdateCollectionEvent(collection));
                                                    } else {
                                                        EventBusUtils.post(new OnCreatedCollectionEvent(collection));
                                                    }
                                                }
                                            };
                                            timer.schedule(task, 1000L);
                                        } catch (Exception e) {
                                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                                        }
                                    }
                                }
                        ).start();
                    }
                }
        );


    }

    private void checkSettingButton() {
        // The listener is attached either way, but the settings area is visible only in edit mode.
        // Its dialog receives this same collection object and is shown as not cancelable.
        if (editMode) {
            layoutSetting.setVisibility(View.VISIBLE);
        } else {
            layoutSetting.setVisibility(View.GONE);
        }
        layoutSetting.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlphaAnimationUtils.start(v);

                        CollectionNameDialog cdd = new CollectionNameDialog(activity, collection);
                        cdd.setCancelable(false);

                        cdd.show(((FragmentActivity) activity).getSupportFragmentManager(), "collectionNameEditDialog");
                    }
                }
        );

    }

    /**
     * The same button saves in both modes. Only its label differs.
     */
    private void checkAddButton() {
        if (editMode) {
            txtAddCollectionBook.setText(R.string.title_collection_update_book);
        } else {
            txtAddCollectionBook.setText(R.string.title_collection_add_book);
        }
    }

    /**
     * Returns null when no network is active; fetchDataList treats null as offline.
     */
    private NetworkInfo getNetwork(final Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save list state @ onPause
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
    }

    /**
     * Fetch data from Internet
     */
    private void fetchDataList() {
        // Loads only when the grid is empty, so a second call does nothing once rows exist.
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        progressDialog = new MySpotsDialog(this, R.style.Custom);

        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo network = getNetwork(activity);
                    // When offline, the error dialog is posted and the method returns; the finally
                    // block still dismisses the dialog and hides the spinner.
                    if (network == null) {

                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }
                    // The first load always starts from page 0, the first PAGE_SIZE_10 books of
                    // the collection's set.
                    page = 0;
                    List<Book> newBooks = new ArrayList<>();
                    final List<Book> rows = new ArrayList<>();
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {

                        Page<UserCollectionBook> userCollectionBookPage = getAll(page, Const.PAGE_SIZE_10);
                        newBooks = convertBookIdsToBook(userCollectionBookPage.getRows());
                        rows.addAll(newBooks);

                        // Fill from Favourite
                        if (collection.getCollectionBooks().size() <= Const.PAGE_SIZE_10) {
                            page++;
                            final Page<UserFavouriteBook> result = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchFavouriteBook(null, FirebaseAuth.getInstance().getUid(), page, getPageSize(), lastDocument);
                            newBooks = convertFavouriteBookToBook(result.getRows());
                            if (result.getRows().size() > 0) {
                                lastDocument = result.getLast();
                            }
                        }
                        // Favourite books that are also collection books are skipped by
                        // addDataItem's duplicate check.
                        rows.addAll(newBooks);
                    }

                    activity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The rows are appended by a further UI runnable that
                                    // addDataItem posts.
                                    addDataItem(rows, false);
                                    recyclerViewAdapter.notifyDataSetChanged();
                                    showResult(true);
                                    progressSearchResult.setVisibility(View.GONE);
                                }
                            });

                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs after success, failure or the offline return, so the spinner is always
                    // hidden.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Skips a missing list, a book already in the list by equals, a null book and a book without
     * an id. When insertTop is true the book is put at the front; otherwise it is appended.
     */
    private void addDataItem(final Book book, boolean insertTop) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(book)) {
            return;
        }
        if (book == null) {
            return;
        }
        if (book.getId() == null) {
            return;
        }

        // Books whose id is already in the collection are flagged as selected, so the adapter
        // shows them checked.
        if (collection.getCollectionBooksMap().containsKey(book.getId())) {
            book.setSelected(Boolean.TRUE);
        }

        if (insertTop) {
            dataList.add(0, book);
        } else {
            dataList.add(book);
        }
    }

    /**
     * Posts the loop to the UI thread, so the method returns before any book is added. Each book
     * goes through the single-book checks above.
     */
    private void addDataItem(final List<Book> books, final boolean insertTop) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final Book book : books) {
                    addDataItem(book, insertTop);
                }
            }
        });
    }

    /**
     * Slices a list copy of the collection's set, so page contents follow the set's iteration
     * order. With 25 books, size 10 and page 1: firstResult is 10 and the end is min(25, 20) = 20,
     * giving books 10–19 with a total of 25. Page 3 starts at 30, which is greater than 25, so it
     * returns an empty page with total 0. Page 2 returns books 20–24.
     */
    public Page<UserCollectionBook> getAll(int pageNumber, int pageSize) {
        //convert from Set to List
        final Set<UserCollectionBook> userCollectionBooks = collection.getCollectionBooks();
        List<UserCollectionBook> userCollectionBookList = new ArrayList<>(userCollectionBooks);
        long totalSize = collection.getCollectionBooks().size();

        int firstResult = pageNumber * pageSize;
        long maxSizePerPage = Math.min(totalSize, firstResult + pageSize);
        if (firstResult > userCollectionBookList.size()) {
            return new Page<>(new ArrayList<>(), pageNumber, pageSize, 0L);
        }
        List<UserCollectionBook> results = userCollectionBookList.subList(firstResult, (int) maxSizePerPage);

        // create Page object
        return new Page<>(results, pageNumber, pageSize, totalSize);
    }

    /**
     * Loads every id in one getBooks call and returns the books in the input order. An id the
     * service does not return becomes a null entry, which addDataItem then skips.
     */
    private List<Book> convertBookIdsToBook(final List<UserCollectionBook> userCollectionBooks) throws Exception {
        if (CollectionUtils.isEmpty(userCollectionBooks)) {
            return new ArrayList<>();
        }
        List<String> bookIds = new ArrayList<>();
        for (final UserCollectionBook userFavouriteBook : userCollectionBooks) {
            bookIds.add(userFavouriteBook.getId());
        }
        final List<Book> books = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(bookIds);
        final Map<String, Book> mapBook = new HashMap<>();
        for (final Book book : books) {
            mapBook.put(book.getId(), book);
        }

        List<Book> results = new ArrayList<>();
        for (final UserCollectionBook userFavouriteBook : userCollectionBooks) {
            results.add(mapBook.get(userFavouriteBook.getId()));
        }

        return results;

    }

    /**
     * Maps each favourite to its book id, then resolves the ids through convertBookIdToBook.
     */
    private List<Book> convertFavouriteBookToBook(final List<UserFavouriteBook> userFavouriteBooks) throws Exception {
        if (CollectionUtils.isEmpty(userFavouriteBooks)) {
            return new ArrayList<>();
        }
        List<String> bookIds = new ArrayList<>();
        for (final UserFavouriteBook userFavouriteBook : userFavouriteBooks) {
            bookIds.add(userFavouriteBook.getBookId());
        }
        return convertBookIdToBook(bookIds);

    }

    /**
     * Like convertBookIdsToBook, but ids that have no returned book are dropped instead of
     * becoming null entries. Input order is kept.
     */
    private List<Book> convertBookIdToBook(final List<String> bookIds) throws Exception {
        final List<Book> books = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(bookIds);
        final Map<String, Book> mapBook = new HashMap<>();
        for (final Book book : books) {
            mapBook.put(book.getId(), book);
        }

        List<Book> results = new ArrayList<>();
        for (final String bookId : bookIds) {
            if (MapUtils.getObject(mapBook, bookId) == null) {
                continue;
            }
            results.add(mapBook.get(bookId));
        }

        return results;

    }

    /**
     * Posts the visibility change to the UI thread, so it can be called from worker threads. Any
     * exception from posting is swallowed.
     */
    private void hideProgressBar(final ProgressBar progress) {
        try {
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                        }
                    }
            );
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns Const.PAGE_SIZE_10 whether or not the isTablet resource lookup succeeds.
     */
    private int getPageSize() {
        try {
            getResources().getBoolean(R.bool.isTablet);
            return Const.PAGE_SIZE_10;
        } catch (Exception e) {
            return Const.PAGE_SIZE_10;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Book Collection Selection Events
    ///////////////////////////////////////////////////////////////////////////
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSelectBookEvent event) {
        // Builds a record from the event book's id and the current time, then adds it to or
        // removes it from the collection's own set. On selection, the book's cover URL is added
        // while there are fewer than 4 covers; deselection leaves the covers as they are.
        // Afterwards the count and the save button are refreshed.
        try {
            // Add to list
            Set<UserCollectionBook> userCollectionBooks = collection.getCollectionBooks();
            UserCollectionBook userCollectionBook = new UserCollectionBook();
            userCollectionBook.setId(event.getBook().getId());
            userCollectionBook.setTime(System.currentTimeMillis());
            if (event.isSelected()) {
                userCollectionBooks.add(userCollectionBook);
            } else {
                userCollectionBooks.remove(userCollectionBook);
            }
            if (event.isSelected() && collection.getCovers().size() < 4) {
                collection.getCovers().add(event.getBook().getCover().getUrl());
            }

            checkSelectedCount();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateCollectionEvent event) {
        try {
            // Shows the new name and posts a success toast event. The collection field is not
            // changed here.
            txtTitle.setText(event.getCollection().getName());
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_collection_update_success", CuteToast.SUCCESS));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration in onStart and removal in onStop mean selection and rename events reach
        // this activity only while it is started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

}
