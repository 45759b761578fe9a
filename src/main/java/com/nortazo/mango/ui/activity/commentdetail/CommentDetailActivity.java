/*
 * Shows one comment with its author, its book card, like and bookmark actions, and the replies
 * beneath it. onCreate takes a commentId from the intent extras and reads the comment object
 * itself from the shared StateRepository entry LAST_COMMENT_NAVIGATE, and init binds every view
 * and renders from that copy. onResume, after a 500 ms delay, and the new, update and delete
 * comment events call getCommentDetail. That method loads the comment on a worker thread, copies
 * its statistic into the shown comment, swaps in sorted replies, then posts to the main looper to
 * rebuild the list and refresh the counts. Like and bookmark state are read on worker threads, and
 * their click listeners are bound afterwards on the main looper. The event bus subscription lasts
 * from onStart to onStop.
 */
package com.nortazo.mango.ui.activity.commentdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.mango.Const;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.LoginActivity;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyAlertDialog;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.BookStatistic;
import com.nortazo.mango.model.Comment;
import com.nortazo.mango.model.CommentType;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.dynamiclinks.PathEnum;
import com.nortazo.mango.model.event.OnAddBookmarkCommentLogEvent;
import com.nortazo.mango.model.event.OnAddCommentStarEvent;
import com.nortazo.mango.model.event.OnAddFavouriteCommentEvent;
import com.nortazo.mango.model.event.OnAddFavouriteCommentLogEvent;
import com.nortazo.mango.model.event.OnDeleteCommentEvent;
import com.nortazo.mango.model.event.OnDeleteFavouriteCommentEvent;
import com.nortazo.mango.model.event.OnNewCommentEvent;
import com.nortazo.mango.model.event.OnOpenEditorCommentEvent;
import com.nortazo.mango.model.event.OnOpenQuoteEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.model.event.OnUpdateCommentEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.CommentBookmarkService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.OpenBookService;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.service.UserCacheService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.mango.ui.activity.commentdetail.listview.ChildCommentAdapter;
import com.nortazo.mango.ui.activity.review.ReviewActivity;
import com.nortazo.mango.ui.activity.review.ReviewEditorActivity;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.community.listview.CommentAdapter;
import com.nortazo.mango.ui.userdetailpublic.PublicUserDetailHelper;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.HtmlUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.NumberUtils;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.rejowan.cutetoast.CuteToast;
import com.webtoonscorp.android.readmore.ReadMoreTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fields comment, dataList and recyclerViewAdapter are shared between the main thread and the
 * worker threads started by getCommentDetail, checkAddLike and checkAddBookmark. After onCreate
 * only the statistic of comment changes; its text, type, user and extras stay as read from the
 * navigation cache.
 */
public class CommentDetailActivity extends NoInternetBarActivity {
    /**
     * Message codes that the bookmark confirmation dialog sends to its Handler.
     * ConfirmDeletedBookmarkItem acts only on CONFIRM; CANCEL reaches it but matches no branch.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;
    /**
     * Always this activity, set in onCreate before init. Inner classes and lambdas reach it as
     * CommentDetailActivity.this.activity when a method parameter of the same name shadows it.
     */
    private Activity activity;

    /**
     * Parent comment on screen. It is assigned only when the intent extras contain commentId, and
     * init and most helpers read it without further checks.
     */
    private Comment comment;
    /**
     * Id used both to build the COMMENT_DATA_ cache key and to fetch the comment from the provider
     * in getCommentDetail.
     */
    private String commentId;
    private AlertDialog progressDialog;
    private RecyclerView recyclerView;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private FloatingActionButton btnClose;

    /**
     * Replies to the parent comment. It starts empty, and sortChildComments replaces the whole
     * list object rather than filling it, so the adapter must be rebuilt to see the new list.
     */
    private List<Comment> dataList = new ArrayList<Comment>();
    /**
     * Recreated by every initDataList call, so any reference held elsewhere to an older adapter
     * goes stale.
     */
    private ChildCommentAdapter recyclerViewAdapter;
    private BookRelatedViewModel viewModel;
    // translate lang
    private TextView txtMainTitle;
    private FloatingActionButton btnShare;

    // comment target UI
    public TextView txtUserName;
    public TextView txtTitle;
    public TextView txtAuthor;
    public ImageView imgUserAvatar;
    public ImageView imgCover;
    public LinearLayout layoutAction;

    public ReadMoreTextView txtContent;
    public ImageView imageUserVip;

    public TextView txtTime;

    public TextView txtReviewNote;
    public TextView txtQuoteNote;

    public TextView txtContentReview;

    public RelativeLayout layoutQuote;
    public ReadMoreTextView txtQuoteContent;
    public TextView txtQuoteBookName;
    public TextView txtQuoteAuthorName;

    public LinearLayout layoutAddLike;
    public TextView txtNumOfLiked;
    public LinearLayout layoutAddBookmark;
    public ImageButton imageBookmark;
    public TextView txtNumOfComments;
    private FloatingActionButton btnAddComment;
    public LinearLayout layoutOpenQuote;

    public LinearLayout layoutBookCardView;
    public LinearLayout layoutBook;

    public LinearLayout layoutQuoteContent;

    public LikeButton btnLike;
    public String lastCacheCoverUrl = null;
    private View root;
    private Gson gson = new Gson();

