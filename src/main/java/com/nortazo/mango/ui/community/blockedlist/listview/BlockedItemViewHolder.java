/*
 * Looks up the four views of a blocked_item row once, when the row is inflated, so that each bind
 * in the adapter reuses these fields instead of searching the view tree again.
 */
package com.nortazo.mango.ui.community.blockedlist.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.R;

public class BlockedItemViewHolder extends RecyclerView.ViewHolder {
    public ImageView imgCover;
    public TextView txtTitle;
    public LinearLayout layoutImage;
    public LinearLayout layoutDelete;

    public BlockedItemViewHolder(View itemView) {
        super(itemView);
        layoutImage = itemView.findViewById(R.id.layoutImage);
        imgCover = itemView.findViewById(R.id.imgCover);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        layoutDelete = itemView.findViewById(R.id.layoutDelete);
    }
}
