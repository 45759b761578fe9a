/*
 * Holds direct references to the child views of one RecyclerView list row, looking each one up by
 * resource id once when the holder is created so that binding code can update the row without
 * searching the view tree again. Within this class, fields are assigned only in the constructor,
 * all from the same itemView handed to the superclass. Every field is public and mutable, so an
 * adapter reads and writes them directly while the holder is reused for different positions.
 */
package com.nortazo.mango.ui.community.listview;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.nortazo.mango.R;
import com.like.LikeButton;
import com.webtoonscorp.android.readmore.ReadMoreTextView;

public class CommentViewHolder extends RecyclerView.ViewHolder {
    /**
     * Each field is filled once in the constructor from the row's own view tree. A field stays
     * null when the inflated layout has no view with the matching id, so binding code that shares
     * this holder across different layouts must check before use.
     */
    public ImageView imgUserAvatar;
    public TextView txtUserName;
    public ImageView imageUserVip;
    public TextView txtReviewNote;
    public TextView txtQuoteNote;
    public ReadMoreTextView txtContent;
    public RelativeLayout layoutQuote;
    public LinearLayout layoutQuoteContent;
    public ReadMoreTextView txtQuoteContent;
    public TextView txtQuoteBookName;
    public TextView txtQuoteAuthorName;
    public TextView txtContentReview;
    public TextView txtTime;
    public LinearLayout layoutDelete;
    public LinearLayout layoutOpenQuote;
    public LinearLayout layoutCircularProgress;
    public CircularProgressIndicator circularProgress;
    public ImageView imgAdminAvatar;
    public LinearLayout layoutAdmin;
    public ReadMoreTextView txtAdminContent;
    public TextView txtAdminTime;
    public LinearLayout layoutBook;
    public LinearLayout layoutBookCardView;
    public TextView txtTitle;
    public TextView txtAuthor;
    public ImageView imgCover;
    public LinearLayout layoutBookProgress;
    public LinearLayout layoutAddComment;
    public TextView txtNumOfComments;
    public LinearLayout layoutAddLike;
    public TextView txtNumOfLiked;
    public LikeButton btnLike;
    public LinearLayout layoutAddBookmark;
    public ImageButton imageBookmark;

    /**
     * Expects itemView to be the already inflated row. The result of findViewById is cast
     * implicitly to each field's type, so a layout view of a different class under the same id
     * throws ClassCastException here rather than later during binding.
     */
    public CommentViewHolder(View itemView) {
        // The superclass stores itemView as the holder's root, and Java requires this call to come
        // before any lookup.
        super(itemView);
        imgUserAvatar = itemView.findViewById(R.id.imgUserAvatar);
        txtUserName = itemView.findViewById(R.id.txtUserName);
        imageUserVip = itemView.findViewById(R.id.imageUserVip);
        txtReviewNote = itemView.findViewById(R.id.txtReviewNote);
        txtQuoteNote = itemView.findViewById(R.id.txtQuoteNote);
        txtContent = itemView.findViewById(R.id.txtContent);
        layoutQuote = itemView.findViewById(R.id.layoutQuote);
        layoutQuoteContent = itemView.findViewById(R.id.layoutQuoteContent);
        txtQuoteContent = itemView.findViewById(R.id.txtQuoteContent);
        txtQuoteBookName = itemView.findViewById(R.id.txtQuoteBookName);
        txtQuoteAuthorName = itemView.findViewById(R.id.txtQuoteAuthorName);
        txtContentReview = itemView.findViewById(R.id.txtContentReview);
        txtTime = itemView.findViewById(R.id.txtTime);
        layoutDelete = itemView.findViewById(R.id.layoutDelete);
        layoutOpenQuote = itemView.findViewById(R.id.layoutOpenQuote);
        layoutCircularProgress = itemView.findViewById(R.id.layoutCircularProgress);
        circularProgress = itemView.findViewById(R.id.circularProgress);
        imgAdminAvatar = itemView.findViewById(R.id.imgAdminAvatar);
        layoutAdmin = itemView.findViewById(R.id.layoutAdmin);
        txtAdminContent = itemView.findViewById(R.id.txtAdminContent);
        txtAdminTime = itemView.findViewById(R.id.txtAdminTime);
        layoutBook = itemView.findViewById(R.id.layoutBook);
        layoutBookCardView = itemView.findViewById(R.id.layoutBookCardView);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        txtAuthor = itemView.findViewById(R.id.txtAuthor);
        imgCover = itemView.findViewById(R.id.imgCover);
        layoutBookProgress = itemView.findViewById(R.id.layoutBookProgress);
        layoutAddComment = itemView.findViewById(R.id.layoutAddComment);
        txtNumOfComments = itemView.findViewById(R.id.txtNumOfComments);
        layoutAddLike = itemView.findViewById(R.id.layoutAddLike);
        txtNumOfLiked = itemView.findViewById(R.id.txtNumOfLiked);
        // No listeners are attached here. The holder only stores these views, leaving click
        // handling and like or bookmark state to the binding code.
        btnLike = itemView.findViewById(R.id.btnLike);
        layoutAddBookmark = itemView.findViewById(R.id.layoutAddBookmark);
        imageBookmark = itemView.findViewById(R.id.imageBookmark);
    }
}