    /**
     * Order matters here: the layout must be set and comment loaded before init, because init
     * finds views by id and renders comment straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is hidden, so btnClose is the way back to the previous screen.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_comment_detail);
        this.activity = this;

        Bundle extras = getIntent().getExtras();
        // The id comes from the intent, but the comment body comes from the shared repository
        // entry LAST_COMMENT_NAVIGATE, so whoever starts this screen has to save that entry first.
        // The stored comment's id is not compared with commentId.
        if (extras.containsKey("commentId")) {
            commentId = extras.getString("commentId");
            comment = JsonUtils.jsonToObject(new StateRepository(MyApplication.getAppContext().getApplicationContext()).getValueById("LAST_COMMENT_NAVIGATE"), new TypeToken<Comment>() {
            });
        }
        // init runs even when commentId was absent, in which case comment stays null.
        init(activity);
    }

    /**
     * Must run after init, since it uses recyclerViewAdapter and progressSearchResult. With
     * loadCache true, a cached copy younger than the two-minute constant is used; with false the
     * provider is always asked. Nothing on screen changes when both sources come up empty, apart
     * from the progress bar being hidden.
     */
    private void getCommentDetail(final String commentId, boolean loadCache) {
        try {
            // Clearing and notifying first empties the visible replies while loading.
            // showResult(false) then hides the section, because the list is now empty.
            dataList.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            showResult(false);
            // Hidden again either by the finally block on the worker thread or by the posted
            // success runnable, whichever runs.
            progressSearchResult.setVisibility(View.VISIBLE);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        // For commentId "c42" the key is "COMMENT_DATA_c42", so each comment has
                        // its own cache slot.
                        String keyCache = "COMMENT_DATA_" + commentId;
                        Comment targetComment = null;
                        // Cached data is read only when the caller allows it and the entry is
                        // still inside the expiration window; a stale or missing entry falls
                        // through to a network fetch.
                        if (loadCache && stateRepository.isExistsWithExpiration(keyCache, Const._2_MINUTES)) {
                            targetComment = JsonUtils.jsonToObject(stateRepository.getValueById(keyCache), new TypeToken<Comment>() {
                            });
                        } else {
                            // Asks the provider for a single id and uses the first result. An
                            // empty or null list leaves targetComment null, and the UI is not
                            // updated.
                            List<Comment> results = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getComment(Arrays.asList(commentId));
                            if (!CollectionUtils.isEmpty(results)) {
                                targetComment = results.get(0);
                                // save to cached
                                stateRepository.save(new RealmState(keyCache, JsonUtils.objectToJson(targetComment)));
                            }
                        }

                        if (targetComment != null) {
                            // update latest statistic data
                            mergeCommentStats(targetComment);
                            sortChildComments(targetComment);

                            // View changes must happen on the main thread, so everything that
                            // touches widgets after the load is queued on the main looper.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        hideProgressBar(progressSearchResult);
                                        // A new adapter is built around the replaced dataList, and
                                        // showResult then feeds it the list, shows the section and
                                        // clears recycled views.
                                        initDataList(activity);
                                        showResult(false);
                                        // Re-reads the like flag and the bookmark state, and
                                        // redraws the reply and like counts from the freshly
                                        // merged statistic.
                                        checkAction(activity);
                                    } catch (Exception e) {
                                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        // Runs on success, failure and a null result alike, so the spinner never
                        // stays visible. On success it overlaps harmlessly with the hide already
                        // posted.
                        hideProgressBar(progressSearchResult);
                    }
                }
            });

            t.start();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Only the statistic is taken from the fresh load; every other field of the shown comment
     * keeps its onCreate value. A null statistic in the fresh copy replaces the old one, and the
     * counts then show "0".
     */
    private void mergeCommentStats(Comment latestComment) {
        try {
            comment.setStatistic(latestComment.getStatistic());
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void sortChildComments(Comment comment1) {
        try {
            // userComments is a map of replies; a null map yields an empty list, which later hides
            // the reply section in showResult.
            List<Comment> refComment = comment1.getUserComments() == null ? new ArrayList<>() : new ArrayList<>(comment1.getUserComments().values());

            // The sorted list is whatever mapCommentUser returns, not the copy built on the
            // previous statement.
            refComment = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).mapCommentUser(refComment);
            // dataList is replaced by a new list object rather than filled in place. Any adapter
            // built on the old list keeps the old reference, so the caller has to run initDataList
            // afterwards to show the new children.
            // userComments is a map, so its values come in no defined order; sorting by getTime
            // puts the oldest reply first. dataList is assigned after sorting, so if a time is
            // null and compareTo throws, dataList is not replaced.
            Collections.sort(refComment, new Comparator<Comment>() {
                @Override
                public int compare(Comment comment, Comment t1) {
                    // Ascending by getTime: replies timed 300, 100 and 200 come out as 100, 200,
                    // 300.
                    return comment.getTime().compareTo(t1.getTime());
                }
            });
            dataList = refComment;
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Binds every view field before any render method runs. initDataList has to come before
     * showResult, because showResult calls into the adapter whenever dataList is non-empty.
     */
    private void init(Activity activity) {
        loadAds(activity);

        // user header
        imgUserAvatar = (ImageView) activity.findViewById(R.id.imgUserAvatar);
        txtUserName = (TextView) activity.findViewById(R.id.txtUserName);
        imageUserVip = (ImageView) activity.findViewById(R.id.imageUserVip);

        txtReviewNote = (TextView) activity.findViewById(R.id.txtReviewNote);
        txtQuoteNote = (TextView) activity.findViewById(R.id.txtQuoteNote);

        // content
        txtContent = (ReadMoreTextView) activity.findViewById(R.id.txtContent);

        // quotes
        layoutQuote = (RelativeLayout) activity.findViewById(R.id.layoutQuote);
        layoutQuoteContent = (LinearLayout) activity.findViewById(R.id.layoutQuoteContent);
        txtQuoteContent = (ReadMoreTextView) activity.findViewById(R.id.txtQuoteContent);
        txtQuoteBookName = (TextView) activity.findViewById(R.id.txtQuoteBookName);
        txtQuoteAuthorName = (TextView) activity.findViewById(R.id.txtQuoteAuthorName);

        txtContentReview = (TextView) activity.findViewById(R.id.txtContentReview);


        // footer
        txtTime = (TextView) activity.findViewById(R.id.txtTime);
        layoutOpenQuote = (LinearLayout) activity.findViewById(R.id.layoutOpenQuote);

        // child comment section
        layoutSearchResult = (LinearLayout) activity.findViewById(R.id.layoutSearchResult);
        progressSearchResult = (ProgressBar) activity.findViewById(R.id.progressSearchResult);
        txtNoData = (TextView) activity.findViewById(R.id.txtNoData);
        btnAddComment = (FloatingActionButton) activity.findViewById(R.id.btnAddComment);
        // book
        layoutBook = (LinearLayout) activity.findViewById(R.id.layoutBook);
        layoutBookCardView = (LinearLayout) activity.findViewById(R.id.layoutBookCardView);

        txtTitle = (TextView) activity.findViewById(R.id.txtTitle);
        txtAuthor = (TextView) activity.findViewById(R.id.txtAuthor);
        imgCover = (ImageView) activity.findViewById(R.id.imgCover);
        layoutAction = (LinearLayout) activity.findViewById(R.id.layoutAction);
        txtNumOfComments = (TextView) activity.findViewById(R.id.txtNumOfComments);

        layoutAddLike = (LinearLayout) activity.findViewById(R.id.layoutAddLike);
        txtNumOfLiked = (TextView) activity.findViewById(R.id.txtNumOfLiked);
        btnLike = (LikeButton) activity.findViewById(R.id.btnLike);

        layoutAddBookmark = (LinearLayout) activity.findViewById(R.id.layoutAddBookmark);
        imageBookmark = (ImageButton) activity.findViewById(R.id.imageBookmark);
        btnClose = (FloatingActionButton) activity.findViewById(R.id.btnClose);
        txtMainTitle = (TextView) activity.findViewById(R.id.txtMainTitle);

        btnShare = (FloatingActionButton) activity.findViewById(R.id.btnShare);

        // Closing only finishes this activity; the animation is started on the tapped view first.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        // At this point dataList is still empty, so showResult(false) just hides the reply
        // section. The real replies arrive through the load that onResume schedules.
        initDataList(activity);
        showCommentInfo();
        checkBookInfo(activity);
        showResult(false);
        // Sets the add-reply button's visibility from the reply count of the cached comment;
        // reloads do not call this again.
        checkAddComment(activity);
        // Starts the worker threads that read like and bookmark state, then fills the counters
        // from the cached statistic.
        checkAction(activity);

        checkUserVip(activity);
        checkOpenQuote(activity);
        checkShare(activity);

        doOnChangeHomeCover();
    }

    /**
     * Chooses one of three layouts by comment type: review, quote, or anything else, including a
     * null type. It then sets the relative time and finally the avatar, which is skipped when
     * there is no user. One outer try means an exception part way through leaves later parts
     * unset.
     */
    private void showCommentInfo() {
        try {
            if (comment.getUser() != null) {
                txtUserName.setText(comment.getUser().getName());

                // Authors whose email ConfigCacheService treats as admin get the highlight text
                // color; everyone else gets the normal text color.
                int txtUserNameColor = ConfigCacheService.isAdmin(comment.getUser().getEmail()) ? activity.getResources().getColor(R.color.colorTextHighlight, null)
                        : activity.getResources().getColor(R.color.colorText, null);
                txtUserName.setTextColor(txtUserNameColor);

                txtUserName.setOnClickListener(v -> PublicUserDetailHelper.openUserDetail(activity, comment.getUser()));
            } else {
                txtUserName.setText("N/A");
            }

            // Reviews show only the plain review text. Tapping it opens ReviewActivity with the
            // comment id passed as reviewId.
            if (CommentType.review.equals(comment.getType())) {
                txtContent.setVisibility(View.GONE);
                layoutQuote.setVisibility(View.GONE);

                txtContentReview.setVisibility(View.VISIBLE);

                txtReviewNote.setVisibility(View.VISIBLE);
                txtQuoteNote.setVisibility(View.GONE);
                layoutOpenQuote.setVisibility(View.GONE);

                if (comment.getContent() != null) {
                    txtContentReview.setText(comment.getContent());
                } else {
                    txtContentReview.setText("");
                }

                txtContentReview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            AlphaAnimationUtils.start(v);
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("reviewId", comment.getId());
                                Intent intent = new Intent(activity, ReviewActivity.class);
                                intent.putExtras(bundle);
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                // A failure to start ReviewActivity shows an error toast; the
                                // outer catch only logs errors from the animation step.
                                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                            }
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                });

            } else if (CommentType.quote.equals(comment.getType())) {
                // Quote comments show both the user's own text and the quoted passage, together
                // with the book name and author taken from extras.
                txtContent.setVisibility(View.VISIBLE);
                layoutQuote.setVisibility(View.VISIBLE);

                txtContentReview.setVisibility(View.GONE);

                txtReviewNote.setVisibility(View.GONE);
                txtQuoteNote.setVisibility(View.VISIBLE);
                layoutOpenQuote.setVisibility(View.GONE);

                if (comment.getContent() != null) {
                    txtContent.setText(comment.getContent());

                    LinearLayout.LayoutParams textLayout = (LinearLayout.LayoutParams) txtContent.getLayoutParams();
                    // Margins are 10 dp left, top and right and 0 at the bottom, converted to
                    // pixels. The cast requires txtContent's parent to use LinearLayout params.
                    textLayout.setMargins(UIUtils.dpiToPixel(activity, 10), UIUtils.dpiToPixel(activity, 10), UIUtils.dpiToPixel(activity, 10), 0);
                } else {
                    txtContent.setText("");
                }

                if (comment.getQuote() != null) {
                    txtQuoteContent.setText(comment.getQuote());
                } else {
                    txtQuoteContent.setText("");
                }

                // Book details for the quote come from the "BOOK" map in extras; a missing map or
                // missing keys leave both fields as "".
                if (comment.getExtras() != null && MapUtils.getObject(comment.getExtras(), "BOOK", null) != null) {
                    // If "BOOK" holds something other than a Map, this cast throws and the outer
                    // catch ends the method, so the time and avatar are not set.
                    Map<String, Object> bookInfo = (Map<String, Object>) MapUtils.getObject(comment.getExtras(), "BOOK");
                    txtQuoteBookName.setText(MapUtils.getString(bookInfo, "BOOK_NAME", ""));
                    txtQuoteAuthorName.setText(MapUtils.getString(bookInfo, "BOOK_AUTHOR", ""));
                } else {
                    txtQuoteBookName.setText("");
                    txtQuoteAuthorName.setText("");
                }

                View.OnLongClickListener onLongClick = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        openMenuQuote(activity, comment);
                        // Consumed, so views that also carry the click listener below do not run
                        // the tap handling on release.
                        return true;
                    }
                };
                // Long press on the quote box or any of its text views opens the copy/go-to menu.
                // layoutQuoteContent gets only the tap handler.
                layoutQuote.setOnLongClickListener(onLongClick);
                txtQuoteContent.setOnLongClickListener(onLongClick);
                txtQuoteBookName.setOnLongClickListener(onLongClick);
                txtQuoteAuthorName.setOnLongClickListener(onLongClick);

                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            AlphaAnimationUtils.start(v);
                            // A tap brings the open-quote option back to full opacity, even if an
                            // earlier countdown had partly faded it.
                            layoutOpenQuote.setVisibility(View.VISIBLE);
                            layoutOpenQuote.setAlpha(1);
                            // Countdown to hide the opened option; a new tap restarts it
                            if (layoutOpenQuote.getTag() instanceof CountDownTimer) {
                                ((CountDownTimer) layoutOpenQuote.getTag()).cancel();
                            }
                            // Runs for 7000 ms and ticks every 100 ms. Only ticks with under 2000
                            // ms left fade the view, about twenty ticks of 0.02 each, so alpha
                            // drops from 1 to roughly 0.6 before onFinish hides it. The timer is
                            // kept in the view's tag so the next tap can cancel it.
                            layoutOpenQuote.setTag(new CountDownTimer(7000, 100) {
                                public void onTick(long millisUntilFinished) {
                                    try {
                                        if (millisUntilFinished < 2000) {
                                            layoutOpenQuote.setAlpha(layoutOpenQuote.getAlpha() - 0.02f);
                                        }
                                    } catch (Exception e) {
                                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                    }
                                }

                                public void onFinish() {
                                    try {
                                        layoutOpenQuote.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                    }
                                }
                            }.start());
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                };
                layoutQuoteContent.setOnClickListener(onClickListener);
                txtQuoteBookName.setOnClickListener(onClickListener);
                txtQuoteAuthorName.setOnClickListener(onClickListener);
            } else {
                // Plain comments show only the text body; the review text, the quote box and both
                // type notes are hidden.
                txtContent.setVisibility(View.VISIBLE);
                layoutQuote.setVisibility(View.GONE);

                txtContentReview.setVisibility(View.GONE);

                txtReviewNote.setVisibility(View.GONE);
                txtQuoteNote.setVisibility(View.GONE);
                layoutOpenQuote.setVisibility(View.GONE);

                if (comment.getContent() != null) {
                    txtContent.setText(comment.getContent());
                } else {
                    txtContent.setText("");
                }
            }

            // createdTime is preferred and time is the fallback; with both null the time label is
            // cleared.
            Long time = comment.getCreatedTime() != null ? comment.getCreatedTime() : comment.getTime();
            if (time != null) {
                // Renders the epoch-millisecond value relative to now, for example "5 minutes
                // ago", using the device locale.
                CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(time);
                txtTime.setText(relativeTime);
            } else {
                txtTime.setText("");
            }

            // Without a user there is no photo or name to build an avatar from, and the avatar
            // click is not bound.
            if (comment.getUser() == null)
                return;

            // A null, empty or whitespace-only photo URL selects the letter avatar instead of a
            // download.
            boolean useDefaultPhoto = StringUtils.isBlank(comment.getUser().getPhotoUrl());
            if (!useDefaultPhoto) {
                try {
                    // Glide crops the photo to a circle and shows default_image while loading, on
                    // error, and when the model is null.
                    RequestBuilder builder = Glide.with(activity).load(comment.getUser().getPhotoUrl()).transform(new CircleCrop()).apply(GlideConst.defaultRequestOptions())
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image);
                    builder.into(imgUserAvatar);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            } else {
                try {
                    // Uses the first character of the name; an empty name throws here, and the
                    // catch leaves the avatar unset.
                    String nameUserFirstChar = String.valueOf(comment.getUser().getName().charAt(0));
                    // ColorGenerator picks a color from the key's hash, so a given user id always
                    // gets the same background color.
                    int color = ColorGenerator.MATERIAL.getColor(comment.getUser().getId());
                    TextDrawable drawable = TextDrawable.builder().buildRound(nameUserFirstChar, color);
                    imgUserAvatar.setImageDrawable(drawable);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }

            try {
                imgUserAvatar.setOnClickListener(v -> PublicUserDetailHelper.openUserDetail(activity, comment.getUser()));
            } catch (Exception e) {
                Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
            }

        } catch (Exception e) {
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Only posts an event carrying the comment and this activity; opening the quote is left to
     * whichever subscriber handles OnOpenQuoteEvent.
     */
    private void openQuote(Comment comment) {
        EventBusUtils.post(new OnOpenQuoteEvent(comment, activity));
    }

    /**
     * The card is hidden first and shown only when the comment has a non-blank bookId and extras
     * contain a "BOOK" entry. Quote text uses the same "BOOK" map without the bookId requirement.
     */
    private void checkBookInfo(Activity activity) {
        try {
            layoutBook.setVisibility(View.GONE);

            Map<String, Object> extras = comment.getExtras();
            boolean isBookInfoAvailable = StringUtils.isNotBlank(comment.getBookId()) && extras != null && MapUtils.getObject(extras, "BOOK") != null;
            if (isBookInfoAvailable == false) {
                return;
            }
            // The cast is unchecked because of erasure; showBookInfo reads values through
            // MapUtils.getString, which turns non-string values into strings.
            showBookInfo(activity, (Map<String, String>) extras.get("BOOK"));
        } catch (Exception e) {
            Log.e("MANGO", e.getLocalizedMessage(), e);
        }
    }

    private void showBookInfo(Activity activity, Map<String, String> bookData) {
        try {
            layoutBook.setVisibility(View.VISIBLE);

            // A missing BOOK_NAME or BOOK_AUTHOR clears the field, so stale text never remains.
            if (MapUtils.getString(bookData, "BOOK_NAME") != null) {
                txtTitle.setText(MapUtils.getString(bookData, "BOOK_NAME"));
            } else {
                txtTitle.setText("");
            }

            if (MapUtils.getString(bookData, "BOOK_AUTHOR") != null) {
                txtAuthor.setText(MapUtils.getString(bookData, "BOOK_AUTHOR"));
            } else {
                txtAuthor.setText("");
            }

            // The cover is requested only when BOOK_COVER is present; otherwise imgCover keeps
            // whatever the layout gave it.
            if (MapUtils.getString(bookData, "BOOK_COVER") != null) {
                try {
                    RequestBuilder builder = Glide.with(this.activity).load(MapUtils.getString(bookData, "BOOK_COVER")).apply(GlideConst.defaultRequestOptions())
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image);
                    builder.into(imgCover);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }

            // Captured once for the listener below, so a later change to the map does not change
            // which book opens.
            final String bookId = MapUtils.getString(bookData, "BOOK_ID");
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(layoutBookCardView);
                    OpenBookService.getInstance().openBook(CommentDetailActivity.this.activity, bookId);
                }
            };

            // The card is clickable only when BOOK_ID exists, so a tap never calls openBook with a
            // null id.
            if (MapUtils.getString(bookData, "BOOK_ID") != null) {
                layoutBookCardView.setClickable(true);
                layoutBookCardView.setOnClickListener(onClickListener);
            } else {
                layoutBookCardView.setClickable(false);
            }


        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * checkAddLike and checkAddBookmark return at once, having started their own threads, while
     * showActionResult updates the counters synchronously. It is called from init and after each
     * reload.
     */
    private void checkAction(Activity activity) {
        try {
            checkAddLike(activity, comment);
            checkAddBookmark(activity, comment);
            showActionResult(activity);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * MapUtils.getBoolean returns the false default for a null extras map or a missing key, so the
     * VIP badge stays hidden in those cases.
     */
    private void checkUserVip(Activity activity) {
        try {
            // IS_PAID_USER
            boolean isPaidUser = MapUtils.getBoolean(comment.getExtras(), "IS_PAID_USER", false);
            if (isPaidUser) {
                imageUserVip.setVisibility(View.VISIBLE);
            } else {
                imageUserVip.setVisibility(View.GONE);
            }

            imageUserVip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the activity passed in, or the application context when that is null,
                    // as the host for the VIP tooltip.
                    Context context = activity != null ? activity : MyApplication.getAppContext();
                    CommentAdapter.showTooltipVipUser(context, imageUserVip);
                }
            });
        } catch (Exception e) {
            Log.e("MANGO", e.getLocalizedMessage(), e);
        }
    }

    /**
     * reviewCount drives the reply counter and favoriteCount the like counter. A null statistic, a
     * null count or a count of zero or less shows "0", and positive counts go through
     * formatViewCount.
     */
    private void showActionResult(Activity activity) {
        // comment summary
        try {
            if (comment.getStatistic() != null) {
                BookStatistic statistic = comment.getStatistic();
                if (statistic.getReviewCount() != null && statistic.getReviewCount() > 0) {
                    txtNumOfComments.setText(NumberUtils.formatViewCount(statistic.getReviewCount()));
                } else {
                    txtNumOfComments.setText("0");
                }
            } else {
                txtNumOfComments.setText("0");
            }

            // favourite
            if (comment.getStatistic() != null) {
                BookStatistic statistic = comment.getStatistic();
                if (statistic.getFavoriteCount() != null && statistic.getFavoriteCount() > 0) {
                    txtNumOfLiked.setText(NumberUtils.formatViewCount(statistic.getFavoriteCount()));
                } else {
                    txtNumOfLiked.setText("0");
                }
            } else {
                txtNumOfLiked.setText("0");
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The add-reply button is hidden once the reply count reaches 100: 99 leaves it visible, 100
     * hides it.
     */
    private void checkAddComment(Activity activity) {
        if (comment.getStatistic() != null && comment.getStatistic().getReviewCount() != null && comment.getStatistic().getReviewCount() >= 100) {
            btnAddComment.setVisibility(View.GONE);
        } else {
            btnAddComment.setVisibility(View.VISIBLE);
        }

        btnAddComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAuth mAuth = FirebaseAuth.getInstance();

                // Being signed in here means FirebaseAuth has a current user; the bookmark action
                // checks UserService instead.
                boolean isSignin = mAuth.getCurrentUser() == null ? false : true;
                if (!isSignin) {
                    try {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    }
                } else {
                    // Opens the reply editor for the parent comment. Because it is not cancelable,
                    // back presses and outside touches do not dismiss it.
                    CommentDialog commentDialog = new CommentDialog(activity, comment);
                    commentDialog.setReply(true);
                    commentDialog.setCancelable(false);
                    commentDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "commentDialog");
                }
            }
        });
    }

    /**
     * Whether the comment is liked is simply whether the key "HAS_COMMENT_LIKED_<id>" exists in
     * StateRepository. It is read off the main thread, the button state is queued, and the
     * listener is queued after it on the same main looper, so the state is applied first.
     */
    private void checkAddLike(Activity activity, Comment comment) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String spLike = "HAS_COMMENT_LIKED_" + comment.getId();
                    boolean hasLiked = new StateRepository(MyApplication.getAppContext().getApplicationContext()).isExists(spLike);
                    showLikeInfo(activity, hasLiked);

                    new Handler(Looper.getMainLooper()).post(() -> {
                        // liked and unLiked both call handleLikeClick, which decides the direction
                        // from the stored flag rather than from the button's new state.
                        btnLike.setOnLikeListener(new OnLikeListener() {
                            @Override
                            public void liked(LikeButton likeButton) {
                                handleLikeClick(activity, comment);
                            }

                            @Override
                            public void unLiked(LikeButton likeButton) {
                                handleLikeClick(activity, comment);
                            }
                        });
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
        t.start();
    }

    /**
     * Reads the stored like flag again at click time. If the comment is already liked the count
     * goes down by one, otherwise up by one, and the same direction picks which events are posted.
     * This method never writes the HAS_COMMENT_LIKED_ key itself.
     */
    private void handleLikeClick(Activity activity, Comment comment) {
        try {
            final String spLike = "HAS_COMMENT_LIKED_" + comment.getId();
            boolean isLikedSecond = new StateRepository(MyApplication.getAppContext().getApplicationContext()).isExists(spLike);
            CommentDetailActivity.this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The base count is 0 when the statistic or its favoriteCount is null.
                        long likeCount = comment.getStatistic() != null && comment.getStatistic().getFavoriteCount() != null ? comment.getStatistic().getFavoriteCount() : 0;

                        // With favoriteCount 5, an unliked comment gives 6 and a liked one gives
                        // 4. With no statistic the result is 1 or -1.
                        final long des = likeCount + (isLikedSecond ? -1 : 1);

                        // The event carries the count before the change plus the signed delta,
                        // together with the comment's bookId.
                        OnAddCommentStarEvent event = new OnAddCommentStarEvent(comment.getId(), likeCount, isLikedSecond ? -1 : 1);
                        event.setBookId(comment.getBookId());
                        EventBusUtils.post(event);

                        // The count and button update are queued behind the current runnable,
                        // after the star event has been posted.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {

                                BookStatistic statistic = comment.getStatistic();
                                if (statistic == null) {
                                    // A missing statistic is created and attached so the new like
                                    // count has somewhere to live, and later showActionResult
                                    // calls read it.
                                    statistic = new BookStatistic();
                                    comment.setStatistic(statistic);
                                }
                                statistic.setFavoriteCount(des);

                                txtNumOfLiked.setText(NumberUtils.formatViewCount(comment.getStatistic().getFavoriteCount()));
                                // update UI
                                showLikeInfo(activity, !isLikedSecond);
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            }
                        });

                        // update history log
                        EventBusUtils.post(isLikedSecond ? new OnDeleteFavouriteCommentEvent(comment.getId()) : new OnAddFavouriteCommentEvent(comment.getId()));
                        if (!isLikedSecond) {
                            // Add new event to log activity data (add)
                            EventBusUtils.post(new OnAddFavouriteCommentLogEvent(comment));
                        }
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Posts to the main looper so worker threads such as the one in checkAddLike can call it
     * directly.
     */
    private void showLikeInfo(Activity activity, boolean isLiked) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                btnLike.setLiked(isLiked);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * The filled icon marks a bookmarked comment and the outline icon an unbookmarked one; the
     * update is posted so worker threads may call it.
     */
    private void showBookmarkStatus(Activity activity, boolean hasFavourite) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (hasFavourite) {
                    imageBookmark.setImageResource(R.drawable.baseline_bookmark_fill_19);
                } else {
                    imageBookmark.setImageResource(R.drawable.baseline_bookmark_19);
                }
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Shows the sign-in-required toast, then opens LoginActivity; if starting it fails, an error
     * toast is shown instead.
     */
    private void askLogin(Context context) {
        try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
            Bundle bundle = new Bundle();
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
        }
    }

    /**
     * The local bookmark store is checked first, and the remote lookup runs only when the local
     * one says no. Each call replaces the click listener on layoutAddBookmark with one bound to
     * the state just found.
     */
    private void checkAddBookmark(Activity activity, Comment comment) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    User currentUser = UserService.getInstance().getCurrentUser();
                    boolean isBookmark = CommentBookmarkService.getInstance().isLocalBookmark(comment);
                    if (!isBookmark) {
                        isBookmark = CommentBookmarkService.getInstance().isRemoteBookmark(comment, currentUser);
                    }

                    // update UI
                    showBookmarkStatus(activity, isBookmark);

                    // The click listener captures the state found by this check. The add path and
                    // a confirmed removal in ConfirmDeletedBookmarkItem run the check again, after
                    // 2000 ms, to refresh this captured value and rebind the listener.
                    final boolean finalIsBookmark = isBookmark;
                    // add event
                    new Handler(Looper.getMainLooper()).post(() -> {
                        layoutAddBookmark.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // Signed-out users get the login prompt, and the cache
                                    // clearing below is skipped for them.
                                    boolean isSignin = UserService.getInstance().isSignedIn();
                                    if (!isSignin) {
                                        askLogin(CommentDetailActivity.this.activity);
                                        return;
                                    } else {
                                        if (finalIsBookmark) {
                                            // Removing a bookmark needs confirmation; the handler
                                            // is created here on the main thread and receives
                                            // CONFIRM or CANCEL from the dialog.
                                            ConfirmDeletedBookmarkItem confirmDeletedBookmarkItem = new ConfirmDeletedBookmarkItem(comment, CommentDetailActivity.this.activity);
                                            AlertDialog confirmDialog = newAskDeleteBookmarkOption(confirmDeletedBookmarkItem);
                                            confirmDialog.show();
                                        } else {
                                            // Adding takes effect at once, and the filled icon is
                                            // shown before the delayed recheck confirms the state.
                                            CommentBookmarkService.getInstance().onAddFavourite(comment);
                                            EventBusUtils.post(new OnAddBookmarkCommentLogEvent(comment));
                                            showBookmarkStatus(activity, true);

                                            // collect latest data
                                            new Handler().postDelayed(() -> checkAddBookmark(activity, comment), 2000);

                                        }
                                    }

                                    // clean cache to re-fetch api
                                    UserCacheService.getInstance().cleanBookmarkCommentScreen();
                                    // These caches are cleared on every signed-in click, including
                                    // the removal path, where it happens as the dialog opens
                                    // rather than after the answer.
                                    UserCacheService.getInstance().cleanAllActivityScreen();
                                    UserCacheService.getInstance().cleanMyselfActivityScreen();
                                } catch (Exception e) {
                                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                        });
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
        t.start();
    }

    /**
     * The popup is anchored to the quote box. Copy puts the quote, book name and author on the
     * clipboard, separated by newlines; Go to hands the comment to openQuote. Every item click is
     * reported as handled.
     */
    private void openMenuQuote(Activity activity, Comment comment) {
        try {
            PopupMenu popup = new PopupMenu(activity, layoutQuote);
            popup.getMenuInflater().inflate(R.menu.quote_item_options_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int itemId = item.getItemId();
                    if (itemId == R.id.btnCopy) {
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("content", txtQuoteContent.getText().toString() + "\n" + txtQuoteBookName.getText().toString() + "\n" + txtQuoteAuthorName.getText().toString());
                        clipboard.setPrimaryClip(clip);
                        // The toast text joins two localized strings resolved through
                        // MainActivity.mainActivityInstance.
                        EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_write_comment_quote") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
                    } else if (itemId == R.id.btnGoto) {
                        openQuote(comment);
                    }
                    return true;
                }
            });
            popup.setGravity(8388613);
            popup.show();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * layoutOpenQuote, revealed by a tap on the quote, opens the same menu that a long press
     * opens.
     */
    private void checkOpenQuote(Activity activity) {
        try {
            layoutOpenQuote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMenuQuote(activity, comment);
                }
            });
        } catch (Exception e) {
            Log.e("MANGO", e.getLocalizedMessage(), e);
        }
    }

    /**
     * The shared text is the author name, a localized invite line, a plain-text summary and a link
     * made of a base URI from a string resource, "/comments/" and the comment id, separated by
     * blank lines. A null user or null content throws inside the try, and the cannot-share toast
     * is shown.
     */
    private void checkShare(Activity activity) {
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri uri = Uri.parse(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("cloudflare_links_uri") + "/" + PathEnum.comments.name() + "/" + comment.getId());

                    String shareDisplay = String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_comment_detail_invite"), comment.getUser().getName(), new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name"));

                    String summaryTxt = HtmlUtils.htmlToText(comment.getContent());
                    // Summaries longer than 50 characters are cut to the first 50 plus "...", so
                    // an 80-character text becomes 53 characters.
                    if (summaryTxt.length() > 50) {
                        summaryTxt = summaryTxt.substring(0, 50) + "...";
                    }

                    String subjectTxt = comment.getUser().getName();
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subjectTxt);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, subjectTxt + "\n\n" + shareDisplay + "\n\n" + summaryTxt + "\n\n" + uri);
                    try {
                        // If no app can take the share intent, the chooser start throws
                        // ActivityNotFoundException and a warning toast is shown instead.
                        startActivity(Intent.createChooser(shareIntent, "Share"));
                    } catch (ActivityNotFoundException ex) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
                    }
                } catch (Exception e) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                }
            }
        });
    }


    /**
     * The positive button sends CONFIRM and the negative button sends CANCEL to the given handler,
     * then each dismisses the dialog. The handler decides what happens; the dialog itself changes
     * nothing.
     */
    private AlertDialog newAskDeleteBookmarkOption(Handler handler) {
        String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_comment_bookmark_ask");
        String optionConfirm = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String optionCancel = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");
        AlertDialog deleteDialog = new MyAlertDialog(activity);
        deleteDialog.setMessage(title);
        deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, optionConfirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                handler.sendEmptyMessage(CommentDetailActivity.CONFIRM);
                dialogInterface.dismiss();
            }
        });
        deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, optionCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                handler.sendEmptyMessage(CommentDetailActivity.CANCEL);
                dialogInterface.dismiss();
            }
        });

        return deleteDialog;
    }

    /**
     * With an empty list the reply section is hidden. Otherwise the adapter receives the list,
     * recycled views are dropped and the section is shown. The change flag only controls
     * txtNoData, and every call in this class passes false.
     */
    private void showResult(boolean change) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (change == true) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);

            if (change) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a fresh single-column grid layout manager and a fresh adapter each time, handing the
     * adapter the parent comment and the current dataList reference.
     */
    private void initDataList(Activity activity) {
        recyclerView = activity.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager mLayoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(mLayoutManager);

        recyclerViewAdapter = new ChildCommentAdapter(this.activity, comment, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
    }

    /**
     * Safe to call from worker threads because the change goes through runOnUiThread; any
     * exception is swallowed without logging.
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
        }
    }

    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Receives the dialog's answer on the thread it was created on, which is the main thread here.
     * Only CONFIRM deletes the bookmark, shows the outline icon and rechecks the state after 2000
     * ms.
     */
    private class ConfirmDeletedBookmarkItem extends Handler {
        private Object object;
        private Activity holder;

        public ConfirmDeletedBookmarkItem(Object object, Activity holder) {
            this.object = object;
            this.holder = holder;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CommentDetailActivity.CONFIRM) {
                try {
                    // object is always the Comment passed in by checkAddBookmark's listener, so
                    // this cast holds for the shown callers.
                    Comment comment = (Comment) object;

                    CommentBookmarkService.getInstance().onDeleteFavourite(comment);
                    showBookmarkStatus(activity, false);

                    // collect latest data
                    new Handler().postDelayed(() -> checkAddBookmark(activity, comment), 2000);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs on every resume, including the first one after onCreate, so the first real reply list
     * comes from here. The 500 ms delay puts the load after the resume has finished, and the cache
     * is allowed.
     */
    @Override
    public void onResume() {
        super.onResume();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                // get latest data
                getCommentDetail(commentId, true);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        }, 500);
    }

    /**
     * Nothing is loaded when ConfigCacheService filters the current app version. Otherwise users
     * without a registered subscription get a bottom banner, and subscribers have the ad container
     * hidden.
     */
    private void loadAds(Activity activity) {
        boolean blockAdmod = ConfigCacheService.isFilterCopyright(AppUtils.getVersion());
        if (blockAdmod) {
            return;
        }

        if (!SubscriptionPlanService.hasRegistered()) {
            // Load bottom ads
            FrameLayout adContainerBottom = (FrameLayout) activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance adBottom = new BannerAdsInstance(this, adContainerBottom, R.string.mango_book_related_bottom);
            adBottom.setup();
        } else {
            LinearLayout adContainerBottom = (LinearLayout) activity.findViewById(R.id.layoutAdViewContainerBottom);
            adContainerBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Events are received only between onStart and onStop; changes made while this screen is
     * stopped are picked up by the refresh in onResume.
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
     * Reviews open ReviewEditorActivity with their review and book ids. Any other comment opens
     * CommentDialog in edit mode with the parent this.comment and the edited comment; the local
     * variable shadows the field of the same name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenEditorCommentEvent event) {
        Comment comment = event.getComment();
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
        } else {
            CommentDialog commentDialog = new CommentDialog(activity, this.comment, event.getComment());
            commentDialog.setCancelable(false);
            commentDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "commentEditDialog");
        }
    }


    /**
     * Passing loadCache false skips the COMMENT_DATA_ cache, so the reply list is fetched from the
     * provider.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewCommentEvent event) {
        // a new child comment changes the parent element
        getCommentDetail(commentId, false);
    }

    /**
     * An edited reply is refetched without the cache so the new text and counts appear.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateCommentEvent event) {
        getCommentDetail(commentId, false);
    }

    /**
     * A deleted reply is refetched without the cache so it drops out of the list and the reply
     * count changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteCommentEvent event) {
        getCommentDetail(commentId, false);
    }
}
