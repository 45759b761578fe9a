/*
 * Fills the form from the slot when the view is created, enables Save only while the title has
 * non-blank text, and sends the portfolio and slot as JSON to the book selection screen. The
 * picked book comes back as an event, which reaches this dialog only between onStart and onStop.
 * It is held in selectedBook, and both showBook and save read it. Save and delete each show a
 * progress dialog and run the remote and cache work on a new thread. Back on the UI thread they
 * update the shown slot, post the list event and close the dialog.
 */
package com.nortazo.mango.ui.userdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.nortazo.mango.BaseDialogFragment;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyAlertDialog;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.UserPortfolio;
import com.nortazo.mango.model.UserPortfolioBook;
import com.nortazo.mango.model.event.OnAddPortfolioBookEvent;
import com.nortazo.mango.model.event.OnDeletePortfolioBookEvent;
import com.nortazo.mango.model.event.OnPortfolioSelectedBookEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.model.event.OnUpdatePortfolioBookEvent;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.PortfolioService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.BookCoverUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Edits one slot of the signed-in user's portfolio: its title and the book shown in it (picked on
 * PortfolioBookSelectionActivity), or deletes the slot. AddPortfolioBookDialog is the same dialog
 * for a new slot. The slot object is the one the portfolio list shows; it is changed in place once
 * the portfolio is saved, then the add/update/delete event refreshes the list.
 */
public class EditPortfolioBookDialog extends BaseDialogFragment {

    /**
     * Hosts Glide loads, the selection screen, runOnUiThread and the progress dialogs. It is null
     * after the system recreates the fragment, but then portfolioBook is null too and the dialog
     * dismisses itself first.
     */
    private Activity activity;
    private UserPortfolio portfolio;
    private UserPortfolioBook portfolioBook;
    /**
     * Sets the dialog title, hides the delete row and chooses between the add event and the update
     * event.
     */
    private boolean isNew;
    /**
     * Book picked in this dialog and not yet saved.
     */
    private Book selectedBook;

    private TextInputLayout txtName;
    private ImageView imgCover;
    private TextView txtBookName;
    private LinearLayout layoutSend;
    /**
     * A new progress dialog is created for each save or delete. It is dismissed on the UI thread
     * whether the work succeeds or fails.
     */
    private AlertDialog progressDialog;

    public EditPortfolioBookDialog() {
    }

    /**
     * For an existing slot: isNew is false, so the delete row is shown and saving posts an update
     * event.
     */
    public EditPortfolioBookDialog(Activity activity, UserPortfolio portfolio, UserPortfolioBook portfolioBook) {
        this(activity, portfolio, portfolioBook, false);
    }

