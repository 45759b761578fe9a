/*
 * Runs a book search screen that shows either two keyword panels (top and recent) or a paged list
 * of results, choosing between them by whether results are held and whether a keyword is set.
 * Searches arrive as SearchEvent on the event bus while the fragment is started. fetchDataList
 * resets paging when any parameter changes and, when the result list is empty, loads page 1 on a
 * worker thread and posts the rows back to the UI thread. Scrolling to the bottom loads later
 * pages through the Firestore cursor lastDocument. onResume rebinds every view through initAsync,
 * and onPause saves the scroll position into static state.
 */
package com.nortazo.mango.ui.search.book;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.KeywordTypeEnum;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.SearchBookLang;
import com.nortazo.mango.model.SearchBookTypeMode;
import com.nortazo.mango.model.SearchMode;
import com.nortazo.mango.model.SearchSortType;
import com.nortazo.mango.model.UserKeyword;
import com.nortazo.mango.model.event.OnClearSearchKeywordEvent;
import com.nortazo.mango.model.event.OnSaveSearchKeywordEvent;
import com.nortazo.mango.model.event.OnSaveSearchKeywordFailedEvent;
import com.nortazo.mango.model.event.SearchEvent;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.RealtimeKeywordServiceFactory;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.home.top.listview.TopAdapter;
import com.nortazo.mango.ui.search.book.listview.TopKeywordAdapter;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.TooltipUtils;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Search screen for books. Results, keyword lists, search parameters and paging state are
 * static, so they are shared by every instance and survive view re-creation.
 */
public class SearchBookFragment extends Fragment {

    /**
     * Per instance, so each fragment compares events against the value passed to its own
     * constructor.
     */
    private int assignTab;

    private SearchBookViewModel viewModel;
    private View root;
    private Activity activity;

    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;

    /**
     * Cursor at the last document of the most recently loaded result page, passed to the search
     * service so the next page starts after it. It is null for a fresh search, and is reset by
     * fetchDataList when parameters change and by the clear event.
     */
    private DocumentSnapshot lastDocument = null;

    /**
     * Current search text. When it is non-blank, inSearchMode() is true and the keyword panels
     * stay hidden even when there are no results. The clear event sets it to null.
     */
    private static String keyword;
    private static SearchMode searchMode;
    private static SearchBookTypeMode searchBookTypeMode;
    private static SearchBookLang searchBookLang;
    /**
     * Chooses searchBookMostStar (BY_FAVOURITE) or searchBookNewest (any other value) and which
     * extra column the result adapter shows.
     */
    private static SearchSortType searchSortType = SearchSortType.BY_FAVOURITE;

    /**
     * Result page number. It is forced to 1 for the first request and pre-incremented before each
     * load-more request, so the first scroll to the bottom asks for page 2.
     */
    private static int page = 1;
    private RecyclerView recyclerView;
    private static List<Book> dataList = new ArrayList<>();
    private TopAdapter recentAdapter;
    /**
     * Scroll state of the result list's layout manager. It is saved in onPause and restored in
     * initDataList, and is static so it outlives the view.
     */
    private static Parcelable dataListState;
    private RecyclerView.LayoutManager dataRecyclerViewLayoutManager;
    /**
     * Allows only one load-more thread at a time. It is set before the thread starts and cleared
     * by the Handler once the thread ends.
     */
    private boolean isLoadingMore;
    /**
     * Set only when top keywords come from the service, not when they come from the cache.
     */
    private DocumentSnapshot lastDocumentTopKeyword = null;
    private LinearLayout layoutTopKeywordParent;
    private LinearLayout layoutTopKeyword;
    private TopKeywordAdapter topKeywordAdapter;
    private RecyclerView recyclerViewTopKeyword;
    private static int pageTopKeyword = 1;
    private static List<UserKeyword> dataListTopKeyword = new ArrayList<>();

