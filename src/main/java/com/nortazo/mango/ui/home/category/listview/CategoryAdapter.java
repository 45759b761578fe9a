/*
 * Binds categories to grid cells and turns a tap on a cell into BookRelatedActivity for that
 * category. Each tap animates the cell, then builds the extras and starts the activity on a new
 * thread. The list is held by reference, so the owner changes it and calls notify itself.
 */
package com.nortazo.mango.ui.home.category.listview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.BookRelatedActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.RelatedTypeEnum;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.JsonUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Grid of categories (home category tabs, child categories, category groups). A tap opens the
 * books of that category in BookRelatedActivity, titled with the genre prefix.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private Activity activity;
    private List<Category> dataList;

    /**
     * The list is not copied. CategoryFragment passes its static list, so items it adds show up
     * here after it notifies.
     */
    public CategoryAdapter(Activity activity, List<Category> dataList) {
        this.activity = activity;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_grid_item, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final CategoryViewHolder holder, int position) {
        // A failing bind is logged rather than thrown, leaving that cell partly bound.
        try {
            final Category category = dataList.get(position);
            // Reset on null so a recycled row does not keep the previous name.
            holder.txtName.setText(category.getName() != null ? category.getName() : "");

            holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The animation runs on the whole cell, layoutCatParent, while the listener
                    // sits on layoutCatName.
                    AlphaAnimationUtils.start(holder.layoutCatParent);
                    // The activity is started from a worker thread, and any error while building
                    // the extras is only logged.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // relatedId is a JSON array even for one category, e.g. ["c1"].
                                Bundle bundle = new Bundle();
                                // The type travels as the enum constant's name, "CATEGORY".
                                bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                                bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(category.getId())));
                                bundle.putString("relatedNote", category.getName());
                                // Set to true on every category tap from this grid.
                                bundle.putBoolean("relatedPrefixEnable", true);
                                Intent intent = new Intent(activity, BookRelatedActivity.class);
                                intent.putExtras(bundle);
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();
                }
            });
        } catch (Exception e) {
            Log.e("MANGO", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Does not notify; the caller refreshes after swapping lists.
     */
    public void setDataList(List<Category> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero cells.
        return dataList == null ? 0 : dataList.size();
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layoutCatParent;
        public LinearLayout layoutCatName;
        public TextView txtName;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            layoutCatParent = itemView.findViewById(R.id.layoutCatParent);
            layoutCatName = itemView.findViewById(R.id.layoutCatName);
            txtName = itemView.findViewById(R.id.txtName);
        }
    }
}
