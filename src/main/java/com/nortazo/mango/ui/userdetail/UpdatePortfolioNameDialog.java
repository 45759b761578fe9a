/*
 * A dialog fragment for renaming a portfolio. It prefills the name field and enables the send
 * button only while the text is not blank and has not just been sent. On send, a background thread
 * updates the name through the Firebase service, then through PortfolioService, then posts a
 * name-changed event and a success toast event before closing the dialog. If the update fails, it
 * posts an error toast and keeps the dialog open. The activity comes from the constructor or, when
 * the no-argument constructor is used, from getActivity in onCreateView.
 */
package com.nortazo.mango.ui.userdetail;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.nortazo.mango.BaseDialogFragment;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.UserPortfolio;
import com.nortazo.mango.model.event.OnChangedPortfolioNameEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.PortfolioService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.rejowan.cutetoast.CuteToast;

import org.apache.commons.lang3.StringUtils;

public class UpdatePortfolioNameDialog extends BaseDialogFragment {

    private Activity activity;

    private View root;
    private LinearLayout layoutSend;
    private LinearLayout layoutSendParent;
    private LinearLayout layoutClose;
    private TextInputLayout txtName;
    private AlertDialog progressDialog;

    /**
     * Set true after a successful save and cleared by any text edit, so the button stays disabled
     * after saving until the text changes.
     */
    private boolean isSent = false;
    private UserPortfolio userPortfolio;

    private String name;

    /**
     * Leaves activity, userPortfolio and name null; onCreateView fills in only activity.
     */
    public UpdatePortfolioNameDialog() {

    }

    public UpdatePortfolioNameDialog(Activity activity, UserPortfolio userPortfolio, String name) {
        this.activity = activity;
        this.userPortfolio = userPortfolio;
        this.name = name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        if (activity == null) {
            activity = getActivity();
        }
        root = inflater.inflate(R.layout.dialog_update_portfolio_name, container, false);
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //返回一个定制好的Dialog
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature must be called before the window gets content, which is why it is done
        // here before the fragment's view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }


    private void init(View root) {


        layoutSend = root.findViewById(R.id.layoutSend);
        layoutSendParent = root.findViewById(R.id.layoutSendParent);
        layoutClose = root.findViewById(R.id.layoutClose);
        txtName = root.findViewById(R.id.txtName);

        checkButtonStatus();

        layoutClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                dismiss();
            }
        });


        txtName.getEditText().setText(this.name);

        txtName.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit marks the name as unsent; afterTextChanged then re-evaluates the
                // button.
                isSent = false;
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
                // When the user is not signed in, the click does nothing and shows no message.
                if (UserService.getInstance().isSignedIn() == false) {
                    return;
                }

                progressDialog =
                        new MySpotsDialog(UpdatePortfolioNameDialog.this.activity, R.style.CustomWaiting);

                progressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            User currentUser = UserService.getInstance().getCurrentUser();
                            // The text is read on the worker thread just before the remote update.
                            String displayName = txtName.getEditText().getText().toString();

                            // The remote update runs first; if it throws, the PortfolioService
                            // update and the name-changed event are skipped and only the error
                            // toast is posted.
                            NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).updatePortfolioName(userPortfolio.getId(), displayName);

                            PortfolioService.getInstance().updateCurrentUserPortfolioName(displayName);
                            // 更新页面显示用名
                            EventBusUtils.post(new OnChangedPortfolioNameEvent(currentUser.getId(), displayName));

                            // Set before checkButtonStatus runs on the UI thread, so the button is
                            // disabled when the dialog closes.
                            isSent = true;


                            OnShowToastEvent showToastEvent = OnShowToastEvent.fromMsgId("title_update_displayname_success", CuteToast.SUCCESS);
                            EventBusUtils.post(showToastEvent);

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    checkButtonStatus();

                                    progressDialog.dismiss();
                                    dismiss();
                                }
                            });

                        } catch (Exception e) {
                            // The error path dismisses only the progress dialog. isSent stays
                            // false and the rename dialog stays open, so the user can retry.
                            OnShowToastEvent showToastEvent = OnShowToastEvent.fromMsgId("title_update_displayname_error", CuteToast.ERROR);
                            EventBusUtils.post(showToastEvent);
                            progressDialog.dismiss();
                        } finally {
                            // Runs on both the success and error paths and posts the keyboard
                            // hiding to the UI thread.
                            clearFocus();
                        }

                    }
                }).start();
            }

        });
    }

    private void checkButtonStatus() {
        // StringUtils.isBlank treats whitespace-only text as blank, so "  " disables the button
        // just like empty text.
        if (isSent == true || StringUtils.isBlank(txtName.getEditText().getText().toString())) {
            layoutSend.setEnabled(false);
            layoutSend.setClickable((false));
            layoutSend.setBackgroundResource(R.drawable.background_button_gray);
        } else {
            layoutSend.setEnabled(true);
            layoutSend.setClickable((true));
            layoutSend.setBackgroundResource(R.drawable.background_button_organe);
        }
        // The parent layout is made visible on every call, whatever the button state.
        layoutSendParent.setVisibility(View.VISIBLE);
    }

    private void clearFocus() {
        // Hides the soft keyboard for txtName's window and clears its focus. Any exception is
        // printed, not rethrown.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtName.getWindowToken(), 0);
                    txtName.clearFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
