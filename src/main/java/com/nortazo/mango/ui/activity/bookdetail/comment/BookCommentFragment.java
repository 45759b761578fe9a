/*
 * Drives the comments tab through fragment callbacks and shared fields. onResume either fetches
 * (when the cached first-page key exists) or reloads, which drops that key and empties the list
 * first. fetchDataList refreshes the count and, only with an empty list, loads page one from cache
 * or the comment service on a worker thread; scrolling to the end pages on through loadMore, with
 * page and lastDocument as cursor. Rows reach dataList only through showRows on the UI thread,
 * which skips duplicates. Closing the comment dialog, a delete event for this book or a tap on the
 * new-comments mark reloads; an edit event opens the matching editor.
 */
package com.nortazo.mango.ui.activity.bookdetail.comment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.nortazo.mango.LoginActivity;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.Comment;
import com.nortazo.mango.model.CommentType;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.PublicAccessEnum;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.event.OnDeleteCommentEvent;
import com.nortazo.mango.model.event.OnOpenEditorCommentEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.RealtimeServiceFactory;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.activity.bookdetail.comment.listview.CommentAdapter;
import com.nortazo.mango.ui.activity.review.ReviewEditorActivity;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.NumberUtils;
import com.nortazo.mango.utils.ViewStateUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Comments tab of the book detail screen: the count, the public comments page by page (first page
 * cached for an hour, as in the comment sheet), a button to write one and a link to the full
 * comment screen with filters and reviews.
 */
public class BookCommentFragment extends Fragment implements CommentDialogDismissListener {

    /**
     * activity comes from getActivity in onCreateView; book from the constructor or, after
     * re-creation, from the saved state.
     */
    private Activity activity;
    private Book book;

    private RecyclerView recyclerView;
    private CommentAdapter recyclerViewAdapter;
    private TextView txtNoData;
    private TextView txtNumOfComments;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private TextView txtNewComments;
    /**
     * Kept so onDestroyView can detach the realtime listener; newCommentRef is only known after
     * the first data callback.
     */
    private ValueEventListener newCommentListener;
    private DatabaseReference newCommentRef;
    /**
     * Id of the newest comment last seen from the realtime database, the value markNewestRead
     * stores; empty when the node has no id.
     */
    private String newestCommentId;

    /**
     * Shared with the adapter by reference; changed only on the UI thread.
     */
    private final List<Comment> dataList = new ArrayList<>();
    /**
     * page is set back to 1 by fetchDataList and advanced by loadMore; lastDocument is the cursor
     * after the last row read from the service, set back to null by reload.
     */
    private int page = 1;
    private DocumentSnapshot lastDocument = null;
    /**
     * Keeps loadMore to one request at a time; set in the scroll callback and cleared through
     * runOnUiThread, both on the UI thread.
     */
    private boolean loadingMore = false;

    public BookCommentFragment() {
    }

