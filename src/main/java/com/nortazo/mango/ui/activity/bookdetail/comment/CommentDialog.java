/*
 * Shows a centered dialog with no title bar and a single text field. The field creates a new
 * comment on a book or rewrites an existing one, depending on which constructor ran. A text
 * watcher calls checkButtonStatus on each edit, which shows only the send row or the update row
 * and enables it for suitable text. Tapping the enabled row opens a progress dialog and starts a
 * worker thread. That thread saves through the TAMARIND_FIREBASE comment service, clears cached
 * comment data, hides the keyboard, posts a toast event and dismisses. onDismiss then posts a new
 * or update event and notifies the host activity and fragment one second later.
 */
package com.nortazo.mango.ui.activity.bookdetail.comment;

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
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.Comment;
import com.nortazo.mango.model.CommentType;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.event.OnCleanAllCommunityEvent;
import com.nortazo.mango.model.event.OnCleanMyselfCommunityEvent;
import com.nortazo.mango.model.event.OnNewCommentEvent;
import com.nortazo.mango.model.event.OnNewRealtimeCommentEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.model.event.OnUpdateCommentEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.BookCoverUtils;
import com.nortazo.mango.utils.LangUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.rejowan.cutetoast.CuteToast;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog for writing a comment on a book or, when built with a comment, editing it. Same role as
 * the community and reply CommentDialogs; here the target is the book.
 */
public class CommentDialog extends BaseDialogFragment {

    private View root;
    private LinearLayout layoutClose;
    private TextInputLayout editDetail;
    private LinearLayout layoutSend;
    private LinearLayout layoutSendParent;
    private LinearLayout layoutUpdate;
    private LinearLayout layoutUpdateParent;
    private TextView txtDialogTitle;
    /**
     * Spinner shown while a save thread runs; a new one is created on each tap of send or update
     * and closed in that thread's finally block.
     */
    private AlertDialog progressDialog;

    /**
     * Host given by the constructors; clearFocus uses it for runOnUiThread and the input manager,
     * while clearParentData and onDismiss test its type before calling back.
     */
    private Activity activity;
    /**
     * Optional; onDismiss notifies it only if it implements CommentDialogDismissListener.
     */
    private Fragment fragment;
    private Book book;

    /**
     * True only after the three-argument constructor; it picks the title, the visible button row,
     * whether isChange is consulted and which event onDismiss posts.
     */
    private boolean editMode;
    /**
     * Null in add mode, so only the edit-mode paths read it.
     */
    private Comment comment;

    /**
     * Used by the framework when it re-creates the fragment; activity and book are then null.
     */
    public CommentDialog() {
    }

    /**
     * Add mode: editMode stays false and comment stays null.
     */
    public CommentDialog(Activity activity, Book book) {
        this.activity = activity;
        this.book = book;
    }

    /**
     * Edit mode: the given comment object itself is modified and saved on update.
     */
    public CommentDialog(Activity activity, Book book, Comment comment) {
        this.activity = activity;
        this.book = book;
        this.comment = comment;
        this.editMode = true;
    }

