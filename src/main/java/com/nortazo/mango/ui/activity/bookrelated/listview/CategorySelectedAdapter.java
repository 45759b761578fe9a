/*
 * Lists the categories already chosen, each row showing a name and a delete control. Tapping
 * delete fades the row and posts an OnSelectCategoryEvent with selected set to false. The adapter
 * neither changes the Category nor removes it from its list, so any removal happens wherever that
 * event is handled. There is no cap check here, because this path only ever deselects.
 */
package com.nortazo.mango.ui.activity.bookrelated.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.R;
import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.event.OnSelectCategoryEvent;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;

import java.util.List;

public class CategorySelectedAdapter extends RecyclerView.Adapter<CategorySelectedViewHolder> {

    private Context context;
    /**
     * Held by reference; may be null, which getItemCount reports as zero rows.
     */
    private List<Category> dataList;
    private LayoutInflater mInflater;
    private AlertDialog progressDialog;

    // data is passed into the constructor
    public CategorySelectedAdapter(Context context, List<Category> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    // inflates the row layout from xml when needed
    @Override
    @NonNull
    public CategorySelectedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_filter_selected_item, parent, false);
        return new CategorySelectedViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull final CategorySelectedViewHolder holder, int position) {
        try {
            final Category category = dataList.get(position);
            // Writing empty text for a null name keeps a recycled row from showing the previous
            // category's name.
            if (category.getName() != null) {
                holder.txtName.setText(category.getName());
            } else {
                holder.txtName.setText("");
            }
            // Re-attached on each bind so the listener captures the category now at this position.
            holder.layoutDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AlphaAnimationUtils.start(holder.layoutCatParent);
                    // The post runs on its own new thread, so it happens after onClick returns, in
                    // no fixed order relative to other taps; the selected value is passed as false
                    // rather than read from the category.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                EventBusUtils.post(new OnSelectCategoryEvent(category, false));
                            } catch (Exception ex) {
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }).start();
                }
            });
        } catch (Exception ex) {
            // Bind errors are logged instead of crashing the list.
            Log.e("MANGO", "Unexpected error: " + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Swaps the reference only; callers must notify the adapter for rows to rebind.
     */
    public void setDataList(List<Category> dataList) {
        this.dataList = dataList;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        if (dataList == null) {
            return 0;
        }
        return dataList.size();
    }
}