    public BookCommentFragment(Book book) {
        this.book = book;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_book_comment, container, false);
        // A saved book replaces the one given to the constructor.
        Optional<Book> bookOptional = ViewStateUtils.restoreBook(savedInstanceState);
        if (bookOptional.isPresent()) {
            book = bookOptional.get();
        }
        activity = getActivity();
        init(root);
        return root;
    }

    private void init(View root) {
        txtNoData = root.findViewById(R.id.txtNoData);
        txtNumOfComments = root.findViewById(R.id.txtNumOfComments);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);

        recyclerView = root.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new NoCrashGridLayoutManager(activity, 1));
        recyclerViewAdapter = new CommentAdapter(activity, dataList, book);
        recyclerView.setAdapter(recyclerViewAdapter);
        // Loads more when a scroll settles where the list cannot move further down and some rows
        // exist; an empty list is left to fetchDataList.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!recyclerView.canScrollVertically(1) && !dataList.isEmpty()) {
                    loadMore();
                }
            }
        });

        ((LinearLayout) root.findViewById(R.id.layoutMaximize)).setOnClickListener(v -> {
            AlphaAnimationUtils.start(v);
            openCommentScreen();
        });
        ((FloatingActionButton) root.findViewById(R.id.btnAddComment)).setOnClickListener(v -> {
            AlphaAnimationUtils.start(v);
            addComment();
        });
        txtNewComments = root.findViewById(R.id.txtNewComments);
        // The newest id is stored as read before reloading, so the mark does not come back for the
        // same comment.
        txtNewComments.setOnClickListener(v -> {
            txtNewComments.setVisibility(View.GONE);
            markNewestRead();
            reload();
        });
        // The realtime watch is set up only when the setting is on at view creation.
        if (ConfigCacheService.getSettingEnableRealtimeComment()) {
            listenNewComments();
        }
    }

    /**
     * The newest comment of the book, as copied to the realtime database, shows the "new comments"
     * mark while it differs from the one last read (REALTIME_COMMENT_READ_<bookId>). The first one
     * seen and the user's own count as read.
     */
    private void listenNewComments() {
        newCommentListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The reference is captured from the snapshot so it can be detached later; if the
                // view is already gone, the listener removes itself and ignores the data.
                newCommentRef = snapshot.getRef();
                if (getView() == null) {
                    newCommentRef.removeEventListener(this);
                    return;
                }
                Object id = snapshot.child("id").getValue();
                newestCommentId = id != null ? id.toString() : "";
                User user = UserService.getInstance().getCurrentUser();
                String read = new StateRepository(MyApplication.getAppContext().getApplicationContext())
                        .getValueById("REALTIME_COMMENT_READ_" + book.getId());
                // With nothing stored yet (first sight) or when the newest comment's user id
                // equals the current user's, the id is stored as read and no mark shows. Otherwise
                // the mark shows when the stored id differs, e.g. stored c1 and newest c2. The
                // mark is never hidden in this callback.
                if (read == null || (user != null && user.getId().equals(snapshot.child("user/id").getValue()))) {
                    markNewestRead();
                } else if (!read.equals(newestCommentId)) {
                    txtNewComments.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };
        // Asks the realtime service to watch this book's newest comment with the listener above.
        RealtimeServiceFactory.pickService().receiveNewComment(book.getId(), newCommentListener);
    }

    private void markNewestRead() {
        new StateRepository(MyApplication.getAppContext().getApplicationContext())
                .save(new RealmState("REALTIME_COMMENT_READ_" + book.getId(), newestCommentId));
    }

    private void openCommentScreen() {
        try {
            // The whole book is stored as JSON under LAST_BOOK_NAVIGATE before the full screen
            // opens, since its extras carry only the id and name.
            new StateRepository(MyApplication.getAppContext().getApplicationContext())
                    .save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));
            Bundle bundle = new Bundle();
            bundle.putString("bookId", book.getId());
            bundle.putString("bookName", book.getName());
            Intent intent = new Intent(activity, BookCommentActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void addComment() {
        // Without a signed-in user, a sign-in toast is posted and the login screen opens instead
        // of the dialog.
        if (UserService.getInstance().getCurrentUser() == null) {
            try {
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtras(new Bundle());
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
            return;
        }
        // The dialog is handed this fragment, which implements CommentDialogDismissListener, and
        // made non-cancelable, so a back press or outside tap does not close it.
        CommentDialog commentDialog = new CommentDialog(activity, book);
        commentDialog.setFragment(this);
        commentDialog.setCancelable(false);
        commentDialog.show(getChildFragmentManager(), "commentDialog");
    }

    @Override
    public void onResume() {
        super.onResume();
        // A comment of this book added, edited or deleted elsewhere clears the cached first page
        // (MyApplication), so the list is read again.
        if (new StateRepository(MyApplication.getAppContext().getApplicationContext()).isExists("LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_" + book.getId())) {
            fetchDataList();
        } else {
            reload();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null when realtime comments are off or no data has arrived yet.
        if (newCommentRef != null) {
            newCommentRef.removeEventListener(newCommentListener);
        }
    }

    /**
     * Loads the first page only while the list is empty; the count is refreshed every time.
     */
    private void fetchDataList() {
        // The count is refreshed even when the list already has rows and nothing else is loaded.
        calcBookComments();
        if (!dataList.isEmpty()) {
            return;
        }
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                page = 1;
                String cacheKey = "LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_" + book.getId();
                // A null from the cache, for this key and the one-hour limit, leads to a fresh
                // read of page one, whose rows are cached again. A cache hit leaves lastDocument
                // unset, so the next loadMore pages without a cursor.
                Page<Comment> result = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const._1_HOUR, new TypeToken<List<Comment>>() {
                });
                if (result == null) {
                    result = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                            .searchComment(book.getId(), null, PublicAccessEnum.public_mode, null, page, Const.PAGE_SIZE_10, null);
                    if (!result.getRows().isEmpty()) {
                        lastDocument = result.getLast();
                    }
                    BookCacheService.getInstance().saveCacheData(activity, cacheKey, result.getRows());
                }
                List<Comment> rows = result.getRows();
                // Rows are added on the UI thread as the first page, which also decides the
                // no-data text.
                activity.runOnUiThread(() -> showRows(rows, true));
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            } finally {
                // Hidden in finally, so the spinner goes away after a failure too.
                activity.runOnUiThread(() -> progressSearchResult.setVisibility(View.GONE));
            }
        }).start();
    }

    private void loadMore() {
        // Scroll callbacks that arrive while a request runs are dropped.
        if (loadingMore) {
            return;
        }
        loadingMore = true;
        progressLoadMore.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                Page<Comment> result = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                        .searchComment(book.getId(), null, PublicAccessEnum.public_mode, null, ++page, Const.PAGE_SIZE_10, lastDocument);
                if (!result.getRows().isEmpty()) {
                    lastDocument = result.getLast();
                }
                List<Comment> rows = result.getRows();
                activity.runOnUiThread(() -> showRows(rows, false));
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            } finally {
                activity.runOnUiThread(() -> {
                    // Cleared on the UI thread in finally, so a failed request does not block
                    // further loads.
                    loadingMore = false;
                    progressLoadMore.setVisibility(View.GONE);
                });
            }
        }).start();
    }

    private void showRows(List<Comment> rows, boolean firstPage) {
        for (Comment comment : rows) {
            // Duplicates are skipped by Comment equality, so overlapping pages or a repeated fetch
            // add nothing twice.
            if (!dataList.contains(comment)) {
                dataList.add(comment);
            }
        }
        recyclerViewAdapter.notifyDataSetChanged();
        if (firstPage) {
            // The no-data text follows only first-page results; an empty later page leaves it
            // unchanged.
            txtNoData.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same two-day count cache as the comment sheet (BOOK_REVIEW_COUNT_<bookId>).
     */
    private void calcBookComments() {
        new Thread(() -> {
            try {
                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                String key = "BOOK_REVIEW_COUNT_" + book.getId();
                long total;
                // The stored count is used while younger than Const.TWO_DAY; otherwise the service
                // count is fetched and saved. A stored value that is not a number throws in
                // parseLong, and the label then stays as it was.
                if (stateRepository.isExistsWithExpiration(key, Const.TWO_DAY)) {
                    total = Long.parseLong(stateRepository.getValueById(key));
                } else {
                    total = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).countOfBookComments(book.getId());
                    stateRepository.save(new RealmState(key, String.valueOf(total)));
                }
                // The label resource is a format string whose placeholder takes the count
                // formatted by NumberUtils.formatViewCount.
                new Handler(Looper.getMainLooper()).post(() -> {
                    String label = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_comment_num_of_comments");
                    txtNumOfComments.setText(String.format(label, NumberUtils.formatViewCount(total)));
                });
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        }).start();
    }

    /**
     * Empties the list so the next fetch reads the first page again, past the cache.
     */
    private void reload() {
        try {
            // Deleting the cache key makes the following fetch read the service, clearing the list
            // lets fetchDataList pass its empty-list check, and clearing the recycled pool stops
            // old holders from being reused.
            new StateRepository(MyApplication.getAppContext().getApplicationContext())
                    .delete("LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_" + book.getId());
            dataList.clear();
            lastDocument = null;
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            fetchDataList();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onCommentDialogDissmiss() {
        // Reloads whenever the dialog closes, whether or not a comment was sent.
        reload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteCommentEvent event) {
        // Only deletes of this book's comments reload the list.
        if (book.getId().equals(event.getBookId())) {
            reload();
        }
    }

    /**
     * Reviews open the review editor, quotes the quote dialog and other comments the comment
     * dialog, as on the full comment screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenEditorCommentEvent event) {
        try {
            Comment comment = event.getComment();
            // CommentType.review.equals is false for a null type, so a comment without a type
            // opens the comment dialog.
            if (CommentType.review.equals(comment.getType())) {
                Bundle bundle = new Bundle();
                bundle.putString("reviewId", comment.getId());
                bundle.putString("bookId", book.getId());
                bundle.putString("bookName", book.getName());
                Intent intent = new Intent(activity, ReviewEditorActivity.class);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            } else if (CommentType.quote.equals(comment.getType())) {
                QuoteDialog quoteDialog = new QuoteDialog(activity, book, comment);
                quoteDialog.setFragment(this);
                quoteDialog.setCancelable(false);
                quoteDialog.show(getChildFragmentManager(), "quoteEditDialog");
            } else {
                CommentDialog commentDialog = new CommentDialog(activity, book, comment);
                commentDialog.setFragment(this);
                commentDialog.setCancelable(false);
                commentDialog.show(getChildFragmentManager(), "commentEditDialog");
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Event subscriptions are live only between onStart and onStop.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the book for onCreateView to restore after re-creation.
        ViewStateUtils.saveBook(outState, book);
    }
}
