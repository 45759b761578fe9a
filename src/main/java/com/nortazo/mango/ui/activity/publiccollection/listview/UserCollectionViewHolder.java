/*
 * Looks up each view of one collection row once, when the row is inflated, and exposes them as
 * public fields that the adapter sets on each bind.
 */
package com.nortazo.mango.ui.activity.publiccollection.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.R;

public class UserCollectionViewHolder extends RecyclerView.ViewHolder {
    /**
     * The parent layout is animated when the book area inside it is tapped.
     */
    public LinearLayout layoutBookParent;
    public LinearLayout layoutBook;
    public LinearLayout layoutImage;
    public CardView cardViewImage;
    /**
     * The four cover slots are filled in order, one per cover image, and hidden when unused.
     */
    public ImageView imgCover;
    public ImageView imgCover2;
    public ImageView imgCover3;
    public ImageView imgCover4;
    /**
     * A card whose background color is chosen on each bind.
     */
    public CardView layoutTitle;
    public TextView txtTitle;
    public ImageView imgUserAvatar;
    public TextView txtUserName;
    public TextView txtTime;
    public TextView txtFavourite;
    /**
     * Both the user and time rows open the owner's profile through one shared listener.
     */
    public LinearLayout layoutUser;
    public LinearLayout layoutTime;

    /**
     * Expects a row inflated from the collection item layout; an id missing from it leaves that
     * field null.
     */
    public UserCollectionViewHolder(View itemView) {
        super(itemView);

        layoutBookParent = itemView.findViewById(R.id.layoutBookParent);
        layoutBook = itemView.findViewById(R.id.layoutBook);
        layoutImage = itemView.findViewById(R.id.layoutImage);
        cardViewImage = itemView.findViewById(R.id.cardViewImage);
        imgCover = itemView.findViewById(R.id.imgCover);
        imgCover2 = itemView.findViewById(R.id.imgCover2);
        imgCover3 = itemView.findViewById(R.id.imgCover3);
        imgCover4 = itemView.findViewById(R.id.imgCover4);
        layoutTitle = itemView.findViewById(R.id.layoutTitle);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        imgUserAvatar = itemView.findViewById(R.id.imgUserAvatar);
        txtUserName = itemView.findViewById(R.id.txtUserName);
        txtTime = itemView.findViewById(R.id.txtTime);
        txtFavourite = itemView.findViewById(R.id.txtFavourite);
        layoutUser = itemView.findViewById(R.id.layoutUser);
        layoutTime = itemView.findViewById(R.id.layoutTime);
    }
}
