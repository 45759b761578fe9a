/*
 * Binds each category's name into a CategoryFilterViewHolder and, on tap, builds an intent from
 * that category. One with a type goes to the quotation subject screen with its id, title and a
 * localized prefix; one without goes to the related-books screen filtered by that single category.
 * The list passed in is used as given and not changed here.
 */
package com.nortazo.mango.ui.activity.bookdetail.category.normal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.BookRelatedActivity;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.RelatedTypeEnum;
import com.nortazo.mango.ui.activity.bookrelated.listview.CategoryFilterViewHolder;
import com.nortazo.mango.ui.quotations.activity.subject.QuotationsSubjectDetailActivity;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Category chips (category_item rows) of a book or quotation. A tap opens the books of that
 * category, or, for a quotation subject or topic, the quotations of that subject.
 */
public class MiniCategoryAdapter extends RecyclerView.Adapter<CategoryFilterViewHolder> {

    private Context context;
    private List<Category> dataList;

    /**
     * Keeps the caller's list by reference, so changes to it show once the caller notifies the
     * adapter.
     */
    public MiniCategoryAdapter(Context context, List<Category> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public CategoryFilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
        return new CategoryFilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryFilterViewHolder holder, int position) {
        try {
            final Category category = dataList.get(position);
            // A null category or a null name shows an empty label.
            holder.txtName.setText(category != null && category.getName() != null ? category.getName() : "");
            holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fade runs on the parent layout while the tap is taken on the name
                    // layout.
                    AlphaAnimationUtils.start(holder.layoutCatParent);
                    openCategory(category);
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void openCategory(Category category) {
        try {
            Bundle bundle = new Bundle();
            Intent intent;
            // Any non-null type marks a quotation subject or topic; the type's value itself is not
            // looked at.
            if (category.getType() != null) {
                bundle.putString("categoryId", category.getId());
                bundle.putString("title", category.getName());
                bundle.putString("prefix", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_quotations_subject_alphabet"));
                intent = new Intent(context, QuotationsSubjectDetailActivity.class);
            } else {
                bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                // relatedId is a JSON list even for one category, here a one-element list holding
                // this category's id.
                bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(category.getId())));
                bundle.putString("relatedNote", category.getName());
                intent = new Intent(context, BookRelatedActivity.class);
            }
            intent.putExtras(bundle);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return dataList == null ? 0 : dataList.size();
    }
}
