/*
 * Holds the views of one download list row, looked up by id once in the constructor, so binding
 * code reaches them through fields. The row combines a cover image, a title, status and time
 * texts, a rounded progress bar with its own progress text, and a stop control.
 */
package com.nortazo.mango.ui.activity.downloadmanager.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mackhartley.roundedprogressbar.RoundedProgressBar;
import com.nortazo.mango.R;

/**
 * Views of one downloading_file_item row, looked up once per holder.
 */
public class DownloadingFileViewHolder extends RecyclerView.ViewHolder {
    public CardView cardViewDownloadItem;
    public LinearLayout layoutImage;
    public ImageView imgCover;
    public TextView txtTitle;
    public LinearLayout layoutStatus;
    public TextView txtStatus;
    public TextView txtTime;
    /**
     * This is the RoundedProgressBar library type, not the framework ProgressBar, so progress is
     * set through that library's methods.
     */
    public RoundedProgressBar progressBar;
    public TextView txtProgress;
    public LinearLayout layoutStop;

    /**
     * When the inflated layout lacks one of these ids, its field stays null.
     */
    public DownloadingFileViewHolder(View itemView) {
        super(itemView);
        cardViewDownloadItem = itemView.findViewById(R.id.cardViewDownloadItem);
        layoutImage = itemView.findViewById(R.id.layoutImage);
        imgCover = itemView.findViewById(R.id.imgCover);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        layoutStatus = itemView.findViewById(R.id.layoutStatus);
        txtStatus = itemView.findViewById(R.id.txtStatus);
        txtTime = itemView.findViewById(R.id.txtTime);
        progressBar = itemView.findViewById(R.id.progressBar);
        txtProgress = itemView.findViewById(R.id.txtProgress);
        layoutStop = itemView.findViewById(R.id.layoutStop);
    }
}