    private static int pageRecentKeyword = 1;
    private TopKeywordAdapter recentKeywordAdapter;
    private static List<UserKeyword> dataListRecentKeyword = new ArrayList<>();
    private DocumentSnapshot lastDocumentRecentKeyword = null;
    private LinearLayout layoutRecentKeywordParent;
    private LinearLayout layoutKeywordParent;
    private LinearLayout layoutRecentKeyword;
    private RecyclerView recyclerViewRecentKeyword;
    private Gson gson = new Gson();

    /**
     * With this constructor assignTab stays 0, so the instance reacts only to events whose tab is
     * 0.
     */
    public SearchBookFragment() {
    }

    /**
     * Tab index that SearchEvent and OnClearSearchKeywordEvent are compared against.
     */
    public SearchBookFragment(int inputAssignTab) {
        assignTab = inputAssignTab;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(SearchBookViewModel.class);
        // Views are only inflated here; the fields are bound later in onResume through initAsync.
        root = inflater.inflate(R.layout.fragment_search_book, container, false);
        activity = getActivity();
        return root;
    }

    /**
     * The executor thread immediately posts back to the UI thread, so every binding below runs on
     * the UI thread after onResume has returned.
     */
    private void initAsync(View root) {
        ExecutorService myExecutor = Executors.newSingleThreadExecutor();
        myExecutor.execute(() -> {
            activity.runOnUiThread(() -> {
                try {
                    // Keyword panels must be bound before showResult, which reads
                    // layoutKeywordParent, layoutTopKeywordParent and layoutRecentKeywordParent.
                    // init must also run first because it binds layoutSearchResult and
                    // recentAdapter.
                    initRecentKeyword(this.root);
                    initTopKeyword(this.root);
                    showResultRecentKeyword();
                    showResultTopKeyword();
                    init(this.root);
                    showResult(false);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            });
        });
        // Lets the single queued task finish, after which the executor's thread ends.
        myExecutor.shutdown();
    }

    /**
     * Binds the result views first, because the scroll listener and showResult use
     * progressLoadMore and layoutSearchResult.
     */
    private void init(View root) {
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);

        initDataList(root);
        resizeLayout(root);
        initHistoryHint(root);
    }

    /**
     * Reads the static list, so it answers for whatever results any instance holds.
     */
    public boolean hasData() {
        return !dataList.isEmpty();
    }

