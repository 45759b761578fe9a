/*
 * Builds a title-less, full-width dialog with a transparent window, so only the inflated layout is
 * drawn. onCreateDialog styles the window and onCreateView inflates the layout and wires it up
 * through init. Close and cancel only dismiss the dialog. Confirm posts the deletion event before
 * dismissing, so it is sent even though the dialog is gone right after.
 */
package com.nortazo.mango.ui.setting;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.nortazo.mango.BaseDialogFragment;
import com.nortazo.mango.R;
import com.nortazo.mango.model.event.OnConfirmDeleteUserEvent;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;

/**
 * Asks the user to confirm the deletion of the account. Confirming posts OnConfirmDeleteUserEvent,
 * on which SettingActivity deletes the Firebase user and cleans up the user's comments.
 */
public class DeleteAccountDialog extends BaseDialogFragment {

    private Activity activity;
    private View root;
    private LinearLayout layoutClose;
    private LinearLayout layoutCancel;
    private LinearLayout layoutConfirm;

    /**
     * Used when the system recreates the fragment.
     */
    public DeleteAccountDialog() {
    }

    public DeleteAccountDialog(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment adds the returned view to its dialog
        // itself.
        root = inflater.inflate(R.layout.dialog_delete_account, container, false);
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // DialogFragment builds the dialog before onCreateView inflates the content, so the window
        // can still accept requestFeature here.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature has to run before any content is set on the window, or it throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Full width and wrap-content height, centred by the next line, replaces the default
        // dialog size.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // The transparent window background hides the default dialog frame, so only the layout's
        // own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private void init(View root) {
        // A missing view id is logged here instead of crashing the dialog; it still opens, but
        // without click handlers.
        try {
            layoutClose = root.findViewById(R.id.layoutClose);
            layoutCancel = root.findViewById(R.id.layoutCancel);
            layoutConfirm = root.findViewById(R.id.layoutConfirm);

            // One listener serves both close and cancel, so the two always behave the same.
            View.OnClickListener closeListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    dismiss();
                }
            };
            layoutClose.setOnClickListener(closeListener);
            layoutCancel.setOnClickListener(closeListener);

            layoutConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    // The deletion itself runs in SettingActivity, which is registered on the bus
                    // while it is started.
                    EventBusUtils.post(new OnConfirmDeleteUserEvent());
                    dismiss();
                }
            });
        } catch (Exception e) {
            // Logged only; the dialog is not dismissed on failure.
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
