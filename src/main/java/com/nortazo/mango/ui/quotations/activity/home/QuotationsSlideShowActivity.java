/*
 * Shows a swipeable carousel of highlighted quotations with a randomly chosen cover image behind
 * it, plus navigation tiles to quotation subject, topic and chart screens, and a bottom banner ad
 * for non-subscribers. Every onResume rebuilds the screen through initView, which wires the tiles
 * and then binds a ViewPager2 to a static list shared by all instances of this activity. Data is
 * fetched only when that list is empty, on a plain background thread that reads a cache or the
 * search service and then switches to the UI thread to append deduplicated items. Swiping near the
 * end pages in more results, and EventBus next and previous events move the pager while the
 * activity is started.
 */
package com.nortazo.mango.ui.quotations.activity.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.nortazo.mango.Const;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.CategoryType;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.Quotations;
import com.nortazo.mango.model.RealmFavouriteSubject;
import com.nortazo.mango.model.SearchMode;
import com.nortazo.mango.model.event.OnNextPageEvent;
import com.nortazo.mango.model.event.OnPreviousPageEvent;
import com.nortazo.mango.repository.FavouriteSubjectRepository;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.quotations.activity.chart.QuotationChartActivity;
import com.nortazo.mango.ui.quotations.activity.home.highlight.HighlightQuotationsAdapter;
import com.nortazo.mango.ui.quotations.activity.subject.QuotationsAlphabetActivity;
import com.nortazo.mango.ui.quotations.activity.subject.QuotationsSubjectActivity;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QuotationsSlideShowActivity extends NoInternetBarActivity {
    private Activity activity;
    private ViewPager2 viewPagerHighlight;
    private ProgressBar progressHighlight;
    private FloatingActionButton btnClose;
    private LinearLayout layoutHighlight;

    /**
     * Cursor from the last fetched page, passed to the search service so the next query continues
     * after it; static, so it survives this activity being recreated.
     */
    private static DocumentSnapshot lastDocument;
    /**
     * Static backing list for the carousel, shared by every instance; once filled, later instances
     * reuse it and skip fetching.
     */
    private static List<Quotations> dataListHighlight = new ArrayList<>();
    private HighlightQuotationsAdapter highlightAdapter;
    /**
     * Last selected pager position, kept static so a recreated or resumed activity reopens on the
     * same quotation.
     */
    private static int lastHighlightIdx = 0;
    /**
     * URL of the cover currently loaded, used to skip reloading when the random pick repeats.
     */
    private static String lastHighlightCover;
    private static Random quotationsCoverRandom = new Random();
    /**
     * Page counter for paging; reset to 1 on the first fetch and incremented before each load-more
     * query.
     */
    private int page = 1;
    /**
     * Guards loadMorePage so only one load-more thread runs at a time across all instances.
     */
    private static AtomicBoolean isLoadingMore = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only hides the action bar and sets the layout; views, listeners and data are set up in
        // onResume via initView.
        getSupportActionBar().hide();

        setContentView(R.layout.activity_quotations_slideshow);
        activity = this;
    }

    /**
     * Runs on every resume, so ads, click listeners, the adapter and the page-change callback are
     * set up again each time the activity returns to the foreground.
     */
    private void initView() {
        loadAds(activity);

        btnClose = activity.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                activity.finish();
            }
        });

        checkNavigation();
        // The Handler's callback returns false for each message, so the completion messages sent
        // by the fetch do no work here.
        initHighlight(activity, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                return false;
            }
        }));
    }

    /**
     * Returns null when there is no active network; both fetch paths treat null as offline and
     * show the no-internet dialog.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    private void initHighlight(Activity activity, Handler hander) {
        // Views must be looked up before initDataListHighlight, because the fetch thread and
        // showResultHighlight use progressHighlight and layoutHighlight.
        progressHighlight = activity.findViewById(R.id.progressHighlight);
        layoutHighlight = activity.findViewById(R.id.layoutHighlight);

        // The adapter is created per instance, so the list is shown only once it exists.
        initDataListHighlight(activity, hander);
        showResultHighlight();
    }

    private void initDataListHighlight(Activity activity, Handler hander) {
        viewPagerHighlight = activity.findViewById(R.id.highlightContainer);

        // The adapter wraps the static list, so items appended later show up after
        // notifyDataSetChanged in showResultHighlight.
        highlightAdapter = new HighlightQuotationsAdapter(this, dataListHighlight, viewPagerHighlight);
        viewPagerHighlight.setAdapter(highlightAdapter);

        // Keeping three pages on each side and turning off clipping lets the neighbouring cards
        // show at the edges of the current one.
        viewPagerHighlight.setOffscreenPageLimit(3);
        viewPagerHighlight.setClipChildren(false);
        viewPagerHighlight.setClipToPadding(false);
        // Child 0 of a ViewPager2 is its internal RecyclerView; turning off its overscroll removes
        // the edge glow.
        viewPagerHighlight.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        compositePageTransformer.addTransformer(new MarginPageTransformer(20));
        compositePageTransformer.addTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                try {
                    // Scales a page by its distance from the centre: position 0 gives 0.85 + 1 *
                    // 0.14 = 0.99, position 1 or -1 gives 0.85, and half a page away gives 0.92.
                    float v = 1 - Math.abs(position);
                    page.setScaleY(0.85f + v * 0.14f);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }

            }
        });

        viewPagerHighlight.setPageTransformer(compositePageTransformer);
        // Restores the position saved statically by the callback below, so the carousel reopens
        // where the user left it.
        viewPagerHighlight.setCurrentItem(lastHighlightIdx);
        viewPagerHighlight.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                try {
                    lastHighlightIdx = viewPagerHighlight.getCurrentItem();
                    // Starts loading more once the user is within the last two items: with 5
                    // items, positions 3 and 4 pass 3 > 2 and 4 > 2, while position 2 does not.
                    if (lastHighlightIdx > dataListHighlight.size() - 3) {
                        loadMorePage();
                    }
                    // Every page change picks a new random cover, so the background changes as the
                    // user swipes.
                    changeHighlightBlurBackground();
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });

        fetchDataListHighlight(hander);
    }

    private void changeHighlightBlurBackground() {
        String quotationsImageURLPattern = null;
        // The URL pattern and the cover count both come from cached settings; the count is read as
        // a Double, so the setting must be stored as a number.
        if (ConfigCacheService.hasSettingKey("SETTING_QUOTATIONS_COVER_IMAGE_URL")) {
            quotationsImageURLPattern = (String) ConfigCacheService.getSettingValue("SETTING_QUOTATIONS_COVER_IMAGE_URL");
        }
        Double coverMaxSize = null;
        if (ConfigCacheService.hasSettingKey("SETTING_QUOTATIONS_COVER_IMAGE_SIZE")) {
            coverMaxSize = (Double) ConfigCacheService.getSettingValue("SETTING_QUOTATIONS_COVER_IMAGE_SIZE");
        }
        // Picks a cover number from 1 to the configured size: with a size of 10, nextInt(10)
        // returns 0 to 9 and adding 1 gives 1 to 10, which is formatted into the pattern.
        String url = String.format(quotationsImageURLPattern, quotationsCoverRandom.nextInt(coverMaxSize.intValue()) + 1);
        if (url.equals(lastHighlightCover)) return;
        lastHighlightCover = url;

        ImageView imgCover = activity.findViewById(R.id.imgCover);
        // Loads with the application context, so the request is not bound to this activity's
        // lifecycle; the default image is shown on error or for a null URL.
        Glide.with(activity.getApplicationContext())
                .load(url)
                .apply(GlideConst.defaultRequestOptions())
                .error(R.drawable.default_image)
                .fallback(R.drawable.default_image)
                .into(imgCover);
    }

    private void showResultHighlight() {
        // An empty list hides the whole highlight section; otherwise the adapter is refreshed and
        // the section shown.
        if (CollectionUtils.isEmpty(dataListHighlight)) {
            layoutHighlight.setVisibility(View.GONE);
        } else {
            highlightAdapter.setDataList(dataListHighlight);
            highlightAdapter.notifyDataSetChanged();
            layoutHighlight.setVisibility(View.VISIBLE);
            // The cover change is caught separately so a bad setting cannot stop the list from
            // appearing.
            try {
                changeHighlightBlurBackground();
            } catch (Exception ex) {
                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            }
        }
    }

    private void fetchDataListHighlight(Handler hander) {
        // When an earlier instance already filled the static list, no network call is made and
        // only the completion message is sent.
        if (!CollectionUtils.isEmpty(dataListHighlight)) {
            hander.sendMessage(new Message());
            return;
        }
        progressHighlight.setVisibility(ProgressBar.VISIBLE);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    if (getNetwork(activity) == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        hander.sendMessage(new Message());
                        return;
                    }

                    FavouriteSubjectRepository favouriteSubjectRepository = new FavouriteSubjectRepository(
                            MyApplication
                                    .getAppContext()
                                    .getApplicationContext());
                    Page<RealmFavouriteSubject> favouriteSubjects = favouriteSubjectRepository
                            .getAll(0, Const.PAGE_SIZE_3);
                    List<String> favouriteSubjectIds = new ArrayList<>();
                    for (RealmFavouriteSubject read : favouriteSubjects.getRows()) {
                        favouriteSubjectIds.add(read.getId());
                    }

                    page = 1;
                    // Load highlight data from the cache, or fetch the newest quotations when none is cached
                    Page<Quotations> highlightData = BookCacheService
                            .getInstance()
                            .loadCacheData(activity
                                            , "LAST_DATA_DANH_NGON_HIGHLIGHT"
                                            , Const.SEVEN_DAY
                                            , new TypeToken<List<Quotations>>() {
                                    });
                    if (highlightData == null) {
                        highlightData = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .searchQuotationsNewest(null, null, favouriteSubjectIds,
                                        BookType.quotations.name(), null, page, Const.PAGE_SIZE_5, lastDocument, SearchMode.ALMOST);
                        BookCacheService.getInstance()
                                .saveCacheData(activity
                                        , "LAST_DATA_DANH_NGON_HIGHLIGHT"
                                        , highlightData.getRows());
                    }
                    // Shuffles the rows so each launch shows them in a different order; the cursor
                    // below still comes from the page itself, not from the shuffled copy.
                    List<Quotations> highlightQuotations = mixCacheQuotations(highlightData.getRows());
                    // The cursor is only moved when rows came back, so an empty page keeps the
                    // previous position.
                    if (highlightData.getRows().size() > 0) {
                        lastDocument = highlightData.getLast();
                    }

                    // Views may only be touched on the UI thread, so the list update and the
                    // progress change are posted there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(highlightQuotations, false);
                            showResultHighlight();
                            progressHighlight.setVisibility(ProgressBar.GONE);
                        }
                    });
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // Runs on success, failure and the offline path alike, so the spinner is
                    // always hidden and a completion message is always sent.
                    hideProgressBar(progressHighlight);
                    hander.sendMessage(new Message());
                }
            }
        };
        thread.start();
    }

    private void loadMorePage() {
        // compareAndSet lets only the caller that flips the flag from false to true start a
        // thread; each later call returns at once until the flag is cleared.
        if (!isLoadingMore.compareAndSet(false, true)) return;
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    isLoadingMore.set(true);
                    if (getNetwork(activity) == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        // The flag must be cleared on every exit path (offline, after the UI
                        // update, or on an exception), or no further pages would ever load.
                        isLoadingMore.set(false);
                        return;
                    }

                    // Unlike the first fetch, paging passes no favourite ids and always goes to
                    // the service, never the cache.
                    page++;
                    // Fetch the next page of the newest quotations
                    Page<Quotations> highlightData = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                            .searchQuotationsNewest(null, null, null,
                                    BookType.quotations.name(), null, page, Const.PAGE_SIZE_5, lastDocument, SearchMode.ALMOST);
                    if (highlightData.getRows().size() > 0) {
                        lastDocument = highlightData.getLast();
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Appended items go through the duplicate check, so rows already in
                            // the list are skipped; the flag is cleared only after the adapter
                            // update is posted.
                            addDataItem(highlightData.getRows(), false);
                            showResultHighlight();
                            isLoadingMore.set(false);
                        }
                    });
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    isLoadingMore.set(false);
                }
            }
        };
        thread.start();
    }

    private void checkNavigation() {
        // Each of the first four tiles opens a list screen with a fixed parentId, a category type
        // and a label looked up by resource name through MainActivity's instance.
        LinearLayout linearLayoutNavChuDe = activity.findViewById(R.id.layoutNavChuDe);
        LinearLayout linearLayoutNavHanVan = activity.findViewById(R.id.layoutNavHanVan);
        LinearLayout linearLayoutNavNgonTinh = activity.findViewById(R.id.layoutNavNgonTinh);
        LinearLayout linearLayoutNavCaDao = activity.findViewById(R.id.layoutNavCaDao);
        LinearLayout linearLayoutNavBxh = activity.findViewById(R.id.layoutNavBxh);

        linearLayoutNavChuDe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, QuotationsAlphabetActivity.class);
                    // The subject tile opens the alphabet screen with the subject category type;
                    // the other three tiles open the subject screen with the topic type.
                    bundle.putString("parentId", "845c5c6e926a2623c3465004ec979906");
                    bundle.putString("categoryType", CategoryType.subject.name());
                    bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_quotations_subject_alphabet"));
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
        linearLayoutNavHanVan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, QuotationsSubjectActivity.class);
                    bundle.putString("parentId", "a6b16a4696233419c0951501e0fbf350");
                    bundle.putString("categoryType", CategoryType.topic.name());
                    bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_quotations_chinese"));
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
        linearLayoutNavNgonTinh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, QuotationsSubjectActivity.class);
                    bundle.putString("parentId", "1cfe9c91de4f511110aa760a9169fd51");
                    bundle.putString("categoryType", CategoryType.topic.name());
                    bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_quotations_romance"));
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
        linearLayoutNavCaDao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, QuotationsSubjectActivity.class);
                    bundle.putString("parentId", "e91eef059a29580addf8ca7c9727e778");
                    bundle.putString("categoryType", CategoryType.topic.name());
                    bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_quotations_proverb"));
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
        // The chart tile opens its screen with no extras.
        linearLayoutNavBxh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, QuotationChartActivity.class);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            initView();

            try {
                // Jumps to the saved position without animation after initView rebuilds the pager;
                // caught on its own so a failure here is only logged.
                viewPagerHighlight.setCurrentItem(lastHighlightIdx, false);
            } catch (Exception ex) {
                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            }
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNextPageEvent event) {
        try {
            // Advances one page but clamps to the last index: with 5 items at position 4, 4 + 1 =
            // 5 becomes min(5, 4) = 4 and the pager stays put.
            int currentItem = viewPagerHighlight.getCurrentItem() + 1;
            currentItem = Math.min(currentItem, dataListHighlight.size() - 1);
            viewPagerHighlight.setCurrentItem(currentItem);
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnPreviousPageEvent event) {
        try {
            // Steps back one page, clamped at 0 so the first item stays selected.
            int currentItem = viewPagerHighlight.getCurrentItem() - 1;
            currentItem = Math.max(currentItem, 0);
            viewPagerHighlight.setCurrentItem(currentItem);
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering on start and unregistering on stop means page events are only delivered
        // while the activity is visible.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    private void addDataItem(Quotations read, boolean isHead) {
        // Skips items already in the list, as decided by Quotations.equals, so the same quotation
        // from the cache and from paging appears once; isHead inserts at the front instead of the
        // end.
        if (dataListHighlight != null && !dataListHighlight.contains(read)) {
            if (isHead) {
                dataListHighlight.add(0, read);
            } else {
                dataListHighlight.add(read);
            }
        }
    }

    /**
     * Adds each item in turn, keeping the list order when appending; with isHead true each item
     * goes to the front, which reverses the batch.
     */
    private void addDataItem(List<Quotations> data, boolean isHead) {
        for (Quotations read : data) {
            addDataItem(read, isHead);
        }
    }

    // Returns a randomly shuffled copy of the list, or the list itself on failure
    private List<Quotations> mixCacheQuotations(List<Quotations> input) {
        // Draws a random index from a shrinking copy and removes it, so each element is used
        // exactly once and the input list is left unchanged; for [a, b, c], drawing index 1 takes
        // b and leaves [a, c] for the next draw.
        try {
            int size = input.size();
            List<Quotations> tmp = new ArrayList<>(input);
            List<Quotations> output = new ArrayList<>();
            Random random = new Random();
            for (int i = 0; i < size; i++) {
                int item = random.nextInt(tmp.size());
                output.add(tmp.get(item));
                tmp.remove(item);
            }
            return output;
        } catch (Exception ex) {
            return input;
        }
    }

    /**
     * Posts the change to the UI thread, so it can be called from the fetch thread's finally
     * block; any error is ignored.
     */
    private void hideProgressBar(ProgressBar progressBar) {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(android.widget.ProgressBar.GONE);
                }
            });
        } catch (Exception ex) {
        }
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) return;
        // Non-subscribers get a banner in the bottom container; subscribers have the bottom ad
        // layout hidden.
        if (!SubscriptionPlanService.hasRegistered()) {

            FrameLayout adContainerView = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance ads = new BannerAdsInstance(this,
                    adContainerView,
                    R.string.mango_book_related_bottom);
            ads.setup();
        } else {
            LinearLayout layoutAdContainerView = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdContainerView.setVisibility(View.GONE);
        }
    }
}
