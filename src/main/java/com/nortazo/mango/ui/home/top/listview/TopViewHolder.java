/*
 * Holds the views of one book card so that binding code reads public fields instead of searching
 * the view tree on every bind. The constructor fills every view field by id. The category list's
 * adapter and data fields are only declared here and are filled in by the code that binds the row.
 */
package com.nortazo.mango.ui.home.top.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.R;
import com.nortazo.mango.model.Category;

import java.util.List;

/**
 * Views of one book_item row, looked up once per holder. TopAdapter sets the fields directly and
 * keeps the row's category chips (dataListCategory and their adapter) here.
 */
public class TopViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout layoutBook;
    public LinearLayout layoutImage;
    public LinearLayout layoutInfo;
    public CardView cardViewImage;
    public ImageView imgCover;
    public ImageView imgFullLabel;
    public TextView txtTitle;
    public TextView txtAuthor;
    public TextView txtFavourite;
    public TextView txtTime;
    public TextView txtLabelHot;
    public CardView layoutLabelHot;
    public CardView layoutLabelStatus;
    public CardView layoutIconType;
    public LinearLayout layoutFavourite;
    public LinearLayout layoutTime;
    public LinearLayout layoutDuplicate;
    public RecyclerView recyclerViewCategory;
    /**
     * Still null after construction. Only the category RecyclerView is looked up, so code that
     * binds a row must create and assign this adapter and the list before using them.
     */
    public RecyclerView.Adapter recyclerViewAdapterCategory;
    public List<Category> dataListCategory;

    /**
     * Each field comes from findViewById on itemView. An id missing from the inflated layout
     * leaves its field null, so any layout used with this holder needs every id listed.
     */
    public TopViewHolder(View itemView) {
        super(itemView);
        layoutBook = itemView.findViewById(R.id.layoutBook);
        layoutImage = itemView.findViewById(R.id.layoutImage);
        layoutInfo = itemView.findViewById(R.id.layoutInfo);
        cardViewImage = itemView.findViewById(R.id.cardViewImage);
        imgCover = itemView.findViewById(R.id.imgCover);
        imgFullLabel = itemView.findViewById(R.id.imgFullLabel);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        txtAuthor = itemView.findViewById(R.id.txtAuthor);
        txtFavourite = itemView.findViewById(R.id.txtFavourite);
        txtTime = itemView.findViewById(R.id.txtTime);
        txtLabelHot = itemView.findViewById(R.id.txtLabelHot);
        layoutLabelHot = itemView.findViewById(R.id.layoutLabelHot);
        layoutLabelStatus = itemView.findViewById(R.id.layoutLabelStatus);
        layoutIconType = itemView.findViewById(R.id.layoutIconType);
        layoutFavourite = itemView.findViewById(R.id.layoutFavourite);
        layoutTime = itemView.findViewById(R.id.layoutTime);
        layoutDuplicate = itemView.findViewById(R.id.layoutDuplicate);
        recyclerViewCategory = itemView.findViewById(R.id.recyclerViewCategory);
    }
}
