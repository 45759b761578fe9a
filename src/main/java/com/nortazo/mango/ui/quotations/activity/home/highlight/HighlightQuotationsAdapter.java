/*
 * Binds each quotation to a slide. The HTML description and the author line are sized by the
 * shared QuotationsAdapter.resizeTextView rule. The arrow buttons are shown only where a
 * neighbouring slide exists, and they post page events for whichever subscriber moves the slide
 * show. A tap on the slide body compares the holder's current position with the pager's current
 * item: a side slide is scrolled to the front, and the front slide opens QuotationsDetailActivity
 * with the quotation as JSON. The list is held by reference and setDataList replaces it without
 * refreshing.
 */
package com.nortazo.mango.ui.quotations.activity.home.highlight;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.mango.R;
import com.nortazo.mango.model.Quotations;
import com.nortazo.mango.model.event.OnNextPageEvent;
import com.nortazo.mango.model.event.OnPreviousPageEvent;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.quotations.activity.home.QuotationsDetailActivity;
import com.nortazo.mango.ui.quotations.activity.home.QuotationsSlideShowActivity;
import com.nortazo.mango.ui.quotations.activity.listview.QuotationsAdapter;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.JsonUtils;

import java.util.List;

/**
 * Slides of the quotation slide show. The arrows move the slide show through OnPreviousPageEvent /
 * OnNextPageEvent; tapping a side slide brings it to the front, tapping the front slide opens the
 * quotation detail.
 */
public class HighlightQuotationsAdapter extends RecyclerView.Adapter<HighlightQuotationsAdapter.HighlightQuotationsViewHolder> {

    /**
     * Used only to start the detail screen.
     */
    private QuotationsSlideShowActivity activity;
    private List<Quotations> dataList;
    /**
     * May be null. Then every tap on a slide body opens the detail screen directly.
     */
    private ViewPager2 viewPager;

    public HighlightQuotationsAdapter(QuotationsSlideShowActivity activity, List<Quotations> dataList, ViewPager2 viewPager) {
        this.activity = activity;
        this.dataList = dataList;
        this.viewPager = viewPager;
    }

    @NonNull
    @Override
    public HighlightQuotationsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the pager's RecyclerView adds each page itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.highlight_quotations_item, parent, false);
        return new HighlightQuotationsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final HighlightQuotationsViewHolder holder, int position) {
        try {
            final Quotations quotations = dataList.get(position);
            if (quotations.getDescription() != null) {
                // The description is rendered as compact HTML. A null description binds empty text
                // so a reused slide does not keep old content.
                holder.txtContent.setText(Html.fromHtml(quotations.getDescription(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.txtContent.setText("");
            }
            // The author name gets a "- " prefix. With no author the line is empty.
            holder.txtAuthor.setText(quotations.getAuthor() != null ? "- " + quotations.getAuthor().getName() : "");
            // Example: a description with 100 characters of plain text gets 20sp content and 16sp
            // author text.
            QuotationsAdapter.resizeTextView(quotations.getDescription(), holder.txtContent, holder.txtAuthor);

            // No previous arrow on the first slide and no next arrow on the last.
            holder.btnPrevious.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
            // Example: with 5 slides, position 0 hides the previous arrow, position 4 hides the
            // next arrow, and a single slide hides both. INVISIBLE keeps the arrows' space, so the
            // text does not shift between slides.
            holder.btnNext.setVisibility(position < getItemCount() - 1 ? View.VISIBLE : View.INVISIBLE);

            holder.btnPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    // The adapter does not move the pager for the arrows; it only posts the event.
                    EventBusUtils.post(new OnPreviousPageEvent());
                }
            });
            holder.btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    EventBusUtils.post(new OnNextPageEvent());
                }
            });

            holder.layoutContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so it stays correct after items move.
                    // NO_POSITION skips the scroll and falls through to opening the detail screen.
                    int adapterPosition = holder.getAdapterPosition();
                    if (viewPager != null && adapterPosition != RecyclerView.NO_POSITION
                            && viewPager.getCurrentItem() != adapterPosition) {
                        // The first tap on a side slide only brings it to the front. A second tap
                        // on it opens the detail screen.
                        viewPager.setCurrentItem(adapterPosition);
                        return;
                    }
                    // The tap animation plays only when the detail screen is about to open.
                    AlphaAnimationUtils.start(v);
                    try {
                        Bundle bundle = new Bundle();
                        // The whole quotation is sent as JSON under "quotations". A serialization
                        // or launch failure is logged and nothing opens.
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
     * Does not notify; the caller refreshes after swapping lists.
     */
    public void setDataList(List<Quotations> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero slides instead of failing.
        return dataList == null ? 0 : dataList.size();
    }

    /**
     * Views are found once per holder, and the bind code reads them from the public fields.
     */
    public static class HighlightQuotationsViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layoutContent;
        public TextView txtContent;
        public TextView txtAuthor;
        public ImageView btnPrevious;
        public ImageView btnNext;

        public HighlightQuotationsViewHolder(View itemView) {
            super(itemView);
            layoutContent = itemView.findViewById(R.id.layoutContent);
            txtContent = itemView.findViewById(R.id.txtContent);
            txtAuthor = itemView.findViewById(R.id.txtAuthor);
            btnPrevious = itemView.findViewById(R.id.btnPrevious);
            btnNext = itemView.findViewById(R.id.btnNext);
        }
    }
}
