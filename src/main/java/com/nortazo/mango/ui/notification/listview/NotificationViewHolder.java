/*
 * Looks up the seven views of a notification row once, when the holder is created, so binding code
 * reads public fields instead of searching the view tree on every bind.
 */
package com.nortazo.mango.ui.notification.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.R;

/**
 * Holds the views of one notification row (notification_item). The activity log rows have the same
 * views, so ActivityLogViewHolder reuses this holder.
 */
public class NotificationViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout layoutNotification;
    public LinearLayout layoutImage;
    public LinearLayout layoutInfo;
    public ImageView imgCover;
    public TextView txtTitle;
    public TextView txtContent;
    public TextView txtTime;

    public NotificationViewHolder(View itemView) {
        super(itemView);

        // Lookups are by id inside itemView. A layout missing one of these ids leaves that field
        // null, so any row layout used with this holder or its subclass needs all seven.
        layoutNotification = itemView.findViewById(R.id.layoutNotification);
        layoutImage = itemView.findViewById(R.id.layoutImage);
        layoutInfo = itemView.findViewById(R.id.layoutInfo);
        imgCover = itemView.findViewById(R.id.imgCover);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        txtContent = itemView.findViewById(R.id.txtContent);
        txtTime = itemView.findViewById(R.id.txtTime);
    }
}
