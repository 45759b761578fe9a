/*
 * Lets a signed-in user edit a short description in a dialog and save it to their profile. The
 * text field starts with the value passed to the constructor, and the send button is enabled only
 * while the text is non-blank and has not just been saved. Sending shows a progress dialog and
 * builds an update map for the current user on a background thread. It writes the map and posts
 * change and toast events only when the Firestore profile setting is on, then closes the dialog.
 * The isSent flag is shared between the worker thread, the text watcher and the button check.
 */
package com.nortazo.mango.ui.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.nortazo.mango.BaseDialogFragment;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.event.OnChangedShortDescEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppToast;
import com.google.android.material.textfield.TextInputLayout;
import com.rejowan.cutetoast.CuteToast;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UpdateShortDescDialog extends BaseDialogFragment {

    private LinearLayout layoutSend;
    private LinearLayout layoutSendParent;
    private LinearLayout layoutClose;
    private TextInputLayout txtName;
    /**
     * Set after a successful save so the button stays disabled; any later edit clears it again.
     */
    private boolean isSent = false;
    private String name;
    /**
     * Null when the no-argument constructor was used; onCreateView then takes the hosting
     * activity.
     */
    private Activity activity;
    private AlertDialog progressDialog;
    private View root;

    /**
     * Used when the framework recreates the fragment; activity and name stay null, and setting a
     * null name leaves the field empty.
     */
    public UpdateShortDescDialog() {
    }

    public UpdateShortDescDialog(Activity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (activity == null) {
            activity = getActivity();
        }
        root = inflater.inflate(R.layout.dialog_update_shortdesc, container, false);
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features have to be requested before content is set, and the fragment sets
        // content only after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // A transparent window lets only the inflated layout's own background show inside the
        // full-width, content-high window.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private void init(View root) {
        layoutSend = root.findViewById(R.id.layoutSend);
        layoutSendParent = root.findViewById(R.id.layoutSendParent);
        layoutClose = root.findViewById(R.id.layoutClose);
        txtName = root.findViewById(R.id.txtName);
        // Applies the enabled or disabled look and shows the send row; the watcher added below
        // repeats the check after later edits.
        checkButtonStatus();
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                dismiss();
            }
        });

        txtName.getEditText().setText(name);
        // Attached after the initial text is set, so only later edits reach it.
        txtName.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit, even after a save, clears the sent flag so the new text can be sent.
                isSent = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rechecks after each edit: blank or whitespace-only text disables sending.
                checkButtonStatus();
            }
        });

        layoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                // Without a signed-in user the click does nothing beyond the animation.
                if (!UserService.getInstance().isSignedIn()) {
                    return;
                }
                progressDialog = new MySpotsDialog(activity, R.style.CustomWaiting);
                progressDialog.show();
                // The service call and event posting run on a new thread rather than the main
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            User user = UserService.getInstance().getCurrentUser();
                            // The field's text is saved as it is, surrounding spaces included;
                            // only all-blank text is kept out, by the button check.
                            String newDisplayName = txtName.getEditText().getText().toString();
                            Map<String, Object> update = new HashMap<>();
                            update.put("id", user.getId());
                            update.put("shortDesc", newDisplayName);
                            // Stored as epoch milliseconds of this send.
                            update.put("changeNameLastTime", System.currentTimeMillis());
                            INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            // When the setting is off, nothing is written and no success event is
                            // posted, yet the dialog still closes below.
                            if (ConfigCacheService.getSettingEnableSaveUserProfileInFirestore()) {
                                service.addOrUpdateUserProfile(user.getId(), update);
                                EventBusUtils.post(new OnChangedShortDescEvent(user.getId()));
                                isSent = true;
                                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_update_displayname_success", CuteToast.SUCCESS));
                                // checkButtonStatus changes views, so it is posted to the UI
                                // thread.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        checkButtonStatus();
                                    }
                                });
                            }

                            progressDialog.dismiss();
                            dismiss();
                        } catch (Exception e) {
                            // On any failure an error message is shown and only the progress
                            // dialog closes, leaving this dialog open with its text for another
                            // try.
                            AppToast.showDialog(activity, "title_update_displayname_error", CuteToast.ERROR);
                            progressDialog.dismiss();
                        } finally {
                            // Runs after success and failure alike to hide the keyboard.
                            clearFocus();
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Enables the orange send button only when the text is non-blank and not already sent, and
     * otherwise disables it with the gray background; for example "  " counts as blank. The send
     * row is made visible on every call.
     */
    private void checkButtonStatus() {
        if (isSent || StringUtils.isBlank(txtName.getEditText().getText().toString())) {
            layoutSend.setEnabled(false);
            layoutSend.setClickable(false);
            layoutSend.setBackgroundResource(R.drawable.background_button_gray);
        } else {
            layoutSend.setEnabled(true);
            layoutSend.setClickable(true);
            layoutSend.setBackgroundResource(R.drawable.background_button_organe);
        }

        layoutSendParent.setVisibility(View.VISIBLE);
    }

    private void clearFocus() {
        // Posted to the UI thread because it is called from the worker thread; failures are only
        // printed.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(txtName.getWindowToken(), 0);
                    txtName.clearFocus();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
