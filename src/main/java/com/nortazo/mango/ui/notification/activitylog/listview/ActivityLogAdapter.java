/*
 * Shows a user's activity-log entries (bookmarks, likes, replies and collection likes from other
 * users) as rows in a RecyclerView. Each entry is first turned into a Notification by
 * convertToNotification, and the row's title, body, avatar and relative time are filled from that.
 * Tapping the text area opens the related comment or collection, and tapping the image opens the
 * sender's profile. Each of these taps does its lookup on a new background thread behind the
 * shared progressDialog, then posts a read event, marks the entry read and recolours the row on
 * the main thread through checkColor.
 */
package com.nortazo.mango.ui.notification.activitylog.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.UserCollectionViewerActivity;
import com.nortazo.mango.model.Comment;
import com.nortazo.mango.model.CommentType;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Notification;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.UserCollection;
import com.nortazo.mango.model.event.OnUpdateActivityLogToReadEvent;
import com.nortazo.mango.model.realtime.ActivityLog;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.ui.activity.commentdetail.CommentDetailActivity;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.userdetailpublic.PublicUserDetailHelper;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

public class ActivityLogAdapter extends RecyclerView.Adapter<ActivityLogViewHolder> {
    
    private LayoutInflater mInflater;
    /**
     * Held by reference, not copied; may be null, which getItemCount reports as zero rows.
     */
    private List<ActivityLog> dataList;
    private Context context;
    /**
     * One dialog field shared by every click handler: each tap assigns a new dialog here, and the
     * worker thread's finally block dismisses whichever dialog the field holds when that thread
     * finishes.
     */
    private AlertDialog progressDialog;

    // data is passed into the constructor
    public ActivityLogAdapter(Context context, List<ActivityLog> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    // inflates the row layout from xml when needed
    @Override
    public ActivityLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView adds the row to the parent itself; the
        // parent is passed only so the layout params resolve.
        View view = inflater.inflate(R.layout.activit_log_item, parent, false);
        return new ActivityLogViewHolder(view);
    }


