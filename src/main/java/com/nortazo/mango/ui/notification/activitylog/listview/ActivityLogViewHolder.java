package com.nortazo.mango.ui.notification.activitylog.listview;

import android.view.View;

import com.nortazo.mango.ui.notification.listview.NotificationViewHolder;

/**
 * Holder of an activity log row (activit_log_item): the same seven views as a notification row.
 */
public class ActivityLogViewHolder extends NotificationViewHolder {

    public ActivityLogViewHolder(View itemView) {
        super(itemView);
    }
}
