package com.nortazo.mango.ui.favourite.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ads.nativetemplates.TemplateView;
import com.nortazo.mango.R;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

/**
 * Holds the views of one book_item_favourite cell: the book card, or the native ad template in its
 * place. Also the base of FavouriteSelectionViewHolder, whose layout has no card, ad, progress ring
 * or full label, so those fields stay null there.
 */
public class FavouriteViewHolder extends RecyclerView.ViewHolder {

    public CardView cardViewBook;
    public LinearLayout layoutBookParent;
    public LinearLayout layoutBook;
    public LinearLayout layoutImage;
    public ImageView imgCover;
    public ImageView imgFullLabel;
    public CardView layoutLabelHot;
    public CardView layoutLabelStatus;
    public CardView layoutIconType;
    public LinearLayout circularProgressLayout;
    public CircularProgressIndicator circularProgress;
    public TextView txtTitle;
    public TextView txtAuthor;
    public TemplateView nativeAdsTemplateViewBookItem;

    /**
     * Set by the adapter after creation: 1 for a book row, 0 for a native ad row.
     */
    public int viewType;

    public FavouriteViewHolder(View itemView) {
        super(itemView);

        cardViewBook = itemView.findViewById(R.id.cardViewBook);
        layoutBookParent = itemView.findViewById(R.id.layoutBookParent);
        layoutBook = itemView.findViewById(R.id.layoutBook);
        layoutImage = itemView.findViewById(R.id.layoutImage);
        imgCover = itemView.findViewById(R.id.imgCover);
        imgFullLabel = itemView.findViewById(R.id.imgFullLabel);
        layoutLabelHot = itemView.findViewById(R.id.layoutLabelHot);
        layoutLabelStatus = itemView.findViewById(R.id.layoutLabelStatus);
        layoutIconType = itemView.findViewById(R.id.layoutIconType);
        circularProgressLayout = itemView.findViewById(R.id.circularProgressLayout);
        circularProgress = itemView.findViewById(R.id.circularProgress);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        txtAuthor = itemView.findViewById(R.id.txtAuthor);
        nativeAdsTemplateViewBookItem = itemView.findViewById(R.id.nativeAdsTemplateViewBookItem);
    }
}
