/*
 * Edits the account display name in a dialog filled with the current name and saves it to the
 * Firebase profile. A text watcher checks the input after each edit, so the send button is enabled
 * only for a non-blank value that differs from the starting name. Sending reads the trimmed text
 * on the main thread and waits for the profile update on a worker thread. It then posts the change
 * and toast events and closes both dialogs from the main thread.
 */
package com.nortazo.mango.ui.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.tasks.Tasks;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.nortazo.mango.BaseDialogFragment;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.event.OnChangedDisplayNameEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.rejowan.cutetoast.CuteToast;

import org.apache.commons.lang3.StringUtils;

/**
 * Changes the signed-in user's display name on the Firebase account. OnChangedDisplayNameEvent then
 * makes the profile screen show it and copy it to the stored user profile. Uses the same rename
 * layout as the portfolio name dialog.
 */
public class UpdateDisplaynameDialog extends BaseDialogFragment {

    private Activity activity;
    /**
     * Starting name: it fills the field and is also the value that keeps the send button disabled;
     * null after the no-argument constructor.
     */
    private String name;
    private LinearLayout layoutSend;
    private LinearLayout layoutSendParent;
    private TextInputLayout txtName;
    private AlertDialog progressDialog;

    public UpdateDisplaynameDialog() {
    }

    public UpdateDisplaynameDialog(Activity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to the host activity when the framework built the dialog through the
        // no-argument constructor.
        if (activity == null) {
            activity = getActivity();
        }
        // Every id looked up in init must exist in this shared layout.
        View root = inflater.inflate(R.layout.dialog_update_portfolio_name, container, false);
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private void init(View root) {
        layoutSend = root.findViewById(R.id.layoutSend);
        layoutSendParent = root.findViewById(R.id.layoutSendParent);
        LinearLayout layoutClose = root.findViewById(R.id.layoutClose);
        txtName = root.findViewById(R.id.txtName);

        // The text is set before the watcher is added, so filling it does not run a check;
        // checkButtonStatus is called explicitly just below.
        txtName.getEditText().setText(name);
        checkButtonStatus();
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                dismiss();
            }
        });

        txtName.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkButtonStatus();
            }
        });

        layoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                // A signed-out user gets no feedback; the tap just returns.
                if (firebaseUser == null) {
                    return;
                }
                // Read and trimmed on the main thread before the worker starts, so the worker
                // never touches views; for example '  Ann  ' is saved as 'Ann'.
                final String newName = txtName.getEditText().getText().toString().trim();
                progressDialog = new MySpotsDialog(activity, R.style.CustomWaiting);
                progressDialog.show();
                // Tasks.await blocks and is not allowed on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Tasks.await(firebaseUser.updateProfile(new UserProfileChangeRequest.Builder()
                                    .setDisplayName(newName)
                                    .build()));
                            // Posted only once the awaited update has completed.
                            EventBusUtils.post(new OnChangedDisplayNameEvent(firebaseUser.getUid()));
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_update_displayname_success", CuteToast.SUCCESS));
                            activity.runOnUiThread(() -> {
                                progressDialog.dismiss();
                                dismiss();
                            });
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_update_displayname_error", CuteToast.ERROR));
                            // On failure the dialog stays open with the typed name, so the user
                            // can try again.
                            activity.runOnUiThread(() -> progressDialog.dismiss());
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * A blank name or the unchanged one cannot be sent.
     */
    private void checkButtonStatus() {
        // Example: with name 'Ann', typing ' Ann ' trims to 'Ann' and stays disabled, while 'Anna'
        // enables sending; if name is null, equals returns false and any non-blank text enables
        // it.
        String text = txtName.getEditText().getText().toString().trim();
        if (StringUtils.isBlank(text) || text.equals(name)) {
            layoutSend.setEnabled(false);
            layoutSend.setClickable(false);
            layoutSend.setBackgroundResource(R.drawable.background_button_gray);
        } else {
            layoutSend.setEnabled(true);
            layoutSend.setClickable(true);
            layoutSend.setBackgroundResource(R.drawable.background_button_organe);
        }
        // The send row is made visible on every check.
        layoutSendParent.setVisibility(View.VISIBLE);
    }
}
