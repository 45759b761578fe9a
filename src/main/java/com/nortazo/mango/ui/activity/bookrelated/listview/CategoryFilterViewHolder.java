/*
 * Caches the three views of one category_item row, looked up once when the holder is created so
 * every bind reuses them: the adapter fades layoutCatParent, recolours and listens on
 * layoutCatName, and writes txtName.
 */
package com.nortazo.mango.ui.activity.bookrelated.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.R;

public class CategoryFilterViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout layoutCatParent;
    public LinearLayout layoutCatName;
    public TextView txtName;

    public CategoryFilterViewHolder(View itemView) {
        super(itemView);
        layoutCatParent = itemView.findViewById(R.id.layoutCatParent);
        layoutCatName = itemView.findViewById(R.id.layoutCatName);
        txtName = itemView.findViewById(R.id.txtName);
    }

}
