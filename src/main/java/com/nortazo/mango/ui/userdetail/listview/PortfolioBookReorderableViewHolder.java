/*
 * Holds the views of one reorderable portfolio row. Each view is looked up once by id when the
 * holder is created, so binding reads the public fields directly instead of searching the view
 * tree. The adapter toggles between the cover card and the empty card and resizes both.
 */
package com.nortazo.mango.ui.userdetail.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.R;

public class PortfolioBookReorderableViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout layoutBookParent;
    public LinearLayout layoutBook;
    public LinearLayout layoutImage;
    public LinearLayout layoutInfo;

    public CardView cardViewImage;
    public ImageView imgCover;

    public TextView txtTitle;

    public CardView cardViewImageEmpty;
    public ImageView imageViewEmptyIcon;

    public LinearLayout layoutRank;
    public TextView txtRank;

    public PortfolioBookReorderableViewHolder(View itemView) {
        super(itemView);

        // Each cast fixes the view type the row layout must use for that id. A type mismatch
        // throws when the holder is created, and an id absent from the layout leaves the field
        // null.
        layoutBookParent = (LinearLayout) itemView.findViewById(R.id.layoutBookParent);
        layoutBook = (LinearLayout) itemView.findViewById(R.id.layoutBook);
        layoutImage = (LinearLayout) itemView.findViewById(R.id.layoutImage);
        layoutInfo = (LinearLayout) itemView.findViewById(R.id.layoutInfo);

        cardViewImage = (CardView) itemView.findViewById(R.id.cardViewImage);
        imgCover = (ImageView) itemView.findViewById(R.id.imgCover);

        txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);

        // Both cards exist in every row; the adapter decides which one is visible on each bind.
        cardViewImageEmpty = (CardView) itemView.findViewById(R.id.cardViewImageEmpty);
        imageViewEmptyIcon = (ImageView) itemView.findViewById(R.id.imageViewEmptyIcon);

        layoutRank = (LinearLayout) itemView.findViewById(R.id.layoutRank);
        // Shows the rank text that the adapter sets from the book's weight.
        txtRank = (TextView) itemView.findViewById(R.id.txtRank);
    }

}
