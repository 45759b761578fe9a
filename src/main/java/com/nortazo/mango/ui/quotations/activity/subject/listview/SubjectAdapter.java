/*
 * Binds Category objects into grid cells. A tap starts QuotationsSubjectDetailActivity with the
 * category's id and name and a localized prefix. The adapter holds the caller's list by reference,
 * setDataList swaps it, and getItemCount treats a null list as zero cells.
 */
package com.nortazo.mango.ui.quotations.activity.subject.listview;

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

import com.nortazo.mango.MainActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Category;
import com.nortazo.mango.ui.quotations.activity.subject.QuotationsSubjectDetailActivity;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.LangUtils;

import java.util.List;

/**
 * Grid of quotation subjects. A tap opens the quotations of that subject, titled "Subject: name".
 */
public class SubjectAdapter extends RecyclerView.Adapter<SubjectAdapter.SubjectViewHolder> {

    /**
     * Used as the Context that starts the detail screen. The prefix lookup uses a different
     * context.
     */
    private Activity activity;
    private List<Category> dataList;

    public SubjectAdapter(Activity activity, List<Category> dataList) {
        this.activity = activity;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public SubjectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_grid_item, parent, false);
        return new SubjectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final SubjectViewHolder holder, int position) {
        // Bind errors are logged instead of thrown, so a failing cell keeps whatever a previous
        // binding left in it.
        try {
            final Category category = dataList.get(position);
            // A null name is shown as empty text, but the "title" extra below still receives the
            // raw name, which can be null.
            holder.txtName.setText(category.getName() != null ? category.getName() : "");

            holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Animates the whole cell through layoutCatParent, not only the tapped name
                    // area.
                    AlphaAnimationUtils.start(holder.layoutCatParent);
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("categoryId", category.getId());
                        bundle.putString("title", category.getName());
                        // The prefix is the string resource named
                        // title_nav_quotations_subject_alphabet, resolved through LangUtils on the
                        // static MainActivity.mainActivityInstance rather than on this adapter's
                        // activity.
                        bundle.putString("prefix", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_quotations_subject_alphabet"));
                        Intent intent = new Intent(activity, QuotationsSubjectDetailActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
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
        // A null list, for example before the first setDataList, renders no cells.
        return dataList == null ? 0 : dataList.size();
    }

    public static class SubjectViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layoutCatParent;
        public LinearLayout layoutCatName;
        public TextView txtName;

        public SubjectViewHolder(View itemView) {
            super(itemView);
            layoutCatParent = itemView.findViewById(R.id.layoutCatParent);
            layoutCatName = itemView.findViewById(R.id.layoutCatName);
            txtName = itemView.findViewById(R.id.txtName);
        }
    }
}
