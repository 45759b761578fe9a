/*
 * Shows a ranked list of books for one of five periods picked by tabs, loading rows page by page
 * on worker threads and binding them through the inner adapter. fetchDataList loads the first page
 * from a cache or the server, and loadMore appends later pages when the list is scrolled to its
 * end. Both share dataList, the page number, the lastDocument cursor and one isLoading flag, so
 * only one load runs at a time. Results are applied on the UI thread only if the tab that started
 * the load is still selected; otherwise the finished load starts a fetch for the current tab.
 * Tapping a row saves the book and opens its detail screen.
 */
package com.nortazo.mango;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.event.OnScrollAtEndEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.BookCoverUtils;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LabelBookTypeUtils;
import com.nortazo.mango.utils.LabelHotUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.NumberUtils;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Book chart (BXH): books ranked by the favourites they got today, this week, month, year or ever.
 * The chart collections (top_day_&lt;day&gt;, top_week_&lt;week&gt;, ..., top_lifetime, the same keys the
 * favourite actions count into) give book ids with the period's count; the books themselves are
 * fetched by id. On a row the period count replaces the book's statistic and the book's own
 * statistic is kept as primary statistic, which the detail screen shows when opened from here.
 */
public class BookChartActivity extends NoInternetBarActivity {

    /**
     * Order matters: a tab's position becomes tabIdx, and getLevel maps 0 to day, 1 to week, 2 to
     * month, 3 to year and 4 to lifetime. The entries are resource names looked up through
     * LangUtils, not display text.
     */
    private static final String[] TAB_TITLES = {
            "title_chart_day",
            "title_chart_week",
            "title_chart_month",
            "title_chart_year",
            "title_chart_lifetime"
    };

    private Activity activity;
    private RecyclerView recyclerView;
    private ChartAdapter adapter;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private TextView txtNoData;
    private FloatingActionButton btnMoveToTop;

