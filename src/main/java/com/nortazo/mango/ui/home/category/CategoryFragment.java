/*
 * Shows a grid of categories, loading, paging and refreshing them on worker threads and applying
 * the results on the UI thread. The list, the Firestore cursor, the page number and the scroll
 * position are static, so they outlive the fragment's view, and fetchDataList loads only while
 * that list is empty. Scrolling to the bottom fetches the next page using the cursor, and a swipe
 * refresh fetches page 1 and inserts its new items at the top. Every insertion goes through one
 * synchronized method that skips items the list already contains.
 */
package com.nortazo.mango.ui.home.category;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.mango.Const;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.home.category.listview.CategoryAdapter;
import com.nortazo.mango.ui.home.category.vhnn.CategoryVhnnFragment;
import com.nortazo.mango.ui.home.category.vhtn.CategoryVhtnFragment;
import com.nortazo.mango.ui.quotations.activity.subject.QuotationsSubjectActivity;
import com.nortazo.mango.utils.AppDialog;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Home "genre" tab: grid of the top-level categories. The top-level categories that have a place of
 * their own (the two literature tabs, the quotation topics) are MAIN_CATEGORIES and are left out by
 * the category search. Same loading rules as the literature tabs: first page from cache or server
 * on resume, more on scroll to the bottom, page 1 on top after a swipe refresh.
 */
public class CategoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    public static final List<String> MAIN_CATEGORIES = Arrays.asList(
            CategoryVhtnFragment.PARENT_ID,
            CategoryVhnnFragment.PARENT_ID,
            QuotationsSubjectActivity.CHU_DE_PARENT_ID,
            QuotationsSubjectActivity.HAN_HOC_PARENT_ID,
            QuotationsSubjectActivity.NGON_TINH_PARENT_ID,
            QuotationsSubjectActivity.CA_DAO_PARENT_ID);

    /**
     * Saved in onPause and restored in initDataList, so the grid reopens at the same scroll offset
     * when the view is recreated.
     */
    private static Parcelable recyclerViewState;
    /**
     * Shared by every instance and handed to the adapter by reference. It changes only through
     * addDataItem, called on the UI thread.
     */
    private static List<Category> dataList = new ArrayList<>();
    /**
     * Cursor to the last document of the previous search. It is passed to the next-page query and
     * replaced only by non-null values.
     */
    private static DocumentSnapshot last;
    /**
     * Reset to 1 by an initial load and pre-incremented before each next-page request, e.g. the
     * first scroll after loading asks for page 2.
     */
    private static int page = 1;
    /**
     * Keeps a second next-page thread from starting while one runs. It is cleared on the UI thread
     * in the worker's finally block.
     */
    private boolean loadingMore;

    private CategoryViewModel viewModel;
    private Activity activity;
    private RecyclerView recyclerView;
    private CategoryAdapter recyclerViewAdapter;
    private ProgressBar progressSearchResult;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout layoutSearchResult;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(CategoryViewModel.class);
        View root = inflater.inflate(R.layout.fragment_category, container, false);
        activity = getActivity();

        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        swipeLayout = root.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);
        // Must run before showResult, which uses the recyclerView and the adapter that it creates.
        initDataList(root);
        // Shows data already in the static list right away, e.g. when the fragment comes back
        // after its view was destroyed.
        showResult();
        return root;
    }

    private void showResult() {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the recycled pool drops cached cell views, so every cell is built and bound
            // again after the change.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // Four columns on tablets and two otherwise, from the isTablet resource.
        int numColumn = getResources().getBoolean(R.bool.isTablet) ? 4 : 2;
        recyclerView.setLayoutManager(new NoCrashGridLayoutManager(activity, numColumn));
        recyclerViewAdapter = new CategoryAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false when the grid cannot move further down, which
                // includes content that fits on one screen. The check runs on every change of
                // scroll state.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    loadingMore = true;
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The page number is incremented on the worker thread before the
                                // call, which asks for up to 1000 rows after the cursor.
                                Page<Category> newData = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchCategory(null, ++page, Const.PAGE_SIZE_1000, last);
                                // A page without a cursor leaves the previous cursor in place.
                                if (newData.getLast() != null) {
                                    last = newData.getLast();
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(newData.getRows(), false);
                                        showResult();
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Reset even after a failed request, so the next scroll to the
                                // bottom can try again.
                                activity.runOnUiThread(() -> loadingMore = false);
                            }
                        }
                    }.start();
                }
            }
        });

        try {
            // Restored after the adapter is set. A failure is only logged, and the grid then
            // starts at the top.
            if (recyclerViewState != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once while data is loaded.
        fetchDataList();
    }

    /**
     * Loads only while the list is empty, from the "LAST_DATA_CATEGORY_MAIN" cache (Const.SEVEN_DAY)
     * or page 1 of the category search.
     */
    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    // When offline, the worker shows the no-internet dialog and returns; the
                    // finally block still hides the progress bar.
                    if (getNetwork(activity) == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    // A fresh load starts paging again from 1.
                    page = 1;
                    // Null when there is no cache entry under this key within the last seven days.
                    // In that case page 1 comes from the server, and its rows are cached.
                    Page<Category> pageItems = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_CATEGORY_MAIN",
                            Const.SEVEN_DAY, new TypeToken<List<Category>>() {
                            });
                    if (pageItems == null) {
                        pageItems = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .searchCategory(null, page, Const.PAGE_SIZE_1000, null);
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_CATEGORY_MAIN", pageItems.getRows());
                    }
                    final List<Category> rows = pageItems.getRows();
                    // The cursor changes only when the page carries one.
                    if (pageItems.getLast() != null) {
                        last = pageItems.getLast();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(rows, false);
                            showResult();
                        }
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Puts page 1 on top of the list, keeping the server order; the paging cursor is left as is.
     */
    @Override
    public void onRefresh() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Page<Category> pageItems = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                            .searchCategory(null, 1, Const.PAGE_SIZE_1000, null);
                    List<Category> rows = pageItems.getRows();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Walking backwards while inserting each row at index 0 keeps the
                            // server order: rows A, B, C are added as C, B, A and end up A, B, C
                            // at the top. Rows already in the list stay where they are.
                            for (int i = rows.size() - 1; i >= 0; i--) {
                                addDataItem(rows.get(i), true);
                            }
                            showResult();
                        }
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Stops the refresh spinner after success and failure alike.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeLayout.setRefreshing(false);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Synchronized on the class because the list is static. contains goes by Category.equals, so a
     * duplicate is dropped rather than moved.
     */
    private static synchronized void addDataItem(Category item, boolean first) {
        if (dataList.contains(item)) {
            return;
        }
        if (first) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    /**
     * Not synchronized itself: each item is checked and inserted on its own.
     */
    private static void addDataItem(List<Category> items, boolean first) {
        for (Category item : items) {
            addDataItem(item, first);
        }
    }

    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which fetchDataList treats as offline.
        return cm.getActiveNetworkInfo();
    }

    /**
     * Posts to the UI thread so it can be called from a worker's finally block; any exception
     * while posting is ignored.
     */
    private void hideProgressBar(final ProgressBar progressBar) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
        }
    }
}
