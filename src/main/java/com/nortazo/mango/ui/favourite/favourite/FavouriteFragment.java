/*
 * Shows the user's favourite books in a scrolling list, loading them from a remote search service
 * when someone is signed in to Firebase and from a local favourites repository otherwise. Book ids
 * from either source are resolved to full books in one batch call and appended to a shared static
 * list, which the current adapter renders. A cursor document and a page counter drive paging when
 * the list is scrolled to its end. Reading-status changes, filter-dialog callbacks and the
 * shelf-status event all call clearAndRefetch, which empties the shared list before fetchDataList
 * and fetchCountOfBook reload it. Queries run on plain background threads and hand results back
 * through runOnUiThread or a main-thread Handler.
 */
package com.nortazo.mango.ui.favourite.favourite;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.ListItemSizeTypeEnum;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.ReadingStatus;
import com.nortazo.mango.model.RealmFavouriteBook;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.SearchSortType;
import com.nortazo.mango.model.UserFavouriteBook;
import com.nortazo.mango.model.event.OnDeleteBookFavouriteEvent;
import com.nortazo.mango.model.event.OnLogoutSuccessEvent;
import com.nortazo.mango.model.event.OnScrollAtEndEvent;
import com.nortazo.mango.model.event.OnUpdateBookShelfStatusEvent;
import com.nortazo.mango.repository.FavouriteBookRepository;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.BookCacheKey;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.favourite.BookFavouriteFilterDialog;
import com.nortazo.mango.ui.favourite.BookFilterDismissListener;
import com.nortazo.mango.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.mango.ui.home.top.listview.TopAdapter;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.MapUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements three callbacks: swipe-to-refresh, dialog dismissal and filter apply. The last two
 * both end in clearAndRefetch.
 */
public class FavouriteFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, DialogInterface.OnDismissListener, BookFilterDismissListener {
    private MaterialButtonToggleGroup btnGroupReadingStatus;
    private TextView txtNoData;
    private RecyclerView recyclerView;
    private ProgressBar progressLoadMore;
    private FloatingActionButton btnMoveToTop;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private Activity activity;
    private Fragment fragment;
    private AlertDialog progressDialog;
    private TextView txtNumberOfBooks;
    private ImageView imageViewGridType;
    private ImageView imageViewFilter;
    private View root;
    private FavouriteViewModel viewModel;
    private SwipeRefreshLayout swipeLayout;

    /**
     * Number of the last page requested. The load-more path pre-increments it before each query,
     * fetchDataList sets it to 0 for the first page, and onRefresh ignores it and always asks for
     * page 0.
     */
    private int page = 0;
    /**
     * Stops a second load-more thread from starting while one runs. The scroll listener sets it on
     * the main thread, and loadMoreHandler clears it after the thread finishes, whether the load
     * worked or failed.
     */
    private boolean isLoadingMore = false;
    /**
     * Kept so initDataList can remove the previous listener before adding a new one. Without that,
     * each grid/list toggle would stack another listener, and one scroll would start several
     * loads.
     */
    private RecyclerView.OnScrollListener loadMoreScrollListener;
    /**
     * The layout manager whose state onPause saves into recyclerViewState and initDataList
     * restores.
     */
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * A FavouriteAdapter in grid mode or a TopAdapter in single-column mode. Both are built over
     * dataList, and showResult passes dataList to them again before each full rebind.
     */
    private RecyclerView.Adapter recyclerViewAdapter;
    /**
     * These fields are static, so the list, cursor, saved scroll state and count outlive this
     * fragment instance and its view; a recreated fragment shows the previous list without
     * fetching again.
     */
    private static DocumentSnapshot lastDocument;
    /**
     * Scroll state saved in onPause and restored after the adapter is set in initDataList.
     */
    private static Parcelable recyclerViewState;
    /**
     * The single list every load path appends to. addDataItem skips a book already present by
     * equals, and clearAndRefetch and the logout handler empty it in place.
     */
    private static List<Book> dataList = new ArrayList<>();
    /**
     * Count shown in txtNumberOfBooks. It is set from the count query or its cached value, and
     * reset to 0 on clear or logout.
     */
    private static long countOfBooks = 0;
    /**
     * Firebase uid captured when fetchDataList starts a load; it is null when the load ran signed
     * out. onResume compares it with the current uid, and the logout handler checks it for null.
     */
    private static String dataUserId;
    /**
     * Switched between two values by imageViewGridType. FAVOURITE_THREE_COLUMN selects the grid
     * adapter; any other value selects the single-column TopAdapter.
     */
    private ListItemSizeTypeEnum gridType = ListItemSizeTypeEnum.FAVOURITE_THREE_COLUMN;
    /**
     * Its name() is sent as the status filter in the search and count queries and is part of both
     * cache keys, so each status is cached separately.
     */
    private ReadingStatus readingStatus = ReadingStatus.ALL;
    private Gson gson = new Gson();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(FavouriteViewModel.class);

