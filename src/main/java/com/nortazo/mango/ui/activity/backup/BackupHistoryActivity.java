/*
 * Pages through the signed-in user's backup records and lists them with restore and delete
 * actions. fetchDataList loads one page on a worker thread, using a page counter and the last
 * document as the cursor, then appends the rows and refreshes the list on the main thread. It is
 * guarded by the loading and hasMore flags so that repeated scroll events at the bottom start at
 * most one load at a time. Each row asks for confirmation, then either posts a restore event or
 * deletes the record on a worker thread. latestBackupId is shared by the fetch, the row labels,
 * the restore flag and the delete, which clears it once the latest backup is removed.
 */
package com.nortazo.mango.ui.activity.backup;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyAlertDialog;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.UserBackup;
import com.nortazo.mango.model.event.OnDoRestoreEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.RealtimeServiceFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.DataUtils;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.LangUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The user's backups kept in the database (newest first, a page at a time). A backup can be
 * restored (OnDoRestoreEvent, flagged latest when it is the backup BackupActivity shows) or its
 * record deleted. Opened from BackupActivity only for subscribers, the only users whose backups
 * are recorded there.
 */
public class BackupHistoryActivity extends NoInternetBarActivity {

    /**
     * Set to this in onCreate before init, which uses it for views, dialogs and ads.
     */
    private Activity activity;
    private LinearLayout layoutClose;
    private TextView txtTitle;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private TextView txtNoData;
    private RecyclerView recyclerView;
    /**
     * An inner class that reads dataList and latestBackupId directly.
     */
    private BackupHistoryAdapter recyclerViewAdapter;

    /**
     * Appended to by each fetch and shrunk by deletes. The adapter reads it by position.
     */
    private final List<UserBackup> dataList = new ArrayList<>();
    /**
     * Zero-based. It is reset on the first load and incremented before each later load, so the
     * second fetch asks for page 1.
     */
    private int page = 0;
    /**
     * Cursor passed to the search so that the next page continues after it. It moves only when a
     * page returned rows.
     */
    private DocumentSnapshot lastDocument = null;
    /**
     * Set on the main thread before the worker starts and cleared on the main thread in the
     * finally block, so overlapping fetches are refused.
     */
    private boolean loading = false;
    /**
     * Goes false once a page returns fewer rows than PAGE_SIZE_20. The first load ignores it.
     */
    private boolean hasMore = true;
    /**
     * Id of the backup in the realtime "latest" record, the one BackupActivity offers to restore.
     */
    private String latestBackupId = null;

