package com.nortazo.mango.ui.quotations.activity.listview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.R;
import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.Quotations;
import com.nortazo.mango.ui.quotations.activity.home.QuotationsDetailActivity;
import com.nortazo.mango.ui.quotations.activity.subject.QuotationsSubjectActivity;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.NumberUtils;
import com.nortazo.mango.utils.UIUtils;

import java.util.List;

/**
 * List of quotation cards (charts, subject and author lists). A tap opens the quotation detail
 * with the quotation as JSON. The static helpers size a quotation card and its text the same way
 * here and on the detail screen.
 */
public class QuotationsAdapter extends RecyclerView.Adapter<QuotationsAdapter.QuotationsViewHolder> {

    private Activity activity;
    private List<Quotations> dataList;

    public QuotationsAdapter(Activity activity, List<Quotations> dataList) {
        this.activity = activity;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public QuotationsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.quotations_item, parent, false);
        return new QuotationsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final QuotationsViewHolder holder, int position) {
        try {
            final Quotations quotations = dataList.get(position);
            if (quotations.getDescription() != null) {
                holder.txtContent.setText(Html.fromHtml(quotations.getDescription(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.txtContent.setText("");
            }
            holder.txtAuthor.setText(quotations.getAuthor() != null ? "- " + quotations.getAuthor().getName() : "");
            if (quotations.getStatistic() != null && quotations.getStatistic().getFavoriteCount() != null) {
                holder.txtFavourite.setText(NumberUtils.formatViewCount(quotations.getStatistic().getFavoriteCount()));
            } else {
                holder.txtFavourite.setText("0");
            }

            adjustLayoutContent(activity, holder.layoutContent);
            resizeTextView(quotations.getDescription(), holder.txtContent, holder.txtAuthor);

            holder.layoutContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("quotations", JsonUtils.objectToJson(quotations));
                        Intent intent = new Intent(activity, QuotationsDetailActivity.class);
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
     * Gives the quotation card a minimum height proportional to the screen width: half of it on a
     * phone in portrait, a third in landscape or on a tablet. Example: a 1080 px phone in portrait
     * gets 540 px.
     */
    public static void adjustLayoutContent(Activity activity, LinearLayout layoutContent) {
        try {
            int screenWidth = UIUtils.getScreenWidth(activity);
            int minHeight;
            if (UIUtils.isTablet(activity) || UIUtils.isLandscape(activity)) {
                minHeight = screenWidth / 3;
            } else {
                minHeight = screenWidth / 2;
            }
            layoutContent.setMinimumHeight(minHeight);
            layoutContent.requestLayout();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Picks the text size from the length of the plain text: up to 60 characters 24sp, up to 150
     * 20sp, up to 300 18sp, longer 16sp. The author line is 4sp smaller.
     */
    public static void resizeTextView(String description, TextView txtContent, TextView txtAuthor) {
        try {
            int length = description == null ? 0 : Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT).toString().trim().length();
            float size;
            if (length <= 60) {
                size = 24;
            } else if (length <= 150) {
                size = 20;
            } else if (length <= 300) {
                size = 18;
            } else {
                size = 16;
            }
            txtContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            txtAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, size - 4);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * True when one of the categories is the folk-verse (ca dao) topic or one of its children.
     */
    public static boolean checkCategoryIsCadao(List<Category> categories) {
        if (categories == null) {
            return false;
        }
        for (Category category : categories) {
            if (category == null) {
                continue;
            }
            if (QuotationsSubjectActivity.CA_DAO_PARENT_ID.equals(category.getId())
                    || QuotationsSubjectActivity.CA_DAO_PARENT_ID.equals(category.getParentId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does not notify; the caller refreshes after swapping lists.
     */
    public void setDataList(List<Quotations> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    public static class QuotationsViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layoutContent;
        public TextView txtContent;
        public TextView txtAuthor;
        public TextView txtFavourite;

        public QuotationsViewHolder(View itemView) {
            super(itemView);
            layoutContent = itemView.findViewById(R.id.layoutContent);
            txtContent = itemView.findViewById(R.id.txtContent);
            txtAuthor = itemView.findViewById(R.id.txtAuthor);
            txtFavourite = itemView.findViewById(R.id.txtFavourite);
        }
    }
}
