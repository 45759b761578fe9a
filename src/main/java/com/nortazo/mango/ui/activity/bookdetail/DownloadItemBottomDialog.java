/*
 * Presents one download in a bottom sheet and keeps it current. onCreateView binds the views,
 * loads the cover from the book JSON stored on the download, wires the close, stop and
 * download-manager taps, and draws the first state through showStatus. Between onStart and onStop
 * the sheet listens on the event bus, so each update for its own file makes it re-read the stored
 * row and redraw. Stop changes the shared downloadingFile in place, posts the cancel and writes it
 * to the repository before redrawing. onDismiss passes the close on to the activity when the
 * activity implements the listener.
 */
package com.nortazo.mango.ui.activity.bookdetail;

import android.app.Activity;
import android.content.DialogInterface;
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

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.mackhartley.roundedprogressbar.RoundedProgressBar;
import com.nortazo.mango.BaseBottomSheetDialogFragment;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.download.DownloadStatus;
import com.nortazo.mango.model.download.DownloadingFile;
import com.nortazo.mango.model.download.RealmDownloadingFile;
import com.nortazo.mango.model.event.OnCancelDownloadFileEvent;
import com.nortazo.mango.model.event.OnUpdateDownloadingFileEvent;
import com.nortazo.mango.repository.DownloadingFileRepository;
import com.nortazo.mango.ui.activity.downloadmanager.DownloadManagerActivity;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.BookCoverUtils;
import com.nortazo.mango.utils.DataUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Bottom sheet following one download: status, progress and size, with stop and a link to the
 * download manager. It refreshes on OnUpdateDownloadingFileEvent for its file, and when closed
 * tells the activity (DownloadItemDialogDismissListener) so it can switch to the offline copy.
 */
public class DownloadItemBottomDialog extends BaseBottomSheetDialogFragment {

    /**
     * Set only by the two-argument constructor; the no-argument constructor leaves both null.
     */
    private Activity activity;
    /**
     * Shared by the click handlers and the event handler: stop and updates change its fields in
     * place, and showStatus reads every value it draws from it.
     */
    private DownloadingFile downloadingFile;

    /**
     * Kept as fields because showStatus redraws them after creation, from the stop handler and
     * from update events.
     */
    private TextView txtStatus;
    private TextView txtProgress;
    private LinearLayout layoutStatus;
    private LinearLayout layoutStop;
    private RoundedProgressBar progressBar;

    /**
     * Used by the fragment framework to re-create the sheet; it leaves activity and
     * downloadingFile unset.
     */
    public DownloadItemBottomDialog() {
        super();
    }

