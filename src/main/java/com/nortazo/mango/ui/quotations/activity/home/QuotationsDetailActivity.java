/*
 * Shows one quotation in full: its text, an optional note text, the author and author note,
 * category chips, favourite count and source, with actions to copy, share, open the author and
 * mark a favourite. onCreate reads the quotation once from the intent extras and, below Android
 * 11, asks for the storage write permission. Each onResume runs initView, which binds the views,
 * fills them through showResult and wires the favourite button through checkFavourite. Network
 * calls run on plain worker threads that post view changes back with runOnUiThread. The favourite
 * state is the favouriteId field, which those threads share with the click handler.
 */
package com.nortazo.mango.ui.quotations.activity.home;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.mango.Const;
import com.nortazo.mango.LoginActivity;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyAlertDialog;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Author;
import com.nortazo.mango.model.BookSource;
import com.nortazo.mango.model.BookStatistic;
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.CategoryType;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Quotations;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.UserFavouriteQuotations;
import com.nortazo.mango.model.event.OnSaveFavouriteSubjectEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.model.event.OnSyncFavouriteQuotationStatusRealtimeEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.mango.ui.activity.bookdetail.category.flex.MiniFlexCategoryAdapter;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.quotations.activity.listview.QuotationsAdapter;
import com.nortazo.mango.ui.quotations.activity.subject.QuotationsSubjectDetailActivity;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.BitmapUtils;
import com.nortazo.mango.utils.HtmlUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.Normalizer;
import com.nortazo.mango.utils.NumberUtils;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * View fields stay null until the first onResume, because only initView looks them up. Code that
 * runs from onCreate must not touch them.
 */
public class QuotationsDetailActivity extends NoInternetBarActivity {

    /**
     * Request code passed to requestPermissions when onCreate asks for the storage write
     * permission.
     */
    private static final int requestPermissionID = 101;
    /**
     * showResult fills this through initCategory, and prepareCategoryList swaps in a new list
     * object each time. The chip adapter is built afterwards, so it always wraps the current list.
     */
    public List<Category> dataListCategory = new ArrayList<>();
    public ImageView layoutBackground;
    public LinearLayout layoutContent;
    public ConstraintLayout layoutQuotations;
    public MiniFlexCategoryAdapter recyclerViewAdapterCategory;
    public RecyclerView recyclerViewCategory;
    public TextView txtAuthor;
    public LinearLayout layoutAuthorNote;
    public TextView txtAuthorNoteTitle;
    public TextView txtAuthorNoteDesc;
    public LinearLayout layoutAuthorNoteParent;
    public LinearLayout layoutQuotationsNote;
    public TextView txtQuotationsNoteTitle;
    public TextView txtQuotationsNoteDesc;
    public LinearLayout layoutQuotationsNoteParent;
    public TextView txtContent;
    public TextView txtFavourite;
    public TextView txtSource;

    /**
     * Set once in onCreate from the extras. It stays null if neither extra key is present, and
     * then showResult leaves the layout untouched.
     */
    private Quotations quotations;
    /**
     * Static, so every instance of this screen draws cover numbers from the same generator.
     */
    private static Random quotationsCoverRandom = new Random();

    /**
     * The same object as this. Anonymous listeners and worker threads use it to find views, start
     * activities and post work to the UI thread.
     */
    private Activity activity;
    public TextView txtTitle;
    private FloatingActionButton btnClose;

    /**
     * Obtained in onCreate. Both long-press copy menus write their plain-text clip here.
     */
    private ClipboardManager clipboard;