    /**
     * needCheckNoData is true only after a first-page search, so only that path shows or hides
     * txtNoData. Example: keyword "abc", empty list, called with false from a load-more: every
     * keyword panel goes GONE because inSearchMode() is true, and txtNoData keeps its current
     * visibility.
     */
    private void showResult(boolean needCheckNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            layoutKeywordParent.setVisibility(View.GONE);
            if (needCheckNoData) {
                txtNoData.setVisibility(View.VISIBLE);
                layoutTopKeywordParent.setVisibility(View.GONE);
                layoutRecentKeywordParent.setVisibility(View.GONE);
                layoutKeywordParent.setVisibility(View.GONE);
            } else {
                layoutTopKeywordParent.setVisibility(inSearchMode() ? View.GONE : View.VISIBLE);
                layoutRecentKeywordParent.setVisibility(inSearchMode() ? View.GONE : View.VISIBLE);
                layoutKeywordParent.setVisibility(inSearchMode() ? View.GONE : View.VISIBLE);
            }
        } else {
            recentAdapter.setDataList(dataList);
            // Discards pooled row views so that each row is bound from a newly created holder
            // after the list is replaced.
            recyclerView.getRecycledViewPool().clear();
            recentAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (needCheckNoData) {
                txtNoData.setVisibility(View.GONE);
            }

            // Whenever results exist, all keyword panels are hidden in favour of the list.
            layoutTopKeywordParent.setVisibility(View.GONE);
            layoutRecentKeywordParent.setVisibility(View.GONE);
            layoutKeywordParent.setVisibility(View.GONE);
        }
    }

    /**
     * Uses a one-column grid. The adapter receives the static result list plus flags for showing
     * time or favourite count, taken from the sort in force when this runs.
     */
    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        NoCrashGridLayoutManager linearLayoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(linearLayoutManager);
        recentAdapter = new TopAdapter(activity, dataList, SearchSortType.BY_TIME == searchSortType, SearchSortType.BY_FAVOURITE == searchSortType);
        recyclerView.setAdapter(recentAdapter);

        dataRecyclerViewLayoutManager = recyclerView.getLayoutManager();
        // Created on the UI thread (init runs from initAsync or from a MAIN-mode event), so
        // handleMessage resets the spinner and the flag on that thread.
        Handler myHandler = new Handler() {
            @Override
            public void handleMessage(Message m) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        // init runs on every onResume and every fetchDataList. Without clearing, each call would
        // add another listener, and one scroll to the bottom would start several loads.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load the next page once the list can no longer scroll down, but only
                // once the previous load has finished.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                Page<Book> p = null;

                                if (SearchSortType.BY_FAVOURITE == searchSortType) {
                                    // ++page bumps the shared static counter before the request.
                                    // After a first page (page 1), successive loads ask for 2, 3
                                    // and so on.
                                    p = service.searchBookMostStar(keyword, null, null, searchBookTypeMode.getType(), searchBookLang.getLangAsString(), ++page, Const.PAGE_SIZE_15, lastDocument, searchMode);
                                } else {
                                    p = service.searchBookNewest(keyword, null, null, searchBookTypeMode.getType(), searchBookLang.getLangAsString(), ++page, Const.PAGE_SIZE_15, lastDocument, searchMode);
                                }
                                // Books already present, by equals, are skipped. The rows are
                                // added on the UI thread just before the adapter is notified.
                                final List<Book> rows = p.getRows();
                                // The cursor advances only when rows came back. An empty page
                                // leaves it at the last real document while page still grows.
                                if (p.getRows().size() > 0) {
                                    lastDocument = p.getLast();
                                }
                                // The static list and the adapter are changed only on the UI
                                // thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(rows, false);
                                        recentAdapter.notifyDataSetChanged();
                                        // Passes false so that an empty later page does not bring
                                        // up the no-data text.
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Sent even after an exception, so isLoadingMore is always cleared
                                // and a later scroll can try again.
                                myHandler.sendEmptyMessage(0);
                            }
                        }
                    };
                    t.start();
                }
            }
        });

        // Restores the scroll position saved in onPause. A failure is logged, and the list then
        // starts at the top.
        try {
            if (null != dataListState) {
                dataRecyclerViewLayoutManager.onRestoreInstanceState(dataListState);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Rebinds all views, then compares the new parameters with the stored ones. The keyword
     * comparison ignores case. Example: "Naruto" followed by "naruto" with the same other values
     * keeps the list and page, and because the list is non-empty the private overload returns
     * without a request. The inputs are dereferenced, so none may be null. Stored values may be
     * null on the first call, and equals(null) is false, so that call resets.
     */
    public void fetchDataList(String inputKeyword, SearchMode inputSearchMode, SearchBookTypeMode inputSearchBookTypeMode, SearchBookLang inputSearchBookLang, SearchSortType inputSearchSortType) {
        initTopKeyword(this.root);
        initRecentKeyword(this.root);
        init(this.root);
        if (!inputKeyword.equalsIgnoreCase(keyword) || !inputSearchMode.equals(searchMode) || !inputSearchBookTypeMode.equals(searchBookTypeMode) || !inputSearchBookLang.equals(searchBookLang) || !inputSearchSortType.equals(searchSortType)) {
            // A new search starts again at page 1 with no cursor.
            page = 1;
            lastDocument = null;
            dataList.clear();
        }
        // Stored after the comparison so that it compares against the previous search.
        this.keyword = inputKeyword;
        this.searchMode = inputSearchMode;
        this.searchBookTypeMode = inputSearchBookTypeMode;
        this.searchBookLang = inputSearchBookLang;
        this.searchSortType = inputSearchSortType;
        // init just built the adapter with the previous sort, so the display flags are switched to
        // the new sort here.
        if (null != recentAdapter) {
            recentAdapter.setShowFavourite(SearchSortType.BY_FAVOURITE == inputSearchSortType);
            recentAdapter.setShowTime(SearchSortType.BY_TIME == inputSearchSortType);
        }
        fetchDataList(inputSearchMode, inputSearchBookTypeMode, inputSearchBookLang, inputSearchSortType);
    }

    /**
     * Loads only page 1 and only when the result list is empty. A search with unchanged parameters
     * and results already held does nothing. The parameters shadow the static fields of the same
     * names.
     */
    private void fetchDataList(SearchMode searchMode, SearchBookTypeMode searchBookTypeMode, SearchBookLang searchBookLang, SearchSortType searchSortType) {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        // Hides every panel and shows the progress bar while the first page loads.
        layoutTopKeywordParent.setVisibility(View.GONE);
        layoutRecentKeywordParent.setVisibility(View.GONE);
        layoutKeywordParent.setVisibility(View.GONE);
        layoutSearchResult.setVisibility(View.GONE);
        progressSearchResult.setVisibility(View.VISIBLE);
        txtNoData.setVisibility(View.GONE);

        Thread t = new Thread() {
            public void run() {
                try {
                    // With no active network this shows the error dialog and returns. The finally
                    // block still runs, hiding the progress bar.
                    if (null == getNetwork(getActivity())) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    boolean hasData = false;
                    page = 1;
                    INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    Page<Book> p = null;
                    if (SearchSortType.BY_FAVOURITE == searchSortType) {
                        p = service.searchBookMostStar(keyword, null, null, searchBookTypeMode.getType(), searchBookLang.getLangAsString(), page, Const.PAGE_SIZE_15, lastDocument, searchMode);
                    } else {
                        p = service.searchBookNewest(keyword, null, null, searchBookTypeMode.getType(), searchBookLang.getLangAsString(), page, Const.PAGE_SIZE_15, lastDocument, searchMode);
                    }
                    final List<Book> rows = p.getRows();
                    if (p.getRows().size() > 0) {
                        hasData = true;
                    }
                    // Whether rows came back decides which keyword event is posted, save or
                    // save-failed, both tagged with the book keyword type.
                    if (hasData) {
                        lastDocument = p.getLast();
                        EventBusUtils.post(new OnSaveSearchKeywordEvent(keyword, KeywordTypeEnum.book));
                    } else {
                        EventBusUtils.post(new OnSaveSearchKeywordFailedEvent(keyword, KeywordTypeEnum.book));
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(rows, false);
                            recentAdapter.notifyDataSetChanged();
                            // Passes true so that an empty first page shows txtNoData and hides
                            // the keyword panels.
                            showResult(true);
                        }
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    // After a failure the no-data state is shown if the list is still empty.
                    activity.runOnUiThread(() -> showResult(true));
                } finally {
                    try {
                        // Posted after the result runnable, so it runs last on the UI queue. The
                        // progress bar is always hidden and the result container ends visible in
                        // every outcome, including the no-network return.
                        activity.runOnUiThread(() -> {
                            layoutSearchResult.setVisibility(View.VISIBLE);
                            progressSearchResult.setVisibility(View.GONE);
                        });
                    } catch (Exception e) {}
                }
            }
        };
        t.start();
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, which the caller treats
     * as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Also binds layoutKeywordParent, the container that holds both keyword panels, which
     * showResult and the private fetchDataList toggle.
     */
    private void initTopKeyword(View root) {
        layoutKeywordParent = root.findViewById(R.id.layoutKeywordParent);
        layoutTopKeyword = root.findViewById(R.id.layoutTopKeyword);
        layoutTopKeywordParent = root.findViewById(R.id.layoutTopKeywordParent);

        initDataListTopKeyword(root);
    }

    /**
     * Rebinds the adapter to the static list and drops pooled views before showing the panel. An
     * empty list keeps the panel hidden.
     */
    private void showResultTopKeyword() {
        if (CollectionUtils.isEmpty(dataListTopKeyword)) {
            layoutTopKeyword.setVisibility(View.GONE);
        } else {
            topKeywordAdapter.setDataList(dataListTopKeyword);
            recyclerViewTopKeyword.getRecycledViewPool().clear();
            topKeywordAdapter.notifyDataSetChanged();
            layoutTopKeyword.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flexbox with wrapping lets keyword chips flow onto as many lines as they need.
     */
    private void initDataListTopKeyword(View root) {
        recyclerViewTopKeyword = root.findViewById(R.id.recyclerViewTopKeyword);
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getActivity());
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerViewTopKeyword.setLayoutManager(flexboxLayoutManager);
        topKeywordAdapter = new TopKeywordAdapter(activity, dataListTopKeyword);
        recyclerViewTopKeyword.setAdapter(topKeywordAdapter);

        fetchDataListTopKeyword();
    }

    /**
     * Returns at once when keywords are already held. Nothing in this class removes items from the
     * static list, so after one non-empty load later calls fetch nothing.
     */
    private void fetchDataListTopKeyword() {
        if (!CollectionUtils.isEmpty(dataListTopKeyword)) {
            return;
        }

        layoutTopKeyword.setVisibility(View.GONE);

        Thread t = new Thread() {
            public void run() {
                try {
                    pageTopKeyword = 1;
                    String prefAnnounce = "LAST_DATA_TOP_KEYWORDS_" + KeywordTypeEnum.book.name();
                    // The cache key is built from the keyword type name and the read uses the
                    // Const.ONE_DAY limit. A null result makes the code fetch 40 keywords from the
                    // service and save those rows, even when there are none.
                    Page<UserKeyword> p = BookCacheService.getInstance().loadCacheData(activity, prefAnnounce, Const.ONE_DAY, new TypeToken<List<UserKeyword>>(){});
                    if (p == null) {
                        p = RealtimeKeywordServiceFactory.pickService().searchMostStar(KeywordTypeEnum.book, Const.PAGE_SIZE_40);
                        if (p.getRows().size() > 0) {
                            lastDocumentTopKeyword = p.getLast();
                        }
                        BookCacheService.getInstance().saveCacheData(activity, prefAnnounce, p.getRows());
                    }
                    final List<UserKeyword> rows = p.getRows();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Adds only keywords that are not already present by equals, on the UI
                            // thread, before the adapter is notified.
                            addDataItemKeyword(rows, false);
                            topKeywordAdapter.notifyDataSetChanged();
                            showResultTopKeyword();
                        }
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    try {
                        activity.runOnUiThread(() -> {
                            // Posted after the result runnable; the layout shows only when the list
                            // has keywords.
                            layoutTopKeyword.setVisibility(CollectionUtils.isEmpty(dataListTopKeyword) ? View.GONE : View.VISIBLE);
                        });
                    } catch (Exception e) {}
                }
            }
        };
        t.start();
    }

    private void initRecentKeyword(View root) {
        layoutRecentKeyword = root.findViewById(R.id.layoutRecentKeyword);
        layoutRecentKeywordParent = root.findViewById(R.id.layoutRecentKeywordParent);

        initDataListRecentKeyword(root);
    }

    private void showResultRecentKeyword() {
        if (CollectionUtils.isEmpty(dataListRecentKeyword)) {
            layoutRecentKeyword.setVisibility(View.GONE);
        } else {
            recentKeywordAdapter.setDataList(dataListRecentKeyword);
            recyclerViewRecentKeyword.getRecycledViewPool().clear();
            recentKeywordAdapter.notifyDataSetChanged();
            layoutRecentKeyword.setVisibility(View.VISIBLE);
        }
    }

    private void initDataListRecentKeyword(View root) {
        recyclerViewRecentKeyword = root.findViewById(R.id.recyclerViewRecentKeyword);
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getActivity());
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerViewRecentKeyword.setLayoutManager(flexboxLayoutManager);
        recentKeywordAdapter = new TopKeywordAdapter(activity, dataListRecentKeyword);
        recyclerViewRecentKeyword.setAdapter(recentKeywordAdapter);

        fetchDataListRecentKeyword();
    }

    /**
     * Follows the same flow as the top keywords, with its own cache key, the Const._15_MINUTES
     * limit and searchNewest in place of searchMostStar.
     */
    private void fetchDataListRecentKeyword() {
        if (!CollectionUtils.isEmpty(dataListRecentKeyword)) {
            return;
        }

        layoutRecentKeyword.setVisibility(View.GONE);

        Thread t = new Thread() {
            public void run() {
                try {
                    pageRecentKeyword = 1;
                    String prefAnnounce = "LAST_DATA_RECENT_KEYWORDS_" + KeywordTypeEnum.book.name();
                    Page<UserKeyword> p = BookCacheService.getInstance().loadCacheData(activity, prefAnnounce, Const._15_MINUTES, new TypeToken<List<UserKeyword>>() {});
                    if (p == null) {
                        p = RealtimeKeywordServiceFactory.pickService().searchNewest(KeywordTypeEnum.book, Const.PAGE_SIZE_40);
                        if (p.getRows().size() > 0) {
                            lastDocumentRecentKeyword = p.getLast();
                        }
                        BookCacheService.getInstance().saveCacheData(activity, prefAnnounce, p.getRows());
                    }
                    final List<UserKeyword> rows = p.getRows();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Duplicate checks run against the recent list only, so a keyword can
                            // appear in both panels.
                            addDataItemRecentKeyword(rows, false);
                            recentKeywordAdapter.notifyDataSetChanged();
                            showResultRecentKeyword();
                        }
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    try {
                        activity.runOnUiThread(() -> {
                            // Runs after the result runnable, so the panel ends visible exactly
                            // when the recent list holds keywords.
                            layoutRecentKeyword.setVisibility(CollectionUtils.isEmpty(dataListRecentKeyword) ? View.GONE : View.VISIBLE);
                        });
                    } catch (Exception e) {}
                }
            }
        };
        t.start();
    }

    /**
     * On tablets the panels split 50/50 in landscape and 60/40 in portrait. On phones the weights
     * come from integer resources. The locals shadow the fields but refer to the same views.
     */
    private void resizeLayout(View root) {
        LinearLayout layoutTopKeywordParent = root.findViewById(R.id.layoutTopKeywordParent);
        LinearLayout layoutRecentKeywordParent = root.findViewById(R.id.layoutRecentKeywordParent);
        if (UIUtils.isTablet(activity)) {
            if (UIUtils.isLandscape(activity)) {
                layoutTopKeywordParent.setLayoutParams(UIUtils.createWeightVerticalLayout(50));
                layoutRecentKeywordParent.setLayoutParams(UIUtils.createWeightVerticalLayout(50));
            } else {
                layoutTopKeywordParent.setLayoutParams(UIUtils.createWeightVerticalLayout(60));
                layoutRecentKeywordParent.setLayoutParams(UIUtils.createWeightVerticalLayout(40));
            }
        } else {
            layoutTopKeywordParent.setLayoutParams(UIUtils.createWeightVerticalLayout(activity.getResources().getInteger(R.integer.search_top_keyword_weight)));
            layoutRecentKeywordParent.setLayoutParams(UIUtils.createWeightVerticalLayout(activity.getResources().getInteger(R.integer.search_recent_keyword_weight)));
        }
    }

    /**
     * Both guide buttons show the same tooltip text, looked up by name through the main activity
     * instance. Any exception while binding is ignored, leaving the buttons without listeners.
     */
    private void initHistoryHint(View root) {
        try {
            ImageView btnGuideRecent = root.findViewById(R.id.btnGuideRecent);
            ImageView btnGuideTop = root.findViewById(R.id.btnGuideTop);
            btnGuideRecent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TooltipUtils.show(activity, btnGuideRecent, new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_search_history_hint"));
                }
            });
            btnGuideTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TooltipUtils.show(activity, btnGuideTop, new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_search_history_hint"));
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Saves the result list's scroll state into the static field, so initDataList in the next
     * onResume can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (null != dataRecyclerViewLayoutManager) {
                dataListState = dataRecyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Every resume rebinds every view and adapter through initAsync. The keyword fetches return
     * early when their lists are already filled.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            initAsync(root);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Skips items already in the list by equals, so a page that overlaps earlier results adds only
     * new books. Every caller here passes false, so books are appended in page order. contains is
     * a linear scan, so a batch of m rows against n held rows costs about n times m comparisons.
     */
    private void addDataItem(Book data, boolean atFirst) {
        if (null == dataList) {
            return;
        }

        if (dataList.contains(data)) {
            return;
        }
        if (atFirst) {
            dataList.add(0, data);
        } else {
            dataList.add(data);
        }
    }

    /**
     * The parameter shadows the static dataList; items go to the static list through the
     * single-item overload.
     */
    private void addDataItem(List<Book> dataList, boolean atFirst) {
        for (Book data : dataList) {
            addDataItem(data, atFirst);
        }
    }

    /**
     * Shares the dedupe rule of addDataItem, but writes to the static top-keyword list.
     */
    private void addDataItemKeyword(UserKeyword data, boolean atFirst) {
        if (null == dataListTopKeyword) {
            return;
        }

        if (dataListTopKeyword.contains(data)) {
            return;
        }

        if (atFirst) {
            dataListTopKeyword.add(0, data);
        } else {
            dataListTopKeyword.add(data);
        }
    }

    private void addDataItemKeyword(List<UserKeyword> dataList, boolean atFirst) {
        for (UserKeyword data : dataList) {
            addDataItemKeyword(data, atFirst);
        }
    }

    /**
     * Shares the dedupe rule of addDataItem, but writes to the static recent-keyword list.
     */
    private void addDataItemRecentKeyword(UserKeyword data, boolean atFirst) {
        if (null == dataListRecentKeyword) {
            return;
        }

        if (dataListRecentKeyword.contains(data)) {
            return;
        }

        if (atFirst) {
            dataListRecentKeyword.add(0, data);
        } else {
            dataListRecentKeyword.add(data);
        }
    }

    private void addDataItemRecentKeyword(List<UserKeyword> dataList, boolean atFirst) {
        for (UserKeyword data : dataList) {
            addDataItemRecentKeyword(data, atFirst);
        }
    }

    /**
     * Only the instance whose assignTab matches the event's tab starts a search. MAIN thread mode
     * delivers the event on the thread that the view calls need.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SearchEvent event) {
        try {
            if (event.getFromTab() == assignTab) {
                fetchDataList(event.getKeyword(), event.getSearchMode(), event.getSearchBookTypeMode(), event.getSearchBookLang(), event.getSearchSortType());
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The paging reset applies in every started instance whatever its tab, because page, keyword
     * and dataList are static. Only the matching tab redraws its panels, and with keyword null
     * they show again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnClearSearchKeywordEvent event) {
        try {
            page = 1;
            lastDocument = null;
            keyword = null;
            dataList.clear();
            notifyDataSetChanged();
            if (event.getFromTab() == assignTab) {
                showResult(false);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Blank or null keyword means browse mode, in which the keyword panels may show.
     */
    private boolean inSearchMode() {
        return StringUtils.isNotBlank(keyword);
    }

    /**
     * Exceptions are logged without a stack trace, for example when recentAdapter is still null
     * because no view has been bound yet.
     */
    private void notifyDataSetChanged() {
        try {
            recentAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are delivered only between onStart and onStop. A search posted while the fragment
        // is stopped does not reach it.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }
}
