/*
 * Shows a book's public comments in a bottom sheet: a paged list, a comment counter and an input
 * box for posting a new comment. On resume, fetchDataList loads the first page on a worker thread,
 * from a per-book cache or from the search service picked for NewsProvider.TAMARIND_FIREBASE, and
 * posts the rows to the main thread. Scrolling to the bottom loads later pages using the shared
 * page counter and the lastDocument cursor. Sending stores a Comment carrying book details, then
 * clears the cache and the list and schedules a reload and a recount. The activity and book must
 * be set before the view is created, because init and every listener read them.
 */
package com.nortazo.mango.ui.activity.bookdetail.comment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.BaseBottomSheetDialogFragment;
import com.nortazo.mango.Const;
import com.nortazo.mango.LoginActivity;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.Comment;
import com.nortazo.mango.model.CommentType;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.PublicAccessEnum;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.event.OnNewCommentEvent;
import com.nortazo.mango.model.event.OnNewRealtimeCommentEvent;
import com.nortazo.mango.model.event.OnOpenEditorCommentEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.activity.bookdetail.comment.listview.CommentAdapter;
import com.nortazo.mango.ui.activity.review.ReviewEditorActivity;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.BookCoverUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.NumberUtils;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Worker threads write page and lastDocument, while dataList and the adapter are changed only
 * inside runnables posted to the main looper, so list changes stay on the UI thread.
 */
public class BookCommentBottomDialog extends BaseBottomSheetDialogFragment {

    private View root;
    private LinearLayout layoutSearchResult;
    private LinearLayout layoutClose;
    private LinearLayout layoutMaximize;
    private LinearLayout layoutSendComment;
    private TextInputLayout txtInputComment;
    private ImageView imageViewSendComment;
    private AlertDialog progressDialog;
    private TextView txtNoData;
    private TextView txtNumOfComments;

    /**
     * One-based page number sent to searchComment. fetchDataList resets it to 1, and each
     * load-more pre-increments it, so successive scrolls request pages 2, 3 and so on.
     */
    private int page = 1;
    /**
     * Keeps load-more requests to one at a time. The scroll listener sets it on the main thread,
     * and loadMoreHandler clears it after the worker finishes.
     */
    private boolean isLoadingMore = false;
    /**
     * Cursor handed to searchComment together with the page number. It advances only when a page
     * returns rows, and postToReloadDataList sets it back to null before a fresh load.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * The same list instance is given to CommentAdapter's constructor and later to setDataList.
     * addDataItem keeps it free of entries that are equal to one already present.
     */
    private List<Comment> dataList = new ArrayList<>();
    private CommentAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private RecyclerView recyclerView;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;

    private Activity activity;
    private Book book;

    private BottomSheetDialogFragment dialog;

    /**
     * A fragment re-created by the framework goes through a public no-argument constructor. This
     * one leaves activity and book null, and setBook is the only shown way to supply the book
     * afterwards.
     */
    public BookCommentBottomDialog() {
    }

    /**
     * The activity serves as the context for intents, system services, colours and dialogs.
     * onMessageEvent also casts it to FragmentActivity to show the edit dialogs.
     */
    public BookCommentBottomDialog(Activity activity, Book book) {
        this.activity = activity;
        this.book = book;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_book_comment, container, false);

        dialog = this;