    /**
     * Protected so AddPortfolioBookDialog can pass isNew = true.
     */
    protected EditPortfolioBookDialog(Activity activity, UserPortfolio portfolio, UserPortfolioBook portfolioBook, boolean isNew) {
        this.activity = activity;
        this.portfolio = portfolio;
        this.portfolioBook = portfolioBook;
        this.isNew = isNew;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_portfolio_book, container, false);
        if (portfolioBook == null) {
            // Recreated by the system through the no-arg constructor: the slot is gone.
            dismiss();
            return root;
        }
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must run before content is set on the window; the dialog is built before onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private void init(View root) {
        TextView txtDialogTitle = root.findViewById(R.id.txtDialogTitle);
        LinearLayout layoutClose = root.findViewById(R.id.layoutClose);
        LinearLayout layoutSelectBook = root.findViewById(R.id.layoutSelectBook);
        LinearLayout layoutDelete = root.findViewById(R.id.layoutDelete);
        txtName = root.findViewById(R.id.txtName);
        imgCover = root.findViewById(R.id.imgCover);
        txtBookName = root.findViewById(R.id.txtBookName);
        layoutSend = root.findViewById(R.id.layoutSend);

        txtDialogTitle.setText(isNew ? R.string.title_portfolio_book_add : R.string.title_portfolio_book_edit);
        layoutDelete.setVisibility(isNew ? View.GONE : View.VISIBLE);
        // The text watcher is added only after this setText, so setting the title does not trigger
        // it. checkButtonStatus is therefore called directly below.
        txtName.getEditText().setText(portfolioBook.getTitle());
        showBook();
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

        layoutSelectBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                Bundle bundle = new Bundle();
                // Only JSON copies go to the selection screen, so nothing it does changes these
                // objects. Its choice comes back only through OnPortfolioSelectedBookEvent.
                bundle.putString("portfolio", JsonUtils.objectToJson(portfolio));
                bundle.putString("portfolioBook", JsonUtils.objectToJson(portfolioBook));
                Intent intent = new Intent(activity, PortfolioBookSelectionActivity.class);
                intent.putExtras(bundle);
                // This dialog stays open behind the new activity and is unregistered from the bus
                // while stopped.
                activity.startActivity(intent);
            }
        });

        layoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                // When no user is signed in, the click does nothing.
                if (UserService.getInstance().isSignedIn()) {
                    save();
                }
            }
        });

        layoutDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                if (UserService.getInstance().isSignedIn()) {
                    askDelete();
                }
            }
        });
    }

    /**
     * The picked book if any, else the book saved in the slot (name and cover kept in its extras).
     */
    private void showBook() {
        // The cover stays an Object because it is either the helper's cover value or whatever the
        // slot's extras hold. When it is null, Glide shows the fallback drawable.
        Object cover = null;
        String name = null;
        if (selectedBook != null) {
            cover = BookCoverUtils.getCoverUrl(selectedBook);
            name = selectedBook.getName();
        } else if (StringUtils.isNotBlank(portfolioBook.getBookId()) && portfolioBook.getExtras() != null) {
            cover = portfolioBook.getExtras().get("BOOK_COVER");
            name = (String) portfolioBook.getExtras().get("BOOK_NAME");
        }
        // When there is no name, the localized "lbl_select_books" text is shown instead.
        txtBookName.setText(name != null ? name : new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("lbl_select_books"));
        try {
            // Glide rejects loads for a destroyed activity; the catch keeps that from crashing the
            // dialog.
            Glide.with(activity)
                    .load(cover)
                    .apply(GlideConst.defaultRequestOptions())
                    .placeholder(R.drawable.default_image)
                    .error(R.drawable.default_image)
                    .fallback(R.drawable.default_image)
                    .into(imgCover);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void save() {
        // The title is read and trimmed on the UI thread, before the worker starts, because views
        // must not be read from another thread.
        final String title = txtName.getEditText().getText().toString().trim();
        progressDialog = new MySpotsDialog(activity, R.style.CustomWaiting);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Written from a copy, so a failed save leaves the shown slot untouched.
                    final UserPortfolioBook saved = JsonUtils.cloneObject(portfolioBook, new TypeToken<UserPortfolioBook>() {
                    });
                    saved.setTitle(title);
                    // When no new book was picked, the clone keeps the slot's earlier bookId and
                    // extras, so only the title changes.
                    if (selectedBook != null) {
                        Map<String, Object> extras = saved.getExtras() != null ? saved.getExtras() : new HashMap<>();
                        extras.put("BOOK_NAME", selectedBook.getName());
                        // The stored cover comes from getCoverUrlOnline, while showBook shows a
                        // picked book with getCoverUrl. Later openings load this stored value from
                        // extras.
                        extras.put("BOOK_COVER", BookCoverUtils.getCoverUrlOnline(selectedBook));
                        saved.setBookId(selectedBook.getId());
                        saved.setExtras(extras);
                    }
                    // The same remote call is made for a new slot and for an edited one.
                    NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addPortfolioBook(portfolio.getId(), saved);
                    // Runs only after the remote write returns. If the remote write throws, the
                    // cached portfolio is left unchanged.
                    PortfolioService.getInstance().updateCurrentUserPortfolioBook(saved);

                    // The copy is applied to the shown slot on the UI thread, because the
                    // portfolio list displays this same object.
                    activity.runOnUiThread(() -> {
                        try {
                            portfolioBook.setTitle(saved.getTitle());
                            portfolioBook.setBookId(saved.getBookId());
                            portfolioBook.setExtras(saved.getExtras());
                            if (isNew) {
                                EventBusUtils.post(new OnAddPortfolioBookEvent(portfolioBook));
                            } else {
                                EventBusUtils.post(new OnUpdatePortfolioBookEvent(portfolioBook));
                            }
                            // Adding and editing show the same success message.
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_portfolio_book_create_success", CuteToast.SUCCESS));
                            progressDialog.dismiss();
                            dismiss();
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    });
                } catch (Exception e) {
                    // On failure the error toast is posted from the worker thread and the progress
                    // dialog is closed on the UI thread. This dialog stays open, so the user can
                    // try again.
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                    activity.runOnUiThread(() -> progressDialog.dismiss());
                }
            }
        }).start();
    }

    private void askDelete() {
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        AlertDialog dialog = new MyAlertDialog(activity);
        dialog.setMessage(langUtils.getStringResourceByName("title_portfolio_book_delete_ask"));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, langUtils.getStringResourceByName("title_ask_for_delete_yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // delete runs only after the user confirms in the second dialog.
                delete();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, langUtils.getStringResourceByName("title_ask_for_delete_no"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void delete() {
        progressDialog = new MySpotsDialog(activity, R.style.CustomWaiting);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The remote slot is removed by portfolio id and slot id; the shown slot
                    // object itself is not changed.
                    NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).deletePortfolioBook(portfolio.getId(), portfolioBook.getId());
                    // The cached portfolio of the signed-in user drops the slot as well.
                    PortfolioService.getInstance().getCurrentUserPortfolio().ifPresent(current -> {
                        // The cached slots are keyed by slot id; a cached portfolio without slots
                        // is skipped.
                        if (current.getPortfolioBooks() != null) {
                            current.getPortfolioBooks().remove(portfolioBook.getId());
                        }
                    });
                    // Called after the cached portfolio has been changed, whether or not a cached
                    // portfolio was present.
                    PortfolioService.getInstance().saveCacheKey();
                    activity.runOnUiThread(() -> {
                        // The event carries the same object the list shows, so the list can find
                        // the row to remove.
                        EventBusUtils.post(new OnDeletePortfolioBookEvent(portfolioBook));
                        progressDialog.dismiss();
                        dismiss();
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                    // The dialog stays open after a failed delete.
                    activity.runOnUiThread(() -> progressDialog.dismiss());
                }
            }
        }).start();
    }

    /**
     * The slot needs a title to be saved.
     */
    private void checkButtonStatus() {
        // isBlank treats whitespace as empty, so a title of "  " keeps Save disabled, and save
        // trims "Title " to "Title".
        if (StringUtils.isBlank(txtName.getEditText().getText().toString())) {
            // Disabling click handling and showing the gray background keep the button state and
            // its look in step.
            layoutSend.setEnabled(false);
            layoutSend.setClickable(false);
            layoutSend.setBackgroundResource(R.drawable.background_button_gray);
        } else {
            layoutSend.setEnabled(true);
            layoutSend.setClickable(true);
            layoutSend.setBackgroundResource(R.drawable.background_button_organe);
        }
    }

    /**
     * Posted by PortfolioBookSelectionActivity 500 ms after it closes, when this dialog is started
     * again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnPortfolioSelectedBookEvent event) {
        try {
            // The picked book only updates the preview here. It is written to the slot only by
            // save, and closing the dialog discards it.
            selectedBook = event.getBook();
            showBook();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart is what lets the book picked on the selection screen arrive once
        // this dialog is visible again.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // While stopped, for example behind the selection screen, this dialog receives no events.
        EventBusUtils.unregister(this);
    }
}