    /**
     * Without this call onDismiss can notify only the activity.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init needs the freshly inflated root for its findViewById lookups before the view is
        // handed back.
        root = inflater.inflate(R.layout.dialog_comment, container, false);
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Requested before the content view is attached.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Full screen width and only the height the content needs, with a transparent window
        // background so only the layout itself is drawn.
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        d.getWindow().setGravity(Gravity.CENTER);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return d;
    }

    private void init(View root) {
        layoutSend = root.findViewById(R.id.layoutSend);
        layoutSendParent = root.findViewById(R.id.layoutSendParent);
        layoutUpdate = root.findViewById(R.id.layoutUpdate);
        layoutUpdateParent = root.findViewById(R.id.layoutUpdateParent);
        txtDialogTitle = root.findViewById(R.id.txtDialogTitle);
        layoutClose = root.findViewById(R.id.layoutClose);
        editDetail = root.findViewById(R.id.editDetail);

        if (editMode) {
            txtDialogTitle.setText(R.string.title_update_comment);
            // A null original content is shown as an empty field.
            editDetail.getEditText().setText(comment.getContent() != null ? comment.getContent() : "");
        } else {
            txtDialogTitle.setText(R.string.title_add_comment);
        }
        // Needed here because the text watcher is attached only below, so the pre-fill above does
        // not trigger it; this sets the first visibility and enabled state.
        checkButtonStatus();

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                dismiss();
            }
        });

        editDetail.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rechecked on every edit, so clearing the text, or typing back the original
                // content in edit mode, disables the button again.
                checkButtonStatus();
            }
        });

        layoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                // Created on the UI thread before the worker starts, so the spinner is visible for
                // the whole save.
                progressDialog = new MySpotsDialog(getActivity(), R.style.CustomSend);
                progressDialog.show();
                // The save and every step after it, including dismiss, run on this new thread
                // rather than the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Comment newComment = new Comment();
                            // The id is a fresh random UUID made on the device.
                            newComment.setId(UUID.randomUUID().toString());
                            newComment.setType(CommentType.normal);
                            newComment.setBookId(book.getId());
                            newComment.setContent(editDetail.getEditText().getText().toString());
                            newComment.setUser(UserService.getInstance().getCurrentUser());
                            // Time is epoch milliseconds at the moment of sending.
                            newComment.setTime(System.currentTimeMillis());

                            // The book card shown with the comment in the community lists.
                            Map<String, Object> bookMap = new HashMap<>();
                            bookMap.put("BOOK_ID", book.getId());
                            bookMap.put("BOOK_NAME", book.getName());
                            bookMap.put("BOOK_COVER", BookCoverUtils.getCoverUrlOnline(book));
                            // A book without an author gets an empty author name instead of null.
                            bookMap.put("BOOK_AUTHOR", book.getAuthor() != null ? book.getAuthor().getName() : "");

                            Map<String, Object> extras = new HashMap<>();
                            newComment.setExtras(extras);
                            extras.put("BOOK", bookMap);
                            // The subscription flag travels with the comment in its extras.
                            extras.put("IS_PAID_USER", SubscriptionPlanService.hasRegistered());

                            // If this throws, the catch shows the failure message and the dialog
                            // stays open with the typed text, since dismiss is never reached.
                            NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addComment(newComment);
                            // Only a new comment posts this realtime event carrying the whole
                            // comment; the update path does not.
                            EventBusUtils.post(new OnNewRealtimeCommentEvent(newComment));

                            // Caches are cleared before dismiss, so they are already gone when
                            // onDismiss posts its event.
                            clearParentData();
                            clearFocus();
                            // Messages are looked up by resource name through the main activity
                            // instance, not this dialog's context.
                            showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_comment_success"));
                            dismiss();
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_error_fail"));
                        } finally {
                            // Runs on success and failure alike, so the spinner never outlives the
                            // save attempt.
                            progressDialog.dismiss();
                        }
                    }
                }).start();
            }
        });

        layoutUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                progressDialog = new MySpotsDialog(getActivity(), R.style.CustomSend);
                progressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The edited comment is changed in place; type, book and extras stay.
                            comment.setContent(editDetail.getEditText().getText().toString());
                            // An edit restamps the comment with the current user and the present
                            // time.
                            comment.setUser(UserService.getInstance().getCurrentUser());
                            comment.setTime(System.currentTimeMillis());
                            NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).updateComment(comment);

                            clearParentData();
                            clearFocus();
                            showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_update_comment_success"));
                            dismiss();
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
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
     * True when the text differs from the original content; a null original counts as changed.
     */
    private boolean isChange() {
        try {
            // Content "Nice" with field "Nice" gives 0, so false; field "Nice!" gives true. A null
            // content throws here and lands in the catch.
            return comment.getContent().compareTo(editDetail.getEditText().getText().toString()) != 0;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Shows the send row (add mode) or the update row (edit mode), enabled only for non-blank text
     * that, when editing, differs from the original.
     */
    private void checkButtonStatus() {
        // Whitespace-only text such as "   " counts as blank.
        boolean blank = StringUtils.isBlank(editDetail.getEditText().getText().toString());
        LinearLayout button = editMode ? layoutUpdate : layoutSend;
        // In edit mode, original "Nice" with field "Nice" gives blank false and isChange false, so
        // the button is off; in add mode "Nice" turns it on.
        boolean enabled = !blank && (!editMode || isChange());
        button.setEnabled(enabled);
        // Both flags change together, and the background switches between the orange and gray
        // drawables to match.
        button.setClickable(enabled);
        button.setBackgroundResource(enabled ? R.drawable.background_button_organe : R.drawable.background_button_gray);
        // Exactly one row is shown, chosen by editMode alone.
        layoutSendParent.setVisibility(editMode ? View.GONE : View.VISIBLE);
        layoutUpdateParent.setVisibility(editMode ? View.VISIBLE : View.GONE);
    }

    private void showResult(String msg) {
        // Nothing is drawn here; an INFO-style OnShowToastEvent is posted for a subscriber to
        // display.
        EventBusUtils.post(OnShowToastEvent.fromMsg(msg, CuteToast.INFO));
    }

    private void clearFocus() {
        // Posted to the UI thread because the save threads call this and it touches the keyboard
        // and the view.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard for the field's window before focus is dropped.
                    imm.hideSoftInputFromWindow(editDetail.getWindowToken(), 0);
                    editDetail.clearFocus();
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Drops the cached comment pages of this book and the community lists, and empties a hosting
     * BookCommentActivity, so the next fetch shows the change.
     */
    private void clearParentData() {
        try {
            // Removes every stored state whose key starts with this prefix plus the book id,
            // covering all cached comment pages of the book.
            new StateRepository(MyApplication.getAppContext().getApplicationContext())
                    .deleteBeginsWith("LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_" + book.getId());
            EventBusUtils.post(new OnCleanAllCommunityEvent());
            EventBusUtils.post(new OnCleanMyselfCommunityEvent());
            if (activity instanceof BookCommentActivity) {
                ((BookCommentActivity) activity).clearParentData();
            }
        } catch (Exception e) {
            // Failures here are only logged, so the save still reports success and dismisses.
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Every dismissal posts the new/update event for the book, then tells the hosting activity
     * (OnDismissListener) and fragment (CommentDialogDismissListener) 1 s later.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base class handles the dialog first; the events and callbacks follow.
        super.onDismiss(dialog);
        try {
            // book is null when the no-argument constructor ran, and then a null id is posted.
            String bookId = book != null ? book.getId() : null;
            if (editMode) {
                EventBusUtils.post(new OnUpdateCommentEvent(bookId));
            } else {
                EventBusUtils.post(new OnNewCommentEvent(bookId));
            }
            // Host callbacks run on the main thread 1000 ms after dismissal, well after the event
            // above has been posted.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    // instanceof is false for null, so a missing activity or fragment is skipped.
                    if (activity instanceof DialogInterface.OnDismissListener) {
                        ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
                    }
                    if (fragment instanceof CommentDialogDismissListener) {
                        ((CommentDialogDismissListener) fragment).onCommentDialogDissmiss();
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }, 1000L);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
