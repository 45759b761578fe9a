/*
 * Loads books related by author, category, book type or language from a search service in pages
 * and shows them in a grid. The constructor packs the relation type, ids as JSON and the tab index
 * into the arguments, and onCreate reads them back so a recreated fragment keeps them. onResume
 * calls fetchDataList, which loads the first page on a background thread only while the list is
 * empty; reaching the bottom calls loadMore, which asks for the next page after the cursor last.
 * Both share isLoading so only one runs at a time, hand their rows to the UI thread, and on
 * finishing start over if the category filter changed while they ran. isNewest picks the newest or
 * most-starred search, and subclasses can override it.
 */
package com.nortazo.mango.ui.activity.bookrelated.recent;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.Const;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.Lang;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.RelatedTypeEnum;
import com.nortazo.mango.model.SearchMode;
import com.nortazo.mango.model.categoryfilter.CategoryFilterType;
import com.nortazo.mango.model.event.OnApplyCategoryFilterEvent;
import com.nortazo.mango.model.event.OnScrollAtEndEvent;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.ui.activity.bookrelated.BookRelatedExt;
import com.nortazo.mango.ui.activity.bookrelated.CategoryFilterDialog;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.home.top.listview.TopAdapter;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tab 0 of the related-books screen: the newest books of an author, categories, a book type or a
 * language, with paging at the bottom of the list. The applied category filter of the book type or
 * language narrows the list.
 */
public class RecentFragment extends Fragment {

    /**
     * Argument keys, written by the constructor and read back in onCreate.
     */
    private static final String ARG_RELATED_TYPE = "relatedType";
    private static final String ARG_RELATED_IDS = "relatedIds";
    private static final String ARG_TAB_IDX = "tabIdx";

    protected RelatedTypeEnum relatedType;
    /**
     * Starts as an empty list and is replaced only by a non-null parse result, so search never
     * sees null ids.
     */
    protected List<String> relatedIds = new ArrayList<>();
    protected int tabIdx;

    private Activity activity;
    private RecyclerView recyclerView;
    private TopAdapter recyclerViewAdapter;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private TextView txtNoData;
    private FloatingActionButton btnMoveToTop;

    private final List<Book> dataList = new ArrayList<>();
    /**
     * Page number sent to the search; reset to 1 by the first load and increased by one before
     * each loadMore request, on the background thread.
     */
    private int page = 1;
    /**
     * Cursor from the previous result, passed as startAfter; null until the first page arrives.
     */
    private DocumentSnapshot last;
    /**
     * One load at a time; scroll events at the bottom arrive in bursts.
     */
    private final AtomicBoolean isLoading = new AtomicBoolean(false);

    /**
     * Used when the system recreates the page; the values come back from the arguments.
     */
    public RecentFragment() {
    }

