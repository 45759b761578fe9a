/*
 * Dialog fragment for writing a new community comment or editing an existing one. The constructor
 * used decides editMode, and init sets the title, the prefilled text and which of the Send or
 * Update buttons is shown. A TextWatcher re-runs checkButtonStatus on every edit. The active
 * button is enabled only for non-blank text, and in edit mode only when that text differs from the
 * stored content. A press shows a progress dialog and does the write on a worker thread. That
 * thread posts view work to the main looper and reports the result as a toast event. On dismissal
 * the dialog posts a new-comment or update-comment event. Half a second later it forwards the
 * dismiss to whichever of the given fragment and activity implements OnDismissListener.
 */
package com.nortazo.mango.ui.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nortazo.mango.BaseDialogFragment;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Comment;
import com.nortazo.mango.model.CommentType;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.event.OnCleanAllCommunityEvent;
import com.nortazo.mango.model.event.OnCleanMyselfCommunityEvent;
import com.nortazo.mango.model.event.OnNewCommentEvent;
import com.nortazo.mango.model.event.OnNewRealtimeCommentEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.model.event.OnUpdateCommentEvent;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.LangUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.rejowan.cutetoast.CuteToast;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class CommentDialog extends BaseDialogFragment {

    private View root;
    private LinearLayout layoutClose;
    private TextInputLayout editDetail;
    private LinearLayout layoutSend;
    private LinearLayout layoutSendParent;
    private LinearLayout layoutUpdate;
    private LinearLayout layoutUpdateParent;

    private TextView txtDialogTitle;
    private AlertDialog progressDialog;

    /**
     * Set only by the two constructors with arguments; the no-argument constructor, which the
     * framework uses to recreate fragments, leaves both null and editMode false.
     */
    private Activity activity;
    private Fragment fragment;

    /**
     * True only when built with a Comment. It selects the title, the prefill, the visible button
     * and the event that onDismiss posts.
     */
    private boolean editMode;
    /**
     * In edit mode this object is changed in place and then passed to updateComment.
     */
    private Comment comment;

    public CommentDialog() {

    }

    public CommentDialog(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public CommentDialog(Activity activity, Fragment fragment, Comment comment) {
        this.activity = activity;
        this.fragment = fragment;
        this.comment = comment;
        this.editMode = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_comment, container, false);
        init(root);
        return root;
    }

    /**
     * Makes the window title-less, full width and wrap-content high, centred, with a transparent
     * window background. requestFeature has to come before any content is set, and this method
     * runs before onCreateView's layout is attached.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog d = super.onCreateDialog(savedInstanceState);

        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        d.getWindow().setGravity(Gravity.CENTER);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return d;
    }

    /**
     * checkButtonStatus runs once before the listeners are attached, so the first button state
     * already reflects the prefilled text.
     */
    private void init(View root) {
        layoutSend = (LinearLayout) root.findViewById(R.id.layoutSend);
        layoutSendParent = (LinearLayout) root.findViewById(R.id.layoutSendParent);
        layoutUpdate = (LinearLayout) root.findViewById(R.id.layoutUpdate);
        layoutUpdateParent = (LinearLayout) root.findViewById(R.id.layoutUpdateParent);

        txtDialogTitle = (TextView) root.findViewById(R.id.txtDialogTitle);
        layoutClose = (LinearLayout) root.findViewById(R.id.layoutClose);
        editDetail = (TextInputLayout) root.findViewById(R.id.editDetail);

        if (editMode) {
            txtDialogTitle.setText(R.string.title_update_comment);
            // A null content is shown as empty text. isChange then reports any input as a change,
            // because compareTo on the null content throws.
            if (comment.getContent() != null) {
                editDetail.getEditText().setText(comment.getContent());
            } else {
                editDetail.getEditText().setText("");
            }

        } else {
            txtDialogTitle.setText(R.string.title_add_comment);
        }

        checkButtonStatus();

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                dismiss();
            }
        });

        // Only afterTextChanged does anything; it re-evaluates the button after every change to
        // the text.
        editDetail.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkButtonStatus();
            }
        });

        layoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                // A new progress dialog is created for each press and kept in the field so that
                // the worker's finally block can close it.
                progressDialog = new MySpotsDialog(getActivity(), R.style.CustomSend);
                progressDialog.show();

                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // This local comment, with a random UUID id and the current time,
                            // shadows the edit-mode field; sending never touches the field.
                            Comment comment = new Comment();
                            comment.setId(UUID.randomUUID().toString());
                            comment.setType(CommentType.normal);
                            comment.setContent(editDetail.getEditText().getText().toString());
                            comment.setUser(UserService.getInstance().getCurrentUser());
                            comment.setTime(System.currentTimeMillis());
                            // The map is attached first and filled afterwards; the IS_PAID_USER
                            // entry still reaches the comment because the same map object is
                            // shared.
                            Map<String, Object> fbExtras = new HashMap();
                            comment.setExtras(fbExtras);

                            fbExtras.put("IS_PAID_USER", SubscriptionPlanService.hasRegistered());

                            // Writes through the service that NewsSearchFactory picks, then posts
                            // the same comment as a realtime event for other subscribers.
                            NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addComment(comment);
                            EventBusUtils.post(new OnNewRealtimeCommentEvent(comment));

                            clearFocus();
                            // checkButtonStatus changes views, so like clearFocus it is posted to
                            // the main looper from this worker thread.
                            new Handler(Looper.getMainLooper()).post(() -> checkButtonStatus());
                            showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_comment_success"));
                            // Posts both community clean events. dismiss() then leads to
                            // onDismiss, which also posts OnNewCommentEvent.
                            clearParentData();
                            dismiss();
                        } catch (Exception e) {
                            // Any failure, from reading the text to the service call, shows the
                            // same failure message; dismiss is skipped, so the dialog and its text
                            // remain.
                            showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_error_fail"));
                        } finally {
                            // The progress dialog is closed on both success and failure.
                            progressDialog.dismiss();
                        }
                    }
                });
                t.start();
            }
        });

        layoutUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                progressDialog = new MySpotsDialog(getActivity(), R.style.CustomSend);
                progressDialog.show();

                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only content, user and time are replaced on the existing comment;
                            // its id, type and extras stay as they were.
                            comment.setContent(editDetail.getEditText().getText().toString());
                            comment.setUser(UserService.getInstance().getCurrentUser());
                            comment.setTime(System.currentTimeMillis());
                            NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).updateComment(comment);
                            clearFocus();
                            new Handler(Looper.getMainLooper()).post(() -> checkButtonStatus());
                            showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_update_comment_success"));
                            clearParentData();
                            dismiss();
                        } catch (Exception e) {
                            showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_error_fail"));
                        } finally {
                            progressDialog.dismiss();
                        }
                    }
                });
                t.start();
            }
        });
    }

    /**
     * Uses compareTo, so the match is exact and case-sensitive: stored "Hi" and typed "hi" count
     * as a change. An exception, such as a null stored content, is treated as changed.
     */
    private boolean isChange() {
        boolean isChange = true;
        try {
            int valueCompare = comment.getContent().compareTo(editDetail.getEditText().getText().toString());
            if (valueCompare == 0) {
                isChange = false;
            } else {
                isChange = true;
            }

        } catch (Exception e) {
            isChange = true;
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        return isChange;
    }

    /**
     * Enabled state, clickability and background are set together so the button's look matches its
     * state. The other mode's button parent is hidden. StringUtils.isBlank treats whitespace-only
     * input such as "   " as blank, so that input keeps the button gray.
     */
    private void checkButtonStatus() {
        if (editMode) {
            if (!StringUtils.isBlank(editDetail.getEditText().getText().toString()) && isChange()) {
                layoutUpdate.setEnabled(true);
                layoutUpdate.setClickable(true);
                layoutUpdate.setBackgroundResource(R.drawable.background_button_organe);
            } else {
                layoutUpdate.setEnabled(false);
                layoutUpdate.setClickable(false);
                layoutUpdate.setBackgroundResource(R.drawable.background_button_gray);
            }
            layoutSendParent.setVisibility(View.GONE);
            layoutUpdateParent.setVisibility(View.VISIBLE);
        } else {
            // Outside edit mode the text is not compared with anything; any non-blank text enables
            // Send.
            if (StringUtils.isBlank(editDetail.getEditText().getText().toString())) {
                layoutSend.setEnabled(false);
                layoutSend.setClickable(false);
                layoutSend.setBackgroundResource(R.drawable.background_button_gray);
            } else {
                layoutSend.setEnabled(true);
                layoutSend.setClickable(true);
                layoutSend.setBackgroundResource(R.drawable.background_button_organe);
            }
            layoutSendParent.setVisibility(View.VISIBLE);
            layoutUpdateParent.setVisibility(View.GONE);
        }
    }

    /**
     * Only posts an event; the toast is shown by whatever subscribes to OnShowToastEvent, so the
     * worker threads can call this without touching views.
     */
    private void showResult(String msg) {
        EventBusUtils.post(OnShowToastEvent.fromMsg(msg, CuteToast.INFO));
    }

    private void clearFocus() {
        // Posted to the main thread because this is called from the send and update worker
        // threads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager inputManager = (InputMethodManager) editDetail.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(editDetail.getWindowToken(), 0);
                    editDetail.clearFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Static and uses no dialog state; any exception from posting is ignored.
     */
    public static void clearParentData() {
        try {
            EventBusUtils.post(new OnCleanAllCommunityEvent());
            EventBusUtils.post(new OnCleanMyselfCommunityEvent());
        } catch (Exception e) {
            //Skip
        }
    }

    /**
     * Runs on every dismissal, including the close button, so the new- or update-comment event is
     * posted even when nothing was sent.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            if (editMode) {
                EventBusUtils.post(new OnUpdateCommentEvent());
            } else {
                EventBusUtils.post(new OnNewCommentEvent());
            }

            Handler handler = new Handler(Looper.getMainLooper());
            // Runs 500 ms later on the main looper. The fragment and the activity are each
            // notified if they implement OnDismissListener, and instanceof is false for a null
            // reference.
            handler.postDelayed(() -> {
                try {
                    if (fragment != null && fragment instanceof DialogInterface.OnDismissListener) {
                        ((DialogInterface.OnDismissListener) fragment).onDismiss(dialog);
                    }

                    if (activity instanceof DialogInterface.OnDismissListener) {
                        ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
                    }
                } catch (Exception e) {
                    //Skip
                }
            }, 500);

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