    /**
     * Rows the adapter shows, in rank order. Every access here runs on the UI thread: tab changes,
     * scroll callbacks, binding, and the runOnUiThread blocks of the loaders.
     */
    private final List<Book> dataList = new ArrayList<>();
    /**
     * Load threads capture getLevel() at their start and compare it with the current value to tell
     * whether the tab changed meanwhile.
     */
    private int tabIdx = 0;
    /**
     * Number of the last page loaded. fetchDataList resets it to 1, and loadMore advances it.
     */
    private int page = 1;
    /**
     * Cursor after the last loaded server page. It stays null when the first page came from the
     * cache, which makes loadMore ask for page 1 again.
     */
    private DocumentSnapshot lastDocument;
    /**
     * Claimed with compareAndSet by whichever loader starts and cleared in its finally block. A
     * second call made meanwhile simply returns.
     */
    private final AtomicBoolean isLoading = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_book_chart);
        activity = this;
        init(activity);
    }

    private void init(Activity activity) {
        loadAds(activity);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        txtNoData = activity.findViewById(R.id.txtNoData);
        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);

        TextView txtTitle = activity.findViewById(R.id.txtTitle);
        // The title is looked up through the LangUtils of the static MainActivity instance, not
        // this activity.
        txtTitle.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("lbl_nav_chart"));

        FloatingActionButton btnClose = activity.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> {
            AlphaAnimationUtils.start(v);
            finish();
        });
        // Jumps to the first row at once and hides the button. onMessageEvent shows it again when
        // the list can scroll up.
        btnMoveToTop.setOnClickListener(v -> {
            recyclerView.scrollToPosition(0);
            btnMoveToTop.setVisibility(View.GONE);
        });

        // The tabs and list are set up before showResult. With an empty list, showResult only
        // hides the result layout, and the first load happens in onResume.
        initTab(activity);
        initDataList(activity);
        showResult(false);
        doOnChangeHomeCover();
    }

    private void initTab(Activity activity) {
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        // The tabs are added before the listener is attached. The first tab, which TabLayout
        // selects automatically when it is added, therefore starts no load here.
        for (String title : TAB_TITLES) {
            tabLayout.addTab(tabLayout.newTab().setText(langUtils.getStringResourceByName(title)));
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabIdx = tab.getPosition();
                // The list must be emptied first, because fetchDataList returns at once while rows
                // are present. If a load is still running, this fetch returns on the flag, and
                // that load's finally block starts the fetch for the new tab.
                dataList.clear();
                adapter.notifyDataSetChanged();
                showResult(false);
                fetchDataList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Chart collection of the selected period, e.g. "top_day_" + the current day key.
     */
    private String getLevel() {
        // Any index outside 1 to 4 falls back to the day chart. The period keys come from
        // DateTimeUtils at each call.
        switch (tabIdx) {
            case 1:
                return "top_week_" + DateTimeUtils.currentWeek();
            case 2:
                return "top_month_" + DateTimeUtils.currentMonth();
            case 3:
                return "top_year_" + DateTimeUtils.currentYear();
            case 4:
                return "top_lifetime";
            case 0:
            default:
                return "top_day_" + DateTimeUtils.currentDay();
        }
    }

    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);
        // Two columns only on a tablet in landscape. resizeLayout reads this span count back to
        // size the covers.
        int columns = (UIUtils.isTablet(activity) && UIUtils.isLandscape(activity)) ? 2 : 1;
        recyclerView.setLayoutManager(new NoCrashGridLayoutManager(activity, columns));
        adapter = new ChartAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the bottom is reached. The emptiness check
                // keeps loadMore from running before a first page exists. The cap is checked
                // before a page loads, so the last page can take the list past MAX_CHART_SIZE by
                // up to one page of rows.
                if (!recyclerView.canScrollVertically(1) && !dataList.isEmpty() && dataList.size() < Const.MAX_CHART_SIZE) {
                    loadMore();
                }
                // Posted on every scroll state change. onMessageEvent in this activity uses it to
                // toggle the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });
    }

    /**
     * showNoData is true only after a finished first-page fetch. With an empty list and false, the
     * no-data text keeps its current visibility.
     */
    private void showResult(boolean showNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (showNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            // addDataItem does not notify the adapter, so the whole list is rebound here.
            adapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            txtNoData.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume tries a fetch, but it returns at once while rows are shown, so coming back
        // from the detail screen keeps the list and its position.
        fetchDataList();
    }

    /**
     * First page of the selected chart, from "LAST_DATA_RELATED_" + level (Const._15_MINUTES; a
     * favourite change drops the day chart cache) or the server.
     */
    private void fetchDataList() {
        // Skips the load when rows are already shown or another load holds the flag. compareAndSet
        // both checks the flag and claims it in one step.
        if (!CollectionUtils.isEmpty(dataList) || !isLoading.compareAndSet(false, true)) {
            return;
        }
        final String level = getLevel();
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    // Without an active network, an error dialog is shown and the method returns.
                    // The finally block still clears the flag and hides the spinner.
                    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm.getActiveNetworkInfo() == null) {
                        activity.runOnUiThread(() -> AppDialog.showDialog(activity, "title_error_no_internet"));
                        return;
                    }
                    // Paging is reset before either branch. On a cache hit, lastDocument stays
                    // null.
                    page = 1;
                    lastDocument = null;
                    String cacheKey = "LAST_DATA_RELATED_" + level;
                    // The cached entry holds the books after fillBooks, with their primary
                    // statistic already set, so a hit needs no getBooks call. It is valid for
                    // Const._15_MINUTES.
                    Page<Book> cachePage = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const._15_MINUTES,
                            new TypeToken<List<Book>>() {
                            });
                    List<Book> rows;
                    if (cachePage != null) {
                        rows = cachePage.getRows();
                    } else {
                        // The server returns chart rows carrying only an id and the period count,
                        // plus the cursor for the next page.
                        Page<Book> top = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .searchTop(level, page, Const.PAGE_SIZE_20, null);
                        lastDocument = top.getLast();
                        rows = fillBooks(top.getRows());
                        BookCacheService.getInstance().saveCacheData(activity, cacheKey, rows);
                    }
                    final List<Book> result = rows;
                    activity.runOnUiThread(() -> {
                        // A tab switched meanwhile: these rows belong to another chart.
                        if (!level.equals(getLevel())) {
                            return;
                        }
                        addDataItem(result);
                        // true: the first page has finished, so an empty chart now shows the
                        // no-data text.
                        showResult(true);
                    });
                } catch (Exception e) {
                    // Errors are only logged. The list stays empty and the flag is cleared, so the
                    // next resume or tab change retries.
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    isLoading.set(false);
                    hideProgressBar(progressSearchResult);
                    // The tab changed while loading: load the chart now in front.
                    activity.runOnUiThread(() -> {
                        // Example: the day tab is loading and the user picks week. The listener
                        // clears the list, and its fetch returns on the flag. Here the week level
                        // no longer equals the captured day level, so its fetch starts now.
                        if (!level.equals(getLevel())) {
                            fetchDataList();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Next page of the chart. After a cached first page there is no cursor, so that page is asked
     * for again (its rows are already shown and skipped) and paging continues from there.
     */
    private void loadMore() {
        // The list is not checked here; the scroll listener only calls this once rows exist.
        if (!isLoading.compareAndSet(false, true)) {
            return;
        }
        final String level = getLevel();
        progressLoadMore.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    // Example: after a server first page, page is 1 and the cursor is set, so page
                    // 2 is requested. After a cached first page, the cursor is null, so page 1 is
                    // requested with no cursor and its rows, already shown, are skipped by
                    // addDataItem.
                    int nextPage = lastDocument == null ? 1 : page + 1;
                    Page<Book> top = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                            .searchTop(level, nextPage, Const.PAGE_SIZE_20, lastDocument);
                    page = nextPage;
                    // A page without a last document keeps the previous cursor rather than
                    // clearing it.
                    if (top.getLast() != null) {
                        lastDocument = top.getLast();
                    }
                    final List<Book> rows = fillBooks(top.getRows());
                    activity.runOnUiThread(() -> {
                        if (!level.equals(getLevel())) {
                            return;
                        }
                        addDataItem(rows);
                        // false: an empty extra page never shows the no-data text.
                        showResult(false);
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    isLoading.set(false);
                    hideProgressBar(progressLoadMore);
                    // The tab changed while loading: load the chart now in front.
                    activity.runOnUiThread(() -> {
                        if (!level.equals(getLevel())) {
                            fetchDataList();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Turns chart rows (id and period count) into full books in chart order. Ids without a book
     * are dropped.
     */
    private List<Book> fillBooks(List<Book> chartRows) throws Exception {
        List<Book> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(chartRows)) {
            return result;
        }
        List<String> ids = new ArrayList<>();
        for (Book row : chartRows) {
            ids.add(row.getId());
        }
        INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        Map<String, Book> bookMap = new HashMap<>();
        // One getBooks call covers all ids of the page. Indexing the results by id makes the
        // output follow chartRows' order, whatever order the service returns. An id listed twice
        // yields the same Book object twice.
        for (Book book : service.getBooks(ids)) {
            bookMap.put(book.getId(), book);
        }
        for (Book row : chartRows) {
            Book book = bookMap.get(row.getId());
            if (book == null) {
                continue;
            }
            // Order matters: the book's own statistic must be copied before it is overwritten with
            // the period count, or both fields would hold the period count.
            book.setPrimaryStatistic(book.getStatistic());
            book.setStatistic(row.getStatistic());
            result.add(book);
        }
        return result;
    }

    private void addDataItem(List<Book> books) {
        for (Book book : books) {
            // Relies on Book.equals. Skipping rows already present keeps the repeated page 1 from
            // a cursorless loadMore from doubling rows.
            if (!dataList.contains(book)) {
                dataList.add(book);
            }
        }
    }

    private void hideProgressBar(ProgressBar progressBar) {
        try {
            // Posted to the UI thread because this is called from the loaders' worker threads.
            activity.runOnUiThread(() -> progressBar.setVisibility(View.GONE));
        } catch (Exception e) {
        }
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adViewContainer = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(activity, adViewContainer, R.string.mango_book_related_bottom).setup();
        } else {
            LinearLayout adViewContainer = activity.findViewById(R.id.layoutAdViewContainerBottom);
            adViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the book detail in chart mode: the book is stored under LAST_BOOK_NAVIGATE and
     * "fromChartScreen" makes the detail screen show the primary statistic.
     */
    private void openBook(Book book) {
        // Saving the state and starting the detail screen happen in sequence on one worker thread,
        // so the state is written before the intent is sent.
        new Thread(() -> {
            try {
                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));
                Bundle bundle = new Bundle();
                bundle.putString("bookId", book.getId());
                bundle.putBoolean("fromChartScreen", true);
                Intent intent = new Intent(activity, BookDetailActivity.class);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        }).start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so scroll events posted while the screen is
        // stopped do not reach this activity.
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
            // canScrollVertically(-1) is true when the list is not at its top.
            btnMoveToTop.setVisibility(recyclerView.canScrollVertically(-1) ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private class ChartAdapter extends RecyclerView.Adapter<ChartAdapter.ChartViewHolder> {

        @NonNull
        @Override
        public ChartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_chart_item, parent, false);
            return new ChartViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ChartViewHolder holder, int position) {
            try {
                final Book book = dataList.get(position);
                // The rank is the list position plus one, so it follows the chart order kept by
                // fillBooks and addDataItem.
                holder.txtRank.setText(String.valueOf(position + 1));
                holder.txtTitle.setText(book.getName() != null ? book.getName() : "");
                holder.txtAuthor.setText(book.getAuthor() != null ? book.getAuthor().getName() : "");
                // The statistic here is the period count set by fillBooks. A missing count shows
                // "0".
                if (book.getStatistic() != null && book.getStatistic().getFavoriteCount() != null) {
                    holder.txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount()));
                } else {
                    holder.txtFavourite.setText("0");
                }
                try {
                    Glide.with(activity)
                            .load(BookCoverUtils.getCoverUrl(book))
                            .apply(GlideConst.defaultRequestOptions())
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(holder.imgCover);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
                LabelHotUtils.customizeLabelBookChart(book, holder.layoutLabelHot);
                LabelBookTypeUtils.customizeLabelBookChart(book, holder.layoutIconType);
                // Runs on every bind, so the layout follows the orientation at bind time.
                resizeLayout(holder);
                // Set on every bind so a recycled holder opens the book it now shows.
                holder.layoutBook.setOnClickListener(v -> {
                    AlphaAnimationUtils.start(v);
                    openBook(book);
                });
            } catch (Exception e) {
                Log.e("MANGO", e.getLocalizedMessage(), e);
            }
        }

        /**
         * Rank, cover and info weights come from the book_chart_layout_* integers by orientation;
         * the cover keeps the 14.5:20.5 ratio of the cover column.
         */
        private void resizeLayout(ChartViewHolder holder) {
            boolean landscape = UIUtils.isLandscape(activity);
            int rank = getResources().getInteger(landscape ? R.integer.book_chart_layout_rank_weight_landscape : R.integer.book_chart_layout_rank_weight);
            int image = getResources().getInteger(landscape ? R.integer.book_chart_layout_image_weight_landscape : R.integer.book_chart_layout_image_weight);
            int info = getResources().getInteger(landscape ? R.integer.book_chart_layout_info_weight_landscape : R.integer.book_chart_layout_info_weight);
            holder.layoutRank.setLayoutParams(UIUtils.createWeightHorizontalLayout(rank));
            holder.layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(image));
            holder.layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(info));

            // The cast relies on the manager set in initDataList. Example: one column, a 1080 px
            // screen and weights 1, 3 and 6 give an image width of 1080 × 3 / 10 = 324 and a
            // height of 324 × 20.5 / 14.5 ≈ 458. The width ignores padding, and multiplying before
            // dividing limits integer truncation.
            int columns = ((NoCrashGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
            int rowWidth = UIUtils.getScreenWidth(activity) / columns;
            int imageWidth = rowWidth * image / (rank + image + info);
            holder.cardViewImage.getLayoutParams().height = (int) (imageWidth * 20.5 / 14.5);
            holder.cardViewImage.requestLayout();
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        class ChartViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutBook;
            LinearLayout layoutRank;
            LinearLayout layoutImage;
            LinearLayout layoutInfo;
            TextView txtRank;
            CardView cardViewImage;
            ImageView imgCover;
            TextView txtTitle;
            TextView txtAuthor;
            TextView txtFavourite;
            CardView layoutLabelHot;
            CardView layoutIconType;

            ChartViewHolder(View itemView) {
                super(itemView);
                layoutBook = itemView.findViewById(R.id.layoutBook);
                layoutRank = itemView.findViewById(R.id.layoutRank);
                layoutImage = itemView.findViewById(R.id.layoutImage);
                layoutInfo = itemView.findViewById(R.id.layoutInfo);
                txtRank = itemView.findViewById(R.id.txtRank);
                cardViewImage = itemView.findViewById(R.id.cardViewImage);
                imgCover = itemView.findViewById(R.id.imgCover);
                txtTitle = itemView.findViewById(R.id.txtTitle);
                txtAuthor = itemView.findViewById(R.id.txtAuthor);
                txtFavourite = itemView.findViewById(R.id.txtFavourite);
                layoutLabelHot = itemView.findViewById(R.id.layoutLabelHot);
                layoutIconType = itemView.findViewById(R.id.layoutIconType);
            }
        }
    }
}
