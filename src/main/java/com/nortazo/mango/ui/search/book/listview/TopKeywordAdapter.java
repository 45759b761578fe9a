/*
 * Shows UserKeyword names as tappable chips. A tap is reported through EventBusUtils instead of a
 * callback, so the adapter keeps no reference to the screen that runs the search. The list is held
 * by reference and swapped with setDataList, and a null list counts as zero chips.
 */
package com.nortazo.mango.ui.search.book.listview;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.R;
import com.nortazo.mango.model.UserKeyword;
import com.nortazo.mango.model.event.OnOpenSearchKeywordEvent;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;

import java.util.List;

/**
 * Keyword chips (top or recent searches). Tapping one posts OnOpenSearchKeywordEvent, which makes
 * SearchFragment put the keyword in the search box and run it.
 */
public class TopKeywordAdapter extends RecyclerView.Adapter<TopKeywordAdapter.KeywordViewHolder> {

    private Context context;
    private List<UserKeyword> dataList;

    public TopKeywordAdapter(Context context, List<UserKeyword> data) {
        this.context = context;
        this.dataList = data;
    }

    @Override
    public KeywordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.keyword_item, parent, false);
        return new KeywordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final KeywordViewHolder holder, int position) {
        // Bind errors are logged instead of thrown, so a failing chip keeps any text from a
        // previous binding.
        try {
            final UserKeyword keyword = dataList.get(position);
            // A null name is shown as empty text, but the event below carries the raw name, which
            // can be null.
            holder.txtKeyword.setText(keyword.getName() != null ? keyword.getName() : "");
            holder.layoutKeyword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    // The keyword was captured at bind time, so the event names the chip the user
                    // saw even if the list has been swapped since. Every tap posts a new event,
                    // including repeated taps on the same chip.
                    EventBusUtils.post(new OnOpenSearchKeywordEvent(keyword.getName()));
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public int getItemCount() {
        // A null list renders no chips.
        return (dataList == null) ? 0 : dataList.size();
    }

    /**
     * Only the reference is replaced; the caller notifies the adapter.
     */
    public void setDataList(List<UserKeyword> dataList) {
        this.dataList = dataList;
    }

    static class KeywordViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layoutKeyword;
        TextView txtKeyword;

        KeywordViewHolder(View itemView) {
            super(itemView);
            layoutKeyword = itemView.findViewById(R.id.layoutKeyword);
            txtKeyword = itemView.findViewById(R.id.txtKeyword);
        }
    }
}
