/*
 * Shows an author search tab that has two states: before a search it shows two keyword-chip panels
 * (most-starred and newest author keywords), and after a search it shows a two-column grid of
 * authors loaded page by page. Searches arrive as SearchEvent on the event bus and are filtered by
 * the tab number given to the constructor. fetchDataList resets paging when the keyword or mode
 * changes, then loads on a background thread and posts results back with runOnUiThread, where they
 * are merged without duplicates. Result lists, page counters, keyword, mode and scroll state are
 * static, so they outlive the view and are shared by every instance. Views are looked up again and
 * rebound from that state on every onResume. Scrolling to the bottom loads the next page, using
 * the last Firestore document as the cursor.
 */
package com.nortazo.mango.ui.search.author;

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

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Author;
import com.nortazo.mango.model.KeywordTypeEnum;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.SearchMode;
import com.nortazo.mango.model.UserKeyword;
import com.nortazo.mango.model.event.OnClearSearchKeywordEvent;
import com.nortazo.mango.model.event.OnSaveSearchKeywordEvent;
import com.nortazo.mango.model.event.SearchEvent;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.RealtimeKeywordServiceFactory;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.search.author.listview.AuthorAdapter;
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

public class SearchAuthorFragment extends Fragment {

    private SearchAuthorViewModel viewModel;
    /**
     * Static tab number written by the one-argument constructor, so the most recently constructed
     * instance decides it for all. Search events from another tab are ignored; clear events still
     * reset state but skip the redraw.
     */
    private static int assignTab;
    /**
     * One-based page of author results. It is reset to 1 on a new keyword or mode, or on a clear,
     * and pre-incremented before each load-more request, so the first scroll load asks for page 2.
     */
    private static int page = 1;
    /**
     * Current search text. Null or blank means "not searching", which inSearchMode uses to decide
     * whether the keyword panels may show.
     */
    private static String keyword;
    private static SearchMode searchMode;
    private LinearLayout layoutKeywordParent;
    private LinearLayout layoutTopKeyword;
    private LinearLayout layoutTopKeywordParent;
    private LinearLayout layoutRecentKeyword;
    private LinearLayout layoutRecentKeywordParent;
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;

    /**
     * Static, so returning to the tab shows earlier results. fetchDataList makes no network call
     * while this list is non-empty.
     */
    private static List<Author> dataList = new ArrayList<>();
    private AuthorAdapter authorAdapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager dataRecyclerViewLayoutManager;
    /**
     * Layout-manager scroll state saved in onPause and restored in initDataList after the view is
     * rebuilt.
     */
    private static Parcelable dataListState;
    private RecyclerView.OnScrollListener loadMoreListener;
    /**
     * Lets only one load-more request run at a time. It is set in the scroll listener and cleared
     * by loadMoreHandler once the request thread ends, whether the request succeeded or failed.
     */
    private boolean isLoadingMore;

    private static int pageTopKeyword = 1;
    private static List<UserKeyword> dataListTopKeyword = new ArrayList<>();
    private TopKeywordAdapter topKeywordAdapter;
    private RecyclerView recyclerViewTopKeyword;

    private static int pageRecentKeyword = 1;
    private static List<UserKeyword> dataListRecentKeyword = new ArrayList<>();
    private TopKeywordAdapter recentKeywordAdapter;
    private RecyclerView recyclerViewRecentKeyword;

    private Activity activity;
    private View root;
    /**
     * Cursor passed to searchAuthor so the next page starts after this document. Null means start
     * from the first result, as after a reset.
     */
    private DocumentSnapshot lastDocument = null;
    private DocumentSnapshot lastDocumentTopKeyword = null;
    private DocumentSnapshot lastDocumentRecentKeyword = null;

    private Gson gson = new Gson();

    /**
     * No-argument constructor used when the framework recreates the fragment. It leaves the static
     * assignTab as it was.
     */
    public SearchAuthorFragment() {
    }