    public DownloadItemBottomDialog(Activity activity, DownloadingFile downloadingFile) {
        super();
        this.activity = activity;
        this.downloadingFile = downloadingFile;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied in onCreate, before the dialog is built, so the frameless bottom-sheet theme
        // takes effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_download_item, container, false);
        try {
            txtStatus = root.findViewById(R.id.txtStatus);
            txtProgress = root.findViewById(R.id.txtProgress);
            layoutStatus = root.findViewById(R.id.layoutStatus);
            layoutStop = root.findViewById(R.id.layoutStop);
            progressBar = root.findViewById(R.id.progressBar);

            TextView txtTitle = root.findViewById(R.id.txtTitle);
            // A null file name becomes an empty title.
            txtTitle.setText(downloadingFile.getFileName() != null ? downloadingFile.getFileName() : "");

            // The intro texts are string resources looked up by name through the main activity
            // instance and parsed as compact HTML, so their markup shows as formatting.
            LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
            TextView txtIntroductionTop = root.findViewById(R.id.txtIntroductionTop);
            txtIntroductionTop.setText(Html.fromHtml(langUtils.getStringResourceByName("title_download_introduction_top"), Html.FROM_HTML_MODE_COMPACT));
            TextView txtIntroductionBottom = root.findViewById(R.id.txtIntroductionBottom);
            txtIntroductionBottom.setText(Html.fromHtml(langUtils.getStringResourceByName("title_download_introduction_bottom"), Html.FROM_HTML_MODE_COMPACT));

            ImageView imgCover = root.findViewById(R.id.imgCover);
            try {
                // The book is kept on the download as JSON and is parsed here only for its cover
                // URL. A parse or load failure is caught by this inner try so the buttons below
                // still get wired, and the default image serves as placeholder, error and fallback
                // (null URL) image.
                Book book = JsonUtils.jsonToObject(downloadingFile.getBookData(), new TypeToken<Book>() {});
                Glide.with(activity)
                        .load(BookCoverUtils.getCoverUrl(book))
                        .apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(imgCover);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }

            ((LinearLayout) root.findViewById(R.id.layoutClose)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    dismiss();
                }
            });
            layoutStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        // Order matters: the in-memory status changes first so showStatus below
                        // draws cancelled, the cancel event carries the file id to its
                        // subscribers, and the repository write keeps the stored row, which the
                        // update handler re-reads, in step with the cancel.
                        downloadingFile.setStatus(DownloadStatus.cancelled.name());
                        EventBusUtils.post(new OnCancelDownloadFileEvent(downloadingFile.getId()));
                        new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext())
                                .updateStatus(downloadingFile.getId(), DownloadStatus.cancelled.name(), "");
                        showStatus();
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
            ((LinearLayout) root.findViewById(R.id.layoutDownloadManager)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        // Opens the download manager with an empty extras bundle; the sheet is
                        // closed whether or not the start succeeds, since dismiss sits outside the
                        // try.
                        Intent intent = new Intent(activity, DownloadManagerActivity.class);
                        intent.putExtras(new Bundle());
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                    dismiss();
                }
            });
            // First draw; later draws come from stop taps and update events.
            showStatus();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        return root;
    }

    /**
     * Status text and colour, progress percentage and "downloaded / total"; stop only while
     * pending or downloading.
     */
    private void showStatus() {
        try {
            // valueOf throws on a null or unknown status string; the catch below then leaves the
            // views as they were.
            DownloadStatus status = DownloadStatus.valueOf(downloadingFile.getStatus());
            switch (status) {
                case pending:
                    layoutStatus.setBackgroundResource(R.drawable.background_download_status_pending);
                    break;
                case downloading:
                    layoutStatus.setBackgroundResource(R.drawable.background_download_status_downloading);
                    break;
                case downloaded:
                    layoutStatus.setBackgroundResource(R.drawable.background_download_status_downloaded);
                    break;
                case cancelled:
                    layoutStatus.setBackgroundResource(R.drawable.background_download_status_cancelled);
                    break;
                case failed:
                    layoutStatus.setBackgroundResource(R.drawable.background_download_status_failed);
                    break;
            }
            // The label key is built from the enum name, e.g. downloading gives
            // title_downloading_file_status_downloading.
            txtStatus.setText(new LangUtils(MainActivity.mainActivityInstance)
                    .getStringResourceByName("title_downloading_file_status_" + status.name()));
            // Stop is offered only while the download can still be stopped: pending or
            // downloading.
            layoutStop.setVisibility(DownloadStatus.downloading == status || DownloadStatus.pending == status
                    ? View.VISIBLE : View.GONE);

            // Shows downloaded over total size, each formatted by DataUtils.getFileSize.
            txtProgress.setText(String.format("%s / %s", DataUtils.getFileSize(downloadingFile.getDownloadSize()),
                    DataUtils.getFileSize(downloadingFile.getFileSize())));
            // Share of bytes received, guarded against a zero or negative total, which would give
            // NaN or infinity; e.g. 3,000,000 of 12,000,000 gives 25.0. A finished download is
            // then forced to 100 so the bar is full even when the sizes disagree or the total
            // stayed 0.
            double percentage = downloadingFile.getFileSize() > 0
                    ? downloadingFile.getDownloadSize() * 100.0 / downloadingFile.getFileSize() : 0;
            if (DownloadStatus.downloaded == status) {
                percentage = 100;
            }
            progressBar.setProgressPercentage(percentage, true);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Runs on the main thread because it touches views. Events for other downloads are ignored;
     * for its own, the four changing fields are copied from the stored row into the shared object
     * and the sheet is redrawn. If the row is gone, it redraws with the values it already has.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateDownloadingFileEvent event) {
        try {
            if (!downloadingFile.getId().equals(event.getId())) {
                return;
            }
            RealmDownloadingFile realmDownloadingFile = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext())
                    .getOne(event.getId());
            if (realmDownloadingFile != null) {
                DownloadingFile latest = DownloadingFile.fromRealm(realmDownloadingFile);
                downloadingFile.setStatus(latest.getStatus());
                downloadingFile.setNote(latest.getNote());
                downloadingFile.setDownloadSize(latest.getDownloadSize());
                downloadingFile.setFileSize(latest.getFileSize());
            }
            showStatus();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop; updates posted while the sheet is stopped
        // are not delivered to it.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for each way the sheet is dismissed, including both buttons here. The activity is
        // told only if it implements DownloadItemDialogDismissListener; instanceof is also false
        // for a null activity after re-creation.
        super.onDismiss(dialog);
        try {
            if (activity instanceof DownloadItemDialogDismissListener) {
                ((DownloadItemDialogDismissListener) activity).onDownloadItemDialogDissmiss();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
