/*
 * Caches the view lookups of one book snap page, so binding code reaches each control through a
 * field instead of calling findViewById on every bind. The constructor resolves each view field by
 * id. The chip adapter and chip list are not touched here and stay null until another class
 * assigns them.
 */
package com.nortazo.mango.ui.activity.booksnap.listview;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.R;
import com.nortazo.mango.model.Category;

import java.util.List;

/**
 * Views of one book snap page (portrait or landscape layout, both with the same ids). BookSnapAdapter
 * also keeps the page's category chips (dataListCategory and their adapter) here.
 */
public class BookSnapViewHolder extends RecyclerView.ViewHolder {
    public View layoutBackground;
    public LinearLayout layoutClose;
    public LinearLayout layoutImageParentPadding;
    public ImageView imgCover;
    public TextView txtTitle;
    public TextView txtAuthor;
    public TextView txtContent;
    public LinearLayout layoutDocSach;
    public LinearLayout layoutAction;
    public LinearLayout layoutBtnFavourite;
    public ImageButton btnFavourite;
    public TextView txtFavourite;
    public LinearLayout layoutBtnComment;
    public TextView txtComment;
    public LinearLayout layoutBtnShare;
    public LinearLayout layoutNavPadding;
    /**
     * Nested horizontal list of category chips, resolved here like the other views; the two fields
     * below hold its adapter and data.
     */
    public RecyclerView recyclerViewCategory;
    /**
     * Declared with the raw adapter type, so it can hold any adapter, such as
     * ColorCategoryAdapter, without a type parameter.
     */
    public RecyclerView.Adapter recyclerViewAdapterCategory;
    public List<Category> dataListCategory;

    /**
     * When the inflated layout lacks one of these ids, findViewById returns null for that field.
     * So the portrait and landscape layouts must both define every id that binding code uses, or
     * the bind will fail on the missing view.
     */
    public BookSnapViewHolder(View itemView) {
        super(itemView);
        layoutBackground = itemView.findViewById(R.id.layoutBackground);
        layoutClose = itemView.findViewById(R.id.layoutClose);
        layoutImageParentPadding = itemView.findViewById(R.id.layoutImageParentPadding);
        imgCover = itemView.findViewById(R.id.imgCover);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        txtAuthor = itemView.findViewById(R.id.txtAuthor);
        txtContent = itemView.findViewById(R.id.txtContent);
        layoutDocSach = itemView.findViewById(R.id.layoutDocSach);
        layoutAction = itemView.findViewById(R.id.layoutAction);
        layoutBtnFavourite = itemView.findViewById(R.id.layoutBtnFavourite);
        btnFavourite = itemView.findViewById(R.id.btnFavourite);
        txtFavourite = itemView.findViewById(R.id.txtFavourite);
        layoutBtnComment = itemView.findViewById(R.id.layoutBtnComment);
        txtComment = itemView.findViewById(R.id.txtComment);
        layoutBtnShare = itemView.findViewById(R.id.layoutBtnShare);
        layoutNavPadding = itemView.findViewById(R.id.layoutNavPadding);
        recyclerViewCategory = itemView.findViewById(R.id.recyclerViewCategory);
    }
}