    public SearchAuthorFragment(int assignTab) {
        SearchAuthorFragment.assignTab = assignTab;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(SearchAuthorViewModel.class);
        // Only inflates here. View lookups and adapters are set up later by initAsync on every
        // resume, so they always bind to this root.
        root = inflater.inflate(R.layout.fragment_search_author, container, false);

        activity = getActivity();

        return root;
    }

    /**
     * The worker thread only posts back to the UI thread, so the whole setup runs on the main
     * thread after onResume returns. Keyword panels are set up first because showResult reads
     * layoutKeywordParent and the panel parents they find. showResult(false) never shows the
     * no-data text.
     */
    private void initAsync(final View view) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() ->
                activity.runOnUiThread(() -> {
                    try {
                        initRecentKeyword(root);

                        initTopKeyword(root);

                        showResultRecentKeyword();
                        showResultTopKeyword();

                        init(root);

                        showResult(false);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }));
        // Lets the single worker thread end after its one task; each call creates a new executor.
        executor.shutdown();
    }

    /**
     * Finds the result views and rebuilds the grid. It is called on every resume and every search,
     * so adapters and listeners are recreated each time.
     */
    private void init(View root) {
        layoutSearchResult = (LinearLayout) root.findViewById(R.id.layoutSearchResult);
        txtNoData = (TextView) root.findViewById(R.id.txtNoData);
        progressSearchResult = (ProgressBar) root.findViewById(R.id.progressSearchResult);
        progressLoadMore = (ProgressBar) root.findViewById(R.id.progressLoadMore);

        initDataList(root);
        resizeLayout(root);
        initHistoryHint(root);
    }

    /**
     * Reads the static list, so it reports results loaded by any instance.
     */
    public boolean hasData() {
        return !(dataList.isEmpty());
    }

    /**
     * Chooses which panel is visible. isFetched is true only right after a first-page search. For
     * example, keyword "x" with no rows and isFetched true shows txtNoData and hides every keyword
     * panel. With no rows and isFetched false, the keyword panels show only when no keyword is
     * set. With rows, results show and all keyword panels hide.
     */
    private void showResult(boolean isFetched) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            layoutKeywordParent.setVisibility(View.GONE);

            if (isFetched) {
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
            authorAdapter.setDataList(dataList);
            // Rebinds the adapter to the static list and clears pooled view holders, so only fresh
            // holders are bound for it.
            recyclerView.getRecycledViewPool().clear();
            authorAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);
            // txtNoData is hidden only after a fetch, so a redraw with data but isFetched false
            // leaves it as it was.
            if (isFetched) {
                txtNoData.setVisibility(View.GONE);
            }
            layoutTopKeywordParent.setVisibility(View.GONE);
            layoutRecentKeywordParent.setVisibility(View.GONE);
            layoutKeywordParent.setVisibility(View.GONE);
        }
    }

    private void initDataList(final View root) {
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        // Two columns per row.
        RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);

        authorAdapter = new AuthorAdapter(activity, dataList);
        recyclerView.setAdapter(authorAdapter);

        dataRecyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Created on the main thread (init runs through runOnUiThread), so handleMessage runs
        // there and may touch progressLoadMore.
        final Handler loadMoreHandler = new Handler() {
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        // init runs on each resume against the same RecyclerView, so the old listener is removed
        // to keep more than one load-more trigger from piling up.
        recyclerView.removeOnScrollListener(loadMoreListener);
        loadMoreListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false once the bottom is reached. The isLoadingMore
                // check drops repeated scroll-state changes while a request is in flight.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    new Thread() {
                        public void run() {
                            try {
                                // ++page updates the shared counter before the call. After a first
                                // search (page 1), the first load-more requests page 2 and the
                                // next requests page 3.
                                Page<Author> r = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchAuthor(keyword, ++page,
                                        Const.PAGE_SIZE_40, lastDocument, searchMode);

                                // The cursor moves only when rows came back, so an empty page
                                // leaves lastDocument where it was.
                                if (r.getRows().size() > 0) {
                                    lastDocument = r.getLast();
                                }

                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        addDataItem(r.getRows(), false);
                                        authorAdapter.notifyDataSetChanged();
                                        // false here keeps an empty extra page from showing the
                                        // no-data message.
                                        showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Runs on success and on exception. Sending the message moves the
                                // flag reset and the spinner hiding onto the main thread.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        };
        recyclerView.addOnScrollListener(loadMoreListener);

        try {
            // Restores the scroll position saved in onPause. A failure is only logged, so the grid
            // still works.
            if (dataListState != null) {
                dataRecyclerViewLayoutManager.onRestoreInstanceState(dataListState);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Public search entry. It rebuilds the views (the keyword fetches return at once when their
     * lists are filled), resets paging if the search changed, then loads. keyword and searchMode
     * must be non-null, since methods are called on them. Keywords are compared ignoring case:
     * "Tolkien" followed by "tolkien" in the same mode keeps the list, and the private overload
     * then makes no request.
     */
    public void fetchDataList(String keyword, SearchMode searchMode) {
        initTopKeyword(root);
        initRecentKeyword(root);

        init(root);

        // After a clear or on the first search the static keyword is null, so equalsIgnoreCase
        // returns false and paging resets.
        if (!keyword.equalsIgnoreCase(SearchAuthorFragment.keyword) || !searchMode.equals(SearchAuthorFragment.searchMode)) {
            //reset first
            SearchAuthorFragment.page = 1;
            lastDocument = null;
            dataList.clear();
        }

        SearchAuthorFragment.keyword = keyword;
        SearchAuthorFragment.searchMode = searchMode;

        fetchDataList(searchMode);
    }

    /**
     * Loads the first page only when the static list is empty, for example after a reset or a
     * search that found nothing.
     */
    private void fetchDataList(SearchMode searchMode) {
        //if has data then skip this function
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        // Hides every panel and shows the spinner until the finally block below runs.
        layoutTopKeywordParent.setVisibility(View.GONE);
        layoutRecentKeywordParent.setVisibility(View.GONE);
        layoutKeywordParent.setVisibility(View.GONE);
        layoutSearchResult.setVisibility(View.GONE);
        progressSearchResult.setVisibility(View.VISIBLE);
        txtNoData.setVisibility(View.GONE);

        new Thread() {
            public void run() {
                try {
                    // getActiveNetworkInfo gives null when no network is active. The dialog is
                    // shown and the thread returns, but the finally block still runs and hides the
                    // spinner.
                    NetworkInfo networkInfo = getNetwork(getActivity());
                    if (networkInfo == null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });

                        return;
                    }

                    // Always requests page 1 here; later pages come only from the scroll listener.
                    SearchAuthorFragment.page = 1;
                    Page<Author> r = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchAuthor(keyword, SearchAuthorFragment.page,
                            Const.PAGE_SIZE_40, lastDocument, searchMode);

                    if (r.getRows().size() > 0) {
                        lastDocument = r.getLast();

                        //save keyword if has data
                        EventBusUtils.post(new OnSaveSearchKeywordEvent(keyword, KeywordTypeEnum.author));
                    }

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            addDataItem(r.getRows(), false);
                            authorAdapter.notifyDataSetChanged();
                            // true so that an empty result shows the no-data message.
                            showResult(true);

                            r.getRows().size();
                        }
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Posted after the result runnable, so it runs after showResult and makes
                    // layoutSearchResult visible in every case. Any exception while posting is
                    // ignored.
                    try {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                layoutSearchResult.setVisibility(View.VISIBLE);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            }
        }.start();
    }

    /**
     * Returns null when no network is active.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Also finds layoutKeywordParent, which wraps both panels, so this must run before showResult.
     */
    private void initTopKeyword(View root) {
        layoutKeywordParent = (LinearLayout) root.findViewById(R.id.layoutKeywordParent);
        layoutTopKeyword = (LinearLayout) root.findViewById(R.id.layoutTopKeyword);
        layoutTopKeywordParent = (LinearLayout) root.findViewById(R.id.layoutTopKeywordParent);

        initDataListTopKeyword(root);
    }

    /**
     * Hides the panel when no keywords are loaded. Otherwise it rebinds the adapter to the static
     * list with a cleared view pool.
     */
    private void showResultTopKeyword() {
        if (CollectionUtils.isEmpty(dataListTopKeyword)) {
            layoutTopKeyword.setVisibility(View.GONE);
            return;
        }

        topKeywordAdapter.setDataList(dataListTopKeyword);
        recyclerViewTopKeyword.getRecycledViewPool().clear();
        topKeywordAdapter.notifyDataSetChanged();

        layoutTopKeyword.setVisibility(View.VISIBLE);
    }

    private void initDataListTopKeyword(View root) {
        recyclerViewTopKeyword = (RecyclerView) root.findViewById(R.id.recyclerViewTopKeyword);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getActivity());
        // Wrapping lets keyword chips flow onto new lines instead of one long row.
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerViewTopKeyword.setLayoutManager(layoutManager);

        topKeywordAdapter = new TopKeywordAdapter(this.activity, dataListTopKeyword);
        recyclerViewTopKeyword.setAdapter(topKeywordAdapter);

        fetchDataListTopKeyword();
    }

    /**
     * Loads top keywords once per process unless the static list is emptied. It tries the cache
     * first (max age Const._1_HOUR) under a key such as "LAST_DATA_TOP_KEYWORDS_author". On a miss
     * (null) it queries the service and saves the rows to the cache, even if there are none.
     */
    private void fetchDataListTopKeyword() {
        //if has data then skip this function
        if (!CollectionUtils.isEmpty(dataListTopKeyword)) {
            return;
        }

        layoutTopKeyword.setVisibility(View.GONE);

        new Thread() {
            public void run() {
                try {
                    SearchAuthorFragment.pageTopKeyword = 1;

                    String cacheKey = "LAST_DATA_TOP_KEYWORDS_" + KeywordTypeEnum.author.name();
                    Page<UserKeyword> r = BookCacheService.getInstance().loadCacheData(activity, cacheKey,
                            Const._1_HOUR, new TypeToken<List<UserKeyword>>() {
                            });
                    if (r == null) {
                        r = RealtimeKeywordServiceFactory.pickService().searchMostStar(KeywordTypeEnum.author, Const.PAGE_SIZE_40);

                        if (r.getRows().size() > 0) {
                            lastDocumentTopKeyword = r.getLast();
                        }

                        BookCacheService.getInstance().saveCacheData(activity, cacheKey, r.getRows());
                    }

                    // r is reassigned above, so it can't be captured by the inner class; a final
                    // copy of the rows is taken.
                    final List<UserKeyword> rows = r.getRows();

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            addDataItemKeyword(rows, false);
                            topKeywordAdapter.notifyDataSetChanged();
                            showResultTopKeyword();
                        }
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    try {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Sets visibility from the list itself, so the panel state is
                                // right even when the load threw.
                                layoutTopKeyword.setVisibility(CollectionUtils.isEmpty(dataListTopKeyword) ? View.GONE : View.VISIBLE);
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            }
        }.start();
    }

    /**
     * Finds the recent panel and its parent, then builds its list.
     */
    private void initRecentKeyword(View root) {
        layoutRecentKeyword = (LinearLayout) root.findViewById(R.id.layoutRecentKeyword);
        layoutRecentKeywordParent = (LinearLayout) root.findViewById(R.id.layoutRecentKeywordParent);

        initDataListRecentKeyword(root);
    }

    /**
     * Same rules as showResultTopKeyword, applied to the recent keywords.
     */
    private void showResultRecentKeyword() {
        if (CollectionUtils.isEmpty(dataListRecentKeyword)) {
            layoutRecentKeyword.setVisibility(View.GONE);
            return;
        }

        recentKeywordAdapter.setDataList(dataListRecentKeyword);
        recyclerViewRecentKeyword.getRecycledViewPool().clear();
        recentKeywordAdapter.notifyDataSetChanged();

        layoutRecentKeyword.setVisibility(View.VISIBLE);
    }

    private void initDataListRecentKeyword(View root) {
        recyclerViewRecentKeyword = (RecyclerView) root.findViewById(R.id.recyclerViewRecentKeyword);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getActivity());
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerViewRecentKeyword.setLayoutManager(layoutManager);

        recentKeywordAdapter = new TopKeywordAdapter(this.activity, dataListRecentKeyword);
        recyclerViewRecentKeyword.setAdapter(recentKeywordAdapter);

        fetchDataListRecentKeyword();
    }

    /**
     * Same flow as the top keywords, but with the newest keywords, the key prefix
     * "LAST_DATA_RECENT_KEYWORDS_" and max age Const._15_MINUTES.
     */
    private void fetchDataListRecentKeyword() {
        //if has data then skip this function
        if (!CollectionUtils.isEmpty(dataListRecentKeyword)) {
            return;
        }

        layoutRecentKeyword.setVisibility(View.GONE);

        new Thread() {
            public void run() {
                try {
                    SearchAuthorFragment.pageRecentKeyword = 1;

                    String cacheKey = "LAST_DATA_RECENT_KEYWORDS_" + KeywordTypeEnum.author.name();
                    Page<UserKeyword> r = BookCacheService.getInstance().loadCacheData(activity, cacheKey,
                            Const._15_MINUTES, new TypeToken<List<UserKeyword>>() {
                            });
                    if (r == null) {
                        r = RealtimeKeywordServiceFactory.pickService().searchNewest(KeywordTypeEnum.author, Const.PAGE_SIZE_40);

                        if (r.getRows().size() > 0) {
                            lastDocumentRecentKeyword = r.getLast();
                        }

                        BookCacheService.getInstance().saveCacheData(activity, cacheKey, r.getRows());
                    }

                    // Final copy of the rows, because r is reassigned and can't be captured.
                    final List<UserKeyword> rows = r.getRows();

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            addDataItemRecentKeyword(rows, false);
                            recentKeywordAdapter.notifyDataSetChanged();
                            showResultRecentKeyword();
                        }
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    try {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Recomputed from the list so a failed load still leaves the right
                                // visibility.
                                layoutRecentKeyword.setVisibility(CollectionUtils.isEmpty(dataListRecentKeyword) ? View.GONE : View.VISIBLE);
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            }
        }.start();
    }

    /**
     * Splits vertical space between the two keyword panels. On a tablet it is 50/50 in landscape
     * and 60/40 in portrait; on a phone the weights come from integer resources.
     */
    private void resizeLayout(View root) {
        LinearLayout layoutTopKeywordParent = (LinearLayout) root.findViewById(R.id.layoutTopKeywordParent);
        LinearLayout layoutRecentKeywordParent = (LinearLayout) root.findViewById(R.id.layoutRecentKeywordParent);

        if (UIUtils.isTablet(activity)) {
            if (UIUtils.isLandscape(this.activity)) {
                layoutTopKeywordParent.setLayoutParams(UIUtils.createWeightVerticalLayout(50));
                layoutRecentKeywordParent.setLayoutParams(UIUtils.createWeightVerticalLayout(50));
            } else {
                layoutTopKeywordParent.setLayoutParams(UIUtils.createWeightVerticalLayout(60));
                layoutRecentKeywordParent.setLayoutParams(UIUtils.createWeightVerticalLayout(40));
            }
        } else {
            //phone
            layoutTopKeywordParent.setLayoutParams(UIUtils.createWeightVerticalLayout(activity.getResources().getInteger(R.integer.search_top_keyword_weight)));
            layoutRecentKeywordParent.setLayoutParams(UIUtils.createWeightVerticalLayout(activity.getResources().getInteger(R.integer.search_recent_keyword_weight)));
        }
    }

    /**
     * Both guide buttons show the same hint string, looked up by resource name. Any exception
     * while wiring them is ignored.
     */
    private void initHistoryHint(View root) {
        try {
            ImageView btnGuideRecent = (ImageView) root.findViewById(R.id.btnGuideRecent);
            ImageView btnGuideTop = (ImageView) root.findViewById(R.id.btnGuideTop);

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
        } catch (Exception e) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (dataRecyclerViewLayoutManager != null) {
                // Stored in a static field so the position survives the view being rebuilt on the
                // next resume.
                dataListState = dataRecyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Rebuilds every view and adapter on each resume from the static state.
            initAsync(root);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Skips an author already in the list by equals (List.contains), so rows repeated across pages
     * are dropped. For example, [A, B] plus rows [B, C] becomes [A, B, C]. With onTop true, new
     * items go to index 0 instead.
     */
    private void addDataItem(Author author, boolean onTop) {
        if (dataList == null || dataList.contains(author)) {
            return;
        } else {
            if (onTop) {
                dataList.add(0, author);
            } else {
                dataList.add(author);
            }
        }
    }

    private void addDataItem(List<Author> authors, boolean onTop) {
        for (Author author : authors) {
            addDataItem(author, onTop);
        }
    }

    /**
     * Same duplicate-skipping merge, applied to the top keyword list.
     */
    private void addDataItemKeyword(UserKeyword keyword, boolean onTop) {
        if (dataListTopKeyword == null || dataListTopKeyword.contains(keyword)) {
            return;
        } else {
            if (onTop) {
                dataListTopKeyword.add(0, keyword);
            } else {
                dataListTopKeyword.add(keyword);
            }
        }
    }

    private void addDataItemKeyword(List<UserKeyword> keywords, boolean onTop) {
        for (UserKeyword keyword : keywords) {
            addDataItemKeyword(keyword, onTop);
        }
    }

    /**
     * Same duplicate-skipping merge, applied to the recent keyword list.
     */
    private void addDataItemRecentKeyword(UserKeyword keyword, boolean onTop) {
        if (dataListRecentKeyword == null || dataListRecentKeyword.contains(keyword)) {
            return;
        } else {
            if (onTop) {
                dataListRecentKeyword.add(0, keyword);
            } else {
                dataListRecentKeyword.add(keyword);
            }
        }
    }

    private void addDataItemRecentKeyword(List<UserKeyword> keywords, boolean onTop) {
        for (UserKeyword keyword : keywords) {
            addDataItemRecentKeyword(keyword, onTop);
        }
    }

    // This method will be called when a SearchEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SearchEvent event) {
        try {
            // Every registered instance receives each event; only the one whose tab matches runs
            // the search.
            if (event.getFromTab() != assignTab) {
                return;
            }

            fetchDataList(event.getKeyword(), event.getSearchMode());
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    // This method will be called when a OnClearSearchKeywordEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnClearSearchKeywordEvent event) {
        // The reset runs before the tab check because the state is static and shared by every
        // tab's instance. Only the matching tab redraws.
        try {
            //reset all data
            page = 1;
            lastDocument = null;
            keyword = null;
            dataList.clear();
            // The wrapper catches the exception thrown when authorAdapter has not been created
            // yet, for example before the first resume.
            notifyDataSetChanged();

            if (event.getFromTab() != assignTab) {
                return;
            }

            showResult(false);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Null, empty or whitespace-only keywords, such as "  ", count as not searching.
     */
    private boolean inSearchMode() {
        return StringUtils.isNotBlank(keyword);
    }

    private void notifyDataSetChanged() {
        try {
            // Logs without the stack trace, unlike the other handlers.
            authorAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscriptions are active only between onStart and onStop. ThreadMode.MAIN delivers the
        // handlers on the main thread, so they may touch views.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }
}