    // binds the data to the view for each item
    @Override
    public void onBindViewHolder(ActivityLogViewHolder holder, int position) {
        // Any failure while binding is logged and the row is left with whatever was set before the
        // failure.
        try {
            ActivityLog activityLog = this.dataList.get(position);
            // Captured as final so the profile click listener below can read the sender fields
            // later, after binding has returned.
            final Map extras = activityLog.getExtras();

            // convertToNotification never returns null, but title, body, image and time may be
            // unset when the entry type is unhandled or conversion failed.
            Notification notification = convertToNotification(activityLog);

            // A null title clears the text so a recycled row does not keep the previous entry's
            // title.
            if (notification.getTitle() != null){
                holder.txtTitle.setText(Html.fromHtml(notification.getTitle(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.txtTitle.setText("");
            }

            // Without a body the content view is removed from layout (GONE), not just emptied, so
            // the row shrinks.
            if (notification.getBody() != null){
                holder.txtContent.setVisibility(View.VISIBLE);
                holder.txtContent.setText(Html.fromHtml(notification.getBody(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.txtContent.setVisibility(View.GONE);
            }

            try{
                String imageUrl = null;
                // Entries without a sender avatar show the configured app icon; if that URL is
                // also null, Glide's fallback drawable is used, and a failed load shows the error
                // drawable.
                if (notification.getImage() == null){
                    imageUrl =  ConfigCacheService.getSettingAppIconUrl();
                } else {
                    imageUrl =  notification.getImage();
                }

                RequestBuilder requestBuilder = Glide.with(context)
                        .load(imageUrl)
                        .transform(new CircleCrop())
                        .apply(GlideConst.defaultRequestOptions())
                        .error(R.drawable.ic_launcher_xxxhdpi)
                        .fallback(R.drawable.ic_launcher_xxxhdpi);
                // Image loading has its own try so a Glide failure does not stop the time, click
                // handlers and colour from being bound.
                requestBuilder.into(holder.imgCover);
            }catch (Exception ex){
                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            }


            // Produces text relative to the current time, such as a few minutes ago, from the
            // millisecond value computed in convertToNotification.
            CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(
                    notification.getCreatedTime());
            holder.txtTime.setText(relativeDate);

            //open comment or collection detail
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutNotification);
                    // BOOKMARK, LIKE and REPLY all refer to a comment, so they share the
                    // comment-detail path; LIKE_COLLECTION opens the collection viewer; any other
                    // type does nothing beyond the tap animation.
                    switch (activityLog.getType()) {
                        case BOOKMARK:
                        case LIKE:
                        case REPLY:
                            openCommentDetail(holder, activityLog);
                            break;
                        case LIKE_COLLECTION:
                            openCollectionDetail(holder, activityLog);
                        default:
                            break;
                    }
                }
            };
            holder.layoutInfo.setOnClickListener(onClickListener);

            //open user's profile
            View.OnClickListener onClickProfileListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutNotification);
                    // The dialog is shown on the main thread before the worker starts, and is
                    // dismissed from the worker's finally block.
                    progressDialog = new MySpotsDialog(context, R.style.Custom);
                    progressDialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //open profile
                                String currentUserId = MapUtils.getString(extras, "FROM_USER_ID");
                                String currentUserName = MapUtils.getString(extras, "FROM_USER_NAME");
                                String currentUserAvatar = MapUtils.getString(extras, "FROM_USER_AVATAR");
                                User user = new User();
                                user.setId(currentUserId);
                                user.setName(currentUserName);
                                user.setPhotoUrl(currentUserAvatar);
                                PublicUserDetailHelper.openUserDetail(context, user, true);

                                //set to read
                                EventBusUtils.post(new OnUpdateActivityLogToReadEvent(activityLog.getId(), activityLog.getUserId(), activityLog.getUpdatedTime()));
                                activityLog.setRead(true);
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> {
                                    checkColor(holder, activityLog.isRead());
                                });

                            } catch (Exception ex) {
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                            } finally {
                                // Runs on both success and failure so the dialog never stays on
                                // screen after the worker ends.
                                progressDialog.dismiss();
                            }
                        }
                    }).start();
                }
            };
            holder.layoutImage.setOnClickListener(onClickProfileListener);
            // Sets the read or unread background at bind time, since recycled holders carry the
            // previous entry's colour.
            checkColor(holder, activityLog.isRead());
        }catch (Exception ex){
            Log.e("MANGO", "Unexpected error: " + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Fetches the comment off the main thread, stores it, opens CommentDetailActivity, then marks
     * the entry read; errors while creating or showing the dialog are caught by the outer try.
     */
    private void openCommentDetail(ActivityLogViewHolder holder, ActivityLog activityLog) {
        try{
            progressDialog = new MySpotsDialog(context, R.style.Custom);
            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    //open comment detail
                    try
                    {
                        // a reply is shown through its parent comment
                        final String commentId = (activityLog.getParentCommentId() != null) ? activityLog.getParentCommentId() : activityLog.getCommentId();
                        // Looks up a single id through the TAMARIND_FIREBASE service; for a reply
                        // this is the parent comment id, so the detail screen opens on the
                        // thread's parent.
                        List<Comment> commentList = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .getComment(Arrays.asList(new String[] {commentId}));

                        // If no comment comes back, nothing opens and the entry stays unread,
                        // though the dialog is still dismissed in finally.
                        if (!CollectionUtils.isEmpty(commentList)){
                            Comment currentComment = commentList.get(0);

                            Bundle bundle = new Bundle();
                            bundle.putString("commentId", commentId);
                            // The full comment is saved as JSON under LAST_COMMENT_NAVIGATE before
                            // the activity starts, while the intent itself carries only the
                            // comment id.
                            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                            stateRepository.save(new RealmState("LAST_COMMENT_NAVIGATE", JsonUtils.objectToJson(currentComment)));


                            Intent intentCommentDetail = new Intent(context, CommentDetailActivity.class);
                            intentCommentDetail.putExtras(bundle);

                            context.startActivity(intentCommentDetail);

                            //set to read
                            EventBusUtils.post(new OnUpdateActivityLogToReadEvent(activityLog.getId(), activityLog.getUserId(), activityLog.getUpdatedTime()));
                            activityLog.setRead(true);
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> {
                                checkColor(holder, activityLog.isRead());
                            });
                        }
                    }
                    catch ( Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                    finally {
                        progressDialog.dismiss();
                    }
                }
            }).start();

        }catch (Exception ex){
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same flow as openCommentDetail, but for LIKE_COLLECTION entries: looks up the collection by
     * the COLLECTION_ID extra and opens UserCollectionViewerActivity.
     */
    private void openCollectionDetail(ActivityLogViewHolder holder, ActivityLog activityLog) {
        try{
            progressDialog = new MySpotsDialog(context, R.style.Custom);
            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    //open collection detail
                    try
                    {
                        Map extras = activityLog.getExtras();
                        // A missing COLLECTION_ID yields an empty string rather than null, so the
                        // lookup is still called with a one-element list.
                        final String collectionId = MapUtils.getString(extras, "COLLECTION_ID", "");
                        List<UserCollection> collections = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .getCollections(Arrays.asList(new String[] {collectionId}));

                        if (!CollectionUtils.isEmpty(collections)){
                            UserCollection currentCollection = collections.get(0);

                            Bundle bundle = new Bundle();
                            // Unlike the comment path, the whole collection travels in the intent
                            // as a JSON string.
                            bundle.putString("collection", JsonUtils.objectToJson(currentCollection));

                            Intent intent = new Intent(context, UserCollectionViewerActivity.class);
                            intent.putExtras(bundle);
                            context.startActivity(intent);

                            //set to read
                            EventBusUtils.post(new OnUpdateActivityLogToReadEvent(activityLog.getId(), activityLog.getUserId(), activityLog.getUpdatedTime()));
                            activityLog.setRead(true);
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> {
                                checkColor(holder, activityLog.isRead());
                            });
                        }
                    }
                    catch ( Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                    finally {
                        progressDialog.dismiss();
                    }
                }
            }).start();

        }catch (Exception ex){
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Static and public, so it can be used outside this adapter; string templates come from
     * MainActivity.mainActivityInstance, and each template takes the sender name plus either a
     * comment-type label or a collection name. An exception, for example a null type in the
     * switch, is logged, and the notification is returned with only the fields set before it.
     */
    public static Notification convertToNotification(ActivityLog activityLog){
        Notification notification = new Notification();
        try{
            Map extras = activityLog.getExtras();
            String title = null;
            String body = null;
            String image = null;

            // The stored updated time is negated to get the display time: a stored value of -5000
            // gives a created time of 5000 milliseconds.
            long createdTime = activityLog.getUpdatedTime() * -1;

            // Types not listed here leave title, body and image null, which the binder turns into
            // an empty title, a hidden body and the app-icon image.
            switch (activityLog.getType()) {
                case BOOKMARK:
                    // The COMMENT_TYPE extra is turned into a localized label such as the comment,
                    // quote or review word; unknown or missing types give an empty label.
                    String bookmarkCommentType = getCommentTypeName(MapUtils.getString(extras, "COMMENT_TYPE"));
                    String bookmarkFormat = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_activity_log_bookmark");
                    String bookmarkUserName = MapUtils.getString(extras, "FROM_USER_NAME");
                    title = String.format(bookmarkFormat, bookmarkUserName, bookmarkCommentType);
                    body = MapUtils.getString(extras, "SHORT_CONTENT");
                    image = MapUtils.getString(extras, "FROM_USER_AVATAR");
                    break;
                case LIKE:
                    String likeCommentType = getCommentTypeName(MapUtils.getString(extras, "COMMENT_TYPE"));
                    String likeFormat = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_activity_log_like");
                    String likeUserName = MapUtils.getString(extras, "FROM_USER_NAME");
                    title = String.format(likeFormat, likeUserName, likeCommentType);
                    body = MapUtils.getString(extras, "SHORT_CONTENT");
                    image = MapUtils.getString(extras, "FROM_USER_AVATAR");
                    break;
                case REPLY:
                    String replyCommentType = getCommentTypeName(MapUtils.getString(extras, "COMMENT_TYPE"));
                    String replyFormat = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_activity_log_reply");
                    String replyUserName = MapUtils.getString(extras, "FROM_USER_NAME");
                    title = String.format(replyFormat, replyUserName, replyCommentType);
                    body = MapUtils.getString(extras, "SHORT_CONTENT");
                    image = MapUtils.getString(extras, "FROM_USER_AVATAR");
                    break;
                case LIKE_COLLECTION:
                    String likeCollectionFormat = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_activity_log_like_collection");
                    String likeCollectionUserName = MapUtils.getString(extras, "FROM_USER_NAME");
                    String collectionName = MapUtils.getString(extras, "COLLECTION_NAME");
                    title = String.format(likeCollectionFormat, likeCollectionUserName, collectionName);
                    // Collection likes have no content snippet, so the body is a fixed localized
                    // description rather than an extra.
                    body = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_activity_log_like_collection_desc");
                    image = MapUtils.getString(extras, "FROM_USER_AVATAR");
                    break;
            }

            notification.setTitle(title);
            notification.setBody(body);
            notification.setImage(image);
            notification.setCreatedTime(createdTime);
        }catch (Exception ex){
            Log.e("MANGO", "Unexpected error: " + ex.getLocalizedMessage(), ex);
        }
        return notification;
    }

    /**
     * Returns "" whenever the type cannot be mapped: valueOf throws NullPointerException for null
     * and IllegalArgumentException for an unknown name, both caught below.
     */
    private static String getCommentTypeName(String type){
        String result = "";
        try{
            // Matching is exact and case-sensitive against the enum constant names normal, quote
            // and review.
            CommentType commentType = CommentType.valueOf(type);

            switch (commentType){
                case normal:
                    result = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_activity_log_comment_type_comment");
                    break;
                case quote:
                    result = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_activity_log_comment_type_quote");
                    break;
                case review:
                    result = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_activity_log_comment_type_review");
                    break;
            }
        }catch (Exception ex){
            Log.e("MANGO", "Unexpected error: " + ex.getLocalizedMessage(), ex);
        }
        return result;
    }

    /**
     * Called at bind time and again, on the main thread, after a tap marks the entry read, so the
     * row switches from the unread to the read background colour.
     */
    private void checkColor(ActivityLogViewHolder holder, boolean isRead){
        try{
            if (isRead){
                holder.layoutNotification.setBackgroundColor(context.getResources().getColor(R.color.colorNotificationBackgroundRead, null));
            }else{
                holder.layoutNotification.setBackgroundColor(context.getResources().getColor(R.color.colorNotificationBackground, null));
            }
        }catch (Exception ex){
            Log.e("MANGO", "Unexpected error: " + ex.getLocalizedMessage(), ex);
        }
    }

    // replaces the data list
    public void setDataList(List<ActivityLog> dataList) {
        // Only swaps the reference; this method does not itself tell the RecyclerView that rows
        // changed.
        this.dataList = dataList;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        if (this.dataList == null){
            return 0;
        }
        return this.dataList.size();
    }

    // clears the image load when a row is recycled
    @Override
    public void onViewRecycled(ActivityLogViewHolder holder)
    {
        try
        {
            // Clearing the Glide request on the recycled image view cancels any pending load, so a
            // late image cannot land in a row now showing another entry.
            super.onViewRecycled(holder);
            Glide.with(context).clear(holder.imgCover);
        }
        catch ( Exception ex) {
            Log.e("MANGO", "Unexpected error: " + ex.getLocalizedMessage(), ex);
        }
    }
}
