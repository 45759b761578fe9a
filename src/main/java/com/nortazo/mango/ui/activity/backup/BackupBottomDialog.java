/*
 * Bottom sheet with a close button and a single switch. The switch's state is read from and
 * written to the state store under a key that includes the signed-in user's id. On each change the
 * sheet saves "true" or "false", then posts a schedule or cancel event with a matching toast. With
 * nobody signed in, the switch is forced back off and nothing is saved or posted.
 * checkEnableAutoDailyBackup is static, so it can be queried without showing the sheet.
 */
package com.nortazo.mango.ui.activity.backup;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.nortazo.mango.BaseBottomSheetDialogFragment;
import com.nortazo.mango.Const;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.event.OnCancelBackupScheduleEvent;
import com.nortazo.mango.model.event.OnCreateBackupScheduleEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.rejowan.cutetoast.CuteToast;

/**
 * Backup settings sheet: the automatic daily backup switch. The choice is stored per user under
 * BACKUP_AUTO_DAILY_ENABLE_[userId] (dropped at logout); switching it on schedules the periodic
 * backup job, switching it off cancels it. BackupWorker and the silent Drive sign-in at start-up
 * read it through checkEnableAutoDailyBackup.
 */
public class BackupBottomDialog extends BaseBottomSheetDialogFragment {

    /**
     * Prefix of the per-user key. For example, user id 42 is stored as
     * "BACKUP_AUTO_DAILY_ENABLE_42".
     */
    private static final String BACKUP_AUTO_DAILY_ENABLE_ = "BACKUP_AUTO_DAILY_ENABLE_";

    private Activity activity;
    private View root;
    private LinearLayout layoutClose;
    private Switch btnAutoDailyBackup;

    /**
     * Used when the system recreates the fragment.
     */
    public BackupBottomDialog() {
        super();
    }

    public BackupBottomDialog(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.root = inflater.inflate(R.layout.dialog_backup_setting, container, false);
        init(this.root);
        return this.root;
    }

    private void init(View root) {
        try {
            layoutClose = root.findViewById(R.id.layoutClose);
            // The switch is looked up before anything reads or sets it below.
            btnAutoDailyBackup = root.findViewById(R.id.btnAutoDailyBackup);

            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    dismiss();
                }
            });

            // Set before the listener is attached, so showing the stored value schedules nothing.
            btnAutoDailyBackup.setChecked(checkEnableAutoDailyBackup());
            btnAutoDailyBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        // The user is read again on each change, because the sheet can stay open
                        // while the signed-in user changes.
                        User currentUser = UserService.getInstance().getCurrentUser();
                        if (currentUser == null) {
                            // This call fires the listener again with isChecked false. That nested
                            // call finds no user either and calls setChecked(false) on an already
                            // unchecked switch, which fires no further change. Both calls return
                            // without saving.
                            buttonView.setChecked(false);
                            return;
                        }
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        // Stored as the text "true" or "false", which checkEnableAutoDailyBackup
                        // reads back with Boolean.valueOf.
                        stateRepository.save(new RealmState(BACKUP_AUTO_DAILY_ENABLE_ + currentUser.getId(), Boolean.valueOf(isChecked).toString()));

                        if (isChecked) {
                            // The schedule event carries the delay constant; the receiver of the
                            // event sets up the job.
                            EventBusUtils.post(new OnCreateBackupScheduleEvent(Const.BACKUP_AUTO_DELAY_IN_MINUTES));
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_auto_daily_enabled", CuteToast.SUCCESS));
                        } else {
                            // Cancelling is posted even if no job was scheduled before.
                            EventBusUtils.post(new OnCancelBackupScheduleEvent());
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_auto_daily_disabled", CuteToast.INFO));
                        }
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * True when the signed-in user switched the automatic daily backup on. Signed out, or with
     * nothing stored, it is off.
     */
    public static boolean checkEnableAutoDailyBackup() {
        try {
            User currentUser = UserService.getInstance().getCurrentUser();
            if (currentUser == null) {
                return false;
            }
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String key = BACKUP_AUTO_DAILY_ENABLE_ + currentUser.getId();
            // With no stored key the method falls through to false, so a user who never touched
            // the switch reads as off.
            if (stateRepository.isExists(key)) {
                // Boolean.valueOf returns true only for "true", ignoring case. Any other stored
                // text, or null, reads as off.
                return Boolean.valueOf(stateRepository.getValueById(key));
            }
        } catch (Exception e) {
            // Any failure in the lookup is logged and treated as off.
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        return false;
    }
}
