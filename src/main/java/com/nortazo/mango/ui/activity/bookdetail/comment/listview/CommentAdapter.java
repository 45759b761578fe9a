/*
 * Binds a list of Comment objects to rows of a RecyclerView, showing each one as a review, a quote
 * or a plain comment, and wires each row's taps to navigation, a like toggle, a bookmark toggle
 * and an options menu for edit, delete or block. onBindViewHolder fills the text, avatar and time,
 * then calls the check helpers, which read local or remote state on background threads and post
 * results back to the main looper. Confirmation dialogs pass the user's choice to small Handler
 * subclasses as CONFIRM or CANCEL messages. Those handlers run the delete, unbookmark or block
 * work and publish the outcome through EventBusUtils. The adapter reads dataList directly, so the
 * caller owns that list and replaces it through setDataList.
 */
package com.nortazo.mango.ui.activity.bookdetail.comment.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.mango.Const;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.LoginActivity;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyAlertDialog;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookStatistic;
import com.nortazo.mango.model.Comment;
import com.nortazo.mango.model.CommentType;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.event.OnAddBlockedUserEvent;
import com.nortazo.mango.model.event.OnAddBookmarkCommentLogEvent;
import com.nortazo.mango.model.event.OnAddCommentStarEvent;
import com.nortazo.mango.model.event.OnAddFavouriteCommentEvent;
import com.nortazo.mango.model.event.OnAddFavouriteCommentLogEvent;
import com.nortazo.mango.model.event.OnCleanAllCommunityEvent;
import com.nortazo.mango.model.event.OnDeleteCommentEvent;
import com.nortazo.mango.model.event.OnDeleteFavouriteCommentEvent;
import com.nortazo.mango.model.event.OnOpenEditorCommentEvent;
import com.nortazo.mango.model.event.OnOpenQuoteEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.CommentBookmarkService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.UserBlockListService;
import com.nortazo.mango.service.UserCacheService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.activity.booksnap.BookSnapActivity;
import com.nortazo.mango.ui.activity.commentdetail.CommentDetailActivity;
import com.nortazo.mango.ui.activity.review.ReviewActivity;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.community.listview.CommentViewHolder;
import com.nortazo.mango.ui.userdetailpublic.PublicUserDetailHelper;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.NumberUtils;
import com.nortazo.mango.utils.TooltipUtils;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.reflect.TypeToken;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Uses one layout for every row and switches between review, quote and plain content only by view
 * visibility. The context is cast to Activity in the review, quote, like, delete and block flows,
 * so those flows expect the adapter to be built with an Activity.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {
    /**
     * Message codes that the dialogs send to their Handler. Each handleMessage below acts only on
     * CONFIRM; a CANCEL message arrives but does nothing.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;

    /**
     * Used for resources, Glide requests, popups, dialogs and starting activities, and captured by
     * listeners that can run long after the bind that created them.
     */
    private Context context;
    /**
     * Kept by reference, not copied; the delete flow removes items from this same list, and
     * getItemCount reports its current size.
     */
    private List<Comment> dataList;
    private LayoutInflater mInflater;
    private AlertDialog progressDialog;
    private Book book;

    /**
     * Stores the caller's list as is, so later changes the caller makes to it appear on the next
     * bind once the adapter is notified.
     */
    public CommentAdapter(Context context, List<Comment> dataList, Book book) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
        this.book = book;
    }

    /**
     * Every view type gets the same comment_item layout. attachToRoot is false because
     * RecyclerView attaches the view itself, while inflating against the parent still applies the
     * parent's layout params.
     */
    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.comment_item, parent, false);

        return new CommentViewHolder(view);
    }

    /**
     * A holder may be recycled from any earlier row, so every view whose state depends on the
     * comment is set explicitly here: visibility, text, color, listeners and tags.
     */
    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        // One outer try wraps the whole bind, so a malformed comment logs an error and leaves the
        // row partly filled instead of crashing the list.
        try {
            Comment comment = dataList.get(position);
            // A recycled holder can still run a countdown started for the quote it showed before.
            // Cancelling it first stops that old timer from fading or hiding the open-quote button
            // of the comment bound now.
            cancelOpenQuoteTimer(holder);

            if (comment.getUser() != null) {
                holder.txtUserName.setText(comment.getUser().getName());

                // Admin emails, as ConfigCacheService judges them, get the highlight color and
                // every other user the normal text color. The color is set on each bind so a
                // recycled row does not keep an admin's highlight.
                int defaultUsernameColor = ConfigCacheService.isAdmin(comment.getUser().getEmail())
                        ? this.context.getResources().getColor(R.color.colorTextHighlight, null)
                        : this.context.getResources().getColor(R.color.colorText, null);
                holder.txtUserName.setTextColor(defaultUsernameColor);

                // The lambda captures this bind's comment, so a tap on the name opens the user of
                // the comment shown now; the next bind replaces the listener.
                holder.txtUserName.setOnClickListener(view -> PublicUserDetailHelper.openUserDetail(this.context, comment.getUser()));

            } else {
                // A comment without a user clears both tap listeners and the avatar. A recycled
                // holder would otherwise still open, or still show, the previous comment's user.
                holder.txtUserName.setText("N/A");
                holder.txtUserName.setTextColor(this.context.getResources().getColor(R.color.colorText, null));
                holder.txtUserName.setOnClickListener(null);
                holder.imgUserAvatar.setOnClickListener(null);
                // Clearing the Glide target cancels any load still running for this ImageView, so
                // a late image cannot overwrite the default drawable set on the next line.
                Glide.with(this.context).clear(holder.imgUserAvatar);
                holder.imgUserAvatar.setImageResource(R.drawable.default_image);
            }

            // Each of the three branches sets the visibility of the same seven views, so a holder
            // moving between comment types never keeps a view left over from its previous type.
            if (CommentType.review.equals(comment.getType())) {
                holder.txtContent.setVisibility(View.GONE);
                holder.layoutQuote.setVisibility(View.GONE);
                holder.txtContentReview.setVisibility(View.VISIBLE);
                holder.txtReviewNote.setVisibility(View.VISIBLE);

                holder.txtQuoteNote.setVisibility(View.GONE);
                holder.layoutOpenQuote.setVisibility(View.GONE);
                holder.layoutCircularProgress.setVisibility(View.GONE);

                if (comment.getContent() != null) {
                    holder.txtContentReview.setText(comment.getContent());
                } else {
                    holder.txtContentReview.setText("");
                }

                // Tapping a review opens ReviewActivity with the comment id as reviewId. The inner
                // catch turns a failed launch into an error toast, and the outer catch only logs
                // failures such as the animation call.
                holder.txtContentReview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            AlphaAnimationUtils.start(view);
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("reviewId", comment.getId());

                                // The cast needs an Activity context; any other context throws
                                // ClassCastException here, which the inner catch reports as the
                                // title_error toast.
                                Intent intent = new Intent((Activity) context, ReviewActivity.class);
                                intent.putExtras(bundle);
                                ((Activity) context).startActivity(intent);
                            } catch (Exception e) {
                                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                            }
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                });
            } else {
                // Quote comments show the user's text plus a quote box holding the quoted passage,
                // book name and author, and they get tap and long-press handling for the
                // open-quote button.
                if (CommentType.quote.equals(comment.getType())) {
                    holder.txtContent.setVisibility(View.VISIBLE);
                    holder.layoutQuote.setVisibility(View.VISIBLE);
                    holder.txtContentReview.setVisibility(View.GONE);
                    holder.txtReviewNote.setVisibility(View.GONE);

                    holder.txtQuoteNote.setVisibility(View.VISIBLE);
                    holder.layoutOpenQuote.setVisibility(View.GONE);
                    holder.layoutCircularProgress.setVisibility(View.GONE);

                    if (comment.getContent() != null) {
                        holder.txtContent.setText(comment.getContent());

                        // The cast needs the text view's parent to be a LinearLayout. Left, top
                        // and right margins are 10dp converted to pixels for the screen density,
                        // and the bottom margin is zero.
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.txtContent.getLayoutParams();
                        layoutParams.setMargins(
                                UIUtils.dpiToPixel(context, 10),
                                UIUtils.dpiToPixel(context, 10),
                                UIUtils.dpiToPixel(context, 10),
                                0);

                    } else {
                        holder.txtContent.setText("");
                    }

                    if (comment.getQuote() != null) {
                        holder.txtQuoteContent.setText(comment.getQuote());
                    } else {
                        holder.txtQuoteContent.setText("");
                    }

                    // The BOOK extra has to be a nested map. A missing BOOK_NAME or BOOK_AUTHOR
                    // key shows as empty text, and a BOOK value that is not a map makes the cast
                    // on the next line throw into the outer catch.
                    if (comment.getExtras() != null && MapUtils.getObject(comment.getExtras(), "BOOK", null) != null) {
                        Map<String, Object> bookMap = (Map<String, Object>) MapUtils.getObject(comment.getExtras(), "BOOK");

                        holder.txtQuoteBookName.setText(MapUtils.getString(bookMap, "BOOK_NAME", ""));
                        holder.txtQuoteAuthorName.setText(MapUtils.getString(bookMap, "BOOK_AUTHOR", ""));
                    } else {
                        holder.txtQuoteBookName.setText("");
                        holder.txtQuoteAuthorName.setText("");
                    }

                    // One long-press listener is shared by the quote box and its three text views,
                    // so pressing anywhere on the quote opens the copy or go-to menu from
                    // openMenuQuote.
                    View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            openMenuQuote(holder, comment);
                            // Returning true consumes the long press, so the click listener
                            // on the same view does not also run when the finger lifts.
                            return true;
                        }
                    };
                    // layoutQuote gets only the long press; the short tap goes to
                    // layoutQuoteContent and the two book labels below.
                    holder.layoutQuote.setOnLongClickListener(onLongClickListener);
                    holder.txtQuoteContent.setOnLongClickListener(onLongClickListener);
                    holder.txtQuoteBookName.setOnLongClickListener(onLongClickListener);
                    holder.txtQuoteAuthorName.setOnLongClickListener(onLongClickListener);

                    // A short tap shows the open-quote button for a limited time and refreshes the
                    // reading-progress circle from the comment's QUOTE_LOCATOR extra.
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                AlphaAnimationUtils.start(view);

                                // Each tap cancels the timer of the tap before and starts a new
                                // one, which lowers the alpha on its ticks and hides the button
                                // when it finishes.
                                cancelOpenQuoteTimer(holder);
                                holder.layoutOpenQuote.setVisibility(View.VISIBLE);
                                holder.layoutOpenQuote.setAlpha(1.0f);

                                // Show the "open quote" button for 10 seconds, fading it out during the last 2
                                holder.layoutOpenQuote.setTag(new CountDownTimer(10000, 100) {
                                    // CountDownTimer callbacks run on the thread that started it,
                                    // which is the main thread here because a click listener
                                    // starts it, so the views can be touched directly.
                                    public void onTick(long millisUntilFinished) {
                                        // Ticks come about every 100ms, so about 20 ticks land in
                                        // the last 2000ms. At 0.02 each, the alpha drops from 1.0
                                        // to roughly 0.6 before onFinish hides the view outright.
                                        if (millisUntilFinished < 2000) {
                                            try {
                                                holder.layoutOpenQuote.setAlpha(holder.layoutOpenQuote.getAlpha() - 0.02f);
                                            } catch (Exception e) {
                                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                            }
                                        }
                                    }

                                    // Hiding the view here is the only way the open-quote button
                                    // disappears on its own. A new tap or a new bind cancels the
                                    // timer before it gets this far.
                                    public void onFinish() {
                                        try {
                                            holder.layoutOpenQuote.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                        }
                                    }
                                }.start());

                                // The progress circle is rebuilt on every tap from the stored
                                // locator, and its own failures are caught inside
                                // showCircularProgress, so they do not undo the timer started
                                // above.
                                showCircularProgress(holder, comment);

                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    };

                    // These three views get the short tap; txtQuoteContent is not given a click
                    // listener here, only the long press.
                    holder.layoutQuoteContent.setOnClickListener(onClickListener);
                    holder.txtQuoteBookName.setOnClickListener(onClickListener);
                    holder.txtQuoteAuthorName.setOnClickListener(onClickListener);
                } else {
                    // Plain comments show only their text, with every quote and review view hidden
                    // so a recycled quote or review row leaves nothing behind.
                    holder.txtContent.setVisibility(View.VISIBLE);
                    holder.layoutQuote.setVisibility(View.GONE);
                    holder.txtContentReview.setVisibility(View.GONE);
                    holder.txtReviewNote.setVisibility(View.GONE);
                    holder.txtQuoteNote.setVisibility(View.GONE);
                    holder.layoutOpenQuote.setVisibility(View.GONE);
                    holder.layoutCircularProgress.setVisibility(View.GONE);

                    if (comment.getContent() != null) {
                        holder.txtContent.setText(comment.getContent());
                    } else {
                        holder.txtContent.setText("");
                    }
                }
            }

            // The row time prefers createdTime and falls back to time. checkAdminComment uses the
            // opposite order for the admin reply.
            Long lastTime = null;
            if (comment.getCreatedTime() != null) {
                lastTime = comment.getCreatedTime();
            } else {
                lastTime = comment.getTime();
            }

            if (lastTime != null) {
                // The value is read as epoch milliseconds and formatted relative to the current
                // clock, for example a comment from five minutes before shows as "5 minutes ago".
                // The text is computed once at bind and does not update while the row stays on
                // screen.
                CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(lastTime);
                holder.txtTime.setText(relativeTime);
            } else {
                holder.txtTime.setText("");
            }

            // With no user there is nobody to edit or block, so the options button is hidden. Its
            // click listener is still attached further down, but a hidden view cannot be tapped.
            if (comment.getUser() == null) {
                holder.layoutDelete.setVisibility(View.GONE);
            } else {
                // A non-blank photo URL loads through Glide with a circular crop. The default
                // image is used as placeholder, on error, and when the model is null.
                if (StringUtils.isNotBlank(comment.getUser().getPhotoUrl())) {
                    try {
                        Glide.with(this.context)
                                .load(comment.getUser().getPhotoUrl())
                                .transform(new CircleCrop())
                                .apply(GlideConst.defaultRequestOptions())
                                .placeholder(R.drawable.default_image)
                                .error(R.drawable.default_image)
                                .fallback(R.drawable.default_image)
                                .into(holder.imgUserAvatar);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                } else {
                    try {
                        // Without a photo, the avatar becomes a round badge with the first
                        // character of the name. An empty or null name throws here, and the catch
                        // only logs it while the rest of the bind goes on.
                        String letter = String.valueOf(comment.getUser().getName().charAt(0));
                        // The color is picked from the user id as key, so the same user id gets
                        // the same badge color on every row and every bind.
                        int color = ColorGenerator.MATERIAL.getColor(comment.getUser().getId());
                        TextDrawable drawable = TextDrawable.builder()
                                .buildRound(letter, color);
                        holder.imgUserAvatar.setImageDrawable(drawable);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }

                try {
                    // The options button appears only for a signed-in user, and never inside
                    // BookSnapActivity, whatever the comment.
                    if (UserService.getInstance().getCurrentUser() != null) {
                        if (this.context != null && this.context instanceof BookSnapActivity) {
                            holder.layoutDelete.setVisibility(View.GONE);
                        } else {
                            holder.layoutDelete.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.layoutDelete.setVisibility(View.GONE);
                    }

                    // The avatar tap opens the same user detail screen as the name tap set
                    // earlier.
                    holder.imgUserAvatar.setOnClickListener(view -> PublicUserDetailHelper.openUserDetail(this.context, comment.getUser()));

                } catch (Exception e) {
                    Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
                    // Returning here skips the options listener, the position tag and every check
                    // helper below, so the row keeps whatever those views held from its last bind.
                    return;
                }
            }

            // The options button opens a popup whose items depend on whether the signed-in user
            // wrote the comment. The position comes from the view's tag at tap time, not from this
            // bind's parameter.
            View.OnClickListener onClickDeleteOption = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    // The tag is the Integer set at each bind. After a delete,
                    // notifyItemRangeChanged rebinds the later rows so their tags match their new
                    // positions.
                    final int deletedPosition = (Integer) view.getTag();
                    final Object deletedObject = dataList.get(deletedPosition);

                    int optionMenu;

                    // The author of the comment gets the full menu with edit and delete; anyone
                    // else gets the public menu. Ids are compared with equals, so a null
                    // current-user id throws here.
                    if (UserService.getInstance().isSignedIn() && UserService.getInstance().getCurrentUser().getId().equals(comment.getUser().getId())) {
                        optionMenu = R.menu.comment_item_options_menu;
                    } else {
                        optionMenu = R.menu.comment_item_options_menu_public;
                    }

                    // The popup is anchored to the user name view rather than the button that
                    // opened it.
                    PopupMenu popup = new PopupMenu(context, holder.txtUserName);
                    popup.getMenuInflater().inflate(optionMenu, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            // Only ids present in the inflated menu can arrive here. Edit is
                            // handed to an event subscriber; delete and block each open a
                            // confirmation dialog first.
                            if (itemId == R.id.btnEdit) {
                                EventBusUtils.post(new OnOpenEditorCommentEvent(comment));
                            } else if (itemId == R.id.btnDelete) {
                                // The confirmation handler captures the object and position read
                                // at tap time, so a later rebind of this holder does not change
                                // which comment gets deleted.
                                newAskOption(new ConfirmDeletedItem(deletedObject, deletedPosition)).show();
                            } else if (itemId == R.id.btnBlock) {
                                newAskBlockOption(new ConfirmBlockedItem(deletedObject, deletedPosition), comment).show();
                            }
                            return true;
                        }
                    });
                    // Returning true from the item listener marks every item click as handled,
                    // including ids that match none of the branches.
                    popup.setGravity(Gravity.START);
                    popup.show();
                }
            };

            // The listener is attached on every bind, including rows whose options button is
            // hidden.
            holder.layoutDelete.setOnClickListener(onClickDeleteOption);
            // Storing the position as the tag lets the shared listener find its row without
            // capturing a stale index in the closure.
            holder.layoutDelete.setTag(position);

            // Only the first admin reply is shown, and the section is hidden when there is none.
            this.checkAdminComment(holder, comment);

            // checkAction must run after the content is set, because it puts the comment in the
            // like and bookmark tags before starting their background checks.
            this.checkAction(holder, comment);
            this.checkUserVip(holder, comment);

            // The open-quote button's tap listener is set on every bind, even for rows where the
            // button stays hidden.
            this.checkOpenQuote(holder, comment);
        } catch (Exception e) {
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * The view's tag slot doubles as the storage for the running CountDownTimer. Any other tag
     * value is left uncancelled but is still cleared to null.
     */
    private void cancelOpenQuoteTimer(CommentViewHolder holder) {
        Object timer = holder.layoutOpenQuote.getTag();
        if (timer instanceof CountDownTimer) {
            ((CountDownTimer) timer).cancel();
        }
        // Clearing the tag means a second call finds no timer and does nothing.
        holder.layoutOpenQuote.setTag(null);
    }

    /**
     * Parses the QUOTE_LOCATOR extra as a JSON map and shows the total reading progress in the
     * circle. For example, progression 0.5 and totalProgression 0.375 become 50 and 37.5, and the
     * circle is set to 37 after truncation by intValue.
     */
    private void showCircularProgress(CommentViewHolder holder, Comment comment) {
        try {
            // A failure in parsing or in the lookups below is caught at the end of the method, so
            // the circle then stays as it was rather than appearing with wrong numbers.
            Map<String, Object> bookLocator = JsonUtils.jsonToObject(MapUtils.getString(comment.getExtras(), "QUOTE_LOCATOR"), new TypeToken<Map<String, Object>>() {
            });

            String chapterTitle = MapUtils.getString(bookLocator, "title", "-");
            Map locatorMap = MapUtils.getMap(bookLocator, "locations");

            // Missing keys default to 0, so a locator without locations shows an empty circle and
            // a tooltip reading 0 for both numbers.
            Double progression = MapUtils.getDouble(locatorMap, "progression", 0d);
            Double totalProgression = MapUtils.getDouble(locatorMap, "totalProgression", 0d);

            // Both fractions are turned into percentages once, here, and the tooltip listener
            // captures these values instead of reading the locator again.
            Double finalProgression = progression * 100;
            Double finalTotalProgression = totalProgression * 100;

            holder.layoutCircularProgress.setVisibility(View.VISIBLE);
            holder.layoutCircularProgress.setAlpha(1.0f);
            // Progress is passed as a truncated integer percentage together with
            // Const.MAX_PROGRESS as the second argument.
            holder.circularProgress.setProgress(finalTotalProgression.intValue(), Const.MAX_PROGRESS);

            // Tapping the circle shows a tooltip built from the title_quote_locator_progress_hint
            // format with the chapter title, chapter percent and total percent, in that order.
            holder.layoutCircularProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The string resources are looked up through the static MainActivity
                        // instance rather than this adapter's context.
                        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);

                        String progressionHintTmp = langUtils.getStringResourceByName("title_quote_locator_progress_hint");
                        String progressionHint = String.format(progressionHintTmp, chapterTitle, finalProgression.intValue(), finalTotalProgression.intValue());
                        TooltipUtils.show(context, holder.layoutCircularProgress, progressionHint);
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
     * Builds, but does not show, the block confirmation dialog. The comment must have a user,
     * since the name is formatted into the message before the dialog exists.
     */
    private AlertDialog newAskBlockOption(Handler handler, Comment comment) {
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);

        String message = langUtils.getStringResourceByName("title_comment_block_ask");
        // The localized template must contain one %s-style placeholder for the user name; a
        // template with a placeholder that cannot take the argument throws here.
        message = String.format(message, comment.getUser().getName());

        String deleteYes = langUtils.getStringResourceByName("title_block_dialog_ok");
        String deleteNo = langUtils.getStringResourceByName("title_block_dialog_cancel");

        AlertDialog dialog = new MyAlertDialog(this.context);

        dialog.setMessage(message);

        // Both buttons only send a message and dismiss. The actual blocking runs in
        // ConfirmBlockedItem.handleMessage on the looper the handler was created on, which is the
        // main thread for handlers made in the popup's click listener.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, deleteYes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // sendEmptyMessage queues the message, so the block work starts after this click
                // callback has returned.
                handler.sendEmptyMessage(CONFIRM);

                dialog.dismiss();
            }
        });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, deleteNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // CANCEL is sent for symmetry with CONFIRM; the receiving handler ignores every
                // code except CONFIRM.
                handler.sendEmptyMessage(CANCEL);
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * The quote is opened by an event subscriber, which receives this adapter's context cast to
     * Activity; a non-Activity context throws here.
     */
    private void openQuote(Comment comment) {
        EventBusUtils.post(new OnOpenQuoteEvent(comment, (Activity) this.context));
    }

    /**
     * Shows the first admin reply under the comment. Its avatar is always the configured share
     * icon URL rather than an image of the admin.
     */
    private void checkAdminComment(CommentViewHolder holder, Comment comment) {
        try {
            if (CollectionUtils.isEmpty(comment.getAdminComments())) {
                holder.layoutAdmin.setVisibility(View.GONE);
            } else {
                holder.layoutAdmin.setVisibility(View.VISIBLE);

                // get(0) is reached only when the list is non-empty, as checked above; any later
                // replies are not shown.
                Comment adminComment = comment.getAdminComments().get(0);

                if (adminComment.getContent() != null) {
                    holder.txtAdminContent.setText(adminComment.getContent());
                } else {
                    holder.txtAdminContent.setText("");
                }

                try {
                    // The Glide load has its own catch, so a failing icon URL does not stop the
                    // admin text and time from being filled.
                    Glide.with(this.context)
                            .load(ConfigCacheService.getSettingShareIconUrl())
                            .transform(new CircleCrop())
                            .apply(GlideConst.defaultRequestOptions())
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(holder.imgAdminAvatar);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }

                // Unlike the main comment, the admin reply prefers time over createdTime.
                Long lastTime = null;
                if (adminComment.getTime() != null) {
                    lastTime = adminComment.getTime();
                } else {
                    lastTime = adminComment.getCreatedTime();
                }

                if (lastTime != null) {
                    CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(lastTime);
                    holder.txtAdminTime.setText(relativeTime);
                } else {
                    holder.txtAdminTime.setText("");
                }
            }
        } catch (Exception e) {
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Same two-button shape as the block dialog but with a fixed, unformatted delete question; the
     * handler passed in decides what CONFIRM does.
     */
    private AlertDialog newAskOption(Handler handler) {
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        String message = langUtils.getStringResourceByName("title_ask_for_delete");
        String deleteYes = langUtils.getStringResourceByName("title_ask_for_delete_yes");
        String deleteNo = langUtils.getStringResourceByName("title_ask_for_delete_no");

        AlertDialog dialog = new MyAlertDialog(this.context);

        dialog.setMessage(message);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, deleteYes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(CONFIRM);

                dialog.dismiss();
            }
        });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, deleteNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(CANCEL);
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Reuses the delete yes and no labels with the bookmark question, and is paired with
     * ConfirmDeletedBookmarkItem by its only caller.
     */
    private AlertDialog newAskDeleteBookmarkOption(Handler handler) {
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        String message = langUtils.getStringResourceByName("title_comment_bookmark_ask");
        String deleteYes = langUtils.getStringResourceByName("title_ask_for_delete_yes");
        String deleteNo = langUtils.getStringResourceByName("title_ask_for_delete_no");

        AlertDialog dialog = new MyAlertDialog(this.context);

        dialog.setMessage(message);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, deleteYes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(CONFIRM);
                dialog.dismiss();
            }
        });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, deleteNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(CANCEL);
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Posts an info toast through the event bus, so whichever subscriber shows toasts does the
     * display.
     */
    private void showResult(String text) {
        EventBusUtils.post(OnShowToastEvent.fromMsg(text, CuteToast.INFO));
    }

    /**
     * Sets each tag before starting the matching background check, so the check's callback can
     * compare the tag with its comment and drop its result if the holder was rebound in the
     * meantime.
     */
    private void checkAction(CommentViewHolder holder, Comment comment) {
        try {
            this.checkAddComment(holder, comment);
            // Compared by identity in checkAddLike's callback, so only the exact Comment object of
            // the latest bind counts as current.
            holder.btnLike.setTag(comment);
            this.checkAddLike(holder, comment);
            holder.layoutAddBookmark.setTag(comment);
            this.checkAddBookmark(holder, comment);

            // Counts are filled last, from the statistic already on the comment, with no
            // background read.
            this.showActionResult(holder, comment);
        } catch (
                Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The VIP badge shows when the IS_PAID_USER extra is true. A null extras map or a missing key
     * reads as false through MapUtils.
     */
    private void checkUserVip(CommentViewHolder holder, Comment comment) {
        try {
            // The listener below is attached whether or not the badge is visible.
            boolean isPaidUser = MapUtils.getBoolean(comment.getExtras(), "IS_PAID_USER", false);

            if (isPaidUser) {
                holder.imageUserVip.setVisibility(View.VISIBLE);
            } else {
                holder.imageUserVip.setVisibility(View.GONE);
            }

            holder.imageUserVip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Falls back to the application context only when the adapter was built with a
                    // null context.
                    Context appContext = context != null ? context : MyApplication.getAppContext();

                    // The tooltip is shown by the static helper of the other CommentAdapter, in
                    // the community list package, which shares this holder type.
                    com.nortazo.mango.ui.community.listview.CommentAdapter.showTooltipVipUser(appContext, holder.imageUserVip);
                }
            });
        } catch (Exception e) {
            Log.e("MANGO", e.getLocalizedMessage(), e);
        }
    }

    /**
     * The comment count shows the statistic's review count and the like count its favorite count.
     * A null statistic, a null count or any count not above zero shows "0"; positive counts go
     * through NumberUtils.formatViewCount.
     */
    private void showActionResult(CommentViewHolder holder, Comment comment) {
        try {
            if (comment.getStatistic() != null) {
                BookStatistic statistic = comment.getStatistic();

                // The same null checks are repeated for the favorite count below, so either count
                // can be missing on its own.
                if (statistic.getReviewCount() != null && statistic.getReviewCount() > 0L) {
                    holder.txtNumOfComments.setText(NumberUtils.formatViewCount(statistic.getReviewCount()));
                } else {
                    holder.txtNumOfComments.setText("0");
                }
            } else {
                holder.txtNumOfComments.setText("0");
            }

            if (comment.getStatistic() != null) {
                BookStatistic statistic = comment.getStatistic();

                if (statistic.getFavoriteCount() != null && statistic.getFavoriteCount() > 0L) {
                    holder.txtNumOfLiked.setText(NumberUtils.formatViewCount(statistic.getFavoriteCount()));
                } else {
                    holder.txtNumOfLiked.setText("0");
                }
            } else {
                holder.txtNumOfLiked.setText("0");
            }
        } catch (
                Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Tapping the text or the comment button saves the comment as JSON under
     * LAST_COMMENT_NAVIGATE, then opens CommentDetailActivity with its id. Both steps run on a new
     * thread so the repository write stays off the main thread.
     */
    private void checkAddComment(CommentViewHolder holder, Comment comment) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // One catch covers the save and the launch, so a failed save also prevents
                        // the detail screen from opening.
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("commentId", comment.getId());

                            // A new repository is built from the application context on every tap.
                            StateRepository repository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                            repository.save(new RealmState("LAST_COMMENT_NAVIGATE", JsonUtils.objectToJson(comment)));


                            // CommentDetailActivity receives only commentId in its extras; the
                            // full comment exists only in the saved state.
                            Intent intent = new Intent(CommentAdapter.this.context, CommentDetailActivity.class);
                            intent.putExtras(bundle);

                            // The intent is sent after the save has returned, so the saved state
                            // is already written when the detail screen starts.
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                })).start();
            }
        };

        // In the review branch txtContent is hidden, so there only layoutAddComment receives this
        // tap.
        holder.txtContent.setOnClickListener(onClickListener);
        holder.layoutAddComment.setOnClickListener(onClickListener);
    }

    /**
     * Reads whether this comment is marked liked from the state repository on a background thread,
     * then on the main thread sets the button and attaches the like listener.
     */
    private void checkAddLike(CommentViewHolder holder, Comment comment) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The liked mark is the existence of a record under this key plus the comment
                    // id; its value is not read.
                    String isLikedKey = "HAS_COMMENT_LIKED_" + comment.getId();

                    StateRepository repository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    // isExists runs on the background thread, which keeps the repository read off
                    // the main thread.
                    boolean isLiked = repository.isExists(isLikedKey);

                    (new Handler(Looper.getMainLooper())).post(() -> {
                        // A holder rebound to another comment meanwhile keeps its new state.
                        if (holder.btnLike.getTag() != comment) {
                            return;
                        }
                        showLikeInfo(holder, isLiked);
                        // liked and unLiked both call handleLikeClick, which chooses the direction
                        // from the stored key rather than from the button's new state.
                        holder.btnLike.setOnLikeListener(new OnLikeListener() {

                        @Override
                        public void liked(LikeButton likeButton) {
                            handleLikeClick(holder, comment);
                        }

                        @Override
                        public void unLiked(LikeButton likeButton) {
                            handleLikeClick(holder, comment);
                        }
                        });
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        })).start();

        // A tap anywhere on the like area is forwarded to the LikeButton, so it goes through the
        // same listener and animation as a direct tap.
        holder.layoutAddLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // performClick runs synchronously, so the like listener fires within this
                    // call.
                    holder.btnLike.performClick();
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Toggles the like using the stored mark as the current state. For a favoriteCount of 4 that
     * is not liked, it posts a star event with delta +1, shows 5 and sets the button liked; when
     * liked, it shows 3 and delta -1.
     */
    private void handleLikeClick(CommentViewHolder holder, Comment comment) {
        try {
            // The key must match the one checkAddLike reads. This method only reads it; nothing
            // here writes or deletes it.
            String isLikedKey = "HAS_COMMENT_LIKED_" + comment.getId();

            StateRepository repository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // The lookup runs on the calling thread, which is the main thread when the LikeButton
            // callback calls it.
            boolean isLiked = repository.isExists(isLikedKey);

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A missing statistic or count counts as 0, so the first like of a comment
                        // without statistics displays 1.
                        long currentFavoriteCount = comment.getStatistic() != null && comment.getStatistic().getFavoriteCount() != null ? comment.getStatistic().getFavoriteCount() : 0;
                        // The new count is captured once, here, before the UI update is posted, so
                        // later events cannot change what this tap displays.
                        long newFavoriteCount = currentFavoriteCount + (isLiked ? -1 : 1);

                        // The event carries the count before the change and the delta of +1 or -1,
                        // so its subscriber can apply the change itself.
                        OnAddCommentStarEvent event = new OnAddCommentStarEvent(comment.getId(), currentFavoriteCount, (!isLiked) ? 1 : -1);
                        event.setBookId(comment.getBookId());

                        EventBusUtils.post(event);

                        (new Handler(Looper.getMainLooper())).post(() -> {
                            // Posted to the main looper, so the count and button change after the
                            // star event above has been posted.
                            try {
                                BookStatistic statistic = comment.getStatistic();

                                // A missing statistic is created and attached to the comment, so
                                // showActionResult finds the new count on the next bind.
                                if (statistic == null) {
                                    statistic = new BookStatistic();
                                    comment.setStatistic(statistic);
                                }

                                // The new count is written into the shared Comment object, which
                                // updates the same data the list holds.
                                statistic.setFavoriteCount(newFavoriteCount);

                                holder.txtNumOfLiked.setText(NumberUtils.formatViewCount(comment.getStatistic().getFavoriteCount()));

                                // The button shows the opposite of the state read from storage,
                                // matching the count just displayed.
                                showLikeInfo(holder, !isLiked);
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            }
                        });

                        // Removing a like posts the delete event; adding one posts the add event
                        // plus a log event. The log event has no counterpart for removal.
                        EventBusUtils.post(isLiked ? new OnDeleteFavouriteCommentEvent(comment.getId()) : new OnAddFavouriteCommentEvent(comment.getId()));

                        if (!isLiked) {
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
     * Always posts to the main looper, even when already on the main thread, so the button state
     * is applied after the current message completes.
     */
    private void showLikeInfo(CommentViewHolder holder, boolean isLiked) {
        (new Handler(Looper.getMainLooper())).post(() -> {
            try {
                // setLiked updates the button's visual state.
                holder.btnLike.setLiked(isLiked);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Switches between the filled and the outline bookmark icon, posted to the main looper like
     * showLikeInfo so background callers can use it.
     */
    private void showBookmarkStatus(CommentViewHolder holder, boolean isBookmark) {
        (new Handler(Looper.getMainLooper())).post(() -> {
            try {
                if (isBookmark) {
                    holder.imageBookmark.setImageResource(R.drawable.baseline_bookmark_fill_19);
                } else {
                    holder.imageBookmark.setImageResource(R.drawable.baseline_bookmark_19);
                }
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Shows the sign-in-required toast and opens LoginActivity with an empty bundle. Any failure,
     * such as a context that cannot start activities, ends in the sign-in error toast.
     */
    private void askLogin(Context context) {
        try {
            // The toast is posted before the launch, so it appears even if starting the activity
            // fails.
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
     * Finds the bookmark state, local first and remote only when the local check says no, then on
     * the main thread sets the icon and a tap listener. The listener captures that state, so each
     * change re-runs this method to refresh it.
     */
    private void checkAddBookmark(CommentViewHolder holder, Comment comment) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // currentUser is null when nobody is signed in, and it is passed to the remote
                    // check as it is.
                    final User currentUser = UserService.getInstance().getCurrentUser();

                    // A local hit skips the remote lookup entirely, so one tap-free bind costs at
                    // most two lookups.
                    boolean isBookmark = CommentBookmarkService.getInstance().isLocalBookmark(comment);
                    if (!isBookmark) {
                        isBookmark = CommentBookmarkService.getInstance().isRemoteBookmark(comment, currentUser);
                    }

                    // The effectively-final copy lets the posted lambda and the click listener
                    // capture the result.
                    final boolean finalIsBookmark = isBookmark;

                    (new Handler(Looper.getMainLooper())).post(() -> {
                        // A holder rebound to another comment meanwhile keeps its new state.
                        if (holder.layoutAddBookmark.getTag() != comment) {
                            return;
                        }
                        showBookmarkStatus(holder, finalIsBookmark);
                        // The listener is replaced on every check, so the add-or-remove choice
                        // always follows the last completed check rather than the icon on screen.
                        holder.layoutAddBookmark.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Signed-out users are sent to login, and the return skips the
                                // cache cleanup at the end.
                                if (!UserService.getInstance().isSignedIn()) {
                                    askLogin(context);
                                    return;
                                } else {
                                    // A known bookmark asks before removal; an unknown one is
                                    // added at once with no dialog.
                                    if (finalIsBookmark) {
                                        // ConfirmDeletedBookmarkItem keeps this holder, so the
                                        // icon reset and re-check land on the row that was tapped.
                                        newAskDeleteBookmarkOption(new ConfirmDeletedBookmarkItem(comment, holder)).show();
                                    } else {
                                        // The add is requested and the log event posted at once;
                                        // the icon turns filled right away, before the save is
                                        // confirmed.
                                        CommentBookmarkService.getInstance().onAddFavourite(comment);

                                        EventBusUtils.post(new OnAddBookmarkCommentLogEvent(comment));

                                        // Setting the icon optimistically gives instant feedback,
                                        // and the delayed re-check below corrects it if the save
                                        // did not take.
                                        showBookmarkStatus(holder, true);

                                        // Re-check the bookmark state after the save has had time to complete
                                        android.os.Handler handler = new android.os.Handler();
                                        handler.postDelayed(() -> checkAddBookmark(holder, comment), 2 * DateUtils.SECOND_IN_MILLIS);
                                    }
                                }

                                // show() does not block, so these cache clears run right after the
                                // removal dialog opens, before the user answers, as well as after
                                // an add.
                                UserCacheService.getInstance().cleanBookmarkCommentScreen();
                                UserCacheService.getInstance().cleanAllActivityScreen();
                                UserCacheService.getInstance().cleanMyselfActivityScreen();
                            } catch (
                                    Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                        });
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        })).start();
    }

    /**
     * Shows a popup anchored at the quote box with copy and go-to actions. Copy puts quote, book
     * name and author on three lines, for example "passage\nTitle\nAuthor", taken from the text
     * views as currently shown.
     */
    private void openMenuQuote(CommentViewHolder holder, Comment comment) {
        try {
            // Creating the popup needs a context that can host a popup window; failures here and
            // in show() are caught and logged.
            PopupMenu popup = new PopupMenu(context, holder.layoutQuote);

            popup.getMenuInflater().inflate(R.menu.quote_item_options_menu, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    int itemId = item.getItemId();
                    if (itemId == R.id.btnCopy) {
                        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

                        // The text is read from the views, so an empty book or author line is
                        // still copied as an empty line after its newline.
                        ClipData clipData = ClipData.newPlainText(
                                "content",
                                holder.txtQuoteContent.getText().toString()
                                        + "\n" + holder.txtQuoteBookName.getText().toString()
                                        + "\n" + holder.txtQuoteAuthorName.getText().toString()
                        );

                        clipboardManager.setPrimaryClip(clipData);

                        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);

                        String msg = langUtils.getStringResourceByName("title_write_comment_quote");
                        msg += " " + langUtils.getStringResourceByName("title_copied");

                        EventBusUtils.post(OnShowToastEvent.fromMsg(msg, CuteToast.INFO));
                    } else if (itemId == R.id.btnGoto) {
                        openQuote(comment);
                    }
                    return true;
                }
            });
            // Unlike the options menu, which uses START, this popup aligns to the end of its
            // anchor.
            popup.setGravity(Gravity.END);
            popup.show();
        } catch (
                Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The open-quote button opens the same menu as a long press on the quote. Its listener
     * captures this bind's holder and comment.
     */
    private void checkOpenQuote(CommentViewHolder holder, Comment comment) {
        try {
            holder.layoutOpenQuote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openMenuQuote(holder, comment);
                }
            });
        } catch (Exception e) {
            Log.e("MANGO", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Only swaps the reference; no notify call is made here, so the caller has to notify the
     * adapter for rows to refresh.
     */
    public void setDataList(List<Comment> dataList) {
        this.dataList = dataList;
    }

    /**
     * A null list counts as empty, so the RecyclerView shows no rows instead of failing.
     */
    public int getItemCount() {
        if (this.dataList == null) {
            return 0;
        } else {
            return this.dataList.size();
        }
    }

    /**
     * Cancels pending Glide loads for both avatars when a row leaves the screen. The quote timer
     * is not touched here; it is cancelled at the next bind of this holder.
     */
    @Override
    public void onViewRecycled(CommentViewHolder holder) {
        try {
            // The super call comes first, and the shared catch means a Glide failure cannot stop
            // recycling.
            super.onViewRecycled(holder);
            // Clearing both targets keeps a late user or admin image from landing on the row this
            // holder shows next.
            Glide.with(context).clear(holder.imgUserAvatar);
            Glide.with(context).clear(holder.imgAdminAvatar);
        } catch (Exception e) {
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Receives the delete dialog's answer. On CONFIRM it deletes the comment through the search
     * service on a new thread, then on the UI thread removes it from the list, notifies the rows,
     * shows a success toast and posts delete events.
     */
    private class ConfirmDeletedItem extends Handler {
        private Object object;
        private Integer position;

        public ConfirmDeletedItem(Object object, Integer position) {
            this.object = object;
            this.position = position;
        }

        public void handleMessage(Message msg) {
            // The service is picked on every message, including CANCEL, before the code is
            // checked.
            final INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

            // Anything other than CONFIRM, including CANCEL, leaves the list and the server
            // untouched.
            if (msg.what == CONFIRM) {
                try {
                    Comment comment = (Comment) object;

                    (new Thread(new Runnable() {
                        public void run() {
                            try {
                                // If the remote delete throws, the UI update below never runs, so
                                // the row stays in the list and only a log line is written.
                                searchService.deleteComment(comment.getId());

                                // Removal is by object, not by index, and happens on the UI
                                // thread together with the adapter notice.
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            dataList.remove(comment);
                                            // Uses the position captured at tap time. For a list
                                            // of 5 with position 2 deleted, this removes row 2 and
                                            // the next line rebinds rows from 2 onward, so their
                                            // position tags shift down by one.
                                            notifyItemRemoved(position);
                                            // The rebind is what refreshes the layoutDelete tags
                                            // of the later rows; without it they would still point
                                            // at their old indexes.
                                            notifyItemRangeChanged(position, dataList.size());

                                            LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                                            String msg = langUtils.getStringResourceByName("title_delete_comment_success");

                                            showResult(msg);

                                            EventBusUtils.post(new OnDeleteCommentEvent(comment.getId(), comment.getBookId()));
                                        } catch (Exception e) {
                                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                            // Returning here skips the cleanup event below
                                            // whenever an earlier step fails.
                                            return;
                                        }

                                        try {
                                            // Posted after the delete event; a failure here is
                                            // swallowed without logging.
                                            EventBusUtils.post(new OnCleanAllCommunityEvent());
                                        } catch (Exception e) {

                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    })).start();
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Removes a bookmark after the dialog, resets the icon and re-checks the state that the tap
     * listener holds. Runs on the main thread.
     */
    private class ConfirmDeletedBookmarkItem extends Handler {
        /**
         * Stored as Object and cast back to Comment in handleMessage, so a non-Comment value
         * throws there and is only logged.
         */
        private Object object;
        private CommentViewHolder holder;

        public ConfirmDeletedBookmarkItem(Object object, CommentViewHolder holder) {
            this.object = object;
            this.holder = holder;
        }

        /**
         * Unlike the delete and block handlers, the unbookmark runs directly on the handler's
         * looper with no new thread.
         */
        public void handleMessage(Message msg) {
            if (msg.what == CONFIRM) {
                try {
                    Comment comment = (Comment) object;

                    // The delete is requested before the icon changes, and the re-check two
                    // seconds later shows the stored result.
                    CommentBookmarkService.getInstance().onDeleteFavourite(comment);

                    // Resets the icon at once so the row reflects the removal before the re-check
                    // runs.
                    showBookmarkStatus(holder, false);

                    // Re-check after the delete, as the add path does, to rebind the listener
                    new Handler().postDelayed(() -> checkAddBookmark(holder, comment), 2 * DateUtils.SECOND_IN_MILLIS);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Receives the block dialog's answer. On CONFIRM it adds the comment's user to the current
     * user's block list on a new thread, then on the UI thread shows a success toast naming that
     * user and posts the blocked user's id. This handler leaves the list and its rows unchanged.
     */
    private class ConfirmBlockedItem extends Handler {
        private Object object;
        private Integer position;

        public ConfirmBlockedItem(Object object, Integer position) {
            this.object = object;
            this.position = position;
        }

        /**
         * Only CONFIRM starts any work; CANCEL does nothing.
         */
        public void handleMessage(Message msg) {
            if (msg.what == CONFIRM) {
                try {
                    Comment comment = (Comment) object;

                    (new Thread(new Runnable() {
                        public void run() {
                            try {
                                // A null current user throws here, and the catch only logs it, so
                                // no toast or event is posted.
                                UserBlockListService.getInstance().addBlockedUserId(UserService.getInstance().getCurrentUser().getId(), comment.getUser());

                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                                            String message = langUtils.getStringResourceByName("title_comment_block_success");
                                            // Formats the same way as the dialog message, so the
                                            // success template also expects one placeholder for
                                            // the user name.
                                            message = String.format(message, comment.getUser().getName());

                                            EventBusUtils.post(OnShowToastEvent.fromMsg(message, CuteToast.SUCCESS));

                                            // The event carries only the user id, for subscribers
                                            // that react to the new block.
                                            EventBusUtils.post(new OnAddBlockedUserEvent(comment.getUser().getId()));
                                        } catch (Exception e) {
                                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    })).start();
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }
    }
}
