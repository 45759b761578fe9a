/*
 * Shows a dialog with one e-mail field and a send button that stays disabled while the field is
 * blank, then asks Firebase Auth to e-mail a sign-in link. onCreateView inflates the layout and
 * calls init, which looks up the fields, wires the close and send buttons, and keeps the button
 * state in step with the text. sendLink shows a waiting dialog and blocks a worker thread on the
 * Firebase task. On success it posts the address and a toast, then closes both dialogs on the UI
 * thread. On failure it posts an error toast and closes only the waiting dialog, so the user can
 * try again.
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
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.FirebaseAuth;
import com.nortazo.mango.BaseDialogFragment;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.event.OnNewSignInEmailEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.rejowan.cutetoast.CuteToast;

import org.apache.commons.lang3.StringUtils;

/**
 * Passwordless sign-in: asks for an e-mail address and has Firebase send a sign-in link to it. The
 * link points at the app's dynamic link domain; the address is kept (LAST_SIGNIN_EMAIL, through
 * OnNewSignInEmailEvent) so MyFirebaseDynamicLinksService can finish the sign-in when the link
 * opens the app.
 */
public class SignInEmailDialog extends BaseDialogFragment {

    /**
     * Optional; when it is null, sendLink falls back to getActivity().
     */
    private Activity activity;
    private TextInputLayout txtEmail;
    private LinearLayout layoutSend;
    /**
     * Created fresh on each send, and dismissed on the UI thread when the send ends either way.
     */
    private AlertDialog progressDialog;

    /**
     * The framework recreates fragments through this constructor, in which case activity stays
     * null until sendLink fills it.
     */
    public SignInEmailDialog() {
    }

    public SignInEmailDialog(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_signin_email, container, false);
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before content is added, so it is done while the dialog is being
        // created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private void init(View root) {
        txtEmail = root.findViewById(R.id.txtEmail);
        layoutSend = root.findViewById(R.id.layoutSend);
        LinearLayout layoutClose = root.findViewById(R.id.layoutClose);

        // Run once before any typing, so the button starts disabled while the field is empty.
        checkButtonStatus();
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                dismiss();
            }
        });

        txtEmail.getEditText().addTextChangedListener(new TextWatcher() {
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
                // The address is trimmed by getEmail, the same text the enable check tests.
                sendLink(getEmail());
            }
        });
    }

    private String getEmail() {
        return txtEmail.getEditText().getText().toString().trim();
    }

    private void sendLink(final String email) {
        if (activity == null) {
            activity = getActivity();
        }
        progressDialog = new MySpotsDialog(activity, R.style.CustomWaiting);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Email-link sign-in needs setHandleCodeInApp(true). The continue URL is the
                    // app's dynamic link string, and the package name with install true and no
                    // minimum version lets the link open, or install, the Android app.
                    ActionCodeSettings settings = ActionCodeSettings.newBuilder()
                            .setUrl(activity.getString(R.string.dynamic_links_uri))
                            .setHandleCodeInApp(true)
                            .setAndroidPackageName(activity.getPackageName(), true, null)
                            .build();
                    // Tasks.await blocks until the send finishes and throws on failure. It may not
                    // be called on the main thread, which is why this runs on a new one.
                    Tasks.await(FirebaseAuth.getInstance().sendSignInLinkToEmail(email, settings));

                    // Posted only after Firebase accepted the request, so an address is recorded
                    // only once a link has been sent to it.
                    EventBusUtils.post(new OnNewSignInEmailEvent(email));
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_signin_email_sent", CuteToast.SUCCESS));
                    // Both dialogs are touched only from the UI thread.
                    activity.runOnUiThread(() -> {
                        progressDialog.dismiss();
                        dismiss();
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                    // The sign-in dialog stays open with the typed address, ready to send again.
                    activity.runOnUiThread(() -> progressDialog.dismiss());
                }
            }
        }).start();
    }

    private void checkButtonStatus() {
        // Blank means empty or whitespace only, so "  " keeps the button grey and disabled.
        if (StringUtils.isBlank(getEmail())) {
            layoutSend.setEnabled(false);
            layoutSend.setClickable(false);
            layoutSend.setBackgroundResource(R.drawable.background_button_gray);
        } else {
            layoutSend.setEnabled(true);
            layoutSend.setClickable(true);
            layoutSend.setBackgroundResource(R.drawable.background_button_organe);
        }
    }
}
