/*
 * Shows one author's detail screen: name, date of birth, a sharp and a blurred cover, tabs from
 * PagerAdapter, and a share action. onCreate takes the Author from the intent's JSON extra or from
 * the last-navigated state, builds the views in init, then calls checkUpdateAuthorOrNot, which
 * replaces the author field with a cached or freshly fetched copy and reports through a
 * main-thread Handler. A success posts OnUpdateAuthorEvent, and the event subscriber re-runs
 * showResult to redraw the header. Share, name-copy and description menus run from listeners; the
 * share text is built on a separate thread while a blocking progress dialog is shown.
 */
package com.nortazo.mango.ui.activity.authordetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.nortazo.mango.Const;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Author;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.dynamiclinks.PathEnum;
import com.nortazo.mango.model.event.OnBookContentShowMenuEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.model.event.OnTranslateEvent;
import com.nortazo.mango.model.event.OnUpdateAuthorEvent;
import com.nortazo.mango.model.ui.UIItemSize;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.ui.activity.authordetail.page.PagerAdapter;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AuthorCoverUtils;
import com.nortazo.mango.utils.HtmlUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.Arrays;
import java.util.List;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;

public class AuthorDetailActivity extends NoInternetBarActivity {
    /**
     * Message.what codes sent to the Handler from checkUpdateAuthorOrNot; only WHEN_DONE_SUCCESS
     * leads to a redraw.
     */
    public static final int WHEN_DONE_SUCCESS = 0;
    public static final int WHEN_DONE_FAIL = 1;
    private Gson gson = new Gson();

    public TextView txtTitle;
    public TextView txtDob;
    private View root;
    private ImageView coverBackground;
    private CardView cardViewImage;
    private RelativeLayout layoutImageInner;
    public ImageView imgCover;
    public ImageView btnClose;
    public ImageView btnShare;
    private LinearLayout layoutInfo;
    private Activity activity;
    private ClipboardManager clipboard;
    public LinearLayout layoutClose;
    public LinearLayout layoutShare;
    private ViewPager2 viewPager;
    private PagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    /**
     * The Author on screen; set in onCreate, possibly replaced from a worker thread by
     * checkUpdateAuthorOrNot, and read by showResult, the share thread and the menus.
     */
    private Author author;
    private AlertDialog progressDialog;
    private volatile String favouriteId;

