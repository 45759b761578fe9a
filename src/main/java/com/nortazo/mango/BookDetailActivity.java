/*
 * Shows one book's detail screen and opens the book from it. onCreate takes the Book from the
 * "book" JSON extra or, for a "bookId" extra, from the LAST_BOOK_NAVIGATE state entry, and swaps
 * in the downloaded copy when one is stored. Only then does it build the header, category strip,
 * tabbed pager and action buttons, because they all read the book field. Opening a book or chapter
 * goes through subscription and ad checks, which either post OnShowRewardAdsDoneEvent directly or
 * post an ad event instead; the OnShowRewardAdsDoneEvent handler fetches or reuses the file on a
 * worker thread and hands it to BookHelper with a Handler that reports the result on the main
 * thread. The favourite check takes a remote path or a sign-in path, and both end by redrawing the
 * download button. The book field, favouriteId and downloadedId are shared state rewritten by
 * worker threads, EventBus handlers and dialog callbacks.
 */
package com.nortazo.mango;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookSource;
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.Chapter;
import com.nortazo.mango.model.File;
import com.nortazo.mango.model.FileExt;
import com.nortazo.mango.model.MessageUtils;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.ReadingStatus;
import com.nortazo.mango.model.RealmDownloadedBook;
import com.nortazo.mango.model.RealmFavouriteBook;
import com.nortazo.mango.model.RealmReadingBook;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.RelatedTypeEnum;
import com.nortazo.mango.model.UserCollection;
import com.nortazo.mango.model.UserCollectionBook;
import com.nortazo.mango.model.UserFavouriteBook;
import com.nortazo.mango.model.ads.FullscreenAdsEnum;
import com.nortazo.mango.model.download.DownloadConfigItem;
import com.nortazo.mango.model.download.DownloadStatus;
import com.nortazo.mango.model.download.DownloadingFile;
import com.nortazo.mango.model.download.RealmDownloadingFile;
import com.nortazo.mango.model.dynamiclinks.PathEnum;
import com.nortazo.mango.model.event.OnAddBookToCollectionEvent;
import com.nortazo.mango.model.event.OnAddFavouriteBookEvent;
import com.nortazo.mango.model.event.OnAskShowRewardAdsEvent;
import com.nortazo.mango.model.event.OnBookContentShowMenuEvent;
import com.nortazo.mango.model.event.OnDeleteBookFavouriteEvent;
import com.nortazo.mango.model.event.OnDeleteBookToCollectionEvent;
import com.nortazo.mango.model.event.OnDownloadedFileDeletedEvent;
import com.nortazo.mango.model.event.OnDownloadedFileReadyEvent;
import com.nortazo.mango.model.event.OnDownloadingFileReadyEvent;
import com.nortazo.mango.model.event.OnNewDownloadingFileEvent;
import com.nortazo.mango.model.event.OnOpenBookEvent;
import com.nortazo.mango.model.event.OnOpenBookFailedEvent;
import com.nortazo.mango.model.event.OnOpenChapterEvent;
import com.nortazo.mango.model.event.OnRestartR23HelperEvent;
import com.nortazo.mango.model.event.OnRestartR23ServerEvent;
import com.nortazo.mango.model.event.OnSaveFavouriteCategoryEvent;
import com.nortazo.mango.model.event.OnShowInterstitialAdsEvent;
import com.nortazo.mango.model.event.OnShowRewardAdsDoneEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.model.event.OnSubscriptionPlanRequiredEvent;
import com.nortazo.mango.model.event.OnTranslateEvent;
import com.nortazo.mango.model.event.OnUpdateChapterEvent;
import com.nortazo.mango.model.event.OnUpdateLastReadBookDataEvent;
import com.nortazo.mango.model.ui.UIItemSize;
import com.nortazo.mango.repository.DownloadedBookRepository;
import com.nortazo.mango.repository.DownloadingFileRepository;
import com.nortazo.mango.repository.FavouriteBookRepository;
import com.nortazo.mango.repository.ReadingBookRepository;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.HomeSettingService;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.mango.ui.activity.bookdetail.BookDownloadedBottomDialog;
import com.nortazo.mango.ui.activity.bookdetail.BookNameDialog;
import com.nortazo.mango.ui.activity.bookdetail.BookOtherInfoBottomDialog;
import com.nortazo.mango.ui.activity.bookdetail.DownloadItemBottomDialog;
import com.nortazo.mango.ui.activity.bookdetail.DownloadItemDialogDismissListener;
import com.nortazo.mango.ui.activity.bookdetail.ShareBottomDialog;
import com.nortazo.mango.ui.activity.bookdetail.ShareDialogDismissListener;
import com.nortazo.mango.ui.activity.bookdetail.category.normal.MiniCategoryAdapter;
import com.nortazo.mango.ui.activity.bookdetail.collection.AddCollectionDialog;
import com.nortazo.mango.ui.activity.bookdetail.page.PagerAdapter;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BookCoverUtils;
import com.nortazo.mango.utils.DataUtils;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.DeviceUtils;
import com.nortazo.mango.utils.FileCacheUtils;
import com.nortazo.mango.utils.FullscreenAdsUtils;
import com.nortazo.mango.utils.HtmlUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LabelBookTypeUtils;
import com.nortazo.mango.utils.LabelHotUtils;
import com.nortazo.mango.utils.LabelStatusUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.Normalizer;
import com.nortazo.mango.utils.NumberUtils;
import com.nortazo.mango.utils.RewardAdsProgressDialogUtils;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;
import com.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;

/**
 * Implements the two dismiss listeners so bottom dialogs can call back into this screen. When the
 * download dialog closes, the screen reloads the downloaded copy and redraws the download button.
 * When the share dialog closes, it runs the plain-text share.
 */
public class BookDetailActivity extends NoInternetBarActivity implements DownloadItemDialogDismissListener, ShareDialogDismissListener {

    /**
     * Value of msg.what that means success, both for the refresh handler built in onCreate and for
     * the open-book handlers. Those open-book handlers treat any other value as a failure.
     */
    public static final int WHEN_DONE_SUCCESS = 0;
    /**
     * Sent by every branch of checkUpdateBookOrNot that skips or fails the refresh; the onCreate
     * handler ignores it.
     */
    public static final int WHEN_DONE_FAIL = 1;
    /**
     * 300_000 ms is five minutes. If the progress dialog is still showing after this long, the
     * open timeout dialog appears and OnRestartR23ServerEvent is posted.
     */
    public static final int OPEN_BOOK_TIMEOUT_MILLIS = 300_000;

    /**
     * The same object as this, set first in onCreate. Listeners and anonymous classes reach the
     * activity through this field, so it must be set before init runs.
     */
    private Activity activity;
    /**
     * When true, the header counts and the view-count increment use the book's primary statistic
     * instead of its statistic.
     */
    private boolean fromChartScreen = false;
    /**
     * Assigned only by the open-book worker threads, which create a fresh repository each time
     * they run.
     */
    private StateRepository stateRepository;
    /**
     * Local favourite store, created in onCreate before any favourite listener can read it.
     */
    private FavouriteBookRepository favouriteRepository;
    /**
     * Volatile because worker threads write these and main-thread click handlers read them. A
     * non-blank favouriteId is the remote favourite record id, and its presence decides between
     * deleting and adding. A non-blank downloadedId makes the download button show the
     * downloaded-book dialog instead of starting a download.
     */
    private volatile String favouriteId, downloadedId;

    public ImageView btnClose, btnShare, btnGuide;
    private LinearLayout layoutInfo;
    private ImageView coverBackground;
    public ImageView imgCover, imgFullLabel;
    private RelativeLayout layoutImageInner;
    private CardView cardViewImage;
    public CardView layoutIconType, layoutLabelHot, layoutLabelStatus, layoutMoreInfo;
    public LinearLayout layoutClose, layoutShare, layoutFavourite, layoutDocSach, layoutDownload, layoutGuide;
    public TextView txtDocSach, txtAuthor, txtFavourite, txtDownload;
    public TextView txtTitle;

    private View root;
    /**
     * Filled once by prepareCategoryList before the adapter is built; the adapter receives this
     * same list object.
     */
    private List<Category> dataListCategory = new ArrayList<>();
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private PagerAdapter pagerAdapter;
    private RecyclerView recyclerViewCategory;
    private MiniCategoryAdapter recyclerViewAdapterCategory;
    private ClipboardManager clipboard;

