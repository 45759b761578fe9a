/*
 * Screen for backing up the user's library to Google Drive and restoring it from there. On
 * creation a worker thread looks up the latest backup record through the realtime service, then
 * init binds the views on the main thread and initView paints each section from
 * lastBackupOptional, the shared static locks and the Drive sign-in state kept in
 * DriveServiceHelper. A backup click sets BACKUP_BUTTON_LOCK and enqueues a one-time BackupWorker;
 * progress, success and failure then come back as EventBus events, which reach this screen on the
 * main thread only between onStart and onStop. A restore is confirmed in a dialog that posts
 * OnDoRestoreEvent, while the static requestRestore downloads the zip, unzips it, restores the
 * database and reading data, and reports through events that end in a delayed restart of the main
 * activity. Static sign-in helpers let other code sign in silently or sign out without this
 * screen.
 */
package com.nortazo.mango.ui.activity.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.nortazo.mango.BookHelper;
import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyAlertDialog;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.UserBackup;
import com.nortazo.mango.model.event.OnBackupFailedEvent;
import com.nortazo.mango.model.event.OnBackupShowNotificationEvent;
import com.nortazo.mango.model.event.OnBackupSuccessfulEvent;
import com.nortazo.mango.model.event.OnCreateBackupScheduleEvent;
import com.nortazo.mango.model.event.OnDoRestoreEvent;
import com.nortazo.mango.model.event.OnRestartMainActivityEvent;
import com.nortazo.mango.model.event.OnRestoreFailedEvent;
import com.nortazo.mango.model.event.OnRestoreSuccessfulEvent;
import com.nortazo.mango.model.event.OnSaveUserRestoreEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.model.event.OnSubscriptionPlanRequiredEvent;
import com.nortazo.mango.model.event.OnUpdateBackupProgressEvent;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.IFirebaseRealtimeService;
import com.nortazo.mango.service.RealtimeServiceFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.DataUtils;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.ZipManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.gson.Gson;
import com.mackhartley.roundedprogressbar.RoundedProgressBar;
import com.rejowan.cutetoast.CuteToast;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackupActivity extends NoInternetBarActivity {
    /**
     * Static so it outlives this activity instance. It is set when the user starts a backup and
     * cleared where the backup ends (BackupWorker when nothing was prepared, MyApplication once
     * the record is pushed), also while this screen is stopped, or when enqueueing throws. Either
     * this flag or BackupWorker.BACKUP_LOCK greys out the backup button and shows the progress bar.
     */
    public static final AtomicBoolean BACKUP_BUTTON_LOCK = new AtomicBoolean(false);
    /**
     * Message codes that the dialog built by newAskOption sends to its handler; only CONFIRM leads
     * to a restore.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;
    public static final int WHEN_DONE_SUCCESS = 0;
    public static final int WHEN_DONE_FAIL = 1;

    /**
     * Request code for the interactive Google sign-in intent; onActivityResult acts only on
     * results that carry it.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1;
    private BookRelatedViewModel viewModel;
    public String lastCacheCoverUrl = null;

    private Activity activity;
    private AlertDialog progressDialog;
    private View root;
    private FloatingActionButton btnClose;

    private LinearLayout layoutSetting;
    private LinearLayout layoutLatestBackup;
    private LinearLayout layoutRestore;
    public LinearLayout layoutLatestRestore;
    private LinearLayout layoutSignInInfo;
    private LinearLayout layoutSignInGoogle;
    private LinearLayout layoutDoBackup;
    private LinearLayout layoutBackupProgress;

    private ProgressBar progressLatestResult;
    private TextView txtLatestBackupName;
    private TextView txtLatestBackupDevice;
    private TextView txtLatestBackupTime;
    private TextView txtLatestBackupSize;
    private TextView txtLatestBackupGoogleId;
    public TextView txtLatestRestoreDevice;
    public TextView txtLatestRestoreTime;
    private TextView txtGoogleAccId;

    private RoundedProgressBar progressBarBackup;

    /**
     * Latest backup record. It stays empty until the lookup in loadLastBackup finds one, and a
     * successful backup event replaces it. Every section that shows backup or restore details
     * reads it.
     */
    private Optional<UserBackup> lastBackupOptional = Optional.empty();
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_backup_restore);
        this.activity = this;

        // Ads are set up right away, independent of the backup lookup.
        loadAds(this);

        // No click listeners exist until this lookup finishes and init runs, so taps made before
        // that do nothing.
        loadLastBackup();
    }

    private void loadLastBackup() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IFirebaseRealtimeService firebaseRealtimeService = RealtimeServiceFactory.pickService();
                    // The record id is the current user's id plus "_latest"; for example, a user
                    // id of u42 gives u42_latest.
                    String backupId = String.format("%s_latest", UserService.getInstance().getCurrentUser().getId());
                    lastBackupOptional = firebaseRealtimeService.getLastBackupById(backupId);
                } catch (Exception e) {
                    // On any failure lastBackupOptional stays empty, so the screen shows no latest
                    // backup.
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Views are set up on the main thread whether or not the lookup succeeded
                    new Handler(Looper.getMainLooper()).post(() -> {
                        init(activity);
                    });
                }
            }
        })).start();
    }

    /**
     * Binds every view field. It must run before initView, because each check method there writes
     * to these fields.
     */
    private void init(Activity activity) {
        btnClose = activity.findViewById(R.id.btnClose);

        layoutSetting = activity.findViewById(R.id.layoutSetting);
        progressLatestResult = activity.findViewById(R.id.progressLatestResult);
        layoutLatestBackup = activity.findViewById(R.id.layoutLatestBackup);
        txtLatestBackupName = activity.findViewById(R.id.txtLatestBackupName);
        txtLatestBackupDevice = activity.findViewById(R.id.txtLatestBackupDevice);
        txtLatestBackupTime = activity.findViewById(R.id.txtLatestBackupTime);
        txtLatestBackupSize = activity.findViewById(R.id.txtLatestBackupSize);
        txtLatestBackupGoogleId = activity.findViewById(R.id.txtLatestBackupGoogleId);
        layoutRestore = activity.findViewById(R.id.layoutRestore);
        layoutLatestRestore = activity.findViewById(R.id.layoutLatestRestore);
        txtLatestRestoreDevice = activity.findViewById(R.id.txtLatestRestoreDevice);
        txtLatestRestoreTime = activity.findViewById(R.id.txtLatestRestoreTime);
        txtGoogleAccId = activity.findViewById(R.id.txtGoogleAccId);
        layoutSignInInfo = activity.findViewById(R.id.layoutSignInInfo);
        layoutSignInGoogle = activity.findViewById(R.id.layoutSignInGoogle);

        layoutDoBackup = activity.findViewById(R.id.layoutDoBackup);
        layoutBackupProgress = activity.findViewById(R.id.layoutBackupProgress);
        progressBarBackup = activity.findViewById(R.id.progressBarBackup);

        btnClose.setOnClickListener((View v) -> {
            AlphaAnimationUtils.start(v);
            finish();
        });

        initView();

        doOnChangeHomeCover();
    }

    /**
     * Each call reads lastBackupOptional, the static locks or the Drive sign-in state, so this
     * paints the whole screen once the lookup has ended and also attaches the click listeners.
     */
    private void initView() {
        showLastBackup();
        checkSettingButton();
        checkRestoreButton();
        checkLatestRestore();
        checkBackupButton();
        checkBackupProgress();
        checkSignInGoogle();
        doBackup();
    }

    /**
     * The latest-backup card is shown only when a record exists. Missing metadata values fall back
     * to placeholders and do not hide the card.
     */
    private void showLastBackup() {
        if (!lastBackupOptional.isPresent()) {
            layoutLatestBackup.setVisibility(View.GONE);
        } else {
            layoutLatestBackup.setVisibility(View.VISIBLE);
        }

        // The loading spinner is hidden in both cases, because the lookup is over by the time this
        // runs.
        progressLatestResult.setVisibility(View.GONE);

        if (lastBackupOptional.isPresent()) {
            UserBackup userBackup = lastBackupOptional.get();
            Map<String, Object> metaData = userBackup.getExtras();
            // MapUtils returns null for a missing key or a value it cannot convert, and the checks
            // below turn each null into a placeholder.
            String deviceName = MapUtils.getString(metaData, "BACKUP_DEVICE_NAME");
            Long backupTime = MapUtils.getLong(metaData, "BACKUP_TIME");
            Long size = MapUtils.getLong(metaData, "BACKUP_SIZE");

            if (StringUtils.isNotBlank(deviceName)) {
                txtLatestBackupDevice.setText(deviceName);
            } else {
                txtLatestBackupDevice.setText("-");
            }

            if (backupTime != null) {
                txtLatestBackupTime.setText(DateTimeUtils.formatTime(backupTime, Const.YYYY__MM__DD__HH__MM));
            } else {
                txtLatestBackupTime.setText("-");
            }

            if (size != null) {
                txtLatestBackupSize.setText(DataUtils.getFileSize(size));
            } else {
                txtLatestBackupSize.setText("- MB");
            }

            if (StringUtils.isNotBlank(userBackup.getGoogleId())) {
                txtLatestBackupGoogleId.setText(userBackup.getGoogleId());
            } else {
                txtLatestBackupGoogleId.setText("");
            }
        }
    }

    /**
     * Attaches the restore menu. With no backup loaded, a click only plays the animation.
     * Otherwise a popup anchored on the backup name offers to browse older backups or to restore
     * the latest one.
     */
    private void checkRestoreButton() {
        layoutRestore.setOnClickListener((View v) -> {
            AlphaAnimationUtils.start(v);
            try {
                if (lastBackupOptional.isPresent()) {
                    LinearLayout layout = activity.findViewById(R.id.layoutLatestBackupName);
                    PopupMenu popupMenu = new PopupMenu(activity, layout);
                    popupMenu.getMenuInflater().inflate(R.menu.backup_google_restore, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.btnChange:
                                    try {
                                        // Browsing backup history needs a registered subscription.
                                        // Without one, an event asks for a plan and the menu click
                                        // is reported as not handled.
                                        if(!SubscriptionPlanService.hasRegistered()) {
                                            EventBusUtils.post(new OnSubscriptionPlanRequiredEvent(activity, null));
                                            return false;
                                        } else {
                                            // The bundle is empty, so BackupHistoryActivity gets
                                            // no extras from here.
                                            Bundle bundle = new Bundle();
                                            Intent intent = new Intent(activity, BackupHistoryActivity.class);
                                            intent.putExtras(bundle);
                                            activity.startActivity(intent);
                                        }
                                    } catch (Exception e) {
                                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                                    }
                                    break;
                                case R.id.btnRestore:
                                    // This Handler is created inside the menu callback, on the
                                    // main thread, so the dialog's button replies are handled
                                    // there.
                                    AlertDialog alertDialog = newAskOption(new Handler(new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(Message msg) {
                                            if (msg.what == CONFIRM) {
                                                // Only the confirm reply posts a restore of the
                                                // loaded latest record, with the flag set to true. A
                                                // cancel does nothing.
                                                EventBusUtils.post(new OnDoRestoreEvent(lastBackupOptional.get(), true));
                                            }
                                            return false;
                                        }
                                    }));
                                    alertDialog.show();
                                    break;
                            }
                            return true;
                        }
                    });
                    popupMenu.setGravity(Gravity.RIGHT);
                    popupMenu.show();
                }
            } catch (Exception e) {
                // Errors from the menu or the lookup are only logged; no toast is shown.
                Log.e("MANGO", e.getLocalizedMessage(), e);
            }
        });
    }

    /**
     * Shows when, and from which device, the latest backup was last restored. The section is
     * hidden when there is no backup or the backup carries no restore record.
     */
    private void checkLatestRestore() {
        try {
            // With no backup, the section is hidden here. The get() call below then throws
            // NoSuchElementException, which the catch logs.
            if (!lastBackupOptional.isPresent()) {
                layoutLatestRestore.setVisibility(View.GONE);
            } else {
                layoutLatestRestore.setVisibility(View.VISIBLE);
            }

            UserBackup userBackup = lastBackupOptional.get();

            if (userBackup.getLatestRestore() != null) {
                layoutLatestRestore.setVisibility(View.VISIBLE);
                Map<String, Object> metaData = userBackup.getLatestRestore().getExtras();
                String deviceName = MapUtils.getString(metaData, "RESTORE_DEVICE_NAME");
                Long backupTime = MapUtils.getLong(metaData, "RESTORE_TIME");

                if (StringUtils.isNotBlank(deviceName)) {
                    txtLatestRestoreDevice.setText(deviceName);
                } else {
                    txtLatestRestoreDevice.setText("-");
                }

                if (backupTime != null) {
                    txtLatestRestoreTime.setText(DateTimeUtils.formatTime(backupTime, Const.YYYY__MM__DD__HH__MM));
                } else {
                    // A missing restore time shows empty text, whereas a missing device shows "-".
                    txtLatestRestoreTime.setText("");
                }
            } else {
                layoutLatestRestore.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            Log.e("MANGO", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Opens the backup settings bottom sheet. The cast requires this activity to be a
     * FragmentActivity, and any failure is only logged.
     */
    private void checkSettingButton() {
        layoutSetting.setOnClickListener((View v) -> {
            AlphaAnimationUtils.start(v);
            try {
                BackupBottomDialog bottomSheetDialog = new BackupBottomDialog(activity);
                bottomSheetDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "backupBottomDialog");
            } catch (Exception e) {
                Log.e("MANGO", e.getLocalizedMessage(), e);
            }
        });
    }

    /**
     * Restores a backup from Drive and reports only through events, so it needs no activity
     * instance. The checks run on the caller's thread, while the download and database restore run
     * on a new thread. Every failure path posts OnRestoreFailedEvent to the main looper.
     */
    public static void requestRestore(UserBackup userBackup, boolean isLastRestore) {
        try {
            // A restore needs a signed-in Drive account. Without one, only a warning toast is
            // posted.
            if (!DriveServiceHelper.getInstance().isSignIn()) {
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_google_not_sign_in_msg", CuteToast.WARN));
                return;
            }
            // The backup must belong to the signed-in Google account. For example, a backup made
            // under one address is refused while a different address is signed in, and the warning
            // names the backup's account. A null googleId on the backup throws here and lands in
            // the outer catch.
            if (!userBackup.getGoogleId().equals(DriveServiceHelper.getInstance().getGoogleId())) {
                EventBusUtils.post(OnShowToastEvent.fromMsg(String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_google_restore_invalid_acc"), userBackup.getGoogleId()), CuteToast.WARN));
                return;
            }
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_in_processing", CuteToast.INFO));

            Map<String, Object> metaData = userBackup.getExtras();
            // The file id and hash come from the backup metadata and are passed to readFile
            // together with the temporary zip path.
            String fileId = MapUtils.getString(metaData, "BACKUP_FILE_ID");
            String hashKey = MapUtils.getString(metaData, "BACKUP_FILE_HASH");
            String restoreDir = BackupWorkerService.getInstance().getRestoreDir();
            String dbFileTmp = BackupWorkerService.getInstance().getZipFileRestore();

            // The restore directory is reset on the caller's thread before the download starts.
            BackupWorkerService.getInstance().deleteRestoreDir();
            BackupWorkerService.getInstance().checkCreateRestoreDir();

            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Task<Boolean> task = DriveServiceHelper.getInstance().readFile(fileId, hashKey, dbFileTmp);
                        // Tasks.await blocks until the download task completes and throws if
                        // called on the main thread, which is why this runs on a worker thread. A
                        // false result ends the restore with a failure event.
                        boolean result = Tasks.await(task);
                        if (!result) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                EventBusUtils.post(new OnRestoreFailedEvent());
                            });
                            return;
                        }

                        // A separator is appended so the zip is extracted inside restoreDir.
                        ZipManager.getInstance().unzip(dbFileTmp, restoreDir + File.separatorChar);
                        String dbFile = BackupWorkerService.getInstance().getDbRestoreFile();
                        String readiumFile = BackupWorkerService.getInstance().getReadiumRestoreFile();
                        // restoreDb reports back through a Handler on the main looper. Here, what
                        // == 1 is treated as failure, and any other value continues the restore.
                        BookHelper.restoreDb(MainActivity.mainActivityInstance, dbFile, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(android.os.Message msg) {
                                try {
                                    if (msg.what == 1) {
                                        new Handler(Looper.getMainLooper()).post(() -> {
                                            EventBusUtils.post(new OnRestoreFailedEvent());
                                        });
                                        return false;
                                    }

                                    try {
                                        // Reading data is restored only after the database. An
                                        // exception here fails the whole restore.
                                        BookHelper.restoreReadiumBookId(readiumFile);
                                    } catch (Exception e) {
                                        new Handler(Looper.getMainLooper()).post(() -> {
                                            EventBusUtils.post(new OnRestoreFailedEvent());
                                        });
                                        return false;
                                    }

                                    // The save event is posted before the success event, and the
                                    // main looper runs posts in order, so subscribers see the save
                                    // before success is announced.
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        EventBusUtils.post(new OnSaveUserRestoreEvent(userBackup, isLastRestore));
                                    });

                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        EventBusUtils.post(new OnRestoreSuccessfulEvent());
                                    });

                                    // Both delays count from this callback: the restart hint
                                    // appears after 2 seconds and the main activity restart is
                                    // requested after 10 seconds.
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                        EventBusUtils.post(new OnShowToastEvent("title_backup_restore_restart_when_restore", CuteToast.INFO));
                                    }, 2000L);

                                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                        EventBusUtils.post(new OnRestartMainActivityEvent());
                                    }, 10000L);

                                } catch (Exception e) {
                                    Log.e("MANGO", e.getLocalizedMessage(), e);
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        EventBusUtils.post(new OnRestoreFailedEvent());
                                    });
                                }
                                return false;
                            }
                        }));
                    } catch (Exception e) {
                        Log.e("MANGO", e.getLocalizedMessage(), e);
                        new Handler(Looper.getMainLooper()).post(() -> {
                            EventBusUtils.post(new OnRestoreFailedEvent());
                        });
                    }
                }
            })).start();
        } catch (Exception e) {
            // Failures before the thread starts, such as the account check or the directory reset,
            // also end in a failure event.
            Log.e("MANGO", e.getLocalizedMessage(), e);
            new Handler(Looper.getMainLooper()).post(() -> {
                EventBusUtils.post(new OnRestoreFailedEvent());
            });
        }
    }

    /**
     * Shows the progress bar while either lock is held, then sets it to the worker's current
     * counter. For example, a counter of 40 becomes 40.0 and is drawn with animation.
     */
    private void checkBackupProgress() {
        if (BACKUP_BUTTON_LOCK.get() || BackupWorker.BACKUP_LOCK.get()) {
            layoutBackupProgress.setVisibility(View.VISIBLE);
        } else {
            layoutBackupProgress.setVisibility(View.GONE);
        }

        try {
            // Multiplying by 1.0 turns the counter into the double that the bar expects.
            double progressPercent = BackupWorker.progressPercent.get() * 1.0;
            progressBarBackup.setProgressPercentage(progressPercent, true);
        } catch (Exception e) {
            Log.e("MANGO", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Refreshes the button and the progress bar, then attaches the backup click listener.
     */
    private void doBackup() {
        checkBackupButton();
        checkBackupProgress();
        layoutDoBackup.setOnClickListener((View v) -> {
            AlphaAnimationUtils.start(v);
            try {
                // Sign-in is checked again at click time, because the account can change after the
                // button was last refreshed.
                if (!DriveServiceHelper.getInstance().isSignIn()) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_google_not_sign_in_msg", CuteToast.WARN));
                    return;
                }

                // The lock is set and the button disabled before enqueueing, so a second tap is
                // not delivered while this request starts.
                BACKUP_BUTTON_LOCK.set(true);
                checkBackupButton();

                // Each click builds a fresh one-time request with no constraints and no input
                // data.
                WorkRequest workRequest = new OneTimeWorkRequest.Builder(BackupWorker.class).build();
                WorkManager.getInstance(activity.getApplicationContext()).enqueue(workRequest);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                // If building or enqueueing throws, the lock is released so the button becomes
                // usable again.
                BACKUP_BUTTON_LOCK.set(false);
                checkBackupButton();
                return;
            }
        });
    }

    /**
     * The button is always visible. It is enabled only when no lock is held and a Drive account is
     * signed in; otherwise it is made unclickable and disabled, with the grey background.
     */
    private void checkBackupButton() {
        if (BACKUP_BUTTON_LOCK.get() || BackupWorker.BACKUP_LOCK.get()) {
            layoutDoBackup.setVisibility(View.VISIBLE);
            layoutDoBackup.setClickable(false);
            layoutDoBackup.setEnabled(false);
            layoutDoBackup.setBackgroundResource(R.drawable.background_button_quick_read_gray);
        } else {
            layoutDoBackup.setVisibility(View.VISIBLE);
            if (!DriveServiceHelper.getInstance().isSignIn()) {
                layoutDoBackup.setClickable(false);
                layoutDoBackup.setEnabled(false);
                layoutDoBackup.setBackgroundResource(R.drawable.background_button_quick_read_gray);
            } else {
                layoutDoBackup.setClickable(true);
                layoutDoBackup.setEnabled(true);
                layoutDoBackup.setBackgroundResource(R.drawable.background_button_quick_read);
            }
        }
    }

    /**
     * The sign-in row opens a popup whose menu is chosen at click time: sign-out when
     * DriveServiceHelper reports a signed-in account, sign-in otherwise.
     */
    private void checkSignInGoogle() {
        showSignInGoogle();
        layoutSignInGoogle.setOnClickListener((View v) -> {
            AlphaAnimationUtils.start(v);
            if (DriveServiceHelper.getInstance().isSignIn()) {
                PopupMenu popupMenu = new PopupMenu(activity, layoutSignInInfo);
                popupMenu.getMenuInflater().inflate(R.menu.backup_google_sign_out, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.btnSignOut:
                                requestSignOut();
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.setGravity(Gravity.RIGHT);
                popupMenu.show();
            } else {
                PopupMenu popupMenu = new PopupMenu(activity, layoutSignInInfo);
                popupMenu.getMenuInflater().inflate(R.menu.backup_google_signin, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.btnSignIn:
                                requestSignIn();
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.setGravity(Gravity.RIGHT);
                popupMenu.show();
            }
        });
    }

    /**
     * When signed in, shows the account address in black; otherwise shows a localized notice in
     * the notice colour. Errors are only logged.
     */
    private void showSignInGoogle() {
        try {
            if (DriveServiceHelper.getInstance().isSignIn()) {
                txtGoogleAccId.setText(DriveServiceHelper.getInstance().getGoogleId());
                txtGoogleAccId.setTextColor(activity.getResources().getColor(R.color.colorTextBlack, null));
            } else {
                String msg = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_google_not_sign_in");
                txtGoogleAccId.setText(msg);
                txtGoogleAccId.setTextColor(activity.getResources().getColor(R.color.colorNoticeMessage, null));
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Launches the interactive Google sign-in, asking for the email and the DRIVE_FILE scope. The
     * result arrives in onActivityResult under REQUEST_CODE_SIGN_IN.
     */
    private void requestSignIn() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    private void requestSignOut() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
        // signOut returns a Task that is not awaited. The local Drive data is cleared and the
        // views are refreshed straight away.
        client.signOut();

        DriveServiceHelper.getInstance().clearData();
        showSignInGoogle();
        checkBackupButton();
        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_google_sign_out_successful", CuteToast.INFO));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a successful sign-in that returns data is handled. A cancelled or failed one is
        // ignored without any message.
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    handleSignInResult(resultData);
                }
                break;
        }

        // The super call runs for every result, so fragments still receive their own results.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Reads the signed-in account from the intent and builds a Drive client authorised for
     * DRIVE_FILE under that account. It stores the client and the account's email on
     * DriveServiceHelper, which the backup, restore and sign-in checks all read.
     */
    private void handleSignInResult(Intent result) {
        // The listener is raw-typed, so the account arrives as Object and has to be cast.
        OnSuccessListener onSuccessListener = (object) -> {
            GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) object;
            Log.d("MANGO", "Signed in as " + googleSignInAccount.getEmail());

            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE_FILE));
            credential.setSelectedAccount(googleSignInAccount.getAccount());
            Drive googleDriveService =
                    new Drive.Builder(
                            new NetHttpTransport(),
                            new GsonFactory(),
                            credential)
                            .setApplicationName("Drive API Migration")
                            .build();

            DriveServiceHelper.getInstance().setDriveService(googleDriveService);
            DriveServiceHelper.getInstance().setGoogleId(googleSignInAccount.getEmail());
            showSignInGoogle();
            checkBackupButton();
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_google_sign_in_successful", CuteToast.INFO));
        };

        // A failed sign-in is only logged, and the screen stays in its signed-out state.
        OnFailureListener onFailureListener = (exception) -> {
            Log.e("MANGO", "Unexpected error: Unable to sign in.", exception);
        };

        GoogleSignIn.getSignedInAccountFromIntent(result).addOnSuccessListener(onSuccessListener).addOnFailureListener(onFailureListener);
    }

    /**
     * Restores the Drive session from the cached Google account without showing any UI.
     * Tasks.await blocks and throws on the main thread, so callers must run this on a background
     * thread. Any failure, including having no cached account, is logged and leaves the session
     * unset.
     */
    public static void requestSignInSilent() {
        try {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                            .build();
            GoogleSignInClient client = GoogleSignIn.getClient(MyApplication.getAppContext(), signInOptions);

            Task<GoogleSignInAccount> task = client.silentSignIn();
            GoogleSignInAccount result = Tasks.await(task);
            handleSignInSilent(MyApplication.getAppContext(), result);
        } catch (Exception e) {
            Log.e("MANGO", "Unexpected error: Unable to sign in.");
            return;
        }
    }

    /**
     * Same sign-out as requestSignOut, but it refreshes no views and posts no toast, so it works
     * without this screen.
     */
    public static void requestSignOutSlient() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(MyApplication.getAppContext(), signInOptions);
        client.signOut();

        DriveServiceHelper.getInstance().clearData();
    }

    /**
     * Builds the Drive client the same way as handleSignInResult, but with the given context
     * instead of this activity.
     */
    private static void handleSignInSilent(Context context, GoogleSignInAccount signInAccount) {
        Log.d("MANGO", "Signed in as " + signInAccount.getEmail());

        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(signInAccount.getAccount());
        Drive googleDriveService =
                new Drive.Builder(
                        new NetHttpTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName("Drive API Migration")
                        .build();

        DriveServiceHelper.getInstance().setDriveService(googleDriveService);
        DriveServiceHelper.getInstance().setGoogleId(signInAccount.getEmail());

        // After a silent sign-in, a backup schedule event is posted when auto daily backup is
        // enabled.
        if(BackupBottomDialog.checkEnableAutoDailyBackup()) {
            EventBusUtils.post(new OnCreateBackupScheduleEvent(2));
        }
    }

    /**
     * Builds, but does not show, a yes/no dialog whose buttons send CONFIRM or CANCEL to the given
     * handler and then dismiss the dialog. The texts come through
     * MainActivity.mainActivityInstance, and the message is parsed as compact HTML.
     */
    private AlertDialog newAskOption(Handler handler) {
        String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_ask_for_delete");
        String yes = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_ask_for_delete_yes");
        String no = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_ask_for_delete_no");
        MyAlertDialog askOption = new MyAlertDialog(activity);
        askOption.setMessage(Html.fromHtml(title, Html.FROM_HTML_MODE_COMPACT));
        askOption.setButton(DialogInterface.BUTTON_POSITIVE, yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(CONFIRM);
                dialog.dismiss();
            }
        });
        askOption.setButton(DialogInterface.BUTTON_NEGATIVE, no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(CANCEL);
                dialog.dismiss();
            }
        });

        return askOption;
    }

    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop; events posted while the screen is
        // stopped do not reach these handlers.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Runs on the main thread after a backup completes. It releases the button lock, makes the
     * event's backup the latest, and redraws the restore, button, progress and latest-backup
     * sections.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBackupSuccessfulEvent event) {
        try {
            BACKUP_BUTTON_LOCK.set(false);
            lastBackupOptional = Optional.of(event.getUserBackup());
            checkLatestRestore();
            checkBackupButton();
            checkBackupProgress();
            showLastBackup();
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_backup_successful", CuteToast.SUCCESS));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Releases the lock so the user can retry. The latest backup shown stays as it was.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBackupFailedEvent event) {
        try {
            BACKUP_BUTTON_LOCK.set(false);
            checkBackupButton();
            checkBackupProgress();
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_backup_failed", CuteToast.ERROR));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Each progress update redraws the button and bar from the shared counters, then posts an
     * event to show the backup notification.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateBackupProgressEvent event) {
        try {
            checkBackupButton();
            checkBackupProgress();
            EventBusUtils.post(new OnBackupShowNotificationEvent());
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void loadAds(Activity activity) {
        if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) return;
        if(!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adContainerView = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(this.activity, adContainerView, R.string.mango_book_related_bottom).setup();
        } else {
            LinearLayout linearLayout = activity.findViewById(R.id.layoutAdViewContainerBottom);
            linearLayout.setVisibility(View.GONE);
        }
    }
}
