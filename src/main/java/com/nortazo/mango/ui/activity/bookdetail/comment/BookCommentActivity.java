/*
 * Shows one book's comments as a paged list. The first page loads from cache or from the search
 * service whenever the activity resumes with an empty list, and later pages load when a scroll
 * stops at the bottom. Both loads run on worker threads, read the current filter from static
 * fields of CommentFilterDialog, and then add rows to dataList on the UI thread. dataList, the
 * Firestore cursor lastDocument, page and loadingMore are the state these paths share. EventBus,
 * registered from onStart to onStop, delivers the events for editing, filter and scroll-button
 * changes, and filter changes or dialog dismissals reset state and refetch.
 */
package com.nortazo.mango.ui.activity.bookdetail.comment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.mango.Const;
import com.nortazo.mango.LoginActivity;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.Comment;
import com.nortazo.mango.model.CommentType;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.PublicAccessEnum;
import com.nortazo.mango.model.SearchOwnerType;
import com.nortazo.mango.model.SearchSortType;
import com.nortazo.mango.model.event.OnOpenEditorCommentEvent;
import com.nortazo.mango.model.event.OnScrollAtEndEvent;
import com.nortazo.mango.model.event.OnShowCommentTypeFilterEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.CommentCacheKey;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.mango.ui.activity.bookdetail.comment.listview.CommentAdapter;
import com.nortazo.mango.ui.activity.review.ReviewEditorActivity;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.community.CommentFilterDialog;
import com.nortazo.mango.ui.community.CommentFilterDismissListener;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookCommentActivity extends NoInternetBarActivity implements DialogInterface.OnDismissListener, CommentFilterDismissListener {
    private Activity activity;
    private RecyclerView recyclerView;
    private View root;
    private TextView txtNoData;
    private TextView txtTitle;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout layoutSearchResult;
    private Parcelable recyclerViewState;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private CommentAdapter recyclerViewAdapter;
    private ProgressBar progressSearchResult, progressLoadMore;
    private FloatingActionButton btnMoveToTop;
    private FloatingActionButton btnAddComment;
    private FloatingActionButton btnAddReview;
    private FloatingActionButton btnClose;
    /**
     * Page number sent to the search service. fetchDataList sets it to 1, and each load-more
     * pre-increments it, so the first load-more asks for page 2.
     */
    private int page = 1;
    /**
     * True while a load-more thread runs. It is set in the scroll listener and cleared by the
     * main-thread handler, which keeps at most one load-more in flight.
     */
    private boolean loadingMore = false;
    /**
     * Firestore cursor for the next page. It is passed to every search, it is part of the cache
     * key, and it is reset to null when the list is cleared or a filter is applied.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Comments shown in the list, in display order. Items are added only through addDataItem,
     * which skips duplicates.
     */
    private List<Comment> dataList = new ArrayList<>();
    public String lastCacheCoverUrl = null;
    private BookRelatedViewModel viewModel;
    private Gson gson = new Gson();
    private Book book;
    private String bookName;
    private String bookId;
    private AlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar is hidden because the layout supplies its own title text and close
        // button.
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_book_comment);
        activity = this;
        Bundle bundle = getIntent().getExtras();
        // bookId from the extra is what the search receives. book itself is read back as JSON from
        // the saved LAST_BOOK_NAVIGATE state, and the adapter, the dialogs and the cache key use
        // it. Without a bookId extra, book stays null.
        if (bundle.containsKey("bookId")) {
            bookId = bundle.getString("bookId");
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String lastNav = stateRepository.getValueById("LAST_BOOK_NAVIGATE");
            book = JsonUtils.jsonToObject(lastNav, new TypeToken<Book>(){});
        }
        if (bundle.containsKey("bookName"))
            bookName = bundle.getString("bookName");
        // init runs after book is loaded, because initDataList hands book to the adapter and the
        // button handlers read it.
        init(activity);
    }

    private void init(Activity activity) {
        loadAds(activity);
        swipeLayout = activity.findViewById(R.id.swipeLayout);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);
        btnAddComment = activity.findViewById(R.id.btnAddComment);
        btnAddReview = activity.findViewById(R.id.btnAddReview);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });
        // Builds the title as "<comment tab label>: <bookName>". If the bookName extra is absent,
        // String.format prints null in its place.
        String text = String.format("%s: %s",new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tab_comment"), bookName);
        txtTitle.setText(text);

        // initDataList must come before showResult, which uses recyclerView and
        // recyclerViewAdapter. With the list still empty, showResult(false) only hides the results
        // panel.
        initDataList(activity);
        showResult(false);
        checkMoveToTop(activity);
        checkAddComment(activity);
        checkAddReview(activity);
        checkSortAndFilter(activity);
        doOnChangeHomeCover();
    }

    /**
     * Wires the add-comment button. A signed-in user gets a non-cancelable CommentDialog for this
     * book.
     */
    private void checkAddComment(Activity activity) {
        btnAddComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // Without a Firebase user, a sign-in toast is posted and LoginActivity opens with
                // an empty bundle. The return keeps the dialog from opening.
                if (user == null) {
                    try {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(BookCommentActivity.this.activity, LoginActivity.class);
                        intent.putExtras(bundle);
                        BookCommentActivity.this.activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: "+e.getMessage(), e);
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    }
                    return;
                }
                CommentDialog commentDialog = new CommentDialog(BookCommentActivity.this.activity, BookCommentActivity.this.book);
                commentDialog.setCancelable(false);
                commentDialog.show(((FragmentActivity) BookCommentActivity.this.activity).getSupportFragmentManager(), "commentDialog");
            }
        });
    }

    /**
     * Wires the add-review button with the same sign-in gate as checkAddComment. Signed-in users
     * are sent to ReviewEditorActivity.
     */
    private void checkAddReview(Activity activity) {
        btnAddReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user == null) {
                    try {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(BookCommentActivity.this.activity, LoginActivity.class);
                        intent.putExtras(bundle);
                        BookCommentActivity.this.activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: "+e.getMessage(), e);
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    }
                    return;
                }
                try {
                    Bundle bundle = new Bundle();
                    // The id and name come from book, not from the bookId and bookName extras.
                    bundle.putString("bookId", BookCommentActivity.this.book.getId());
                    bundle.putString("bookName", BookCommentActivity.this.book.getName());
                    Intent intent = new Intent(BookCommentActivity.this.activity, (Class<?>) ReviewEditorActivity.class);
                    intent.putExtras(bundle);
                    BookCommentActivity.this.activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: "+e.getMessage(), e);
                }
            }
        });
    }

    /**
     * The filter row does not open the dialog itself. It posts an event that the
     * OnShowCommentTypeFilterEvent subscriber below handles on the main thread, and only while the
     * activity is started.
     */
    private void checkSortAndFilter(Activity activity) {
        LinearLayout layoutSort = activity.findViewById(R.id.layoutFilter);
        layoutSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    EventBusUtils.post(new OnShowCommentTypeFilterEvent(0));
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: "+e.getMessage(), e);
                }
            }
        });
    }

    private void checkMoveToTop(Activity activity) {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The scroll starts 50 ms after the tap, on a Handler made on the UI thread where
                // the click runs.
                new Handler().postDelayed(() -> {
                    try {
                        // SNAP_TO_START aligns item 0 with the top edge, not just anywhere in
                        // view, so the list ends fully at its start.
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(BookCommentActivity.this.activity) {
                            @Override
                            protected int getVerticalSnapPreference() {
                                return SNAP_TO_START;
                            }
                        };
                        smoothScroller.setTargetPosition(0);
                        BookCommentActivity.this.recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: "+e.getMessage(), e);
                    }
                }, 50);
            }
        });
    }

    /**
     * Hands dataList to the adapter and shows the results panel when it has items, and hides the
     * panel when it is empty. displayNoData only decides whether txtNoData is touched. Load-more
     * passes false, so an empty later page never shows the no-data text, while the first load
     * passes true.
     */
    private void showResult(boolean displayNoData) {
        if (!CollectionUtils.isEmpty(this.dataList)) {
            this.recyclerViewAdapter.setDataList(this.dataList);
            // Clearing the recycled view pool stops old view holders from being reused after the
            // whole list has been replaced.
            this.recyclerView.getRecycledViewPool().clear();
            this.recyclerViewAdapter.notifyDataSetChanged();
            this.layoutSearchResult.setVisibility(View.VISIBLE);
            if (displayNoData)
                this.txtNoData.setVisibility(View.GONE);
            return;
        }
        this.layoutSearchResult.setVisibility(View.GONE);
        if (displayNoData)
            this.txtNoData.setVisibility(View.VISIBLE);
    }

    /**
     * Sets up the list, its adapter, the load-more scroll listener and the optional restore of the
     * saved scroll position.
     */
    private void initDataList(Activity activity) {
        this.recyclerView = activity.findViewById(R.id.recyclerView);
        // A grid layout manager with a span count of 1 shows a single column of comments.
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerViewAdapter = new CommentAdapter(this.activity, this.dataList, this.book);
        this.recyclerView.setAdapter(this.recyclerViewAdapter);
        this.recyclerViewLayoutManager = this.recyclerView.getLayoutManager();
        // This Handler is built on the UI thread, so handleMessage clears loadingMore and hides
        // the spinner there, after the worker thread finishes.
        Handler handlerLoadMore = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                BookCommentActivity.this.progressLoadMore.setVisibility(View.GONE);
                BookCommentActivity.this.loadingMore = false;
            }
        };
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false only when the list cannot move further down.
                // A scroll-state change at the bottom starts a background load unless one is running.
                if (!recyclerView.canScrollVertically(1) && !BookCommentActivity.this.loadingMore) {
                    BookCommentActivity.this.loadingMore = true;
                    BookCommentActivity.this.progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        public void run() {
                            try {
                                // Filter values are read from CommentFilterDialog's static fields
                                // at the moment the load starts. Sorting is descending only for
                                // BY_TIME_DESC.
                                String type = CommentFilterDialog.searchType.getTypeAsString();
                                boolean sortDesc = SearchSortType.BY_TIME_DESC == CommentFilterDialog.searchSortType;
                                String userId = null;
                                // userId is set only when the owner filter is not ALL and a user
                                // is signed in. Otherwise null is passed.
                                if (SearchOwnerType.ALL != CommentFilterDialog.searchOwnerType && UserService.getInstance().getCurrentUser() != null)
                                    userId = UserService.getInstance().getCurrentUser().getId();
                                Page<Comment> commentPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchComment(
                                                BookCommentActivity.this.bookId,
                                                userId,
                                                PublicAccessEnum.public_mode,
                                                type,
                                                sortDesc,
                                                ++(BookCommentActivity.this.page),
                                                Const.PAGE_SIZE_10,
                                                BookCommentActivity.this.lastDocument);
                                List<Comment> searchItemList = commentPage.getRows();
                                // The list is updated and the adapter told about the change
                                // together, on the UI thread.
                                // The cursor advances only when rows came back. An empty page
                                // keeps lastDocument on the last real document, so a later attempt
                                // resumes from the same place.
                                if (searchItemList.size() > 0)
                                    BookCommentActivity.this.lastDocument = commentPage.getLast();
                                BookCommentActivity.this.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // addDataItem drops comments already in the list, so rows
                                        // returned again do not show twice.
                                        BookCommentActivity.this.addDataItem(searchItemList, false);
                                        BookCommentActivity.this.recyclerViewAdapter.notifyDataSetChanged();
                                        BookCommentActivity.this.showResult(false);
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Runs on success and on failure alike. The message is queued on
                                // the main looper after the list update posted above, so
                                // loadingMore clears only once the new rows are in.
                                handlerLoadMore.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }
                // Posted on every scroll-state change, not only at the bottom. Its subscriber
                // shows or hides btnMoveToTop.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });
        // recyclerViewState is filled only in onPause. When it holds a saved state, the layout
        // manager restores the scroll position from it.
        try {
            Parcelable parcelable = this.recyclerViewState;
            if (parcelable != null) {
                this.recyclerViewLayoutManager.onRestoreInstanceState(parcelable);
                return;
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns null when there is no active network. fetchDataList treats that as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Saves the layout manager's scroll state so initDataList can restore it.
     */
    public void onPause() {
        super.onPause();
        try {
            if (this.recyclerViewLayoutManager != null)
                this.recyclerViewState = this.recyclerViewLayoutManager.onSaveInstanceState();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Every resume calls fetchDataList, which loads only when the list is empty. Coming back with
     * comments already shown does not reload them.
     */
    public void onResume() {
        super.onResume();
        fetchDataList();
    }

    /**
     * Loads the first page on a worker thread, and only when dataList is empty. The cache is tried
     * first, then the search service, and the rows are added on the UI thread.
     */
    private void fetchDataList() {
        if (CollectionUtils.isEmpty(this.dataList)) {
            progressDialog = new MySpotsDialog(this.activity, R.style.Custom);
            progressSearchResult.setVisibility(View.VISIBLE);
            new Thread() {
                public void run() {
                    try {
                        NetworkInfo networkInfo = BookCommentActivity.this.getNetwork(BookCommentActivity.this.activity);
                        // With no network, the error dialog is shown on the UI thread. The finally
                        // block still dismisses the progress dialog and hides the spinner.
                        if (networkInfo == null) {
                            BookCommentActivity.this.progressDialog.dismiss();
                            BookCommentActivity.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppDialog.showDialog(BookCommentActivity.this.activity, "title_error_no_internet");
                                }
                            });
                        } else {
                            // page goes back to 1 here whatever it held before, including the 0
                            // set by onFilterApply.
                            BookCommentActivity.this.page = 1;
                            boolean sortDesc;
                            String typeString = CommentFilterDialog.searchType.getTypeAsString();
                            // Any sort type other than BY_TIME_DESC means ascending order.
                            if (SearchSortType.BY_TIME_DESC == CommentFilterDialog.searchSortType)
                                sortDesc = true;
                            else
                                sortDesc = false;
                            String userId = null;
                            if (SearchOwnerType.ALL != CommentFilterDialog.searchOwnerType && UserService.getInstance().getCurrentUser() != null)
                                userId = UserService.getInstance().getCurrentUser().getId();
                            // The cache key combines book id, owner, access mode, comment type,
                            // sort order and cursor. Changing any of these reads a different cache
                            // entry.
                            String cacheKey = CommentCacheKey.getInstance().buildSearchCommentSpecifyBook(
                                    BookCommentActivity.this.book.getId(),
                                    userId,
                                    PublicAccessEnum.public_mode,
                                    typeString,
                                    sortDesc,
                                    BookCommentActivity.this.lastDocument);
                            INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            // The cache keeps entries for one hour. A hit returns a page of rows
                            // only, so lastDocument is left as it was.
                            Page<Comment> commentPage = BookCacheService.getInstance()
                                    .loadCacheData(BookCommentActivity.this.activity, cacheKey, Const._1_HOUR, new TypeToken<List<Comment>>(){});
                            // On a cache miss, page 1 is fetched from the service. The cursor
                            // advances only if rows came back, and the rows are saved under the
                            // same key.
                            if (commentPage == null ) {
                                commentPage = searchService.searchComment(
                                        BookCommentActivity.this.bookId,
                                        userId,
                                        PublicAccessEnum.public_mode,
                                        typeString,
                                        sortDesc,
                                        BookCommentActivity.this.page,
                                        Const.PAGE_SIZE_10,
                                        BookCommentActivity.this.lastDocument);
                                if (commentPage.getRows().size() > 0)
                                    BookCommentActivity.this.lastDocument = commentPage.getLast();
                                BookCacheService.getInstance().saveCacheData(BookCommentActivity.this.activity, cacheKey, commentPage.getRows());
                            }
                            final List<Comment> rows = commentPage.getRows();
                            BookCommentActivity.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BookCommentActivity.this.addDataItem(rows, false);
                                    BookCommentActivity.this.recyclerViewAdapter.notifyDataSetChanged();
                                    // Passing true lets an empty first page show the no-data text.
                                    BookCommentActivity.this.showResult(true);
                                    BookCommentActivity.this.progressSearchResult.setVisibility(View.GONE);
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        // On failure, showResult(true) runs on the UI thread so the empty-state
                        // text can appear instead of a blank screen.
                        BookCommentActivity.this.activity.runOnUiThread(() -> BookCommentActivity.this.showResult(true));
                    } finally {
                        BookCommentActivity.this.progressDialog.dismiss();
                        BookCommentActivity.this.hideProgressBar(BookCommentActivity.this.progressSearchResult);
                    }
                }
            }.start();
        }
    }

    /**
     * Adds one comment at the front or at the end. List.contains decides duplicates, so Comment's
     * equals is what counts, and each check scans the whole list.
     */
    private void addDataItem(Comment comment, boolean first) {
        if (this.dataList == null)
            return;
        if (this.dataList.contains(comment))
            return;
        if (first) {
            this.dataList.add(0, comment);
        } else {
            this.dataList.add(comment);
        }
    }

    /**
     * Adds items in list order. With first set to true, each one goes to index 0, so a batch lands
     * reversed: [a, b] put in front of [c] gives [b, a, c].
     */
    private void addDataItem(List<Comment> dataList, boolean first) {
        for (Comment comment : dataList) {
            addDataItem(comment, first);
        }
    }

    /**
     * Callable from worker threads, because the visibility change is posted to the UI thread. Any
     * exception from posting is swallowed.
     */
    private void hideProgressBar(final ProgressBar progress) {
        try {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void loadAds(Activity activity) {
        // No ads while copyright filtering is active for this version
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout frameLayout = (FrameLayout) activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this, frameLayout, R.string.mango_book_related_bottom);
            bannerAdsInstance.setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = (LinearLayout) activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events posted while the activity is stopped are not delivered here, because registration
        // lasts only from onStart to onStop.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenEditorCommentEvent event) {
        Comment comment = event.getComment();
        if (CommentType.review.equals(comment.getType())) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("reviewId", comment.getId());
                bundle.putString("bookId", this.book.getId());
                bundle.putString("bookName", this.book.getName());
                Intent intent = new Intent(this.activity, ReviewEditorActivity.class);
                intent.putExtras(bundle);
                this.activity.startActivity(intent);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
            return;
        }
        if (CommentType.quote.equals(comment.getType())) {
            QuoteDialog quoteDialog = new QuoteDialog(this.activity, this.book, event.getComment());
            quoteDialog.setCancelable(false);
            quoteDialog.show(((FragmentActivity) this.activity).getSupportFragmentManager(), "quoteEditDialog");
            return;
        }
        CommentDialog commentDialog = new CommentDialog(this.activity, this.book, event.getComment());
        commentDialog.setCancelable(false);
        commentDialog.show(((FragmentActivity) this.activity).getSupportFragmentManager(), "commentEditDialog");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            // canScrollVertically(-1) is false only at the very top of the list, where the
            // move-to-top button is not needed.
            if (!this.recyclerView.canScrollVertically(-1)) {
                this.btnMoveToTop.setVisibility(View.GONE);
            } else {
                this.btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnShowCommentTypeFilterEvent event) {
        try {
            // Shows the filter dialog. Its choices are read later from its static fields by the
            // loaders above.
            CommentFilterDialog commentFilterDialog = new CommentFilterDialog(this.activity, null, true);
            commentFilterDialog.show(((FragmentActivity)this.activity).getSupportFragmentManager(), "commentFilterDialog");
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: "+e.getMessage(), e);
        }
    }

    public void clearParentData() {
        // The comment dialogs call this from their worker threads, so the list the adapter reads
        // is emptied on the UI thread, together with the adapter notice.
        this.activity.runOnUiThread(() -> {
            try {
                this.dataList.clear();
                this.lastDocument = null;
                this.recyclerViewAdapter.notifyDataSetChanged();
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * A dismissed dialog triggers fetchDataList. It reloads only if the list was emptied, for
     * example by clearParentData.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        fetchDataList();
    }

    @Override
    public void onFilterApply() {
        try {
            page = 0;
            lastDocument = null;
            dataList.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            showResult(false);
            fetchDataList();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: "+e.getMessage(), e);
        }
    }
}
