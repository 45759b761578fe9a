/*
 * Dialog fragment for writing a new reply to a parent comment, or for editing the text of an
 * existing reply. The constructor used sets the mode: the two-argument one leaves editMode false
 * and the dialog sends, while the three-argument one stores the comment to edit and sets editMode
 * true. init wires the views, and checkButtonStatus runs again on every text change to enable the
 * matching button and show only its row. A button press shows a progress dialog, then a worker
 * thread saves through the service picked for NewsProvider.TAMARIND_FIREBASE, posts events and a
 * toast, and dismisses. onDismiss then posts a new-comment or updated-comment event.
 */
package com.nortazo.mango.ui.activity.commentdetail;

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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nortazo.mango.BaseDialogFragment;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.BookStatistic;
import com.nortazo.mango.model.Comment;
import com.nortazo.mango.model.CommentType;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.event.OnAddReplyCommentLogEvent;
import com.nortazo.mango.model.event.OnNewCommentEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.model.event.OnUpdateCommentEvent;
import com.nortazo.mango.service.INewsSearchService;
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
    /**
     * Used only to run work on the UI thread and to get the input method service; it stays null
     * when the no-argument constructor is used.
     */
    private Activity activity;
    /**
     * Supplies the book id and parent id for a new reply, and after a send its statistic's review
     * count is changed in place.
     */
    private Comment parentComment;
    private TextInputLayout editDetail;
    private LinearLayout layoutSend;
    private LinearLayout layoutUpdate;

    private LinearLayout layoutSendParent;
    private LinearLayout layoutUpdateParent;
    private AlertDialog progressDialog;
    /**
     * Read once in init, and only in send mode, to pick the title, so setReply has to be called
     * before the view is created.
     */
    private boolean isReply = false;

    //评论编辑时的原评论
    private Comment comment;
    /**
     * Set only by the three-argument constructor. It picks between update and send behaviour in
     * init, checkButtonStatus and onDismiss.
     */
    private boolean editMode;

    /**
     * Leaves activity and parentComment null and editMode false.
     */
    public CommentDialog(){

    }

    public CommentDialog(Activity activity, Comment parentComment){
        this.activity = activity;
        this.parentComment = parentComment;
    }

    public CommentDialog(Activity activity, Comment parentComment, Comment comment){
        this.activity = activity;
        this.parentComment = parentComment;
        this.comment = comment;
        this.editMode = true;
    }

    private TextView txtDialogTitle;
    private LinearLayout layoutClose;
    public void setReply(boolean isReply){
        this.isReply = isReply;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is wired by init before it is returned, so every listener exists by the time
        // the dialog is shown.
        root = inflater.inflate(R.layout.dialog_comment, container, false);
        init(root);
        return root;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Removes the title bar, spans the full width at content height, centres the window and
        // makes its background transparent so only the inflated layout is drawn.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private void init(View root){
        layoutSend = root.findViewById(R.id.layoutSend);
        layoutSendParent = root.findViewById(R.id.layoutSendParent);
        layoutUpdate = root.findViewById(R.id.layoutUpdate);
        layoutUpdateParent = root.findViewById(R.id.layoutUpdateParent);
        txtDialogTitle = root.findViewById(R.id.txtDialogTitle);
        layoutClose = root.findViewById(R.id.layoutClose);
        editDetail = root.findViewById(R.id.editDetail);

        // Edit mode preloads the original text, and null content becomes an empty field. This
        // setText runs before the TextWatcher is added below, so it does not fire it.
        if (editMode) {
            txtDialogTitle.setText(R.string.title_update_comment);
            if (this.comment.getContent() != null) {
                this.editDetail.getEditText().setText(comment.getContent());
            } else {
                this.editDetail.getEditText().setText("");
            }
        } else {
            // Titles are looked up by resource name through the static MainActivity instance, not
            // through this fragment's own context.
            LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
            String title = isReply ? langUtils.getStringResourceByName("title_add_comment_reply") : langUtils.getStringResourceByName("title_add_comment");
            this.txtDialogTitle.setText(title);
        }
        // Sets the first button state and which row is visible, before any typing happens.
        checkButtonStatus();

        this.layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                dismiss();
            }
        });

        // Only afterTextChanged does work, and it re-evaluates the button on every edit.
        editDetail.getEditText().addTextChangedListener(new TextWatcher() {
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
                // The spinner is created and shown on the UI thread before the worker starts, and
                // the finally block closes it on both success and failure.
                progressDialog = new MySpotsDialog(getActivity(), R.style.CustomSend);
                progressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //添加回帖
                            Comment newComment = new Comment();
                            // A fresh random UUID means each send creates a separate comment, even
                            // when the text repeats an earlier one.
                            newComment.setId(UUID.randomUUID().toString());
                            newComment.setType(CommentType.normal);
                            newComment.setBookId(parentComment.getBookId());
                            newComment.setContent(editDetail.getEditText().getText().toString());
                            newComment.setUser(UserService.getInstance().getCurrentUser());
                            newComment.setTime(System.currentTimeMillis());
                            newComment.setParentId(parentComment.getId());

                            Map<String, Object> extras = new HashMap<>();
                            newComment.setExtras(extras);
                            // Records whether the sender has a registered subscription plan,
                            // stored under IS_PAID_USER.
                            boolean hasRegistered = SubscriptionPlanService.hasRegistered();
                            extras.put("IS_PAID_USER", hasRegistered);

                            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            newsSearchService.addChildComment(parentComment.getId(), newComment);

                            // Makes sure a statistic exists so that setReviewCount below has an
                            // object to write into.
                            if (parentComment.getStatistic() == null) {
                                BookStatistic statistic = new BookStatistic();
                                parentComment.setStatistic(statistic);
                            }
                            // A missing count is treated as 0. For example, with a stored count of
                            // 4 the call becomes addCommentCount(parentId, 4, 1), and the value it
                            // returns is written back into the parent's statistic.
                            long originReviewCount = parentComment.getStatistic() == null || parentComment.getStatistic().getReviewCount() == null ? 0 : parentComment.getStatistic().getReviewCount();
                            long reviewCount = newsSearchService.addCommentCount(parentComment.getId(), originReviewCount, 1);
                            parentComment.getStatistic().setReviewCount(reviewCount);

                            // The event carries both the parent and the newly built reply.
                            EventBusUtils.post(new OnAddReplyCommentLogEvent(parentComment, newComment));

                            clearFocus();
                            checkButtonStatus();
                            showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_comment_success"));
                            dismiss();

                        } catch (Exception e) {
                            showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_error_fail"));
                        } finally {
                            progressDialog.dismiss();
                        }
                    }
                }).start();


            }
        });

        //Send Update
        layoutUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                progressDialog = new MySpotsDialog(getActivity(),R.style.CustomSend);
                progressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //修改回帖
                            comment.setContent(editDetail.getEditText().getText().toString());
                            comment.setUser(UserService.getInstance().getCurrentUser());
                            comment.setTime(System.currentTimeMillis());

                            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            // Uses the same addChildComment call as the send path, but here it is
                            // given the existing comment with its original id.
                            newsSearchService.addChildComment(parentComment.getId(), comment);

                            clearFocus();
                            // The button state is refreshed on the UI thread, because this code is
                            // running on the worker thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    checkButtonStatus();
                                }
                            });
                            showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_update_comment_success"));
                            dismiss();

                        } catch (Exception e) {
                            showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_error_fail"));
                        } finally {
                            progressDialog.dismiss();
                        }
                    }
                }).start();
            }
        });
    }



    /**
     * Compares the original content with the current text, and any difference returns true, so
     * "abc" against "abc " counts as changed. If the comparison throws, for example because the
     * original content is null, the error is logged and true is returned.
     */
    private boolean isChange(){
        try {
            int result = this.comment.getContent().compareTo(this.editDetail.getEditText().getText().toString());
            if (result != 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        return true;
    }

    /**
     * In edit mode, Update is enabled only when the text is not blank and differs from the
     * original. Only the update row is shown, and the method returns early so the send-mode logic
     * below is skipped.
     */
    private void checkButtonStatus(){
        if (editMode == true) {
            if (!StringUtils.isBlank(this.editDetail.getEditText().getText().toString()) && this.isChange() == true) {
                this.layoutUpdate.setEnabled(true);
                this.layoutUpdate.setClickable(true);
                this.layoutUpdate.setBackgroundResource(R.drawable.background_button_organe);
            } else {
                this.layoutUpdate.setEnabled(false);
                this.layoutUpdate.setClickable(false);
                this.layoutUpdate.setBackgroundResource(R.drawable.background_button_gray);
            }
            this.layoutSendParent.setVisibility(View.GONE);
            this.layoutUpdateParent.setVisibility(View.VISIBLE);
            return;
        }

        // In send mode, text made only of whitespace such as "   " counts as blank and leaves Send
        // grey and disabled.
        if(StringUtils.isBlank(editDetail.getEditText().getText().toString())) {
            layoutSend.setEnabled(false);
            layoutSend.setClickable(false);
            layoutSend.setBackgroundResource(R.drawable.background_button_gray);
        } else {
            layoutSend.setEnabled(true);
            layoutSend.setClickable(true);
            layoutSend.setBackgroundResource(R.drawable.background_button_organe);
        }
        // Send mode shows only the send row, the mirror image of the edit branch.
        this.layoutSendParent.setVisibility(View.VISIBLE);
        this.layoutUpdateParent.setVisibility(View.GONE);
    }

    /**
     * The message goes out as an OnShowToastEvent with the INFO style rather than being shown
     * here. It is called from the worker threads, and the toast itself is left to whoever handles
     * that event.
     */
    private void showResult(String result){
        EventBusUtils.post(OnShowToastEvent.fromMsg(result, CuteToast.INFO));
    }

    /**
     * Hides the soft keyboard and clears focus from the input, posted to the UI thread. Any
     * exception is printed and swallowed, so a failure here does not stop the save flow that
     * called it.
     */
    private void clearFocus(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editDetail.getWindowToken(), 0);
                    editDetail.clearFocus();
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on every dismissal, including the close button, not only after a successful save. Edit
     * mode posts OnUpdateCommentEvent and send mode posts OnNewCommentEvent, and a failure while
     * posting is only logged.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            if (editMode == true) {
                EventBusUtils.post(new OnUpdateCommentEvent());
            } else {
                EventBusUtils.post(new OnNewCommentEvent());
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