        root = inflater.inflate(R.layout.fragment_favourite, container, false);
        activity = getActivity();
        // Kept so the anonymous click listener can pass this fragment to the filter dialog.
        fragment = this;
        init(root);
        return root;
    }

    private void init(View root) {
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);
        btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
        txtNumberOfBooks = root.findViewById(R.id.txtNumberOfBooks);
        imageViewGridType = root.findViewById(R.id.imageViewGridType);
        imageViewFilter = root.findViewById(R.id.imageViewFilter);
        btnGroupReadingStatus = root.findViewById(R.id.btnGroupReadingStatus);
        swipeLayout = root.findViewById(R.id.swipeLayout);
        // A pull-down gesture calls onRefresh, which prepends new first-page items rather than
        // clearing the list.
        swipeLayout.setOnRefreshListener(this);

        // Must run before showResult, which uses recyclerView and recyclerViewAdapter set here.
        initDataList(root);
        // Passing false leaves txtNoData alone when the list is empty, so the empty message does
        // not appear before any fetch has finished.
        showResult(false);
        // The button for the current status is checked before the listener is attached, so this
        // first check does not start a refetch.
        checkReadingStatus();
        checkMoveToTopBtn();
    }

    private void showResult(boolean forceRefresh) {
        // An empty list hides the result layout. forceRefresh only decides whether the empty
        // message is also shown.
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (forceRefresh) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            // The adapter's class follows gridType. Only these two classes are handled here.
            if (recyclerViewAdapter instanceof FavouriteAdapter) {
                ((FavouriteAdapter) recyclerViewAdapter).setDataList(dataList);
            } else if (recyclerViewAdapter instanceof TopAdapter) {
                ((TopAdapter) recyclerViewAdapter).setDataList(dataList);
            }
            // Drops cached item views before the full rebind, so views built for the other layout
            // type are not reused after a toggle.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (forceRefresh) {
                txtNoData.setVisibility(View.GONE);
            }
        }

        // These run on every showResult. setOnClickListener replaces the earlier listener, so
        // repeated calls do not stack handlers.
        showCountOfBook();
        checkListType();
        checkSortAndFilter();
    }

    private void checkReadingStatus() {
        showReadingStatus();
        // Added once per view, because checkReadingStatus is called only from init.
        btnGroupReadingStatus.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // The group reports both the button losing its check and the one gaining it; only
                // the gaining call changes the status and refetches.
                if (isChecked) {
                    switch (checkedId) {
                        case R.id.btnAllStatus: {
                            readingStatus = ReadingStatus.ALL;
                            break;
                        }
                        case R.id.btnUnreadStatus: {
                            readingStatus = ReadingStatus.UNREAD;
                            break;
                        }
                        case R.id.btnReadingStatus: {
                            readingStatus = ReadingStatus.READING;
                            break;
                        }
                        case R.id.btnReadStatus: {
                            readingStatus = ReadingStatus.READ;
                            break;
                        }
                    }
                    showReadingStatus();
                    // Any status change discards the loaded pages and the cursor, because they
                    // were fetched under the old status filter.
                    clearAndRefetch();
                }
            }
        });
    }

    private void showReadingStatus() {
        switch (readingStatus) {
            case ALL: {
                btnGroupReadingStatus.check(R.id.btnAllStatus);
                break;
            }
            case UNREAD: {
                btnGroupReadingStatus.check(R.id.btnUnreadStatus);
                break;
            }
            case READING: {
                btnGroupReadingStatus.check(R.id.btnReadingStatus);
                break;
            }
            case READ: {
                btnGroupReadingStatus.check(R.id.btnReadStatus);
                break;
            }
        }
    }

    private void showCountOfBook() {
        // The suffix is looked up by resource name through the main activity instance, not through
        // this fragment's context.
        String textBook = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_suffix");
        // For example, a count of 12 gives "12", a space, then the looked-up suffix.
        String countStr = String.format("%s %s", countOfBooks, textBook);
        txtNumberOfBooks.setText(countStr);
    }

    private void checkListType() {
        showListType();

        imageViewGridType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Flips between the two layouts. initDataList then builds a new layout manager
                    // and adapter over the same dataList, and showResult(true) rebinds it.
                    if (ListItemSizeTypeEnum.FAVOURITE_ONE_COLUMN == gridType) {
                        gridType = ListItemSizeTypeEnum.FAVOURITE_THREE_COLUMN;
                    } else {
                        gridType = ListItemSizeTypeEnum.FAVOURITE_ONE_COLUMN;
                    }

                    showListType();
                    initDataList(root);
                    showResult(true);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    private void checkSortAndFilter() {
        View.OnClickListener onclickFilter = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Passes this fragment as the dialog's second argument. The fragment
                    // implements both BookFilterDismissListener and OnDismissListener, and each of
                    // those callbacks calls clearAndRefetch.
                    BookFavouriteFilterDialog bookFilterDialog = new BookFavouriteFilterDialog(getActivity(), fragment);
                    bookFilterDialog.show(getActivity().getSupportFragmentManager(), "bookFavouriteFilterDialog");
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        };

        imageViewFilter.setOnClickListener(onclickFilter);
    }

    private void showListType() {
        if (ListItemSizeTypeEnum.FAVOURITE_ONE_COLUMN == gridType) {
            imageViewGridType.setImageResource(R.drawable.ic_baseline_layout_list_16);
        } else {
            imageViewGridType.setImageResource(R.drawable.ic_baseline_layout_grid_15);
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);

        if (ListItemSizeTypeEnum.FAVOURITE_THREE_COLUMN == gridType) {
            // The column count comes from UIUtils for the current activity, not from a fixed
            // number.
            int colCount = UIUtils.calcNumOfItemsFavourite(activity);

            RecyclerView.LayoutManager layoutGridManager = new NoCrashGridLayoutManager(activity, colCount);
            recyclerView.setLayoutManager(layoutGridManager);
            recyclerViewAdapter = new FavouriteAdapter(activity, dataList, true);
            ((FavouriteAdapter) recyclerViewAdapter).setInFavouriteScreen(true);
        } else {
            RecyclerView.LayoutManager layoutGridManager = new NoCrashGridLayoutManager(activity, 1);
            recyclerView.setLayoutManager(layoutGridManager);
            recyclerViewAdapter = new TopAdapter(activity, dataList);
            ((TopAdapter) recyclerViewAdapter).setInFavouriteScreen(true);
        }
        recyclerView.setAdapter(recyclerViewAdapter);
        // Read back from the RecyclerView so the save and restore calls act on the manager
        // actually installed.
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the main thread, because initDataList runs from onCreateView or a click
        // handler. Its handleMessage therefore touches progressLoadMore on the UI thread even
        // though the load thread sends the message.
        final Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        // Removes the listener of an earlier initDataList call before its replacement is added.
        if (loadMoreScrollListener != null) {
            recyclerView.removeOnScrollListener(loadMoreScrollListener);
        }
        loadMoreScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false only at the bottom edge. Every scroll-state
                // change there would start a load if isLoadingMore did not hold it back.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                List<Book> data = new ArrayList<>();

                                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                    // Signed-in paging is cursor based: lastDocument marks where
                                    // the previous page ended, and ++page raises the shared
                                    // counter before the call. For example, after the first page
                                    // at 0, the first load-more asks for page 1.
                                    INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                    String bookType = BookFavouriteFilterDialog.searchBookTypeMode.getType();
                                    String lang = BookFavouriteFilterDialog.searchLang.getLangAsString();
                                    boolean isNewestFirst = (SearchSortType.BY_TIME_DESC == BookFavouriteFilterDialog.searchSortType);
                                    Page<UserFavouriteBook> resp = searchService.searchFavouriteBook(null,
                                            FirebaseAuth.getInstance().getUid(),
                                            bookType,
                                            lang,
                                            readingStatus.name(),
                                            isNewestFirst,
                                            ++page,
                                            getPageSize(),
                                            lastDocument);
                                    data = convertFavouriteBookToBook(resp.getRows());

                                    // The cursor only moves when rows came back, so an empty page
                                    // leaves it at the last real row.
                                    if (resp.getRows().size() > 0) {
                                        lastDocument = resp.getLast();
                                    }
                                } else {
                                    // Signed-out paging uses only the page number, because the
                                    // local repository takes no cursor.
                                    FavouriteBookRepository repo = new FavouriteBookRepository(activity.getApplicationContext());
                                    Page<RealmFavouriteBook> resp = repo.getAll(++page, getPageSize());
                                    data = convertRealmBookToBook(resp.getRows());
                                }

                                final List<Book> loadedData = data;

                                // The list and adapter are changed on the UI thread, and
                                // addDataItem drops any book already shown.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(loadedData, false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception ex) {
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                // Runs after success or failure, so the spinner and isLoadingMore
                                // are always reset. A failed page still counts toward page,
                                // because it was incremented before the call.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }

                // Posted on every scroll-state change, whether or not a load started. The bus
                // handler below uses it to show or hide the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        };
        recyclerView.addOnScrollListener(loadMoreScrollListener);

        try {
            // A state saved in onPause, even by an earlier view of this fragment, puts the list
            // back at its old position. This needs the adapter to be set first, as it is above.
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void checkMoveToTopBtn() {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Jumps without animation, then hides the button 2000 ms later on the main
                    // looper.
                    recyclerView.scrollToPosition(0);

                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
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
     * Returns null when there is no active network, and fetchDataList treats null as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (recyclerViewLayoutManager != null) {
                // Stored in the static field, so the position survives this view and the fragment
                // instance.
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A sign-in or sign-out while this fragment was stopped reached no bus handler, so the
        // list of the previous user is loaded again.
        if (!Objects.equals(FirebaseAuth.getInstance().getUid(), dataUserId)) {
            clearAndRefetch();
            return;
        }
        // With a list already loaded, fetchCountOfBook only redisplays the count and fetchDataList
        // returns at once, so a plain resume makes no query.
        fetchCountOfBook(false);
        fetchDataList();
    }

    private void fetchDataList() {
        // A non-empty list counts as already loaded. Callers that want a reload must empty
        // dataList first, as clearAndRefetch does.
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }
        // Recorded on the main thread before the load starts, so onResume compares against the
        // user this load was started for.
        dataUserId = FirebaseAuth.getInstance().getUid();

        progressDialog = new MySpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    // A null network shows the no-internet dialog on the UI thread and makes no
                    // query.
                    NetworkInfo netInfo = getNetwork(getActivity());
                    if (null == netInfo) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity,
                                        "title_error_no_internet");
                            }
                        });
                    } else {
                        // Each full load starts again at page 0, whatever clearAndRefetch set.
                        page = 0;
                        List<Book> data = new ArrayList<>();

                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                            String bookType = BookFavouriteFilterDialog.searchBookTypeMode.getType();
                            String lang = BookFavouriteFilterDialog.searchLang.getLangAsString();
                            boolean isNewestFirst = (SearchSortType.BY_TIME_DESC == BookFavouriteFilterDialog.searchSortType);
                            INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                            // The key covers the filters, status, sort order and cursor, so a
                            // change to any of them makes a different cache entry.
                            String cacheKey = BookCacheKey.getInstance().buildSearchFavouriteBookKey(null,
                                    FirebaseAuth.getInstance().getUid(),
                                    bookType,
                                    lang,
                                    readingStatus.name(),
                                    isNewestFirst,
                                    lastDocument);
                            // Cached rows older than Const.ONE_DAY are not used; a null result is
                            // taken as a miss.
                            Page<UserFavouriteBook> resp = BookCacheService.getInstance().loadCacheData(activity,
                                    cacheKey, Const.ONE_DAY, new TypeToken<List<UserFavouriteBook>>() {
                                    });
                            // On a cache hit the query and the cursor update are both skipped, so
                            // lastDocument keeps its value.
                            if (null == resp) {
                                resp = searchService.searchFavouriteBook(null,
                                        FirebaseAuth.getInstance().getUid(),
                                        bookType,
                                        lang,
                                        readingStatus.name(),
                                        isNewestFirst,
                                        page,
                                        getPageSize(),
                                        lastDocument);

                                if (resp.getRows().size() > 0) {
                                    lastDocument = resp.getLast();
                                }

                                // Only the rows are cached, not the cursor.
                                BookCacheService.getInstance().saveCacheData(activity, cacheKey, resp.getRows());
                            }

                            data = convertFavouriteBookToBook(resp.getRows());
                        } else {
                            FavouriteBookRepository repo = new FavouriteBookRepository(activity.getApplicationContext());
                            Page<RealmFavouriteBook> resp = repo.getAll(page, getPageSize());
                            data = convertRealmBookToBook(resp.getRows());
                        }

                        final List<Book> loadedData = data;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(loadedData, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                // Passing true lets an empty result show the no-data message.
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // Runs on success, failure or offline, so the progress indicators are always
                    // cleared.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * A recount happens when it is forced or the list is empty; otherwise the current countOfBooks
     * is only redisplayed.
     */
    private void fetchCountOfBook(boolean forceRefresh) {
        if (forceRefresh || CollectionUtils.isEmpty(dataList)) {
            // Signed out, no count query is made, and the stored count is shown as it is, for
            // example 0 right after a reset.
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCountOfBook();
                    }
                });

                return;
            }

            new Thread() {
                @Override
                public void run() {
                    try {
                        // check cache first!
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        String bookType = BookFavouriteFilterDialog.searchBookTypeMode.getType();
                        String lang = BookFavouriteFilterDialog.searchLang.getLangAsString();

                        // The key is built from book type, language and status only, so all sort
                        // orders share one cached count.
                        String cacheKey = BookCacheKey.getInstance().buildCountFavouriteBookKey(null,
                                FirebaseAuth.getInstance().getUid(),
                                bookType,
                                lang,
                                readingStatus.name());

                        // A stored count younger than Const.ONE_DAY is reused even when
                        // forceRefresh is true. forceRefresh only decides whether this lookup
                        // happens at all.
                        if (!stateRepository.isExistsWithExpiration(cacheKey, Const.ONE_DAY)) {
                            countOfBooks = searchService.countFavouriteBook(FirebaseAuth.getInstance().getUid(),
                                    null,
                                    bookType,
                                    lang,
                                    readingStatus.name());

                            // The count is stored as a string and read back with parseLong below.
                            RealmState state = new RealmState(cacheKey, String.valueOf(countOfBooks));
                            stateRepository.save(state);
                        } else {
                            String count = stateRepository.getValueById(cacheKey);
                            // A stored value that is not a number throws here; the error is logged
                            // and countOfBooks keeps its old value.
                            countOfBooks = Long.parseLong(count);
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showCountOfBook();
                            }
                        });
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }.start();
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCountOfBook();
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // Created on the main thread, so the list is changed there. what 0 carries a non-empty
        // list; 1 means nothing new or an error.
        final Handler fetchNewsDone = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        List<Book> arr = (List<Book>) msg.obj;
                        // Walks backwards and prepends each book, so the fetched order is kept at
                        // the top. For example, [A, B, C] pushes C, then B, then A, giving A, B, C
                        // ahead of the old items; books already shown are skipped.
                        for (int i = arr.size() - 1; i >= 0; i--) {
                            addDataItem(arr.get(i), true);
                        }

                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult(false);
                        // Forced, because new favourites may have changed the total.
                        fetchCountOfBook(true);
                    }
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // The swipe spinner stops even when nothing was added or the handler threw.
                    swipeLayout.setRefreshing(false);
                }
            }
        };

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Book> arr = new ArrayList<>();

                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                        String bookType = BookFavouriteFilterDialog.searchBookTypeMode.getType();
                        String lang = BookFavouriteFilterDialog.searchLang.getLangAsString();
                        boolean isNewestFirst = (SearchSortType.BY_TIME_DESC == BookFavouriteFilterDialog.searchSortType);
                        // Always fetches a fresh first page with a null cursor and skips the
                        // cache, so lastDocument and page are left as they are for load-more.
                        Page<UserFavouriteBook> resp = searchService.searchFavouriteBook(null,
                                FirebaseAuth.getInstance().getUid(),
                                bookType,
                                lang,
                                readingStatus.name(),
                                isNewestFirst,
                                0,
                                getPageSize(),
                                null);

                        arr = convertFavouriteBookToBook(resp.getRows());
                    } else {
                        FavouriteBookRepository repo = new FavouriteBookRepository(activity.getApplicationContext());
                        Page<RealmFavouriteBook> resp = repo.getAll(0, getPageSize());
                        arr = convertRealmBookToBook(resp.getRows());
                    }

                    Message m = new Message();
                    // Both an empty result and an exception reach the handler, so the spinner
                    // always stops.
                    m.what = (arr.size() > 0 ? 0 : 1);
                    m.obj = arr;
                    fetchNewsDone.sendMessage(m);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    fetchNewsDone.sendEmptyMessage(1);
                }
            }
        });
        t.start();
    }

    /**
     * Duplicates are found by Book.equals with a linear scan of the whole list. A null list is
     * ignored rather than created.
     */
    private void addDataItem(Book m, boolean isPush) {
        if (null == dataList) {
            return;
        }

        if (dataList.contains(m)) {
            return;
        }

        // A push puts the book first; otherwise it goes last.
        if (isPush) {
            dataList.add(0, m);
        } else {
            dataList.add(m);
        }
    }

    private void addDataItem(List<Book> arr, boolean isPush) {
        for (Book m : arr) {
            addDataItem(m, isPush);
        }
    }

    /**
     * The visibility change is posted to the UI thread, and any exception from the post is
     * swallowed.
     */
    private void hideProgressBar(ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Keeps the ids in row order, plus a map from id to favourite entry so the entry's extras can
     * be put onto the resolved book. If an id appears twice, the later entry wins in the map.
     */
    private List<Book> convertFavouriteBookToBook(List<UserFavouriteBook> arr) throws Exception {
        if (CollectionUtils.isEmpty(arr)) {
            return new ArrayList<>();
        }

        List<String> ids = new ArrayList<>();
        Map<String, UserFavouriteBook> map = new HashMap<>();
        for (UserFavouriteBook m : arr) {
            ids.add(m.getBookId());
            map.put(m.getBookId(), m);
        }

        return convertBookIdToBook(ids, map);
    }

    /**
     * Local favourites carry no extras, so no map is passed.
     */
    private List<Book> convertRealmBookToBook(List<RealmFavouriteBook> arr) throws Exception {
        if (CollectionUtils.isEmpty(arr)) {
            return new ArrayList<>();
        }

        List<String> ids = new ArrayList<>();
        for (RealmFavouriteBook m : arr) {
            ids.add(m.getId());
        }

        return convertBookIdToBook(ids, null);
    }

    /**
     * One getBooks call resolves all ids. The output follows the order of ids, and ids the service
     * did not return are dropped. For example, ids [a, b, c] with books returned for c and a give
     * [a, c].
     */
    private List<Book> convertBookIdToBook(List<String> ids, Map<String, UserFavouriteBook> map) throws Exception {
        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

        List<Book> resp = searchService.getBooks(ids);
        Map<String, Book> bookMap = new HashMap<>();
        for (Book m : resp) {
            bookMap.put(m.getId(), m);
        }

        List<Book> data = new ArrayList<>();
        for (String id : ids) {
            if (MapUtils.getObject(bookMap, id) == null) {
                continue;
            }

            Book m = bookMap.get(id);
            if (map != null) {
                if (map.containsKey(id)) {
                    UserFavouriteBook sub = map.get(id);
                    if (sub != null) {
                        // Copies the favourite entry's extras onto the Book object returned by the
                        // service.
                        m.setExtras(sub.getExtras());
                    }
                }
            }
            data.add(m);
        }

        return data;
    }

    /**
     * Both branches return Const.PAGE_SIZE_10, so every query uses the same page size.
     */
    private int getPageSize() {
        try {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);

            return Const.PAGE_SIZE_10;
        } catch (Exception ex) {
            return Const.PAGE_SIZE_10;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        // Only a list loaded while signed in records a user id, so a list loaded from the local
        // repository while signed out is kept.
        if (dataUserId != null) {
            // Resets the list, count and cursor together so a later sign-in starts paging from the
            // beginning.
            dataList.clear();
            countOfBooks = 0;
            lastDocument = null;
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBookFavouriteEvent event) {
        try {
            // The deleted book is not removed here. This re-renders the list, showing the empty
            // message if it is empty, and forces a recount.
            showResult(true);
            fetchCountOfBook(true);
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only while started, so bus handlers touch the views only while they are on
        // screen.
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
            // canScrollVertically(-1) is false only at the top, where the move-to-top button is
            // hidden.
            if (!recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Sorts ascending by the statistic's favourite count; a book without a statistic would throw.
     */
    private Comparator favouriteComparator = new Comparator<Book>() {
        @Override
        public int compare(Book m1, Book m2) {
            return m1.getStatistic().getFavoriteCount().compareTo(m2.getStatistic().getFavoriteCount());
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dialog dismissal this fragment is told about reloads the list under the current
        // filters.
        clearAndRefetch();
    }

    @Override
    public void onFilterApply() {
        clearAndRefetch();
    }

    /**
     * Empties dataList first, so fetchDataList's early return does not apply and a full first-page
     * load runs. page is set to 1 here, and fetchDataList then sets it to 0 when it finds a
     * network.
     */
    private void clearAndRefetch() {
        try {
            page = 1;
            lastDocument = null;
            dataList.clear();
            countOfBooks = 0;
            recyclerViewAdapter.notifyDataSetChanged();
            fetchDataList();
            fetchCountOfBook(true);
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateBookShelfStatusEvent event) {
        try {
            // A shelf-status change can move books between status filters, so the whole list and
            // count are reloaded.
            clearAndRefetch();
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
