/*
 * Lets the user write a new rich-text review of a book, or edit an existing one, and save it
 * through a news search service. onCreate reads the book id, and optionally a book name and a
 * review id, from the intent extras. With a review id it loads the review and then the book;
 * without one it loads only the book. Views are wired only after the book arrives.
 * checkButtonStatus turns the save button on or off from the name length and from whether anything
 * differs from the loaded review. On save, a Review is built or updated on the main thread, sent
 * on a background thread, announced through several events, and then the screen finishes.
 */
package com.nortazo.mango.ui.activity.review;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.nortazo.mango.MainActivity;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.PublicAccessEnum;
import com.nortazo.mango.model.Review;
import com.nortazo.mango.model.ReviewStatistic;
import com.nortazo.mango.model.event.OnCleanAllCommunityEvent;
import com.nortazo.mango.model.event.OnCleanMyselfCommunityEvent;
import com.nortazo.mango.model.event.OnNewCommentEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.model.event.OnUpdateCommentEvent;
import com.nortazo.mango.model.event.OnUpdateReviewEvent;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.OpenBookService;
import com.nortazo.mango.service.OpenReviewService;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.BookCoverUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.Normalizer;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.jkcarino.rtexteditorview.RTextEditorButton;
import com.jkcarino.rtexteditorview.RTextEditorToolbar;
import com.jkcarino.rtexteditorview.RTextEditorView;
import com.rejowan.cutetoast.CuteToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ReviewEditorActivity extends NoInternetBarActivity implements ColorPickerDialogListener {
    /**
     * Shown in the counter beside the name field as current length over this value, for example
     * "12/255".
     */
    public static final int MAX_NAME_LENGTH = 255;
    /**
     * Dialog id given to the colour picker; onColorSelected matches it to tell foreground from
     * background colour.
     */
    private static final int DIALOG_TEXT_FORE_COLOR_ID = 0;
    private static final int DIALOG_TEXT_BACK_COLOR_ID = 1;

    private Activity activity;

    private FloatingActionButton btnClose;
    private ImageButton btnSave;
    private TextInputLayout txtName;
    private TextView txtNameCount;
    private TextView txtTitle;
    private Switch btnPublicMode;

    private View toolbarPadding;

    /**
     * Required extra; used for both the book fetch and a new review's book id.
     */
    private String bookId;
    /**
     * May come from the extras, but is overwritten with the fetched book's name before init runs.
     */
    private String bookName;
    /**
     * Set by the getBook callback; save reads it to build a new review's BOOK extras.
     */
    private Book book;

    private RTextEditorView editor;
    /**
     * Null means a new review is being written. In edit mode it holds the fetched review, and save
     * changes this same object in place.
     */
    private Review currentReview;

    public String lastCacheCoverUrl = null;

    /*TABLE*/
    private final InsertTableDialogFragment.OnInsertClickListener onInsertTableClickListener =
            new InsertTableDialogFragment.OnInsertClickListener() {
                @Override
                public void onInsertClick(int rows, int cols) {
                    editor.insertTable(rows, cols);
                }
            };

    /*HYPERLINK*/
    private final InsertLinkDialogFragment.OnInsertClickListener onInsertLinkClickListener =
            new InsertLinkDialogFragment.OnInsertClickListener() {
                @Override
                public void onInsertClick(String linkText, String linkURL) {
                    editor.insertLink(linkText, linkURL);
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar is hidden because the layout supplies its own close and save buttons.
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        setContentView(R.layout.activity_review_editor);
        this.activity = this;

        // The extras are assumed present; a missing bundle or bookId fails here or in the fetch.
        Bundle bundle = getIntent().getExtras();
        this.bookId = (String) bundle.get("bookId");

        if (bundle.containsKey("bookName")) {
            this.bookName = (String) bundle.get("bookName");
        }

        if (bundle.containsKey("reviewId")) {
            String reviewId = (String) bundle.get("reviewId");
            // The Handler is created on onCreate's thread, so its callback runs on the main
            // thread. A what of 0 counts as success; any other value leaves the screen without
            // init.
            OpenReviewService.getInstance().getReview(this.activity, reviewId, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    if (msg.what == 0) {
                        currentReview = (Review) msg.obj;

                        // The book is fetched only after the review has arrived, so init sees both
                        // currentReview and book.
                        OpenBookService.getInstance().getBook(activity, bookId, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(@NonNull Message msg) {
                                if (msg.what == 0) {
                                    book = (Book) msg.obj;
                                    bookName = book.getName();
                                    // init runs here so the title is built from the fetched book
                                    // name, not the extra.
                                    init(activity, savedInstanceState);
                                }
                                return false;
                            }
                        }));
                    }
                    return false;
                }
            }));
        } else {
            // With no reviewId, currentReview stays null and the screen opens in new-review mode.
            OpenBookService.getInstance().getBook(activity, bookId, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    if (msg.what == 0) {
                        book = (Book) msg.obj;
                        bookName = book.getName();
                        init(activity, savedInstanceState);
                    }
                    return false;
                }
            }));
        }
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        // Views are looked up only now because init waits for the asynchronous book fetch.
        btnClose = activity.findViewById(R.id.btnClose);
        btnSave = activity.findViewById(R.id.btnSave);
        txtTitle = activity.findViewById(R.id.txtTitle);

        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        // String lookups go through the static MainActivity instance, not this activity.
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        String mainMessagePattern = langUtils.getStringResourceByName("title_review_main");
        // The pattern is filled with the book name; for example a pattern with one %s and the name
        // Dune gives the title with Dune in it.
        txtTitle.setText(String.format(mainMessagePattern, bookName));

        init(activity);

        doOnChangeHomeCover();
    }

    private void init(Activity activity) {
        // Order matters: initReviewInfo finds txtName, txtNameCount and the switch, and initEditor
        // sets editor. checkButtonStatus reads all of them, so it must run last.
        initReviewInfo(activity);
        initEditor(activity);
        checkButtonStatus();
    }

    private void initReviewInfo(Activity activity) {
        try {
            txtName = findViewById(R.id.txtName);
            txtNameCount = findViewById(R.id.txtNameCount);
            btnPublicMode = findViewById(R.id.btnPublicMode);

            // Edit mode: a null name becomes an empty field, and the switch is on only when the
            // access is public_mode.
            if (currentReview != null) {
                if (currentReview.getName() != null) {
                    txtName.getEditText().setText(currentReview.getName());
                } else {
                    txtName.getEditText().setText("");
                }

                if (currentReview.getPublicAccess() != null) {
                    if (PublicAccessEnum.public_mode == currentReview.getPublicAccess()) {
                        btnPublicMode.setChecked(true);
                    } else {
                        btnPublicMode.setChecked(false);
                    }
                } else {
                    btnPublicMode.setChecked(false);
                }

            } else {
                // New mode: suggests a name from a pattern filled with the current user's name and
                // the book name. Any failure here, such as there being no current user, is only
                // logged and the field keeps its text.
                try {
                    String suggestion = String.format(
                            new LangUtils(MainActivity.mainActivityInstance)
                                    .getStringResourceByName("title_add_review_name_suggestion"),
                            UserService.getInstance().getCurrentUser().getName(), bookName);
                    txtName.getEditText().setText(suggestion);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }

            // The watcher is added after the field is filled, so the initial text does not trigger
            // it. Each edit re-checks the save button on a later main-loop pass.
            txtName.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        checkButtonStatus();
                    });
                }
            });

            // Toggling public mode can be the only change, so it also re-checks the save button.
            btnPublicMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        checkButtonStatus();
                    });
                }
            });

            btnSave.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    // The button is disabled at once to block double taps; it is turned back on
                    // only on the failure paths.
                    btnSave.setEnabled(false);
                    btnSave.setClickable(false);
                    try {
                        Review review;
                        boolean edition;
                        // Edit mode keeps the id, book, user and statistic, and refreshes name,
                        // content, access, search keywords from the new name, and the time.
                        if (currentReview != null) {
                            edition = true;
                            currentReview.setName(txtName.getEditText().getText().toString());
                            currentReview.setContent(editor.getHtml());
                            currentReview.setPublicAccess(btnPublicMode.isChecked() ? PublicAccessEnum.public_mode : PublicAccessEnum.private_mode);
                            // The keywords are rebuilt from the name just set, so a renamed review
                            // can be searched by its new name.
                            currentReview.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(currentReview.getName())));
                            currentReview.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(currentReview.getName())));
                            currentReview.setTime(System.currentTimeMillis());

                            review = currentReview;
                        } else {
                            // New mode: a random UUID id, the current user and an empty
                            // ReviewStatistic are assigned. Extras carry a book summary and the
                            // subscription flag.
                            edition = false;
                            review = new Review();
                            review.setId(UUID.randomUUID().toString());
                            review.setBookId(bookId);
                            review.setName(txtName.getEditText().getText().toString());
                            review.setContent(editor.getHtml());
                            review.setPublicAccess(btnPublicMode.isChecked() ? PublicAccessEnum.public_mode : PublicAccessEnum.private_mode);
                            review.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(review.getName())));
                            review.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(review.getName())));
                            review.setTime(System.currentTimeMillis());
                            review.setUser(UserService.getInstance().getCurrentUser());
                            review.setStatistic(new ReviewStatistic());

                            {
                                Map<String, Object> MAP_BOOK = new HashMap<>();
                                MAP_BOOK.put("BOOK_ID", book.getId());
                                MAP_BOOK.put("BOOK_NAME", book.getName());
                                MAP_BOOK.put("BOOK_COVER", BookCoverUtils.getCoverUrlOnline(book));
                                // A book with no author stores an empty string, never null.
                                MAP_BOOK.put("BOOK_AUTHOR", book.getAuthor() != null ? book.getAuthor().getName() : "");

                                Map<String, Object> map = new HashMap<>();
                                // The map is attached before it is filled; the entries put after
                                // this still reach the review because it is the same map.
                                review.setExtras(map);
                                map.put("BOOK", MAP_BOOK);
                                map.put("IS_PAID_USER", SubscriptionPlanService.hasRegistered());
                            }
                        }

                        // The service is chosen on the main thread; the blocking add or update
                        // call runs on the new thread.
                        INewsSearchService newsService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // updateReview is called for an edit and addReview for a new
                                    // review. Either way the success toast is posted to the main
                                    // looper 2000 ms later.
                                    if (edition == true) {
                                        newsService.updateReview(review);
                                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_review_saved", CuteToast.SUCCESS));
                                        }, 2000);
                                    } else {
                                        newsService.addReview(review);
                                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_review_saved", CuteToast.SUCCESS));
                                        }, 2000);
                                    }

                                    // These events, the clean-up events and finish are all sent
                                    // from the background thread, and only after the service call
                                    // returned without throwing.
                                    EventBusUtils.post(new OnUpdateReviewEvent(review, edition));
                                    EventBusUtils.post(new OnUpdateCommentEvent(review.getBookId()));
                                    EventBusUtils.post(new OnNewCommentEvent(review.getBookId()));

                                    clearParentData();
                                    finish();
                                } catch (Exception msg) {
                                    Log.w("MANGO", "Unexpected error: " + msg.getMessage(), msg);
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        btnSave.setEnabled(true);
                                        btnSave.setClickable(true);
                                    });
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                                    }, 2000);
                                }
                            }
                        }).start();
                    } catch (Exception ex) {
                        // Fails while building the review, for example in new mode when book is
                        // null. This runs on the main thread, so the button is restored directly.
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                        btnSave.setEnabled(true);
                        btnSave.setClickable(true);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                        }, 2000);
                    }
                }
            });

        } catch (Exception ex) {
            // A failure while wiring the review views is logged and shown as an error toast after
            // 2000 ms.
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
            }, 2000);
        }
    }

    private void initEditor(Activity activity) {
        editor = findViewById(R.id.editor_view);
        toolbarPadding = findViewById(R.id.toolbarPadding);
        // The padding view under the toolbar is visible only while the editor has focus.
        editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    toolbarPadding.setVisibility(View.VISIBLE);
                } else {
                    toolbarPadding.setVisibility(View.GONE);
                }
            }
        });
        // Every edit to the rich text re-runs checkButtonStatus on the main looper, so content
        // changes alone can enable save.
        editor.setOnTextChangeListener(new RTextEditorView.OnTextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    checkButtonStatus();
                });
            }
        });

        // Attach RTextEditorToolbar to RTextEditorView
        RTextEditorToolbar toolbar = findViewById(R.id.editor_toolbar);
        // Binding the toolbar makes its formatting buttons act on this editor.
        toolbar.setEditorView(editor);

        // A new review starts as two empty paragraphs followed by one holding the suggestion text.
        if (currentReview == null) {
            String contentSuggestion = new LangUtils(MainActivity.mainActivityInstance)
                    .getStringResourceByName("title_add_review_content_suggestion");

            editor.setHtml("<p></p><p></p>" +
                    "<p>"+contentSuggestion+"</p>");
        } else {
            // Edit mode loads the saved HTML, which is also the baseline that isChange compares
            // against.
            editor.setHtml(currentReview.getContent());
            editor.requestLayout();
        }

        // To open color picker dialog
        ((RTextEditorButton) findViewById(R.id.text_fore_color)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog id is returned in onColorSelected. There is no alpha slider, custom
                // colours are allowed, and this activity receives the result as the listener.
                ColorPickerDialog.newBuilder()
                        .setDialogId(DIALOG_TEXT_FORE_COLOR_ID)
                        .setDialogTitle(R.string.dialog_title_text_color)
                        .setShowAlphaSlider(false)
                        .setAllowCustom(true)
                        .show(ReviewEditorActivity.this);
            }
        });

        // To open color picker dialog
        ((RTextEditorButton) findViewById(R.id.text_back_color)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.newBuilder()
                        .setDialogId(DIALOG_TEXT_BACK_COLOR_ID)
                        .setDialogTitle(R.string.dialog_title_text_back_color)
                        .setShowAlphaSlider(false)
                        .setAllowCustom(true)
                        .show(ReviewEditorActivity.this);
            }
        });

        // To show table insert dialog
        ((RTextEditorButton) findViewById(R.id.insert_table)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates a new dialog and gives it the shared field listener, so the
                // chosen size reaches the editor.
                InsertTableDialogFragment dialog = InsertTableDialogFragment.newInstance();
                dialog.setOnInsertClickListener(onInsertTableClickListener);
                dialog.show(getSupportFragmentManager(), "insert-table-dialog");
            }
        });

        // To show link insert dialog
        ((RTextEditorButton) findViewById(R.id.insert_link)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gives the dialog the shared listener field so the chosen link text and URL reach
                // the editor.
                InsertLinkDialogFragment dialog = InsertLinkDialogFragment.newInstance();
                dialog.setOnInsertClickListener(onInsertLinkClickListener);
                dialog.show(getSupportFragmentManager(), "insert-link-dialog");
            }
        });
    }

    private void checkButtonStatus() {
        // Save is enabled only when the name is not blank, has at least 3 characters and isChange
        // is true. For example "ab" stays disabled, while "  abc" passes because the length counts
        // spaces.
        if (StringUtils.isBlank(txtName.getEditText().getText().toString()) ||
                txtName.getEditText().getText().toString().length() < 3 || !isChange()) {
            btnSave.setEnabled(false);
            btnSave.setClickable(false);
            btnSave.setImageResource(R.drawable.ic_baseline_saved_24_gray);
        } else {
            btnSave.setEnabled(true);
            btnSave.setClickable(true);
            btnSave.setImageResource(R.drawable.ic_baseline_saved_24);
        }
        // The counter is refreshed on every check, whether save is enabled or not.
        txtNameCount.setText(txtName.getEditText().getText().toString().length() + "/" + MAX_NAME_LENGTH);
    }

    /**
     * Compares the name, then the content, then the public flag with currentReview, returning at
     * the first difference. In new mode currentReview is null, so the exception path returns true
     * and any new review counts as changed.
     */
    private boolean isChange() {
        try {
            boolean changed = false;

            changed = currentReview.getName().compareTo(txtName.getEditText().getText().toString()) != 0;
            if (changed) {
                return true;
            }

            // A null editor HTML is compared as the empty string. A review whose stored content is
            // null throws, and the method then reports a change.
            changed = currentReview.getContent().compareTo(editor.getHtml() == null ? "" : editor.getHtml()) != 0;
            if (changed) {
                return true;
            }

            // For example, a public review whose switch is now off gives true != false, so this
            // counts as a change.
            changed = PublicAccessEnum.public_mode.equals(currentReview.getPublicAccess()) != btnPublicMode.isChecked();
            if (changed) {
                return true;
            }

            return false;
        } catch (Exception e) {
        }
        // Reached only when a comparison threw. Reporting a change here leaves save available
        // instead of blocking it.
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.editor_menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Undo and redo come from the menu and act on the editor's own history; any other item
        // goes to the superclass.
        if (id == R.id.action_undo) {
            editor.undo();
            return true;
        } else if (id == R.id.action_redo) {
            editor.redo();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the text listener and destroys the editor. If init never ran, editor is null
        // and the exception is ignored.
        try {
            editor.setOnTextChangeListener(null);
            editor.removeAllViews();
            editor.destroy();
            editor = null;
        } catch (Exception e) {
        }
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        // Any dialog id other than the two constants is ignored.
        if (dialogId == DIALOG_TEXT_FORE_COLOR_ID) {
            editor.setTextColor(color);
        } else if (dialogId == DIALOG_TEXT_BACK_COLOR_ID) {
            editor.setTextBackgroundColor(color);
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {
        //Empty
    }

    /**
     * Posts two clean events; any exception is swallowed so that the finish() after it still runs.
     */
    private void clearParentData() {
        try {
            EventBusUtils.post(new OnCleanAllCommunityEvent());
            EventBusUtils.post(new OnCleanMyselfCommunityEvent());
        } catch (Exception ex) {
            //Empty
        }
    }
}