    private StateRepository stateRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_author_detail);
        activity = this;
        adjustOrientation();
        clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        Bundle bundle = getIntent().getExtras();
        // The extras bundle is expected to exist; an "author" JSON extra takes precedence, and
        // "authorId" only switches to the Author JSON last stored under LAST_AUTHOR_NAVIGATE,
        // without using the id itself. With neither key, author stays null, showResult draws
        // nothing and the update check reports failure.
        if (bundle.containsKey("author")) {
            String json = bundle.containsKey("author") ? (String) bundle.get("author") : null;
            this.author = JsonUtils.jsonToObject(json, new TypeToken<Author>() {
            });
        }else if (bundle.containsKey("authorId")){
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String json = stateRepository.getValueById("LAST_AUTHOR_NAVIGATE");
            this.author = JsonUtils.jsonToObject(json, new TypeToken<Author>() {
            });
        }

        // init must follow the author lookup because PagerAdapter and showResult read this.author.
        init(activity, savedInstanceState);
        // The Handler is built here on the main thread, so messages sent from the worker threads
        // in checkUpdateAuthorOrNot are handled on the main thread; returning false lets the
        // Handler's own handleMessage run as well.
        checkUpdateAuthorOrNot(this.author, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case WHEN_DONE_SUCCESS:
                        // Posts the refreshed author so the OnUpdateAuthorEvent subscriber calls
                        // showResult again.
                        EventBusUtils.post(new OnUpdateAuthorEvent(AuthorDetailActivity.this.author));
                        break;
                    case WHEN_DONE_FAIL:
                        break;
                }
                return false;
            }
        }));
    }

    private void adjustOrientation() {
        // Phones are locked to portrait; tablets keep any orientation.
        if (!UIUtils.isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        layoutInfo = (LinearLayout) activity.findViewById(R.id.layoutInfo);
        coverBackground = (ImageView) activity.findViewById(R.id.coverBackground);
        layoutImageInner = (RelativeLayout) activity.findViewById(R.id.layoutImageInner);
        cardViewImage = (CardView) activity.findViewById(R.id.cardViewImage);
        imgCover = (ImageView) activity.findViewById(R.id.imgCover);
        txtTitle = (TextView) activity.findViewById(R.id.txtTitle);
        txtDob = (TextView) activity.findViewById(R.id.txtDob);
        layoutClose = (LinearLayout) activity.findViewById(R.id.layoutClose);
        btnClose = (ImageView) activity.findViewById(R.id.btnClose);
        layoutShare = (LinearLayout) activity.findViewById(R.id.layoutShare);
        btnShare = (ImageView) activity.findViewById(R.id.btnShare);
        tabLayout = activity.findViewById(R.id.tabLayout);

        this.viewPager = activity.findViewById(R.id.fragmentContainer);
        this.pagerAdapter = new PagerAdapter(this, this.author);
        this.viewPager.setAdapter(this.pagerAdapter);
        // With state saving off, a recreated pager starts from the adapter rather than from saved
        // page state.
        this.viewPager.setSaveEnabled(false);
        tabLayout = activity.findViewById(R.id.tabLayout);
        // Tab labels come from pagerAdapter.getTitle by position, and attach links tab selection
        // with page swipes.
        new TabLayoutMediator(tabLayout, this.viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                tab.setText(pagerAdapter.getTitle(position));
            }
        }).attach();

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        // showResult fills the header and checkShare wires the share button; both read
        // this.author.
        showResult();
        checkShare();
    }

    /**
     * Draws the header from this.author and does nothing when it is null; any exception inside is
     * logged so a partial redraw does not crash the screen. It runs from init and again after each
     * OnUpdateAuthorEvent.
     */
    private void showResult() {
        if(this.author != null) {
            try {
                if (this.author.getName() != null) {
                    txtTitle.setText(this.author.getName());
                    txtTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                Layout mLayout = txtTitle.getLayout();
                                if (mLayout != null) {
                                    int ellipsisCount = mLayout.getLineCount();
                                    if (ellipsisCount > 0) {
                                        ellipsisCount = mLayout.getEllipsisCount(ellipsisCount - 1);
                                        if (ellipsisCount > 0) {
                                            txtTitle.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    AuthorNameDialog authorNameDialog = new AuthorNameDialog(activity, author);
                                                    authorNameDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "bookNameDialog");
                                                }
                                            });
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });

                    // bind long click
                    txtTitle.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // The popup is anchored at the title; its Copy item puts the author
                            // name on the clipboard under label "name" and posts an info toast
                            // built from two localized strings.
                            PopupMenu popupMenu = new PopupMenu(activity, txtTitle);
                            popupMenu.getMenuInflater().inflate(R.menu.touch_options_menu, popupMenu.getMenu());
                            // implement on menu item click Listener
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (item.getItemId() == R.id.btnCopy) {
                                        ClipData clip = ClipData.newPlainText("name", author.getName());
                                        clipboard.setPrimaryClip(clip);

                                        EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_author") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
                                    }
                                    return true;
                                }
                            });
                            popupMenu.show();
                            // Returning false reports the long click to the view as not consumed.
                            return false;
                        }
                    });
                } else {
                    txtTitle.setText("");
                }

                // A null date of birth shows the localized "title_no_dob" text instead.
                if (this.author.getDob() != null) {
                    txtDob.setText(this.author.getDob());
                } else {
                    txtDob.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_no_dob"));
                }
                try {
                    // The sharp cover uses the user drawable as placeholder, on error and for a
                    // null URL; its own try keeps a load failure from skipping the blurred
                    // background and the resize below.
                    Glide.with(activity.getApplicationContext())
                            .load(AuthorCoverUtils.getCoverUrl(this.author))
                            .apply(GlideConst.defaultRequestOptions())
                            .centerCrop()
                            .placeholder(R.drawable.user)
                            .error(R.drawable.user)
                            .fallback(R.drawable.user)
                            .into(imgCover);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }

                // The same URL is blurred (radius 25, sampling 1) for the background; unlike the
                // sharp cover, no placeholder is set.
                Glide.with(activity.getApplicationContext())
                        .load(AuthorCoverUtils.getCoverUrl(this.author))
                        .transform(new BlurTransformation(25, 1))
                        .apply(GlideConst.defaultRequestOptions())
                        .error(R.drawable.user)
                        .fallback(R.drawable.user)
                        .into(coverBackground);

                // Sizes the cover first, then uses its height for the info block.
                UIItemSize uiItemSize = resize();
                resizeLayout(uiItemSize);
            } catch (Exception e) {
                Log.e("MANGO", e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Only attaches the click listener; the link and message are built when the share button is
     * tapped.
     */
    private void checkShare() {
        layoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    // The non-cancelable progress dialog covers the time spent building the share
                    // text on the worker thread; the finally block below dismisses it on every
                    // path of that thread.
                    progressDialog = new MySpotsDialog(activity, R.style.CustomWaiting);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The link is a localized base URI, then the authors path segment
                                // and the author id, giving base + "/authors/" + id.
                                Uri applink = Uri.parse(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("cloudflare_links_uri") + "/" + PathEnum.authors.name() + "/" + author.getId());
                                String shareTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name");
                                String shareMsg = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name_description");
                                String bookName = author.getName();
                                String bookIntroduction = HtmlUtils.htmlToText(author.getDescription());
                                // Intro text is cut to 200 characters plus "...", so a
                                // 250-character intro becomes 203 characters; 200 or fewer are
                                // kept whole.
                                bookIntroduction = bookIntroduction.length() > 200 ? bookIntroduction.substring(0, 200) + "..." : bookIntroduction;
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, bookName);
                                // Message body: name, intro, app name, app description and link,
                                // separated by blank lines.
                                sendIntent.putExtra(Intent.EXTRA_TEXT, bookName + "\n\n" + bookIntroduction + "\n\n" + shareTitle + "\n\n" + shareMsg + "\n\n" + applink);
                                try {
                                    startActivity(Intent.createChooser(sendIntent, "Share"));
                                } catch (ActivityNotFoundException e2) {
                                    // No app can take the share intent; a warning toast is posted
                                    // instead.
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
                                }
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                progressDialog.dismiss();
                            }
                        }
                    });
                    t.start();
                } catch (Exception e) {
                    // Reached when showing the dialog or starting the thread fails; errors inside
                    // the thread are only logged.
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                }
            }
        });
    }

    /**
     * Computes the cover size from screen width and applies it to imgCover and layoutImageInner.
     * Phone: width 1080 gives 1080*3.2/10 = 345.6, truncated to 345, minus 10 = 335. Tablets use
     * 12.5% of the width in landscape and 22% in portrait instead of 32%, again minus 10.
     */
    private UIItemSize resize() {
        double ratio = 1;
        double screenWidth = (double) UIUtils.getScreenWidth(this);
        double itemWidth = Double.valueOf(screenWidth * (3.2 * ratio) / 10).intValue() - 10;

        if (UIUtils.isTablet(activity)) {
            ratio = (UIUtils.isLandscape(activity) ? 1.25 : 2.2);
            itemWidth = Double.valueOf(screenWidth * (ratio) / 10).intValue() - 10;
        }
        // Height keeps a 14.5:20.5 width-to-height ratio, e.g. 335*20.5/14.5 ≈ 473.6, stored as
        // 473.
        double itemHeight = itemWidth * (20.5d / 14.5d);

        imgCover.getLayoutParams().width = Double.valueOf(itemWidth).intValue();
        imgCover.getLayoutParams().height = Double.valueOf(itemHeight).intValue();
        imgCover.requestLayout();

        // The inner layout is 20 wider than the image, e.g. 355 for a 335 image.
        layoutImageInner.getLayoutParams().width = Double.valueOf(itemWidth).intValue() + 20;
        layoutImageInner.requestLayout();

        return new UIItemSize(Double.valueOf(itemWidth).intValue(), Double.valueOf(itemHeight).intValue());
    }

    /**
     * Sets the info block height from the cover height: tablets use integer math, 473*10/7 = 675;
     * phones use 473*10/6.5 ≈ 727.7, truncated to 727. A failure here is logged and leaves the
     * height unchanged.
     */
    private void resizeLayout(UIItemSize uiItemSize) {
        try {
            LinearLayout layoutInfo = (LinearLayout) findViewById(R.id.layoutInfo);
            if (UIUtils.isTablet(activity)) {
                layoutInfo.getLayoutParams().height = uiItemSize.getHeight() * 10 / 7;
            } else {
                layoutInfo.getLayoutParams().height = Double.valueOf(uiItemSize.getHeight() * 10 / 6.5d).intValue();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Refreshes the author from a per-id cache under keys LAST_AUTHOR_CACHE_TIME_<id> and
     * LAST_AUTHOR_CACHE_DATA_<id>. Without a stored time, or when the stored time is older than
     * Const._1_HOUR * 10 * 24, the author is fetched on a worker thread; otherwise the cached JSON
     * is used at once. Each outcome sends WHEN_DONE_SUCCESS or WHEN_DONE_FAIL to whenDone, except
     * a fetch that returns an empty list, which sends nothing.
     */
    private void checkUpdateAuthorOrNot(Author currentAuthor, Handler whenDone) {
        if (currentAuthor == null) {
            whenDone.sendEmptyMessage(WHEN_DONE_FAIL);
            return;
        }
        long currentTime = System.currentTimeMillis();
        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        String LAST_AUTHOR_CACHE_TIME = "LAST_AUTHOR_CACHE_TIME_" + currentAuthor.getId();
        String LAST_AUTHOR_CACHE_DATA = "LAST_AUTHOR_CACHE_DATA_" + currentAuthor.getId();

        if (stateRepository.isExists(LAST_AUTHOR_CACHE_TIME)) {
            // The stored time is the millisecond timestamp written by an earlier successful fetch.
            long lastCheckTime = Long.valueOf(stateRepository.getValueById(LAST_AUTHOR_CACHE_TIME));
            if ((currentTime - lastCheckTime) > (Const._1_HOUR * 10 * 24)) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            List<Author> authors = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getAuthors(Arrays.asList(currentAuthor.getId()));
                            if (!CollectionUtils.isEmpty(authors)) {
                                // Only the first returned author is used; the field is replaced
                                // before the cache is written and the Handler notified, so the
                                // redraw sees the new copy.
                                author = authors.get(0);
                                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                                // The fetch start time (currentTime), not the end time, is saved
                                // together with the author JSON, restarting the cache period.
                                stateRepository.save(new RealmState(LAST_AUTHOR_CACHE_TIME, String.valueOf(currentTime)));
                                stateRepository.save(new RealmState(LAST_AUTHOR_CACHE_DATA, JsonUtils.objectToJson(author)));

                                Message message = new Message();
                                message.what = WHEN_DONE_SUCCESS;
                                whenDone.sendMessage(message);
                            }
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);

                            Message message = new Message();
                            message.what = WHEN_DONE_FAIL;
                            whenDone.sendMessage(message);
                        }
                    }
                });
                t.start();
            } else {
                if (stateRepository.isExists(LAST_AUTHOR_CACHE_DATA)) {
                    // Within the cache period the cached copy replaces the field on the calling
                    // thread; the message still goes through the Handler queue, so the redraw
                    // happens after onCreate returns.
                    author = JsonUtils.jsonToObject(stateRepository.getValueById(LAST_AUTHOR_CACHE_DATA), new TypeToken<Author>() {
                    });
                    Message message = new Message();
                    message.what = WHEN_DONE_SUCCESS;
                    whenDone.sendMessage(message);
                } else {
                    // A stored time without data counts as failure, and nothing is fetched until
                    // the period ends.
                    Message message = new Message();
                    message.what = WHEN_DONE_FAIL;
                    whenDone.sendMessage(message);
                }
            }
        } else {
            // First visit for this author id: always fetch, with the same steps as the expired
            // branch above.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<Author> authors = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getAuthors(Arrays.asList(currentAuthor.getId()));
                        if (!CollectionUtils.isEmpty(authors)) {
                            author = authors.get(0);
                            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                            stateRepository.save(new RealmState(LAST_AUTHOR_CACHE_TIME, String.valueOf(currentTime)));
                            stateRepository.save(new RealmState(LAST_AUTHOR_CACHE_DATA, JsonUtils.objectToJson(author)));

                            Message message = new Message();
                            message.what = WHEN_DONE_SUCCESS;
                            whenDone.sendMessage(message);
                        }
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);

                        Message message = new Message();
                        message.what = WHEN_DONE_FAIL;
                        whenDone.sendMessage(message);
                    }
                }
            });
            t.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Redraws the header after checkUpdateAuthorOrNot posts a refreshed author; it runs on the
     * main thread because showResult touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateAuthorEvent event) {
        try {
            showResult();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Opens a copy/translate menu for the description, anchored at the tab bar. The HTML
     * description is turned into plain text once, before either item is chosen; Copy puts it on
     * the clipboard and posts a toast, Translate posts OnTranslateEvent with that text. Failures,
     * such as a null author, are only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBookContentShowMenuEvent event) {
        try {
            PopupMenu popupMenu = new PopupMenu(activity, tabLayout);
            popupMenu.getMenuInflater().inflate(R.menu.touch_options_menu_with_translate, popupMenu.getMenu());

            String plainTextDescription = Jsoup.parse(author.getDescription()).text();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int itemId = item.getItemId();
                    if (itemId == R.id.btnCopy) {
                        try {
                            ClipData clip = ClipData.newPlainText("content", plainTextDescription);
                            clipboard.setPrimaryClip(clip);

                            EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_author_introduction") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    } else if (itemId == R.id.btnTranslate) {
                        EventBusUtils.post(new OnTranslateEvent(plainTextDescription));
                    }
                    // Every item click is reported as handled.
                    return true;
                }
            });

            popupMenu.show();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
