/*
 * Shows categories as a toggleable list whose rows take a selected or unselected background from
 * each Category's own flag. A tap flips that flag in place on the caller's objects, redraws the
 * row and posts an OnSelectCategoryEvent so other code can react. A new selection is refused, with
 * a warning toast event instead, once CategoryFilterDialog's static selectedDataList has reached
 * Const.MAX_CATEGORY_DRAWER_SIZE.
 */
package com.nortazo.mango.ui.activity.bookrelated.listview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.Const;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.event.OnSelectCategoryEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.ui.activity.bookrelated.CategoryFilterDialog;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;

public class CategoryFilterAdapter extends RecyclerView.Adapter<CategoryFilterViewHolder> {

    private Context context;
    /**
     * Held by reference, not copied, so toggles change the caller's Category objects; it may be
     * null, which getItemCount reports as zero rows.
     */
    private List<Category> dataList;
    private LayoutInflater mInflater;
    private AlertDialog progressDialog;

    // data is passed into the constructor
    public CategoryFilterAdapter(Context context, List<Category> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    // inflates the row layout from xml when needed
    @Override
    @NonNull
    public CategoryFilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
        return new CategoryFilterViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull final CategoryFilterViewHolder holder, int position) {
        try {
            final Category category = dataList.get(position);
            // Writing empty text for a null name keeps a recycled row from showing the previous
            // category's name.
            if (category.getName() != null) {
                holder.txtName.setText(category.getName());
            } else {
                holder.txtName.setText("");
            }
            // Set from the model on every bind, because a recycled holder keeps whatever
            // background the last row it showed had.
            checkLayoutNameColor(holder.layoutCatName, category.isSelected());
            // Re-attached on each bind so the click captures the category now at this position,
            // not the one the holder showed before recycling.
            holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The fade starts first; the toggle's redraw is later queued on the main
                    // looper, so it runs after this click handler returns rather than during it.
                    AlphaAnimationUtils.start(holder.layoutCatParent);
                    // The toggle runs on the UI thread, so the dialog (a MAIN subscriber) has taken
                    // in each OnSelectCategoryEvent before the next tap checks the cap.
                    new Runnable() {
                        @SuppressLint("NewApi")
                        @Override
                        public void run() {
                            try {
                                // Only new selections are capped, and deselecting always passes.
                                // With the cap at N and N already selected, tapping an unselected
                                // row posts the toast event and leaves its flag untouched, while
                                // tapping a selected row still clears it.
                                if (!category.isSelected() && CategoryFilterDialog.selectedDataList.size() >= Const.MAX_CATEGORY_DRAWER_SIZE) {
                                    EventBusUtils.post(new OnShowToastEvent(
                                            "title_category_drawer_exceed_size",
                                            CuteToast.WARN
                                    ));
                                    return;
                                }
                                // reverse category's selected state
                                category.setSelected(!category.isSelected());
                                // render the category background
                                new Handler(Looper.getMainLooper()).post(() ->
                                        checkLayoutNameColor(holder.layoutCatName, category.isSelected())
                                );
                                // post the event
                                EventBusUtils.post(new OnSelectCategoryEvent(
                                        category,
                                        category.isSelected()
                                ));
                            } catch (Exception ex) {
                                // Failures are logged and swallowed, so the tap simply stops at
                                // the step that failed.
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }.run();
                }
            });
        } catch (Exception ex) {
            // Bind errors, such as a position past the end of a list swapped in without a notify,
            // are logged instead of crashing the list.
            Log.e("MANGO", "Unexpected error: " + ex.getLocalizedMessage(), ex);
        }
    }

    // control the category background
    private void checkLayoutNameColor(LinearLayout layoutCatName, boolean isSelected) {
        try {
            if (isSelected) {
                // Resolved with a null theme, so no theme attributes are applied to the drawable.
                layoutCatName.setBackground(context.getResources().getDrawable(R.drawable.background_button_selected_category, null));
                layoutCatName.requestLayout();
            } else {
                layoutCatName.setBackground(context.getResources().getDrawable(R.drawable.background_button, null));
                layoutCatName.requestLayout();
            }
        } catch (Exception ex) {
            Log.e("MANGO", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Swaps the reference only; callers must notify the adapter themselves for rows to rebind.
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