    /**
     * Shared by share, openBook and openBookChapter, each of which replaces it. The timeout
     * runnables and result handlers read the field when they run, so they act on whichever dialog
     * was created last.
     */
    private AlertDialog progressDialog;
    /**
     * Static, so all instances of this activity share it. The downloading-file handler dismisses
     * the previous dialog before it stores and shows a new one.
     */
    private static DownloadItemBottomDialog downloadItemBottomDialog;
    private Book book;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen draws its own close, share and guide buttons, so the action bar is hidden
        // before the layout is set.
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_book_detail);
        activity = this;

        // ADJUST DEVICE ORIENTATION
        adjustOrientation();
        favouriteRepository = new FavouriteBookRepository(MyApplication.getAppContext().getApplicationContext());
        // Used by the copy entries of the title, author and content popups.
        clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        // GET BUNDLE PARAMS
        Bundle bundle = getIntent().getExtras();
        // Callers must pass one of these two keys, because later steps dereference book. With
        // "bookId", only the key's presence matters: the Book JSON comes from the
        // LAST_BOOK_NAVIGATE state entry that the caller stored beforehand, and the id value
        // itself is not read.
        if (bundle.containsKey("book")) {
            book = JsonUtils.jsonToObject(bundle.containsKey("book") ? (String) bundle.get("book") : null, new TypeToken<Book>() {});
        } else if (bundle.containsKey("bookId")) {
            // A local repository that shadows the field of the same name; the field stays unset
            // here.
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String bookJsonString = stateRepository.getValueById("LAST_BOOK_NAVIGATE");
            book = JsonUtils.jsonToObject(bookJsonString, new TypeToken<Book>() {});
        }
        if (bundle.containsKey("fromChartScreen")) {
            this.fromChartScreen = bundle.getBoolean("fromChartScreen", false);
        }
        // A stored download replaces the book wholesale, which brings in its offline flags and
        // local file paths. A book with no stored download has its offline flags cleared so the
        // open paths download its file, and only those books go through the blocked check.
        Optional<Book> bookOptional = checkOffline(book.getId());
        if (bookOptional.isPresent()) {
            book = bookOptional.get();
        } else {
            unMarkOffline();
            checkIsBlocked();
        }
        // Runs after the book is settled, because the pager, header, categories and buttons all
        // read it.
        init(activity, savedInstanceState);
        // A Handler built from a Callback with no Looper binds to the calling thread's looper,
        // which is the main thread here. Its messages are therefore handled on the main thread,
        // even when the refresh worker sends them.
        checkUpdateBookOrNot(book, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == WHEN_DONE_SUCCESS) {
                    // A refreshed book does not replace a downloaded one, so the offline flags and
                    // local paths loaded by checkOffline survive. For example, a downloaded
                    // ongoing story keeps its stored copy, but its chapters are still republished.
                    if (msg.obj instanceof Book && !isOffline(book.getId())) {
                        book = (Book) msg.obj;
                    }
                    // Only success posts the chapter update, and it carries the chapters of
                    // whichever book is current at that point.
                    EventBusUtils.post(new OnUpdateChapterEvent(book.getId(), book.getChapters()));
                }
                return false;
            }
        }));
    }

    /**
     * Looks the book up in the downloaded-book store, first by existence and then by record. It
     * returns the Book parsed from the bookData JSON saved with the download, or empty when either
     * lookup misses. onCreate, onResume, the downloaded-file event and the download dialog
     * callback use it to reload the local copy.
     */
    private Optional<Book> checkOffline(String bookId) {
        DownloadedBookRepository downloadedBookRepository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
        if (downloadedBookRepository.isExists(bookId)) {
            Optional<RealmDownloadedBook> realmDownloadedBookOptional = downloadedBookRepository.getById(bookId);
            if (realmDownloadedBookOptional.isPresent()) {
                return Optional.of(JsonUtils.jsonToObject(realmDownloadedBookOptional.get().getBookData(), new TypeToken<Book>() {}));
            } else {
                return Optional.empty();
            }
        } else {
            return Optional.empty();
        }
    }

    /**
     * An existence check without parsing. It decides whether a remote refresh may replace the book
     * and whether the large-file tooltip is shown.
     */
    private boolean isOffline(String bookId) {
        DownloadedBookRepository downloadedBookRepository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
        if (downloadedBookRepository.isExists(bookId)) {
            return true;
        } else {
            return false;
        }
    }

    private void adjustOrientation() {
        // Phones are held in portrait. Tablets may rotate, and resize and resizeTopLayout then
        // read the landscape state to choose their factors and weights.
        if (!UIUtils.isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Binds the header and button views, sets up the pager and tabs, and then runs the
     * sub-initialisers. showResult and the button checks need these fields bound first.
     */
    private void init(Activity activity, Bundle savedInstanceState) {
        layoutInfo = (LinearLayout) activity.findViewById(R.id.layoutInfo);
        coverBackground = (ImageView) activity.findViewById(R.id.coverBackground);
        layoutImageInner = (RelativeLayout) activity.findViewById(R.id.layoutImageInner);
        cardViewImage = (CardView) activity.findViewById(R.id.cardViewImage);
        imgCover = (ImageView) activity.findViewById(R.id.imgCover);
        txtTitle = (TextView) activity.findViewById(R.id.txtTitle);
        txtAuthor = (TextView) activity.findViewById(R.id.txtAuthor);
        layoutFavourite = (LinearLayout) activity.findViewById(R.id.layoutFavourite);
        txtFavourite = (TextView) activity.findViewById(R.id.txtFavourite);
        layoutDownload = (LinearLayout) activity.findViewById(R.id.layoutDownload);
        txtDownload = (TextView) activity.findViewById(R.id.txtDownload);
        imgFullLabel = (ImageView) activity.findViewById(R.id.imgFullLabel);
        layoutLabelHot = (CardView) activity.findViewById(R.id.layoutLabelHot);
        layoutLabelStatus = (CardView) activity.findViewById(R.id.layoutLabelStatus);
        layoutIconType = (CardView) activity.findViewById(R.id.layoutIconType);
        layoutMoreInfo = (CardView) activity.findViewById(R.id.layoutMoreInfo);
        layoutDocSach = (LinearLayout) activity.findViewById(R.id.layoutDocSach);
        txtDocSach = (TextView) activity.findViewById(R.id.txtDocSach);
        layoutClose = (LinearLayout) activity.findViewById(R.id.layoutClose);
        btnClose = (ImageView) activity.findViewById(R.id.btnClose);
        layoutShare = (LinearLayout) activity.findViewById(R.id.layoutShare);
        btnShare = (ImageView) activity.findViewById(R.id.btnShare);
        layoutGuide = (LinearLayout) activity.findViewById(R.id.layoutGuide);
        btnGuide = (ImageView) activity.findViewById(R.id.btnGuide);

        tabLayout = (TabLayout) activity.findViewById(R.id.tabLayout);
        viewPager = (ViewPager2) activity.findViewById(R.id.fragmentContainer);
        // The adapter receives the book as it is at this moment.
        pagerAdapter = new PagerAdapter(this, book);
        viewPager.setAdapter(pagerAdapter);
        // The pager's view state is not saved, so a recreated activity does not restore the
        // selected page.
        viewPager.setSaveEnabled(false);

        // A local variable that shadows the field; both refer to the same view.
        TabLayout tabLayout = (TabLayout) activity.findViewById(R.id.tabLayout);
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                tab.setText(pagerAdapter.getTitle(position));
            }
        });
        // attach needs the pager to have an adapter already, which is why setAdapter runs above.
        // Tab titles come from PagerAdapter.getTitle for each position.
        tabLayoutMediator.attach();

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    finish();
                } catch (Exception e) {
                    Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
        // Order matters in part: showResult sizes the cover and sets labels, and checkFavourite
        // ends in checkDownload, which wires the download button. The share, guide, hint and
        // more-info setup follow.
        initCategory(activity);
        showResult();
        checkFavourite(activity);
        checkShareChooser();
        checkGuide();
        checkShowDownloadHint();
        checkShowMoreInfo();
    }

    /**
     * Does nothing when book is null. A single catch wraps all the steps, so an exception partway,
     * for example in the author section, also skips the cover, counts, labels and resizing that
     * come after it.
     */
    private void showResult() {
        if (book != null) {
            try {
                // BOOK NAME / TITLE
                if (book.getName() != null) {
                    // A blank alternative name adds nothing. For example, name "A" with
                    // alternative name "B" shows as "A", a line break, and "(B)".
                    txtTitle.setText(book.getName() + (StringUtils.isNotBlank(book.getAltName()) ? "\n(" + book.getAltName() + ")" : ""));
                    // The listener stays registered and runs on every layout pass. It attaches the
                    // full-name dialog only when the last visible line reports ellipsized
                    // characters, which means the title was cut short.
                    txtTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                Layout layout = txtTitle.getLayout();
                                if (layout != null) {
                                    int lines = layout.getLineCount();
                                    if (lines > 0) {
                                        // getEllipsisCount of the last line is above zero only
                                        // when the text did not fit in the view's line limit.
                                        int ellipsisCount = layout.getEllipsisCount(lines - 1);
                                        if (ellipsisCount > 0) {
                                            txtTitle.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    AlphaAnimationUtils.start(view);
                                                    BookNameDialog bookNameDialog = new BookNameDialog(activity, book);
                                                    bookNameDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "bookNameDialog");
                                                }
                                            });
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });
                    // A long press shows a popup with a copy entry. The listener returns false, so
                    // the long press is left unconsumed.
                    txtTitle.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            PopupMenu popup = new PopupMenu(activity, txtTitle);
                            popup.getMenuInflater().inflate(R.menu.touch_options_menu, popup.getMenu());
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    if (menuItem.getItemId() == R.id.btnCopy) {
                                        // Copies only the main name, without the alternative name
                                        // shown in the title.
                                        ClipData clip = ClipData.newPlainText("name", book.getName());
                                        clipboard.setPrimaryClip(clip);
                                        // The toast joins two localized strings with a space.
                                        // LangUtils is built on MainActivity.mainActivityInstance
                                        // rather than on this activity.
                                        EventBusUtils.post(OnShowToastEvent.fromMsg((new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_book_name") + " " + (new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_copied"), CuteToast.INFO));
                                    }
                                    return true;
                                }
                            });
                            popup.show();
                            return false;
                        }
                    });
                } else {
                    txtTitle.setText("");
                }
                // BOOK AUTHOR
                if (book.getAuthor() != null) {
                    txtAuthor.setText(book.getAuthor().getName());
                    txtAuthor.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            PopupMenu popup = new PopupMenu(activity, txtAuthor);
                            popup.getMenuInflater().inflate(R.menu.touch_options_menu, popup.getMenu());
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    if (menuItem.getItemId() == R.id.btnCopy) {
                                        // Copies the author name as it is at the time of the tap.
                                        ClipData clip = ClipData.newPlainText("author", book.getAuthor().getName());
                                        clipboard.setPrimaryClip(clip);
                                        EventBusUtils.post(OnShowToastEvent.fromMsg((new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_book_author") + " " + (new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_copied"), CuteToast.INFO));
                                    }
                                    return true;
                                }
                            });
                            popup.show();
                            return false;
                        }
                    });
                } else {
                    txtAuthor.setText("");
                }

                // BOOK COVER - COVER BACKGROUND
                try {
                    // Loads with the application context, so the request is not tied to this
                    // activity's lifecycle. Glide shows default_image while loading, on error, and
                    // as the fallback when the cover URL is null.
                    Glide
                            .with(getApplicationContext())
                            .load(BookCoverUtils.getCoverUrl(book))
                            .apply(GlideConst.defaultRequestOptions())
                            .centerCrop()
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(imgCover);
                } catch (Exception e) {
                    Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                }

                // Blurred copy of the same cover as the header background, using
                // BlurTransformation with radius 25 and sampling 1. It has no placeholder, so the
                // background stays empty until the image loads.
                Glide.with(activity.getApplicationContext())
                        .load(BookCoverUtils.getCoverUrl(book))
                        .transform(new BlurTransformation(25, 1))
                        .apply(GlideConst.defaultRequestOptions())
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(coverBackground);

                // A missing statistic or a null count shows "0"; otherwise the count is formatted
                // by NumberUtils.formatViewCount.
                if (book.getStatistic() != null && book.getStatistic().getFavoriteCount() != null) {
                    //SET BOOK FAVOURITE
                    txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount()));
                } else {
                    txtFavourite.setText("0");
                }

                if (book.getStatistic() != null && book.getStatistic().getDownloadCount() != null) {
                    //SET BOOK DOWNLOAD
                    txtDownload.setText(NumberUtils.formatViewCount(book.getStatistic().getDownloadCount()));
                } else {
                    txtDownload.setText("0");
                }

                // For the chart screen, both counts are overwritten from the primary statistic, so
                // the values set just above only last when fromChartScreen is false.
                if (fromChartScreen) {
                    if (book.getPrimaryStatistic() != null && book.getPrimaryStatistic().getFavoriteCount() != null) {
                        //SET BOOK FAVOURITE
                        txtFavourite.setText(NumberUtils.formatViewCount(book.getPrimaryStatistic().getFavoriteCount()));
                    } else {
                        txtFavourite.setText("0");
                    }
                    if (book.getPrimaryStatistic() != null && book.getPrimaryStatistic().getDownloadCount() != null) {
                        //SET BOOK DOWNLOAD
                        txtDownload.setText(NumberUtils.formatViewCount(book.getPrimaryStatistic().getDownloadCount()));
                    } else {
                        txtDownload.setText("0");
                    }
                }
                // The full label shows only for story_epub books whose status equals "Full",
                // ignoring case.
                if (BookType.story_epub == book.getBookType()) {
                    if ("Full".equalsIgnoreCase(book.getStatus())) {
                        imgFullLabel.setVisibility(View.VISIBLE);
                    } else {
                        imgFullLabel.setVisibility(View.GONE);
                    }
                } else {
                    imgFullLabel.setVisibility(View.GONE);
                }

                // Initial label for the read button, chosen by book type. checkDocSachTitle may
                // later replace it with a continue label after the activity resumes.
                if (BookType.story_epub == book.getBookType()) {
                    txtDocSach.setText((new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_read_story"));
                } else if (BookType.audio == book.getBookType()) {
                    txtDocSach.setText((new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_listen_audio"));
                } else if (BookType.comic == book.getBookType()) {
                    txtDocSach.setText((new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_read_comic"));
                } else if (BookType.summary_epub == book.getBookType()) {
                    txtDocSach.setText((new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_read_book"));
                } else {
                    txtDocSach.setText((new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_read_book"));
                }
                layoutDocSach.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The button is disabled during the click and re-enabled in finally.
                            // All the work here only posts events synchronously, so the button is
                            // usable again before any ad or book opening finishes.
                            layoutDocSach.setEnabled(false);
                            AlphaAnimationUtils.start(view);
    
                            // Only BOOK_ID is set, without CHAPTER, so the done handler opens the
                            // whole book rather than a chapter.
                            Map<String, String> extras = new HashMap<>();
                            extras.put("BOOK_ID", book.getId());
                            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras));
                            } else {
                                // OPEN BOOK
                                if (SubscriptionPlanService.hasRegistered()) {
                                    EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras));
                                } else {
                                    FullscreenAdsEnum fsAds = FullscreenAdsUtils.random();
                                    if (FullscreenAdsEnum.none.equals(fsAds)) {
                                        EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras));
                                    } else if (FullscreenAdsEnum.reward.equals(fsAds) || FullscreenAdsEnum.reward_interstitial.equals(fsAds)) {
                                        EventBusUtils.post(new OnAskShowRewardAdsEvent(activity, fsAds, book.getId()));
                                    } else if (FullscreenAdsEnum.interstitial.equals(fsAds)) {
                                        EventBusUtils.post(OnShowInterstitialAdsEvent.from(book.getId(), null));
                                    }
                                }
                            }
    
                        } catch (Exception e) {
                            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                        } finally {
                            layoutDocSach.setEnabled(true);
                        }
                    }
                });

                // VIEW AUTHOR DETAIL
                txtAuthor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlphaAnimationUtils.start(view);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Runs on a new thread. An author without a description opens
                                    // BookRelatedActivity with relatedId as a JSON list holding
                                    // the one author id, for example ["a1"]. An author with a
                                    // description is first saved under LAST_AUTHOR_NAVIGATE and
                                    // then opened in AuthorDetailActivity by id. A null author
                                    // throws here, and the error is logged.
                                    if (StringUtils.isBlank(book.getAuthor().getDescription())) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("relatedType", RelatedTypeEnum.AUTHOR.name());
                                        bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(book.getAuthor().getId())));
                                        bundle.putString("relatedNote", book.getAuthor().getName());

                                        Intent intent = new Intent(activity, BookRelatedActivity.class);
                                        intent.putExtras(bundle);
                                        activity.startActivity(intent);
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("authorId", book.getAuthor().getId());

                                        StateRepository sharedPreferences = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                        sharedPreferences.save(new RealmState("LAST_AUTHOR_NAVIGATE", JsonUtils.objectToJson(book.getAuthor())));

                                        Intent intent = new Intent(activity, AuthorDetailActivity.class);
                                        intent.putExtras(bundle);
                                        activity.startActivity(intent);
                                    }

                                } catch (Exception e) {
                                    Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                        }).start();
                    }
                });

                // resize fixes the cover's width and height, and resizeLayout derives the info
                // area height from that height.
                resizeLayout(resize());

                // The three label views are styled from the book by their utility classes, after
                // the sizes are set.
                LabelHotUtils.customizeLabelBookDetail(book, layoutLabelHot);
                LabelStatusUtils.customizeLabelBookDetail(book, layoutLabelStatus);
                LabelBookTypeUtils.customizeLabelBookDetail(book, layoutIconType);

            } catch (Exception e) {
                Log.e(Const.TAG_NAME, e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * A blocked book gets an error dialog, and the activity finishes itself 5 seconds later on the
     * main looper. Any exception, such as a null book, is logged and the screen stays open.
     */
    private void checkIsBlocked() {
        try {
            if (book.isBlocked()) {
                AppDialog.showDialog(activity, "title_error_book_is_blocked", false, null);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    activity.finish();
                }, 5_000);
            }
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Clears the offline flag on the book and on each of its chapters. The open paths use a local
     * file only when that flag is set, so these books are downloaded instead.
     */
    private void unMarkOffline() {
        try {
            book.setOffline(false);
            if (book.getChapters() != null) {
                for (Chapter chapter : book.getChapters()) {
                    chapter.setOffline(false);
                }
            }
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Categories show in a single-row horizontal grid, filled by prepareCategoryList before the
     * adapter is attached.
     */
    private void initCategory(Activity activity) {
        recyclerViewCategory = (RecyclerView) activity.findViewById(R.id.recyclerViewCategory);

        NoCrashGridLayoutManager mLayoutManager = new NoCrashGridLayoutManager(activity, 1, RecyclerView.HORIZONTAL, false);
        recyclerViewCategory.setLayoutManager(mLayoutManager);

        prepareCategoryList();
        recyclerViewAdapterCategory = new MiniCategoryAdapter(activity, dataListCategory);
        recyclerViewCategory.setAdapter(recyclerViewAdapterCategory);

        try {
            // Posts the first category's id. An empty list throws here, the error is logged, and
            // no event is posted.
            EventBusUtils.post(new OnSaveFavouriteCategoryEvent(dataListCategory.get(0).getId()));
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The five listed types show their supplement categories, and any other type shows its single
     * main category.
     */
    private void prepareCategoryList() {
        if (BookType.story_epub == book.getBookType()) {
            dataListCategory.addAll(book.getSupplementCategories());
        } else if (BookType.summary_epub == book.getBookType()) {
            dataListCategory.addAll(book.getSupplementCategories());
        } else if (BookType.audio == book.getBookType()) {
            dataListCategory.addAll(book.getSupplementCategories());
        } else if (BookType.comic == book.getBookType()) {
            dataListCategory.addAll(book.getSupplementCategories());
        } else if (BookType.poem == book.getBookType()) {
            dataListCategory.addAll(book.getSupplementCategories());
        } else {
            dataListCategory.add(book.getCategory());
        }
    }

    /**
     * Refreshes the book from the remote service only for a story_epub whose status equals "Đang
     * ra" (case-insensitive), and at most once per day per book. The last refresh time is kept
     * under LAST_BOOK_CACHE_TIME_<bookId>. Every path that does not refresh sends WHEN_DONE_FAIL.
     * A successful refresh sends WHEN_DONE_SUCCESS with the new book, and the caller takes it
     * unless a downloaded copy exists, then republishes the chapters.
     */
    private void checkUpdateBookOrNot(Book currentBook, Handler whenDone) {
        try {
            // The example below follows a refresh decision. Suppose the timestamp key exists and
            // now minus the stored time is at most 24 times Const._1_HOUR: the cached book is kept
            // and FAIL is sent without a network call. A stored value that is not a number makes
            // Long.valueOf throw, and the outer catch then sends FAIL.
            if (BookType.story_epub == currentBook.getBookType() && "Đang ra".equalsIgnoreCase(currentBook.getStatus())) {
                long now = System.currentTimeMillis();
                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                String lastBookCacheTimeKey = "LAST_BOOK_CACHE_TIME_" + currentBook.getId();
                if (stateRepository.isExists(lastBookCacheTimeKey) && now - Long.valueOf(stateRepository.getValueById(lastBookCacheTimeKey)) <= Const._1_HOUR * 24L) {
                    Message msg = new Message();
                    msg.what = WHEN_DONE_FAIL;
                    whenDone.sendMessage(msg);
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                List<Book> books = NewsSearchFactory
                                        .pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .getBooks(Arrays.asList(currentBook.getId()));
                                // The timestamp is saved only after a non-empty result, so a
                                // failed or empty fetch is retried on the next visit. When the
                                // service returns no book, no message is sent at all.
                                if (!CollectionUtils.isEmpty(books)) {
                                    // The new book travels in the success message and replaces
                                    // the book field on the main thread. The
                                    // header and pager were already built from the previous
                                    // object, so only the OnUpdateChapterEvent posted by the
                                    // success message carries the refreshed chapters onward.
                                    Book remoteBook = books.get(0);
                                    new StateRepository(MyApplication.getAppContext().getApplicationContext())
                                            .save(new RealmState(lastBookCacheTimeKey, String.valueOf(now)));

                                    Message msg = new Message();
                                    msg.what = WHEN_DONE_SUCCESS;
                                    msg.obj = remoteBook;
                                    whenDone.sendMessage(msg);
                                }
                            } catch (Exception e) {
                                Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                                Message msg = new Message();
                                msg.what = WHEN_DONE_FAIL;
                                whenDone.sendMessage(msg);
                            }
                        }
                    }).start();
                }
            } else {
                Message msg = new Message();
                msg.what = WHEN_DONE_FAIL;
                whenDone.sendMessage(msg);
            }
        } catch (Exception e) {
            Message msg = new Message();
            msg.what = WHEN_DONE_FAIL;
            whenDone.sendMessage(msg);
        }
    }

    private void checkDocSachTitle() {
        // The lookup runs on a worker thread, and the label change is posted to the main looper. A
        // book recorded as being read gets a continue label: continue listening for audio,
        // continue reading otherwise. Other books get the same labels as in showResult. Exceptions
        // while setting the text are swallowed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ReadingBookRepository readingBookRepository = new ReadingBookRepository(MyApplication.getAppContext().getApplicationContext());
                // The reading store gets an entry when OnOpenBookEvent is handled below, which
                // openBook posts but openBookChapter does not.
                if (readingBookRepository.isExists(book.getId())) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (BookType.audio == book.getBookType()) {
                                    txtDocSach.setText((new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_continue_listening"));
                                } else if (BookType.comic == book.getBookType()) {
                                    txtDocSach.setText((new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_continue_reading"));
                                } else {
                                    txtDocSach.setText((new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_continue_reading"));
                                }
                            } catch (Exception e) {

                            }
                        }
                    }, 0);

                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (BookType.story_epub == book.getBookType()) {
                                    txtDocSach.setText((new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_read_story"));
                                } else if (BookType.audio == book.getBookType()) {
                                    txtDocSach.setText((new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_listen_audio"));
                                } else if (BookType.comic == book.getBookType()) {
                                    txtDocSach.setText((new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_read_comic"));
                                } else if (BookType.summary_epub == book.getBookType()) {
                                    txtDocSach.setText((new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_read_book"));
                                } else {
                                    txtDocSach.setText((new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_read_book"));
                                }
                            } catch (Exception e) {

                            }
                        }
                    }, 0);
                }
            }
        }).start();
    }

    /**
     * checkDownload is only ever reached through the favourite checks, so each branch here must
     * end by calling it, or the download button keeps its layout defaults. In the remote branch it
     * is reached even if the favourite lookup throws.
     */
    private void checkFavourite(Activity activity) {
        // The signed-in check asks FirebaseAuth for a current user.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            checkFavouriteRemote(activity);
        } else {
            checkFavouriteLocalAskLogin(activity);
        }
    }

    /**
     * Used when nobody is signed in. The icon is always the empty heart, and a tap sends the user
     * to sign in instead of saving anything.
     */
    private void checkFavouriteLocalAskLogin(Activity activity) {
        LinearLayout layoutBtnFavourite = (LinearLayout) activity.findViewById(R.id.layoutBtnFavourite);
        ImageButton btnFavourite = (ImageButton) activity.findViewById(R.id.btnFavourite);
        btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30);
        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(layoutBtnFavourite);
                askLogin(activity);
            }
        });

        // runOnUiThread runs the action at once when called from the main thread, as it is from
        // onCreate and onResume.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkDownload(activity);
            }
        });
    }

    /**
     * Shows a sign-in toast, then opens LoginActivity with an empty bundle. onResume runs
     * checkFavourite again afterwards, so a successful sign-in switches the screen to the remote
     * path.
     */
    private void askLogin(Activity activity) {
        try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
            Bundle bundle = new Bundle();
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
        }
    }

    /**
     * Favourite toggle backed by the local repository. The icon reflects whether a local record
     * exists, a tap removes or saves the record, and a save also posts OnAddFavouriteBookEvent.
     */
    private void checkFavouriteLocal(Activity activity) {
        LinearLayout layoutBtnFavourite = (LinearLayout) this.activity.findViewById(R.id.layoutBtnFavourite);
        ImageButton btnFavourite = (ImageButton) activity.findViewById(R.id.btnFavourite);
        // check in local database
        if (favouriteRepository.isExists(book.getId())) {
            btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_gray);
        } else {
            btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30);
        }

        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(layoutBtnFavourite);

                try {
                    // check in local database
                    if (favouriteRepository.isExists(book.getId())) {
                        favouriteRepository.delete(book.getId());
                        btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30);
                        BookDetailActivity.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkDownload(activity);
                            }
                        });
                    } else {
                        BookDetailActivity.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    StateRepository stateRepository = new StateRepository(MainActivity.mainActivityInstance);
                                    String timingFavouriteKey = "LAST_ADD_FAVOURITE_TIME_" + book.getId();
                                    // Stars are rate-limited per book. With
                                    // LAST_ADD_FAVOURITE_TIME_<id> saved less than Const.ONE_DAY
                                    // ago, the count is left alone, although the favourite itself
                                    // is still saved below.
                                    if (stateRepository.isExists(timingFavouriteKey) && System.currentTimeMillis() - Long.valueOf(stateRepository.getValueById(timingFavouriteKey)) < Const.ONE_DAY) {
                                            // DO NOTHING
                                    } else {
                                        stateRepository.save(new RealmState(timingFavouriteKey, String.valueOf(System.currentTimeMillis())));
                                        long beginCount = book.getStatistic().getFavoriteCount() == null ? 0 : book.getStatistic().getFavoriteCount();
                                        // addStar takes the book id, the current count and an
                                        // increment of 1, and it returns the new count. That count
                                        // replaces the statistic and the label.
                                        long endCount = newsSearchService.addStar(book.getId(), beginCount, 1);
                                        book.getStatistic().setFavoriteCount(endCount);
                                        txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount()));
    
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // The book gets one star in each of five ranking
                                                    // keys: the current day, week, month and year, and
                                                    // the lifetime key. All five run in one try, so a
                                                    // failure stops the ones after it.
                                                    newsSearchService.addStar("top_day_" + DateTimeUtils.currentDay(), book.getId(), 1);
                                                    newsSearchService.addStar("top_week_" + DateTimeUtils.currentWeek(), book.getId(), 1);
                                                    newsSearchService.addStar("top_month_" + DateTimeUtils.currentMonth(), book.getId(), 1);
                                                    newsSearchService.addStar("top_year_" + DateTimeUtils.currentYear(), book.getId(), 1);
                                                    newsSearchService.addStar("top_lifetime", book.getId(), 1);
                                                } catch (Exception e) {
                                                    Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                                                }
                                            }
                                        }).start();
                                    }
                                } catch (Exception e) {
                                    Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                        });
    
                        RealmFavouriteBook realmFavouriteBook = new RealmFavouriteBook();
                        realmFavouriteBook.setId(book.getId());
                        realmFavouriteBook.setTime(System.currentTimeMillis());
    
                        favouriteRepository.save(realmFavouriteBook);
                        btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_gray);
                        BookDetailActivity.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkDownload(activity);
                            }
                        });
                        EventBusUtils.post(new OnAddFavouriteBookEvent(book.getId()));
                    }
                } catch (Exception e) {
                    Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Used when signed in. The button is made unclickable until the worker has asked the service
     * for this user's favourite record. If the lookup fails, favouriteId keeps its earlier value,
     * which is null on first use, so the icon shows not-favourite and a tap adds a record.
     */
    private void checkFavouriteRemote(Activity activity) {
        LinearLayout layoutBtnFavourite = (LinearLayout) this.activity.findViewById(R.id.layoutBtnFavourite);
        ImageButton btnFavourite = (ImageButton) activity.findViewById(R.id.btnFavourite);
        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

        btnFavourite.setClickable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String uid = FirebaseAuth.getInstance().getUid();
                    favouriteId = newsSearchService.isFavouriteBook(book.getId(), uid);

                } catch (Exception e) {
                    Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // The icon and the download button are redrawn on the UI thread whether or not
                    // the lookup succeeded.
                    BookDetailActivity.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (StringUtils.isNotBlank(favouriteId)) {
                                btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_gray);
                            } else {
                                btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30);
                            }
                            checkDownload(activity);
                        }
                    });
                    btnFavourite.setClickable(true);
                }
            }
        }).start();

        // Clicks are blocked until the worker below finishes. A known favouriteId deletes that
        // record; otherwise a new record is added.
        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(layoutBtnFavourite);

                try {
                    btnFavourite.setClickable(false);
                    if (StringUtils.isNotBlank(favouriteId)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Deletes by record id, then clears favouriteId so the next
                                    // tap adds a record again. The events and the toast follow
                                    // only when the delete succeeds.
                                    newsSearchService.deleteFavouriteBook(favouriteId);
                                    favouriteId = null;
                                    EventBusUtils.post(new OnDeleteBookFavouriteEvent(book.getId()));
                                    EventBusUtils.post(new OnShowToastEvent("title_book_favourite_deleted", CuteToast.DELETE));
                                    BookDetailActivity.this.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_30);
                                            checkDownload(activity);
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                                } finally {
                                    btnFavourite.setClickable(true);
                                }
                            }
                        }).start();
                    } else {
                        BookDetailActivity.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    StateRepository stateRepository = new StateRepository(MainActivity.mainActivityInstance);
                                    String timingFavouriteKey = "LAST_ADD_FAVOURITE_TIME_" + book.getId();
                                    // Same daily limit as the local path, keyed by
                                    // LAST_ADD_FAVOURITE_TIME_<id>. The timestamp is saved before
                                    // the remote increment runs, so a failed increment still
                                    // counts toward the day.
                                    if (stateRepository.isExists(timingFavouriteKey) && System.currentTimeMillis() - Long.valueOf(stateRepository.getValueById(timingFavouriteKey)) < Const.ONE_DAY) {
                                        // DO NOTHING
                                    } else {
                                        stateRepository.save(new RealmState(timingFavouriteKey, String.valueOf(System.currentTimeMillis())));
                                        long beginCount = book.getStatistic().getFavoriteCount() == null ? 0 : book.getStatistic().getFavoriteCount();
                                        // The begin count is read on the UI thread. The network
                                        // increment runs on its own thread, and the label update
                                        // is posted back to the main looper.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    long endCount = newsSearchService.addStar(book.getId(), beginCount, 1);
                                                    book.getStatistic().setFavoriteCount(endCount);
                                                    new Handler(Looper.getMainLooper()).post(() -> {
                                                        txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount()));
                                                    });
                                                } catch (Exception e) {
                                                    Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                                                }
                                            }
                                        }).start();

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    newsSearchService.addStar("top_day_" + DateTimeUtils.currentDay(), book.getId(), 1);
                                                    newsSearchService.addStar("top_week_" + DateTimeUtils.currentWeek(), book.getId(), 1);
                                                    newsSearchService.addStar("top_month_" + DateTimeUtils.currentMonth(), book.getId(), 1);
                                                    newsSearchService.addStar("top_year_" + DateTimeUtils.currentYear(), book.getId(), 1);
                                                    newsSearchService.addStar("top_lifetime", book.getId(), 1);
                                                } catch (Exception e) {
                                                    Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                                                }
                                            }
                                        }).start();
                                    }
                                } catch (Exception e) {
                                    Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                        });

                        // The record is built on a worker thread, separate from the star threads,
                        // so the star counts change even if saving the record fails.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UserFavouriteBook userFavouriteBook = new UserFavouriteBook();
                                    // A random UUID as the record id. Keywords and exact keywords
                                    // come from Normalizer applied to the book name and author
                                    // name joined by a space.
                                    userFavouriteBook.setId(UUID.randomUUID().toString());
                                    userFavouriteBook.setBookId(book.getId());
                                    String authorName = book.getAuthor().getName();
                                    userFavouriteBook.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(book.getName() + " " + authorName)));
                                    userFavouriteBook.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(book.getName() + " " + authorName)));
                                    userFavouriteBook.setUser(UserService.getInstance().getCurrentUser());
                                    userFavouriteBook.setTime(System.currentTimeMillis());

                                    Map<String, Object> extras = new HashMap<>();
                                    // Extras hold the book type name, language, status, author
                                    // name, and a reading status of UNREAD for the new record.
                                    extras.put("BOOK_TYPE", book.getBookType().name());
                                    extras.put("LANG", book.getLang());
                                    extras.put("STATUS", book.getStatus());
                                    extras.put("AUTHOR_NAME", authorName);
                                    extras.put("READING_STATUS", ReadingStatus.UNREAD.name());
                                    userFavouriteBook.setExtras(extras);

                                    // The returned id becomes favouriteId, so the next tap deletes
                                    // this record. A null author makes the lines above throw,
                                    // nothing is saved, and the button is still re-enabled in
                                    // finally.
                                    favouriteId = newsSearchService.addFavouriteBook(userFavouriteBook);

                                    BookDetailActivity.this.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_gray);
                                            checkDownload(activity);
                                        }
                                    });
                                    // This class handles the event below by offering to add the
                                    // book to a collection.
                                    EventBusUtils.post(new OnAddFavouriteBookEvent(book.getId()));
                                    EventBusUtils.post(new OnShowToastEvent("title_book_favourite_added", CuteToast.SAVE));
                                } catch (Exception e) {
                                    Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                                } finally {
                                    btnFavourite.setClickable(true);
                                }
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Shows or hides the download button and attaches its click handler. It runs at the end of
     * each favourite check and after download changes.
     */
    private void checkDownload(Activity activity) {
        try {
            DownloadedBookRepository downloadedBookRepository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
            LinearLayout layoutBtnDownload = (LinearLayout) this.activity.findViewById(R.id.layoutBtnDownload);
            ImageView btnDownload = (ImageView) activity.findViewById(R.id.btnDownload);
            boolean enableExportBookDevModeCheck = ConfigCacheService.getSettingEnableExportBookCheckDevMode();
            // Example: with the dev-mode export check enabled in settings and developer options
            // on, the button is hidden. With the setting off, developer options make no
            // difference.
            if (enableExportBookDevModeCheck && DeviceUtils.isDevelopmentSettingsEnabled(activity)) {
                enableExportBookDevModeCheck =  true;
            } else {
                enableExportBookDevModeCheck =  false;
            }
            // The button shows only when all four conditions hold: the type supports download, the
            // remote config enables that type, the user is not blocked, and the dev-mode check
            // above did not trip.
            if (BookType.supportDownload(book.getBookType()) && isEnableDownloadConfig(book.getBookType()) && !UserService.getInstance().isBlockedUser() && !enableExportBookDevModeCheck) {
                layoutBtnDownload.setVisibility(View.VISIBLE);
                layoutBtnDownload.setClickable(true);
                layoutBtnDownload.setEnabled(true);
                // check in local database
                if (downloadedBookRepository.isExists(book.getId())) {
                    // downloadedId is set only here and cleared only by the deleted-file event, so
                    // a stored download keeps the button in its downloaded mode.
                    btnDownload.setImageResource(R.drawable.ic_baseline_downloaded_26);
                    downloadedId = book.getId();
                } else {
                    btnDownload.setImageResource(R.drawable.ic_baseline_download_26);
                }
            } else {
                layoutBtnDownload.setVisibility(View.GONE);
                layoutBtnDownload.setClickable(false);
                layoutBtnDownload.setEnabled(false);
            }
            // The listener is attached in both branches. A hidden, disabled layout does not
            // deliver clicks.
            layoutBtnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        AlphaAnimationUtils.start(layoutBtnDownload);

                        // With no downloaded id, the current download record decides the action. A
                        // pending, downloading or downloaded record reopens the progress dialog
                        // through OnDownloadingFileReadyEvent. Any other status deletes the record
                        // and starts nothing, so a second tap finds no record and posts
                        // OnNewDownloadingFileEvent.
                        if (StringUtils.isBlank(downloadedId)) {
                            DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                            RealmDownloadingFile currentDownloadingFile = downloadingFileRepository.getCurrentByBookId(book.getId());
                            if (currentDownloadingFile != null) {
                                if (DownloadStatus.pending.name().equals(currentDownloadingFile.getStatus())
                                        || DownloadStatus.downloading.name().equals(currentDownloadingFile.getStatus())
                                        || DownloadStatus.downloaded.name().equals(currentDownloadingFile.getStatus())
                                        ) {
                                    EventBusUtils.post(new OnDownloadingFileReadyEvent(DownloadingFile.fromRealm(currentDownloadingFile)));
                                } else {
                                    downloadingFileRepository.delete(currentDownloadingFile.getId());
                                }
                            } else {
                                EventBusUtils.post(new OnNewDownloadingFileEvent(book, book.getBookFile()));
                            }
                        } else {
                            // For a stored download, status DOWNLOADED opens the downloaded-book
                            // dialog, DOWNLOADING shows a toast, and any other status does
                            // nothing.
                            Optional<RealmDownloadedBook> realmDownloadedBookOptional = downloadedBookRepository.getById(book.getId());
                            if (realmDownloadedBookOptional.isPresent()) {
                                RealmDownloadedBook realmDownloadedBook = realmDownloadedBookOptional.get();
                                if ("DOWNLOADED".equals(realmDownloadedBook.getStatus())) {
                                    BookDownloadedBottomDialog bookDownloadedBottomDialog = new BookDownloadedBottomDialog(activity, book);
                                    bookDownloadedBottomDialog.setCancelable(true);
                                    bookDownloadedBottomDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "bookDownloadedBottomDialog");
                                } else if ("DOWNLOADING".equals(realmDownloadedBook.getStatus())) {
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_downloading", CuteToast.INFO));
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }

    private boolean isEnableDownloadConfig(BookType bookType) {
        boolean enableDownloadConfig = false;
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                return false;
            }
            if (!ConfigCacheService.hasSettingKey("SETTING_ENABLE_BOOK_DOWNLOADED")) {
                return false;
            }
            List<DownloadConfigItem> downloadConfig = JsonUtils.jsonToObject(JsonUtils.objectToJson(ConfigCacheService.getSettingValue("SETTING_ENABLE_BOOK_DOWNLOADED")), new TypeToken<List<DownloadConfigItem>>() {});
            for (DownloadConfigItem item : downloadConfig) {
                if (item.getType().equals(bookType) && item.isEnable()) {
                    enableDownloadConfig = true;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return enableDownloadConfig;
    }

    /**
     * True when the book's source equals BookSource.sachhoc's name, or when any supplement
     * category has a parent id listed in StudyEnglishActivity.ALL_CATEGORIES. A failure, such as
     * null categories, gives false.
     */
    private boolean isEnglishBook() {
        boolean isEnglishBook = false;
        try {
            if (BookSource.sachhoc.name().equals(book.getSource())) {
                isEnglishBook = true;
            } else {
                isEnglishBook = book.getSupplementCategories().stream().anyMatch(category -> StudyEnglishActivity.ALL_CATEGORIES.contains(category.getParentId()));
            }
        } catch (Exception e) {
        }
        return isEnglishBook;
    }

    private void checkShareChooser() {
        // Books matching isEnglishBook open ShareBottomDialog, whose dismissal then runs doShare
        // through onShareDialogDissmiss. Other books share directly.
        if (isEnglishBook()) {
            checkShareSachhoc();
        } else {
            checkShare();
        }
    }

    private void checkShareSachhoc() {
        layoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);

                try {
                    ShareBottomDialog shareBottomDialog = new ShareBottomDialog(activity, book);
                    shareBottomDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "shareBottomDialog");
                } catch (Exception e) {
                    Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    private void checkShare() {
        layoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                doShare();
            }
        });
    }

    /**
     * Shows a non-cancelable spinner and builds the share text on a worker thread. The chooser is
     * started from that thread, and the spinner is dismissed in finally. The outer catch covers
     * only failures while creating or showing the dialog.
     */
    private void doShare() {
        try {
            progressDialog = new MySpotsDialog(activity, R.style.CustomWaiting);
            progressDialog.setCancelable(false);
            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String linksUri = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("cloudflare_links_uri");
                        // Example: with a links URI of "L" and book id "42", the URL is
                        // "L/books/42".
                        String shareUrl = linksUri + "/" + PathEnum.books.name() + "/" + book.getId();
                        String appName = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name");
                        String appDescription = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name_description");
                        String bookName = book.getName();
                        String bookDescription = HtmlUtils.htmlToText(book.getDescription());
                        // Long descriptions are cut after 200 characters with "..." appended; for
                        // example, 250 characters become the first 200 plus the three dots.
                        if (bookDescription.length() > 200) {
                            bookDescription = bookDescription.substring(0, 200) + "...";
                        }

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, bookName);
                        // The body has five parts separated by blank lines: book name,
                        // description, app name, app description and share URL.
                        intent.putExtra(Intent.EXTRA_TEXT, bookName + "\n\n" + bookDescription + "\n\n" + appName + "\n\n" + appDescription + "\n\n" + shareUrl);
                        try {
                            startActivity(Intent.createChooser(intent, "Share"));
                        } catch (ActivityNotFoundException e) {
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
                        }
                    } catch (Exception e) {
                        Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
        }
    }

    private void checkGuide() {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            layoutGuide.setVisibility(View.GONE);
        } else {
            layoutGuide.setVisibility(View.VISIBLE);
        }
        layoutGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, BookReaderGuideActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
            }
        });
    }

    /**
     * Width is 32% of the screen minus 10 on phones. On tablets it is 12.5% in landscape or 22% in
     * portrait, minus 10. Height keeps a 14.5 by 20.5 ratio. Example: a 1080-wide phone gives 345
     * - 10 = 335 wide and 335 * 20.5 / 14.5 = 473 high after truncation. The image container gets
     * 20 more, 355.
     */
    private UIItemSize resize() {
        double screenWidth = UIUtils.getScreenWidth(this);

        int w = (int) (screenWidth * 3.2 / 10) - 10;
        if (UIUtils.isTablet(activity)) {
            w = (int) (screenWidth * (UIUtils.isLandscape(activity) ? 1.25 : 2.2) / 10) - 10;
        }
        int h = (int) (w * 20.5 / 14.5);

        imgCover.getLayoutParams().width = w;
        imgCover.getLayoutParams().height = h;
        imgCover.requestLayout();

        cardViewImage.getLayoutParams().width = w;
        cardViewImage.getLayoutParams().height = h;
        cardViewImage.requestLayout();

        layoutImageInner.getLayoutParams().width = w + 20;
        layoutImageInner.requestLayout();

        return new UIItemSize(w, h);
    }

    /**
     * The info block is 10/6 of the cover height on phones and 10/7 on tablets. Example: a cover
     * 473 high gives 4730 / 6 = 788. A local variable shadows the layoutInfo field.
     */
    private void resizeLayout(UIItemSize uiItemSize) {
        try {
            LinearLayout layoutInfo = (LinearLayout) findViewById(R.id.layoutInfo);
            if (UIUtils.isTablet(activity)) {
                layoutInfo.getLayoutParams().height = uiItemSize.getHeight() * 10 / 7;
            } else {
                layoutInfo.getLayoutParams().height = uiItemSize.getHeight() * 10 / 6;
            }
            resizeTopLayout();
            resizeBottomLayout();
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Sets the horizontal weights of the image and title columns from integer resources. Tablets
     * in landscape use their own pair of values.
     */
    private void resizeTopLayout() {
        try {
            LinearLayout layoutImage = (LinearLayout) findViewById(R.id.layoutImage);
            LinearLayout layoutTitle = (LinearLayout) findViewById(R.id.layoutTitle);
            if (UIUtils.isTablet(activity)) {
                if (UIUtils.isLandscape(activity)) {
                    layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(activity.getResources().getInteger(R.integer.book_detail_layout_info_image_weight_tablet_landscape)));
                    layoutTitle.setLayoutParams(UIUtils.createWeightHorizontalLayout(activity.getResources().getInteger(R.integer.book_detail_layout_info_name_weight_tablet_landscape)));
                } else {
                    layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(activity.getResources().getInteger(R.integer.book_detail_layout_info_image_weight)));
                    layoutTitle.setLayoutParams(UIUtils.createWeightHorizontalLayout(activity.getResources().getInteger(R.integer.book_detail_layout_info_name_weight)));
                }
            } else {
                layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(activity.getResources().getInteger(R.integer.book_detail_layout_info_image_weight)));
                layoutTitle.setLayoutParams(UIUtils.createWeightHorizontalLayout(activity.getResources().getInteger(R.integer.book_detail_layout_info_name_weight)));
            }
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Caps the bottom action row at 1280 pixels on each layout pass. The inequality check keeps it
     * from requesting layout again once the width is set. Example: a measured 1600 is set to 1280,
     * and the next pass sees 1280 and stops.
     */
    private void resizeBottomLayout() {
        try {
            LinearLayout layoutBottomAction = (LinearLayout) findViewById(R.id.layoutBottomAction);
            layoutBottomAction.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        int w = layoutBottomAction.getWidth();
                        if (w > 1280) {
                            w = 1280;
                        }
                        if (layoutBottomAction.getLayoutParams().width != w) {
                        layoutBottomAction.getLayoutParams().width = w;
                        layoutBottomAction.requestLayout();
                        }
                    } catch (Exception e) {
                        Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Calls BookHelper.closeBook, re-runs the favourite check (which picks up a sign-in made in
     * LoginActivity), calls checkInternet(false), reloads the downloaded copy and refreshes the
     * read label. On first start the favourite check here runs after init has already run it once.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            completeClosedBook();
            checkFavourite(activity);
            checkInternet(false);
            Optional<Book> bookOptional = checkOffline(book.getId());
            if (bookOptional.isPresent()) {
                book = bookOptional.get();
            }
            checkDocSachTitle();
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the dialogs that AppDialog tracks, so none stay attached to the destroyed
        // activity.
        AppDialog.dismissAll();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Comics pass a null extension to FileExt.from, since their files belong to chapters. Other
     * types use the book file's extension. Failures, such as a missing book file, are logged.
     */
    private void completeClosedBook() {
        try {
            if (BookType.comic == book.getBookType()) {
                BookHelper bookHelper = new BookHelper(FileExt.from(null, book.getBookType()));
                bookHelper.closeBook(this.activity, this.book);
            } else {
                BookHelper bookHelper = new BookHelper(FileExt.from(book.getBookFile().getExt(), book.getBookType()));
                bookHelper.closeBook(this.activity, this.book);
            }
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the width unchanged when book-detail ads are enabled and the user is not subscribed,
     * and 45% of it otherwise; for example, 1000 becomes 450.
     */
    private float resizeActionViewAdaptiveAds(float width) {
        boolean enableAdaptiveBannerAds = false;
        if (ConfigCacheService.hasSettingKey("SETTING_ENABLE_ADS_BOOK_DETAIL")) {
            enableAdaptiveBannerAds = (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_ADS_BOOK_DETAIL");
        }
        if (!SubscriptionPlanService.hasRegistered() && enableAdaptiveBannerAds) {
            return width;
        }
        return width * 1.0f * 45 / 100;
    }

    /**
     * Same subscription and ad gate as the read button. The chapter, when present, goes into the
     * extras as CHAPTER JSON and into the ad events, so the done handler opens that chapter. A
     * null chapter leaves CHAPTER out, and the whole book opens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenChapterEvent event) {
        try {
            Map<String, String> extras = new HashMap<>();
            extras.put("BOOK_ID", this.book.getId());
            if (event.getChapter() != null) {
                extras.put("CHAPTER", JsonUtils.objectToJson(event.getChapter()));
            }
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras));
            } else {
                // OPEN BOOK
                if (SubscriptionPlanService.hasRegistered()) {
                    EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras));
                } else {
                    FullscreenAdsEnum fsAds = FullscreenAdsUtils.random();
                    if (FullscreenAdsEnum.none.equals(fsAds)) {
                        EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras));
                    } else if (FullscreenAdsEnum.reward.equals(fsAds) || FullscreenAdsEnum.reward_interstitial.equals(fsAds)) {
                        EventBusUtils.post(new OnAskShowRewardAdsEvent(activity, fsAds, book.getId(), event.getChapter()));
                    } else if (FullscreenAdsEnum.interstitial.equals(fsAds)) {
                        EventBusUtils.post(OnShowInterstitialAdsEvent.from(book.getId(), event.getChapter()));
                    }
                }
            }
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }
    /**
     * Records the book as being read. checkDocSachTitle reads this record to switch the read
     * button to a continue label.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenBookEvent event) {
        try {
            ReadingBookRepository readingBookRepository = new ReadingBookRepository(MyApplication.getAppContext().getApplicationContext());
            RealmReadingBook realmReadingBook = new RealmReadingBook();
            realmReadingBook.setId(event.getBookId());
            readingBookRepository.save(realmReadingBook);
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * A Timer runs the check after 100 ms on its own thread. The collection dialog is offered only
     * when the user's newest-collection query returns at least one row, that is, when the user has
     * a collection. Errors, including a missing sign-in, are logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddFavouriteBookEvent event) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Declare a one-shot timer
        Timer runTime = new Timer();

        // Assign callback to run in 100ms
        runTime.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (UserService.getInstance() != null) {
                        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        if (!CollectionUtils.isEmpty(newsSearchService.searchUserCollectionNewest(null, FirebaseAuth.getInstance().getUid(), null, 1, 1, null).getRows())) {
                            AddCollectionDialog addCollectionDialog = new AddCollectionDialog(activity, book);
                            addCollectionDialog.setCancelable(true);
                            addCollectionDialog.show(fragmentManager, "addBookCollectionDialog");
                        }
                    }
                } catch (Exception e) {
                    Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                }
            }
        }, 100);
    }

    /**
     * Runs on a worker thread. It loads the collection by id, creates the book set if it is null,
     * adds an entry with the book id and the current time, and writes the whole collection back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddBookToCollectionEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        List<UserCollection> remoteCollections = newsSearchService.getCollections(Arrays.asList(event.getCollectionId()));

                        if (!CollectionUtils.isEmpty(remoteCollections)) {
                            UserCollection remoteCollection = remoteCollections.get(0);
                            UserCollectionBook collectionBook = new UserCollectionBook();
                            collectionBook.setId(event.getBookId());
                            collectionBook.setTime(System.currentTimeMillis());
                            if (remoteCollection.getCollectionBooks() == null) {
                                remoteCollection.setCollectionBooks(new HashSet<>());
                            }
                            remoteCollection.getCollectionBooks().add(collectionBook);
                            // The cover is appended only when a covers list exists and holds fewer
                            // than four; for example, three covers become four, while four stay as
                            // they are.
                            if (remoteCollection.getCovers() != null && remoteCollection.getCovers().size() < 4) {
                                remoteCollection.getCovers().add(event.getCoverUrl());
                            }
                            newsSearchService.addUserCollection(remoteCollection);
                        }
                    } catch (Exception e) {
                        Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Removes an entry built with only the book id, so the match depends on how UserCollectionBook
     * defines equality. The cover URL is removed when it is present, and the collection is written
     * back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBookToCollectionEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        List<UserCollection> remoteCollections = newsSearchService.getCollections(Arrays.asList(event.getCollectionId()));

                        if (!CollectionUtils.isEmpty(remoteCollections)) {
                            UserCollection remoteCollection = remoteCollections.get(0);
                            UserCollectionBook collectionBook = new UserCollectionBook();
                            collectionBook.setId(event.getBookId());
                            if (remoteCollection.getCollectionBooks() == null) {
                                remoteCollection.setCollectionBooks(new HashSet<>());
                            }
                            remoteCollection.getCollectionBooks().remove(collectionBook);
                            if (!CollectionUtils.isEmpty(remoteCollection.getCovers()) && remoteCollection.getCovers().stream().anyMatch(cover -> cover.equals(event.getCoverUrl()))) {
                                remoteCollection.getCovers().remove(event.getCoverUrl());
                            }
                            newsSearchService.addUserCollection(remoteCollection);
                        }
                    } catch (Exception e) {
                        Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Dismisses the reward progress dialog first. Extras carrying NONE_OPEN_BOOK or QUOTE open
     * nothing. Otherwise CHAPTER chooses between opening a chapter and opening the whole book.
     * MapUtils.getString returns null for a null map, so missing extras open the whole book.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnShowRewardAdsDoneEvent event) {
        RewardAdsProgressDialogUtils.dismiss();
        if (MapUtils.getString(event.getExtras(), "NONE_OPEN_BOOK") != null || MapUtils.getString(event.getExtras(), "QUOTE") != null) {
            // NOTHING
        } else {
            if (MapUtils.getString(event.getExtras(), "CHAPTER") != null) {
                openBookChapter(event);
            } else {
                openBook(event);
            }
        }
    }

    /**
     * Shows a non-cancelable spinner, arms a five-minute timeout, bumps the view count, and opens
     * the file on a worker thread. It then posts OnOpenBookEvent and OnUpdateLastReadBookDataEvent
     * right away, before the file is ready, so the reading record is saved even when opening
     * fails.
     */
    private void openBook(OnShowRewardAdsDoneEvent event) {
        try {
            progressDialog = new MySpotsDialog(activity, R.style.Custom);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // INIT TIMEOUT HANDLER
            new Handler().postDelayed(new Runnable() {
                // The timeout is not cancelled on success. It acts only if progressDialog, read
                // when it fires, is still showing; a dismissed dialog makes it do nothing.
                @Override
                public void run() {
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppDialog.showDialog(activity, "title_open_book_timeout");
                                }
                            });
                            EventBusUtils.post(new OnRestartR23ServerEvent());
                        }
                    } catch (Exception e) {
                        Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }, OPEN_BOOK_TIMEOUT_MILLIS);

            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The begin count is read on the UI thread, and addView runs on a further
                    // worker. The returned count is stored in the statistic that matches
                    // fromChartScreen and shown through the main looper. A null count starts from
                    // 0.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                long beginCount = 0;
                                if (fromChartScreen) {
                                    beginCount = book.getPrimaryStatistic().getDownloadCount() == null ? 0 : book.getPrimaryStatistic().getDownloadCount();
                                } else {
                                    beginCount = book.getStatistic().getDownloadCount() == null ? 0 : book.getStatistic().getDownloadCount();
                                }
                                long finalbeginCount = beginCount;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            long endCount = newsSearchService.addView(book.getId(), finalbeginCount, 1);
                                            if (fromChartScreen) {
                                                book.getPrimaryStatistic().setDownloadCount(endCount);
                                            } else {
                                                book.getStatistic().setDownloadCount(endCount);
                                            }
                                            new Handler(Looper.getMainLooper()).post(() -> {
                                                txtDownload.setText(NumberUtils.formatViewCount(endCount));
                                            });
                                        } catch (Exception e) {
                                            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                                        }
                                    }
                                }).start();
                            } catch (Exception e) {
                                Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });
                }
            }).start();

            // Built on the main thread, so results from BookHelper arrive there. Any what other
            // than WHEN_DONE_SUCCESS dismisses the spinner and shows the error dialog. A book that
            // is not offline also reports OnOpenBookFailedEvent with msg.obj as a String error
            // title id.
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        progressDialog.dismiss();
                        if (msg.what != WHEN_DONE_SUCCESS) {
                            if (!book.isOffline()) {
                                String errorTitleId = (String) msg.obj;
                                EventBusUtils.post(new OnOpenBookFailedEvent(book.getId(), errorTitleId));
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppDialog.showDialog(activity, "title_open_book_error");
                                }
                            });
                        }
                        // helper needs a restart
                        if (msg.what == 2) {
                            // Only a what of 2 asks for the helper restart, in addition to the
                            // failure handling above.
                            EventBusUtils.post(new OnRestartR23HelperEvent());
                        }
                    } catch (Exception e) {
                        Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                    }

                    return false;
                }
            });

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        // Marks the book with a HAS_READING<id> state entry set to "true" before
                        // opening.
                        stateRepository.save(new RealmState("HAS_READING" + book.getId(), Boolean.TRUE.toString()));
                        if (BookType.comic == book.getBookType()) {
                            List<Chapter> allChapters = new ArrayList<>(book.getChapters());
                            // Comics open by chapter: chapters are sorted by weight, lowest first.
                            // For example, weights 3, 1 and 2 pick the chapter with weight 1 as
                            // the default. An empty chapter list throws on get(0), and the handler
                            // receives failedMessage(2).
                            Collections.sort(allChapters, new Comparator<Chapter>() {
                                @Override
                                public int compare(Chapter chapter1, Chapter chapter2) {
                                    return chapter1.getWeight().compareTo(chapter2.getWeight());
                                }
                            });
                            Chapter openChapter = allChapters.get(0);
                            File chapterFile = openChapter.getChapterFile();
                            String lastReadChapterIdKey = "LAST_READ_CHAPTER_" + book.getId();
                            // A saved LAST_READ_CHAPTER_<id> that matches a chapter id overrides
                            // the default. With no saved entry, the default chapter's id is
                            // stored. A saved id that matches nothing keeps the default without
                            // overwriting the entry.
                            if (stateRepository.isExists(lastReadChapterIdKey)) {
                                String lastReadChapterId = stateRepository.getValueById(lastReadChapterIdKey);
                                Optional<Chapter> openOptionalChapter = allChapters.stream().filter(a -> a.getId().equals(lastReadChapterId)).findFirst();
                                if (openOptionalChapter.isPresent()) {
                                    openChapter = openOptionalChapter.get();
                                    chapterFile = openChapter.getChapterFile();
                                }
                            } else {
                                stateRepository.save(new RealmState(lastReadChapterIdKey, openChapter.getId()));
                            }
                            boolean enableBookVerifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();
                            // Comic chapter files are fetched through FileCacheUtils.downloadBook
                            // here without a local-file check. The hash is passed only when book
                            // hash verification is enabled in settings; otherwise null is passed.
                            String filePath = FileCacheUtils
                                                    .downloadBook(getApplicationContext()
                                                            , chapterFile.getUrl()
                                                            , chapterFile.getId()
                                                            , chapterFile.getExt()
                                                            , enableBookVerifyHash ? chapterFile.getHash() : null
                                                            , chapterFile.getTime());
                            BookHelper bookHelper = new BookHelper(FileExt.from(chapterFile.getExt(), book.getBookType()));
                            bookHelper.openFile(activity, book, null, null, null, filePath, chapterFile.getNumId(), handler);
                        } else {
                            File bookFile = book.getBookFile();
                            String filePath = null;
                            // A local file is used only when the book is flagged offline and has a
                            // non-blank local path. Otherwise the file comes from FileCacheUtils,
                            // with the same hash rule as above.
                            if (book.isOffline() && StringUtils.isNotBlank(bookFile.getLocalFile())) {
                                filePath = bookFile.getLocalFile();
                            }
                            if (StringUtils.isBlank(filePath)) {
                                boolean enableBookVerifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();
                                filePath = FileCacheUtils
                                        .downloadBook(getApplicationContext()
                                                , bookFile.getUrl()
                                                , bookFile.getId()
                                                , bookFile.getExt()
                                                , enableBookVerifyHash ? bookFile.getHash() : null
                                                , bookFile.getTime());
                            }
                            BookHelper bookHelper = new BookHelper(FileExt.from(bookFile.getExt(), book.getBookType()));
                            // BookHelper is chosen by extension and type, and it reports through
                            // the handler built above.
                            bookHelper.openFile(activity, book, null, null, null, filePath, bookFile.getNumId(), handler);
                        }
                    } catch (Exception e) {
                        Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                        // A failure here, in download or open, reaches the handler as
                        // failedMessage(2).
                        handler.sendMessage(MessageUtils.failedMessage(2));
                    }
                }
            }).start();
            EventBusUtils.post(new OnOpenBookEvent(book.getId()));
            EventBusUtils.post(new OnUpdateLastReadBookDataEvent(book));
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Like openBook, but for the chapter carried as CHAPTER JSON. The view count is bumped
     * directly on a worker thread, and neither OnOpenBookEvent nor LAST_READ_CHAPTER is written.
     * Comics open the given chapter's file, using its local copy when the chapter is offline.
     * Other types open the book file at the chapter's href, name and start time.
     */
    private void openBookChapter(OnShowRewardAdsDoneEvent event) {
        try {
            if (MapUtils.getString(event.getExtras(), "CHAPTER") != null) {
                Chapter chapter = JsonUtils.jsonToObject(MapUtils.getString(event.getExtras(), "CHAPTER"), new TypeToken<Chapter>() {});
                progressDialog = new MySpotsDialog(activity, R.style.Custom);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // INIT TIMEOUT HANDLER
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppDialog.showDialog(activity, "title_open_book_timeout");
                                    }
                                });
                                EventBusUtils.post(new OnRestartR23ServerEvent());
                            }
                        } catch (Exception e) {
                            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }, OPEN_BOOK_TIMEOUT_MILLIS);

                INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            long beginCount = 0;
                            if (fromChartScreen) {
                                beginCount = book.getPrimaryStatistic().getDownloadCount() == null ? 0 : book.getPrimaryStatistic().getDownloadCount();
                            } else {
                                beginCount = book.getStatistic().getDownloadCount() == null ? 0 : book.getStatistic().getDownloadCount();
                            }

                            long endCount = newsSearchService.addView(book.getId(), beginCount, 1);
                            if (fromChartScreen) {
                                book.getPrimaryStatistic().setDownloadCount(endCount);
                            } else {
                                book.getStatistic().setDownloadCount(endCount);
                            }
                            new Handler(Looper.getMainLooper()).post(() -> {
                                txtDownload.setText(NumberUtils.formatViewCount(endCount));
                            });
                        } catch (Exception e) {
                            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();

                Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            progressDialog.dismiss();
                            if (msg.what != WHEN_DONE_SUCCESS) {
                                if (!book.isOffline()) {
                                    String errorTitleId = (String) msg.obj;
                                    EventBusUtils.post(new OnOpenBookFailedEvent(book.getId(), errorTitleId));
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppDialog.showDialog(activity, "title_open_book_error");
                                    }
                                });

                            }
                            // helper needs a restart
                            if (msg.what == 2) {
                                EventBusUtils.post(new OnRestartR23HelperEvent());
                            }
                        } catch (Exception e) {
                            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                        }
                        return false;
                    }
                });
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                            stateRepository.save(new RealmState("HAS_READING" + book.getId(), Boolean.TRUE.toString()));
                            if (BookType.comic == book.getBookType()) {
                                File chapterFile = chapter.getChapterFile();
                                String filePath = null;
                                if (chapter.isOffline() && StringUtils.isNotBlank(chapterFile.getLocalFile())) {
                                    filePath = chapterFile.getLocalFile();
                                }
                                if (StringUtils.isBlank(filePath)) {
                                    boolean enableBookVerifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();
                                    filePath = FileCacheUtils
                                            .downloadBook(getApplicationContext()
                                                    , chapterFile.getUrl()
                                                    , chapterFile.getId()
                                                    , chapterFile.getExt()
                                                    , enableBookVerifyHash ? chapterFile.getHash() : null
                                                    , chapterFile.getTime());
                                }
                                BookHelper bookHelper = new BookHelper(FileExt.from(chapterFile.getExt(), book.getBookType()));
                                bookHelper.openFile(activity, book, null, chapter.getName(), chapter.getStartTime(), filePath, chapterFile.getNumId(), handler);
                            } else {
                                File bookFile = book.getBookFile();
                                String filePath = null;
                                if (book.isOffline() && StringUtils.isNotBlank(bookFile.getLocalFile())) {
                                    filePath = bookFile.getLocalFile();
                                }
                                if (StringUtils.isBlank(filePath)) {
                                    boolean enableBookVerifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();
                                    filePath = FileCacheUtils
                                            .downloadBook(getApplicationContext()
                                                    , bookFile.getUrl()
                                                    , bookFile.getId()
                                                    , bookFile.getExt()
                                                    , enableBookVerifyHash ? bookFile.getHash() : null
                                                    , bookFile.getTime());
                                }
                                BookHelper bookHelper = new BookHelper(FileExt.from(bookFile.getExt(), book.getBookType()));
                                bookHelper.openFile(activity, book, chapter.getHref(), chapter.getName(), chapter.getStartTime(), filePath, bookFile.getNumId(), handler);
                            }
                        } catch (Exception e) {
                            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                            handler.sendMessage(MessageUtils.failedMessage(2));
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns not-large with size 0 unless SETTING_CHECK_LARGE_BOOK_FILE_SIZE is true. A missing
     * threshold key leaves Double.MAX_VALUE, so no file counts as large. A file with no hash or no
     * size is not large. Example: threshold 50,000,000 and size 60,000,000 give large with size
     * 60,000,000. A setting of the wrong type makes the cast throw, and the result built so far is
     * returned.
     */
    private BookLargeFileInfo checkLargeFile() {
        BookLargeFileInfo info = new BookLargeFileInfo(false, 0);
        try {
            boolean isCheckBookLargeFileSize = false;
            if (ConfigCacheService.hasSettingKey("SETTING_CHECK_LARGE_BOOK_FILE_SIZE")) {
                isCheckBookLargeFileSize = (Boolean) ConfigCacheService.getSettingValue("SETTING_CHECK_LARGE_BOOK_FILE_SIZE");
            }
            double bookLargeFileSizeThreshold = Double.MAX_VALUE;
            if (ConfigCacheService.hasSettingKey("SETTING_LARGE_BOOK_FILE_SIZE_THRESHOLD")) {
                bookLargeFileSizeThreshold = (Double) ConfigCacheService.getSettingValue("SETTING_LARGE_BOOK_FILE_SIZE_THRESHOLD");
            }
            if (isCheckBookLargeFileSize) {
                File bookFile = book.getBookFile();
                if (bookFile == null || StringUtils.isBlank(bookFile.getHash()) || bookFile.getSize() == null) {
                    info.setLargeFile(false);
                } else {
                    if (bookFile.getSize() > bookLargeFileSizeThreshold) {
                        info.setLargeFile(true);
                    } else {
                        info.setLargeFile(false);
                    }
                }
                info.setSize(bookFile.getSize());
            }
        } catch (Exception e) {
        }
        return info;
    }

    /**
     * The tooltip appears only when the large-file feature is on, the file is large and the book
     * is not downloaded. It shows 3 seconds later on the main looper, after the layout has
     * settled.
     */
    private void checkShowDownloadHint() {
        if (HomeSettingService.getEnableLargeFile()) {
            BookLargeFileInfo info = checkLargeFile();
            if (info.isLargeFile() && !isOffline(book.getId())) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    showDownloadTooltip(info);
                }, 3000);
            }
        }
    }

    /**
     * Anchored to the download icon. The localized title is a format string, and the
     * human-readable file size from DataUtils.getFileSize is put into it. The tooltip can be
     * cancelled and closes on tap.
     */
    private void showDownloadTooltip(BookLargeFileInfo info) {
        try {
            ImageView view = (ImageView) this.activity.findViewById(R.id.btnDownload);
            Context context = activity == null ? MyApplication.getAppContext() : activity;
            int backgroundColor = context.getResources().getColor(R.color.colorSearchTooltip, null);
            int tintColor = context.getResources().getColor(R.color.colorTextPrimaryLight, null);
            String title = new LangUtils(activity).getStringResourceByName("title_tooltip_recommend_download");
            title = String.format(title, DataUtils.getFileSize(info.getSize()));

            new Tooltip.Builder(view)
                    .setText(title)
                    .setTextColor(tintColor)
                    .setBackgroundColor(backgroundColor)
                    .setCornerRadius(16f)
                    .setPadding(14f)
                    .setCancelable(true)
                    .setDismissOnClick(true)
                    .show();
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkShowMoreInfo() {
        // Opens a cancelable bottom dialog with the book's further details.
        layoutMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    BookOtherInfoBottomDialog bookOtherInfoBottomDialog = new BookOtherInfoBottomDialog(activity, book);
                    bookOtherInfoBottomDialog.setCancelable(true);
                    bookOtherInfoBottomDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "bookOtherInfoBottomDialog");
                } catch (Exception e) {
                    Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * The popup is anchored to the tab strip. The description is turned into plain text with Jsoup
     * once, when the menu is built. Copy puts that text on the clipboard with a toast, and
     * translate posts it in OnTranslateEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBookContentShowMenuEvent event) {
        try {
            PopupMenu popup = new PopupMenu(activity, tabLayout);
            popup.getMenuInflater().inflate(R.menu.touch_options_menu_with_translate, popup.getMenu());
            String plainTextDescription = Jsoup.parse(book.getDescription()).text();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int id = menuItem.getItemId();
                    if (id == R.id.btnCopy) {
                        try {
                            ClipData clip = ClipData.newPlainText("content", plainTextDescription);
                            clipboard.setPrimaryClip(clip);
                            EventBusUtils.post(OnShowToastEvent.fromMsg((new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_book_content") + " " + (new LangUtils(MainActivity.mainActivityInstance)).getStringResourceByName("title_copied"), CuteToast.INFO));
                        } catch (Exception e) {
                            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                        }
                    } else if (id == R.id.btnTranslate) {
                        EventBusUtils.post(new OnTranslateEvent(plainTextDescription));
                    }
                    return true;
                }
            });
            popup.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            popup.show();
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Mutable result of checkLargeFile. isLargeFile decides whether the tooltip is shown, and size
     * fills in the tooltip's text.
     */
    private class BookLargeFileInfo {
        private boolean isLargeFile;
        private long size;

        public BookLargeFileInfo(boolean isLargeFile, long size) {
            this.isLargeFile = isLargeFile;
            this.size = size;
        }

        public boolean isLargeFile() {
            return isLargeFile;
        }

        public long getSize() {
            return size;
        }

        public void setLargeFile(boolean largeFile) {
            isLargeFile = largeFile;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    /**
     * Replaces the shared static dialog: any previous one is dismissed before the new one is
     * stored and shown for the given downloading file.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadingFileReadyEvent event) {
        try {
            if (downloadItemBottomDialog != null) {
                downloadItemBottomDialog.dismiss();
            }
            downloadItemBottomDialog = new DownloadItemBottomDialog(activity, event.getDownloadingFile());
            downloadItemBottomDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "downloadItemBottomDialog");
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Acts only for this book's id. It swaps in the downloaded copy so later opens use the local
     * file. The download icon is redrawn by a later checkDownload call, for example after the
     * download dialog is dismissed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadedFileReadyEvent event) {
        try {
            if (event.getBookId().equals(book.getId())) {
                Optional<Book> bookOptional = checkOffline(book.getId());
                if (bookOptional.isPresent()) {
                    book = bookOptional.get();
                }
            }
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Clears downloadedId, the offline flag and the book file's local path, size and URL, so the
     * open paths download the file again. checkDownload then redraws the button from the store.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadedFileDeletedEvent event) {
        try {
            downloadedId = null;
            book.setOffline(false);
            File bookFile = book.getBookFile();
            if (bookFile != null) {
                bookFile.setLocalFile(null);
                bookFile.setLocalSize(0L);
                bookFile.setLocalUrl(null);
            }
            checkDownload(activity);
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSubscriptionPlanRequiredEvent event) {
        // Already on the main thread, but the dialog is posted to run after the current message.
        // It is built with MainActivity's instance and shown through this activity's fragment
        // manager.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    RequiredSubsPlanBottomDialog bottomDialog = new RequiredSubsPlanBottomDialog(MainActivity.mainActivityInstance);
                    bottomDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "requiredSubsPlanBottomDialog");
                } catch (Exception e) {
                    Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Called when the download dialog closes. It reloads the downloaded copy if one now exists and
     * redraws the download button, which also sets downloadedId.
     */
    @Override
    public void onDownloadItemDialogDissmiss() {
        try {
            Optional<Book> bookOptional = checkOffline(book.getId());
            if (bookOptional.isPresent()) {
                book = bookOptional.get();
            }
            checkDownload(activity);
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Called when the share dialog closes. It then opens the system share chooser with the
     * plain-text share.
     */
    @Override
    public void onShareDialogDissmiss() {
        try {
            doShare();
        } catch (Exception e) {
            Log.w(Const.TAG_NAME, "Unexpected error: " + e.getMessage(), e);
        }
    }
}
