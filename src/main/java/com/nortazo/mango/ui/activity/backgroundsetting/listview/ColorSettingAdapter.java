/*
 * Draws each ColorSetting as a rounded rectangle and handles taps on the swatches. On a tap, the
 * selected flag is cleared on every item of the shared list and then set on the tapped one, so
 * afterwards only that item is flagged. The flag lives in the model objects, so it stays in the
 * caller's list and is what the next bind reads to draw the frame. The list can be swapped through
 * setDataList, which does not notify.
 */
package com.nortazo.mango.ui.activity.backgroundsetting.listview;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.R;
import com.nortazo.mango.model.ColorSetting;
import com.nortazo.mango.model.event.OnColorSettingSelectEvent;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;

import java.util.List;

/**
 * Colour swatches of the background settings: a gradient of the four colours (or color1 alone
 * when the gradient is off), the selected one framed. A tap marks the swatch selected and posts
 * OnColorSettingSelectEvent with its colours and position, which BackgroundSettingActivity
 * applies.
 */
public class ColorSettingAdapter extends RecyclerView.Adapter<ColorSettingAdapter.ColorSettingViewHolder> {

    /**
     * Frame width of the selected swatch, in pixels.
     */
    private static final int SELECTED_STROKE_WIDTH = 6;

    /**
     * Used only to resolve the frame colour resource.
     */
    private Activity activity;
    private List<ColorSetting> dataList;

    public ColorSettingAdapter(Activity activity, List<ColorSetting> dataList) {
        this.activity = activity;
        this.dataList = dataList;
    }

    /**
     * No notify here; a null list shows as empty.
     */
    public void setDataList(List<ColorSetting> dataList) {
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public ColorSettingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.color_setting_item, parent, false);
        return new ColorSettingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ColorSettingViewHolder holder, int position) {
        try {
            ColorSetting colorSetting = dataList.get(position);

            // GradientDrawable needs at least two colours, so a plain swatch repeats color1.
            int[] colors;
            if (colorSetting.isColorGradient()) {
                colors = new int[]{colorSetting.getColor1(), colorSetting.getColor2(), colorSetting.getColor3(), colorSetting.getColor4()};
            } else {
                colors = new int[]{colorSetting.getColor1(), colorSetting.getColor1()};
            }
            // TL_BR spreads the colours in array order from the top-left corner to the
            // bottom-right corner.
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
            // Eight values: an x and a y radius for each of the four corners, in pixels, here 30
            // px each.
            float[] corners = {30, 30, 30, 30, 30, 30, 30, 30};
            gradient.setCornerRadii(corners);
            gradient.setShape(GradientDrawable.RECTANGLE);
            // A stroke width of 0 draws no frame, so unselected swatches are built the same way
            // but show no border.
            gradient.setStroke(colorSetting.isSelected() ? SELECTED_STROKE_WIDTH : 0,
                    activity.getColor(R.color.colorBackgroundSettingSelectedItemBorder));
            // A new drawable is created on every bind, so no two swatches share drawable state.
            holder.viewColor.setBackground(gradient);

            holder.viewColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        // The position is read at click time rather than captured at bind, because
                        // items can move after binding. It is NO_POSITION while the holder is
                        // being removed or a layout is pending.
                        int selectedIdx = holder.getAdapterPosition();
                        if (selectedIdx == RecyclerView.NO_POSITION) {
                            return;
                        }
                        for (ColorSetting item : dataList) {
                            item.setSelected(false);
                        }
                        ColorSetting selected = dataList.get(selectedIdx);
                        selected.setSelected(true);
                        // A full refresh is used so that the previously framed swatch, wherever it
                        // is, redraws without its frame.
                        notifyDataSetChanged();

                        OnColorSettingSelectEvent event = new OnColorSettingSelectEvent(
                                selected.getColor1(),
                                selected.getColor2(),
                                selected.getColor3(),
                                selected.getColor4());
                        // The position goes with the colours so the receiver knows which list
                        // entry was chosen.
                        event.setIdx(selectedIdx);
                        EventBusUtils.post(event);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    static class ColorSettingViewHolder extends RecyclerView.ViewHolder {
        private final View viewColor;

        ColorSettingViewHolder(View itemView) {
            super(itemView);
            viewColor = itemView.findViewById(R.id.viewColor);
        }
    }
}
