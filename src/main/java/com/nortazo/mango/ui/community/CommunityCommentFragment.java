/*
 * One comment tab in one of three modes: public comments, the signed-in user's comments, or the
 * user's bookmarked comments. onResume loads the first page when the list is empty, and reaching
 * the bottom while idle loads the next page. loadPage runs on a plain thread: it tries the cache
 * for a first page, otherwise calls search, and merges the rows into dataList on the UI thread.
 * Paging state lives in page, lastDocument and loading, and a first-page load resets the first
 * two. While started, the fragment listens on EventBus for its filter button, for changes that
 * affect its mode and for logout. It answers each by clearing its cache and list and loading
 * again.
 */
package com.nortazo.mango.ui.community;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.Const;
import com.nortazo.mango.LoginActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Comment;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.PublicAccessEnum;
import com.nortazo.mango.model.SearchSortType;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.UserBookmarkComment;
import com.nortazo.mango.model.event.OnAddBookmarkCommentEvent;
import com.nortazo.mango.model.event.OnCleanAllCommunityEvent;
import com.nortazo.mango.model.event.OnCleanMyselfCommunityEvent;
import com.nortazo.mango.model.event.OnDeleteBookmarkCommentEvent;
import com.nortazo.mango.model.event.OnLogoutSuccessEvent;
import com.nortazo.mango.model.event.OnScrollAtEndEvent;
import com.nortazo.mango.model.event.OnShowCommentTypeFilterEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.CommentCacheKey;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.community.listview.CommentAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One comment tab of the community screen: everyone's public comments, the signed-in user's own
 * comments, or the comments the user bookmarked. Pages of ten load at the bottom; the first page
 * is cached for an hour under the CommentCacheKey keys the app clears when comments change.
 */
public class CommunityCommentFragment extends Fragment implements DialogInterface.OnDismissListener, CommentFilterDismissListener {

    /**
     * The mode picks which query search runs, which cache key buildCacheKey returns and which
     * prefix clearAndRefetch deletes.
     */
    public enum Mode {
        ALL,
        MINE,
        BOOKMARK
    }

    /**
     * This is the tab's position in CommunityActivity's pager. Only an
     * OnShowCommentTypeFilterEvent with this position opens this tab's filter.
     */
    private int tabPosition;
    private Mode mode = Mode.ALL;

    private Activity activity;
    private RecyclerView recyclerView;
    private CommentAdapter recyclerViewAdapter;
    private TextView txtNoData;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private FloatingActionButton btnMoveToTop;

    /**
     * The list is owned here and shared by reference with CommentAdapter. It is changed only on
     * the UI thread, and each change is followed by notifyDataSetChanged.
     */
    private final List<Comment> dataList = new ArrayList<>();
    /**
     * page counts the pages fetched for the current query. lastDocument is the document the
     * previous page ended on, passed to the service as the cursor for the next page.
     */
    private int page = 1;
    private DocumentSnapshot lastDocument = null;
    /**
     * True while a load runs, so the scroll listener does not start a second one. It is cleared on
     * the UI thread from loadPage's finally block.
     */
    private boolean loading = false;

    /**
     * If the system recreates the fragment it uses this constructor, which leaves tabPosition at 0
     * and mode at ALL.
     */
    public CommunityCommentFragment() {
    }

