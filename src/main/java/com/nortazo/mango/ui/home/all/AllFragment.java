/*
 * Builds the home tab's content: a grid of shortcut tiles, a highlight carousel, a
 * continuous-reading row, a "today" row and six category rows, plus floating buttons and banner ad
 * slots. onCreateView binds every section to its views and shows whatever the static lists already
 * hold. onResume starts loading through initChildViewData, where each fetch runs on a worker
 * thread, reads a BookCacheService entry or queries the search service, posts its rows to the UI
 * thread and then signals a Handler that starts the next fetch. Book lists, paging cursors, saved
 * scroll states and the carousel index are static, so they outlive one fragment instance, and a
 * fetch skips all work when its list is already filled. Events delivered between onStart and
 * onStop prepend suggestions, rebuild the continuous-reading row, toggle the move-to-top button
 * and open the download dialog.
 */
package com.nortazo.mango.ui.home.all;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.nortazo.mango.BookChartActivity;
import com.nortazo.mango.BookRelatedActivity;
import com.nortazo.mango.Const;
import com.nortazo.mango.ExtendBookActivity;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.StudyEnglishActivity;
import com.nortazo.mango.UserCollectionActivity;
import com.nortazo.mango.flutter.FlutterUtils;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookHighlight;
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.Collection;
import com.nortazo.mango.model.ListItemSizeTypeEnum;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.RealmFavouriteCategory;
import com.nortazo.mango.model.RealmReadingBook;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.RealmSuggestionBook;
import com.nortazo.mango.model.RelatedTypeEnum;
import com.nortazo.mango.model.TopTypeEnum;
import com.nortazo.mango.model.event.OnChangeHighlightImageEvent;
import com.nortazo.mango.model.event.OnDownloadingFileReadyEvent;
import com.nortazo.mango.model.event.OnFetchRecentBookEvent;
import com.nortazo.mango.model.event.OnFetchSuggestionBookEvent;
import com.nortazo.mango.model.event.OnSaveSuggestionBookEvent;
import com.nortazo.mango.model.event.OnScrollAtEndEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.repository.FavouriteCategoryRepository;
import com.nortazo.mango.repository.ReadingBookRepository;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.repository.SuggestionBookRepository;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.HomeSettingService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.activity.authorpage.AuthorPageActivity;
import com.nortazo.mango.ui.activity.bookdetail.DownloadItemBottomDialog;
import com.nortazo.mango.ui.activity.booksnap.BookSnapActivity;
import com.nortazo.mango.ui.activity.subscriptionplan.SubscriptionPlanActivity;
import com.nortazo.mango.ui.common.AppShareData;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.community.CommunityActivity;
import com.nortazo.mango.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.mango.ui.home.all.highlight.HighlightAdapter;
import com.nortazo.mango.ui.home.continuousreading.BookReadingHistoryActivity;
import com.nortazo.mango.ui.home.continuousreading.listview.ContinuousReadingAdapter;
import com.nortazo.mango.ui.quotations.activity.home.QuotationsSlideShowActivity;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.TooltipUtils;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import io.flutter.embedding.android.FlutterActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AllFragment extends Fragment {
    private AllViewModel settingViewModel;
    private View root;
    /**
     * Host activity captured in onCreateView. Worker threads and click handlers use it for
     * runOnUiThread, startActivity and the BookCacheService calls, so it is only valid while this
     * view belongs to that activity.
     */
    private Activity activity;
    private LinearLayout layoutHighlight;
    private ProgressBar progressHighlight;
    private LinearLayout layoutContinuousReading;
    private LinearLayout layoutToday;
    private LinearLayout layoutNgonTinhHayNhat;
    private LinearLayout layoutTruyenHayNhat;
    private LinearLayout layoutKinhTe;
    private LinearLayout layoutYHoc;
    private LinearLayout layoutVanHocTrongNuoc;
    private LinearLayout layoutVanHocNuocNgoai;
    private LinearLayout layoutTatCaLichSuDoc;
    private LinearLayout layoutTatCaNgonTinh;
    private LinearLayout layoutTatCaTruyen;
    private LinearLayout layoutTatCaKinhTe;
    private LinearLayout layoutTatCaYHoc;
    private LinearLayout layoutTatCaVanHocTrongNuoc;
    private LinearLayout layoutTatCaVanHocNuocNgoai;
    /**
     * Section wrappers. From layoutNgonTinhParent on, checkHomeSetting shows or hides them from
     * the home settings, while layoutContinuousReadingParent is toggled by
     * showResultContinuousReading. The inner layoutX fields above are hidden separately whenever a
     * section's list is empty.
     */
    private LinearLayout layoutContinuousReadingParent;
    private LinearLayout layoutNgonTinhParent;
    private LinearLayout layoutTruyenParent;
    private LinearLayout layoutKinhTeParent;
    private LinearLayout layoutYHocParent;
    private LinearLayout layoutVanHocTrongNuocParent;
    private LinearLayout layoutVanHocNuocNgoaiParent;
    private FloatingActionButton btnTiktok;
    private FloatingActionButton btnChatbot;
    private FloatingActionButton btnVip;
    private FloatingActionButton btnMoveToTop;
    private NestedScrollView scrollView;
    private ImageView btnGuideLichSuDoc;
    private ProgressBar progressToday;
    private ProgressBar progressNgonTinhHayNhat;
    private ProgressBar progressTruyenHayNhat;
    private ProgressBar progressKinhTe;
    private ProgressBar progressYHoc;
    private ProgressBar progressVanHocTrongNuoc;
    private ProgressBar progressVanHocNuocNgoai;
    /**
     * Adapter for the highlight ViewPager2. It is built over the static dataListHighlight, so a
     * new fragment instance shows slides loaded by an earlier one at once.
     */
    private HighlightAdapter highlightAdapter;
    private RecyclerView recyclerViewContinuousReading;
    private ContinuousReadingAdapter recyclerViewContinuousReadingAdapter;
    private RecyclerView recyclerViewToday;
    private FavouriteAdapter recyclerViewTodayAdapter;
    private RecyclerView recyclerViewNgonTinhHayNhat;
    private FavouriteAdapter recyclerViewNgonTinhHayNhatAdapter;
    private RecyclerView recyclerViewTruyenHayNhat;
    private FavouriteAdapter recyclerViewTruyenHayNhatAdapter;
    private RecyclerView recyclerViewKinhTe;
    private FavouriteAdapter recyclerViewKinhTeAdapter;
    private RecyclerView recyclerViewYHoc;
    private FavouriteAdapter recyclerViewYHocAdapter;
    private RecyclerView recyclerViewVanHocTrongNuoc;
    private FavouriteAdapter recyclerViewVanHocTrongNuocAdapter;
    private RecyclerView recyclerViewVanHocNuocNgoai;
    private FavouriteAdapter recyclerViewVanHocNuocNgoaiAdapter;
    /**
     * Layout managers are kept in fields so that onPause can ask each row for its scroll state and
     * store it in the matching static Parcelable below.
     */
    private RecyclerView.LayoutManager recyclerViewLayoutManagerToday;
    private RecyclerView.LayoutManager recyclerViewLayoutManagerNgonTinhHayNhat;
    private RecyclerView.LayoutManager recyclerViewLayoutManagerTruyenHayNhat;
    private RecyclerView.LayoutManager recyclerViewLayoutManagerKinhTe;
    private RecyclerView.LayoutManager recyclerViewLayoutManagerYHoc;
    private RecyclerView.LayoutManager recyclerViewLayoutManagerVanHocTrongNuoc;
    private RecyclerView.LayoutManager recyclerViewLayoutManagerVanHocNuocNgoai;
    /**
     * Scroll states written in onPause and restored in the initDataList methods, so a row reopens
     * at its last offset even when the fragment instance is new. They are static and therefore
     * shared by every instance of this fragment.
     */
    private static Parcelable recyclerViewStateToday;
    private static Parcelable recyclerViewStateNgonTinhHayNhat;
    private static Parcelable recyclerViewStateTruyenHayNhat;
    private static Parcelable recyclerViewStateKinhTe;
    private static Parcelable recyclerViewStateYHoc;
    private static Parcelable recyclerViewStateVanHocTrongNuoc;
    private static Parcelable recyclerViewStateVanHocNuocNgoai;
    private ViewPager2 viewPagerHighlight;
    /**
     * Page counters. Each fetch resets its counter to the first page right before calling the
     * search service, so these never advance past that first page in the code shown.
     */
    private int pageContinuousReading = 0;
    private int pageToday = 1;
    private int pageNgonTinhHayNhat = 1;
    private int pageTruyenHayNhat = 1;
    private int pageKinhTe = 1;
    private int pageYHoc = 1;
    private int pageVanHocTrongNuoc = 1;
    private int pageVanHocNuocNgoai = 1;

    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;

    /**
     * Delay in milliseconds between automatic carousel moves: 5 * 1000 = 5000 ms. onResume posts
     * sliderRunnable with this delay, and every page selection posts it again.
     */
    public static final int SLIDER_INTREVAL_MILLIS = 5 * 1000;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the fragment. sliderRunnable therefore touches the pager on that thread.
     */
    private Handler sliderHandler = new Handler();

    /**
     * Public static category id lists. Where this class uses one, the same list filters that
     * section's searchBookMostStar query and, serialized with JsonUtils, becomes the relatedId of
     * the section's see-all screen. As a result, the row and its full list draw on the same
     * categories.
     */
    public static List<String> CATEGORY_NGONTINH = Arrays.asList("72d0270c218ed19fd01569969eede61c", "19959ffcb44d6148e7de73cc7a681e2c", "b44e54ed97958c63d1fb7dec04cb48a2", "74b5cdfb0fbdb522f4cfe494f16808c4", "b0d40f6278264802f8ef319f1f5d0073");
    public static List<String> CATEGORY_TRUYENNGAN = Arrays.asList("be3d4544e06ca5b4d40c2044c8d982b5", "9d045ec249568db851d8bce77a9eaac3", "ba392900f67206205334b6cd9bd10052", "fdbf71c677b5971e6d4a109c7460c921");
    public static List<String> CATEGORY_HOIKY = Arrays.asList("4962cd44dc5349cde65a57e833ff8c0b", "f7acb42a797f523013e88dfdec950360", "0d37ab9d3e26c6bf61c7ace3637a364e", "eefbcc580fc6e3fd4cf580219d574f11", "a55fa00b39280565bf5129d3281c51d4", "841f4ff49581dc6474cb3bc84a4f3899", "24f77705928f0db50f4a5797c6f04a2e", "49ea2fc33c9a534ff3398960853a6bbf", "55c41226303bcaf05e87c5d11df38ff0", "908119323571882911c5c9324e54936d");
    public static List<String> CATEGORY_TRUYENCUOI = Arrays.asList("0f043256d396aad7946782e74fa093f4", "a1cda8aeedb5c378cdce188a7e7eb987", "70e8d292574d2d942940f28bc7cc3992", "2ada0d89f658154f4cdcd3e3f353c283");
    public static List<String> CATEGORY_COTICH = Arrays.asList("a23904bb74dc6a1e57fb8e7c161460c6", "4e400a2e98f341d54bf0132c0e21b7bf");
    public static List<String> CATEGORY_KINHDI = Arrays.asList("8d32cb714d84814b4090ea61cdca6435", "ed25767f8bd3951bafc19213b115bbbb", "013bfa07ee29c441d6b88667d27a869c", "8c494c594bc457bf39bc75905eccb8cf", "1e31f9380655b47bed05ceeb30d45e11", "8b1c83359a19efacdac02d3ea681929e", "94b657e641b8c953938b0e7bebe0a216", "d0ce700ad1a4ba872593edd6367b640f", "1f182990cc3004e9630666d4a4111ae2");
    public static List<String> CATEGORY_SGK = Arrays.asList("22f08a4bba10554a7f59f5225f267737", "0521a28bad26ead158e2b52c6cefb8f1", "d11d6ad8401127d555a1da23b19f44bd");
    public static List<String> CATEGORY_TRUYENMA = Arrays.asList("3345f668a3af46ebe92dd989032ffd5e", "c4236ae1169f825f209580f220e82072", "17f9b9a4695c0ac2bbd1bb1613a5f399", "777b44351745a7e94835ab31b76bfd3a", "0bf577576046133c571ca19d78ecdd0c", "35f578b3cf9afcae2932b3c357a58ec9", "f1b5f1feb73c875b447a58ae96ea4779", "d4906e87599cae6ef516c815dddd4eb8", "57a0b66cdce03aba874b725c9951ee20");

    private Gson gson = new Gson();
    /**
     * Backing list of the continuous-reading adapter. Unlike the other section lists, it is
     * cleared and refilled on every successful refresh rather than filled once.
     */
    private static List<Book> dataListContinuousReading = new ArrayList<>();
    /**
     * Time of the newest book shown in the continuous-reading row. It is compared against the
     * freshly loaded value to skip a redundant redraw. It stays -1 after a load that found nothing
     * and starts at 0, so the first load always redraws.
     */
    public static long lastTimeContinuousReading = 0;
    /**
     * Highlight books shared by every instance. Once filled, fetchDataListHighlight returns at
     * once, and nothing in this class clears the list.
     */
    private static List<Book> dataListHighlight = new ArrayList<>();
    /**
     * Index of the carousel page last shown. sliderRunnable and the onPageSelected callback update
     * it, and initDataListHighlight restores it, so a recreated fragment resumes on the same
     * slide.
     */
    private static int lastHighlightIdx = 0;
    /**
     * Paging cursor for the today query: the last document of the previous result page, as
     * returned by Page.getLast(). An empty result leaves the previous cursor in place. The other
     * lastX fields play the same role for their own sections.
     */
    private static DocumentSnapshot lastToday = null;
    private static List<Book> dataListToday = new ArrayList<>();
    private static DocumentSnapshot lastNgonTinhHayNhat = null;
    private static List<Book> dataListNgonTinhHayNhat = new ArrayList<>();
    private static DocumentSnapshot lastTruyenHayNhat = null;
    private static List<Book> dataListTruyenHayNhat = new ArrayList<>();

    private static DocumentSnapshot lastKinhTe = null;
    private static List<Book> dataListKinhTe = new ArrayList<>();
    private static DocumentSnapshot lastYHoc = null;
    private static List<Book> dataListYHoc = new ArrayList<>();
    private static DocumentSnapshot lastVanHocTrongNuoc = null;
    private static List<Book> dataListVanHocTrongNuoc = new ArrayList<>();
    private static DocumentSnapshot lastVanHocNuocNgoai = null;
    private static List<Book> dataListVanHocNuocNgoai = new ArrayList<>();

    /**
     * Advances the carousel by one page and wraps to the start. It does not reschedule itself:
     * calling setCurrentItem triggers the onPageSelected callback registered in
     * initDataListHighlight, which removes any pending copy and posts this runnable again. The
     * periodic loop therefore depends on that callback.
     */
    private Runnable sliderRunnable = new Runnable() {
        @Override
        public void run() {
            try {

                int idx = lastHighlightIdx;
                // Selects the stored index first, so the step below counts from lastHighlightIdx
                // even when the visible page differs from it.
                viewPagerHighlight.setCurrentItem(idx);

                // wrap around to the first slide after the last highlight
                if (viewPagerHighlight.getCurrentItem() == dataListHighlight.size() - 1) {
                    viewPagerHighlight.setCurrentItem(0);
                    idx = 0;
                } else {
                    // Example with 4 highlights: from page 1 the index becomes 2. From page 3
                    // (size - 1) the branch above returns to 0. With an empty list, size - 1 is -1
                    // and never matches, so idx becomes 1 and the guard below returns.
                    idx = viewPagerHighlight.getCurrentItem() + 1;
                    viewPagerHighlight.setCurrentItem(idx);
                }

                // Stored before the bounds check, so even a skipped background change keeps the
                // index that the next run starts from.
                lastHighlightIdx = idx;

                // Guards the get below. An index can exceed the list when the list is empty or
                // shorter than the pager's page count.
                if (CollectionUtils.isEmpty(dataListHighlight) || dataListHighlight.size() <= idx) {
                    return;
                }

                Book book = dataListHighlight.get(idx);
                // Only posts an event with the book. The blurred backdrop is handled by whatever
                // subscribes to OnChangeHighlightImageEvent.
                changeHighlightBlurBackground(book);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        }
    };

    private final Handler loadMoreHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        }

    };

    /**
     * Inflates the layout without attaching it to the container, as a Fragment must, and stores
     * the activity for later use. It then binds the views. Network loading waits until onResume.
     */
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        settingViewModel = ViewModelProviders.of(this).get(AllViewModel.class);
        root = inflater.inflate(R.layout.fragment_all, container, false);
        activity = getActivity();
        initView();
        return root;
    }

    /**
     * Navigation tiles are set up first, because resizeMenu, called at the end of checkNavigation,
     * marks the main screen as loaded. Then every section is bound to its view and static list.
     */
    private void initView() {
        checkNavigation();
        initChildView();

        // These buttons and ad slots are configured half a second after view creation, on the main
        // looper. The lambdas use root, which is this instance's inflated view.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            checkExtendBook();
            checkSupport(root);
            checkVip(root);
            checkShowAds(root);
        }, 500);

        // The chatbot button is configured five seconds after view creation. Until then it keeps
        // whatever visibility the layout defines.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            checkChatbot(root);
        }, 5000);
    }

    /**
     * Binds each section and shows any data already in its static list, before any fetch runs. A
     * single try covers all sections, so an exception in one init skips every section after it.
     */
    private void initChildView() {
        try {

            initHighlight(root, new Handler());
            initTruyenHayNhat(root);
            initNgonTinhHayNhat(root);
            initKinhTe(root);
            initYHoc(root);
            initVanHocTrongNuoc(root);
            initVanHocNuocNgoai(root);

            // Section wrappers are shown or hidden here as well as in onResume, so the first frame
            // already matches the home settings.
            checkHomeSetting();
            initToday(root, new Handler());
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Starts the loading chain. The highlight fetch runs after layoutHighlight's next layout pass.
     * When it finishes, the six category fetches run one after another: each passes a Handler
     * whose callback starts the next, and each fetch signals its Handler when done or skipped. The
     * today fetch runs separately 200 ms later.
     */
    private void initChildViewData() {
        try {
            layoutHighlight.post(() -> {

                try {

                    // Handlers created inside this posted lambda run on the main thread, as do the
                    // nested ones created inside their callbacks. Each fetch method therefore
                    // starts, and shows its progress bar, on the UI thread.
                    fetchDataListHighlight(new Handler(new Handler.Callback() {
                        public boolean handleMessage(Message msg) {

                            // The category chain is posted as its own main-thread message rather
                            // than run inside this callback, so the recent-books post below is
                            // queued without waiting for it.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                try {
                                    // Order of the chain: TruyenHayNhat, NgonTinhHayNhat, KinhTe,
                                    // YHoc, VanHocTrongNuoc, VanHocNuocNgoai. A section whose home
                                    // setting is off only passes the signal along.
                                    fetchDataListTruyenHayNhat(new Handler(new Handler.Callback() {
                                        public boolean handleMessage(Message msg) {
                                            try {
                                                fetchDataListNgonTinhHayNhat(new Handler(new Handler.Callback() {
                                                    public boolean handleMessage(Message msg) {
                                                        try {
                                                            fetchDataListKinhTe(new Handler(new Handler.Callback() {
                                                                public boolean handleMessage(Message msg) {
                                                                    try {
                                                                        fetchDataListYHoc(new Handler(new Handler.Callback() {
                                                                            public boolean handleMessage(Message msg) {
                                                                                try {
                                                                                    fetchDataListVanHocTrongNuoc(new Handler(new Handler.Callback() {
                                                                                        public boolean handleMessage(Message msg) {
                                                                                            try {
                                                                                                // Last link. It gets a plain Handler, so its
                                                                                                // completion message is handled by the default
                                                                                                // Handler.handleMessage, which does nothing.
                                                                                                fetchDataListVanHocNuocNgoai(new Handler());
                                                                                            } catch (Exception e) {
                                                                                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                                                                            }
                                                                                            return false;
                                                                                        }
                                                                                    }));
                                                                                } catch (Exception e) {
                                                                                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                                                                }
                                                                                return false;
                                                                            }
                                                                        }));
                                                                    } catch (Exception e) {
                                                                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                                                    }
                                                                    return false;
                                                                }
                                                            }));
                                                        } catch (Exception e) {
                                                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                                        }
                                                        return false;
                                                    }
                                                }));
                                            } catch (Exception e) {
                                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                            }
                                            return false;
                                        }
                                    }));
                                } catch (Exception e) {
                                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                }
                            }, 0);

                            // Half a second after the highlight step, this asks
                            // onMessageEvent(OnFetchRecentBookEvent) to rebuild the
                            // continuous-reading row. The delivery only arrives while the fragment
                            // is registered between onStart and onStop.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                EventBusUtils.post(new OnFetchRecentBookEvent());
                            }, 500);
                            // Returning false lets the message fall through to the Handler's own
                            // handleMessage, which does nothing for these handlers.
                            return false;
                        }
                    }));

                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }


            });

            // The today row loads 200 ms after onResume, independent of the chain. Its completion
            // signal goes to a plain Handler and starts nothing.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                fetchDataListToday(new Handler());
            }, 200);


        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Maps each home setting flag to a section: Home1 VanHocNuocNgoai, Home2 NgonTinh, Home3
     * KinhTe, Home4 Truyen, Home5 YHoc, Home6 VanHocTrongNuoc. The fetch methods check the same
     * flags, so a hidden section also skips its network call. It runs again in onResume, so a
     * changed setting applies when the user returns.
     */
    private void checkHomeSetting() {
        layoutVanHocNuocNgoaiParent = (LinearLayout) root.findViewById(R.id.layoutVanHocNuocNgoaiParent);
        layoutNgonTinhParent = (LinearLayout) root.findViewById(R.id.layoutNgonTinhParent);
        layoutKinhTeParent = (LinearLayout) root.findViewById(R.id.layoutKinhTeParent);
        layoutTruyenParent = (LinearLayout) root.findViewById(R.id.layoutTruyenParent);
        layoutYHocParent = (LinearLayout) root.findViewById(R.id.layoutYHocParent);
        layoutVanHocTrongNuocParent = (LinearLayout) root.findViewById(R.id.layoutVanHocTrongNuocParent);

        // The view lookups above must run first. This method is the only place in the class that
        // assigns these wrapper fields.
        if (HomeSettingService.getEnableHome1()) {
            layoutVanHocNuocNgoaiParent.setVisibility(View.VISIBLE);
        } else {
            layoutVanHocNuocNgoaiParent.setVisibility(View.GONE);
        }

        if (HomeSettingService.getEnableHome2()) {
            layoutNgonTinhParent.setVisibility(View.VISIBLE);
        } else {
            layoutNgonTinhParent.setVisibility(View.GONE);
        }

        if (HomeSettingService.getEnableHome3()) {
            layoutKinhTeParent.setVisibility(View.VISIBLE);
        } else {
            layoutKinhTeParent.setVisibility(View.GONE);
        }

        if (HomeSettingService.getEnableHome4()) {
            layoutTruyenParent.setVisibility(View.VISIBLE);
        } else {
            layoutTruyenParent.setVisibility(View.GONE);
        }

        if (HomeSettingService.getEnableHome5()) {
            layoutYHocParent.setVisibility(View.VISIBLE);
        } else {
            layoutYHocParent.setVisibility(View.GONE);
        }

        if (HomeSettingService.getEnableHome6()) {
            layoutVanHocTrongNuocParent.setVisibility(View.VISIBLE);
        } else {
            layoutVanHocTrongNuocParent.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the shortcut tiles. Each tile plays the alpha tap animation and then opens a screen.
     * The BookRelatedActivity tiles pass relatedType, a JSON relatedId list, relatedPrefixEnable
     * and a localized relatedNote title. Some handlers start the activity from a new worker
     * thread, others directly in the click handler.
     */
    private void checkNavigation() {
        LinearLayout navReels = (LinearLayout) root.findViewById(R.id.layoutNavReels);
        LinearLayout navBook = (LinearLayout) root.findViewById(R.id.layoutNavSach);
        LinearLayout navBookAudio = (LinearLayout) root.findViewById(R.id.layoutNavSachNoi);
        LinearLayout navStory = (LinearLayout) root.findViewById(R.id.layoutNavTruyen);
        LinearLayout navComic = (LinearLayout) root.findViewById(R.id.layoutNavTruyenTranh);
        LinearLayout navPoem = (LinearLayout) root.findViewById(R.id.layoutNavTho);
        LinearLayout navForeign = (LinearLayout) root.findViewById(R.id.layoutNavNgoaiVan);
        LinearLayout navCollection = (LinearLayout) root.findViewById(R.id.layoutNavTuyenTap);
        LinearLayout navChart = (LinearLayout) root.findViewById(R.id.layoutNavBxh);
        LinearLayout navQuotes = (LinearLayout) root.findViewById(R.id.layoutNavDanhNgon);
        LinearLayout navAuthor = (LinearLayout) root.findViewById(R.id.layoutNavAuthor);
        LinearLayout navCommunity = (LinearLayout) root.findViewById(R.id.layoutNavCongDong);
        LinearLayout navStudyEnglish = (LinearLayout) root.findViewById(R.id.layoutNavHocTiengAnh);
        LinearLayout navBilingual = (LinearLayout) root.findViewById(R.id.layoutNavSongNgu);
        LinearLayout navShowMore = (LinearLayout) root.findViewById(R.id.layoutNavShowMore);

        checkShowMoreMenu();

        // Opens BookSnapActivity with an empty bundle and applies the slide-left transition to the
        // current activity.
        navReels.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            Intent intent = new Intent(activity, BookSnapActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                            Animatoo.INSTANCE.animateSlideLeft(activity);
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });

        navBook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            // Lists are filtered by book type. The relatedId extra is a
                            // one-element JSON array holding the BookType name, here epub. The
                            // audio, story, comic and poem tiles below differ only in that name
                            // and in the title resource.
                            bundle.putString("relatedType", RelatedTypeEnum.BOOK_TYPE.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(BookType.epub.name())));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            // The title comes from a string resource looked up by name through the
                            // main activity instance, so the name must exist among the app's
                            // string resources.
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_book"));
                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });

        navBookAudio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.BOOK_TYPE.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(BookType.audio.name())));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_book_audio"));
                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });

        navStory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.BOOK_TYPE.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(BookType.story_epub.name())));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_story"));
                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });

        // Unlike the neighbouring book-type tiles, this handler builds the bundle and starts the
        // activity in the click handler itself, with no worker thread.
        navComic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("relatedType", RelatedTypeEnum.BOOK_TYPE.name());
                    bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(BookType.comic.name())));
                    bundle.putBoolean("relatedPrefixEnable", false);
                    bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_comic"));
                    Intent intent = new Intent(activity, BookRelatedActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        navPoem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.BOOK_TYPE.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(BookType.poem.name())));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_poem"));
                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });

        navForeign.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            // Selects the FOREIGN_LANGUAGE related type instead of BOOK_TYPE.
                            // BookRelatedActivity still receives the same four keys.
                            bundle.putString("relatedType", RelatedTypeEnum.FOREIGN_LANGUAGE.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList("")));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_foreign"));
                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });

        navCollection.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, UserCollectionActivity.class);
                    // Opens UserCollectionActivity with only relatedType, the prefix flag and a
                    // title. No relatedId is put in the bundle.
                    bundle.putString("relatedType", RelatedTypeEnum.USER_COLLECTION.name());
                    bundle.putBoolean("relatedPrefixEnable", false);
                    bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_collection"));
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        // The chart, quotes, community and study tiles open their screens with an empty bundle,
        // straight from the click handler.
        navChart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, BookChartActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        navQuotes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, QuotationsSlideShowActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        navAuthor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            Intent intent = new Intent(activity, AuthorPageActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });

        navCommunity.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, CommunityActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        navStudyEnglish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, StudyEnglishActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        navBilingual.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.BILINGUAL_LANGUAGE.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList("")));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_bilingual"));
                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });

        navShowMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    // Shown on the main activity instance's fragment manager, with a fixed tag,
                    // rather than through this fragment's activity field.
                    ShowMoreMenuBottomDialog moreBottomDialog = new ShowMoreMenuBottomDialog(MainActivity.mainActivityInstance);
                    moreBottomDialog.show(MainActivity.mainActivityInstance.getSupportFragmentManager(), "showMoreMenuBottomDialog");
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        // Tile widths are set only after all listeners are attached. resizeMenu also raises the
        // main-screen-loaded flag.
        resizeMenu();

        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            navReels.setVisibility(View.GONE);
            navBookAudio.setVisibility(View.GONE);
            navCommunity.setVisibility(View.GONE);
            navQuotes.setVisibility(View.GONE);
            navStudyEnglish.setVisibility(View.GONE);
            navBilingual.setVisibility(View.GONE);
        } else {
            navReels.setVisibility(View.VISIBLE);
            navBookAudio.setVisibility(View.VISIBLE);
            navCommunity.setVisibility(View.VISIBLE);
            navQuotes.setVisibility(View.VISIBLE);
            navStudyEnglish.setVisibility(View.VISIBLE);
            navBilingual.setVisibility(View.VISIBLE);
        }
    }

    private void checkShowMoreMenu() {
        LinearLayout navShowMore = (LinearLayout) root.findViewById(R.id.layoutNavShowMore);

        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            navShowMore.setVisibility(View.GONE);
        } else {
            navShowMore.setVisibility(View.VISIBLE);
        }
    }

    private void checkExtendBook() {
        LinearLayout layoutShowExtend = (LinearLayout) root.findViewById(R.id.layoutShowExtend);

        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            layoutShowExtend.setVisibility(View.GONE);
        } else {
            layoutShowExtend.setVisibility(View.VISIBLE);
        }

        // Opens ExtendBookActivity with an empty bundle. The same layoutShowExtend view is also
        // used by the scroll handler to decide whether to show the move-to-top button.
        layoutShowExtend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(activity, ExtendBookActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Gives every tile the same width derived from the screen width, so the FlexboxLayout wraps
     * them into even rows. The multiplier on a ten-column share sets how many tiles fit per row.
     */
    private void resizeMenu() {
        FlexboxLayout layoutFlexbox = (FlexboxLayout) root.findViewById(R.id.layoutFlexbox);
        LinearLayout navReels = (LinearLayout) root.findViewById(R.id.layoutNavReels);
        LinearLayout navBook = (LinearLayout) root.findViewById(R.id.layoutNavSach);
        LinearLayout navBookAudio = (LinearLayout) root.findViewById(R.id.layoutNavSachNoi);
        LinearLayout navStory = (LinearLayout) root.findViewById(R.id.layoutNavTruyen);
        LinearLayout navComic = (LinearLayout) root.findViewById(R.id.layoutNavTruyenTranh);
        LinearLayout navPoem = (LinearLayout) root.findViewById(R.id.layoutNavTho);
        LinearLayout navForeign = (LinearLayout) root.findViewById(R.id.layoutNavNgoaiVan);
        LinearLayout navCollection = (LinearLayout) root.findViewById(R.id.layoutNavTuyenTap);
        LinearLayout navChart = (LinearLayout) root.findViewById(R.id.layoutNavBxh);
        LinearLayout navQuotes = (LinearLayout) root.findViewById(R.id.layoutNavDanhNgon);
        LinearLayout navAuthor = (LinearLayout) root.findViewById(R.id.layoutNavAuthor);
        LinearLayout navCommunity = (LinearLayout) root.findViewById(R.id.layoutNavCongDong);
        LinearLayout navStudyEnglish = (LinearLayout) root.findViewById(R.id.layoutNavHocTiengAnh);
        LinearLayout navBilingual = (LinearLayout) root.findViewById(R.id.layoutNavSongNgu);
        LinearLayout navShowMore = (LinearLayout) root.findViewById(R.id.layoutNavShowMore);

        // Screen width as reported by UIUtils. The result is written straight into
        // LayoutParams.width, which Android reads as pixels.
        int availableWidth = UIUtils.getScreenWidth(getActivity());
        // A 20-pixel allowance is removed before dividing.
        availableWidth -= 20;

        // Base divisor. The multiplier below enlarges each share, so fewer than ten tiles fit on a
        // row: 10 / 1.93 gives about 5.2 on a phone in portrait.
        int colunms = 10;

        float margin;

        // Multipliers: tablet landscape 1, tablet portrait 1.2, phone landscape 1.2, phone
        // portrait 1.93.
        if (UIUtils.isTablet(getActivity())) {
            if (UIUtils.isLandscape(getActivity())) {
                margin = 1;
            } else {
                margin = 1.2f;
            }
        } else {
            if (UIUtils.isLandscape(getActivity())) {
                margin = 1.2f;
            } else {
                margin = 1.93f;
            }
        }

        // Example, phone portrait with width 1080: (1080 - 20) * 1.93 / 10 = 204.58, cast down to
        // 204. The int cast truncates rather than rounds.
        int newWidth = (int) (availableWidth * margin / colunms);

        // Tablets are capped at 180. For instance, a 2560-wide tablet in landscape gives 2540 * 1
        // / 10 = 254, which becomes 180.
        if (UIUtils.isTablet(getActivity()) && newWidth > 180) {
            newWidth = 180;
        }

        // Mutates the existing layout params in place. This only resizes the tiles because
        // requestLayout is called on each one below.
        navBook.getLayoutParams().width = newWidth;
        navBookAudio.getLayoutParams().width = newWidth;
        navStory.getLayoutParams().width = newWidth;
        navComic.getLayoutParams().width = newWidth;
        navPoem.getLayoutParams().width = newWidth;
        navForeign.getLayoutParams().width = newWidth;
        navCollection.getLayoutParams().width = newWidth;
        navChart.getLayoutParams().width = newWidth;
        navQuotes.getLayoutParams().width = newWidth;
        navAuthor.getLayoutParams().width = newWidth;
        navCommunity.getLayoutParams().width = newWidth;
        navStudyEnglish.getLayoutParams().width = newWidth;
        navBilingual.getLayoutParams().width = newWidth;
        navShowMore.getLayoutParams().width = newWidth;
        navReels.getLayoutParams().width = newWidth;

        // Every tile and the flexbox are asked to lay out again, so the new widths take effect on
        // the next pass.
        navBook.requestLayout();
        navBookAudio.requestLayout();
        navStory.requestLayout();
        navComic.requestLayout();
        navPoem.requestLayout();
        navForeign.requestLayout();
        navCollection.requestLayout();
        navChart.requestLayout();
        navQuotes.requestLayout();
        navAuthor.requestLayout();
        navCommunity.requestLayout();
        navStudyEnglish.requestLayout();
        navBilingual.requestLayout();
        navShowMore.requestLayout();
        navReels.requestLayout();
        layoutFlexbox.requestLayout();

        // Shared flag set once the menu has been sized. It is read through AppShareData, outside
        // this class.
        AppShareData.MAIN_SCREEN_LOADED_DONE.set(true);
    }

    private void checkChatbot(View root) {
        try {

            btnChatbot = (FloatingActionButton) root.findViewById(R.id.btnChatbot);

            // Both conditions are checked each time this runs, which is five seconds after view
            // creation.
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) || !FlutterUtils.isAbiSupported()) {
                btnChatbot.setVisibility(View.GONE);
            } else {
                btnChatbot.setVisibility(View.VISIBLE);
            }

            btnChatbot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        // Launches a FlutterActivity bound to an engine cached under this id. An
                        // engine must already be registered in the Flutter engine cache under the
                        // same id for the screen to start.
                        Intent intent = FlutterActivity.withCachedEngine("chatbot_flutter_engine_id").build(activity);
                        activity.startActivity(intent);
                        Animatoo.INSTANCE.animateSlideLeft(activity);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        EventBusUtils.post(new OnShowToastEvent("title_setting_open_tiktok_error", CuteToast.ERROR));
                    }
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkSupport(View root) {
        try {

            btnTiktok = (FloatingActionButton) root.findViewById(R.id.btnTiktok);

            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                btnTiktok.setVisibility(View.GONE);
            } else {
                btnTiktok.setVisibility(View.VISIBLE);
            }

            btnTiktok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        // The id is read only when the setting key exists. Otherwise supportId is
                        // null.
                        String supportId = ConfigCacheService.hasSettingKey("SETTING_SUPPORT_TIKTOK_ID") ? (String) ConfigCacheService.getSettingValue("SETTING_SUPPORT_TIKTOK_ID") : null;
                        // The id is appended to a fixed base URL and opened with ACTION_VIEW,
                        // which starts whatever app or browser handles that URL.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tiktok.com/" + supportId));
                        // Uses the Fragment's own startActivity, unlike most handlers here, which
                        // go through the activity field. If no app handles the intent, the
                        // exception is caught below and a toast event is posted.
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        EventBusUtils.post(new OnShowToastEvent("title_setting_open_tiktok_error", CuteToast.ERROR));
                    }
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkVip(View root) {
        try {

            btnVip = (FloatingActionButton) root.findViewById(R.id.btnVip);

            // Visibility is set before the animation starts. The wobble is started whether or not
            // the button ends up hidden.
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                btnVip.setVisibility(View.GONE);
            } else {
                btnVip.setVisibility(View.VISIBLE);
            }

            btnVip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(activity, SubscriptionPlanActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });

            // Starts an animation that repeats without end. Nothing in this class cancels it.
            startUnbalancedWobble(btnVip);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Rotates around the Y axis with a swing that shrinks each time: -25, 20, -15, 10, -5, 2
     * degrees at 10% steps, then holds near 0 until the cycle ends. Over 1200 ms the swing takes
     * the first 720 ms and the last 480 ms stay still before the next cycle.
     */
    void startUnbalancedWobble(View view) {

        // Keyframe fractions run from 0 to 1 across the animation's duration. The first and last
        // keyframes are 0, so each restart begins from rest.
        PropertyValuesHolder wobble = PropertyValuesHolder.ofKeyframe(View.ROTATION_Y,
                Keyframe.ofFloat(0.0f, 0f),      // start
                Keyframe.ofFloat(0.1f, -25f),    // big left
                Keyframe.ofFloat(0.2f, 20f),     // big right
                Keyframe.ofFloat(0.3f, -15f),
                Keyframe.ofFloat(0.4f, 10f),
                Keyframe.ofFloat(0.5f, -5f),
                Keyframe.ofFloat(0.6f, 2f),
                Keyframe.ofFloat(1.0f, 0f)
        );

        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(btnVip, wobble);
        // Duration of one cycle. The shrinking swing covers the first 60% of it.
        anim.setDuration(1200);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        // INFINITE repeats combined with RESTART play each cycle from the 0 keyframe rather than
        // reversing.
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.setRepeatMode(ObjectAnimator.RESTART);
        anim.start();
    }

    /**
     * Plays a single 1000 ms rotationY pass through -20, 20, -10, 10 and back to 0, slowing toward
     * the end. No repeat count is set, so it stops after one pass.
     */
    void startBounceRotateLoop(View view) {
        ObjectAnimator bounceWobble = ObjectAnimator.ofFloat(view, "rotationY", -20f, 20f, -10f, 10f, 0f);
        bounceWobble.setDuration(1000);
        bounceWobble.setInterpolator(new DecelerateInterpolator());
        bounceWobble.start();
    }

    /**
     * Ties the scroll view to the move-to-top button. Each scroll change posts an event, and the
     * OnScrollAtEndEvent handler decides whether the button shows. The button itself scrolls to
     * the top and hides.
     */
    private void checkMoveToTopBtn() {
        scrollView = (NestedScrollView) root.findViewById(R.id.scrollView);
        btnMoveToTop = (FloatingActionButton) root.findViewById(R.id.btnMoveToTop);

        // Every scroll change goes through the event bus rather than updating the button directly,
        // so the button reacts only while this fragment is registered.
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });

        // Jumps to the top without animation and hides the button at once, before any further
        // scroll event arrives.
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    scrollView.scrollTo(0, 0);
                    btnMoveToTop.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });


    }

    /**
     * Returns the active network, or null when the device has no default network. Every fetcher
     * treats null as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo reports only the current default network. A non-null result does
        // not prove that the backend is reachable.
        return connectivityManager.getActiveNetworkInfo();
    }

    private void initContinuousReading(View root, Handler callback) {
        layoutTatCaLichSuDoc = (LinearLayout) root.findViewById(R.id.layoutTatCaLichSuDoc);
        layoutContinuousReadingParent = (LinearLayout) root.findViewById(R.id.layoutContinuousReadingParent);
        layoutContinuousReading = (LinearLayout) root.findViewById(R.id.layoutContinuousReading);
        btnGuideLichSuDoc = (ImageView) root.findViewById(R.id.btnGuideLichSuDoc);
        // Shows the list from the previous load once this instance's adapter exists; the refetch's
        // own update is posted to the UI thread after this.
        initDataListContinuousReading(root, callback);
        showResultContinuousReading();
    }

    /**
     * Hides the whole continuous-reading section when the list is empty. Otherwise it hands the
     * list to the adapter and shows it. It also sets the see-all and hint listeners, which are set
     * again on every call.
     */
    private void showResultContinuousReading() {
        // An empty list hides the section through its wrapper, not the inner row, unlike the other
        // sections.
        if (CollectionUtils.isEmpty(dataListContinuousReading)) {
            layoutContinuousReadingParent.setVisibility(View.GONE);
        } else {
            recyclerViewContinuousReadingAdapter.setDataList(dataListContinuousReading);
            recyclerViewContinuousReadingAdapter.notifyDataSetChanged();
            layoutContinuousReadingParent.setVisibility(View.VISIBLE);
        }

        // Opens the reading-history screen with an empty bundle, from a worker thread.
        layoutTatCaLichSuDoc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            Intent intent = new Intent(activity, BookReadingHistoryActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });

        // Shows the localized hint as a tooltip anchored to the guide icon.
        btnGuideLichSuDoc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TooltipUtils.show(activity, btnGuideLichSuDoc, new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_continuous_reading_hint"));
            }
        });
    }

    /**
     * Creates a single-row horizontal grid and a fresh adapter over the static list, then starts
     * the refresh. This runs on each OnFetchRecentBookEvent, so the adapter is replaced every
     * time, and no saved scroll state is restored for this row.
     */
    private void initDataListContinuousReading(View root, Handler callback) {

        recyclerViewContinuousReading = (RecyclerView) root.findViewById(R.id.recyclerViewContinuousReading);
        // Span count 1 with horizontal orientation gives a single scrolling row.
        NoCrashGridLayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, 1, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewContinuousReading.setLayoutManager(recyclerViewLayoutManager);
        recyclerViewContinuousReadingAdapter = new ContinuousReadingAdapter(activity, dataListContinuousReading);
        recyclerViewContinuousReading.setAdapter(recyclerViewContinuousReadingAdapter);

        // The refresh runs on a worker thread. Its result is posted back after
        // showResultContinuousReading has already shown the old list.
        fetchDataListContinuousReading(callback);
    }

    /**
     * Loads up to 20 reading-history ids from the local repository, then takes books from the
     * cache entry LAST_DATA_READING_BOOK, or fetches and caches them by id when that entry is
     * missing. The row is redrawn only when the newest book's time differs from
     * lastTimeContinuousReading. The finally block signals the callback on every path.
     */
    private void fetchDataListContinuousReading(Handler callback) {
        new Thread() {
            @Override
            public void run() {
                try {

                    // The offline check runs before the local repository is read, so with no
                    // network even local history is not loaded.
                    if (getNetwork(getActivity()) == null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        callback.sendMessage(new Message());
                        return;
                    }

                    pageContinuousReading = 0;

                    // Repository reads start at offset 0 and are limited to Const.PAGE_SIZE_20.
                    ReadingBookRepository readingBookRepository = new ReadingBookRepository(MyApplication.getAppContext().getApplicationContext());
                    // The rows come back in repository order. That order becomes idList and later
                    // decides the order of the fetched books.
                    Page<RealmReadingBook> readingBookPage = readingBookRepository.getAll(0, Const.PAGE_SIZE_20);
                    List<String> idList = new LinkedList<>();

                    for (RealmReadingBook realmReadingBook : readingBookPage.getRows()) {
                        idList.add(realmReadingBook.getId());
                    }


                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                    TypeToken<List<Book>> typeTokenBook = new TypeToken<List<Book>>() {
                    };
                    // This overload gets no age limit, unlike the other cache reads here. In this
                    // class the entry is written only below, when it was missing.
                    Page<Book> cachePage = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_READING_BOOK", typeTokenBook);
                    List<Book> books = new LinkedList<>();

                    long lastTime = -1;

                    // When there is no cache, the books are fetched by id from the search service.
                    if (cachePage == null) {
                        books = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(idList);

                        if (!CollectionUtils.isEmpty(books)) {
                            // The search result may come in any order, so it is re-sorted to the
                            // repository order. For example, ids [a, b] with result [b, a] give
                            // [a, b].
                            books = sortBookListBySequenceIds(books, idList);
                            // Records the first repository id under LAST_DATA_READING_BOOK_ID in
                            // the state store.
                            stateRepository.save(new RealmState("LAST_DATA_READING_BOOK_ID", idList.get(0)));
                            BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_READING_BOOK", books);
                            // The newest entry's time becomes the change marker compared below.
                            lastTime = books.get(0).getTime();
                        }

                    } else {

                        // A cached page with no rows leaves books empty and lastTime at -1.
                        if (!CollectionUtils.isEmpty(cachePage.getRows())) {
                            books = cachePage.getRows();
                            lastTime = cachePage.getRows().get(0).getTime();
                        }
                    }

                    // Example: first load with newest time 5000 differs from the initial 0, so the
                    // row redraws. A later load that gives 5000 again returns here. An empty
                    // result gives -1: it redraws once to clear the row and is skipped afterwards.
                    // Because the return is inside try, the finally still signals the callback.
                    if (lastTime == lastTimeContinuousReading) {
                        return;
                    }

                    // Updated on the worker thread before the UI update runs.
                    lastTimeContinuousReading = lastTime;
                    final List<Book> rows = books;

                    // The list and the adapter are touched only on the UI thread, so the adapter
                    // never sees a list changing under it.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Cleared and refilled in place so that the adapter keeps its
                            // reference to the same list.
                            if (dataListContinuousReading != null) {
                                dataListContinuousReading.clear();
                            }

                            // addDataItem appends in order and skips books the list already
                            // contains.
                            if (!CollectionUtils.isEmpty(rows)) {
                                addDataItem(dataListContinuousReading, rows, false);
                            }
                            recyclerViewContinuousReadingAdapter.notifyDataSetChanged();
                            showResultContinuousReading();
                        }
                    });

                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Signals completion on every path, including the redraw-skipped return above.
                    callback.sendMessage(new Message());
                }
            }
        }.start();

    }

    /**
     * Orders the books by sequenceIdList. An id with no matching book is skipped, and a book whose
     * id is not in the list is left out. If bookList holds two books with the same id, the later
     * one wins. Example: ids [a, b, c] and books [c, a] give [a, c].
     */
    private List<Book> sortBookListBySequenceIds(List<Book> bookList, List<String> sequenceIdList) {
        Map<String, Book> bookMap = new HashMap<>();
        for (Book book : bookList) {
            bookMap.put(book.getId(), book);
        }

        List<Book> result = new LinkedList<>();
        for (String id : sequenceIdList) {
            if (bookMap.get(id) != null) {
                result.add(bookMap.get(id));
            }
        }

        return result;
    }


    /**
     * Binds the today row and shows any books already in its static list.
     */
    private void initToday(View root, Handler callback) {
        layoutToday = (LinearLayout) root.findViewById(R.id.layoutToday);
        progressToday = (ProgressBar) root.findViewById(R.id.progressToday);
        initDataListToday(root, callback);
        showResultToday();
    }

    /**
     * Hides the row when the list is empty. Otherwise it re-hands the list to the adapter and
     * shows the row.
     */
    private void showResultToday() {

        if (CollectionUtils.isEmpty(dataListToday)) {
            layoutToday.setVisibility(View.GONE);
        } else {
            recyclerViewTodayAdapter.setDataList(dataListToday);
            recyclerViewTodayAdapter.notifyDataSetChanged();
            layoutToday.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a two-row horizontal grid over the static list and restores its saved scroll state.
     */
    private void initDataListToday(View root, Handler callback) {

        recyclerViewToday = (RecyclerView) root.findViewById(R.id.recyclerViewToday);//assign

        // Span count 2 with horizontal orientation lays the items out in two rows that scroll
        // sideways. Every category row below uses the same layout.
        GridLayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, 2, LinearLayoutManager.HORIZONTAL, false);

        recyclerViewToday.setLayoutManager(recyclerViewLayoutManager);
        // SCREEN_2_7_10 is passed to FavouriteAdapter as the item size type. The category rows use
        // the same value.
        recyclerViewTodayAdapter = new FavouriteAdapter(activity, dataListToday, ListItemSizeTypeEnum.SCREEN_2_7_10);
        recyclerViewToday.setAdapter(recyclerViewTodayAdapter);
        // Kept so that onPause can save this row's scroll position.
        recyclerViewLayoutManagerToday = recyclerViewToday.getLayoutManager();

        // Restores the offset saved by any earlier instance's onPause. A failed restore is only
        // logged.
        try {
            if (recyclerViewStateToday != null) {
                recyclerViewLayoutManagerToday.onRestoreInstanceState(recyclerViewStateToday);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Fills the today row once. It takes the three first favourite categories from the local
     * repository, then reads LAST_DATA_TODAY, which is cached for 15 minutes, or runs a
     * newest-books search on those categories. Three seconds after a fetch it asks for suggestions
     * to be prepended.
     */
    private void fetchDataListToday(Handler callback) {
        // A filled list skips the whole fetch. Nothing in this class clears dataListToday, so the
        // 15-minute cache only matters after the static list starts out empty, as in a new
        // process.
        if (!CollectionUtils.isEmpty(dataListToday)) {
            callback.sendMessage(new Message());
            return;
        }

        // Called on the main thread, before the worker starts. It is hidden both in the posted
        // update and in the finally.
        progressToday.setVisibility(View.VISIBLE);

        new Thread() {

            @Override
            public void run() {
                try {

                    // With no network, the dialog is shown and the method returns early without
                    // reading the cache.
                    if (getNetwork(getActivity()) == null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        callback.sendMessage(new Message());
                        return;
                    }

                    // The search always asks for page 1 and relies on lastToday as its cursor.
                    pageToday = 1;
                    FavouriteCategoryRepository categoryRepository = new FavouriteCategoryRepository(MyApplication.getAppContext().getApplicationContext());
                    // At most Const.PAGE_SIZE_3 favourite categories are used as the filter.
                    Page<RealmFavouriteCategory> favouriteCategoryPage = categoryRepository.getAll(0, Const.PAGE_SIZE_3);


                    List<String> idList = new ArrayList<>();

                    for (RealmFavouriteCategory realmFavouriteCategory : favouriteCategoryPage.getRows()) {
                        idList.add(realmFavouriteCategory.getId());
                    }

                    TypeToken<List<Book>> typeTokenBook = new TypeToken<List<Book>>() {
                    };
                    // Cache reads with an age limit return null when the entry is missing or,
                    // presumably, too old. Either way the search below runs.
                    Page<Book> cachePage = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_TODAY", Const._15_MINUTES, typeTokenBook);

                    // searchBookNewest gets the favourite category ids, the page, the
                    // device-dependent page size and the cursor. Its rows are written straight
                    // back to the cache.
                    if (cachePage == null) {
                        cachePage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookNewest(null, null, idList,
                                pageToday, getPageSize(), lastToday);
                        // The rows are saved even when empty, so an empty result is served from
                        // the cache until the entry ages out.
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_TODAY", cachePage.getRows());
                    }

                    final List<Book> rows = cachePage.getRows();

                    // Each call creates a Timer that posts OnFetchSuggestionBookEvent after 3000
                    // ms. The event's subscriber runs on the main thread, as declared by
                    // ThreadMode.MAIN.
                    new Timer().schedule(new TimerTask() {
                        public void run() {
                            EventBusUtils.post(new OnFetchSuggestionBookEvent());
                        }
                    }, 3000);

                    // The cursor moves only when rows came back, so an empty page keeps the
                    // previous one.
                    if (cachePage.getRows().size() > 0) {
                        lastToday = cachePage.getLast();
                    }

                    // A zero-delay post to the main looper. The list and adapter change on the UI
                    // thread only.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        addDataItem(dataListToday, rows, false);
                        recyclerViewTodayAdapter.notifyDataSetChanged();
                        showResultToday();
                        progressToday.setVisibility(View.GONE);
                    }, 0);

                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs even after an exception, so a failed fetch does not leave the spinner
                    // showing.
                    hideProgressBar(progressToday);
                    callback.sendMessage(new Message());
                }
            }
        }.start();


    }

    /**
     * Binds the carousel and shows any highlights already in the static list.
     */
    private void initHighlight(View root, Handler callback) {
        progressHighlight = (ProgressBar) root.findViewById(R.id.progressHighlight);
        layoutHighlight = (LinearLayout) root.findViewById(R.id.layoutHighlight);
        initDataListHighlight(root, callback);
        showResultHighlight();
    }

    /**
     * Configures the ViewPager2 carousel: neighbouring pages peek in at the sides, pages are
     * scaled by their distance from the centre, and every page change reschedules the
     * auto-advance.
     */
    private void initDataListHighlight(View root, Handler callback) {

        viewPagerHighlight = root.findViewById(R.id.highlightContainer);
        // The adapter gets the pager itself as well as the static list.
        highlightAdapter = new HighlightAdapter(activity, dataListHighlight, viewPagerHighlight);
        viewPagerHighlight.setAdapter(highlightAdapter);
        // Keeps three pages on each side of the current one laid out, so the neighbours stay drawn
        // while clipping is off.
        viewPagerHighlight.setOffscreenPageLimit(3);
        // Turning clipping off, together with the side padding below, lets the pages next to the
        // current one show inside the padding.
        viewPagerHighlight.setClipChildren(false);
        viewPagerHighlight.setClipToPadding(false);

        // Side padding must be set before the first layout so that the page width leaves room for
        // the peeking neighbours.
        adjustHighlightPadding(viewPagerHighlight);

        // The pager's only child is its internal RecyclerView. Setting its overscroll mode removes
        // the edge glow at the first and last slide.
        viewPagerHighlight.getChildAt(0).setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        // Puts 20 pixels between neighbouring pages.
        compositePageTransformer.addTransformer(new MarginPageTransformer(20));
        // Scales each page's height by its distance from the centre.
        compositePageTransformer.addTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                // scaleY = 0.85 + 0.14 * (1 - |position|). The centred page (0) gets 0.99,
                // neighbours at ±1 get 0.85, half-way (±0.5) gets 0.92, and pages two away (±2)
                // shrink to 0.71.
                float r = 1 - Math.abs(position);
                page.setScaleY(0.85f + r * 0.14f);
            }
        });

        viewPagerHighlight.setPageTransformer(compositePageTransformer);
        // Restores the slide index from the static field. If the list is still empty the pager has
        // no page to select.
        viewPagerHighlight.setCurrentItem(lastHighlightIdx);

        // Runs on every page change, whether it comes from a swipe or from sliderRunnable.
        viewPagerHighlight.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                lastHighlightIdx = position;
                // Removing before posting keeps only one pending auto-advance, so a manual swipe
                // restarts the 5-second wait.
                sliderHandler.removeCallbacks(sliderRunnable);
                sliderHandler.postDelayed(sliderRunnable, SLIDER_INTREVAL_MILLIS);
            }
        });

    }

    /**
     * Sets equal start and end padding as a percentage of the screen width. A larger percentage
     * means a narrower current page and wider visible neighbours.
     */
    private void adjustHighlightPadding(ViewPager2 pager) {
        try {
            int screenWidth = UIUtils.getScreenWidth(activity);

            float paddingPercent;

            // Percentages: tablet landscape 30, tablet portrait 20, phone landscape 20, phone
            // portrait 10.
            if (UIUtils.isTablet(getActivity())) {
                if (UIUtils.isLandscape(getActivity())) { // Landscape
                    paddingPercent = 30f;
                } else { // Portrait
                    paddingPercent = 20f;
                }
            } else { // Phone
                if (UIUtils.isLandscape(getActivity())) { // Landscape
                    paddingPercent = 20f;
                } else { // Portrait
                    paddingPercent = 10f;
                }
            }

            // Example, phone portrait with width 1080: 1080 * 10 / 100 = 108 on each side. A
            // 2560-wide tablet in landscape gets 768.
            int padding = (int) (screenWidth * paddingPercent / 100);
            // Relative padding swaps sides in right-to-left layouts. The top and bottom are left
            // at 0.
            pager.setPaddingRelative(padding, 0, padding, 0);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Posts the book on the event bus and changes nothing locally.
     */
    private void changeHighlightBlurBackground(Book book) {
        EventBusUtils.post(new OnChangeHighlightImageEvent(book));
    }

    /**
     * Hides the carousel when the list is empty. Otherwise it re-hands the list to the adapter,
     * shows the carousel and posts a background change for the current slide.
     */
    private void showResultHighlight() {
        if (CollectionUtils.isEmpty(dataListHighlight)) {
            layoutHighlight.setVisibility(View.GONE);
        } else {
            // Notifying the adapter here is what brings a list filled by fetchDataListHighlight
            // onto the screen.
            highlightAdapter.setDataList(dataListHighlight);
            highlightAdapter.notifyDataSetChanged();
            layoutHighlight.setVisibility(View.VISIBLE);

            try {
                // The pager's current index can point past the list, so it is checked before use.
                int idx = viewPagerHighlight.getCurrentItem();

                // Example: with 3 highlights and the pager on 3, the check returns and no
                // background event is posted.
                if (CollectionUtils.isEmpty(dataListHighlight) || dataListHighlight.size() <= idx) {
                    return;
                }

                changeHighlightBlurBackground(dataListHighlight.get(viewPagerHighlight.getCurrentItem()));
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Fills the carousel once. It reads LAST_DATA_HIGHLIGHT, cached for 15 minutes, or fetches 20
     * highlights and resolves them to books. The finally block signals the callback even on the
     * offline return, so the category chain in initChildViewData always continues.
     */
    private void fetchDataListHighlight(Handler callback) {
        // A filled static list skips the fetch and signals right away. Nothing in this class
        // clears dataListHighlight.
        if (!CollectionUtils.isEmpty(dataListHighlight)) {
            callback.sendMessage(new Message());
            return;
        }

        // Called on the main thread, before the worker starts.
        progressHighlight.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {

                    // The offline return skips the data but still goes through finally, which
                    // hides the spinner and signals the callback.
                    if (getNetwork(getActivity()) == null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    TypeToken<List<Book>> typeToken = new TypeToken<List<Book>>() {
                    };
                    // Cached book rows are used directly. The highlight-to-book conversion below
                    // runs only on a cache miss.
                    Page<Book> page = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_HIGHLIGHT", Const._15_MINUTES, typeToken);

                    // The fetch asks for page 1 with Const.PAGE_SIZE_20 and no cursor. The
                    // resolved books are saved, even when empty.
                    if (page == null) {
                        // Highlight rows carry book ids. convertBookHighlightToBook turns them
                        // into books in highlight order.
                        Page<BookHighlight> pageBookHighlight = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchHighlight(1, Const.PAGE_SIZE_20, null);
                        page = convertBookHighlightToBook(pageBookHighlight);
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_HIGHLIGHT", page.getRows());
                    }

                    final List<Book> rows = page.getRows();

                    // addDataItem skips books already present, so a repeated highlight shows only
                    // once.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        addDataItem(dataListHighlight, rows, false);
                        showResultHighlight();
                        progressHighlight.setVisibility(View.GONE);
                    }, 0);

                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Signals the next step of the chain on every path.
                    hideProgressBar(progressHighlight);
                    callback.sendMessage(new Message());
                }
            }
        }.start();
    }

    /**
     * An empty input returns an empty page without a network call. Otherwise the highlight rows'
     * book ids, in order, are resolved by convertBookIdToBook. The page and page size are copied
     * from the highlight page.
     */
    private Page<Book> convertBookHighlightToBook(Page<BookHighlight> pageBookHighlight) throws Exception {
        // An empty highlight page gives an empty book page, so the carousel stays hidden.
        if (CollectionUtils.isEmpty(pageBookHighlight.getRows())) {
            return new Page<>(new ArrayList<>(), pageBookHighlight.getPage(), pageBookHighlight.getPageSize(), 0);
        }

        List<String> bookIdList = new ArrayList<>();

        for (BookHighlight bookHight : pageBookHighlight.getRows()) {
            bookIdList.add(bookHight.getBookId());
        }

        List<Book> bookList = convertBookIdToBook(bookIdList);

        // The fourth constructor argument is 0 in both branches of this method.
        return new Page<>(bookList, pageBookHighlight.getPage(), pageBookHighlight.getPageSize(), 0);
    }

    /**
     * Resolves ids to books in idList order and drops ids that have no book, as
     * sortBookListBySequenceIds also does. A repeated id yields the same
     * book twice; addDataItem drops the repeat later.
     */
    private List<Book> convertBookIdToBook(List<String> idList) throws Exception {
        List<Book> bookList = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(idList);
        Map<String, Book> bookMap = new HashMap<>();
        for (Book book : bookList) {
            bookMap.put(book.getId(), book);
        }

        List<Book> result = new ArrayList<>();
        for (String id : idList) {
            if (MapUtils.getObject(bookMap, id) == null) {
                continue;
            }
            result.add(bookMap.get(id));
        }
        return result;
    }


    /**
     * Binds the NgonTinhHayNhat row and shows any books already in its static list. The other
     * category sections follow the same pattern.
     */
    private void initNgonTinhHayNhat(View root) {
        layoutTatCaNgonTinh = (LinearLayout) root.findViewById(R.id.layoutTatCaNgonTinh);
        layoutNgonTinhHayNhat = (LinearLayout) root.findViewById(R.id.layoutNgonTinh);

        progressNgonTinhHayNhat = (ProgressBar) root.findViewById(R.id.progressNgonTinhHayNhat);
        initDataListNgonTinhHayNhat(root);
        showResultNgonTinhHayNhat();
    }

    /**
     * Hides the row when its list is empty, shows it otherwise, and sets the see-all handler. This
     * runs again after every fetch.
     */
    private void showResultNgonTinhHayNhat() {
        if (CollectionUtils.isEmpty(dataListNgonTinhHayNhat)) {
            layoutNgonTinhHayNhat.setVisibility(View.GONE);
        } else {
            recyclerViewNgonTinhHayNhatAdapter.setDataList(dataListNgonTinhHayNhat);
            recyclerViewNgonTinhHayNhatAdapter.notifyDataSetChanged();
            layoutNgonTinhHayNhat.setVisibility(View.VISIBLE);
        }

        // The see-all handler for this row filters by book type, like its query. The other see-all
        // handlers filter by the category list their row queries.
        layoutTatCaNgonTinh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.BOOK_TYPE.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(BookType.story_epub.name())));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ngon_tinh"));
                            // topType star is passed along with the filter, so the full list can
                            // use the same most-star ranking as this row's searchBookMostStar
                            // query.
                            bundle.putString("topType", TopTypeEnum.star.name());
                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Builds the two-row horizontal grid over the static list and restores its saved scroll
     * offset.
     */
    private void initDataListNgonTinhHayNhat(View root) {

        recyclerViewNgonTinhHayNhat = (RecyclerView) root.findViewById(R.id.recyclerViewNgonTinh);//assign

        // Each init creates a new layout manager, so the state saved in onPause is the only
        // carry-over of the scroll position.
        GridLayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, 2, LinearLayoutManager.HORIZONTAL, false);

        recyclerViewNgonTinhHayNhat.setLayoutManager(recyclerViewLayoutManager);
        recyclerViewNgonTinhHayNhatAdapter = new FavouriteAdapter(activity, dataListNgonTinhHayNhat, ListItemSizeTypeEnum.SCREEN_2_7_10);//define an adapter
        recyclerViewNgonTinhHayNhat.setAdapter(recyclerViewNgonTinhHayNhatAdapter);
        recyclerViewLayoutManagerNgonTinhHayNhat = recyclerViewNgonTinhHayNhat.getLayoutManager();

        // Restore failures are only logged, and the row then starts at offset 0.
        try {
            if (recyclerViewStateNgonTinhHayNhat != null) {
                recyclerViewLayoutManagerNgonTinhHayNhat.onRestoreInstanceState(recyclerViewStateNgonTinhHayNhat);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Fills the NgonTinhHayNhat row once, from LAST_DATA_NGONTINH cached for seven days or from a
     * most-star search filtered by book type. It signals the callback in every case so the chain
     * can move on.
     */
    private void fetchDataListNgonTinhHayNhat(Handler callback) {
        // Home2 off means the section is hidden by checkHomeSetting, so no fetch is made.
        if (!HomeSettingService.getEnableHome2()) {
            callback.sendMessage(new Message());
            return;
        }

        // A filled static list is never refetched by this class. New data appears only once the
        // static list starts empty again.
        if (!CollectionUtils.isEmpty(dataListNgonTinhHayNhat)) {
            callback.sendMessage(new Message());
            return;
        }

        progressNgonTinhHayNhat.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {

                    if (getNetwork(getActivity()) == null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    pageNgonTinhHayNhat = 1;

                    TypeToken<List<Book>> typeToken = new TypeToken<List<Book>>() {
                    };
                    // Cache key and age limit are fixed per section. If a section's query is
                    // changed without a new key, the old rows are still served until the entry
                    // expires.
                    Page<Book> cachePage = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_NGONTINH", Const.SEVEN_DAY, typeToken);

                    if (cachePage == null) {
                        // This overload takes a book type, story_epub, instead of a category list.
                        // It receives the page, the device page size and the section cursor.
                        cachePage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookMostStar(null, null, null,
                                BookType.story_epub.name(),
                                pageNgonTinhHayNhat, getPageSize(), lastNgonTinhHayNhat);
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_NGONTINH", cachePage.getRows());
                    }

                    final List<Book> rows = cachePage.getRows();

                    // The cursor moves only on a non-empty page.
                    if (cachePage.getRows().size() > 0) {
                        lastNgonTinhHayNhat = cachePage.getLast();
                    }

                    // Posted with runOnUiThread here, while the other category sections post
                    // through a main-looper Handler. Both run the update on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            addDataItem(dataListNgonTinhHayNhat, rows, false);
                            recyclerViewNgonTinhHayNhatAdapter.notifyDataSetChanged();
                            showResultNgonTinhHayNhat();
                            progressNgonTinhHayNhat.setVisibility(View.GONE);
                        }
                    });

                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Hides the spinner and signals the next link in the chain, even after the
                    // offline return or an exception.
                    hideProgressBar(progressNgonTinhHayNhat);
                    callback.sendMessage(new Message());
                }
            }
        }.start();


    }


    /**
     * Binds the TruyenHayNhat row and shows any books already in its static list.
     */
    private void initTruyenHayNhat(View root) {
        layoutTatCaTruyen = (LinearLayout) root.findViewById(R.id.layoutTatCaTruyen);
        layoutTruyenHayNhat = (LinearLayout) root.findViewById(R.id.layoutTruyen);

        progressTruyenHayNhat = (ProgressBar) root.findViewById(R.id.progressTruyenHayNhat);
        initDataListTruyenHayNhat(root);
        showResultTruyenHayNhat();
    }

    private void showResultTruyenHayNhat() {
        if (CollectionUtils.isEmpty(dataListTruyenHayNhat)) {
            layoutTruyenHayNhat.setVisibility(View.GONE);
        } else {
            recyclerViewTruyenHayNhatAdapter.setDataList(dataListTruyenHayNhat);
            recyclerViewTruyenHayNhatAdapter.notifyDataSetChanged();
            layoutTruyenHayNhat.setVisibility(View.VISIBLE);
        }

        // Opens the full list filtered by the same CATEGORY_TRUYENNGAN ids this row queries.
        layoutTatCaTruyen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            // CATEGORY related type: relatedId carries the whole JSON-encoded id
                            // list, not a single id.
                            bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(CATEGORY_TRUYENNGAN));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_truyen"));
                            bundle.putString("topType", TopTypeEnum.star.name());
                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Same grid and restore steps as the other category rows, over dataListTruyenHayNhat.
     */
    private void initDataListTruyenHayNhat(View root) {

        recyclerViewTruyenHayNhat = (RecyclerView) root.findViewById(R.id.recyclerViewTruyen);//assign

        GridLayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, 2, LinearLayoutManager.HORIZONTAL, false);

        recyclerViewTruyenHayNhat.setLayoutManager(recyclerViewLayoutManager);
        recyclerViewTruyenHayNhatAdapter = new FavouriteAdapter(activity, dataListTruyenHayNhat, ListItemSizeTypeEnum.SCREEN_2_7_10);//define an adapter
        recyclerViewTruyenHayNhat.setAdapter(recyclerViewTruyenHayNhatAdapter);
        recyclerViewLayoutManagerTruyenHayNhat = recyclerViewTruyenHayNhat.getLayoutManager();

        try {
            if (recyclerViewStateTruyenHayNhat != null) {
                recyclerViewLayoutManagerTruyenHayNhat.onRestoreInstanceState(recyclerViewStateTruyenHayNhat);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * First link of the category chain. It is gated by Home4, skipped when its list is filled, and
     * otherwise fetches from LAST_DATA_DAUTU, cached for seven days, or from a most-star search
     * over CATEGORY_TRUYENNGAN.
     */
    private void fetchDataListTruyenHayNhat(Handler callback) {
        // Every early exit sends the callback message, because the next section's fetch starts
        // only from that message.
        if (!HomeSettingService.getEnableHome4()) {
            callback.sendMessage(new Message());
            return;
        }

        if (!CollectionUtils.isEmpty(dataListTruyenHayNhat)) {
            callback.sendMessage(new Message());
            return;
        }

        progressTruyenHayNhat.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {

                    if (getNetwork(getActivity()) == null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    pageTruyenHayNhat = 1;

                    TypeToken<List<Book>> typeToken = new TypeToken<List<Book>>() {
                    };
                    // Each section has its own cache key. Sharing a key between sections would
                    // make them show each other's rows.
                    Page<Book> cachePage = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_DAUTU", Const.SEVEN_DAY, typeToken);

                    if (cachePage == null) {
                        // The category list is the filter, and the section cursor is passed along
                        // with page 1 and the device page size.
                        cachePage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookMostStar(null, null,
                                CATEGORY_TRUYENNGAN,
                                pageTruyenHayNhat, getPageSize(), lastTruyenHayNhat);
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_DAUTU", cachePage.getRows());
                    }

                    final List<Book> rows = cachePage.getRows();

                    if (cachePage.getRows().size() > 0) {
                        lastTruyenHayNhat = cachePage.getLast();
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        addDataItem(dataListTruyenHayNhat, rows, false);
                        recyclerViewTruyenHayNhatAdapter.notifyDataSetChanged();
                        showResultTruyenHayNhat();
                        progressTruyenHayNhat.setVisibility(View.GONE);
                    }, 0);

                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    hideProgressBar(progressTruyenHayNhat);
                    callback.sendMessage(new Message());
                }
            }
        }.start();


    }

    /**
     * Binds the KinhTe row and shows any books already in its static list.
     */
    private void initKinhTe(View root) {
        layoutTatCaKinhTe = (LinearLayout) root.findViewById(R.id.layoutTatCaKinhTe);
        layoutKinhTe = (LinearLayout) root.findViewById(R.id.layoutKinhTe);

        progressKinhTe = (ProgressBar) root.findViewById(R.id.progressKinhTe);
        initDataListKinhTe(root);
        showResultKinhTe();
    }

    private void showResultKinhTe() {
        if (CollectionUtils.isEmpty(dataListKinhTe)) {
            layoutKinhTe.setVisibility(View.GONE);
        } else {
            recyclerViewKinhTeAdapter.setDataList(dataListKinhTe);
            recyclerViewKinhTeAdapter.notifyDataSetChanged();
            layoutKinhTe.setVisibility(View.VISIBLE);
        }

        // Opens the full list for CATEGORY_HOIKY, the same list this row's query uses.
        layoutTatCaKinhTe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            // The related type, the prefix flag, the title and topType follow the
                            // same pattern as the other category see-all handlers.
                            bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(CATEGORY_HOIKY));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_kinh_te"));
                            bundle.putString("topType", TopTypeEnum.star.name());
                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });
    }

    private void initDataListKinhTe(View root) {

        recyclerViewKinhTe = (RecyclerView) root.findViewById(R.id.recyclerViewKinhTe);//assign

        GridLayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, 2, LinearLayoutManager.HORIZONTAL, false);

        recyclerViewKinhTe.setLayoutManager(recyclerViewLayoutManager);
        recyclerViewKinhTeAdapter = new FavouriteAdapter(activity, dataListKinhTe, ListItemSizeTypeEnum.SCREEN_2_7_10);//define an adapter
        recyclerViewKinhTe.setAdapter(recyclerViewKinhTeAdapter);
        recyclerViewLayoutManagerKinhTe = recyclerViewKinhTe.getLayoutManager();

        try {
            if (recyclerViewStateKinhTe != null) {
                recyclerViewLayoutManagerKinhTe.onRestoreInstanceState(recyclerViewStateKinhTe);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Third link of the chain. It is gated by Home3, skipped when its list is filled, and
     * otherwise uses LAST_DATA_TAICHINH or a most-star search over CATEGORY_HOIKY.
     */
    private void fetchDataListKinhTe(Handler callback) {
        // Each early exit signals the callback, so the YHoc fetch still starts.
        if (!HomeSettingService.getEnableHome3()) {
            callback.sendMessage(new Message());
            return;
        }

        if (!CollectionUtils.isEmpty(dataListKinhTe)) {
            callback.sendMessage(new Message());
            return;
        }

        progressKinhTe.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {

                    if (getNetwork(getActivity()) == null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    pageKinhTe = 1;

                    TypeToken<List<Book>> typeToken = new TypeToken<List<Book>>() {
                    };
                    // Seven-day cache. The search runs only when this entry is missing or has
                    // expired.
                    Page<Book> cachePage = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_TAICHINH", Const.SEVEN_DAY, typeToken);

                    if (cachePage == null) {
                        cachePage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookMostStar(null, null,
                                CATEGORY_HOIKY,
                                pageKinhTe, getPageSize(), lastKinhTe);
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_TAICHINH", cachePage.getRows());
                    }

                    final List<Book> rows = cachePage.getRows();

                    if (cachePage.getRows().size() > 0) {
                        lastKinhTe = cachePage.getLast();
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        addDataItem(dataListKinhTe, rows, false);
                        recyclerViewKinhTeAdapter.notifyDataSetChanged();
                        showResultKinhTe();
                        progressKinhTe.setVisibility(View.GONE);
                    }, 0);

                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    hideProgressBar(progressKinhTe);
                    callback.sendMessage(new Message());
                }
            }
        }.start();


    }

    /**
     * Binds the YHoc row and shows any books already in its static list.
     */
    private void initYHoc(View root) {
        layoutTatCaYHoc = (LinearLayout) root.findViewById(R.id.layoutTatCaYHoc);
        layoutYHoc = (LinearLayout) root.findViewById(R.id.layoutYHoc);

        progressYHoc = (ProgressBar) root.findViewById(R.id.progressYHoc);
        initDataListYHoc(root);
        showResultYHoc();
    }

    private void showResultYHoc() {
        if (CollectionUtils.isEmpty(dataListYHoc)) {
            layoutYHoc.setVisibility(View.GONE);
        } else {
            recyclerViewYHocAdapter.setDataList(dataListYHoc);
            recyclerViewYHocAdapter.notifyDataSetChanged();
            layoutYHoc.setVisibility(View.VISIBLE);
        }

        // Opens the full list for CATEGORY_TRUYENCUOI, the list this row's query uses.
        layoutTatCaYHoc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(CATEGORY_TRUYENCUOI));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_y_hoc"));
                            bundle.putString("topType", TopTypeEnum.star.name());
                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });
    }

    private void initDataListYHoc(View root) {

        recyclerViewYHoc = (RecyclerView) root.findViewById(R.id.recyclerViewYHoc);//assign

        GridLayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, 2, LinearLayoutManager.HORIZONTAL, false);

        recyclerViewYHoc.setLayoutManager(recyclerViewLayoutManager);
        recyclerViewYHocAdapter = new FavouriteAdapter(activity, dataListYHoc, ListItemSizeTypeEnum.SCREEN_2_7_10);//define an adapter
        recyclerViewYHoc.setAdapter(recyclerViewYHocAdapter);
        recyclerViewLayoutManagerYHoc = recyclerViewYHoc.getLayoutManager();

        try {
            if (recyclerViewStateYHoc != null) {
                recyclerViewLayoutManagerYHoc.onRestoreInstanceState(recyclerViewStateYHoc);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Fourth link of the chain. It is gated by Home5, skipped when its list is filled, and
     * otherwise uses LAST_DATA_KHOINGHIEP or a most-star search over CATEGORY_TRUYENCUOI.
     */
    private void fetchDataListYHoc(Handler callback) {
        // Each early exit signals the callback, so the VanHocTrongNuoc fetch still starts.
        if (!HomeSettingService.getEnableHome5()) {
            callback.sendMessage(new Message());
            return;
        }

        if (!CollectionUtils.isEmpty(dataListYHoc)) {
            callback.sendMessage(new Message());
            return;
        }

        progressYHoc.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {

                    if (getNetwork(getActivity()) == null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    pageYHoc = 1;

                    TypeToken<List<Book>> typeToken = new TypeToken<List<Book>>() {
                    };
                    // Seven-day cache keyed per section. A miss falls through to the search below.
                    Page<Book> cachePage = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_KHOINGHIEP", Const.SEVEN_DAY, typeToken);

                    if (cachePage == null) {
                        cachePage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookMostStar(null, null,
                                CATEGORY_TRUYENCUOI,
                                pageYHoc, getPageSize(), lastYHoc);
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_KHOINGHIEP", cachePage.getRows());
                    }

                    final List<Book> rows = cachePage.getRows();

                    if (cachePage.getRows().size() > 0) {
                        lastYHoc = cachePage.getLast();
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        addDataItem(dataListYHoc, rows, false);
                        recyclerViewYHocAdapter.notifyDataSetChanged();
                        showResultYHoc();
                        progressYHoc.setVisibility(View.GONE);
                    }, 0);

                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    hideProgressBar(progressYHoc);
                    callback.sendMessage(new Message());
                }
            }
        }.start();


    }

    /**
     * Binds the VanHocTrongNuoc row and shows any books already in its static list.
     */
    private void initVanHocTrongNuoc(View root) {
        layoutTatCaVanHocTrongNuoc = (LinearLayout) root.findViewById(R.id.layoutTatCaVanHocTrongNuoc);
        layoutVanHocTrongNuoc = (LinearLayout) root.findViewById(R.id.layoutVanHocTrongNuoc);

        progressVanHocTrongNuoc = (ProgressBar) root.findViewById(R.id.progressVanHocTrongNuoc);
        initDataListVanHocTrongNuoc(root);
        showResultVanHocTrongNuoc();
    }

    private void showResultVanHocTrongNuoc() {
        if (CollectionUtils.isEmpty(dataListVanHocTrongNuoc)) {
            layoutVanHocTrongNuoc.setVisibility(View.GONE);
        } else {
            recyclerViewVanHocTrongNuocAdapter.setDataList(dataListVanHocTrongNuoc);
            recyclerViewVanHocTrongNuocAdapter.notifyDataSetChanged();
            layoutVanHocTrongNuoc.setVisibility(View.VISIBLE);
        }

        // Opens the full list for CATEGORY_COTICH, the list this row's query uses.
        layoutTatCaVanHocTrongNuoc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(CATEGORY_COTICH));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_van_hoc_trong_nuoc"));
                            bundle.putString("topType", TopTypeEnum.star.name());
                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });
    }

    private void initDataListVanHocTrongNuoc(View root) {

        recyclerViewVanHocTrongNuoc = (RecyclerView) root.findViewById(R.id.recyclerViewVanHocTrongNuoc);//assign

        GridLayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, 2, LinearLayoutManager.HORIZONTAL, false);

        recyclerViewVanHocTrongNuoc.setLayoutManager(recyclerViewLayoutManager);
        recyclerViewVanHocTrongNuocAdapter = new FavouriteAdapter(activity, dataListVanHocTrongNuoc, ListItemSizeTypeEnum.SCREEN_2_7_10);//define an adapter
        recyclerViewVanHocTrongNuoc.setAdapter(recyclerViewVanHocTrongNuocAdapter);
        recyclerViewLayoutManagerVanHocTrongNuoc = recyclerViewVanHocTrongNuoc.getLayoutManager();

        try {
            if (recyclerViewStateVanHocTrongNuoc != null) {
                recyclerViewLayoutManagerVanHocTrongNuoc.onRestoreInstanceState(recyclerViewStateVanHocTrongNuoc);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Fifth link of the chain. It is gated by Home6, skipped when its list is filled, and
     * otherwise uses LAST_DATA_BAIHOCKINHDOANH or a most-star search over CATEGORY_COTICH.
     */
    private void fetchDataListVanHocTrongNuoc(Handler callback) {
        // Each early exit signals the callback, so the last section still runs.
        if (!HomeSettingService.getEnableHome6()) {
            callback.sendMessage(new Message());
            return;
        }

        if (!CollectionUtils.isEmpty(dataListVanHocTrongNuoc)) {
            callback.sendMessage(new Message());
            return;
        }

        progressVanHocTrongNuoc.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {

                    if (getNetwork(getActivity()) == null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    pageVanHocTrongNuoc = 1;

                    TypeToken<List<Book>> typeToken = new TypeToken<List<Book>>() {
                    };
                    // Seven-day cache keyed per section. A miss falls through to the search below.
                    Page<Book> cachePage = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_BAIHOCKINHDOANH", Const.SEVEN_DAY, typeToken);

                    if (cachePage == null) {
                        cachePage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookMostStar(null, null,
                                CATEGORY_COTICH,
                                pageVanHocTrongNuoc, getPageSize(), lastVanHocTrongNuoc);
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_BAIHOCKINHDOANH", cachePage.getRows());
                    }

                    final List<Book> rows = cachePage.getRows();

                    if (cachePage.getRows().size() > 0) {
                        lastVanHocTrongNuoc = cachePage.getLast();
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        addDataItem(dataListVanHocTrongNuoc, rows, false);
                        recyclerViewVanHocTrongNuocAdapter.notifyDataSetChanged();
                        showResultVanHocTrongNuoc();
                        progressVanHocTrongNuoc.setVisibility(View.GONE);
                    }, 0);

                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    hideProgressBar(progressVanHocTrongNuoc);
                    callback.sendMessage(new Message());
                }
            }
        }.start();


    }

    /**
     * Binds the VanHocNuocNgoai row and shows any books already in its static list.
     */
    private void initVanHocNuocNgoai(View root) {
        layoutTatCaVanHocNuocNgoai = (LinearLayout) root.findViewById(R.id.layoutTatCaVanHocNuocNgoai);
        layoutVanHocNuocNgoai = (LinearLayout) root.findViewById(R.id.layoutVanHocNuocNgoai);

        progressVanHocNuocNgoai = (ProgressBar) root.findViewById(R.id.progressVanHocNuocNgoai);
        initDataListVanHocNuocNgoai(root);
        showResultVanHocNuocNgoai();
    }

    private void showResultVanHocNuocNgoai() {
        if (CollectionUtils.isEmpty(dataListVanHocNuocNgoai)) {
            layoutVanHocNuocNgoai.setVisibility(View.GONE);
        } else {
            recyclerViewVanHocNuocNgoaiAdapter.setDataList(dataListVanHocNuocNgoai);
            recyclerViewVanHocNuocNgoaiAdapter.notifyDataSetChanged();
            layoutVanHocNuocNgoai.setVisibility(View.VISIBLE);
        }

        // Opens the full list for CATEGORY_KINHDI, the list this row's query uses.
        layoutTatCaVanHocNuocNgoai.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                            bundle.putString("relatedId", JsonUtils.objectToJson(CATEGORY_KINHDI));
                            bundle.putBoolean("relatedPrefixEnable", false);
                            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_van_hoc_nuoc_ngoai"));
                            bundle.putString("topType", TopTypeEnum.star.name());
                            Intent intent = new Intent(activity, BookRelatedActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });
    }

    private void initDataListVanHocNuocNgoai(View root) {

        recyclerViewVanHocNuocNgoai = (RecyclerView) root.findViewById(R.id.recyclerViewVanHocNuocNgoai);//assign

        GridLayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, 2, LinearLayoutManager.HORIZONTAL, false);

        recyclerViewVanHocNuocNgoai.setLayoutManager(recyclerViewLayoutManager);
        recyclerViewVanHocNuocNgoaiAdapter = new FavouriteAdapter(activity, dataListVanHocNuocNgoai, ListItemSizeTypeEnum.SCREEN_2_7_10);//define an adapter
        recyclerViewVanHocNuocNgoai.setAdapter(recyclerViewVanHocNuocNgoaiAdapter);
        recyclerViewLayoutManagerVanHocNuocNgoai = recyclerViewVanHocNuocNgoai.getLayoutManager();

        try {
            if (recyclerViewStateVanHocNuocNgoai != null) {
                recyclerViewLayoutManagerVanHocNuocNgoai.onRestoreInstanceState(recyclerViewStateVanHocNuocNgoai);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Last link of the chain. It is gated by Home1, skipped when its list is filled, and otherwise
     * uses LAST_DATA_NHANSU or a most-star search over CATEGORY_KINHDI. Its callback is a plain
     * Handler, so its signals start nothing.
     */
    private void fetchDataListVanHocNuocNgoai(Handler callback) {
        // Home1 is the flag checkHomeSetting uses for this section's wrapper.
        if (!HomeSettingService.getEnableHome1()) {
            callback.sendMessage(new Message());
            return;
        }

        if (!CollectionUtils.isEmpty(dataListVanHocNuocNgoai)) {
            callback.sendMessage(new Message());
            return;
        }

        progressVanHocNuocNgoai.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {

                    if (getNetwork(getActivity()) == null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        callback.sendMessage(new Message());
                        return;
                    }

                    pageVanHocNuocNgoai = 1;

                    TypeToken<List<Book>> typeToken = new TypeToken<List<Book>>() {
                    };
                    // Seven-day cache keyed per section. A miss falls through to the search below.
                    Page<Book> cachePage = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_NHANSU", Const.SEVEN_DAY, typeToken);

                    if (cachePage == null) {
                        cachePage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchBookMostStar(null, null,
                                CATEGORY_KINHDI,
                                pageVanHocNuocNgoai, getPageSize(), lastVanHocNuocNgoai);
                        BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_NHANSU", cachePage.getRows());
                    }

                    final List<Book> rows = cachePage.getRows();

                    if (cachePage.getRows().size() > 0) {
                        lastVanHocNuocNgoai = cachePage.getLast();
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        addDataItem(dataListVanHocNuocNgoai, rows, false);
                        recyclerViewVanHocNuocNgoaiAdapter.notifyDataSetChanged();
                        showResultVanHocNuocNgoai();
                        progressVanHocNuocNgoai.setVisibility(View.GONE);
                    }, 0);

                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    hideProgressBar(progressVanHocNuocNgoai);
                    callback.sendMessage(new Message());
                }
            }
        }.start();


    }

    /**
     * Saves each row's scroll state into the static fields and stops the carousel auto-advance
     * while the fragment is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Each save is guarded by a null check, because a layout manager stays null until its row
        // has been bound.
        try {
            if (null != recyclerViewLayoutManagerToday) {
                recyclerViewStateToday = recyclerViewLayoutManagerToday.onSaveInstanceState();
            }

            if (null != recyclerViewLayoutManagerNgonTinhHayNhat) {
                recyclerViewStateNgonTinhHayNhat = recyclerViewLayoutManagerNgonTinhHayNhat.onSaveInstanceState();
            }

            if (null != recyclerViewLayoutManagerTruyenHayNhat) {
                recyclerViewStateTruyenHayNhat = recyclerViewLayoutManagerTruyenHayNhat.onSaveInstanceState();
            }

            if (null != recyclerViewLayoutManagerKinhTe) {
                recyclerViewStateKinhTe = recyclerViewLayoutManagerKinhTe.onSaveInstanceState();
            }

            if (null != recyclerViewLayoutManagerYHoc) {
                recyclerViewStateYHoc = recyclerViewLayoutManagerYHoc.onSaveInstanceState();
            }


            if (null != recyclerViewLayoutManagerVanHocTrongNuoc) {
                recyclerViewStateVanHocTrongNuoc = recyclerViewLayoutManagerVanHocTrongNuoc.onSaveInstanceState();
            }

            if (null != recyclerViewLayoutManagerVanHocNuocNgoai) {
                recyclerViewStateVanHocNuocNgoai = recyclerViewLayoutManagerVanHocNuocNgoai.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }

        // Removes the pending auto-advance. onResume posts it again, so the carousel does not move
        // while paused.
        sliderHandler.removeCallbacks(sliderRunnable);
    }

    /**
     * Every resume re-applies the home settings, restarts the loading chain and restarts the
     * carousel timer. Sections whose lists are already filled skip their fetch, while the
     * continuous-reading row is rebuilt each time through its event.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            // Runs before the chain, so a section switched off since the last visit is hidden and
            // its fetch skipped.
            checkHomeSetting();
            // Runs every time the fragment resumes. The fetchers' filled-list checks keep repeat
            // visits from hitting the network for sections already loaded.
            initChildViewData();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }

        // A single pending auto-advance is posted 5000 ms out. onPause removes it again.
        sliderHandler.postDelayed(sliderRunnable, SLIDER_INTREVAL_MILLIS);
    }

    /**
     * Fetches one book by the event's id on a worker thread and puts it at the front of the today
     * list on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveSuggestionBookEvent event) {

        try {
            // The search call blocks, so it runs on its own thread even though the subscriber
            // itself is delivered on the main thread.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // A one-element id list. Only the first book returned is used.
                        List<Book> books = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(Arrays.asList(event.getBookId()));

                        if (!CollectionUtils.isEmpty(books)) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Inserted with List.add, not addDataItem, so the contains
                                    // check that addDataItem applies does not run on this path.
                                    dataListToday.add(0, books.get(0));
                                    recyclerViewTodayAdapter.notifyDataSetChanged();
                                }
                            });

                        }
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }

    }

    /**
     * Prepends suggested books to the today row. It reads LAST_DATA_SUGGESTION, cached for five
     * minutes, or takes up to five recent suggestions from the local repository and fetches them
     * by id. The suggestions are added only when some rows exist.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnFetchSuggestionBookEvent event) {

        try {
            // The repository and search calls run on a worker thread. The list is changed only in
            // the runOnUiThread block below.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        TypeToken<List<Book>> typeTokenBook = new TypeToken<List<Book>>() {
                        };
                        // Five-minute cache, shorter than the today row's 15 minutes.
                        Page<Book> cachePage = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_SUGGESTION", Const._5_MINUTES, typeTokenBook);

                        // On a cache miss, suggestions are read locally and resolved to books.
                        if (cachePage == null) {
                            SuggestionBookRepository repository = new SuggestionBookRepository(MyApplication.getAppContext().getApplicationContext());
                            // Up to Const.PAGE_SIZE_5 rows starting at offset 0, with a time
                            // argument of now minus Const.TWO_DAY.
                            Page<RealmSuggestionBook> realmSuggestionBookPage = repository.getAll(0, Const.PAGE_SIZE_5, System.currentTimeMillis() - Const.TWO_DAY);

                            if (!CollectionUtils.isEmpty(realmSuggestionBookPage.getRows())) {

                                // Collected into a Set, so duplicate ids collapse to one, and the
                                // repository order is not kept.
                                Set<String> bookIds = realmSuggestionBookPage.getRows().stream().map(b -> b.getId()).collect(Collectors.toSet());

                                // Books come back in whatever order the search service returns
                                // them.
                                List<Book> books = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(new ArrayList<>(bookIds));

                                // Wraps the fetched books in a page with index 0 and size
                                // Const.PAGE_SIZE_5 so that both paths below read rows the same
                                // way.
                                cachePage = new Page<>(books, 0, Const.PAGE_SIZE_5, 0);

                                BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_SUGGESTION", cachePage.getRows());
                            } else {
                                // With no local suggestions, an empty page is used and nothing is
                                // cached, so the next event checks the repository again.
                                cachePage = new Page<>(new ArrayList<>(), 0, Const.PAGE_SIZE_5, 0);
                            }
                        }


                        // An empty result leaves the today row untouched.
                        if (!CollectionUtils.isEmpty(cachePage.getRows())) {
                            final List<Book> rows = cachePage.getRows();

                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // isTop inserts each book at index 0 in turn, which reverses
                                    // the batch. For rows [x, y, z] the list begins z, y, x. Books
                                    // already in the list are skipped.
                                    addDataItem(dataListToday, rows, true);
                                    recyclerViewTodayAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }

    }

    /**
     * Rebuilds the continuous-reading row. It is posted from initChildViewData, after the
     * highlight step, half a second later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnFetchRecentBookEvent event) {

        try {
            // The callback Handler consumes the completion message and does nothing, since no
            // further step follows this section.
            initContinuousReading(root, new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    return false;
                }
            }));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Registers for event delivery from start to stop. Without it, the suggestion,
     * continuous-reading, scroll and download subscribers do not run.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Registration happens after super.onStart, so the view already exists when the first
        // event arrives.
        EventBusUtils.register(this);
    }

    /**
     * Unregisters when the fragment stops. Non-sticky events posted while it is stopped are not
     * delivered to it later.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Paired with the register call in onStart, so registration and unregistration alternate
        // with the fragment's visibility.
        EventBusUtils.unregister(this);
    }

    /**
     * Adds one book unless the list is null or already contains it, at the front when isTop is set
     * and at the end otherwise. The duplicate check uses List.contains, so it depends on Book's
     * equals.
     */
    private void addDataItem(List<Book> list, Book book, boolean isTop) {
        // A null list is ignored, and so is a book that is already present, which keeps repeated
        // fetches from showing a book twice.
        if (list == null || list.contains(book)) {
            return;
        }

        // Example: list [a] with book b gives [b, a] when isTop is true and [a, b] when it is
        // false.
        if (isTop) {
            list.add(0, book);
        } else {
            list.add(book);
        }
    }

    /**
     * Applies the single-book rule to each book in order. With isTop set, the inserted batch ends
     * up reversed.
     */
    private void addDataItem(List<Book> original, List<Book> list, boolean isTop) {
        for (Book book : list) {
            addDataItem(original, book, isTop);
        }
    }

    /**
     * Same insert rule as addDataItem, for Collection items.
     */
    private void addCollectionItem(List<Collection> list, Collection collection, boolean isTop) {
        if (list == null || list.contains(collection)) {
            return;
        }
        if (isTop) {
            list.add(0, collection);
        } else {
            list.add(collection);
        }
    }

    /**
     * Adds each collection in order through the single-item rule above.
     */
    private void addCollectionItem(List<Collection> original, List<Collection> list, boolean isTop) {
        for (Collection collection : list) {
            addCollectionItem(original, collection, isTop);
        }
    }

    /**
     * Posts the hiding of the spinner to the UI thread, so it is safe to call from the worker
     * threads' finally blocks. Any exception from posting, such as a null activity, is swallowed.
     */
    private void hideProgressBar(ProgressBar progressBar) {
        try {
            // Goes through runOnUiThread, because the finally blocks that call this run on worker
            // threads.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Page size for the section searches: Const.PAGE_SIZE_16 when the isTablet resource is true,
     * otherwise Const.PAGE_SIZE_10.
     */
    private int getPageSize() {
        try {
            // Fragment.getResources needs the fragment to be attached. If it is not, the lookup
            // throws and the catch falls back to the phone size.
            if (getResources().getBoolean(R.bool.isTablet)) {
                return Const.PAGE_SIZE_16;
            }
        } catch (Exception e) {
            // Any failure falls back to the phone page size rather than failing the fetch.
            return Const.PAGE_SIZE_10;
        }

        return Const.PAGE_SIZE_10;
    }

    /**
     * Decides whether the move-to-top button shows after a scroll change. It is hidden at the top,
     * hidden while the extend-books entry is visible, and shown otherwise.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnScrollAtEndEvent event) {
        try {

            // canScrollVertically(-1) is false when no upward scrolling is left, that is, at the
            // very top.
            if (!scrollView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
                return;
            }

            // The view is looked up again on each event rather than kept in a field.
            LinearLayout layoutShowExtend = (LinearLayout) root.findViewById(R.id.layoutShowExtend);

            // UIUtils.isVisible decides whether the entry counts as on screen within root. While
            // it does, the button stays hidden.
            if (UIUtils.isVisible(root, layoutShowExtend)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Opens the download dialog for the file carried by the event, on this fragment's activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadingFileReadyEvent event) {
        try {
            // The dialog is built from the activity field and the event's file.
            DownloadItemBottomDialog dialog = new DownloadItemBottomDialog(activity, event.getDownloadingFile());
            // The activity must be a FragmentActivity for the cast. A failed cast or show is only
            // logged.
            dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "downloadItemBottomDialog");
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkShowAds(View root) {
        // This early return leaves all seven slots with the visibility they have in the layout.
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        // Slot n maps to setting key SETTING_SHOW_ADS_HOMEn, for n from 1 to 7.
        checkShowAdsItems(root, R.id.adViewContainer1, ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_HOME1"));
        checkShowAdsItems(root, R.id.adViewContainer2, ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_HOME2"));
        checkShowAdsItems(root, R.id.adViewContainer3, ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_HOME3"));
        checkShowAdsItems(root, R.id.adViewContainer4, ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_HOME4"));
        checkShowAdsItems(root, R.id.adViewContainer5, ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_HOME5"));
        checkShowAdsItems(root, R.id.adViewContainer6, ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_HOME6"));
        checkShowAdsItems(root, R.id.adViewContainer7, ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_HOME7"));
    }

    /**
     * Shows the slot's parent and loads a banner when the user has no registered subscription and
     * the slot's setting is on. Otherwise it hides the parent.
     */
    private void checkShowAdsItems(View root, int adContainerId, boolean isShowAds) {
        // A registered subscription always hides the slot, whatever the setting says.
        boolean enabled = SubscriptionPlanService.hasRegistered();

        FrameLayout frameLayout = (FrameLayout) root.findViewById(adContainerId);
        // The container's parent must be a LinearLayout for this cast. It is the parent, not the
        // FrameLayout itself, that is shown or hidden.
        LinearLayout layoutParent = (LinearLayout) frameLayout.getParent();

        // Example: not subscribed with the setting on shows the banner. Subscribed, or the setting
        // off, hides the parent.
        if (!enabled && isShowAds) {
            layoutParent.setVisibility(View.VISIBLE);
            // When the key is missing the flag defaults to true. When present, its value must be a
            // Boolean for the cast.
            Boolean adaptiveBanner = ConfigCacheService.hasSettingKey("SETTING_ENABLE_COLLAPSIBLE_ADS_HOME_SCREEN") ? (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_COLLAPSIBLE_ADS_HOME_SCREEN") : true;
            // A new BannerAdsInstance is created and set up on each call, so every run of
            // checkShowAds sets the banner up again.
            new BannerAdsInstance(activity, frameLayout, adaptiveBanner).setup();
        } else {
            layoutParent.setVisibility(View.GONE);
        }
    }

}
