/*
 * Binds a list of community comments to RecyclerView rows, laying each row out as a review, a
 * quote with book and reading-position details, or plain text, and wiring its author, like,
 * bookmark, book and options-menu controls. onBindViewHolder fills the parts it can fill at once,
 * then calls the check helpers; several of these read stored state or services on a new thread and
 * post the result back to the main looper, where isBoundTo drops results for a holder that now
 * shows another comment. Delete, block and bookmark removal go through a confirmation dialog whose
 * buttons send CONFIRM or CANCEL to a Handler subclass, and only CONFIRM does the work. Outcomes
 * such as deletes, likes, bookmarks and blocks are announced by posting events through
 * EventBusUtils. The adapter shares dataList with its owner, and view tags carry per-row state:
 * the bound position on the options button, the running quote timer on the open-quote button and
 * the bookmark flag on the bookmark button.
 */
package com.nortazo.mango.ui.community.listview;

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
import android.view.MenuInflater;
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
import com.nortazo.mango.service.OpenBookService;
import com.nortazo.mango.service.UserBlockListService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.activity.commentdetail.CommentDetailActivity;
import com.nortazo.mango.ui.activity.review.ReviewActivity;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.userdetailpublic.PublicUserDetailHelper;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.BookCoverUtils;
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
import com.tooltip.Tooltip;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holders are reused across comments, so most listeners and visibilities are set again on every
 * bind; a listener left from an earlier bind would act on the comment that holder showed before.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {
    /**
     * Message codes the confirm dialogs send to their Handler. Each confirm handler in this class
     * checks msg.what against CONFIRM (0) only, so CANCEL (1) does nothing when it arrives.
     */
    public static final int CANCEL = 1;
    public static final int CONFIRM = 0;
    private static Map<String, String> favouriteIdMap = new HashMap<>();
    /**
     * Used for resources, Glide loads, popup menus and dialogs. The delete and block handlers cast
     * it to Activity for runOnUiThread, so those paths need an Activity context.
     */
    private Context context;
    private AlertDialog progressDialog;
    private LayoutInflater mInflater;
    /**
     * The list passed in by the owner, not a copy: deletes remove from this same list, and the
     * positions stored in the options button tags index into it.
     */
    private List<Comment> dataList;
    /**
     * Gates the per-row options button; even when true, the button stays hidden for a comment
     * without an author or while there is no current user.
     */
    private boolean showDelete = false;
    /**
     * Set only when the context is an Activity, otherwise null. Review opening, like handling,
     * clipboard copy, tooltips and the open-quote event go through it.
     */
    private Activity activity;

    /**
     * Stores the given list reference itself, so later changes to that list show up once the owner
     * notifies the adapter.
     */
    public CommentAdapter(Context context,
                          List<Comment> dataList, boolean showDelete) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
        this.showDelete = showDelete;

        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    /**
     * Inflates with the parent's context and attachToRoot false, because RecyclerView attaches the
     * row itself; every row uses the same layout, so viewType is not read.
     */
    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.comment_item_community, parent, false);

        return new CommentViewHolder(view);
    }

    /**
     * Fills a reused holder for the comment at position: author name and color, the type-specific
     * content, relative time, avatar and options button, then the action, book, VIP and open-quote
     * helpers. An exception anywhere in this outer block stops the rest of the bind and is only
     * logged, so the row stays partly filled.
     */
    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder,
                                 int position) {
        try {
            final Comment comment = dataList.get(position);
            // The holder may still run the open-quote countdown of the comment it showed before;
            // stopping it first keeps that timer from fading or hiding the button on the new
            // comment's row.
            cancelOpenQuoteTimer(holder);

            if (comment.getUser() != null) {
                holder.txtUserName.setText(comment.getUser().getName());

                int userNameColor;
                // Admin status comes from the author's email through the config cache. Both colors
                // are set explicitly on every bind so a reused view never keeps the color of the
                // previous author.
                boolean isAdmin = ConfigCacheService.isAdmin(comment.getUser().getEmail());
                if (isAdmin) {
                    userNameColor = context.getResources().getColor(R.color.colorTextHighlight, null);
                } else {
                    userNameColor = context.getResources().getColor(R.color.colorText, null);
                }
                holder.txtUserName.setTextColor(userNameColor);
                holder.txtUserName.setOnClickListener(v -> PublicUserDetailHelper.openUserDetail(context, comment.getUser()));
            } else {
                // Without an author the click listeners and any pending avatar load are cleared,
                // so a reused holder neither opens the previous author's page nor receives that
                // author's image when the load completes.
                holder.txtUserName.setText("N/A");
                holder.txtUserName.setTextColor(context.getResources().getColor(R.color.colorText, null));
                holder.txtUserName.setOnClickListener(null);
                holder.imgUserAvatar.setOnClickListener(null);
                Glide.with(context).clear(holder.imgUserAvatar);
                holder.imgUserAvatar.setImageResource(R.drawable.default_image);
            }

            // One of three layouts is chosen per bind, and each branch sets the visibility of the
            // same seven content views, so no view keeps the state it had for a previously bound
            // comment type.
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
                    holder.txtContentReview.setText(StringUtils.EMPTY);
                }

                // Tapping the review text opens ReviewActivity with the comment id under the key
                // reviewId. A failure while building or starting that Intent becomes an error
                // toast; anything else in the click is only logged.
                holder.txtContentReview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            AlphaAnimationUtils.start(v);

                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("reviewId", comment.getId());

                                Intent mIntent = new Intent(activity, ReviewActivity.class);
                                mIntent.putExtras(bundle);
                                activity.startActivity(mIntent);
                            } catch (Exception ex) {
                                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                            }
                        } catch (Exception ex) {
                            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    }
                });
            } else if (CommentType.quote.equals(comment.getType())) {
                // Quote rows show the user's own text above the quoted passage, with book name and
                // author taken from the BOOK entry of the extras when it exists.
                holder.txtContent.setVisibility(View.VISIBLE);
                holder.layoutQuote.setVisibility(View.VISIBLE);
                holder.txtContentReview.setVisibility(View.GONE);
                holder.txtReviewNote.setVisibility(View.GONE);
                holder.txtQuoteNote.setVisibility(View.VISIBLE);
                holder.layoutOpenQuote.setVisibility(View.GONE);
                holder.layoutCircularProgress.setVisibility(View.GONE);

                if (comment.getContent() != null) {
                    holder.txtContent.setText(comment.getContent());
                    // Sets 10 dp on the left, top and right and 0 at the bottom, converted to
                    // pixels for the screen density. The margins are only applied when there is
                    // content text.
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.txtContent.getLayoutParams();
                    lp.setMargins(
                            UIUtils.dpiToPixel(context, 10)
                            , UIUtils.dpiToPixel(context, 10)
                            , UIUtils.dpiToPixel(context, 10)
                            , 0);
                } else {
                    holder.txtContent.setText(StringUtils.EMPTY);
                }

                if (comment.getQuote() != null) {
                    holder.txtQuoteContent.setText(comment.getQuote());
                } else {
                    holder.txtQuoteContent.setText(StringUtils.EMPTY);
                }

                // MapUtils already returns the default for a null map, but the explicit null check
                // keeps the cast below from running on missing extras. Both labels are cleared
                // when BOOK is absent so a reused row shows no old book.
                if (comment.getExtras() != null
                        && MapUtils.getObject(comment.getExtras(), "BOOK", null) != null) {
                    Map bookInfo = (Map) MapUtils.getObject(comment.getExtras(), "BOOK");
                    holder.txtQuoteBookName.setText(MapUtils.getString(bookInfo, "BOOK_NAME", StringUtils.EMPTY));
                    holder.txtQuoteAuthorName.setText(MapUtils.getString(bookInfo, "BOOK_AUTHOR", StringUtils.EMPTY));
                } else {
                    holder.txtQuoteBookName.setText(StringUtils.EMPTY);
                    holder.txtQuoteAuthorName.setText(StringUtils.EMPTY);
                }

                // Returning true consumes the long press, so views that also carry the tap
                // listener below do not run it on release.
                View.OnLongClickListener menuOnLongClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        openMenuQuote(holder, comment);
                        return true;
                    }
                };

                // The same long-press menu goes on the whole quote block and on its three text
                // views, so a long press opens it whichever of these views receives the touch.
                holder.layoutQuote.setOnLongClickListener(menuOnLongClickListener);
                holder.txtQuoteContent.setOnLongClickListener(menuOnLongClickListener);
                holder.txtQuoteBookName.setOnLongClickListener(menuOnLongClickListener);
                holder.txtQuoteAuthorName.setOnLongClickListener(menuOnLongClickListener);

                View.OnClickListener quoteOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            AlphaAnimationUtils.start(v);

                            // Show the "open quote" button for a while, fading it out during the last two seconds
                            // Each tap cancels the timer of the tap before.
                            cancelOpenQuoteTimer(holder);
                            holder.layoutOpenQuote.setVisibility(View.VISIBLE);
                            holder.layoutOpenQuote.setAlpha(1.0f);
                            // CountDownTimer(10000, 100) runs ten seconds with a tick about every
                            // 100 ms. Only ticks in the last 2000 ms lower alpha by 0.02, so
                            // roughly 20 ticks take it from 1.0 to about 0.6 before onFinish hides
                            // the button. Storing the timer in the button's tag is what lets
                            // cancelOpenQuoteTimer find and stop it.
                            holder.layoutOpenQuote.setTag(new CountDownTimer(10000, 100) {
                                public void onTick(long millisUntilFinished) {
                                    if (millisUntilFinished < 2000) {
                                        try {
                                            holder.layoutOpenQuote.setAlpha(holder.layoutOpenQuote.getAlpha() - 0.02f);
                                        } catch (Exception ex) {
                                            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                                        }
                                    }
                                }

                                public void onFinish() {
                                    try {
                                        holder.layoutOpenQuote.setVisibility(View.GONE);
                                    } catch (Exception ex) {
                                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                                    }
                                }
                            }.start());

                            // The reading-position ring appears together with the open-quote
                            // button but has no timer; it stays visible until the next bind of
                            // this holder hides it.
                            showCircularProgress(holder, comment);
                        } catch (Exception ex) {
                            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    }
                };

                // Taps go on the content area and the two book labels, not on layoutQuote itself,
                // which only carries the long press.
                holder.layoutQuoteContent.setOnClickListener(quoteOnClickListener);
                holder.txtQuoteBookName.setOnClickListener(quoteOnClickListener);
                holder.txtQuoteAuthorName.setOnClickListener(quoteOnClickListener);
            } else {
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
                    holder.txtContent.setText(StringUtils.EMPTY);
                }
            }

            // createdTime takes precedence over time. With neither set, the label is cleared
            // instead of keeping another comment's time; otherwise getRelativeTimeSpanString
            // compares the epoch milliseconds with now and yields text such as "3 hours ago".
            Long commentTime = null;
            if (comment.getCreatedTime() != null) {
                commentTime = comment.getCreatedTime();
            } else {
                commentTime = comment.getTime();
            }
            if (commentTime != null) {
                CharSequence end = DateUtils.getRelativeTimeSpanString(commentTime);
                holder.txtTime.setText(end);
            } else {
                holder.txtTime.setText(StringUtils.EMPTY);
            }

            // Without an author the avatar keeps the default set above and there is no menu
            // button. The menu listener below reads the author's id, so it depends on that button
            // staying hidden.
            if (comment.getUser() == null) {
                holder.layoutDelete.setVisibility(View.GONE);
            } else {
                // A non-blank photo URL loads a circle-cropped image, with the default picture as
                // placeholder, error and fallback; a blank or null URL falls through to a round
                // letter tile.
                if (StringUtils.isNotBlank(comment.getUser().getPhotoUrl())) {
                    try {
                        Glide.with(context)
                                .load(comment.getUser().getPhotoUrl())
                                .transform(new CircleCrop())
                                .apply(GlideConst.defaultRequestOptions())
                                .placeholder(R.drawable.default_image)
                                .error(R.drawable.default_image)
                                .fallback(R.drawable.default_image)
                                .into(holder.imgUserAvatar);
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                } else {
                    try {
                        // The tile shows the first character of the name in a color ColorGenerator
                        // picks from its palette by the user id, so one author keeps the same
                        // color across rows. An empty or null name throws here; the exception is
                        // logged and the avatar is left as it was.
                        String firstChar = String.valueOf(comment.getUser().getName().charAt(0));
                        int drawableColor = ColorGenerator.MATERIAL.getColor(comment.getUser().getId());
                        TextDrawable textDrawable = TextDrawable.builder().buildRound(firstChar, drawableColor);
                        holder.imgUserAvatar.setImageDrawable(textDrawable);
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }

                // The options button is shown only when showDelete is set, the comment has an
                // author and a current user exists; which menu it opens is decided later, at tap
                // time.
                if (showDelete && UserService.getInstance().getCurrentUser() != null) {
                    holder.layoutDelete.setVisibility(View.VISIBLE);
                } else {
                    holder.layoutDelete.setVisibility(View.GONE);
                }

                holder.imgUserAvatar.setOnClickListener(v -> PublicUserDetailHelper.openUserDetail(context, comment.getUser()));
            }

            // Built on every bind but read at tap time, so sign-in state and the current user are
            // checked when the menu opens. The signed-in author of the comment gets the full menu
            // with edit and delete; every other viewer gets the public menu.
            View.OnClickListener menuOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);

                    // The item position is stored in the view tag
                    int positionCom = (int) v.getTag();
                    // The comment to delete or block is looked up through the position stored in
                    // the tag. The handlers later remove it from dataList by object and use the
                    // same position for the change notifications.
                    final Object objectForDeletion = dataList.get(positionCom);
                    int menuId = R.menu.comment_item_options_menu;
                    if (!UserService.getInstance().isSignedIn() ||
                            !UserService.getInstance().getCurrentUser()
                                    .getId().equals(comment.getUser().getId())) {
                        menuId = R.menu.comment_item_options_menu_public;
                    }

                    // The popup is anchored on the author name and aligned to the start edge,
                    // while the row's options button only triggers it.
                    PopupMenu popup = new PopupMenu(context, holder.txtUserName);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(menuId, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            int itemId = menuItem.getItemId();
                            if (itemId == R.id.btnEdit) {
                                EventBusUtils.post(new OnOpenEditorCommentEvent(comment));
                            } else if (itemId == R.id.btnDelete) {
                                // Each confirmation gets a new handler holding the comment and its
                                // position. The Handler is created here on the main thread, so the
                                // dialog's messages are handled on the main looper.
                                Handler handler = new ConfirmDeletedItem(objectForDeletion, positionCom);
                                AlertDialog alertDialog = newAskOption(handler);
                                alertDialog.show();
                            } else if (itemId == R.id.btnBlock) {
                                Handler blockHandler = new ConfirmBlockedItem(objectForDeletion, positionCom);
                                AlertDialog blockAlertDialog = newAskBlockOption(blockHandler, comment);
                                blockAlertDialog.show();
                            }

                            return true;
                        }
                    });
                    popup.setGravity(Gravity.START);
                    popup.show();
                }
            };
            holder.layoutDelete.setOnClickListener(menuOnClickListener);
            // Stores the bind-time position. After a delete, notifyItemRangeChanged rebinds the
            // following rows, which writes their new positions into these tags.
            holder.layoutDelete.setTag(position);

            // Each helper catches its own errors, so a failure in one still lets the others run;
            // the like, bookmark and book lookups complete later on their own threads.
            checkAction(holder, comment);
            checkBookInfo(holder, comment);
            checkUserVip(holder, comment);
            checkOpenQuote(holder, comment);
        } catch (Exception e) {
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Reads QUOTE_LOCATOR from the extras as a JSON string: title names the chapter, and locations
     * holds progression within the chapter and totalProgression within the book, each multiplied
     * by 100. Missing values default to 0 and a missing title to "-". Any exception before the
     * ring is made visible leaves it hidden.
     */
    private void showCircularProgress(CommentViewHolder holder, Comment comment) {
        try {
            Map quoteLocatorData = JsonUtils.jsonToObject(MapUtils.getString(comment.getExtras(), "QUOTE_LOCATOR"), new TypeToken<Map>() {
            });
            String chapterTitle = MapUtils.getString(quoteLocatorData, "title", "-");
            Map quoteLocatorInfo = MapUtils.getMap(quoteLocatorData, "locations");
            Double progression = MapUtils.getDouble(quoteLocatorInfo, "progression", 0d);
            Double totalProgression = MapUtils.getDouble(quoteLocatorInfo, "totalProgression", 0d);

            // Example: progression 0.375 and totalProgression 0.62 give 37.5 and 62.0; intValue
            // truncates them to 37 and 62 for the ring and the tooltip.
            Double finalProgression = progression * 100;
            Double finalTotalProgression = totalProgression * 100;
            holder.layoutCircularProgress.setVisibility(View.VISIBLE);
            holder.layoutCircularProgress.setAlpha(1.0f);
            // The second argument is the maximum, so the ring is filled by the book-wide
            // percentage out of 100.
            holder.circularProgress.setProgress(finalTotalProgression.intValue(), 100d);

            holder.layoutCircularProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String hintMessage = new LangUtils(MainActivity.mainActivityInstance)
                                .getStringResourceByName("title_quote_locator_progress_hint");
                        // The hint string is formatted with the chapter title, the chapter
                        // percentage and the book percentage in that order, and the tooltip is
                        // anchored on the ring itself.
                        String tooltipText = String.format(hintMessage, chapterTitle, finalProgression.intValue(), finalTotalProgression.intValue());

                        TooltipUtils.show(activity, holder.layoutCircularProgress, tooltipText);
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Builds, but does not show, the block confirmation; its message gets the author's name
     * through String.format. Yes sends CONFIRM and No sends CANCEL to the given handler before
     * dismissing, and the caller shows the dialog.
     */
    private AlertDialog newAskBlockOption(Handler yesHandler, Comment comment) {
        String message = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_comment_block_ask");
        String msgYes = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_block_dialog_ok");
        String msgNo = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_block_dialog_cancel");

        message = String.format(message, comment.getUser().getName());

        // Texts come from LangUtils by resource name through MainActivity.mainActivityInstance, so
        // that instance has to be set before any of these dialogs is built.
        AlertDialog myQuittingDialogBox = new MyAlertDialog(context);
        // set the messsage to display
        myQuittingDialogBox.setMessage(message);

        // set the confirm button
        myQuittingDialogBox.setButton(DialogInterface.BUTTON_POSITIVE, msgYes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        yesHandler.sendEmptyMessage(CONFIRM);

                        // Close dialog
                        dialog.dismiss();
                    }
                });

        // set the cancel button
        myQuittingDialogBox.setButton(DialogInterface.BUTTON_NEGATIVE, msgNo,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        yesHandler.sendEmptyMessage(CANCEL);

                        // Close dialog
                        dialog.dismiss();
                    }
                });

        return myQuittingDialogBox;
    }

    /**
     * Jumping to the quoted passage is left to whoever subscribes to OnOpenQuoteEvent; the event
     * carries the comment and the hosting activity, which is null when the adapter has a
     * non-Activity context.
     */
    private void openQuote(Comment comment) {
        EventBusUtils.post(new OnOpenQuoteEvent(comment, activity));
    }

    /**
     * Same dialog shape as the block confirmation, using the delete texts and no formatted name.
     */
    private AlertDialog newAskOption(Handler yesHandler) {
        String message = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_ask_for_delete");
        String msgYes = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_ask_for_delete_yes");
        String msgNo = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_ask_for_delete_no");

        AlertDialog myQuittingDialogBox = new MyAlertDialog(context);
        // set the messsage to display
        myQuittingDialogBox.setMessage(message);

        // set the confirm button
        myQuittingDialogBox.setButton(DialogInterface.BUTTON_POSITIVE, msgYes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        yesHandler.sendEmptyMessage(CONFIRM);

                        // Close dialog
                        dialog.dismiss();
                    }
                });

        // set the cancel button
        myQuittingDialogBox.setButton(DialogInterface.BUTTON_NEGATIVE, msgNo,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        yesHandler.sendEmptyMessage(CANCEL);

                        // Close dialog
                        dialog.dismiss();
                    }
                });

        return myQuittingDialogBox;
    }

    /**
     * Deletes one comment once the delete dialog confirms. It keeps the comment as Object and
     * casts it back, and holds the position read from the options button tag when the menu was
     * used.
     */
    private class ConfirmDeletedItem extends Handler {
        private Object object;
        private Integer position;

        public ConfirmDeletedItem(Object object, Integer position) {
            this.object = object;
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            // The remote delete goes through the service NewsSearchFactory returns for this
            // provider.
            final INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

            if (msg.what == CONFIRM) {
                try {
                    Comment comment = (Comment) object;

                    // The service call runs off the main thread; only the list removal, adapter
                    // notifications and event posts go back through runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The remote delete runs on the new thread; if it throws, nothing
                                // is removed from the list and the failure is only logged.
                                newsSearchService.deleteComment(comment.getId());

                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // remove(Object) drops the first element equal to this
                                            // comment, then the removal is announced at the stored
                                            // position and later rows are rebound so their tags
                                            // hold their new positions. Example: deleting at 2 in
                                            // a list of 6 leaves 5 items, and rows now at 2 to 4
                                            // are rebound.
                                            dataList.remove(comment);
                                            notifyItemRemoved(position);
                                            notifyItemRangeChanged(position, dataList.size());
                                            showResult(new LangUtils(MainActivity.mainActivityInstance)
                                                    .getStringResourceByName("title_delete_comment_success"));

                                            // OnDeleteCommentEvent carries the comment and book
                                            // ids. If anything up to here throws, the return skips
                                            // the clean-all event below, whose own errors are
                                            // dropped without logging.
                                            EventBusUtils.post(new OnDeleteCommentEvent(comment.getId(), comment.getBookId()));
                                        } catch (Exception ex) {
                                            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                                            return;
                                        }

                                        try {
                                            EventBusUtils.post(new OnCleanAllCommunityEvent());
                                        } catch (Exception ex) {
                                        }
                                    }
                                });
                            } catch (Exception ex) {
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }).start();
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Blocks the comment's author for the current user after the block dialog confirms. This
     * handler does not change dataList; the block is announced by OnAddBlockedUserEvent with the
     * author's id.
     */
    private class ConfirmBlockedItem extends Handler {
        private Object object;
        private Integer position;

        public ConfirmBlockedItem(Object object, Integer position) {
            this.object = object;
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CONFIRM) {
                try {
                    Comment comment = (Comment) object;

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // Runs off the main thread and keys the block by the current
                                // user's id, so a current user must exist; the options button is
                                // only shown at bind time when one does.
                                UserBlockListService.getInstance()
                                        .addBlockedUserId(UserService.getInstance().getCurrentUser().getId(), comment.getUser());

                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The success toast names the blocked author by
                                            // formatting the localized text with the name.
                                            EventBusUtils.post(OnShowToastEvent
                                                    .fromMsg(
                                                            String.format(
                                                                    new LangUtils(MainActivity.mainActivityInstance)
                                                                            .getStringResourceByName("title_comment_block_success"),
                                                                    comment.getUser().getName()
                                                            ),
                                                            CuteToast.SUCCESS
                                                    )
                                            );

                                            EventBusUtils.post(new OnAddBlockedUserEvent(comment.getUser().getId()));
                                        } catch (Exception ex) {
                                            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                                            return;
                                        }
                                    }
                                });
                            } catch (Exception ex) {
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }).start();
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Info toast through the event bus; the subscriber decides where and how it is shown.
     */
    private void showResult(String msg) {
        EventBusUtils.post(OnShowToastEvent.fromMsg(msg, CuteToast.INFO));
    }

    /**
     * The tag is the only reference to the running timer. A null or non-timer tag is skipped by
     * the instanceof check, and clearing the tag makes a second call a no-op.
     */
    private void cancelOpenQuoteTimer(CommentViewHolder holder) {
        Object timer = holder.layoutOpenQuote.getTag();
        if (timer instanceof CountDownTimer) {
            ((CountDownTimer) timer).cancel();
        }
        holder.layoutOpenQuote.setTag(null);
    }

    /**
     * Guards results that arrive after async work: the holder must still sit at a valid position
     * whose element is this very comment object. Example: if the holder showing comment A at
     * position 3 is recycled for comment B, dataList.get(3) is B, the identity check fails and A's
     * result is dropped.
     */
    private boolean isBoundTo(CommentViewHolder holder, Comment comment) {
        int pos = holder.getAdapterPosition();
        return pos != RecyclerView.NO_POSITION && dataList != null
                && pos < dataList.size() && dataList.get(pos) == comment;
    }

    /**
     * Order matters only for error handling: the helpers run in sequence, and an exception
     * escaping one skips those after it.
     */
    private void checkAction(CommentViewHolder holder, Comment comment) {
        try {
            checkAddComment(holder, comment);
            checkAddLike(holder, comment);
            checkAddBookmark(holder, comment);
            showActionResult(holder, comment);
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            return;
        }
    }

    /**
     * reviewCount drives the comment counter and favoriteCount the like counter. A missing
     * statistic, a null count or a count of zero or less shows "0"; larger counts go through
     * NumberUtils.formatViewCount.
     */
    private void showActionResult(CommentViewHolder holder, Comment comment) {
        try {
            if (comment.getStatistic() != null) {
                BookStatistic bookStatistic = comment.getStatistic();
                if (bookStatistic.getReviewCount() != null && bookStatistic.getReviewCount() > 0) {
                    holder.txtNumOfComments.setText(NumberUtils.formatViewCount(bookStatistic.getReviewCount()));
                } else {
                    holder.txtNumOfComments.setText("0");
                }
            } else {
                holder.txtNumOfComments.setText("0");
            }

            if (comment.getStatistic() != null) {
                BookStatistic bookStatistic = comment.getStatistic();
                if (bookStatistic.getFavoriteCount() != null && bookStatistic.getFavoriteCount() > 0) {
                    holder.txtNumOfLiked.setText(NumberUtils.formatViewCount(bookStatistic.getFavoriteCount()));
                } else {
                    holder.txtNumOfLiked.setText("0");
                }
            } else {
                holder.txtNumOfLiked.setText("0");
            }
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            return;
        }
    }

    /**
     * Both the content text and the comment action open the detail screen; review rows have
     * txtContent hidden, so there only the action button does.
     */
    private void checkAddComment(CommentViewHolder holder, Comment comment) {
        View.OnClickListener openCommentOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("commentId", comment.getId());

                            Context applicationContext = MyApplication.getAppContext();
                            StateRepository stateRepository = new StateRepository(applicationContext.getApplicationContext());
                            // The whole comment is saved as JSON under LAST_COMMENT_NAVIGATE
                            // before the activity is started, so the state is already written when
                            // the detail screen is launched with the comment id.
                            RealmState commentState = new RealmState("LAST_COMMENT_NAVIGATE", JsonUtils.objectToJson(comment));
                            stateRepository.save(commentState);

                            Intent mIntent = new Intent(context, CommentDetailActivity.class);
                            mIntent.putExtras(bundle);
                            context.startActivity(mIntent);
                        } catch (Exception ex) {
                            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    }
                });
                t.start();
            }
        };

        holder.txtContent.setOnClickListener(openCommentOnClickListener);
        holder.layoutAddComment.setOnClickListener(openCommentOnClickListener);
    }

    /**
     * The liked state is read on a new thread; a stored key HAS_COMMENT_LIKED_ followed by the
     * comment id means liked. The button state and its listener are applied on the main looper.
     */
    private void checkAddLike(CommentViewHolder holder, Comment comment) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String key = "HAS_COMMENT_LIKED_" + comment.getId();

                    Context applicationContext = MyApplication.getAppContext();
                    StateRepository stateRepository = new StateRepository(applicationContext.getApplicationContext());
                    boolean isLiked = stateRepository.isExists(key);

                    Handler mainThread = new Handler(Looper.getMainLooper());
                    mainThread.post(() -> {
                        // If the holder was rebound while the read ran, neither the button state
                        // nor the listener is applied; the current bind sets its own.
                        if (!isBoundTo(holder, comment)) {
                            return;
                        }
                        showLikeInfo(holder, isLiked);
                        // Both callbacks call handleLikeClick, which decides the direction from
                        // the stored key rather than from the button's new state.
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
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
        t.start();

        // A tap anywhere in the like area is forwarded to the like button, so it follows the same
        // path as a tap on the button.
        holder.layoutAddLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    holder.btnLike.performClick();
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Toggles the like for a comment based on the stored key read here: key present means the tap
     * removes the like, key absent means it adds one. This class only reads that key; it announces
     * the change through events.
     */
    private void handleLikeClick(CommentViewHolder holder, Comment comment) {
        try {
            String key = "HAS_COMMENT_LIKED_" + comment.getId();
            final Context applicationContext = MyApplication.getAppContext();
            StateRepository stateRepository = new StateRepository(applicationContext.getApplicationContext());
            boolean isLikedSecond = stateRepository.isExists(key);

            // From the like button this already runs on the main thread, so runOnUiThread runs the
            // block at once; the count update below is posted again and runs after the events in
            // this block have been posted.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        long prevValue = 0;
                        if (comment.getStatistic() != null && comment.getStatistic().getFavoriteCount() != null) {
                            prevValue = comment.getStatistic().getFavoriteCount();
                        }
                        // Example: a favorite count of 5 becomes 4 when the key exists and 6 when
                        // it does not; a missing statistic or count starts from 0, so adding gives
                        // 1.
                        final long finalFavCount = prevValue + (isLikedSecond ? -1 : 1);

                        int diff = isLikedSecond ? -1 : 1;
                        OnAddCommentStarEvent commentLikeEvent = new OnAddCommentStarEvent(comment.getId(), prevValue, diff);
                        commentLikeEvent.setBookId(comment.getBookId());
                        EventBusUtils.post(commentLikeEvent);

                        Handler mainThread = new Handler(Looper.getMainLooper());
                        mainThread.post(() -> {
                            try {
                                // A missing statistic is created and attached to the comment so
                                // the new count survives the next bind of this row.
                                BookStatistic bookStatistic = comment.getStatistic();
                                if (bookStatistic == null) {
                                    bookStatistic = new BookStatistic();
                                    comment.setStatistic(bookStatistic);
                                }

                                bookStatistic.setFavoriteCount(finalFavCount);
                                holder.txtNumOfLiked.setText(NumberUtils.formatViewCount(comment.getStatistic().getFavoriteCount()));

                                showLikeInfo(holder, !isLikedSecond);
                            } catch (Exception ex) {
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        });

                        // Exactly one of the add or delete favourite events is posted per tap, and
                        // the log event below only when a like is added.
                        if (isLikedSecond) {
                            EventBusUtils.post(new OnDeleteFavouriteCommentEvent(comment.getId()));
                        } else {
                            OnAddFavouriteCommentEvent event = new OnAddFavouriteCommentEvent(comment.getId());
                            EventBusUtils.post(event);
                        }

                        if (!isLikedSecond) {
                            EventBusUtils.post(new OnAddFavouriteCommentLogEvent(comment));
                        }
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            return;
        }
    }

    /**
     * Posts to the main looper so it can be called from the background threads as well as from the
     * main thread.
     */
    private void showLikeInfo(CommentViewHolder holder, boolean isLiked) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(() -> {
            try {
                holder.btnLike.setLiked(isLiked);
            } catch (Exception ex) {
                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            }
        });
    }

    /**
     * Besides the icon, it stores the flag in the bookmark button's tag; the click listener reads
     * that tag to choose between removing and adding.
     */
    private void showBookmarkStatus(CommentViewHolder holder, boolean isBookmarked) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(() -> {
            try {
                holder.layoutAddBookmark.setTag(isBookmarked);
                if (isBookmarked) {
                    holder.imageBookmark.setImageResource(R.drawable.baseline_bookmark_fill_19);
                } else {
                    holder.imageBookmark.setImageResource(R.drawable.baseline_bookmark_19);
                }
            } catch (Exception ex) {
                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            }
        });
    }

    /**
     * Shows a sign-in hint and opens LoginActivity; if starting it fails, an error toast replaces
     * the navigation.
     */
    private void askLogin(Activity activity) {
        try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

            Bundle bundle = new Bundle();
            Intent mIntent = new Intent(activity, LoginActivity.class);
            mIntent.putExtras(bundle);
            activity.startActivity(mIntent);
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
        }
    }

    /**
     * Determines whether the comment is bookmarked on a new thread, then shows the icon and
     * attaches the click listener on the main looper. It is also called again after an add to
     * refresh the state.
     */
    private void checkAddBookmark(CommentViewHolder holder, Comment comment) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final User currentUser = UserService.getInstance().getCurrentUser();

                    // The local check comes first; the remote check with the current user runs
                    // only when the local one says no.
                    boolean isBookmark = CommentBookmarkService.getInstance().isLocalBookmark(comment);
                    if (!isBookmark) {
                        isBookmark = CommentBookmarkService.getInstance().isRemoteBookmark(comment, currentUser);
                    }

                    final boolean finalIsBookmark = isBookmark;

                    Handler mainThread = new Handler(Looper.getMainLooper());
                    mainThread.post(() -> {
                        // A result for a holder that now shows another comment is dropped,
                        // including the delayed re-check after an add.
                        if (!isBoundTo(holder, comment)) {
                            return;
                        }
                        showBookmarkStatus(holder, finalIsBookmark);
                        holder.layoutAddBookmark.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if (!UserService.getInstance().isSignedIn()) {
                                    askLogin(activity);
                                } else {
                                    // The tag holds the last shown state: TRUE asks to remove the
                                    // bookmark, anything else (false or no tag yet) adds it.
                                    if (Boolean.TRUE.equals(holder.layoutAddBookmark.getTag())) {
                                        Handler handler = new ConfirmDeletedBookmarkItem(comment, holder);
                                        AlertDialog alertDialog = newAskDeleteBookmarkOption(handler);
                                        alertDialog.show();
                                    } else {
                                        CommentBookmarkService.getInstance().onAddFavourite(comment);

                                        EventBusUtils.post(new OnAddBookmarkCommentLogEvent(comment));

                                        // The filled icon is shown before any confirmation comes
                                        // back, and the re-check two seconds later replaces it
                                        // with whatever the local and remote checks then report.
                                        showBookmarkStatus(holder, true);

                                        // Re-check the bookmark state after a short delay
                                        final Handler handler = new Handler();
                                        handler
                                                .postDelayed(() -> checkAddBookmark(holder, comment), 2000);
                                    }
                                }
                            } catch (Exception ex) {
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    });
                    });
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
        t.start();
    }

    /**
     * The book card starts hidden and stays hidden when the comment has no book id. With a book
     * id, a BOOK entry that has a cover is shown at once; a missing BOOK or cover triggers the
     * lookup in fillBookInfoExtra.
     */
    private void checkBookInfo(CommentViewHolder holder, Comment comment) {
        try {
            holder.layoutBook.setVisibility(View.GONE);

            Map bookInfo = comment.getExtras();
            if (StringUtils.isNotBlank(comment.getBookId())) {
                if ((bookInfo == null || MapUtils.getObject(bookInfo, "BOOK") == null)) {
                    fillBookInfoExtra(holder, comment);
                } else {
                    String bookCover = MapUtils.getString((Map) bookInfo.get("BOOK"), "BOOK_COVER");
                    if (bookCover == null) {
                        fillBookInfoExtra(holder, comment);
                    } else {
                        showBookInfo(holder, comment);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("MANGO", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * MapUtils.getBoolean yields false for null extras or a missing key, and also accepts a string
     * or number stored under IS_PAID_USER.
     */
    private void checkUserVip(CommentViewHolder holder, Comment comment) {
        try {
            boolean isVip = MapUtils.getBoolean(comment.getExtras(), "IS_PAID_USER", false);
            if (isVip) {
                holder.imageUserVip.setVisibility(View.VISIBLE);
            } else {
                holder.imageUserVip.setVisibility(View.GONE);
            }

            holder.imageUserVip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Falls back to the application context when the adapter was not built with an
                    // Activity.
                    Context mContext = activity != null? activity: MyApplication.getAppContext();
                    showTooltipVipUser(mContext, holder.imageUserVip);
                }
            });
        } catch (Exception ex) {
            Log.e("MANGO", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Static so other screens can show the same VIP hint; the tooltip closes on a tap and can be
     * cancelled.
     */
    public static void showTooltipVipUser(Context mContext, View view) {
        try {
            int colorTooltipBg = mContext.getResources().getColor(R.color.colorSearchTooltip, null);
            int colorText = mContext.getResources().getColor(R.color.colorTextPrimaryLight, null);
            String hintMessage = new LangUtils(MainActivity.mainActivityInstance)
                    .getStringResourceByName("title_vip_user");

            new Tooltip.Builder(view)
                    .setText(hintMessage)
                    .setTextColor(colorText)
                    .setBackgroundColor(colorTooltipBg)
                    .setCornerRadius(16f)
                    .setPadding(14f)
                    .setCancelable(true)
                    .setDismissOnClick(true)
                    .show();
        } catch (Exception ex) {
            Log.e("MANGO", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Offers going to the quote or copying it. The menu is anchored on the quote block and aligned
     * to the end edge; it opens from a long press on the quote or a tap on the open-quote button.
     */
    private void openMenuQuote(CommentViewHolder holder, Comment comment) {
        try {
            PopupMenu popup = new PopupMenu(context, holder.layoutQuote);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.quote_item_options_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int itemId = menuItem.getItemId();
                    if (itemId == R.id.btnGoto) {
                        openQuote(comment);
                    } else if (itemId == R.id.btnCopy) {
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies what the row's views display, not the comment model: quote text,
                        // book name and author name on three lines.
                        ClipData clip = ClipData.newPlainText("content",
                                holder.txtQuoteContent.getText().toString() + "\n"
                                        + holder.txtQuoteBookName.getText().toString() + "\n"
                                        + holder.txtQuoteAuthorName.getText().toString()
                        );
                        clipboard.setPrimaryClip(clip);

                        // The confirmation toast joins two localized strings with a space.
                        EventBusUtils.post(OnShowToastEvent
                                .fromMsg(
                                        new LangUtils(MainActivity.mainActivityInstance)
                                                .getStringResourceByName("title_write_comment_quote")
                                                + " " + new LangUtils(MainActivity.mainActivityInstance)
                                                .getStringResourceByName("title_copied")
                                        , CuteToast.INFO
                                )
                        );
                    }

                    return true;
                }
            });
            popup.setGravity(Gravity.END);
            popup.show();
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void checkOpenQuote(CommentViewHolder holder, Comment comment) {
        try {
            // The open-quote button, shown for a few seconds after tapping the quote, opens the
            // same menu as the long press.
            holder.layoutOpenQuote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMenuQuote(holder, comment);
                }
            });
        } catch (Exception ex) {
            Log.e("MANGO", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Shows the book card from the BOOK entry of the extras and hides the loading indicator. The
     * caller must make sure BOOK exists, since a missing entry throws inside the try and the card
     * stays visible but unfilled.
     */
    private void showBookInfo(CommentViewHolder holder, Comment comment) {
        try {
            holder.layoutBook.setVisibility(View.VISIBLE);
            holder.layoutBookProgress.setVisibility(View.GONE);
            Map bookInfo = (Map) comment.getExtras().get("BOOK");
            if (MapUtils.getString(bookInfo, "BOOK_NAME") != null) {
                holder.txtTitle.setText(MapUtils.getString(bookInfo, "BOOK_NAME"));
            } else {
                holder.txtTitle.setText(StringUtils.EMPTY);
            }

            if (MapUtils.getString(bookInfo, "BOOK_AUTHOR") != null) {
                holder.txtAuthor.setText(MapUtils.getString(bookInfo, "BOOK_AUTHOR"));
            } else {
                holder.txtAuthor.setText(StringUtils.EMPTY);
            }

            // Without a cover URL no load is started, so imgCover shows whatever was last set on
            // it.
            if (MapUtils.getString(bookInfo, "BOOK_COVER") != null) {
                try {
                    Glide.with(context)
                            .load(MapUtils.getString(bookInfo, "BOOK_COVER"))
                            .apply(GlideConst.defaultRequestOptions())
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(holder.imgCover);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }

            // The card is clickable only when BOOK_ID is present, and the tap opens that book
            // through OpenBookService.
            String bookId = MapUtils.getString(bookInfo, "BOOK_ID");
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(holder.layoutBookCardView);
                    OpenBookService.getInstance().openBook(context, bookId);
                }
            };
            if (MapUtils.getString(bookInfo, "BOOK_ID") != null) {
                holder.layoutBookCardView.setClickable(true);
                holder.layoutBookCardView.setOnClickListener(onClickListener);
            } else {
                holder.layoutBookCardView.setClickable(false);
            }
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Shows the loading indicator, then on a new thread finds the book data, from the local state
     * store or else from the service, puts it into the comment's extras as BOOK and shows it on
     * the main looper if the holder still shows this comment.
     */
    private void fillBookInfoExtra(CommentViewHolder holder, Comment comment) {
        holder.layoutBookProgress.setVisibility(View.VISIBLE);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The comment's extras are replaced by a copy of the existing ones, which
                    // receives the BOOK entry below. On a later bind, checkBookInfo finds BOOK with a cover and
                    // shows it without another lookup.
                    Map cachedData = comment.getExtras() != null ? new HashMap(comment.getExtras()) : new HashMap();
                    comment.setExtras(cachedData);

                    Context applicationContext = MyApplication.getAppContext();
                    StateRepository stateRepository = new StateRepository(applicationContext.getApplicationContext());
                    // One cache entry per book id, so comments on the same book share it.
                    String commentBookStateKey = "LAST_COMMENT_BOOK_DATA_" + comment.getBookId();

                    // Use the locally cached book data when available
                    if (stateRepository.isExists(commentBookStateKey)) {
                        String commentBookState = stateRepository.getValueById(commentBookStateKey);
                        Map bookState = JsonUtils.jsonToObject(commentBookState, new TypeToken<Map>() {
                        });
                        // Whichever source supplies it, BOOK is put into the comment's own extras,
                        // which is what showBookInfo reads.
                        cachedData.put("BOOK", bookState);

                        Handler mainThread = new Handler(Looper.getMainLooper());
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isBoundTo(holder, comment)) {
                                    showBookInfo(holder, comment);
                                }
                            }
                        });

                        return;
                    }

                    final INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    // The service is asked for the single book id and only the first result is
                    // used; with no result nothing is stored or shown.
                    List<Book> booksOfBooksIds = newsSearchService.getBooks(Arrays.asList(comment.getBookId()));
                    if (!CollectionUtils.isEmpty(booksOfBooksIds)) {
                        Book book = booksOfBooksIds.get(0);

                        Map bookInfo = new HashMap();
                        bookInfo.put("BOOK_ID", book.getId());
                        bookInfo.put("BOOK_NAME", book.getName());
                        // A book without an author stores an empty author name instead of null.
                        bookInfo.put("BOOK_AUTHOR", book.getAuthor() != null ? book.getAuthor().getName() : StringUtils.EMPTY);
                        bookInfo.put("BOOK_COVER", BookCoverUtils.getCoverUrlOnline(book));

                        cachedData.put("BOOK", bookInfo);

                        // Saved under the key checked above, so later binds of any comment on this
                        // book skip the service call.
                        RealmState bookState = new RealmState(commentBookStateKey, JsonUtils.objectToJson(bookInfo));
                        stateRepository.save(bookState);

                        Handler mainThread = new Handler(Looper.getMainLooper());
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isBoundTo(holder, comment)) {
                                    showBookInfo(holder, comment);
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.e("MANGO", ex.getLocalizedMessage(), ex);
                }
            }
        });
        t.start();
    }

    /**
     * Runs on the main looper like the other confirm handlers. After deleting, it resets the icon
     * and the bookmark state that the tap listener reads.
     */
    private class ConfirmDeletedBookmarkItem extends Handler {
        private Object object;
        private CommentViewHolder holder;

        public ConfirmDeletedBookmarkItem(Object object, CommentViewHolder holder) {
            this.object = object;
            this.holder = holder;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CONFIRM) {
                try {
                    Comment comment = (Comment) object;
                    // Runs on the main looper, unlike the comment delete, which starts its own
                    // thread.
                    CommentBookmarkService.getInstance().onDeleteFavourite(comment);

                    showBookmarkStatus(holder, false);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Same dialog shape as the other confirmations, with the bookmark question as message and the
     * delete yes and no texts on the buttons.
     */
    private AlertDialog newAskDeleteBookmarkOption(Handler yesHandler) {
        String message = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_comment_bookmark_ask");
        String msgYes = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_ask_for_delete_yes");
        String msgNo = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_ask_for_delete_no");

        AlertDialog myQuittingDialogBox = new MyAlertDialog(context);
        // set the messsage to display
        myQuittingDialogBox.setMessage(message);

        // set the confirm button
        myQuittingDialogBox.setButton(DialogInterface.BUTTON_POSITIVE, msgYes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        yesHandler.sendEmptyMessage(CONFIRM);

                        // Close dialog
                        dialog.dismiss();
                    }
                });

        // set the cancel button
        myQuittingDialogBox.setButton(DialogInterface.BUTTON_NEGATIVE, msgNo,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        yesHandler.sendEmptyMessage(CANCEL);

                        // Close dialog
                        dialog.dismiss();
                    }
                });

        return myQuittingDialogBox;
    }

    /**
     * Replaces the list reference without notifying observers; the caller has to call one of the
     * notify methods afterwards.
     */
    public void setDataList(List<Comment> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can exist before data arrives.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public void onViewRecycled(@NonNull CommentViewHolder holder) {
        // Clears the image requests of a holder leaving the screen so a late Glide result does not
        // land in a view that will show another comment.
        try {
            super.onViewRecycled(holder);
            Glide.with(context).clear(holder.imgUserAvatar);
            Glide.with(context).clear(holder.imgAdminAvatar);
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

}
