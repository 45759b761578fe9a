/*
 * Fills extend_book_item rows from a list of ExtendBookConfig entries, and opens each entry's URL
 * with an ACTION_VIEW intent on tap. Two references are kept: the ExtendBookActivity scopes Glide
 * image loads, and the plain Activity starts the intent. The description is parsed as HTML in
 * compact mode, so markup in the config shows as styled text.
 */
package com.nortazo.mango.ui.activity.extend.listview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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

import com.bumptech.glide.Glide;
import com.nortazo.mango.ExtendBookActivity;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.R;
import com.nortazo.mango.model.ExtendBookConfig;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;

/**
 * Extended-reading links: cover, name and description of each configured site. A tap opens the
 * link in the browser; when no app can open it, an error toast is shown.
 */
public class ExtendBookAdapter extends RecyclerView.Adapter<ExtendBookAdapter.ExtendBookViewHolder> {

    /**
     * Scopes Glide requests, so image loads follow this activity's lifecycle.
     */
    private ExtendBookActivity extendBookActivity;
    /**
     * Used only to start the view intent from a tap.
     */
    private Activity activity;
    private List<ExtendBookConfig> dataList;

    public ExtendBookAdapter(ExtendBookActivity extendBookActivity, Activity activity, List<ExtendBookConfig> dataList) {
        this.extendBookActivity = extendBookActivity;
        this.activity = activity;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public ExtendBookViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.extend_book_item, parent, false);
        return new ExtendBookViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ExtendBookViewHolder holder, int position) {
        try {
            final ExtendBookConfig config = dataList.get(position);
            holder.txtTitle.setText(config.getName() != null ? config.getName() : "");
            // A null description clears the field, so a recycled row does not keep an old
            // description.
            if (config.getDescription() != null) {
                holder.txtContent.setText(Html.fromHtml(config.getDescription(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.txtContent.setText("");
            }

            // Image loading has its own try, so a failed Glide call still leaves the click
            // listener below attached.
            try {
                // The fallback image covers a null cover, error covers a failed load, and
                // placeholder shows while loading.
                Glide.with(extendBookActivity)
                        .load(config.getCover())
                        .apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(holder.imgCover);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }

            holder.layoutBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        // With no app to handle the link, startActivity throws
                        // ActivityNotFoundException, and the catch turns that into the error
                        // toast.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getUrl()));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        EventBusUtils.post(new OnShowToastEvent("title_extend_book_open_error", CuteToast.ERROR));
                    }
                }
            });
        } catch (Exception e) {
            // An error anywhere else in the bind is logged, and the row keeps whatever it showed
            // before.
            Log.e("MANGO", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Does not notify; the caller refreshes after swapping lists.
     */
    public void setDataList(List<ExtendBookConfig> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return dataList == null ? 0 : dataList.size();
    }

    public static class ExtendBookViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layoutBook;
        public ImageView imgCover;
        public TextView txtTitle;
        public TextView txtContent;

        public ExtendBookViewHolder(View itemView) {
            super(itemView);
            layoutBook = itemView.findViewById(R.id.layoutBook);
            imgCover = itemView.findViewById(R.id.imgCover);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            txtContent = itemView.findViewById(R.id.txtContent);
        }
    }
}
