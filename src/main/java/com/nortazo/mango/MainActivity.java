/*
 * Hosts the main screen, a bottom navigation bar over five tab fragments that are each added once
 * and then switched by hiding and showing, so every tab keeps its own state. The first frames are
 * held back until an OnHomeScreenLoadDoneEvent sets the shared loaded flag. Only once
 * AppConfigService answers its startup load are the tabs built, push extras and links handled and
 * the consent check started. Consent then decides whether the ads SDK is initialized, at most once
 * per instance. The static instance field and the static last tab id are read by this class across
 * instances, and the event-bus subscription lasts from onStart to onStop.
 */
package com.nortazo.mango;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.event.OnDetectLowMemoryEvent;
import com.nortazo.mango.model.event.OnHomeScreenLoadDoneEvent;
import com.nortazo.mango.model.event.OnMainActivityResultEvent;
import com.nortazo.mango.model.event.OnNavHomeTabEvent;
import com.nortazo.mango.model.event.OnNavTabIdxEvent;
import com.nortazo.mango.model.event.OnNoInternetEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.r23.R23Helper;
import com.nortazo.mango.receiver.network.NetworkChangeReceiver;
import com.nortazo.mango.service.AppConfigService;
import com.nortazo.mango.service.MyDeeplinkHandler;
import com.nortazo.mango.service.MyFirebaseDynamicLinksService;
import com.nortazo.mango.service.MyFirebaseMessagingHandler;
import com.nortazo.mango.service.ThemeService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.common.AppShareData;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.IHiddenFragment;
import com.nortazo.mango.ui.favourite.FavouriteParentFragment;
import com.nortazo.mango.ui.home.HomeFragment;
import com.nortazo.mango.ui.notification.NotificationHomeFragment;
import com.nortazo.mango.ui.search.SearchFragment;
import com.nortazo.mango.ui.userdetail.PrivateUserDetailFragment;
import com.nortazo.mango.utils.BitmapUtils;
import com.nortazo.mango.utils.InterstitialAdsUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.RewardAdsUtils;
import com.nortazo.mango.utils.RewardInterstitialAdsUtils;
import com.nortazo.mango.utils.UIContrastUtils;
import com.nortazo.mango.utils.UINavBottomUtils;
import com.nortazo.mango.utils.UIOrientationUtils;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rejowan.cutetoast.CuteToast;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Set as the bottom bar's item listener in initView, so every tab tap reaches
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity
        implements IResizableNavigationBar, NavigationBarView.OnItemSelectedListener {
    /**
     * Assigned in onCreate to the newest instance; many methods here use it in place of this, so
     * they act on whichever activity was created last.
     */
    public static MainActivity mainActivityInstance = null;

    ///////////////////////////////////////////////////////////////////////////

    private static volatile int lastMenuId = -1;
    /**
     * Null means no time has been stored; getLastOpenedNotificationTime then falls back to
     * Const.SEVEN_DAY before now.
     */
    private static volatile Long lastOpenedNotificationTime = null;

    /**
     * True only in the two seconds after a first back press; onResume also resets it, so a press
     * made before the activity left the screen never counts as the first of a pair.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * The five tab fragments come from each class's getInstance and are added once in
     * initNavigationTab under the tags "1" to "5"; after that displayTab only hides and shows
     * them.
     */
    private Fragment homeFragment = HomeFragment.getInstance();
    private Fragment favouriteFragment = FavouriteParentFragment.getInstance();
    private Fragment searchFragment = SearchFragment.getInstance();
    private Fragment notificationFragment = NotificationHomeFragment.getInstance();
    private Fragment userDetailFragment = PrivateUserDetailFragment.getInstance();

    private FirebaseAnalytics mFirebaseAnalytics;

    // UMP
    private ConsentInformation consentInformation;
    /**
     * Guards initializeMobileAdsSdk, which both the consent-form callback and checkUmp's direct
     * check can reach.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    // ADS

    private InterstitialAd mInterstitialAd = null;

    /**
     * The fragment shown now; displayTab hides it before showing the next one, so it must be set
     * before the first displayTab call, which initNavigationTab does.
     */
    private Fragment activeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate, as the splash-screen library expects, so the splash
        // theme is handled before the activity's own setup.
        SplashScreen.installSplashScreen(this);

        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);

        // Registered right after the layout is set, so even the first frame waits for the home
        // screen to report it is loaded.
        waitMainScreenLoadedDone();

        mainActivityInstance = this;
        R23Helper.getInstance().onCreate(this);

        // initView and checkUmp run only when AppConfigService sends a message to this handler,
        // which is bound to the main looper because onCreate runs there; returning false lets the
        // Handler's own empty handleMessage run as well.
        AppConfigService.loadWhenStartup(this, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                initView();
                checkUmp();
                return false;
            }
        }));

        // These run at once, before the config load answers, so window styling does not wait for
        // it.
        setFullscreen();
        adjustMarginBottom();
        adjustContrast();
    }

    private void setFullscreen() {
        try {
            // Let the window extend under the system bars
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            // Only in day mode are the bar icons switched to the dark, light-bar look so they stay
            // visible on a light background; night mode keeps the default icons.
            if (!ThemeService.getInstance().getNightMode()) {
                // API 30 and up uses the insets controller for the status bar only; API 26 to 29
                // sets the flags for both bars; older levels set only the status-bar flag, since
                // the light navigation-bar flag starts at API 26.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    getWindow().getInsetsController().setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void adjustMarginBottom() {
        // Part of IResizableNavigationBar, so other code can ask for the bottom spacing to be
        // recomputed; it hands the window's root view and the main container to UINavBottomUtils.
        try {
            View rootView = findViewById(android.R.id.content).getRootView();
            View mainContainer = findViewById(R.id.mainContainer);

            UINavBottomUtils.adjustBottomLegacy(mainActivityInstance, rootView, mainContainer);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public void adjustContrast() {
        // Reads the stored high-contrast setting on each call, so calling it again after the
        // setting changes reapplies it to the window.
        try {
            boolean highContrast = ThemeService.getInstance().getHighContrastMode();
            UIContrastUtils.adjustContrast(this.getWindow(), highContrast);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Paired with the R23Helper onCreate call; a failure is only logged, so teardown still
            // finishes.
            R23Helper.getInstance().onDestroy();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    ///////////////////////////////////////////////////////////////////////////

    private void initView() {
        // The listener is attached before initNavigationTab restores the saved tab, and the tabs
        // exist before push extras, dynamic links and deep links are handled.
        try {
            BottomNavigationView navView = findViewById(R.id.nav_view);
            navView.setOnItemSelectedListener(this);

            initNavigationTab();

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            // ___________________________________________________________________________________

            // Handle a push message delivered through the launch intent extras
            Bundle extras = getIntent().getExtras();
            // The push handler gets the launch extras only when there are some.
            if (extras != null) {
                MyFirebaseMessagingHandler.getInstance().onMessageReceived(mainActivityInstance, extras);
            }

            // _________________________________________________________________________________

            MyFirebaseDynamicLinksService.getInstance().onOpenDynamicLink(mainActivityInstance);

            // Gets the launch intent; onNewIntent repeats this and the dynamic-link step for later
            // intents, but not the push-extras step.
            MyDeeplinkHandler.getInstance().handle(mainActivityInstance, this.getIntent());

            // ___________________________________________________________________________________

            updateNavAccountIcon();

            // Posted once per startup after the tabs and account icon are set up; what it triggers
            // is up to its subscribers.
            EventBusUtils.post(new OnDetectLowMemoryEvent());
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void waitMainScreenLoadedDone() {
        // Waiting screen load done first
        ConstraintLayout mainContainer = findViewById(R.id.mainContainer);
        ViewTreeObserver observer = mainContainer.getViewTreeObserver();
        // Returning false from onPreDraw cancels that frame, so nothing new is drawn, and the
        // splash stays, until MAIN_SCREEN_LOADED_DONE turns true. The listener then removes itself
        // and drawing goes on. If the flag is already true, the first frame passes at once.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The observer is fetched again for removal instead of reusing the one captured
                // above, because a ViewTreeObserver can stop being alive while the view stays
                // attached.
                if (AppShareData.MAIN_SCREEN_LOADED_DONE.get()) {
                    // Remove our listener:
                    mainContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                } else {
                    // Cancel current drawing pass:
                    return false;
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An e-mail sign-in link opened while the app runs comes here (singleTask) and is read
        // from getIntent(), like the launch intent.
        setIntent(intent);
        MyFirebaseDynamicLinksService.getInstance().onOpenDynamicLink(mainActivityInstance);

        MyDeeplinkHandler.getInstance().handle(mainActivityInstance, intent);
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            doubleBackToExitPressedOnce = false;

            // Orientation and the connectivity recheck are reapplied on every resume, not only at
            // creation.
            UIOrientationUtils.checkAndSet(mainActivityInstance);

            recheckInternetOneTime();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Require a second back press within the timeout to exit
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
            } else {
                // _____________________________________________________
                doubleBackToExitPressedOnce = true;
                // The toast text is looked up by resource name and is shown only on the first
                // press of a pair.
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_double_back_to_exit", CuteToast.NORMAL));

                // Posted to the main looper so the reset runs on the UI thread 2000 ms after the
                // first press. A press at 0 s then one at 1.5 s reaches super.onBackPressed and
                // leaves; a second press at 2.5 s only starts a new window.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000L);
                // _____________________________________________________
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        try {
            // The tab is shown first and the item checked, then the account icon is redrawn so its
            // border color follows the new selection. Returning true has the bar select the item
            // even when displayTab threw.
            displayTab(item.getItemId());
            item.setChecked(true);

            updateNavAccountIcon();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }

        return true;
    }

    ///////////////////////////////////////////////////////////////////////////

    private void initNavigationTab() {
        try {
            BottomNavigationView navView = findViewById(R.id.nav_view);

            // Home is taken as the active fragment before any transaction, because displayTab
            // starts by hiding activeFragment.
            activeFragment = homeFragment;
            ((IHiddenFragment) activeFragment).setHidden(true);

            FragmentManager fm = getSupportFragmentManager();
            // Each tab goes in its own transaction; all but home are added hidden, so home is the
            // only visible tab until displayTab runs.
            fm.beginTransaction().add(R.id.nav_host_fragment, homeFragment, "1").commit();
            fm.beginTransaction().add(R.id.nav_host_fragment, favouriteFragment, "2").hide(favouriteFragment).commit();
            fm.beginTransaction().add(R.id.nav_host_fragment, searchFragment, "3").hide(searchFragment).commit();
            fm.beginTransaction().add(R.id.nav_host_fragment, notificationFragment, "4").hide(notificationFragment).commit();
            fm.beginTransaction().add(R.id.nav_host_fragment, userDetailFragment, "5").hide(userDetailFragment).commit();

            // Reopens the tab stored in the static lastMenuId, so a recreated activity shows the
            // last tab again; setSelectedItemId then highlights the same item on the bar.
            this.displayTab(getLastMenuId());
            navView.setSelectedItemId(getLastMenuId());
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage());
        }
    }

    /**
     * The id is stored in lastMenuId first, then the outgoing fragment is flagged hidden through
     * IHiddenFragment. Choosing the tab already shown hides and shows the same fragment in one
     * transaction, which leaves it visible. An id matching none of the five cases still updates
     * lastMenuId and flags the current tab, but shows nothing new.
     */
    public void displayTab(int menuId) {
        FragmentManager fm = getSupportFragmentManager();

        MainActivity.lastMenuId = menuId;
        ((IHiddenFragment) activeFragment).setHidden(true);

        switch (menuId) {
            case R.id.navigation_home: {
                fm.beginTransaction().hide(activeFragment).show(homeFragment).commit();
                activeFragment = homeFragment;
                break;
            }

            case R.id.navigation_favourite: {
                fm.beginTransaction().hide(activeFragment).show(favouriteFragment).commit();
                activeFragment = favouriteFragment;
                break;
            }

            case R.id.navigation_search: {
                fm.beginTransaction().hide(activeFragment).show(searchFragment).commit();
                activeFragment = searchFragment;
                break;
            }

            case R.id.navigation_notification: {
                fm.beginTransaction().hide(activeFragment).show(notificationFragment).commit();
                activeFragment = notificationFragment;
                break;
            }

            case R.id.navigation_setting: {
                fm.beginTransaction().hide(activeFragment).show(userDetailFragment).commit();
                activeFragment = userDetailFragment;
                break;
            }
        }
    }

    /**
     * findItem returns null for an id that is not in the menu, and Optional.of throws on null, so
     * that case ends in the catch and gives an empty result, like a missing bar view does.
     */
    public Optional<MenuItem> getMenuByItemId(int itemId) {
        try {
            BottomNavigationView navView = mainActivityInstance.findViewById(R.id.nav_view);
            MenuItem menu = navView.getMenu().findItem(itemId);
            return Optional.of(menu);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    public void showInterstitial(Activity activity, Map<String, String> tagMap, Map<String, Object> items) {
        // The three show methods hand their arguments unchanged to each utility's randomShowAds;
        // the activity passed in is used, not this.
        InterstitialAdsUtils.randomShowAds(activity, tagMap, items);
    }

    public void showReward(Activity activity, Map<String, String> tagMap, Map<String, Object> items) {
        RewardAdsUtils.randomShowAds(activity, tagMap, items);
    }

    public void showRewardInterstitial(Activity activity, Map<String, String> tagMap, Map<String, Object> items) {
        RewardInterstitialAdsUtils.randomShowAds(activity, tagMap, items);
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Handle notification center
     */
    public long getLastOpenedNotificationTime() {
        // Before any time is stored, the result is worked out from the current time on each call,
        // so it moves forward with the clock.
        if (MainActivity.lastOpenedNotificationTime == null) {
            return System.currentTimeMillis() - Const.SEVEN_DAY;
        } else {
            return lastOpenedNotificationTime;
        }
    }

    public int getLastMenuId() {
        // -1 marks "not set"; until displayTab stores a real id the home tab is returned. Because
        // the field is static, the stored tab outlives this activity instance.
        if (MainActivity.lastMenuId == -1) {
            return R.id.navigation_home;
        } else {
            return MainActivity.lastMenuId;
        }
    }

    public void setToolbarTitle(String title) {
    }

    public void updateUnreadNotificationCount(long count) {
        try {
            BottomNavigationView navView = findViewById(R.id.nav_view);
            // The badge is made on first use; any count above zero shows it with the number
            // narrowed to int (5 shows as 5), and zero or less hides it.
            BadgeDrawable badge = navView.getOrCreateBadge(R.id.navigation_notification);
            if (count > 0) {
                badge.setVisible(true);
                badge.setNumber((int) count);
                badge.setBadgeTextColor(getResources().getColor(R.color.colorTextWhite, null));
                badge.setBackgroundColor(getResources().getColor(R.color.colorTextHighlight, null));
            } else {
                badge.setVisible(false);
            }

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    public void updateNavAccountIcon() {
        try {
            BottomNavigationView navBottom = mainActivityInstance.findViewById(R.id.nav_view);
            // Clearing the bar's tint list lets the avatar keep its own colors instead of being
            // tinted.
            navBottom.setItemIconTintList(null);
            MenuItem settingItem = navBottom.getMenu().findItem(R.id.navigation_setting);

            // Read once before the image loads, so the border color matches the tab selected when
            // this method was called, not when the image arrives.
            boolean isSelectedAccountMenu = (navBottom.getSelectedItemId() == R.id.navigation_setting);

            // Three cases follow: a signed-in user with a photo gets a loaded round avatar, one
            // without a photo gets a round letter icon, and no user gets the default setting icon
            // with the account title.
            User user = UserService.getInstance().getCurrentUser();

            if (user != null) {
                if (user.getPhotoUrl() != null) {
                    settingItem.setTitle(new LangUtils(mainActivityInstance).getStringResourceByName("title_you"));

                    // Loaded with the application context, so the request is tied to the app
                    // rather than to this activity; the bitmap is cropped to a circle before
                    // reaching the target.
                    Glide.with(mainActivityInstance.getApplicationContext())
                            .asBitmap()
                            .load(user.getPhotoUrl())
                            .transform(new CircleCrop())
                            .error(R.drawable.default_image)
                            .apply(GlideConst.defaultRequestOptions())
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                                    try {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            settingItem.setIconTintList(null);
                                            settingItem.setIconTintMode(null);
                                        }

                                        int borderColorResId;
                                        // Highlight border while the account tab is selected,
                                        // primary text color otherwise; the same rule is used for
                                        // the letter icon below.
                                        if (isSelectedAccountMenu) {
                                            borderColorResId = mainActivityInstance.getColor(R.color.colorTextHighlight);
                                        } else {
                                            borderColorResId = mainActivityInstance.getColor(R.color.colorTextPrimary);
                                        }

                                        RoundedBitmapDrawable roundedBitmapDrawable =
                                                RoundedBitmapDrawableFactory.create(mainActivityInstance.getResources(),
                                                        BitmapUtils.addBorder(resource, borderColorResId));
                                        // The bordered bitmap is drawn as a circle, so the added
                                        // border shows as a ring around the avatar.
                                        roundedBitmapDrawable.setCircular(true);

                                        settingItem.setIcon(roundedBitmapDrawable);
                                    } catch (Exception e) {
                                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                    }
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                }
                            });

                    resizeBottomMenuIcon(navBottom, 4, 22);
                } else {
                    settingItem.setTitle(new LangUtils(mainActivityInstance).getStringResourceByName("title_you"));

                    try {
                        // A null or empty name throws here and ends in the inner catch, so the
                        // item keeps its previous icon while the title is already set.
                        String displayName = String.valueOf(user.getName().charAt(0));
                        // The color is taken from the user id, so the same user gets the same
                        // color each time.
                        int colorID = ColorGenerator.MATERIAL.getColor(user.getId());
                        TextDrawable userTextIcon = TextDrawable.builder().buildRound(displayName, colorID);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            settingItem.setIconTintList(null);
                            settingItem.setIconTintMode(null);
                        }

                        int borderColorResId;
                        if (isSelectedAccountMenu) {
                            borderColorResId = mainActivityInstance.getColor(R.color.colorTextHighlight);
                        } else {
                            borderColorResId = mainActivityInstance.getColor(R.color.colorTextPrimary);
                        }

                        RoundedBitmapDrawable roundedBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(mainActivityInstance.getResources(),
                                        BitmapUtils.addBorder(BitmapUtils.drawableToBitmap(userTextIcon), borderColorResId));
                        roundedBitmapDrawable.setCircular(true);

                        settingItem.setIcon(roundedBitmapDrawable);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }

                    resizeBottomMenuIcon(navBottom, 4, 22);
                }
            } else {
                // Signed out: the account title and the plain setting icon are restored, replacing
                // any avatar from an earlier call.
                settingItem.setTitle(new LangUtils(mainActivityInstance).getStringResourceByName("title_account"));

                settingItem.setIcon(R.drawable.nav_setting_icon);
                resizeBottomMenuIcon(navBottom, 4, 20);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void resizeBottomMenuIcon(BottomNavigationView navBottom, int idx, int size) {
    }

    ///////////////////////////////////////////////////////////////////////////

    private void checkUmp() {
        try {
            // Requests are marked as not for users under the age of consent.
            ConsentRequestParameters params = new ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();

            // Kept in a field so the form callback can check canRequestAds again once the form is
            // done.
            consentInformation = UserMessagingPlatform.getConsentInformation(mainActivityInstance);
            consentInformation.requestConsentInfoUpdate(
                    mainActivityInstance,
                    params,
                    () -> {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                mainActivityInstance,
                                formError -> {
                                    // canRequestAds is checked whether or not the form failed, so
                                    // consent saved earlier can still allow ads.
                                    if (formError != null) {
                                        // Consent gathering failed.
                                        Log.w("MANGO", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                                    }

                                    // Consent has been gathered.
                                    if (consentInformation.canRequestAds()) {
                                        initializeMobileAdsSdk();
                                    }
                                }
                        );
                    },
                    requestConsentError -> {
                        // Consent gathering failed.
                        Log.w("MANGO", String.format("%s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));
                    });

            // Check if you can initialize the Google Mobile Ads SDK in parallel
            // while checking for new consent information. Consent obtained in
            // the previous session can be used to request ads.

            if (consentInformation.canRequestAds()) {
                // This direct path and the form callback can both run, which is why
                // initializeMobileAdsSdk guards against a second call.
                initializeMobileAdsSdk();
            }
        } catch (Exception e) {
            Log.w("MANGO", "checkUmp error: " + e.getMessage(), e);
        }
    }

    private void initializeMobileAdsSdk() {
        try {
            // Google Mobile Ads SDK is already initialized.
            if (isMobileAdsInitializeCalled.getAndSet(true)) {
                return;
            }

            // The Handler uses the calling thread's looper, so the work is queued and the caller,
            // such as the consent callback, returns first.
            new Handler().post(() -> {
                try {
                    // Initialize the Google Mobile Ads SDK.
                    MyApplication.setupWebView();
                    MobileAds.initialize(mainActivityInstance, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                            // The status is only logged; nothing here waits for initialization to
                            // finish before ads are shown.
                            Log.i("ADS", "initializationStatus = " + initializationStatus.toString());
                        }
                    });
                    // _____________________

                } catch (Exception e) {
                    Log.w("MANGO", "initializeMobileAdsSdk error: " + e.getMessage(), e);
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "initializeMobileAdsSdk error: " + e.getMessage(), e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            // Frees Glide's memory cache entirely; onTrimMemory passes the system level to Glide
            // instead, so it trims only as much as that level asks.
            Glide.get(this).clearMemory();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            Glide.get(this).trimMemory(level);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscriber methods below get events only between onStart and onStop; events posted
        // while the activity is stopped do not reach this instance.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnHomeScreenLoadDoneEvent event) {
        // Opens the gate set up in waitMainScreenLoadedDone; the next draw pass removes the
        // listener and draws.
        AppShareData.MAIN_SCREEN_LOADED_DONE.set(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNavHomeTabEvent event) {
        try {
            // Uses the same path as a tap, then posts the child tab index 500 ms later, after the
            // tab switch has been queued and shown.
            this.onNavigationItemSelected(event.getHomeMenuItem());

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                EventBusUtils.post(new OnNavTabIdxEvent(event.getChildTabIdx()));
            }, 500);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super runs first so the fragment manager still dispatches the result to fragments; then
        // every result is also posted on the bus for other subscribers.
        EventBusUtils.post(new OnMainActivityResultEvent(requestCode, resultCode, data));
    }

    ///////////////////////////////////////////////////////////////////////////

    private void recheckInternetOneTime() {
        // Five seconds after each resume, and only while NetworkChangeReceiver reports no
        // internet, connectivity is checked again, the shared hasInternet flag updated and an
        // OnNoInternetEvent posted with the new result; when internet is already reported, nothing
        // happens.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                if (NetworkChangeReceiver.isNoInternet()) {
                    NetworkChangeReceiver.hasInternet = NetworkChangeReceiver.checkInternet(mainActivityInstance);
                    EventBusUtils.post(new OnNoInternetEvent(!NetworkChangeReceiver.hasInternet));
                }
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        }, 5000);
    }

}