    public CommunityCommentFragment(int tabPosition, Mode mode) {
        this.tabPosition = tabPosition;
        this.mode = mode;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_community_comment, container, false);
        activity = getActivity();
        txtNoData = root.findViewById(R.id.txtNoData);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);
        btnMoveToTop = root.findViewById(R.id.btnMoveToTop);

        recyclerView = root.findViewById(R.id.recyclerView);
        // One span makes a single-column list. NoCrashGridLayoutManager tolerates dataList
        // changing before the adapter is notified.
        recyclerView.setLayoutManager(new NoCrashGridLayoutManager(activity, 1));
        recyclerViewAdapter = new CommentAdapter(activity, dataList, true);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // This runs on every scroll-state change. It loads more only when idle, at the
                // bottom and with rows already shown, so an empty list is left to the first-page
                // load.
                if (!loading && !recyclerView.canScrollVertically(1) && !dataList.isEmpty()) {
                    loadPage(false);
                }
                // The event is posted on every state change. Every started comment tab receives it
                // and updates its own back-to-top button.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });
        btnMoveToTop.setOnClickListener(v -> recyclerView.scrollToPosition(0));

        FloatingActionButton btnAddComment = root.findViewById(R.id.btnAddComment);
        btnAddComment.setVisibility(Mode.BOOKMARK == mode ? View.GONE : View.VISIBLE);
        btnAddComment.setOnClickListener(v -> addComment());
        return root;
    }

    private void addComment() {
        // A signed-out user gets a toast and the login screen instead of the comment dialog.
        if (UserService.getInstance().getCurrentUser() == null) {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtras(new Bundle());
            activity.startActivity(intent);
            return;
        }
        CommentDialog commentDialog = new CommentDialog(activity, this);
        commentDialog.setCancelable(false);
        commentDialog.show(getChildFragmentManager(), "commentDialog");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only an empty list triggers a load, so returning to the tab keeps the rows already
        // shown.
        if (dataList.isEmpty()) {
            loadPage(true);
        }
    }

    /**
     * firstPage restarts from the first page (cached); otherwise the next page after the cursor.
     */
    private void loadPage(boolean firstPage) {
        // A first page uses the central spinner, and later pages use the bottom one.
        ProgressBar progress = firstPage ? progressSearchResult : progressLoadMore;
        progress.setVisibility(View.VISIBLE);
        loading = true;
        new Thread(() -> {
            try {
                User user = UserService.getInstance().getCurrentUser();
                List<Comment> rows;
                // MINE and BOOKMARK need a user. When signed out they yield an empty list without
                // making any request.
                if (Mode.ALL != mode && user == null) {
                    rows = new ArrayList<>();
                } else {
                    // The filter is read from CommentFilterDialog's static fields when the load
                    // starts, so a change applies from the next load on.
                    boolean sortDesc = SearchSortType.BY_TIME_DESC == CommentFilterDialog.searchSortType;
                    String type = CommentFilterDialog.searchType.getTypeAsString();
                    String cacheKey = buildCacheKey(user, type, sortDesc);
                    Page<Comment> result = null;
                    // A first page resets the page number and the cursor, then tries the cache
                    // under the key built above. Later pages never read the cache.
                    if (firstPage) {
                        page = 1;
                        lastDocument = null;
                        result = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const._1_HOUR, new TypeToken<List<Comment>>() {
                        });
                    } else {
                        // page is incremented before the request. For example, after the first
                        // page (1) the next load asks for page 2 with the stored cursor.
                        page++;
                    }
                    // This branch is reached on a cache miss, and for every later page.
                    if (result == null) {
                        result = search(user, type, sortDesc);
                        // An empty result leaves the cursor where it was.
                        if (!result.getRows().isEmpty()) {
                            lastDocument = result.getLast();
                        }
                        // Only first pages fetched from the service are written to the cache.
                        if (firstPage) {
                            BookCacheService.getInstance().saveCacheData(activity, cacheKey, result.getRows());
                        }
                    }
                    rows = result.getRows();
                }
                List<Comment> finalRows = rows;
                activity.runOnUiThread(() -> {
                    for (Comment comment : finalRows) {
                        // Rows already present are skipped, so a repeated or overlapping page adds
                        // no duplicates. What counts as a duplicate depends on Comment's equals.
                        if (!dataList.contains(comment)) {
                            dataList.add(comment);
                        }
                    }
                    recyclerViewAdapter.notifyDataSetChanged();
                    if (firstPage) {
                        // The no-data text is updated only for first pages, so a later empty page
                        // leaves it as it was.
                        txtNoData.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                // On failure the list keeps what it had, and the no-data text shows only if
                // nothing is loaded.
                activity.runOnUiThread(() -> txtNoData.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE));
            } finally {
                // This is queued after the row update, so loading turns false only once the new
                // rows are in dataList. The next scroll can then fetch the following page.
                activity.runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    loading = false;
                });
            }
        }).start();
    }

    /**
     * The ALL and MINE keys include the comment type and the sort direction. The BOOKMARK key
     * depends only on the user id, matching a bookmark search that ignores both.
     */
    private String buildCacheKey(User user, String type, boolean sortDesc) {
        switch (mode) {
            case MINE:
                return CommentCacheKey.getInstance().buildSearchCommentPrivateKey(type, null, null, user.getId(), sortDesc, null);
            case BOOKMARK:
                return CommentCacheKey.getInstance().buildSearchBookmarkCommentPrivateKey(user.getId(), null, true, null);
            default:
                return CommentCacheKey.getInstance().buildSearchCommentPublicKey(type, null, PublicAccessEnum.public_mode, null, sortDesc, null);
        }
    }

    /**
     * Bookmarks are listed newest first and resolved to their comments in bookmark order.
     */
    private Page<Comment> search(User user, String type, boolean sortDesc) throws Exception {
        // Every mode queries the TAMARIND_FIREBASE provider.
        INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        switch (mode) {
            case MINE:
                return service.searchComment(null, user.getId(), null, type, sortDesc, page, Const.PAGE_SIZE_10, lastDocument);
            case BOOKMARK: {
                // Bookmarks take two steps: fetch a page of bookmark records, then make one lookup
                // for the comments they point to.
                Page<UserBookmarkComment> bookmarks = service.searchBookmarkComment(user.getId(), null, true, page, Const.PAGE_SIZE_10, lastDocument);
                List<String> ids = new ArrayList<>();
                for (UserBookmarkComment bookmark : bookmarks.getRows()) {
                    ids.add(bookmark.getCommentId());
                }
                // A bookmark whose comment is not returned by the lookup is dropped, so a page can
                // hold fewer than ten rows.
                Map<String, Comment> byId = new HashMap<>();
                for (Comment comment : service.getComment(ids)) {
                    byId.put(comment.getId(), comment);
                }
                List<Comment> comments = new ArrayList<>();
                for (String id : ids) {
                    if (byId.containsKey(id)) {
                        comments.add(byId.get(id));
                    }
                }
                Page<Comment> result = new Page<>(page, Const.PAGE_SIZE_10);
                result.setRows(comments);
                // The cursor comes from the bookmark page, so the next request continues after the
                // last bookmark, not the last comment.
                result.setLast(bookmarks.getLast());
                return result;
            }
            default:
                return service.searchComment(null, null, PublicAccessEnum.public_mode, type, sortDesc, page, Const.PAGE_SIZE_10, lastDocument);
        }
    }

    /**
     * Drops this tab's cached first pages, empties the list and loads again when visible.
     */
    private void clearAndRefetch() {
        try {
            // deleteBeginsWith removes every stored entry whose key starts with this mode's
            // prefix, not just one key.
            String cachePrefix = Mode.MINE == mode ? "LAST_COMMENT_DATA_MYSELF"
                    : Mode.BOOKMARK == mode ? "LAST_COMMENT_DATA_BOOKMARK" : "LAST_COMMENT_DATA_PUBLIC";
            new StateRepository(MyApplication.getAppContext().getApplicationContext()).deleteBeginsWith(cachePrefix);
            dataList.clear();
            lastDocument = null;
            // Clearing the recycled view pool discards row views still bound to the old data.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            // A tab that is not resumed reloads in onResume instead, because its list is now
            // empty.
            if (isResumed()) {
                loadPage(true);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onFilterApply() {
        clearAndRefetch();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // This reloads only if the list is still empty when a dialog closes, for example when the
        // tab showed no rows before the dialog opened.
        if (dataList.isEmpty() && isResumed()) {
            loadPage(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnShowCommentTypeFilterEvent event) {
        // Every comment tab receives this event, and only the one at the pager position the
        // activity sent responds.
        if (event.getTabPosition() != tabPosition) {
            return;
        }
        // The bookmark tab has no filter and shows a warning toast instead.
        if (Mode.BOOKMARK == mode) {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_not_support", CuteToast.WARN));
            return;
        }
        // Passing false hides the owner choice, so applying the filter keeps searchOwnerType as it
        // was.
        CommentFilterDialog dialog = new CommentFilterDialog(activity, this, false);
        dialog.show(getChildFragmentManager(), "commentFilterDialog");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCleanAllCommunityEvent event) {
        // Each change event reloads only the tab whose data it affects: public comments here, own
        // comments below, and bookmarks on add and on delete.
        if (Mode.ALL == mode) {
            clearAndRefetch();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCleanMyselfCommunityEvent event) {
        if (Mode.MINE == mode) {
            clearAndRefetch();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddBookmarkCommentEvent event) {
        if (Mode.BOOKMARK == mode) {
            clearAndRefetch();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBookmarkCommentEvent event) {
        if (Mode.BOOKMARK == mode) {
            clearAndRefetch();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        // After logout, the MINE and BOOKMARK tabs clear and reload, which loadPage turns into an
        // empty list because there is no user.
        if (Mode.ALL != mode) {
            clearAndRefetch();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        // The back-to-top button shows whenever the list can still scroll up, that is, whenever it
        // is not at the top.
        btnMoveToTop.setVisibility(recyclerView.canScrollVertically(-1) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment is registered only while started, so change events posted while the tab is
        // stopped are not seen here.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }
}
