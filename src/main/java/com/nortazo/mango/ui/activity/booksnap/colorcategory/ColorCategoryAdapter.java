/*
 * Binds a list of Category objects to chips inflated from color_category_item, and turns a tap on
 * a chip into a launch of BookRelatedActivity. Each bind sets the name, has LabelHotUtils style
 * the chip by its adapter position, and attaches a click listener that captures the category bound
 * at that moment. The launch bundle carries the relation type CATEGORY, the category id wrapped in
 * a one-element list and turned into JSON, the category name as the note, and a prefix flag set to
 * true.
 */
package com.nortazo.mango.ui.activity.booksnap.colorcategory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.BookRelatedActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.RelatedTypeEnum;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LabelHotUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Coloured category chips of a book snap page. The chip colour follows the position, so a chip keeps
 * its colour across rebinds. A tap opens the books of that category.
 */
public class ColorCategoryAdapter extends RecyclerView.Adapter<ColorCategoryAdapter.ColorCategoryViewHolder> {

    /**
     * Used only to start BookRelatedActivity from a tap; inflation takes the parent's context
     * instead.
     */
    private Context context;
    /**
     * Held by reference; a null list shows no chips, as getItemCount returns 0 for it.
     */
    private List<Category> dataList;

    public ColorCategoryAdapter(Context context, List<Category> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public ColorCategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.color_category_item, parent, false);
        return new ColorCategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ColorCategoryViewHolder holder, int position) {
        try {
            // The whole bind sits in one try, so a missing item or a throwing getter leaves the
            // recycled holder showing its previous content, and the error is only logged.
            final Category category = dataList.get(position);
            holder.txtName.setText(category.getName() != null ? category.getName() : "");
            // The colour is picked by index, not by category, so the same category at another
            // position gets another colour.
            LabelHotUtils.customizeLabelColorCategory(position, holder.layoutCatName);

            holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fade runs on the outer layout, although the listener is attached to the
                    // inner card.
                    AlphaAnimationUtils.start(holder.layoutCatParent);
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                        // The id is wrapped in a one-element list before serialising, so a single
                        // category travels in the same list shape that multi-id relations use.
                        bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(category.getId())));
                        bundle.putString("relatedNote", category.getName());
                        bundle.putBoolean("relatedPrefixEnable", true);
                        Intent intent = new Intent(context, BookRelatedActivity.class);
                        intent.putExtras(bundle);
                        // Any failure here, including a context that cannot start the activity, is
                        // logged and swallowed, so the tap does nothing visible.
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("MANGO", e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    /**
     * Looks up the three views of one chip once, when the holder is created.
     */
    public static class ColorCategoryViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layoutCatParent;
        public CardView layoutCatName;
        public TextView txtName;

        public ColorCategoryViewHolder(View itemView) {
            super(itemView);
            layoutCatParent = itemView.findViewById(R.id.layoutCatParent);
            layoutCatName = itemView.findViewById(R.id.layoutCatName);
            txtName = itemView.findViewById(R.id.txtName);
        }
    }
}
