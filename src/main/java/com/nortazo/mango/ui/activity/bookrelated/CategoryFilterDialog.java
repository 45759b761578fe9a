/*
 * Full-screen dialog for picking categories of one filter type, searching them by name and
 * applying the pick. On each resume it loads a first page, from a seven-day cache or the remote
 * category search, on a background thread. Back on the UI thread it merges the rows into
 * originalDataList, filters them by the current keyword into dataList, flags the selected rows and
 * refreshes the grid; scrolling to the bottom loads further pages from the stored cursor.
 * Selection and search changes arrive as EventBus events, received only between onStart and
 * onStop.
 */
package com.nortazo.mango.ui.activity.bookrelated;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.BaseDialogFragment;
import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.SearchMode;
import com.nortazo.mango.model.categoryfilter.CategoryFilterType;
import com.nortazo.mango.model.event.CloseTocDialogEvent;
import com.nortazo.mango.model.event.OnApplyCategoryFilterEvent;
import com.nortazo.mango.model.event.OnSelectCategoryEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.model.event.SearchEvent;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.ui.activity.bookrelated.listview.CategoryFilterAdapter;
import com.nortazo.mango.ui.activity.bookrelated.listview.CategorySelectedAdapter;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.Normalizer;
import com.nortazo.mango.utils.UIUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CategoryFilterDialog extends BaseDialogFragment {

    /**
     * Working selection, shared by every instance; initSelectedDataList replaces it with a copy of
     * the stored selection for the current type, and new picks are inserted at index 0.
     */
    public static List<Category> selectedDataList = new ArrayList<>();
    /**
     * Applied selection per filter type, written only by the apply button and stored as the result
     * of JsonUtils.cloneList on the working list.
     */
    public static Map<CategoryFilterType, List<Category>> selectedDataListByType = new HashMap<>();

    private Activity activity;
    private Fragment fragment;
    private CategoryFilterType type;

    private RecyclerView recyclerView;
    private CategoryFilterAdapter recyclerViewAdapter;
    private RecyclerView recyclerViewSelectedCategory;
    private CategorySelectedAdapter recyclerViewAdapterSelectedCategory;

    private ProgressBar progressSearchResult;
    private AlertDialog progressDialog;

    private View root;
    private LinearLayout layoutTop;
    private LinearLayout layoutLeft;
    private LinearLayout layoutRight;
    private LinearLayout layoutBottom;
    private LinearLayout layoutSearchResult;
    private LinearLayout layoutSelectedResult;

    private SearchView searchView;
    private LinearLayout layoutClose;
    private TextView txtNoData;

    /**
     * Page number for scroll loads; fetchDataList resets it to 1 and each bottom scroll
     * pre-increments it, so the first scroll asks for page 2.
     */
    private int page = 1;
    /**
     * Blocks a second scroll load while one runs; mHandler clears it after the load thread ends,
     * whether or not the load succeeded.
     */
    private boolean loadingMore = false;
    /**
     * Current search text, reapplied after every load so newly merged rows respect it; set to null
     * by the clear button.
     */
    private String keyword;
    /**
     * Cursor from the last non-empty page, handed to the search service so the next request
     * continues after it.
     */
    private DocumentSnapshot last;
    /**
     * Every row loaded so far, duplicates skipped by addDataItem; dataList is either this same
     * list or a filtered list holding the same row objects.
     */
    private List<Category> originalDataList = new ArrayList<>();
    private List<Category> dataList = new ArrayList<>();

    /**
     * Only the apply button sets this to false, so closing through the close button, a
     * CloseTocDialogEvent or any other dismissal makes onDismiss clear the working selection.
     */
    private boolean isCancelled = true;

    public CategoryFilterDialog() {
    }

    /**
     * activity runs UI-thread callbacks and supplies system services; fragment and activity each
     * get onFilterApply only if they implement CategoryFilterDismissListener.
     */
    public CategoryFilterDialog(Activity activity, Fragment fragment, CategoryFilterType type) {
        this.activity = activity;
        this.fragment = fragment;
        this.type = type;
    }

    @Override
    public int getTheme() {
        return R.style.NoMarginsDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.dialog_category_filter, container, false);

        init(root);
        return root;
    }

    /**
     * Drops the title bar and stretches the window to the whole screen, centred, over a
     * transparent background.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent_background);
        return dialog;
    }

    /**
     * Wires the close, search, apply and clear controls, sets up the result grid (hidden while
     * empty), then builds the selected-items strip from the stored selection for this type.
     */
    private void init(View root) {
        layoutTop = root.findViewById(R.id.layoutTop);
        layoutLeft = root.findViewById(R.id.layoutLeft);
        layoutRight = root.findViewById(R.id.layoutRight);
        layoutBottom = root.findViewById(R.id.layoutBottom);
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);

        layoutClose = root.findViewById(R.id.layoutClose);

        searchView = root.findViewById(R.id.searchView);
        searchView.setFocusable(true);
        searchView.clearFocus();
        layoutSelectedResult = root.findViewById(R.id.layoutSelectedResult);

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                dismiss();
            }
        });

        // Submitting and each keystroke both post a SearchEvent instead of filtering directly;
        // onMessageEvent(SearchEvent) then runs filterDataList on the main thread. Returning false
        // keeps the SearchView's default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                try {
                    String keyword = s;
                    CategoryFilterDialog.this.keyword = keyword;
                    EventBusUtils.post(new SearchEvent(keyword, SearchMode.ALMOST));
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                String keyword = s;
                CategoryFilterDialog.this.keyword = keyword;
                EventBusUtils.post(new SearchEvent(keyword, SearchMode.ALMOST));

                return false;
            }
        });
        checkSearchLayoutAction();
        checkSearchLayout();
        checkSearchClear();

        initDataList(root);
        // false leaves txtNoData untouched, so no empty message appears before the first load
        // finishes.
        showResult(false);

        initSelectedDataList(root);
        showSelectedResult();

    }

    /**
     * An empty dataList hides the result area. Otherwise the list goes to the adapter, the
     * recycled view pool is cleared before notifying, and the area is shown; isShowNoData decides
     * whether txtNoData is toggled as well.
     */
    private void showResult(boolean isShowNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isShowNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }

        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (isShowNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }

    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);

        int spanCount = UIUtils.calcSpanCountCategoryFilter(activity);
        GridLayoutManager gridLayoutManager = new NoCrashGridLayoutManager(getActivity(), spanCount);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerViewAdapter = new CategoryFilterAdapter(getActivity(), dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

        // Built with the default constructor on the thread running init, so messages sent from the
        // load thread reset loadingMore on that thread.
        Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                loadingMore = false;
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load the next page once the list is scrolled to the bottom
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    // page and last are copied into finals before the thread starts, so the
                    // request uses the values from the moment of the scroll.
                    loadingMore = true;
                    final int nextPage = ++page;
                    final DocumentSnapshot cursor = last;
                    new Thread() {
                        public void run() {
                            try {
                                Page<Category> searchResult = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchCategoryFilterByType(type.name(), nextPage, Const.PAGE_SIZE_1000, cursor);

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(searchResult.getRows(), false);

                                        // The cursor moves only on a non-empty page; an empty page
                                        // keeps the previous cursor for the next attempt.
                                        if (searchResult.getRows().size() > 0) {
                                            last = searchResult.getLast();
                                        }

                                        // filterDataList changes views, so it runs on the main
                                        // thread.
                                        filterDataList(keyword);

                                        markToSelectDataList();

                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(true);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Sent from finally, so loadingMore is reset even when the search
                                // throws.
                                mHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
            }
        });
    }

    /**
     * Runs from every onResume. With no active network it shows the no-internet dialog. Otherwise
     * rows come from the cache key "LAST_DATA_CATEGORY_DETAILDRAWER_TYPE_" plus the type name,
     * read with Const.SEVEN_DAY, or from the remote search, whose rows are then saved under the
     * same key; for BOOK_TYPE_POEM the key is LAST_DATA_CATEGORY_DETAILDRAWER_TYPE_BOOK_TYPE_POEM.
     */
    private void fetchDataList() {
        progressDialog = new MySpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            public void run() {
                try {
                    NetworkInfo ni = getNetwork(activity);
                    if (ni == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });

                    } else {
                        // Reset so that the next scroll load asks for page 2.
                        page = 1;
                        String cacheNm = "LAST_DATA_CATEGORY_DETAILDRAWER_TYPE_".concat(type.name());
                        Page<Category> pageCacheData = BookCacheService.getInstance().loadCacheData(activity, cacheNm, Const.SEVEN_DAY, new TypeToken<List<Category>>() {
                        });

                        final Page<Category> searchResult;
                        if (pageCacheData != null) {
                            searchResult = pageCacheData;

                        } else {
                            searchResult = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .searchCategoryFilterByType(type.name(), page, Const.PAGE_SIZE_1000, last);
                            BookCacheService.getInstance().saveCacheData(activity, cacheNm, searchResult.getRows());
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Rows pass through addDataItem, so a repeated onResume adds
                                // nothing already present by Category.equals.
                                addDataItem(searchResult.getRows(), false);

                                if (searchResult.getRows().size() > 0) {
                                    last = searchResult.getLast();
                                }

                                // Reapplies the current keyword so reloaded rows respect the search
                                // text. It changes views, so it runs on the main thread.
                                filterDataList(keyword);

                                markToSelectDataList();

                                recyclerViewAdapter.notifyDataSetChanged();
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }

                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs on success, failure and the no-network path alike, so the spinner is
                    // always hidden.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * A blank keyword makes dataList the very same list as originalDataList. Otherwise dataList
     * becomes a new list of the rows whose name, after Normalizer.normalizeWithDiacritics,
     * contains the keyword normalized the same way. showResult is posted to the main looper, so
     * when called from a load callback it runs after that callback's markToSelectDataList and
     * notifyDataSetChanged.
     */
    private void filterDataList(String keyword) {
        try {
            layoutSearchResult.setVisibility(View.GONE);
            progressSearchResult.setVisibility(View.VISIBLE);
            if (StringUtils.isBlank(keyword)) {
                dataList = originalDataList;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> showResult(true));
            } else {
                dataList = new ArrayList<>();
                String kw = Normalizer.normalizeWithDiacritics(keyword);
                for (Category row : originalDataList) {
                    if (Normalizer.normalizeWithDiacritics(row.getName()).contains(kw)) {
                        dataList.add(row);
                    }
                }
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> showResult(true));
            }

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        } finally {
            // Called on the UI thread, runOnUiThread runs this at once, so the spinner shown above
            // is hidden again as soon as filtering returns.
            hideProgressBar(progressSearchResult);
        }
    }

    /**
     * Flags every dataList row whose id matches any selected id; it never clears flags, so a row
     * keeps a flag already set on it.
     */
    private void markToSelectDataList() {
        try {
            if (CollectionUtils.isNotEmpty(selectedDataList)) {

                for (Category e : dataList) {
                    if (selectedDataList.stream().anyMatch(s -> s.getId().equals(e.getId()))) {
                        e.setSelected(true);
                    }
                }
            }

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Labels the apply button with the "select all" text when nothing is picked, otherwise with
     * the "select" text and the count, e.g. three picks give "<select text> (3)". Texts are looked
     * up by name through LangUtils on MainActivity.mainActivityInstance.
     */
    private void checkSearchLayout() {
        TextView txtSearch = root.findViewById(R.id.txtSearch);
        if (CollectionUtils.isEmpty(selectedDataList)) {
            txtSearch.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_category_drawer_select_all"));
        } else {
            txtSearch.setText(String.format("%s (%d)", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_category_drawer_select"), selectedDataList.size()));
        }
    }

    /**
     * Apply stores the working selection for this type, dismisses, posts
     * OnApplyCategoryFilterEvent at once and calls onFilterApply 500 ms later; the fragment and
     * the activity are both called if both implement the listener.
     */
    private void checkSearchLayoutAction() {
        LinearLayout layoutSearch = root.findViewById(R.id.layoutSearch);
        layoutSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    selectedDataListByType.put(type, JsonUtils.cloneList(selectedDataList, new TypeToken<List<Category>>() {
                    }));
                    // Must be set before dismiss(), since onDismiss reads it to decide whether to
                    // clear the selection.
                    isCancelled = false;
                    dismiss();

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        try {
                            // Any exception from a listener is swallowed, so one failing listener
                            // does not stop the other call or crash the delayed task.
                            if (fragment instanceof CategoryFilterDismissListener) {
                                ((CategoryFilterDismissListener) fragment).onFilterApply();
                            }

                            if (activity instanceof CategoryFilterDismissListener) {
                                ((CategoryFilterDismissListener) activity).onFilterApply();
                            }

                        } catch (Exception e) {
                            // Do nothing
                        }
                    }, 500);

                    EventBusUtils.post(new OnApplyCategoryFilterEvent());

                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Clear empties the working selection (the stored one in selectedDataListByType stays),
     * unflags every row in both lists and drops the keyword. After 10 ms it refilters; the lambda
     * reads the keyword field then, so the full list comes back unless the keyword changed in
     * between.
     */
    private void checkSearchClear() {
        LinearLayout layoutClear = root.findViewById(R.id.layoutClear);
        layoutClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    selectedDataList.clear();
                    showSelectedResult();
                    checkSearchLayout();


                    for (Category e : dataList) {
                        e.setSelected(false);
                    }

                    for (Category e : originalDataList) {
                        e.setSelected(false);
                    }

                    keyword = null;
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.postDelayed(() -> filterDataList(keyword), 10);

                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Same pattern as showResult, for the horizontal strip of picked categories.
     */
    private void showSelectedResult() {
        if (CollectionUtils.isEmpty(selectedDataList)) {
            layoutSelectedResult.setVisibility(View.GONE);
        } else {
            recyclerViewAdapterSelectedCategory.setDataList(selectedDataList);
            recyclerViewSelectedCategory.getRecycledViewPool().clear();
            recyclerViewAdapterSelectedCategory.notifyDataSetChanged();
            layoutSelectedResult.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The adapter receives this exact list instance, so adds and removes done in onMessageEvent
     * appear once it is notified.
     */
    private void initSelectedDataList(View root) {
        recyclerViewSelectedCategory = root.findViewById(R.id.recyclerViewSelectedCategory);

        // One row, scrolling horizontally.
        NoCrashGridLayoutManager gridLayoutManager = new NoCrashGridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, false);
        recyclerViewSelectedCategory.setLayoutManager(gridLayoutManager);
        selectedDataList = selectedDataListByType.containsKey(type) ?
                JsonUtils.cloneList(selectedDataListByType.get(type), new TypeToken<List<Category>>() {
                }) : new ArrayList<>();
        recyclerViewAdapterSelectedCategory = new CategorySelectedAdapter(activity, selectedDataList);
        recyclerViewSelectedCategory.setAdapter(recyclerViewAdapterSelectedCategory);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume; merging by equals keeps repeat loads from duplicating rows.
        fetchDataList();
    }

    /**
     * Returns without change when originalDataList is null or already holds an equal row; isAddTop
     * inserts at the front, and every caller here passes false, so rows keep page order.
     */
    private void addDataItem(Category e, boolean isAddTop) {
        if (originalDataList == null || originalDataList.contains(e)) {
            return;
        }
        if (isAddTop) {
            originalDataList.add(0, e);
            return;
        }
        originalDataList.add(e);
    }

    private void addDataItem(List<Category> l, boolean isAddTop) {
        for (Category e : l) {
            addDataItem(e, isAddTop);
        }
    }

    /**
     * Posts to the UI thread so background threads can call it; any exception is ignored.
     */
    private void hideProgressBar(ProgressBar progressSearchResult) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressSearchResult.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * A null result means no active network, and fetchDataList treats that as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CloseTocDialogEvent event) {
        dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SearchEvent t) {
        filterDataList(t.getKeyword());
    }

    /**
     * A new pick is refused with a warning toast when the list already holds
     * Const.MAX_CATEGORY_DRAWER_SIZE items; accepted picks go to index 0. Removal uses
     * Category.equals, while row flags below match by id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSelectCategoryEvent t) {
        try {
            if (t.isSelect()) {
                if (selectedDataList.size() + 1 > Const.MAX_CATEGORY_DRAWER_SIZE) {
                    EventBusUtils.post(new OnShowToastEvent("title_category_drawer_exceed_size", CuteToast.WARN));
                    return;
                }

                selectedDataList.add(0, t.getCategory());
            } else {
                selectedDataList.remove(t.getCategory());
            }

            // Filtered lists hold the same row objects as originalDataList, so setting a flag here
            // also marks that row in the full list.
            for (Category e : dataList) {
                if (e.getId().equals(t.getCategory().getId())) {
                    e.setSelected(t.isSelect());
                }
            }
            showResult(true);

            showSelectedResult();
            checkSearchLayout();

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }


    /**
     * Events posted while the dialog is stopped are not received, since it is only registered
     * between onStart and onStop.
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
     * Unless apply was pressed, only the working selection is cleared; the stored selection
     * remains, so reopening restores the last applied pick through initSelectedDataList.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            if (isCancelled) {
                selectedDataList.clear();
            }

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
