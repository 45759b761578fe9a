/*
 * Renders the replies held by one parent comment, and sends each user action either to a
 * background call on a comment service or to an event on the shared bus. onBindViewHolder fills
 * the text, time and VIP badge, then hands off to bindUser for the name, avatar and options
 * button, and to bindLike for the like toggle. The parent comment is shared state: deleteComment
 * changes its statistic in place. Deleting and blocking run on a new plain Thread and switch back
 * through runOnUiThread before posting success events. A like changes only the in-memory count and
 * posts events; nothing is stored here.
 */
package com.nortazo.mango.ui.activity.commentdetail.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyAlertDialog;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.model.BookStatistic;
import com.nortazo.mango.model.Comment;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.event.OnAddBlockedUserEvent;
import com.nortazo.mango.model.event.OnAddChildCommentStarEvent;
import com.nortazo.mango.model.event.OnAddFavouriteCommentEvent;
import com.nortazo.mango.model.event.OnAddFavouriteCommentLogEvent;
import com.nortazo.mango.model.event.OnDeleteCommentEvent;
import com.nortazo.mango.model.event.OnDeleteFavouriteCommentEvent;
import com.nortazo.mango.model.event.OnOpenEditorCommentEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.UserBlockListService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.community.listview.CommentAdapter;
import com.nortazo.mango.ui.community.listview.CommentViewHolder;
import com.nortazo.mango.ui.userdetailpublic.PublicUserDetailHelper;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.NumberUtils;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Replies under one comment (child_comment_item rows in the comment row holder): author, text,
 * time, like; the author's menu edits or deletes a reply, other users' menu blocks its author.
 */
