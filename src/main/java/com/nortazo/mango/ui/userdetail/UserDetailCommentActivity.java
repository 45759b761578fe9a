/*
 * Shows the comments written by one user, whose id, display name and access filter arrive as
 * intent extras. onCreate reads the extras and wires the views, and each onResume calls
 * fetchDataList, which loads the first page on a worker thread from a one-hour cache or the
 * comment search service. Reaching the bottom of the list starts another worker thread that
 * requests the next page using the page counter and the lastDocument cursor. The counter, the
 * cursor and the isLoadingMore flag are shared between the UI thread and these workers, while rows
 * are added to dataList only on the UI thread. Between onStart and onStop the activity takes
 * EventBus events that open an editor for a tapped comment or toggle the move-to-top button.
 */
package com.nortazo.mango.ui.userdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.Comment;
import com.nortazo.mango.model.CommentType;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.PublicAccessEnum;
import com.nortazo.mango.model.event.OnOpenEditorCommentEvent;
import com.nortazo.mango.model.event.OnScrollAtEndEvent;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.CommentCacheKey;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.mango.ui.activity.bookdetail.comment.QuoteDialog;
import com.nortazo.mango.ui.activity.review.ReviewEditorActivity;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.community.CommentDialog;
import com.nortazo.mango.ui.community.listview.CommentAdapter;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserDetailCommentActivity extends NoInternetBarActivity {


    private Activity activity;
    private Book book;
    private View root;

    private String userId;
    private String userName;
    private PublicAccessEnum publicAccess;

    private SwipeRefreshLayout swipeLayout;
    private CommentAdapter recyclerViewAdapter;
    private TextView txtNoData, txtTitle;
    private AlertDialog progressDialog;
    private ProgressBar progressSearchResult, progressLoadMore;
    private LinearLayout layoutSearchResult;
    private FloatingActionButton btnMoveToTop;
    private FloatingActionButton btnClose;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;

    /**
     * Layout manager scroll state captured in onPause and applied in initDataList when present.
     */
    private Parcelable recyclerViewState;
    /**
     * One-based page counter; fetchDataList resets it to 1 and each load-more pre-increments it,
     * so the first scroll load asks for page 2.
     */
    private int page = 1;
    /**
     * Cursor of the last row received, passed to each search so the next page continues after it;
     * it moves only when a page brings back rows, so an empty page leaves it where it was.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Allows one load-more thread at a time: set on the UI thread when a load starts, cleared by
     * hdlLoadMore when the thread ends.
     */
    private boolean isLoadingMore = false;
    /**
     * The same list object is handed to the adapter, so rows added here are what the adapter shows
     * after the next notify.
     */
    private List<Comment> dataList = new ArrayList<>();

    public String lastCacheCoverUrl = null;

    private BookRelatedViewModel viewModel;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_user_comment);
        activity = this;

        Bundle bundle = getIntent().getExtras();

        if (bundle.containsKey("userId")) {
            userId = bundle.getString("userId");
        }

        if (bundle.containsKey("userName")) {
            userName = bundle.getString("userName");
        }

        // valueOf needs the exact name of a PublicAccessEnum constant and throws
        // IllegalArgumentException otherwise; if the key is absent publicAccess stays null and is
        // passed to the search as null.
        if (bundle.containsKey("publicAccess")) {
            String pubAccess = bundle.getString("publicAccess");
            publicAccess = PublicAccessEnum.valueOf(pubAccess);
        }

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
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        //Update activity title base on user name
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        String userInfo = langUtils.getStringResourceByName("title_user_comment_prefix");
        // If no userName extra was passed, the argument is null, which a %s placeholder prints as
        // the text null.
        userInfo = String.format(userInfo, userName);
        txtTitle.setText(userInfo);

        initDataList(activity);

        // The list is still empty here, so this only hides the result layout; passing false leaves
        // txtNoData as it is until the first fetch completes.
        showResult(false);
        checkMoveToTop(activity);
        doOnChangeHomeCover();
    }

    private void checkMoveToTop(Activity activity) {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a 50 ms delay, smooth-scrolls to item 0; SNAP_TO_START aligns that item's
                // top with the list's top instead of stopping once it is merely visible.
                new Handler().postDelayed(() -> {
                    try {
                        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(UserDetailCommentActivity.this.activity) {

                            @Override
                            protected int getVerticalSnapPreference() {
                                return LinearSmoothScroller.SNAP_TO_START;
                            }

                        };

                        smoothScroller.setTargetPosition(0);
                        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }, 50L);
            }
        });
    }

    /**
     * showNoData decides whether txtNoData is touched at all; only the first fetch passes true, so
     * load-more results never show or hide the no-data text. For a non-empty list the recycled
     * view pool is cleared so no cached holders are reused before the full rebind.
     */
    private void showResult(boolean showNoData) {
        //Show no data
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);

            if (showNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {//Show data list
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);

            if (showNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);

        //Not allow crash when rotation recyclerView
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerViewAdapter = new CommentAdapter(this.activity, dataList, true);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        // Built on the UI thread, so handleMessage runs there; workers signal it to hide the
        // load-more spinner and clear isLoadingMore without touching views off the main thread.
        Handler hdlLoadMore = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // False when the list cannot move further down, i.e. it is at the bottom; a
                // scroll-state change there starts a load thread unless one is still running.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    // A new thread per load; the isLoadingMore check above keeps a second one from
                    // starting while this one runs.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                //Search data list
                                INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                                // The shared counter is incremented before the call and stays
                                // incremented even if the search throws. Example: after
                                // fetchDataList sets page to 1, the first load-more requests page
                                // 2 and the next one page 3.
                                Page<Comment> page = newsSearchService.searchComment(null, userId, publicAccess, null,
                                        true, ++UserDetailCommentActivity.this.page, Const.PAGE_SIZE_10,
                                        UserDetailCommentActivity.this.lastDocument);

                                if (page.getRows().size() > 0) {
                                    UserDetailCommentActivity.this.lastDocument = page.getLast();
                                }

                                // Rows are added on the UI thread because dataList is the
                                // adapter's backing list.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDataItem(page.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                            } catch (Exception ex) {
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                // In finally so the flag and spinner are reset even when the
                                // search fails; otherwise one error would block every later
                                // load-more.
                                hdlLoadMore.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }

                // Posted on every scroll-state change, not only at the bottom; the subscriber
                // below uses it to show or hide the move-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the active network, or null when there is none; fetchDataList treats any non-null
     * result as connected.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once while dataList has rows, so a
        // load happens only while the list is empty.
        fetchDataList();
    }

    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }

        // Created here but never shown in this class; it is only dismissed, on both the no-network
        // path and in finally.
        progressDialog = new MySpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo activeNetwork = getNetwork(activity);
                    boolean isConnected = activeNetwork != null;

                    // With no network an error dialog is posted to the UI thread and nothing is
                    // loaded; the finally block still dismisses the dialog and hides the progress
                    // bar.
                    if (isConnected == false) {
                        //Hide ProgressDialog
                        progressDialog.dismiss();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        //Reset
                        page = 1;
                        //Request Search Criteria
                        String cacheKey = CommentCacheKey.getInstance().buildSearchCommentSpecifyUser(
                                userId, publicAccess, null, true, lastDocument);

                        //RESPONSE
                        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        // A null result counts as a cache miss and goes to the search service. A
                        // hit leaves lastDocument unchanged, because the cache stores rows only.
                        Page<Comment> items = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const._1_HOUR,
                                new TypeToken<List<Comment>>() {
                                });

                        if (items == null) {
                            items = newsSearchService.searchComment(null, userId, publicAccess, null,
                                    true, page, Const.PAGE_SIZE_10, lastDocument);

                            // The cursor advances only on a non-empty page, mirroring the
                            // load-more path.
                            if (items.getRows().size() > 0) {
                                UserDetailCommentActivity.this.lastDocument = items.getLast();
                            }
                            // Only the rows are cached, under a key that includes the cursor used
                            // for this request.
                            BookCacheService.getInstance().saveCacheData(activity, cacheKey, items.getRows());
                        }
                        // Copied into a final local so the UI-thread runnable can read it.
                        final List<Comment> rows = items.getRows();

                        //Update UI on UI thread
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDataItem(rows, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs on success, on the no-network path and after an exception alike, so the
                    // dialog and progress bar are always cleared.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Skips rows already in the list (by Comment.equals); isInitLiked puts the row first instead
     * of last. Called on the UI thread; the adapter sees the change at the next
     * notifyDataSetChanged.
     */
    private void addDataItem(Comment row, boolean isInitLiked) {
        if (dataList == null || dataList.contains(row)) {
            return;
        }

        if (isInitLiked) {
            dataList.add(0, row);
        } else {
            dataList.add(row);
        }
    }

    /**
     * Order follows the input when isInitLiked is false; with true each row goes to the front, so
     * rows a, b, c end up as c, b, a ahead of the existing items.
     */
    private void addDataItem(List<Comment> rows, boolean isInitLiked) {
        for (Comment row : rows) {
            addDataItem(row, isInitLiked);
        }
    }

    /**
     * Posts the visibility change to the UI thread so worker threads can call it; any exception
     * from posting is ignored.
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
     * Does nothing when ConfigCacheService.isFilterCopyright returns true for the current app
     * version, leaving the ad containers as the layout defines them. Otherwise registered
     * subscribers get the bottom ad container hidden and everyone else gets a banner placed in
     * adViewContainerBottom.
     */
    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        boolean isNoAds = SubscriptionPlanService.hasRegistered();
        if (isNoAds) {
            LinearLayout adsBtnLayout = activity.findViewById(R.id.layoutAdViewContainerBottom);
            adsBtnLayout.setVisibility(View.GONE);
        } else {
            FrameLayout frameLayout = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(this, frameLayout, R.string.mango_book_related_bottom)
                    .setup();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so editor and scroll events are handled only
        // while the activity is visible.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    //EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenEditorCommentEvent event) {
        Comment comment = event.getComment();

        //Review
        if (CommentType.review.equals(comment.getType())) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("reviewId", comment.getId());
                bundle.putString("bookId", comment.getBookId());

                Intent intent = new Intent(activity, ReviewEditorActivity.class);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
            return;
        }

        //Quote
        if (CommentType.quote.equals(comment.getType())) {
            // The dialog gets a Book that carries only the comment's book id.
            Book book = new Book();
            book.setId(comment.getBookId());
            QuoteDialog dialog = new QuoteDialog(activity, book, event.getComment());
            dialog.setCancelable(false);
            dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "quoteEditDialog");
            return;
        }

        CommentDialog dialog = new CommentDialog(activity, null, event.getComment());
        dialog.setCancelable(false);
        dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "commentEditDialog");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {
            // canScrollVertically(-1) is false when the list is already at its top, where the
            // move-to-top button has nothing to do and is hidden.
            if (!recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
