/*
 * Runs a swipeable ViewPager2 feed of books over a randomly generated gradient background.
 * onCreate fills a static cache of random color sets and paints the background from it. Each
 * onResume rebuilds the adapter and page callback over the static book list, and fetches a first
 * page on a worker thread when that list is empty. Paging state lives in static fields (the list,
 * the Firestore cursor, the selected index and the load flags), so it outlives one instance.
 * Selecting a page near the end, or a fetch returning no rows, triggers loadMorePage, which
 * reports progress through EventBus events handled on the main thread.
 */
package com.nortazo.mango.ui.activity.booksnap;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.nortazo.mango.Const;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.ColorSettingInReel;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.RealmFavouriteCategory;
import com.nortazo.mango.model.SearchMode;
import com.nortazo.mango.model.event.OnChangeSnapBackgroundColorEvent;
import com.nortazo.mango.model.event.OnLoadMoreDoneEvent;
import com.nortazo.mango.model.event.OnLoadMoreEvent;
import com.nortazo.mango.repository.FavouriteCategoryRepository;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.ThemeService;
import com.nortazo.mango.ui.activity.booksnap.listview.BookSnapAdapter;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.UINavBottomUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookSnapActivity extends NoInternetBarActivity
{
    private Activity activity;

    private ConstraintLayout mainContainer;

    /**
     * Position of the selected page, kept static so a new instance of this screen reopens at the
     * same book; updated by the page callback and restored in onResume.
     */
    private static int lastBookSnapIdx = 0;
    /**
     * Firestore cursor from the last non-empty result, passed to every search so the next request
     * continues after it; static, so it survives across instances and is not reset when page is
     * reset to 1.
     */
    private static DocumentSnapshot lastDocument;

    //view
    private LinearLayout layoutBookSnap;
    private ProgressBar progressBookSnap;
    private ProgressBar progressLoadMore;
    private BookSnapAdapter bookSnapAdapter;
    /**
     * Book list shared by every instance and handed to each new adapter; items are only added
     * here, never removed, so re-entering the screen shows what was already loaded and skips the
     * first fetch.
     */
    private static List<Book> dataListBookSnap = new ArrayList<>();
    private ViewPager2 viewPagerBookSnap;
    private ViewPager2.OnPageChangeCallback pageChangeCallback;
    /**
     * Stops a second first-page fetch from starting while one is running; cleared in the worker's
     * finally block.
     */
    private volatile boolean isFetchingFirst;

    //paging
    private int page = 1;

    /**
     * Random background color sets keyed 0 to COLOR_SIZE - 1, filled by randomColor; key 0 paints
     * the initial background.
     */
    public static Map<Integer, ColorSettingInReel> colorCache = new ConcurrentHashMap<>();

    public static int COLOR_SIZE = 1000;

    public static Map<String, Integer> categoryHeightCache = new ConcurrentHashMap<>();

    public static Optional<Integer> categoryHeightOneLine = Optional.empty();

    private LinearLayout layoutBackground;

    /**
     * Claimed by compareAndSet in loadMorePage so only one load-more worker runs at a time; the
     * OnLoadMoreDoneEvent handler reads it to show or hide progressLoadMore.
     */
    private static AtomicBoolean isLoadingMore = new AtomicBoolean(false);

    /**
     * Chooses newest versus most-starred ordering for the next search; randomized in onCreate and
     * flipped after each search, so consecutive requests alternate between the two orderings.
     */
    private static AtomicBoolean isLoadNewest = new AtomicBoolean(true);

    private static String lastBookSnapCover;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_book_snap);
        activity = this;
        // randomColor must run before doSnapChangeHomeCover, which reads key 0 of the cache it
        // fills; if that key were missing, the background call would only log an error.
        randomColor();
        adjustOrientation();
        this.setAdjustLightStatusBar(false);
        this.setAdjustMarginBottom(false);
        adjustMarginBottom();
        doSnapChangeHomeCover();

        isLoadNewest.set(new Random().nextBoolean());
    }

    private void initView()
    {
        // The callback returns false and does nothing, so the messages the fetch sends on
        // completion have no effect here.
        initBookSnap(activity, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                return false;
            }
        }));
    }

    /**
     * Returns null when the device has no active network; callers treat null as offline.
     */
    private NetworkInfo getNetwork(Activity activity){
        ConnectivityManager cm =
                (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo();
    }

    private void initBookSnap(Activity activity, Handler hndThreadFetch)
    {
        progressBookSnap = activity.findViewById(R.id.progressBookSnap);
        layoutBookSnap = activity.findViewById(R.id.layoutBookSnap);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        showResultBookSnap();
        initDataListBookSnap(activity, hndThreadFetch);
    }

    private void initDataListBookSnap(Activity activity, Handler hndThreadFetch)
    {
        viewPagerBookSnap = activity.findViewById(R.id.bookSnapContainer);
        bookSnapAdapter = new BookSnapAdapter(this, this.activity, dataListBookSnap, viewPagerBookSnap);
        viewPagerBookSnap.setAdapter(bookSnapAdapter);
        // Keeps three pages on each side of the current one bound, and with clipping disabled
        // neighbouring pages can draw outside the pager's bounds.
        viewPagerBookSnap.setOffscreenPageLimit(3);
        viewPagerBookSnap.setClipChildren(false);
        viewPagerBookSnap.setClipToPadding(false);
        // ViewPager2's first child is its internal RecyclerView; turning off its overscroll
        // removes the edge glow at both ends.
        viewPagerBookSnap.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);
        viewPagerBookSnap.setCurrentItem(lastBookSnapIdx);

        // onResume runs this every time, so the previous callback is removed first; otherwise
        // listeners would pile up on the pager across resumes.
        if (pageChangeCallback != null) {
            viewPagerBookSnap.unregisterOnPageChangeCallback(pageChangeCallback);
        }
        pageChangeCallback = new ViewPager2.OnPageChangeCallback(){

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                try
                {
                    int nextItem = viewPagerBookSnap.getCurrentItem();

                    lastBookSnapIdx = nextItem;

                    // Loads more once the selection passes half a page before the end;
                    // PAGE_SIZE_10 / 2 is evaluated first with integer division. With 12 books and
                    // a half-page of 5, positions 8 to 11 trigger a load while 7 does not.
                    if(nextItem > (dataListBookSnap.size() - Const.PAGE_SIZE_10 /2))
                    {
                        //fetch more
                        loadMorePage();
                    }

                    return;
                }
                catch (Exception ex)
                {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }

            }
        };
        viewPagerBookSnap.registerOnPageChangeCallback(pageChangeCallback);

        fetchDataListBookSnap(hndThreadFetch);
    }

    private void showResultBookSnap()
    {
        // The non-empty branch can run before this instance creates an adapter; the adapter built
        // next in initDataListBookSnap already receives the list.
        if (CollectionUtils.isEmpty(dataListBookSnap))
        {
            layoutBookSnap.setVisibility(View.GONE);
        } else
        {
            if (bookSnapAdapter != null) {
                bookSnapAdapter.setDataList(dataListBookSnap);
                bookSnapAdapter.notifyDataSetChanged();
            }
            layoutBookSnap.setVisibility(View.VISIBLE);
        }
    }

    private void fetchDataListBookSnap(Handler hndThreadFetch)
    {
        // Data already loaded by an earlier instance: skip the network and only send the
        // completion message.
        if (!CollectionUtils.isEmpty(dataListBookSnap))
        {
            Message message = new Message();
            hndThreadFetch.sendMessage(message);
            return;
        }

        // The flag is set on the UI thread before the worker starts, so a second call during the
        // fetch returns early.
        if (isFetchingFirst) {
            return;
        }
        isFetchingFirst = true;
        progressBookSnap.setVisibility(View.VISIBLE);

        Thread thread = new Thread()
        {
            public void run()
            {
                try
                {
                    if (getNetwork(activity) == null)
                    {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        Message message = new Message();
                        hndThreadFetch.sendMessage(message);
                        return;
                    }

                    // The first fetch always requests page 1; loadMorePage pre-increments from
                    // here.
                    page = 1;

                    //pick two random favourite categories
                    Set<String> categoryFav = new HashSet<>();

                    try{
                        FavouriteCategoryRepository favouriteCategoryRepository = new FavouriteCategoryRepository(MyApplication.getAppContext().getApplicationContext());

                        // Only the first page of favourites is used as candidates.
                        Page<RealmFavouriteCategory> pageCategory = favouriteCategoryRepository.getAll(0, Const.PAGE_SIZE_10);

                        List<String> randomCategory = new ArrayList<>();

                        for (RealmFavouriteCategory row: pageCategory.getRows()
                             ) {
                            String temp = row.getId();
                            randomCategory.add(temp);
                        }

                        Random rand = new Random();

                        // Two independent draws may pick the same id and the set collapses
                        // duplicates, so one or two categories are sent. With no favourites,
                        // nextInt(0) throws, the catch logs it, and the set stays empty, so null
                        // is passed as the category filter.
                        categoryFav.add(randomCategory.get(rand.nextInt(randomCategory.size())));

                        categoryFav.add(randomCategory.get(rand.nextInt(randomCategory.size())));

                    } catch (Exception ex){
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage());
                    }

                    //init params
                    String provider = NewsProvider.TAMARIND_FIREBASE;

                    //search
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(provider);

                    Page<Book> topBookPage = new Page<>(0, Const.PAGE_SIZE_10);

                    if(isLoadNewest.get()) {
                        // The first fetch asks for PAGE_SIZE_3 rows, a smaller page than
                        // loadMorePage uses, continuing from the static cursor.
                        topBookPage = newsSearchService.searchBookNewest(null, null, (categoryFav.size() > 0 ? new ArrayList<>(categoryFav) : null), null, null, page, Const.PAGE_SIZE_3, lastDocument, SearchMode.ALMOST);
                    } else {
                        topBookPage = newsSearchService.searchBookMostStar(null, null, (categoryFav.size() > 0 ? new ArrayList<>(categoryFav) : null), null, null, page, Const.PAGE_SIZE_3, lastDocument, SearchMode.ALMOST);
                    }

                    isLoadNewest.set(!isLoadNewest.get());

                    // Rows are appended on this worker thread; the UI is refreshed afterwards
                    // through showResultBookSnap on the main thread.
                    addDataItem(topBookPage.getRows(), false);

                    if(topBookPage.getRows().size() > 0) {
                        lastDocument = topBookPage.getLast();
                    }
                    else {
                        // An empty result makes the subscribed handler run loadMorePage, which
                        // tries the next page with the other ordering.
                        EventBusUtils.post(new OnLoadMoreEvent());
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResultBookSnap();
                            progressBookSnap.setVisibility(View.GONE);
                        }
                    });

                } catch (Exception ex)
                {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
                finally
                {
                    // Runs on success and on failure, so the spinner is hidden, the guard cleared
                    // and the completion message sent even when the search throws.
                    hideProgressBar(progressBookSnap);
                    isFetchingFirst = false;

                    Message message = new Message();
                    hndThreadFetch.sendMessage(message);
                }
            }
        };

        thread.start();
    }

    private void loadMorePage(){

        // Atomically claims the load; a concurrent or repeated trigger returns here without
        // starting another thread.
        if(!isLoadingMore.compareAndSet(false, true)){
            return;
        }

        Thread thread = new Thread()
        {
            public void run()
            {
                try
                {
                    isLoadingMore.set(true);

                    // Posted while the flag is true, so the main-thread handler shows
                    // progressLoadMore; the posts made after clearing the flag hide it again.
                    EventBusUtils.post(new OnLoadMoreDoneEvent());

                    if (getNetwork(activity) == null)
                    {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        // Every exit path clears the flag and posts the event, so the spinner is
                        // hidden and later loads are allowed.
                        isLoadingMore.set(false);

                        EventBusUtils.post(new OnLoadMoreDoneEvent());

                        return;
                    }

                    //pick two random favourite categories
                    Set<String> categoryFav = new HashSet<>();

                    try{
                        FavouriteCategoryRepository favouriteCategoryRepository = new FavouriteCategoryRepository(MyApplication.getAppContext().getApplicationContext());
                        Page<RealmFavouriteCategory> pageCategory = favouriteCategoryRepository.getAll(0, Const.PAGE_SIZE_10);

                        List<String> randomCategory = new ArrayList<>();

                        for (RealmFavouriteCategory row: pageCategory.getRows()
                        ) {
                            String temp = row.getId();
                            randomCategory.add(temp);
                        }

                        Random rand = new Random();

                        categoryFav.add(randomCategory.get(rand.nextInt(randomCategory.size())));

                        categoryFav.add(randomCategory.get(rand.nextInt(randomCategory.size())));

                    } catch (Exception ex){
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage());
                    }

                    //init params
                    String provider = NewsProvider.TAMARIND_FIREBASE;

                    //search
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(provider);

                    Page<Book> topBookPage = new Page<>(0, Const.PAGE_SIZE_10);

                    if(isLoadNewest.get()) {
                        // page is pre-incremented, so the first load-more after a first fetch
                        // requests page 2; the cursor comes from the previous non-empty result.
                        topBookPage = newsSearchService.searchBookNewest(null, null, (categoryFav.size() > 0 ? new ArrayList<>(categoryFav) : null), null, null, ++page, Const.PAGE_SIZE_10, lastDocument, SearchMode.ALMOST);
                    } else {
                        topBookPage = newsSearchService.searchBookMostStar(null, null, (categoryFav.size() > 0 ? new ArrayList<>(categoryFav) : null), null, null, ++page, Const.PAGE_SIZE_10, lastDocument, SearchMode.ALMOST);
                    }

                    isLoadNewest.set(!isLoadNewest.get());

                    // Kept final for the UI runnable, which appends these rows on the main thread
                    // before the adapter is refreshed.
                    final List<Book> newRows = topBookPage.getRows();

                    if(topBookPage.getRows().size() > 0) {

                        lastDocument = topBookPage.getLast();
                    }
                    else {
                        EventBusUtils.post(new OnLoadMoreEvent());
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataItem(newRows, false);
                            showResultBookSnap();

                            // Cleared only after the rows are in the list, so a page change during
                            // the append cannot start an overlapping load.
                            isLoadingMore.set(false);

                            EventBusUtils.post(new OnLoadMoreDoneEvent());
                        }
                    });

                } catch (Exception ex)
                {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    isLoadingMore.set(false);
                    EventBusUtils.post(new OnLoadMoreDoneEvent());
                }
            }
        };

        thread.start();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        try {
            // Rebuilds views, adapter and callback on each resume, then starts the first fetch if
            // the shared list is empty.
            initView();

            try{
                // Jumps without animation back to the page remembered in the static index.
                viewPagerBookSnap.setCurrentItem(lastBookSnapIdx, false);
            }
            catch (Exception ex){
                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            }
        }
        catch (Exception ex)
        {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscribers below receive events only between onStart and onStop.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();

        try
        {
            Animatoo.INSTANCE.animateSlideRight(activity);
        }
        catch (Exception ex)
        {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLoadMoreDoneEvent event)
    {
        try
        {
            // Follows the current load flag rather than anything in the event, so the same event
            // type both shows and hides the spinner. If it arrives before onResume has looked up
            // progressLoadMore, the resulting exception is just logged.
            if(isLoadingMore.get()) {
                progressLoadMore.setVisibility(View.VISIBLE);
            } else {
                progressLoadMore.setVisibility(View.GONE);
            }
        }
        catch (Exception ex)
        {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLoadMoreEvent event)
    {
        try
        {
            loadMorePage();
        }
        catch (Exception ex)
        {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnChangeSnapBackgroundColorEvent event)
    {
        try
        {
            // Passes 0 as the index given to randomGradientOrientation.
            changeBackgroundColor(event.getColor(), 0);
        }
        catch (Exception ex)
        {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void addDataItem(Book newsArray, boolean isFront)
    {
        // Skips books already present, as judged by Book.equals, so overlapping pages add nothing
        // twice; the linear contains check makes each add cost grow with the list length.
        if (dataListBookSnap != null && !dataListBookSnap.contains(newsArray))
        {
            if(isFront){
                dataListBookSnap.add(0, newsArray);
            }
            else{
                dataListBookSnap.add(newsArray);
            }
        }
    }

    /**
     * Adds each book in order; with isFront true each one goes to index 0, so the batch ends up
     * reversed at the head of the list.
     */
    private void addDataItem(List<Book> newsArrayList, boolean isFront)
    {
        for (Book item : newsArrayList
        )
        {
            addDataItem(item, isFront);
        }
    }

    private void hideProgressBar(ProgressBar progressBar)
    {
        try
        {
            // Posts to the UI thread so it can be called from the fetch worker.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
        catch (Exception ex)
        {
        }
    }

    private void adjustOrientation(){
    }

    @Override
    public void adjustMarginBottom() {
        try
        {
            // Runs only while UINavBottomUtils has no bottom margin recorded yet.
            if(!UINavBottomUtils.marginBottom.isPresent()) {
                mainContainer = activity.findViewById(R.id.mainContainer);
                View rootView = mainContainer.getRootView();
                UINavBottomUtils.adjustBottomInBookSnapLegacy(activity, rootView, mainContainer);
            }
        }
        catch (Exception ex)
        {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void doSnapChangeHomeCover()
    {
        // Paints with key 0 of the cache, so randomColor must already have run.
        changeBackgroundColor(colorCache.get(0), 0);
    }

    private void randomColor(){

        for (int i = 0; i < COLOR_SIZE;  i ++
        ) {
            // Math.random() * 0xFFFFFF gives 0 to 0xFFFFFE, and OR-ing 0xFF000000 makes it fully
            // opaque, so each of the four values is a whole random opaque color, not one channel.
            // For example 0x00123456 becomes 0xFF123456.
            int red = (int) (Math.random() * 0xFFFFFF) | 0xFF000000;
            int green = (int) (Math.random() * 0xFFFFFF) | 0xFF000000;
            int blue = (int) (Math.random() * 0xFFFFFF) | 0xFF000000;
            int blue2 = (int) (Math.random() * 0xFFFFFF) | 0xFF000000;

            ColorSettingInReel colorSettingInReel = new ColorSettingInReel(red);
            colorSettingInReel.setColor1(red);
            colorSettingInReel.setColor2(green);
            colorSettingInReel.setColor3(blue);
            colorSettingInReel.setColor4(blue2);
            colorSettingInReel.setColorGradient(true);

            colorCache.put(i, colorSettingInReel);
        }

        // The values are copied, shuffled and written back to keys 0 to COLOR_SIZE - 1, so each
        // key gets a randomly placed set; get(i) needs at least COLOR_SIZE values, which the loop
        // above has just stored.
        List<ColorSettingInReel> cacheValue = new ArrayList<>(colorCache.values());
        Collections.shuffle(cacheValue);

        for (int i = 0; i < COLOR_SIZE; i++) {
            colorCache.put(i, cacheValue.get(i));
        }
    }

    private void changeBackgroundColor(ColorSettingInReel colorSettingInReel, int i){

        try
        {
            layoutBackground = activity.findViewById(R.id.layoutBackground);

            // Gradient sets use all four colors; otherwise the first color is repeated so the
            // GradientDrawable fills a solid color.
            if(colorSettingInReel.isColorGradient()) {
                int colors[] = new int[]{
                        colorSettingInReel.getColor1(),
                        colorSettingInReel.getColor2(),
                        colorSettingInReel.getColor3(),
                        colorSettingInReel.getColor4(),
                };

                GradientDrawable gradientDrawable = new GradientDrawable(
                        BookSnapAdapter.randomGradientOrientation(i),
                        colors);

                float radius = 30;

                // The eight entries are the x and y radius for each of the four corners.
                float[] cornerRadii = new float[8];
                for (int ii = 0; ii < 8; ii++) {
                    cornerRadii[ii] = radius;
                }

                gradientDrawable.setCornerRadii(cornerRadii);
                gradientDrawable.setCornerRadius(0f);

                layoutBackground.setBackground(gradientDrawable);
            } else {
                int colors[] = new int[]{
                        colorSettingInReel.getColor1(),
                        colorSettingInReel.getColor1(),
                };

                GradientDrawable gradientDrawable = new GradientDrawable(
                        BookSnapAdapter.randomGradientOrientation(i),
                        colors);

                layoutBackground.setBackground(gradientDrawable);
            }

            // Drawn at one-third opacity so the background stays muted behind the pager.
            layoutBackground.setAlpha(0.33f);

            try{
                View layoutBackgroundDarkOverlay = activity.findViewById(R.id.layoutBackgroundDarkOverlay);

                // The dark overlay is shown only in night mode; a failure here is logged on its
                // own, so the background set above is kept.
                if(ThemeService.getInstance().getNightMode()) {
                    layoutBackgroundDarkOverlay.setVisibility(View.VISIBLE);
                } else {
                    layoutBackgroundDarkOverlay.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            }
        }
        catch (Exception ex)
        {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
