/*
 * RecyclerView adapter for download records: each row shows the file name, a cover taken from the
 * stored book JSON, a relative time, downloaded and total size, progress, and a coloured status
 * label. Binding fills the views and then rewires three actions on the recycled holder. A
 * long-press opens a menu, then a confirmation dialog whose buttons send CONFIRM or CANCEL to a
 * ConfirmDeletedItem handler, which deletes the record. The stop button marks a downloading item
 * cancelled. A tap either shows a toast with the status or opens the book's detail screen. All of
 * these share dataList, which deletion edits in place and setDataList replaces.
 */
package com.nortazo.mango.ui.activity.downloadmanager.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.mango.BookDetailActivity;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyAlertDialog;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.download.DownloadStatus;
import com.nortazo.mango.model.download.DownloadingFile;
import com.nortazo.mango.model.event.OnCancelDownloadFileEvent;
import com.nortazo.mango.model.event.OnDeleteDownloadingFileEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.repository.DownloadingFileRepository;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.BookCoverUtils;
import com.nortazo.mango.utils.DataUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DownloadingFileAdapter extends RecyclerView.Adapter<DownloadingFileViewHolder> {
    /**
     * Message codes sent by the delete dialog's buttons and switched on in
     * ConfirmDeletedItem.handleMessage.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;

    private LayoutInflater mInflater;
    private Context context;
    private Activity activity;
    /**
     * Rows are read from this list by index, both when binding and when a long-press looks up the
     * row from the card's position tag.
     */
    private List<DownloadingFile> dataList;

    private AlertDialog progressDialog;

    // data is passed into the constructor
    public DownloadingFileAdapter(Context context, Activity activity, List<DownloadingFile> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.activity = activity;
        // The list is stored as given, not copied, so a confirmed deletion also removes the entry
        // from the caller's list.
        this.dataList = dataList;
    }

    // inflates the row layout from xml when needed
    @Override
    public DownloadingFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloading_file_item, parent, false);
        return new DownloadingFileViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(DownloadingFileViewHolder holder, int position) {
        // Any exception while binding is only logged, so the row keeps whatever views were set
        // before the failing step.
        try {
            DownloadingFile data = dataList.get(position);
            // A null name is replaced by an empty string so a recycled holder doesn't keep the
            // previous row's title.
            if (data.getFileName() != null) {
                holder.txtTitle.setText(data.getFileName());
            } else {
                holder.txtTitle.setText("");
            }

            checkImage(holder, data);

            // DateUtils reads the stored time as epoch milliseconds and renders it relative to
            // now.
            CharSequence time = DateUtils.getRelativeTimeSpanString(data.getTime());
            holder.txtTime.setText(time);

            String progress = String.format("%s / %s", DataUtils.getFileSize(data.getDownloadSize()), DataUtils.getFileSize(data.getFileSize()));
            holder.txtProgress.setText(progress);

            // Listeners are attached on every bind because holders are recycled, and each listener
            // closes over this row's data and position.
            checkStatus(holder, data);
            checkProgression(holder, data);
            checkDeletion(holder, data, position);
            checkStop(holder, data, position);
            checkOpenBook(holder, data);
        } catch (Exception ex) {
            Log.e("MANGO", ex.getLocalizedMessage(), ex);
        }
    }

    private void checkImage(DownloadingFileViewHolder holder, DownloadingFile data) {
        try {
            // If the stored JSON fails to parse, the exception is logged and no load starts, so
            // the image view keeps what it showed before. If the cover URL is null, Glide's
            // fallback shows the default image.
            Book book  = JsonUtils.jsonToObject(data.getBookData(), new TypeToken<Book>() {});
            Glide
                    .with(context)
                    .load(BookCoverUtils.getCoverUrl(book))
                    .apply(GlideConst.defaultRequestOptions())
                    .placeholder(R.drawable.default_image)
                    .error(R.drawable.default_image)
                    .fallback(R.drawable.default_image)
                    .into(holder.imgCover);
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private AlertDialog newAskOption(Handler handler) {
        // Labels are looked up by resource name through the static main activity instance, not
        // through this adapter's context.
        String message = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");
        String positiveButtonText = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String negativeButtonText = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");

        AlertDialog alertDialog = new MyAlertDialog(context);
        alertDialog.setMessage(message);
        // The dialog is built here but not shown; each button posts its code to the given handler
        // and then dismisses.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(CONFIRM);
                dialog.dismiss();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(CANCEL);
                dialog.dismiss();
            }
        });
        return alertDialog;
    }

    private void checkStatus(DownloadingFileViewHolder holder, DownloadingFile data) {
        try {
            // valueOf throws on a null or unknown status string, so the background and label are
            // both left as they were and only a warning is logged.
            DownloadStatus status = DownloadStatus.valueOf(data.getStatus());
            switch (status) {
                case pending:
                    holder.layoutStatus.setBackgroundResource(R.drawable.background_download_status_pending);
                    break;
                case downloading:
                    holder.layoutStatus.setBackgroundResource(R.drawable.background_download_status_downloading);
                    break;
                case downloaded:
                    holder.layoutStatus.setBackgroundResource(R.drawable.background_download_status_downloaded);
                    break;
                case cancelled:
                    holder.layoutStatus.setBackgroundResource(R.drawable.background_download_status_cancelled);
                    break;
                case failed:
                    holder.layoutStatus.setBackgroundResource(R.drawable.background_download_status_failed);
                    break;
            }

            String statusNote = getStatusNote(status);
            holder.txtStatus.setText(statusNote);
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Maps each status to a localized label; "-" is returned only for a status outside these five
     * cases.
     */
    private String getStatusNote(DownloadStatus status) {
        switch (status) {
            case pending -> {
                return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_pending");
            }
            case downloading -> {
                return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_downloading");
            }
            case downloaded -> {
                return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_downloaded");
            }
            case cancelled -> {
                return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_cancelled");
            }
            case failed -> {
                return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_failed");
            }
        }
        return "-";
    }

    private void checkProgression(DownloadingFileViewHolder holder, DownloadingFile data) {
        try {
            double downloadedMB = data.getDownloadSize();
            double totalMB = data.getFileSize();
            // Calculate percentage
            double percentage = totalMB > 0 ? (downloadedMB * 1.0 / totalMB) * 100 : 0;
            holder.progressBar.setProgressPercentage(percentage, true);
        } catch (Exception ex) {
            Log.e("MANGO", ex.getLocalizedMessage(), ex);
        }
    }

    private void checkDeletion(DownloadingFileViewHolder holder, DownloadingFile data, int position) {
        try {
            // The long-click reads the position back from the card's tag, set below, and looks up
            // the row in dataList at the moment of the press.
            @NonNull View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        int tagId = (int) v.getTag();
                        // The row object and its index are captured when the menu opens: the
                        // handler removes the object by equality and uses the index only for the
                        // adapter notifications.
                        Object object = dataList.get(tagId);

                        PopupMenu popupMenu = new PopupMenu(context, holder.cardViewDownloadItem);
                        popupMenu.getMenuInflater().inflate(R.menu.download_file_item_options_menu, popupMenu.getMenu());
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getItemId() == R.id.btnDelete) {
                                    // Only the delete item opens the dialog; any other item simply
                                    // closes the menu because true is returned.
                                    newAskOption(new ConfirmDeletedItem(object, tagId)).show();
                                }
                                return true;
                            }
                        });
                        popupMenu.setGravity(Gravity.END);
                        popupMenu.show();
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                    // Returning false reports the long-press as not consumed.
                    return false;
                }
            };
            holder.cardViewDownloadItem.setOnLongClickListener(longClickListener);
            holder.cardViewDownloadItem.setTag(position);
        } catch (Exception ex) {
            Log.e("MANGO", ex.getLocalizedMessage(), ex);
        }
    }

    private void checkStop(DownloadingFileViewHolder holder, DownloadingFile data, int position) {
        try {
            // The status is read once per bind; the click listener below tests this captured
            // value, not the record's current status.
            DownloadStatus status = DownloadStatus.valueOf(data.getStatus());
            if (DownloadStatus.downloading.equals(status)) {
                // The stop control is visible only while the row is downloading.
                holder.layoutStop.setVisibility(View.VISIBLE);
            } else {
                holder.layoutStop.setVisibility(View.GONE);
            }
            @NonNull View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (DownloadStatus.downloading.equals(status)) {
                            // The in-memory record is set to cancelled so a later rebind shows the
                            // new status; the repository update stores it with an empty note.
                            data.setStatus(DownloadStatus.cancelled.name());

                            // announce that this download was cancelled
                            EventBusUtils.post(new OnCancelDownloadFileEvent(data.getId()));

                            // update the stored state of the download to cancelled
                            new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext()).updateStatus(data.getId(), DownloadStatus.cancelled.name(), "");
                        }
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            };
            holder.layoutStop.setOnClickListener(listener);
            holder.layoutStop.setTag(position);
        } catch (Exception ex) {
            Log.e("MANGO", ex.getLocalizedMessage(), ex);
        }
    }

    private void checkOpenBook(DownloadingFileViewHolder holder, DownloadingFile data) {
        try {
            // One listener is shared by the image, title, status, time and progress views, so
            // tapping any of them behaves the same.
            @NonNull View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The card plays its alpha animation on every tap, including taps that end in
                    // a toast.
                    AlphaAnimationUtils.start(holder.cardViewDownloadItem);

                    DownloadStatus status = DownloadStatus.valueOf(data.getStatus());
                    // For any status other than downloaded, a warning toast shows the status label
                    // plus the note, for example "<failed label>: <note>"; a blank note leaves
                    // only the label.
                    if (DownloadStatus.downloaded != status) {
                        String statusNote = getStatusNote(status);
                        String postfix;
                        if (StringUtils.isNotBlank(data.getNote())) {
                            postfix = ": " + data.getNote();
                        } else {
                            postfix = "";
                        }
                        String msg = String.format("%s%s", statusNote, postfix);
                        EventBusUtils.post(OnShowToastEvent.fromMsg(msg, CuteToast.WARN));
                        return;
                    }
                    // JSON parsing and the state save run on a new thread. The last-navigated book
                    // is saved before the detail screen is started with the book id, and a parse
                    // failure or null book is caught and logged without navigating.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Book book  = JsonUtils.jsonToObject(data.getBookData(), new TypeToken<Book>() {});

                                Bundle bundle = new Bundle();
                                bundle.putString("bookId", book.getId());

                                final StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                                Intent intent = new Intent(context, BookDetailActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            } catch (Exception ex) {
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }).start();
                }
            };
            holder.layoutImage.setOnClickListener(listener);
            holder.txtTitle.setOnClickListener(listener);
            holder.layoutStatus.setOnClickListener(listener);
            holder.txtTime.setOnClickListener(listener);
            holder.txtProgress.setOnClickListener(listener);
        } catch (Exception ex) {
            Log.e("MANGO", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Only the reference is replaced; no notify method is called here.
     */
    public void setDataList(List<DownloadingFile> dataList) {
        this.dataList = dataList;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list is shown as zero rows.
        if (dataList == null) {
            return 0;
        } else {
            return dataList.size();
        }
    }

    /**
     * Created inside the menu click callback, this handler has no explicit Looper, so it uses the
     * Looper of the creating thread, which is the main thread; handleMessage therefore runs there.
     */
    private class ConfirmDeletedItem extends Handler {
        private Object object;
        private Integer position;

        public ConfirmDeletedItem(Object object, Integer position) {
            this.object = object;
            this.position = position;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case CONFIRM: {
                    try {
                        // The object is the row captured when the long-press happened, so it is
                        // removed by equality rather than by its stored index.
                        DownloadingFile data = ((DownloadingFile)this.object);

                        DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                        // The record is deleted from the repository before it is removed from the
                        // list, and the adapter is notified only after both.
                        downloadingFileRepository.delete(data.getId());

                        dataList.remove(data);

                        // Notifications and events are posted to run on a later turn of the main
                        // loop, after this message has finished.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> {
                            try {
                                notifyItemRemoved(this.position);
                                // Rows from the removed index onward are rebound so their position
                                // tags match the shifted indexes; for example, after removing
                                // index 2 the former row 3 is bound again with tag 2.
                                notifyItemRangeChanged(this.position, dataList.size());

                                // The success toast and the deletion event are posted only after
                                // the adapter has been told about the removal.
                                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_delete_download_file_success", CuteToast.DELETE));
                                EventBusUtils.post(new OnDeleteDownloadingFileEvent(data));
                            } catch (Exception ex) {
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        });
                    } catch (Exception ex) {
                        Log.e("MANGO", "Unexpected error: " + ex.getLocalizedMessage(), ex);
                    }

                    break;
                }

                // The dialog's negative button has already dismissed it, so nothing else is needed
                // for CANCEL.
                case CANCEL: {
                    // nothing
                    break;
                }
            }
        }
    }
}
