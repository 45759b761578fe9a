package com.nortazo.mango.ui.notification.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Notification;
import com.nortazo.mango.model.event.OnOpenNotificationEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.MyFirebaseMessagingHandler;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.UIUtils;

import java.util.List;
import java.util.Map;

/**
 * Binds notifications into rows and marks each row read or unread by its background color. The
 * context must be an Activity, because resize() casts it to one.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationViewHolder> {

  private List<Notification> dataList;

  private LayoutInflater mInflater;
  private Context context;
  private AlertDialog progressDialog;

  public NotificationAdapter(Context context, List<Notification> objects) {
    this.mInflater = LayoutInflater.from(context);
    this.context = context;
    this.dataList = objects;
  }

  @Override
  public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
    return new NotificationViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final NotificationViewHolder holder, int position) {
    try {
      // Any exception in this block is only logged, and the steps after the failing one are
      // skipped for this row.
      final Notification notification = this.dataList.get(position);

      if (notification.getTitle() != null) {
        holder.txtTitle.setText(notification.getTitle());
      } else {
        holder.txtTitle.setText("");
      }
      if (notification.getBody() != null) {
        holder.txtContent.setText(notification.getBody());
      } else {
        holder.txtContent.setText("");
      }

      try {
        // With no image of its own, a notification shows the app icon. The error and fallback
        // drawables cover a failed load or a null URL.
        String imageUrl = (notification.getImage() != null) ? notification.getImage() : ConfigCacheService.getSettingAppIconUrl();
        Glide.with(context).load(imageUrl).transform(new CircleCrop()).apply(GlideConst.defaultRequestOptions()).error(R.drawable.ic_launcher_xxxhdpi).fallback(R.drawable.ic_launcher_xxxhdpi).into(holder.imgCover);
      } catch (Exception ex) {
        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
      }


      if (notification.getCreatedTime() != null) {
        CharSequence ago =
            DateUtils.getRelativeTimeSpanString(notification.getCreatedTime().longValue());
        holder.txtTime.setText(ago);
      } else {
        holder.txtTime.setText("");
      }

      holder.layoutNotification.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AlphaAnimationUtils.start(holder.layoutNotification);

          try {
            // The meta entries are replayed through the push handler as if the message had just
            // arrived, so opening a row acts like tapping the push. Without meta, the row is only
            // marked read.
            if (notification.getMeta() != null && !notification.getMeta().isEmpty()) {
              Bundle data = new Bundle();
              for (Map.Entry<String, String> entry : notification.getMeta().entrySet()) {
                data.putString(entry.getKey(), entry.getValue());
              }
              MyFirebaseMessagingHandler.getInstance().onMessageReceived(MainActivity.mainActivityInstance, data);

              EventBusUtils.post(new OnOpenNotificationEvent(notification));

              holder.layoutNotification.setBackgroundColor(context.getResources().getColor(R.color.colorNotificationBackgroundRead, null));
            } else {
              holder.layoutNotification.setBackgroundColor(context.getResources().getColor(R.color.colorNotificationBackgroundRead, null));
            }
          } catch (Exception ex) {
            Log.e("MANGO", "Unexpected error: " + ex.getLocalizedMessage(), ex);
          }
        }
      });

      resize(holder);
      resizeLayout(holder);

      checkColor(holder, notification);
    } catch (Exception ex) {
      Log.e("MANGO", "Unexpected error: " + ex.getLocalizedMessage(), ex);
    }
  }

  private void checkColor(NotificationViewHolder holder, Notification notification) {
    try {
      // check if is read state
      StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
      // A row counts as read if it was created at or before the last opened time, or if its id has
      // a read flag. A null created time throws on unboxing, so the row keeps its previous
      // background.
      long lastOpenedNotificationTime = MainActivity.mainActivityInstance.getLastOpenedNotificationTime();
      if (notification.getCreatedTime() <= lastOpenedNotificationTime) {
        holder.layoutNotification.setBackgroundColor(context.getResources().getColor(R.color.colorNotificationBackgroundRead, null));
      } else if (stateRepository.isExists("LAST_NOTIFICATION_READ_FLAG_" + notification.getId())) {
        holder.layoutNotification.setBackgroundColor(context.getResources().getColor(R.color.colorNotificationBackgroundRead, null));
      } else {
        holder.layoutNotification.setBackgroundColor(context.getResources().getColor(R.color.colorNotificationBackground, null));
      }
    } catch (Exception ex) {
      Log.e("MANGO", "Unexpected error: " + ex.getLocalizedMessage(), ex);
    }
  }

  private void resize(NotificationViewHolder holder) {
    int screenWidth = UIUtils.getScreenWidth((Activity) context) - 10;
    // Example: a screen 1090 wide gives 1080 after the margin, and a phone in portrait gets 1080 /
    // 5 = 216.
    int columnWidth = screenWidth / 5;
    if (UIUtils.isTablet(context)) {
      if (UIUtils.isLandscape(context)) {
        columnWidth = screenWidth / 12;
      } else {
        columnWidth = screenWidth / 8;
      }
    } else {
      if (UIUtils.isLandscape(context)) {
        columnWidth = screenWidth / 10;
      }
    }

    // keep the cover's 14.5 x 20.5 aspect ratio
    int imgHeight = (int) (columnWidth * 20.5 / 14.5);

    holder.imgCover.getLayoutParams().width = columnWidth;
    holder.imgCover.getLayoutParams().height = imgHeight;
    holder.imgCover.requestLayout();
  }

  private void resizeLayout(NotificationViewHolder holder) {
    if (UIUtils.isLandscape(context)) {
      holder.layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_notification_layout_image_weight_landscape)));
      holder.layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_notification_layout_info_weight_landscape)));
    } else {
      holder.layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_notification_layout_image_weight)));
      holder.layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_notification_layout_info_weight)));
    }
  }

  public void setDataList(List<Notification> objects) {
    // The list is swapped without notifying the adapter, so callers must refresh it themselves.
    this.dataList = objects;
  }

  @Override
  public int getItemCount() {
    if (this.dataList == null) {
      return 0;
    }
    return this.dataList.size();
  }

  @Override
  public void onViewRecycled(NotificationViewHolder holder) {
    try {
      super.onViewRecycled(holder);
      // Clearing the request stops an image still loading for an earlier row from landing in the
      // reused view.
      Glide.with(context).clear(holder.imgCover);
    } catch (Exception ex) {
      Log.e("MANGO", "Unexpected error: " + ex.getLocalizedMessage(), ex);
    }
  }
}