        // Views are bound here, before onResume calls fetchDataList, which reads
        // progressSearchResult and the adapter.
        init(root);
        return root;
    }

    /**
     * Everything runs inside one try block, so an exception at any step skips the steps after it
     * and is only logged.
     */
    private void init(View view) {
        try {
            layoutSearchResult = view.findViewById(R.id.layoutSearchResult);
            txtNoData = view.findViewById(R.id.txtNoData);
            progressSearchResult = view.findViewById(R.id.progressSearchResult);
            progressLoadMore = view.findViewById(R.id.progressLoadMore);
            txtNumOfComments = view.findViewById(R.id.txtNumOfComments);

            //CLOSE & MAXIMIZE
            layoutClose = view.findViewById(R.id.layoutClose);
            layoutMaximize = view.findViewById(R.id.layoutMaximize);

            //SEND COMMENT
            layoutSendComment = view.findViewById(R.id.layoutSendComment);
            txtInputComment = view.findViewById(R.id.txtInputComment);
            imageViewSendComment = view.findViewById(R.id.imageViewSendComment);

            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    dismiss();
                }
            });
            layoutMaximize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        // The whole book is saved as JSON under LAST_BOOK_NAVIGATE, because only
                        // its id and name travel in the intent extras.
                        new StateRepository(MyApplication.getAppContext().getApplicationContext()).save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                        Bundle params = new Bundle();
                        params.putString("bookId", book.getId());
                        params.putString("bookName", book.getName());

                        // Opens the full-screen comment activity on top of this sheet without
                        // dismissing it.
                        Intent intent = new Intent(activity, BookCommentActivity.class);
                        intent.putExtras(params);
                        activity.startActivity(intent);
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });

            //TXT NUM OF COMMENTS
            asyncCalcBookComments(book.getId());

            //DATA LIST
            initDataList(view);
            // With the list still empty, passing false hides the results layout but leaves
            // txtNoData alone, so the no-data label can appear only after a fetch finds nothing.
            showResult(false);
            // Runs after initDataList so the progress bar and label are sized before the first
            // fetch shows them.
            resizeLayout(view);

            checkSendComment();
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Gives the no-data label and the main progress bar a third of the screen height each. For
     * example, a 2400 px screen gives both an 800 px height, so the placeholder and the spinner
     * fill the same space.
     */
    private void resizeLayout(View view) {
        //Set height of no-data label and ProgressBar
        int screenHeight = UIUtils.getScreenHeight(activity);
        int heightProgressBar = screenHeight / 3;
        ViewGroup.LayoutParams layoutParamsNoDataLabel = txtNoData.getLayoutParams();
        layoutParamsNoDataLabel.height = heightProgressBar;
        txtNoData.requestLayout();

        ViewGroup.LayoutParams layoutParamsProgressSearchResult = progressSearchResult.getLayoutParams();
        layoutParamsProgressSearchResult.height = heightProgressBar;
        progressSearchResult.requestLayout();
    }

    /**
     * The noData flag decides whether txtNoData is touched at all. The first load passes true so
     * an empty result shows the label. Load-more passes false so an empty later page leaves the
     * label as it was.
     */
    private void showResult(boolean noData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (noData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Dropping cached view holders before the full refresh keeps stale rows from being
            // rebound after the list has been replaced or rebuilt.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (noData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View view) {
        //SET ADAPTER
        recyclerView = view.findViewById(R.id.recyclerView);
        // A grid with one column acts as a plain vertical list.
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerViewAdapter = new CommentAdapter(activity, dataList, book);
        recyclerView.setAdapter(recyclerViewAdapter);

        // The no-argument Handler binds to the looper of the thread that creates it. That is the
        // main thread here, since initDataList runs from onCreateView, so handleMessage may touch
        // the progress view.
        @SuppressLint("HandlerLeak") Handler loadMoreHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

        //INFINITE SCROLL
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false once the list cannot move further down. This
                // includes a list shorter than the view, so any scroll state change there starts
                // another load once the previous one has finished.
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);

                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The shared counter is pre-incremented on the worker thread
                                // before the request is made. Right after a first load that left
                                // page at 1, this call asks for page 2.
                                Page<Comment> searchResult = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchComment(book.getId(), null, PublicAccessEnum.public_mode, null, ++page, Const.PAGE_SIZE_10, lastDocument);
                                // An empty page leaves the cursor on the last document already
                                // seen.
                                if (searchResult.getRows().size() > 0) {
                                    lastDocument = searchResult.getLast();
                                }

                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                // Rows are added on the main thread because dataList backs the
                                // adapter.
                                mainHandler.post(() -> {
                                    addDataItem(searchResult.getRows(), false);
                                    recyclerViewAdapter.notifyDataSetChanged();
                                    showResult(false);
                                });
                            } catch (Exception ex) {
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                // Sent from finally, so the flag is cleared even when the search
                                // throws. Both this message and the post above go to the main
                                // looper's queue in order, so the rows are added before
                                // isLoadingMore becomes false.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    };

                    thread.start();
                }
            }
        });
    }

    /**
     * getActiveNetworkInfo returns null when no network is active. The caller treats null as
     * offline whatever the network type is.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but fetchDataList returns at once when the list already holds
        // rows, so returning to the sheet does not refetch.
        fetchDataList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscriptions are live only between onStart and onStop, so OnOpenEditorCommentEvent is
        // handled only while the sheet is started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * The early return means a reload must first empty dataList, as postToReloadDataList does.
     */
    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) return;
        progressSearchResult.setVisibility(View.VISIBLE);

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    NetworkInfo wifi = getNetwork(activity);
                    // When offline, only the error dialog is shown. The finally block still hides
                    // the spinner.
                    if (null == wifi) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(() -> AppDialog.showDialog(activity, "title_error_no_internet"));
                    } else {
                        //FETCH DATA
                        page = 1;
                        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        // The cache key is per book and is the same key postToReloadDataList
                        // clears after a send.
                        String cacheKey = "LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_" + book.getId();
                        // When the cache call returns null, the rows come from the search service
                        // and are saved under the key. A cache hit leaves lastDocument unchanged.
                        Page<Comment> searchResult = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const._1_HOUR, new TypeToken<List<Comment>>() {
                        });
                        if (null == searchResult) {
                            searchResult = searchService.searchComment(book.getId(), null, PublicAccessEnum.public_mode, null, page, Const.PAGE_SIZE_10, lastDocument);
                            if (searchResult.getRows().size() > 0) {
                                lastDocument = searchResult.getLast();
                            }
                            // Only the rows are cached, not the cursor or the page number.
                            BookCacheService.getInstance().saveCacheData(activity, cacheKey, searchResult.getRows());
                        }

                        final List<Comment> rows = searchResult.getRows();

                        //SHOW DATA
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(() -> {
                            addDataItem(rows, false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // Passing true lets an empty first page show the no-data label.
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        });
                    }
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // Covers the offline and exception paths, where the posted block that also
                    // hides the spinner never runs.
                    hideProgressBar(progressSearchResult);
                }
            }
        };

        thread.start();
    }

    private void checkSendComment() {
        txtInputComment.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-evaluates the send button, including the setText("") in
                // postToReloadDataList.
                checkSendButtonStatus();
            }
        });
        layoutSendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(imageViewSendComment);

                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                // With no signed-in user, nothing is sent and the typed text stays. A toast is
                // posted and the login screen opens.
                if (currentUser == null) {
                    //NAVIGATE TO SIGN IN PAGE
                    try {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

                        Bundle params = new Bundle();

                        Intent intentLogin = new Intent(activity, LoginActivity.class);
                        intentLogin.putExtras(params);
                        activity.startActivity(intentLogin);
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    }
                } else {
                    // Created and shown on the main thread inside the click handler. The worker's
                    // finally block dismisses it whether the send succeeded or failed.
                    progressDialog = new MySpotsDialog(getActivity(), R.style.CustomSend);
                    progressDialog.show();
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Comment comment = new Comment();
                                // Each sent comment gets a fresh random UUID as its id.
                                comment.setId(UUID.randomUUID().toString());
                                comment.setType(CommentType.normal);
                                comment.setBookId(book.getId());
                                // The text is read when the worker runs, and stays in the box
                                // until postToReloadDataList clears it.
                                comment.setContent(txtInputComment.getEditText().getText().toString());
                                comment.setUser(UserService.getInstance().getCurrentUser());
                                comment.setTime(System.currentTimeMillis());

                                Map<String, Object> bookMap = new HashMap<>();
                                bookMap.put("BOOK_ID", book.getId());
                                bookMap.put("BOOK_NAME", book.getName());
                                bookMap.put("BOOK_COVER", BookCoverUtils.getCoverUrlOnline(book));
                                // A book without an author stores an empty author name.
                                bookMap.put("BOOK_AUTHOR", book.getAuthor() != null ? book.getAuthor().getName() : "");

                                Map<String, Object> extras = new HashMap<>();
                                comment.setExtras(extras);
                                extras.put("BOOK", bookMap);
                                // IS_PAID_USER holds the result of
                                // SubscriptionPlanService.hasRegistered() at the moment of
                                // sending.
                                extras.put("IS_PAID_USER", SubscriptionPlanService.hasRegistered());

                                // Blocks this worker thread. If it throws, the realtime event, the
                                // editor reset and the reload below are all skipped, and only the
                                // error toast follows.
                                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addComment(comment);

                                // Posted before the list is reset, carrying the comment just
                                // stored.
                                EventBusUtils.post(new OnNewRealtimeCommentEvent(comment));

                                //RESET COMMENT EDITOR
                                clearFocus();
                                // The text is still present at this point, so the button stays
                                // enabled. It is disabled again when the setText("") in
                                // postToReloadDataList fires the TextWatcher.
                                checkSendButtonStatus();

                                //RESET COMMUNITY COMMENT DIALOG DATA
                                com.nortazo.mango.ui.community.CommentDialog.clearParentData();

                                //RELOAD DATA LIST
                                postToReloadDataList();
                            } catch (Exception ex) {
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                // The toast event is posted from the main thread.
                                mainHandler.post(() -> EventBusUtils.post(OnShowToastEvent.fromMsgId("title_send_error_fail", CuteToast.ERROR)));
                            } finally {
                                progressDialog.dismiss();
                            }
                        }
                    });
                    thread.start();
                }
            }
        });
        checkSendButtonStatus();
    }

    /**
     * Posts to the main looper so the worker thread that finishes a send can call it.
     */
    private void clearFocus() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            try {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtInputComment.getWindowToken(), 0);
                txtInputComment.clearFocus();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Steps run in this order: clear the input, the view pool, the list, the cursor and the label,
     * then the cache, then notify. The list must be empty or fetchDataList returns early, and the
     * cache must be gone or the reload would serve the rows saved before the send.
     */
    private void postToReloadDataList() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            try {
                //CLEAR DATA LIST
                txtInputComment.getEditText().setText("");
                recyclerView.getRecycledViewPool().clear();
                dataList.clear();
                lastDocument = null;
                txtNoData.setVisibility(View.GONE);

                //CLEAR CACHE DATA
                String cacheKey = "LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_" + book.getId();
                BookCacheService.getInstance().clearCacheData(activity, cacheKey);

                //SEND NEW EVENT
                EventBusUtils.post(new OnNewCommentEvent(book.getId()));

                //GET NEW DATA
                Handler mainHandler2 = new Handler(Looper.getMainLooper());
                // After one second, fetchDataList reloads the first page from the search service,
                // since the cache was just cleared.
                mainHandler2.postDelayed(() -> fetchDataList(), 1000);

                //REFRESH COUNTER
                Handler mainHandler3 = new Handler(Looper.getMainLooper());
                // After two seconds, once the reload has had time to post, the list scrolls to the
                // top and the counter is recomputed.
                mainHandler3.postDelayed(() -> {
                    try {
                        recyclerView.getLayoutManager().scrollToPosition(0);
                        asyncCalcBookComments(book.getId());
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }, 2000);
            } catch (Exception ex) {
                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            }
        });
    }

    /**
     * StringUtils.isBlank treats whitespace-only text as empty. For example, "   " disables the
     * button, while " a" enables it.
     */
    private void checkSendButtonStatus() {
        if (StringUtils.isBlank(txtInputComment.getEditText().getText().toString())) {
            layoutSendComment.setEnabled(false);
            layoutSendComment.setClickable(false);
            // The gray tint marks the disabled state, and the normal text colour marks the enabled
            // one.
            imageViewSendComment.setColorFilter(ContextCompat.getColor(activity, R.color.colorTextGray), PorterDuff.Mode.SRC_IN);
        } else {
            layoutSendComment.setEnabled(true);
            layoutSendComment.setClickable(true);
            imageViewSendComment.setColorFilter(ContextCompat.getColor(activity, R.color.colorText), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The count is kept in StateRepository under BOOK_REVIEW_COUNT_ plus the book id, and is
     * reused while isExistsWithExpiration accepts it for Const.TWO_DAY. The key uses book.getId()
     * while the count query uses bookId, and every shown caller passes book.getId() for both.
     */
    private void asyncCalcBookComments(String bookId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long totalComment = 0L;

                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    String id = "BOOK_REVIEW_COUNT_" + book.getId();
                    if (stateRepository.isExistsWithExpiration(id, Const.TWO_DAY)) {
                        // A stored value that does not parse as a long throws here. The exception
                        // is caught below and logged, and the label keeps its old text.
                        totalComment = Long.valueOf(stateRepository.getValueById(id));
                    } else {
                        totalComment = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).countOfBookComments(bookId);

                        // A freshly counted value is saved so later calls within the expiry window
                        // skip the count query.
                        stateRepository.save(new RealmState(id, String.valueOf(totalComment)));
                    }

                    final long totalCommentX = totalComment;
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(() -> {
                        try {
                            // The label text comes from a string resource looked up by name
                            // through MainActivity.mainActivityInstance. The formatted count is
                            // then substituted into it with String.format.
                            String label = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_comment_num_of_comments");
                            label = String.format(label, NumberUtils.formatViewCount(totalCommentX));
                            txtNumOfComments.setText(label);
                        } catch (Exception ex) {
                            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    });
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
        thread.start();
    }

    private void addDataItem(Comment data, boolean isAddFirst) {
        // Duplicates are detected with contains, which relies on Comment's equals, so a row
        // repeated across pages appears once.
        if (null == dataList || dataList.contains(data)) return;
        if (isAddFirst) {
            // With isAddFirst true, each item goes to index 0. Adding [a, b] through the list
            // overload therefore leaves b before a at the front.
            dataList.add(0, data);
        } else {
            dataList.add(data);
        }
    }

    /**
     * Every shown caller passes false, so the rows are appended in the order the service returned
     * them.
     */
    private void addDataItem(List<Comment> newDataList, boolean isAddFirst) {
        for (Comment data : newDataList) {
            addDataItem(data, isAddFirst);
        }
    }

    /**
     * Posts to the main looper, so worker threads can call it from their finally blocks.
     */
    private void hideProgressBar(ProgressBar progressBar) {
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> {
                progressBar.setVisibility(View.GONE);
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Must be called before the view is created when the no-argument constructor was used, because
     * init reads the book straight away.
     */
    public void setBook(Book book) {
        this.book = book;
    }

    /**
     * Delivered on the main thread. It picks the editor by comment type: reviews open
     * ReviewEditorActivity with the comment id as reviewId, quotes open a QuoteDialog, and
     * anything else opens this package's CommentDialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenEditorCommentEvent event) {
        Comment comment = event.getComment();
        // The constant is on the left of equals, so a comment with a null type falls through to
        // the plain CommentDialog branch.
        if (CommentType.review.equals(comment.getType())) {
            //NAVIGATE TO REVIEW EDITOR
            try {
                Bundle params = new Bundle();
                params.putString("reviewId", comment.getId());
                params.putString("bookId", book.getId());
                params.putString("bookName", book.getName());

                Intent intentReview = new Intent(activity, ReviewEditorActivity.class);
                intentReview.putExtras(params);
                activity.startActivity(intentReview);
            } catch (Exception ex) {
                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            }
        } else if (CommentType.quote.equals(comment.getType())) {
            QuoteDialog quoteDialog = new QuoteDialog(activity, book, event.getComment());
            quoteDialog.setCancelable(false);
            // The cast requires the activity to be a FragmentActivity, and it sits outside any try
            // block. The dialog is non-cancelable, so it closes only through its own controls.
            quoteDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "quoteEditDialog");
        } else {
            CommentDialog commentDialog = new CommentDialog(activity, book, event.getComment());
            commentDialog.setCancelable(false);
            commentDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "commentEditDialog");
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