    public String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_backup_history);
        activity = this;
        init(activity);
    }

    private void init(Activity activity) {
        try {
            // Ads are set up before the rest of the views.
            loadAds(activity);
            layoutClose = activity.findViewById(R.id.layoutClose);
            txtTitle = activity.findViewById(R.id.txtTitle);
            progressSearchResult = activity.findViewById(R.id.progressSearchResult);
            progressLoadMore = activity.findViewById(R.id.progressLoadMore);
            txtNoData = activity.findViewById(R.id.txtNoData);
            recyclerView = activity.findViewById(R.id.recyclerView);

            txtTitle.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_history"));

            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    finish();
                }
            });

            // A one-column grid, which lays out as a plain vertical list.
            recyclerView.setLayoutManager(new NoCrashGridLayoutManager(activity, 1));
            recyclerViewAdapter = new BackupHistoryAdapter();
            recyclerView.setAdapter(recyclerViewAdapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // canScrollVertically(1) is false when the list cannot scroll further down,
                    // including a list too short to scroll at all. This fires on every
                    // scroll-state change there, and the guards in fetchDataList absorb the
                    // repeats.
                    if (!recyclerView.canScrollVertically(1)) {
                        fetchDataList(false);
                    }
                }
            });

            setBookCoverAlpha(0.15f);
            doOnChangeHomeCover();

            // The first load, which also resolves latestBackupId before any row is bound.
            fetchDataList(true);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Loads the first page (first = true, also reading the latest backup id) or the next one, on a
     * worker thread. An empty page ends the paging.
     */
    private void fetchDataList(boolean first) {
        // Example: a bottom-of-list scroll during the first load returns here. Once a short page
        // has set hasMore to false, later scrolls return here too.
        if (loading || (!first && !hasMore)) {
            return;
        }
        loading = true;
        if (first) {
            // The full-screen spinner is used for the first load and the footer spinner for later
            // pages; the finally block hides both.
            progressSearchResult.setVisibility(View.VISIBLE);
        } else {
            progressLoadMore.setVisibility(View.VISIBLE);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Defaults to empty, so a failure or a missing user ends paging and, when the list
                // is still empty, shows the no-data text.
                List<UserBackup> rows = new ArrayList<>();
                try {
                    User currentUser = UserService.getInstance().getCurrentUser();
                    if (currentUser != null) {
                        if (first) {
                            page = 0;
                            lastDocument = null;
                            Optional<UserBackup> latest = RealtimeServiceFactory.pickService()
                                    .getLastBackupById(String.format("%s_latest", currentUser.getId()));
                            latestBackupId = latest.isPresent() ? latest.get().getId() : null;
                        } else {
                            page++;
                        }
                        Page<UserBackup> result = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .searchUserBackup(currentUser.getId(), page, Const.PAGE_SIZE_20, lastDocument);
                        if (result.getRows() != null) {
                            rows = result.getRows();
                        }
                        // An empty page keeps the old cursor.
                        if (rows.size() > 0) {
                            lastDocument = result.getLast();
                        }
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
                final List<UserBackup> finalRows = rows;
                // The results go back to the main looper because the list, the views and the flags
                // are updated there.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // A full page, PAGE_SIZE_20 rows or more, keeps paging on; a shorter page
                        // stops it.
                        hasMore = finalRows.size() >= Const.PAGE_SIZE_20;
                        dataList.addAll(finalRows);
                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult();
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        // Runs even if the update above throws. Without it, loading would stay
                        // true and no further page could load.
                        loading = false;
                        progressSearchResult.setVisibility(View.GONE);
                        progressLoadMore.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    private void showResult() {
        // Checked after every append and every delete, so deleting the last row brings back the
        // no-data text.
        if (dataList.isEmpty()) {
            txtNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            txtNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same confirmation as the restore in BackupActivity; the restore itself runs in
     * MyApplication.
     */
    private void askRestore(UserBackup userBackup) {
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        MyAlertDialog askOption = new MyAlertDialog(activity);
        // The message resource contains HTML markup, rendered with FROM_HTML_MODE_COMPACT.
        askOption.setMessage(Html.fromHtml(langUtils.getStringResourceByName("title_backup_restore_ask_for_delete"), Html.FROM_HTML_MODE_COMPACT));
        askOption.setButton(DialogInterface.BUTTON_POSITIVE, langUtils.getStringResourceByName("title_backup_restore_ask_for_delete_yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Computed when the user confirms, so it sees the current latestBackupId, which an
                // earlier delete may have cleared.
                boolean isLatest = latestBackupId != null && latestBackupId.equals(userBackup.getId());
                EventBusUtils.post(new OnDoRestoreEvent(userBackup, isLatest));
                dialog.dismiss();
            }
        });
        askOption.setButton(DialogInterface.BUTTON_NEGATIVE, langUtils.getStringResourceByName("title_backup_restore_ask_for_delete_no"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        askOption.show();
    }

    /**
     * Deletes the backup record (the Drive file is left as is). When it is the latest backup,
     * the realtime "latest" record goes too, so BackupActivity no longer offers it.
     */
    private void askDelete(UserBackup userBackup) {
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        MyAlertDialog askOption = new MyAlertDialog(activity);
        askOption.setMessage(langUtils.getStringResourceByName("title_backup_history_ask_delete"));
        askOption.setButton(DialogInterface.BUTTON_POSITIVE, langUtils.getStringResourceByName("lbl_delete"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes before the delete starts on its worker thread.
                dialog.dismiss();
                deleteBackup(userBackup);
            }
        });
        askOption.setButton(DialogInterface.BUTTON_NEGATIVE, langUtils.getStringResourceByName("title_backup_restore_ask_for_delete_no"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        askOption.show();
    }

    private void deleteBackup(UserBackup userBackup) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The database record goes first. If this throws, the realtime record is left
                    // alone and the row stays in the list.
                    NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).deleteUserBackup(userBackup.getId());
                    if (latestBackupId != null && latestBackupId.equals(userBackup.getId())) {
                        // This delete is keyed by the backup's user id, not the backup id, in line
                        // with the "<userId>_latest" lookup.
                        RealtimeServiceFactory.pickService().deleteUserBackup(userBackup.getUserId());
                        latestBackupId = null;
                    }
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // The instance bound to the row is passed, so List.remove finds that same
                        // object.
                        dataList.remove(userBackup);
                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult();
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_history_delete_success", CuteToast.DELETE));
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    // On failure the list is left unchanged and only an error toast is shown.
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
            }
        }).start();
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        // Users without a subscription get the bottom banner; subscribers get the whole ad
        // container hidden.
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(this.activity, adViewContainerBottom, R.string.mango_book_related_bottom).setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    /**
     * The views are looked up once per holder and reused on every bind.
     */
    private static class BackupHistoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtBackupTime;
        private final TextView txtBackupDevice;
        private final TextView txtBackupSize;
        private final TextView txtBackupGoogleId;
        private final TextView txtBackupLabel;
        private final TextView txtBackupLatestRestore;
        private final LinearLayout layoutRestore;
        private final LinearLayout layoutDelete;

        BackupHistoryViewHolder(View itemView) {
            super(itemView);
            txtBackupTime = itemView.findViewById(R.id.txtBackupTime);
            txtBackupDevice = itemView.findViewById(R.id.txtBackupDevice);
            txtBackupSize = itemView.findViewById(R.id.txtBackupSize);
            txtBackupGoogleId = itemView.findViewById(R.id.txtBackupGoogleId);
            txtBackupLabel = itemView.findViewById(R.id.txtBackupLabel);
            txtBackupLatestRestore = itemView.findViewById(R.id.txtBackupLatestRestore);
            layoutRestore = itemView.findViewById(R.id.layoutRestore);
            layoutDelete = itemView.findViewById(R.id.layoutDelete);
        }
    }

    /**
     * Rows show the same metadata as the latest backup in BackupActivity, with "-" for missing
     * values.
     */
    private class BackupHistoryAdapter extends RecyclerView.Adapter<BackupHistoryViewHolder> {

        @NonNull
        @Override
        public BackupHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.backup_history_item, parent, false);
            return new BackupHistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BackupHistoryViewHolder holder, int position) {
            try {
                UserBackup userBackup = dataList.get(position);
                // The extras map may be null; the MapUtils getters then return null, and each
                // field falls back to "-".
                Map<String, Object> metaData = userBackup.getExtras();
                String deviceName = MapUtils.getString(metaData, "BACKUP_DEVICE_NAME");
                // MapUtils.getLong converts a stored Number or a numeric String. A missing or
                // unconvertible value gives null.
                Long backupTime = MapUtils.getLong(metaData, "BACKUP_TIME");
                Long size = MapUtils.getLong(metaData, "BACKUP_SIZE");
                // Falls back to the record's own time only when it is positive, so a time of 0
                // still shows "-".
                if (backupTime == null && userBackup.getTime() > 0) {
                    backupTime = userBackup.getTime();
                }

                holder.txtBackupTime.setText(backupTime != null ? DateTimeUtils.formatTime(backupTime, Const.YYYY__MM__DD__HH__MM) : "-");
                holder.txtBackupDevice.setText(StringUtils.isNotBlank(deviceName) ? deviceName : "-");
                holder.txtBackupSize.setText(size != null ? DataUtils.getFileSize(size) : "- MB");
                // defaultString turns a null id into an empty string, so a reused row never keeps
                // the previous text.
                holder.txtBackupGoogleId.setText(StringUtils.defaultString(userBackup.getGoogleId()));

                LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                // The label is the auto or manual title. For the latest backup it reads "<type
                // label> · <latest label>".
                String label = langUtils.getStringResourceByName(userBackup.isAutoJob() ? "title_backup_history_auto" : "title_backup_history_manual");
                if (latestBackupId != null && latestBackupId.equals(userBackup.getId())) {
                    label = label + " · " + langUtils.getStringResourceByName("title_backup_history_latest");
                }
                holder.txtBackupLabel.setText(label);

                Long restoreTime = null;
                if (userBackup.getLatestRestore() != null) {
                    restoreTime = MapUtils.getLong(userBackup.getLatestRestore().getExtras(), "RESTORE_TIME");
                }
                if (restoreTime != null) {
                    holder.txtBackupLatestRestore.setVisibility(View.VISIBLE);
                    // The resource is used as a String.format pattern, with the formatted restore
                    // time as its argument.
                    holder.txtBackupLatestRestore.setText(String.format(langUtils.getStringResourceByName("title_backup_history_latest_restore"),
                            DateTimeUtils.formatTime(restoreTime, Const.YYYY__MM__DD__HH__MM)));
                } else {
                    // Hidden rather than left as it was, so a reused row does not show another
                    // backup's restore time.
                    holder.txtBackupLatestRestore.setVisibility(View.GONE);
                }

                // The listeners capture the backup bound here and are replaced on every bind, so a
                // reused row always acts on its current backup.
                holder.layoutRestore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlphaAnimationUtils.start(v);
                        askRestore(userBackup);
                    }
                });
                holder.layoutDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlphaAnimationUtils.start(v);
                        askDelete(userBackup);
                    }
                });
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        }

        @Override
        public int getItemCount() {
            // No null check, because dataList is a final list created with the activity.
            return dataList.size();
        }
    }
}
