/*
 * Caches the views of one category_filter_selected_item row, looked up once per holder. The
 * adapter fades layoutCatParent, listens for taps on layoutDelete and writes txtName, and
 * layoutCatName is looked up alongside them.
 */
package com.nortazo.mango.ui.activity.bookrelated.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.R;

public class CategorySelectedViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout layoutCatParent;
    public LinearLayout layoutCatName;
    public LinearLayout layoutDelete;
    public TextView txtName;

    public CategorySelectedViewHolder(View itemView) {
        super(itemView);
        layoutCatParent = itemView.findViewById(R.id.layoutCatParent);
        layoutCatName = itemView.findViewById(R.id.layoutCatName);
        txtName = itemView.findViewById(R.id.txtName);
        layoutDelete = itemView.findViewById(R.id.layoutDelete);
    }

}