    /**
     * relatedType must not be null, since its name is what goes into the arguments.
     */
    public RecentFragment(RelatedTypeEnum relatedType, List<String> relatedIds, int tabIdx) {
        Bundle args = new Bundle();
        args.putString(ARG_RELATED_TYPE, relatedType.name());
        args.putString(ARG_RELATED_IDS, JsonUtils.objectToJson(relatedIds));
        args.putInt(ARG_TAB_IDX, tabIdx);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            relatedType = RelatedTypeEnum.valueOf(args.getString(ARG_RELATED_TYPE));
            List<String> ids = JsonUtils.jsonToObject(args.getString(ARG_RELATED_IDS), new TypeToken<List<String>>() {
            });
            if (ids != null) {
                relatedIds = ids;
            }
            // Falls back to 0 when the key is absent.
            tabIdx = args.getInt(ARG_TAB_IDX);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_book_related, container, false);
        activity = getActivity();

        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);
        txtNoData = root.findViewById(R.id.txtNoData);
        btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
        btnMoveToTop.setOnClickListener(v -> {
            // The button hides right after the jump because the list is then at the top.
            recyclerView.scrollToPosition(0);
            btnMoveToTop.setVisibility(View.GONE);
        });

        initDataList(root);
        // The list is still empty here, so this hides the result area without showing the no-data
        // text before the first load has run.
        showResult(false);
        return root;
    }

    /**
     * True for the newest-first tab; TopFragment orders by favourites instead.
     */
    protected boolean isNewest() {
        return true;
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // Two columns on tablets or in landscape, one otherwise.
        int columns = (UIUtils.isTablet(activity) || UIUtils.isLandscape(activity)) ? 2 : 1;
        recyclerView.setLayoutManager(new NoCrashGridLayoutManager(activity, columns));
        // Newest shows the time of each book, most-liked its favourite count.
        recyclerViewAdapter = new TopAdapter(activity, dataList, isNewest(), !isNewest());
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false at the bottom; the non-empty check leaves the
                // first page to fetchDataList.
                if (!recyclerView.canScrollVertically(1) && !dataList.isEmpty()) {
                    loadMore();
                }
                // Posted on every scroll-state change, not only at the bottom; this fragment's
                // handler uses it to show or hide the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });
    }

    /**
     * The empty branch never hides txtNoData, so a no-data text already shown stays until rows
     * arrive.
     */
    private void showResult(boolean showNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            txtNoData.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; the emptiness check in fetchDataList makes only the first one
        // load.
        fetchDataList();
    }

    /**
     * First page; only while the list is empty, so coming back to the tab keeps what was loaded.
     */
    private void fetchDataList() {
        // The list is checked first, so a filled list never claims the flag; compareAndSet checks
        // and claims isLoading in one step, so a load already running makes this call return.
        if (!CollectionUtils.isEmpty(dataList) || !isLoading.compareAndSet(false, true)) {
            return;
        }
        // Captured on the UI thread before the thread starts and compared again when results
        // arrive, to detect a filter change.
        final List<String> filterIds = getFilterCategoryIds();
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // A null active network means no connection; after the early return the
                    // finally block still clears the flag and hides the progress bar.
                    if (cm.getActiveNetworkInfo() == null) {
                        activity.runOnUiThread(() -> AppDialog.showDialog(activity, "title_error_no_internet"));
                        return;
                    }

                    page = 1;
                    Page<Book> result = search(page, null, filterIds);
                    last = result.getLast();
                    final List<Book> rows = result.getRows();
                    activity.runOnUiThread(() -> {
                        // Rows fetched with an outdated filter are dropped; the check in finally
                        // then starts a new first load.
                        if (!filterIds.equals(getFilterCategoryIds())) {
                            return;
                        }
                        addDataItem(rows);
                        showResult(true);
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Cleared before the UI-thread check below runs, so the follow-up
                    // fetchDataList can claim the flag.
                    isLoading.set(false);
                    hideProgressBar(progressSearchResult);
                    // The filter changed while loading: load with the filter now applied.
                    activity.runOnUiThread(() -> {
                        if (!filterIds.equals(getFilterCategoryIds())) {
                            // E.g. the load starts with filter A, the user applies B, the event
                            // clears the list and its fetchDataList returns because isLoading is
                            // set; the A rows are dropped above and this call loads with B.
                            fetchDataList();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Next page after the last cursor; an empty page keeps the cursor.
     */
    private void loadMore() {
        // Returns at once while the first load or another load-more is running.
        if (!isLoading.compareAndSet(false, true)) {
            return;
        }
        progressLoadMore.setVisibility(View.VISIBLE);
        final List<String> filterIds = getFilterCategoryIds();
        new Thread() {
            @Override
            public void run() {
                try {
                    // With page at 1 this requests page 2; page is increased even if the search
                    // throws.
                    Page<Book> result = search(++page, last, filterIds);
                    // The next scroll to the bottom then asks after the same document again.
                    if (result.getLast() != null) {
                        last = result.getLast();
                    }
                    final List<Book> rows = result.getRows();
                    activity.runOnUiThread(() -> {
                        // Only a filter change empties the list, and load-more starts only on a
                        // filled list, so an empty list means the filter was applied meanwhile.
                        if (dataList.isEmpty()) {
                            return;
                        }
                        addDataItem(rows);
                        showResult(false);
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    isLoading.set(false);
                    hideProgressBar(progressLoadMore);
                    // A filter was applied while loading: load with the filter now applied.
                    activity.runOnUiThread(() -> {
                        // The list is empty only after a filter change, so the first page is
                        // loaded again with the new filter.
                        if (dataList.isEmpty()) {
                            fetchDataList();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Maps the relation to the book search: an author id, category ids, a book type (book_type
     * field) or a language (en for foreign books, en_vi for bilingual ones). Book types and
     * languages are narrowed by the applied filter categories.
     */
    private Page<Book> search(int pageNumber, DocumentSnapshot startAfter, List<String> filterIds) throws Exception {
        // Asks for 20 books per page on tablets and 10 otherwise.
        int pageSize = getPageSize();
        String authorId = null;
        List<String> categoryIds = null;
        String bookType = null;
        String lang = null;
        switch (relatedType) {
            case AUTHOR:
                // Only the first id is used; with no ids the author constraint stays null.
                authorId = relatedIds.isEmpty() ? null : relatedIds.get(0);
                break;
            case BOOK_TYPE:
                bookType = relatedIds.isEmpty() ? null : relatedIds.get(0);
                categoryIds = filterIds;
                break;
            case FOREIGN_LANGUAGE:
                lang = Lang.en.name();
                categoryIds = filterIds;
                break;
            case BILINGUAL_LANGUAGE:
                lang = Lang.en_vi.name();
                categoryIds = filterIds;
                break;
            // Categories use the relation's own ids and ignore the filter; any other relation type
            // also takes this path.
            case CATEGORY:
            default:
                categoryIds = relatedIds;
                break;
        }
        INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        if (isNewest()) {
            return service.searchBookNewest(null, authorId, categoryIds, bookType, lang, pageNumber, pageSize, startAfter, SearchMode.ALMOST);
        }
        return service.searchBookMostStar(null, authorId, categoryIds, bookType, lang, pageNumber, pageSize, startAfter, SearchMode.ALMOST);
    }

    /**
     * Ids of the categories applied in the filter dialog for this relation, or an empty list.
     */
    private List<String> getFilterCategoryIds() {
        List<String> ids = new ArrayList<>();
        // A relation with no filter type gives an empty list, the same as having no selection, so
        // the change checks see no difference.
        CategoryFilterType type = BookRelatedExt.calcType(relatedType, relatedIds);
        if (CategoryFilterType.UNSUPPORT == type) {
            return ids;
        }
        // Read only on the UI thread in this class: every caller runs there, either directly or
        // through runOnUiThread.
        List<Category> selected = CategoryFilterDialog.selectedDataListByType.get(type);
        if (selected != null) {
            for (Category category : selected) {
                ids.add(category.getId());
            }
        }
        return ids;
    }

    private int getPageSize() {
        try {
            // Falls back to 10 if the resource lookup throws.
            return getResources().getBoolean(R.bool.isTablet) ? Const.PAGE_SIZE_20 : Const.PAGE_SIZE_10;
        } catch (Exception e) {
            return Const.PAGE_SIZE_10;
        }
    }

    private void addDataItem(List<Book> books) {
        for (Book book : books) {
            // Books already present, by Book.equals, are skipped so overlapping pages add no
            // duplicate rows; each check scans the whole list.
            if (!dataList.contains(book)) {
                dataList.add(book);
            }
        }
    }

    private void hideProgressBar(ProgressBar progressBar) {
        try {
            // Posted to the UI thread because both loads call this from their background thread;
            // any exception from posting is ignored.
            activity.runOnUiThread(() -> progressBar.setVisibility(View.GONE));
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so filter and scroll events are handled only then.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * The filter changed: start again from the first page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnApplyCategoryFilterEvent event) {
        try {
            // Clearing first lets fetchDataList's emptiness check pass; if a load is running, that
            // call returns and the running load's finally starts the new one.
            dataList.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            showResult(false);
            fetchDataList();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            // canScrollVertically(-1) is true when the list is not at the top, the only case where
            // the jump button is shown.
            btnMoveToTop.setVisibility(recyclerView.canScrollVertically(-1) ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