public class ChildCommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

    /**
     * Used for Glide, dialogs, popup menus, resources and runOnUiThread, so it must still be alive
     * when a background thread started here finishes.
     */
    private final Activity activity;
    /**
     * Owner of the replies: its id addresses the delete and count calls, and deleteComment changes
     * its statistic in place.
     */
    private final Comment parentComment;
    private List<Comment> dataList;

    public ChildCommentAdapter(Activity activity, Comment parentComment, List<Comment> dataList) {
        this.activity = activity;
        this.parentComment = parentComment;
        this.dataList = dataList;
    }

    /**
     * Only swaps the reference; the caller must call a notify method before the list redraws.
     */
    public void setDataList(List<Comment> dataList) {
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.child_comment_item, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        try {
            Comment comment = dataList.get(position);
            holder.txtContent.setText(comment.getContent() != null ? comment.getContent() : StringUtils.EMPTY);
            // createdTime is preferred and time is the fallback; when both are null the time text
            // is cleared, so a recycled row does not keep an old time.
            Long time = comment.getCreatedTime() != null ? comment.getCreatedTime() : comment.getTime();
            holder.txtTime.setText(time != null ? DateUtils.getRelativeTimeSpanString(time) : StringUtils.EMPTY);

            // MapUtils returns the default false when the extras map is null or has no
            // IS_PAID_USER entry, so the badge is hidden in those cases.
            boolean isVip = MapUtils.getBoolean(comment.getExtras(), "IS_PAID_USER", false);
            holder.imageUserVip.setVisibility(isVip ? View.VISIBLE : View.GONE);
            holder.imageUserVip.setOnClickListener(v -> CommentAdapter.showTooltipVipUser(activity, holder.imageUserVip));

            bindUser(holder, comment);
            bindLike(holder, comment);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void bindUser(CommentViewHolder holder, Comment comment) {
        // Clearing first cancels any pending load into this recycled ImageView, so an avatar from
        // an earlier row cannot land on this one.
        Glide.with(activity).clear(holder.imgUserAvatar);
        // A reply without a user gets a placeholder name, no click targets and no options button.
        // The early return also keeps showMenu from ever running with a null user.
        if (comment.getUser() == null) {
            holder.txtUserName.setText("N/A");
            holder.imgUserAvatar.setOnClickListener(null);
            holder.txtUserName.setOnClickListener(null);
            holder.layoutDelete.setVisibility(View.GONE);
            return;
        }
        holder.txtUserName.setText(comment.getUser().getName());
        // Admin authors, matched by e-mail, get the highlight text colour; everyone else gets the
        // normal colour.
        int color = ConfigCacheService.isAdmin(comment.getUser().getEmail())
                ? R.color.colorTextHighlight : R.color.colorText;
        holder.txtUserName.setTextColor(activity.getResources().getColor(color, null));
        // Avatar order: the photo URL if it is not blank, otherwise a round letter tile. If the
        // name is empty as well, the ImageView stays as cleared above.
        if (StringUtils.isNotBlank(comment.getUser().getPhotoUrl())) {
            Glide.with(activity)
                    .load(comment.getUser().getPhotoUrl())
                    .transform(new CircleCrop())
                    .apply(GlideConst.defaultRequestOptions())
                    .placeholder(R.drawable.default_image)
                    .error(R.drawable.default_image)
                    .into(holder.imgUserAvatar);
        } else if (StringUtils.isNotEmpty(comment.getUser().getName())) {
            String firstChar = String.valueOf(comment.getUser().getName().charAt(0));
            // The tile colour comes from the user id, so the same user gets the same colour in
            // every row. A name starting with "M" gives an "M" tile.
            int drawableColor = ColorGenerator.MATERIAL.getColor(comment.getUser().getId());
            holder.imgUserAvatar.setImageDrawable(TextDrawable.builder().buildRound(firstChar, drawableColor));
        }
        View.OnClickListener openUser = v -> PublicUserDetailHelper.openUserDetail(activity, comment.getUser());
        holder.imgUserAvatar.setOnClickListener(openUser);
        holder.txtUserName.setOnClickListener(openUser);

        // The options button shows for any signed-in viewer, not only the author; showMenu decides
        // which menu opens.
        holder.layoutDelete.setVisibility(UserService.getInstance().getCurrentUser() != null ? View.VISIBLE : View.GONE);
        holder.layoutDelete.setOnClickListener(v -> {
            AlphaAnimationUtils.start(v);
            showMenu(holder, comment);
        });
    }

    /**
     * Own replies get edit/delete, other people's replies get block.
     */
    private void showMenu(CommentViewHolder holder, Comment comment) {
        try {
            // Owner means signed in and the current user's id equals the author's id.
            // comment.getUser() is not null here, because bindUser wires this button only after
            // its null-user return.
            boolean isOwner = UserService.getInstance().isSignedIn()
                    && UserService.getInstance().getCurrentUser().getId().equals(comment.getUser().getId());
            PopupMenu popup = new PopupMenu(activity, holder.txtUserName);
            // Owners get the menu with edit and delete, others the public menu with block. The
            // listener below handles all three ids whichever menu was inflated.
            popup.getMenuInflater().inflate(isOwner ? R.menu.comment_item_options_menu : R.menu.comment_item_options_menu_public, popup.getMenu());
            popup.setOnMenuItemClickListener(menuItem -> {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.btnEdit) {
                    // Nothing is edited here; the reply is posted in an event for whichever
                    // listener opens the editor.
                    EventBusUtils.post(new OnOpenEditorCommentEvent(comment));
                } else if (itemId == R.id.btnDelete) {
                    // Deletion runs only after the user confirms in the dialog.
                    askConfirm(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete"),
                            "title_ask_for_delete_yes", "title_ask_for_delete_no", () -> deleteComment(comment));
                } else if (itemId == R.id.btnBlock) {
                    // The localized template is formatted with the author's name before it is
                    // shown in the confirm dialog.
                    String message = String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_comment_block_ask"),
                            comment.getUser().getName());
                    askConfirm(message, "title_block_dialog_ok", "title_block_dialog_cancel", () -> blockUser(comment));
                }
                // Returning true marks every click as handled, including ids not matched above.
                return true;
            });
            popup.setGravity(Gravity.START);
            popup.show();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * yesId and noId are resource names, looked up through LangUtils, while message is text that
     * has already been resolved. onYes runs on the UI thread before the dialog is dismissed.
     */
    private void askConfirm(String message, String yesId, String noId, Runnable onYes) {
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        AlertDialog dialog = new MyAlertDialog(activity);
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, langUtils.getStringResourceByName(yesId), (d, which) -> {
            onYes.run();
            d.dismiss();
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, langUtils.getStringResourceByName(noId), (d, which) -> d.dismiss());
        dialog.show();
    }

    /**
     * Removes the reply from the parent and lowers the parent's reply count; the detail screen
     * reloads on OnDeleteCommentEvent.
     */
    private void deleteComment(Comment comment) {
        // Both service calls run on a new thread, so the UI is not blocked while they finish.
        new Thread(() -> {
            try {
                INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                // The reply is deleted first, and the count is changed only after that, so a
                // failed delete leaves the count alone.
                newsSearchService.deleteChildComment(parentComment.getId(), comment.getId());
                if (parentComment.getStatistic() == null) {
                    parentComment.setStatistic(new BookStatistic());
                }
                // A null count is taken as 0. A cached count of 4 is sent with -1, and whatever
                // the service returns, such as 3, becomes the new cached count.
                long count = parentComment.getStatistic().getReviewCount() == null ? 0 : parentComment.getStatistic().getReviewCount();
                parentComment.getStatistic().setReviewCount(newsSearchService.addCommentCount(parentComment.getId(), count, -1));
                // The success toast and the delete event are posted from the UI thread.
                activity.runOnUiThread(() -> {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_delete_comment_success", CuteToast.INFO));
                    EventBusUtils.post(new OnDeleteCommentEvent(comment.getId(), parentComment.getBookId()));
                });
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                // On failure the error toast is posted straight from the worker thread.
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
            }
        }).start();
    }

    private void blockUser(Comment comment) {
        new Thread(() -> {
            try {
                // The whole User object is stored, keyed by the current user's id as the owner of
                // the block list.
                UserBlockListService.getInstance().addBlockedUserId(UserService.getInstance().getCurrentUser().getId(), comment.getUser());
                activity.runOnUiThread(() -> {
                    String msg = String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_comment_block_success"),
                            comment.getUser().getName());
                    EventBusUtils.post(OnShowToastEvent.fromMsg(msg, CuteToast.SUCCESS));
                    // Posted so that listeners can hide the blocked author's content.
                    EventBusUtils.post(new OnAddBlockedUserEvent(comment.getUser().getId()));
                });
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        }).start();
    }

    /**
     * The like state is the HAS_COMMENT_LIKED_<id> entry that OnAddFavouriteCommentEvent and
     * OnDeleteFavouriteCommentEvent keep; a tap flips it and moves the count by one.
     */
    private void bindLike(CommentViewHolder holder, Comment comment) {
        // handleLike builds this same key again, so the two formats must match: reply id "r1"
        // gives HAS_COMMENT_LIKED_r1.
        String key = "HAS_COMMENT_LIKED_" + comment.getId();
        // A new repository is made on each bind, using the application context rather than the
        // activity.
        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        // The button reflects the stored state at bind time, not the count.
        holder.btnLike.setLiked(stateRepository.isExists(key));
        showLikeCount(holder, comment);
        // Both callbacks call the same handler, which reads the stored state itself instead of
        // trusting the button's new toggle.
        holder.btnLike.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                handleLike(holder, comment);
            }

            @Override
            public void unLiked(LikeButton likeButton) {
                handleLike(holder, comment);
            }
        });
        // Taps on the wider row area are forwarded to the button, which then fires the listener
        // above.
        holder.layoutAddLike.setOnClickListener(v -> holder.btnLike.performClick());
    }

    private void handleLike(CommentViewHolder holder, Comment comment) {
        try {
            // A signed-out user gets the button reset to unliked and a sign-in toast; the count
            // stays the same and no like events are posted.
            if (UserService.getInstance().getCurrentUser() == null) {
                holder.btnLike.setLiked(false);
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
                return;
            }
            String key = "HAS_COMMENT_LIKED_" + comment.getId();
            boolean wasLiked = new StateRepository(MyApplication.getAppContext().getApplicationContext()).isExists(key);
            if (comment.getStatistic() == null) {
                comment.setStatistic(new BookStatistic());
            }
            long prevValue = comment.getStatistic().getFavoriteCount() == null ? 0 : comment.getStatistic().getFavoriteCount();
            // A stored like with a count of 5 gives diff -1: the event carries prevValue 5 and
            // diff -1, and the local count becomes 4. Math.max keeps the count at 0 when the
            // cached value is already 0.
            int diff = wasLiked ? -1 : 1;
            // Posted before the local count changes, so it carries the count from before the tap.
            EventBusUtils.post(new OnAddChildCommentStarEvent(parentComment.getId(), comment.getId(), prevValue, diff));
            comment.getStatistic().setFavoriteCount(Math.max(0, prevValue + diff));
            if (wasLiked) {
                EventBusUtils.post(new OnDeleteFavouriteCommentEvent(comment.getId()));
            } else {
                EventBusUtils.post(new OnAddFavouriteCommentEvent(comment.getId()));
                // The log event is posted only when a like is added, never when it is removed.
                EventBusUtils.post(new OnAddFavouriteCommentLogEvent(comment));
            }
            // The button is set from the stored state read above, not from its own toggle, so it
            // matches the repository as it stood at this tap.
            holder.btnLike.setLiked(!wasLiked);
            showLikeCount(holder, comment);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void showLikeCount(CommentViewHolder holder, Comment comment) {
        Long count = comment.getStatistic() != null ? comment.getStatistic().getFavoriteCount() : null;
        // A null, zero or negative count shows "0"; any positive count is formatted by
        // NumberUtils.formatViewCount.
        holder.txtNumOfLiked.setText(count != null && count > 0 ? NumberUtils.formatViewCount(count) : "0");
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }
}
