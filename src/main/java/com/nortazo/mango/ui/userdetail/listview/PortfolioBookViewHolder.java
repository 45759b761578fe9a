/*
 * Holds a portfolio book cell's views, each looked up once by id when the holder is built, so
 * binding code can reach them through public fields without searching the view tree again.
 */
package com.nortazo.mango.ui.userdetail.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.R;

public class PortfolioBookViewHolder extends RecyclerView.ViewHolder {

    public ImageView imgCover;
    public TextView txtTitle;
    public LinearLayout layoutBook;
    public LinearLayout layoutImage;
    public LinearLayout layoutBookParent;
    public CardView cardViewImage;
    public CardView cardViewImageEmpty;
    public ImageView imageViewEmptyIcon;

    public PortfolioBookViewHolder(View itemView) {
        super(itemView);

        layoutBookParent = itemView.findViewById(R.id.layoutBookParent);
        layoutBook = itemView.findViewById(R.id.layoutBook);
        layoutImage = itemView.findViewById(R.id.layoutImage);
        cardViewImage = itemView.findViewById(R.id.cardViewImage);
        imgCover = itemView.findViewById(R.id.imgCover);
        txtTitle = itemView.findViewById(R.id.txtTitle);

        // A second card with its own icon sits beside the cover card; any id missing from the
        // inflated layout leaves its field null.
        cardViewImageEmpty = itemView.findViewById(R.id.cardViewImageEmpty);
        imageViewEmptyIcon = itemView.findViewById(R.id.imageViewEmptyIcon);
    }
}