    /**
     * Id of the signed-in user's favourite record for this quotation, or blank when there is none.
     * The lookup, add and delete worker threads write it, and the click handler reads it on the UI
     * thread, so volatile makes each side see the latest write.
     */
    private volatile String favouriteId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout brings its own txtTitle and btnClose, so the support action bar is hidden
        // before the layout is set.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_quotations_detail);
        activity = this;
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // The "quotations" key wins and holds the whole quotation as JSON. With only
        // "quotationsId", the id itself is not read: the quotation comes from the JSON last saved
        // under LAST_BOOK_NAVIGATE in StateRepository. This step assumes the intent always carries
        // extras.
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("quotations")) {
            String quotationsJson = bundle.containsKey("quotations") ? (String) bundle.get("quotations") : null;
            quotations = JsonUtils.jsonToObject(quotationsJson, new TypeToken<Quotations>() {
            });
        } else if (bundle.containsKey("quotationsId")) {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String quotationsJson = stateRepository.getValueById("LAST_BOOK_NAVIGATE");

            quotations = JsonUtils.jsonToObject(quotationsJson, new TypeToken<Quotations>() {
            });
        }

        // Below Android 11 (R) the storage write permission is requested if not yet granted; from
        // R onward nothing is asked. shareImage is the step that writes into MediaStore. The
        // answer arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestPermissionID);
            }
        }
    }

    /**
     * Runs on every onResume, not just once. The view lookups, listeners, ads and the favourite
     * lookup are all redone each time the screen comes back to the front.
     */
    private void initView() {
        loadAds(activity);
        btnClose = (FloatingActionButton) activity.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        txtTitle = (TextView) activity.findViewById(R.id.txtTitle);
        layoutQuotations = (ConstraintLayout) activity.findViewById(R.id.mainContainer);
        layoutBackground = (ImageView) activity.findViewById(R.id.layoutBackground);
        txtContent = (TextView) activity.findViewById(R.id.txtContent);
        txtAuthor = (TextView) activity.findViewById(R.id.txtAuthor);
        layoutContent = (LinearLayout) activity.findViewById(R.id.layoutContent);

        layoutAuthorNoteParent = (LinearLayout) activity.findViewById(R.id.layoutAuthorNoteParent);
        layoutAuthorNote = (LinearLayout) activity.findViewById(R.id.layoutAuthorNote);
        txtAuthorNoteTitle = (TextView) activity.findViewById(R.id.txtAuthorNoteTitle);
        txtAuthorNoteDesc = (TextView) activity.findViewById(R.id.txtAuthorNoteDesc);

        layoutQuotationsNoteParent = (LinearLayout) activity.findViewById(R.id.layoutQuotationsNoteParent);
        layoutQuotationsNote = (LinearLayout) activity.findViewById(R.id.layoutQuotationsNote);
        txtQuotationsNoteTitle = (TextView) activity.findViewById(R.id.txtQuotationsNoteTitle);
        txtQuotationsNoteDesc = (TextView) activity.findViewById(R.id.txtQuotationsNoteDesc);
        txtFavourite = (TextView) activity.findViewById(R.id.txtFavourite);

        txtSource = (TextView) activity.findViewById(R.id.txtSource);

        // Views must be bound before these calls. showResult fills them, then checkFavourite
        // decides between the remote favourite lookup and the login prompt.
        showResult();
        checkFavourite(activity);
    }

    /**
     * Fills every view from the quotation and attaches the copy, author and share listeners.
     * Everything sits in one try, so an exception partway (for example an unknown source name)
     * logs a warning and leaves the later views and listeners unset. Only the cover background has
     * its own inner try, so a missing cover setting does not stop the text.
     */
    private void showResult() {
        if (quotations == null) {
            return;
        }

        try {
            loadAds(activity);
            try {
                changeHighlightBlurBackground();
            } catch (Exception ex) {
                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            }

            // Builds the category chips first. Its own failures are caught inside initCategory and
            // prepareCategoryList.
            initCategory();

            if (quotations.getName() != null) {
                txtTitle.setText(quotations.getName());
            } else {
                txtTitle.setText("");
            }

            if (quotations.getDescription() != null) {
                // The description is stored as HTML and rendered in compact mode. A null
                // description clears the view instead.
                txtContent.setText(Html.fromHtml(quotations.getDescription(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                txtContent.setText("");
            }

            // The note heading comes from one of two resource keys, chosen by QuotationsAdapter's
            // category check on the supplement categories.
            if(QuotationsAdapter.checkCategoryIsCadao(quotations.getSupplementCategories())) {
                txtQuotationsNoteTitle.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_quotations_note"));
            }else {
                txtQuotationsNoteTitle.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_quotations_original"));
            }

            // The second description panel is shown only when that text is not blank. Otherwise
            // the panel is hidden and its text cleared.
            if (StringUtils.isNotBlank(quotations.getEnDescription())) {
                layoutQuotationsNoteParent.setVisibility(View.VISIBLE);
                txtQuotationsNoteDesc.setText(Html.fromHtml(quotations.getEnDescription(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                layoutQuotationsNoteParent.setVisibility(View.GONE);
                txtQuotationsNoteDesc.setText("");
            }

            // With an author, the name is always shown, but the author note panel appears only
            // when the author has a non-blank description. With no author, both are emptied or
            // hidden.
            if (quotations.getAuthor() != null) {
                txtAuthor.setText(quotations.getAuthor().getName());
                if (StringUtils.isNotBlank(quotations.getAuthor().getDescription())) {
                    layoutAuthorNoteParent.setVisibility(View.VISIBLE);
                    txtAuthorNoteTitle.setText(quotations.getAuthor().getName());
                    txtAuthorNoteDesc.setText(quotations.getAuthor().getDescription());
                } else {
                    layoutAuthorNoteParent.setVisibility(View.GONE);
                }
            } else {
                txtAuthor.setText("");
                layoutAuthorNoteParent.setVisibility(View.GONE);
            }

            // A missing statistic or a null count both show "0". Otherwise
            // NumberUtils.formatViewCount formats the count.
            if (quotations.getStatistic() == null || quotations.getStatistic().getFavoriteCount() == null) {
                txtFavourite.setText("0");
            } else {
                txtFavourite.setText(NumberUtils.formatViewCount(quotations.getStatistic().getFavoriteCount()));
            }

            String sourceText = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_quotations_source");
            if (quotations.getSource() != null) {
                // The stored source string must match a BookSource constant name. valueOf throws
                // for any other string, and the outer catch then skips the rest of this method.
                BookSource bookSource = BookSource.valueOf(quotations.getSource());
                txtSource.setText(Html.fromHtml("<strong>" + sourceText + ":</strong> " + bookSource.getDomain(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                txtSource.setText(Html.fromHtml("<strong>" + sourceText + ":</strong> -", Html.FROM_HTML_MODE_COMPACT));
            }

            // A long press on the content opens touch_options_menu centred on the content, and
            // only its btnCopy item does anything. Returning false reports the long press as not
            // consumed.
            layoutContent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(activity, layoutContent);
                    popupMenu.getMenuInflater().inflate(R.menu.touch_options_menu, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int i = item.getItemId();
                            if (i == R.id.btnCopy) {
                                String copiedContent = "";
                                // Copied text is the plain description, then the plain second
                                // description on a new line if it is not blank, then a line break,
                                // then "- " and the author name when there is an author. Example:
                                // description "A", second text "B", author "C" gives "A\nB\n- C".
                                // Without B it gives "A\n\n- C".
                                copiedContent = HtmlUtils.htmlToTextSafe(quotations.getDescription()) + (StringUtils.isNotBlank(HtmlUtils.htmlToTextSafe(quotations.getEnDescription())) ? "\n" + HtmlUtils.htmlToTextSafe(quotations.getEnDescription()) : "\n") + "\n";
                                if (quotations.getAuthor() != null) {
                                    copiedContent += "- " + (quotations.getAuthor() != null ? quotations.getAuthor().getName() : "");
                                }

                                ClipData clipData = ClipData.newPlainText("quotations_content", copiedContent);
                                clipboard.setPrimaryClip(clipData);
                                // The confirmation toast is posted as an event, built from two
                                // resource strings joined by a space.
                                EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_content") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
                            }

                            return true;
                        }
                    });
                    popupMenu.show();
                    popupMenu.setGravity(Gravity.CENTER);

                    return false;
                }
            });

            // Same popup as the content, but it copies the author name and, when not blank, the
            // author description on the next line. This panel is visible only when an author with
            // a description exists.
            layoutAuthorNote.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(activity, layoutAuthorNote);
                    popupMenu.getMenuInflater().inflate(R.menu.touch_options_menu, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int i = item.getItemId();
                            if (i == R.id.btnCopy) {
                                ClipData clipData = ClipData.newPlainText("quotations_author", quotations.getAuthor().getName() + (StringUtils.isNotBlank(quotations.getAuthor().getDescription()) ? "\n" + quotations.getAuthor().getDescription() : ""));
                                clipboard.setPrimaryClip(clipData);
                                EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_author") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
                            }

                            return true;
                        }
                    });
                    popupMenu.show();
                    popupMenu.setGravity(Gravity.CENTER);

                    return false;
                }
            });

            // Shared by the author name and the note title. The work runs on a new thread. An
            // author without a description opens QuotationsSubjectDetailActivity with authorId,
            // title and prefix extras. Otherwise the author is saved as JSON under
            // LAST_AUTHOR_NAVIGATE, and AuthorDetailActivity starts with only authorId. With no
            // author, the null access throws and is only logged.
            View.OnClickListener authorClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Author author = quotations.getAuthor();

                                if (StringUtils.isBlank(author.getDescription())) {
                                    final Bundle bundle = new Bundle();
                                    bundle.putString("authorId", quotations.getAuthor().getId());
                                    bundle.putString("title", quotations.getAuthor().getName());
                                    bundle.putString("prefix", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tab_author"));

                                    final Intent intent = new Intent(activity, QuotationsSubjectDetailActivity.class);
                                    intent.putExtras(bundle);
                                    activity.startActivity(intent);
                                    return;
                                }

                                final Bundle bundle = new Bundle();
                                bundle.putString("authorId", author.getId());
                                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                stateRepository.save(new RealmState("LAST_AUTHOR_NAVIGATE", JsonUtils.objectToJson(author)));

                                final Intent intent = new Intent(activity, AuthorDetailActivity.class);
                                intent.putExtras(bundle);
                                activity.startActivity(intent);
                            } catch (Exception ex) {
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }).start();
                }
            };

            txtAuthor.setOnClickListener(authorClickListener);
            txtAuthorNoteTitle.setOnClickListener(authorClickListener);

            // Layout and text sizing are handed to QuotationsAdapter's static helpers. The
            // description is passed in to size txtContent and txtAuthor.
            QuotationsAdapter.adjustLayoutContent(activity, layoutContent);
            QuotationsAdapter.resizeTextView(quotations.getDescription(), txtContent, txtAuthor);

            // Runs last, so the share listeners are attached only when every earlier step in
            // showResult succeeded.
            checkShare(activity, quotations);

        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * The choice depends on whether a Firebase user is signed in right now. Because this runs on
     * every resume, a user who signs in from the login prompt and comes back gets the remote path.
     */
    private void checkFavourite(Activity activity) {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        if (currentUser != null) {
            checkFavouriteRemote(activity);
        } else {
            checkFavouriteLocalAskLogin(activity);
        }
    }

    /**
     * Signed out: the button always shows the outlined heart, and a tap leads to the login screen
     * instead of saving anything.
     */
    private void checkFavouriteLocalAskLogin(Activity activity) {
        ImageButton btnFavourite = (ImageButton) activity.findViewById(R.id.btnFavourite);
        btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30);
        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                askLogin(activity);
            }
        });
    }

    /**
     * Shows the sign-in-required toast first, then starts LoginActivity with an empty bundle. If
     * starting it throws, an error toast replaces the navigation.
     */
    private void askLogin(Activity activity) {
        try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
            final Bundle bundle = new Bundle();
            final Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);

            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
        }
    }

    /**
     * Disables the button and then looks up the favourite record on a worker thread. The returned
     * id, blank when none exists, goes into favouriteId and picks the gray filled or the outlined
     * icon on the UI thread. The click handler is attached at once, but the button stays
     * unclickable until the lookup's finally block runs, whether or not the lookup succeeded.
     */
    private void checkFavouriteRemote(Activity activity) {
        ImageButton btnFavourite = (ImageButton) activity.findViewById(R.id.btnFavourite);
        // One service instance for the TAMARIND_FIREBASE provider is captured here. The lookup,
        // the add and the delete threads all share it.
        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

        btnFavourite.setClickable(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String id = searchService.isFavouriteQuotations(quotations.getId(), FirebaseAuth.getInstance().getUid());

                    favouriteId = id;

                    activity.runOnUiThread(() -> {
                        if (StringUtils.isNotBlank(id)) {
                            btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_gray);
                        } else {
                            btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30);
                        }
                    });

                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    btnFavourite.setClickable(true);
                }
            }
        }).start();

        // Toggles on favouriteId: non-blank deletes that record, blank adds a new one. The button
        // stays unclickable until the delete thread, or the record-saving add thread, reaches its
        // finally block.
        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    btnFavourite.setClickable(false);

                    if (StringUtils.isNotBlank(favouriteId)) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Deletes by the stored id, then clears favouriteId so the
                                    // next tap adds again. It then posts the sync event and
                                    // restores the outlined icon. If the delete throws,
                                    // favouriteId keeps its value, so the next tap retries the
                                    // delete.
                                    searchService.deleteFavouriteQuotations(favouriteId);

                                    favouriteId = null;

                                    EventBusUtils.post(new OnSyncFavouriteQuotationStatusRealtimeEvent());

                                    activity.runOnUiThread(() -> btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30));

                                } catch (Exception ex) {
                                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                                } finally {
                                    btnFavourite.setClickable(true);
                                }
                            }
                        }).start();

                    } else {
                        // Adding has two independent parts: raising the public star count and
                        // saving the user's favourite record, each on its own worker thread.
                        // Neither waits for the other, and a skipped or failed count update does
                        // not stop the record from being saved.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    StateRepository stateRepository = new StateRepository(MainActivity.mainActivityInstance);
                                    // One key per quotation id stores the time in milliseconds of
                                    // the last count increase. If that time is less than
                                    // Const.ONE_DAY before now, the thread returns without
                                    // touching the count. A stored value that is not a number
                                    // makes Long.valueOf throw, which the outer catch only logs.
                                    String key = "LAST_ADD_FAVOURITE_TIME_" + quotations.getId();
                                    if (stateRepository.isExists(key)) {
                                        Long currentTimeMillis = System.currentTimeMillis();
                                        Long time = Long.valueOf(stateRepository.getValueById(key));

                                        if (currentTimeMillis - time < Const.ONE_DAY) {
                                            return;
                                        }
                                    }

                                    // A missing statistic or count is treated as 0. The service
                                    // gets the previous value and a delta of 1, and the value it
                                    // returns replaces the local count.
                                    if (quotations.getStatistic() == null) {
                                        quotations.setStatistic(new BookStatistic());
                                    }
                                    long previousValue = quotations.getStatistic().getFavoriteCount() == null ? 0 : quotations.getStatistic().getFavoriteCount();
                                    long newValue = searchService.addQuotationsStar(quotations.getId(), previousValue, 1);
                                    quotations.getStatistic().setFavoriteCount(newValue);

                                    //the star count is raised at most once per day for each quotation
                                    stateRepository.save(new RealmState(key, String.valueOf(System.currentTimeMillis())));

                                    // The count was changed on a worker thread, so the label is
                                    // refreshed through runOnUiThread from the value the service
                                    // returned.
                                    activity.runOnUiThread(() -> txtFavourite.setText(NumberUtils.formatViewCount(quotations.getStatistic().getFavoriteCount())));

                                    //trigger calculate popular
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Runs on a further thread, so a failure here is
                                                // logged on its own and does not undo the count
                                                // already shown.
                                                searchService.addStar("top_lifetime_quotations", quotations.getId(), 1);
                                            } catch (Exception ex) {
                                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                                            }
                                        }
                                    }).start();

                                } catch (Exception ex) {
                                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                                }
                            }
                        }).start();

                        // Builds the favourite record with a random UUID id, the quotation id,
                        // search keywords, the current user, the current time and extras for book
                        // type and author name. The id returned by the service becomes
                        // favouriteId, so the next tap deletes this record. The finally block
                        // re-enables the button even when saving fails.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UserFavouriteQuotations userFavouriteQuotations = new UserFavouriteQuotations();
                                    userFavouriteQuotations.setId(UUID.randomUUID().toString());
                                    userFavouriteQuotations.setQuotationsId(quotations.getId());

                                    // A missing author becomes an empty name. The keyword text is
                                    // then the description followed by a single space.
                                    String authorName = quotations.getAuthor() != null ? quotations.getAuthor().getName() : "";

                                    // Normalizer returns arrays, which Arrays.asList wraps as
                                    // lists for the record's keyword fields.
                                    userFavouriteQuotations.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(quotations.getDescription() + " " + authorName)));
                                    userFavouriteQuotations.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(quotations.getDescription() + " " + authorName)));

                                    userFavouriteQuotations.setUser(UserService.getInstance().getCurrentUser());
                                    userFavouriteQuotations.setTime(System.currentTimeMillis());

                                    Map<String, Object> extras = new HashMap<>();
                                    extras.put("BOOK_TYPE", quotations.getBookType().name());
                                    extras.put("AUTHOR_NAME", authorName);
                                    userFavouriteQuotations.setExtras(extras);

                                    favouriteId = searchService.addFavouriteQuotations(userFavouriteQuotations);

                                    EventBusUtils.post(new OnSyncFavouriteQuotationStatusRealtimeEvent());

                                    activity.runOnUiThread(() -> btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_gray));

                                } catch (Exception ex) {
                                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                                } finally {
                                    btnFavourite.setClickable(true);
                                }
                            }
                        }).start();
                    }

                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Builds the cover URL from a format string in the SETTING_QUOTATIONS_COVER_IMAGE_URL setting
     * and a random index from 1 to the SETTING_QUOTATIONS_COVER_IMAGE_SIZE setting. Example: size
     * 20.0 gives nextInt(20) = 0..19, then plus 1 = 1..20, so a format "cover_%d" yields "cover_1"
     * to "cover_20". If either setting is missing, the format call throws and showResult's inner
     * catch logs it.
     */
    private void changeHighlightBlurBackground() {
        String quotationsCoverUrlFormat = null;
        if (ConfigCacheService.hasSettingKey("SETTING_QUOTATIONS_COVER_IMAGE_URL")) {
            quotationsCoverUrlFormat = (String) ConfigCacheService.getSettingValue("SETTING_QUOTATIONS_COVER_IMAGE_URL");
        }
        Double quotationsCoverSize = null;
        if (ConfigCacheService.hasSettingKey("SETTING_QUOTATIONS_COVER_IMAGE_SIZE")) {
            quotationsCoverSize = (Double) ConfigCacheService.getSettingValue("SETTING_QUOTATIONS_COVER_IMAGE_SIZE");
        }

        String quotationsCoverUrl = String.format(quotationsCoverUrlFormat, quotationsCoverRandom.nextInt(quotationsCoverSize.intValue()) + 1);

        ImageView imgCover = (ImageView) activity.findViewById(R.id.imgCover);
        // Glide is bound to the application context rather than to this activity. default_image is
        // shown when the load fails or the URL is null.
        Glide.with(activity.getApplicationContext()).load(quotationsCoverUrl).error(R.drawable.default_image)
                .fallback(R.drawable.default_image).into(imgCover);
    }

    /**
     * Sets up wrapped flex chips for the categories. prepareCategoryList must run before the
     * adapter is created, because it replaces dataListCategory with a new list object. It then
     * posts OnSaveFavouriteSubjectEvent with the first category's id. With no categories, get(0)
     * throws, and the exception is logged, so no event is sent.
     */
    private void initCategory() {
        recyclerViewCategory = activity.findViewById(R.id.recyclerViewCategory);

        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(activity);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerViewCategory.setLayoutManager(layoutManager);
        prepareCategoryList();
        recyclerViewAdapterCategory = new MiniFlexCategoryAdapter(activity, dataListCategory);
        recyclerViewCategory.setAdapter(recyclerViewAdapterCategory);

        try{
            EventBusUtils.post(new OnSaveFavouriteSubjectEvent(dataListCategory.get(0).getId()));
        }catch (Exception ex){
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Starts from a new empty list on every call, and only BookType.quotations items add anything.
     * Kept categories are topics whose parent id equals the fixed id in the filter, or subjects
     * under any other parent. A null supplement list throws inside the try and leaves the list
     * empty.
     */
    private void prepareCategoryList() {
        try {
            dataListCategory = new ArrayList<>();
            if (BookType.quotations == quotations.getBookType()) {
                List<Category> categories = quotations.getSupplementCategories().stream().filter(x -> ("e91eef059a29580addf8ca7c9727e778".equals(x.getParentId()) && x.getType() == CategoryType.topic) || (!"e91eef059a29580addf8ca7c9727e778".equals(x.getParentId()) && x.getType() == CategoryType.subject)).collect(Collectors.toList());
                dataListCategory.addAll(categories);
            } else {
                return;
            }
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Both share views get one listener, which opens btn_share_options_menu anchored on
     * layoutQuotation. The quotation parameter is the same object showResult passes in. Each
     * branch turns any exception into a can-not-share toast, and every item returns true.
     */
    private void checkShare(Activity activity, Quotations quotations) {
        LinearLayout layoutChiaSe = activity.findViewById(R.id.layoutChiaSe);
        ImageView btnChiaSe = activity.findViewById(R.id.btnChiaSe);
        LinearLayout layoutQuotation = activity.findViewById(R.id.layoutQuotation);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(activity, layoutQuotation);
                popupMenu.getMenuInflater().inflate(R.menu.btn_share_options_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int i = item.getItemId();
                        if (i == R.id.btnCopyImage) {
                            try {
                                //get screenshot
                                List<Bitmap> dataList = Arrays.asList(BitmapUtils.getScreenShot((CardView) activity.findViewById(R.id.cardViewQuotations)));
                                // getScreenShot returns one bitmap, so this list holds at most
                                // that one after null is dropped. BitmapUtils then joins what
                                // remains into a single image.
                                List<Bitmap> screenshots = new ArrayList<>();
                                for (Bitmap bitmap : dataList) {
                                    if (bitmap == null) {
                                        continue;
                                    }
                                    screenshots.add(bitmap);
                                }
                                Bitmap combinedImage = BitmapUtils.combineImageIntoOne(screenshots, null);
                                shareImage(combinedImage);

                                return true;
                            } catch (Exception ex) {
                                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                                return true;
                            }
                        } else if (i == R.id.btnCopyText) {
                            try {
                                String appName = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_quotations");
                                // Shared text is the plain description, the second description in
                                // brackets on a new line when not blank, then after a blank line
                                // the author name and its description. Example: "A", "B", author
                                // "C" with description "D" gives "A\n(B)\n\nC\nD".
                                String quotationsString = HtmlUtils.htmlToTextSafe(quotations.getDescription());
                                String quotationsEnString = HtmlUtils.htmlToTextSafe(quotations.getEnDescription());
                                if (StringUtils.isNotBlank(quotationsEnString)) {
                                    quotationsString += "\n" + "(" + quotationsEnString + ")";
                                }

                                if (quotations.getAuthor() != null) {
                                    quotationsString += "\n\n" + quotations.getAuthor().getName();
                                    if (StringUtils.isNotBlank(quotations.getAuthor().getDescription())) {
                                        quotationsString += "\n" + quotations.getAuthor().getDescription();
                                    }
                                }

                                shareText(appName, quotationsString);

                                return true;
                            } catch (Exception ex) {
                                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                                return true;
                            }
                        }

                        return true;
                    }
                });
                popupMenu.setGravity(Gravity.TOP | Gravity.RIGHT);
                popupMenu.show();
            }
        };
        layoutChiaSe.setOnClickListener(listener);
        btnChiaSe.setOnClickListener(listener);
    }

    private void shareImage(Bitmap bitmap) {
        try {
            final Uri bmpUri = Uri.parse(android.provider.MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "Quotations" + " " + UUID.randomUUID().toString(), null));
            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "");
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);

            try {
                startActivity(Intent.createChooser(shareIntent, new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_share")));
            } catch (ActivityNotFoundException ex) {
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
            }
        } catch (Exception ex) {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
        }
    }

    private void shareText(String title, String text) {
        try {
            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/*");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

            try {
                startActivity(Intent.createChooser(shareIntent, new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_share")));
            } catch (ActivityNotFoundException ex) {
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
            }
        } catch (Exception ex) {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
        }
    }

    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Running initView here, rather than in onCreate, refreshes the views and the
            // favourite state each time the user returns, for example from LoginActivity or the
            // author screens.
            initView();
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void loadAds(Activity activity) {
        // Shows no ad setup at all when ConfigCacheService flags this app version. Otherwise users
        // without a registered subscription get a bottom banner, and registered users have the
        // banner area hidden.
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adContainerView = (FrameLayout) activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(this.activity, adContainerView, R.string.mango_book_related_bottom, true).setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = (LinearLayout) activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Empty result arrays mean the request was cancelled, so nothing is decided.
        if (permissions.length == 0 || grantResults.length <= 0) {
            return;
        }

        boolean isNeverAskAgain = false;
        if (grantResults.length > 0) {
            // Only the first denied result matters, because of the break. For it, every requested
            // permission is classified. No rationale to show and still not granted is treated as
            // "never ask again", which sets the flag.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    for (String permission : permissions) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            //denied
                            Log.e("denied", permission);
                        } else {
                            if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                                //allow
                                Log.e("allowed", permission);
                            } else {
                                //set to never ask again
                                Log.e("set to never ask again", permission);
                                isNeverAskAgain = true;
                            }
                        }
                    }
                    break;
                }
            }
        }

        // After a permanent denial, a dialog that cannot be cancelled offers to open this app's
        // details page in system settings. The negative button only closes the dialog.
        if (isNeverAskAgain) {
            String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_request_permission_storage");
            String message = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_request_permission_storage_desc");

            MyAlertDialog alertDialog = new MyAlertDialog(this);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_setting"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }
}
