/*
 * The application object boots the app's shared services and then acts as one long-lived hub for
 * app-wide events. At startup it registers with the event bus and starts several services right
 * away. It schedules the rest on the main looper at staggered delays, from 100 ms to 10 s, so they
 * start in a fixed order. After that, almost all work arrives as EventBus events delivered on the
 * main thread. Each handler turns its event into key/value writes or prefix deletes in
 * StateRepository, cache invalidation, remote or realtime-database calls, WorkManager jobs, or
 * dialogs. Slow or blocking work is moved to a new Thread, and UI calls are posted back to the
 * main looper. Several features are chains of events across handlers: purchase acknowledgement,
 * backup upload then save, opening a quote (ads, then book fetch, then reader), and
 * reading-progress sync (init, then finish).
 */
package com.nortazo.mango;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingClient;
import com.bumptech.glide.Glide;
import com.nortazo.mango.fileserver.AudioWebServer;
import com.nortazo.mango.flutter.FlutterEngineService;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.Comment;
import com.nortazo.mango.model.CommentType;
import com.nortazo.mango.model.ErrorLog;
import com.nortazo.mango.model.FileExt;
import com.nortazo.mango.model.MessageUtils;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.RealmAcknowledgePurchase;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.RealmSuggestionBook;
import com.nortazo.mango.model.RelatedTypeEnum;
import com.nortazo.mango.model.Review;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.UserBackup;
import com.nortazo.mango.model.UserCollection;
import com.nortazo.mango.model.UserRestore;
import com.nortazo.mango.model.UserToken;
import com.nortazo.mango.model.ads.FullscreenAdsEnum;
import com.nortazo.mango.model.event.OnAddBlockedUserEvent;
import com.nortazo.mango.model.event.OnAddBookmarkCommentEvent;
import com.nortazo.mango.model.event.OnAddBookmarkCommentLogEvent;
import com.nortazo.mango.model.event.OnAddChildCommentStarEvent;
import com.nortazo.mango.model.event.OnAddCommentStarEvent;
import com.nortazo.mango.model.event.OnAddFavouriteBookEvent;
import com.nortazo.mango.model.event.OnAddFavouriteCollectionLogEvent;
import com.nortazo.mango.model.event.OnAddFavouriteCommentEvent;
import com.nortazo.mango.model.event.OnAddFavouriteCommentLogEvent;
import com.nortazo.mango.model.event.OnAddFcmTokenEvent;
import com.nortazo.mango.model.event.OnAddReplyCommentLogEvent;
import com.nortazo.mango.model.event.OnAskShowRewardAdsEvent;
import com.nortazo.mango.model.event.OnBackupShowNotificationEvent;
import com.nortazo.mango.model.event.OnBackupSuccessfulEvent;
import com.nortazo.mango.model.event.OnBillingPurchaseErrorEvent;
import com.nortazo.mango.model.event.OnBillingResultErrorEvent;
import com.nortazo.mango.model.event.OnCancelBackupScheduleEvent;
import com.nortazo.mango.model.event.OnCancelDownloadFileEvent;
import com.nortazo.mango.model.event.OnChangeFavouriteBookReadingStatusEvent;
import com.nortazo.mango.model.event.OnCleanAllCommunityEvent;
import com.nortazo.mango.model.event.OnCleanMyselfCommunityEvent;
import com.nortazo.mango.model.event.OnClearNotificationCacheEvent;
import com.nortazo.mango.model.event.OnCreateBackupScheduleEvent;
import com.nortazo.mango.model.event.OnCreatedCollectionEvent;
import com.nortazo.mango.model.event.OnDeleteBlockedUserEvent;
import com.nortazo.mango.model.event.OnDeleteBookDownloadingFileEvent;
import com.nortazo.mango.model.event.OnDeleteBookFavouriteEvent;
import com.nortazo.mango.model.event.OnDeleteBookmarkCommentEvent;
import com.nortazo.mango.model.event.OnDeleteCommentEvent;
import com.nortazo.mango.model.event.OnDeleteCommentsByUserEvent;
import com.nortazo.mango.model.event.OnDeleteErrorReportEvent;
import com.nortazo.mango.model.event.OnDeleteFavouriteCommentEvent;
import com.nortazo.mango.model.event.OnDeleteFilesEvent;
import com.nortazo.mango.model.event.OnDeleteHasReadingBookEvent;
import com.nortazo.mango.model.event.OnDeleteOneReadBookEvent;
import com.nortazo.mango.model.event.OnDeleteOneReadBookWithDataEvent;
import com.nortazo.mango.model.event.OnDeletedCollectionEvent;
import com.nortazo.mango.model.event.OnDetectLowMemoryEvent;
import com.nortazo.mango.model.event.OnDoAcknowledgePurchaseEvent;
import com.nortazo.mango.model.event.OnDoRestoreEvent;
import com.nortazo.mango.model.event.OnDownloadingFileShowNotificationEvent;
import com.nortazo.mango.model.event.OnExitAppEvent;
import com.nortazo.mango.model.event.OnFetchAndUpdateLastReadBookEvent;
import com.nortazo.mango.model.event.OnFetchRecentBookEvent;
import com.nortazo.mango.model.event.OnFinishSaveReadingProgressRealtimeEvent;
import com.nortazo.mango.model.event.OnIncreaseCountOfOpenedBookOfflineModeEvent;
import com.nortazo.mango.model.event.OnInitSaveReadingProgressRealtimeEvent;
import com.nortazo.mango.model.event.OnInitSubscriptionProductsEvent;
import com.nortazo.mango.model.event.OnLoginSuccessEvent;
import com.nortazo.mango.model.event.OnLogoutSuccessEvent;
import com.nortazo.mango.model.event.OnNewCommentEvent;
import com.nortazo.mango.model.event.OnNewDownloadingFileEvent;
import com.nortazo.mango.model.event.OnNewErrorReportEvent;
import com.nortazo.mango.model.event.OnNewRealtimeCommentEvent;
import com.nortazo.mango.model.event.OnNewSignInEmailEvent;
import com.nortazo.mango.model.event.OnNextDownloadingFileEvent;
import com.nortazo.mango.model.event.OnOpenBookFailedEvent;
import com.nortazo.mango.model.event.OnOpenNotificationEvent;
import com.nortazo.mango.model.event.OnOpenQuoteEvent;
import com.nortazo.mango.model.event.OnPurchasesUpdatedEvent;
import com.nortazo.mango.model.event.OnPushUpdateUserDeviceEvent;
import com.nortazo.mango.model.event.OnQueryPurchaseStateEvent;
import com.nortazo.mango.model.event.OnReceiveDataNotificationEvent;
import com.nortazo.mango.model.event.OnReloadBillingServiceEvent;
import com.nortazo.mango.model.event.OnRequestLoginGoogleDriveSilentEvent;
import com.nortazo.mango.model.event.OnRestartMainActivityEvent;
import com.nortazo.mango.model.event.OnRestartR23HelperEvent;
import com.nortazo.mango.model.event.OnRestartR23ServerEvent;
import com.nortazo.mango.model.event.OnRestoreFailedEvent;
import com.nortazo.mango.model.event.OnRestoreSuccessfulEvent;
import com.nortazo.mango.model.event.OnRunSeqBubbleAnimationEvent;
import com.nortazo.mango.model.event.OnSaveAcknowledgePurchaseEvent;
import com.nortazo.mango.model.event.OnSaveErrorLogEvent;
import com.nortazo.mango.model.event.OnSaveFavouriteCategoryEvent;
import com.nortazo.mango.model.event.OnSaveFavouriteSubjectEvent;
import com.nortazo.mango.model.event.OnSaveFcmTokenEvent;
import com.nortazo.mango.model.event.OnSaveLastAdsShowingTimeEvent;
import com.nortazo.mango.model.event.OnSavePurchaseHistoryEvent;
import com.nortazo.mango.model.event.OnSaveSuggestionBookEvent;
import com.nortazo.mango.model.event.OnSaveUserBackupEvent;
import com.nortazo.mango.model.event.OnSaveUserRestoreEvent;
import com.nortazo.mango.model.event.OnShowInterstitialAdsEvent;
import com.nortazo.mango.model.event.OnShowRewardAdsDoneEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.model.event.OnSubscriptionPlanRequiredEvent;
import com.nortazo.mango.model.event.OnSyncBlockedlistStatusRealtimeEvent;
import com.nortazo.mango.model.event.OnSyncBookshelfStatusRealtimeEvent;
import com.nortazo.mango.model.event.OnSyncFavouriteCollectionStatusRealtimeEvent;
import com.nortazo.mango.model.event.OnSyncFavouriteQuotationStatusRealtimeEvent;
import com.nortazo.mango.model.event.OnSyncMyCollectionStatusRealtimeEvent;
import com.nortazo.mango.model.event.OnSyncMyCommentBookmarkStatusRealtimeEvent;
import com.nortazo.mango.model.event.OnSyncMyCommentStatusRealtimeEvent;
import com.nortazo.mango.model.event.OnSyncMyUserdetailStatusRealtimeEvent;
import com.nortazo.mango.model.event.OnTranslateEvent;
import com.nortazo.mango.model.event.OnUpdateActivityLogToReadEvent;
import com.nortazo.mango.model.event.OnUpdateCollectionEvent;
import com.nortazo.mango.model.event.OnUpdateCommentCountEvent;
import com.nortazo.mango.model.event.OnUpdateCommentEvent;
import com.nortazo.mango.model.event.OnUpdateDownloadSizeEvent;
import com.nortazo.mango.model.event.OnUpdateLastReadBookDataEvent;
import com.nortazo.mango.model.event.OnUpdateNotificationStatusEvent;
import com.nortazo.mango.model.event.OnUpdateNotificationStatusReadAllEvent;
import com.nortazo.mango.model.event.OnUpdateNotificationStatusReadAllForSystemEvent;
import com.nortazo.mango.model.event.OnUpdateQuoteEvent;
import com.nortazo.mango.model.event.OnUpdateRemoteConfigEvent;
import com.nortazo.mango.model.event.OnUpdateReviewEvent;
import com.nortazo.mango.model.event.OnUploadUserBackupEvent;
import com.nortazo.mango.model.event.realmtime.OnDeleteAllRealtimeReadingProgressEvent;
import com.nortazo.mango.model.event.realmtime.OnDeleteRealtimeReadingProgressEvent;
import com.nortazo.mango.model.fcm.FcmTopic;
import com.nortazo.mango.model.realtime.ActivityLog;
import com.nortazo.mango.model.realtime.ActivityLogType;
import com.nortazo.mango.model.realtime.NotificationStatus;
import com.nortazo.mango.model.realtime.NotificationStatusTypeEnum;
import com.nortazo.mango.model.realtime.Platform;
import com.nortazo.mango.model.realtime.ReadingProgress;
import com.nortazo.mango.model.realtime.UserDevice;
import com.nortazo.mango.model.realtime.UserdataStatus;
import com.nortazo.mango.model.realtime.UserdataStatusActionEnum;
import com.nortazo.mango.model.subscriptionplan.AcknowledgePurchaseLocalState;
import com.nortazo.mango.r23.R23Helper;
import com.nortazo.mango.r23.R23ServerHolder;
import com.nortazo.mango.receiver.network.NetworkChangeReceiver;
import com.nortazo.mango.repository.AcknowledgePurchaseRepository;
import com.nortazo.mango.repository.DownloadingFileRepository;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.repository.SuggestionBookRepository;
import com.nortazo.mango.service.BillingService;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.DownloadFileWorker;
import com.nortazo.mango.service.DownloadFileWorkerService;
import com.nortazo.mango.service.FavouriteCategoryService;
import com.nortazo.mango.service.FavouriteSubjectService;
import com.nortazo.mango.service.HomeSettingService;
import com.nortazo.mango.service.IFirebaseRealtimeService;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.LangService;
import com.nortazo.mango.service.MyFirebaseDataBackgroundHandler;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.NotificationStatusService;
import com.nortazo.mango.service.OpenBookService;
import com.nortazo.mango.service.PortfolioService;
import com.nortazo.mango.service.RealtimeNotificationStatusListenerService;
import com.nortazo.mango.service.RealtimeReadingProgressListenerService;
import com.nortazo.mango.service.RealtimeServiceFactory;
import com.nortazo.mango.service.RealtimeUserdataStatusListenerService;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.service.ThemeService;
import com.nortazo.mango.service.UserBlockListService;
import com.nortazo.mango.service.UserCacheService;
import com.nortazo.mango.service.UserProfileService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.activity.backup.BackupActivity;
import com.nortazo.mango.ui.activity.backup.BackupWorker;
import com.nortazo.mango.ui.activity.backup.BackupWorkerService;
import com.nortazo.mango.ui.activity.backup.DriveServiceHelper;
import com.nortazo.mango.ui.activity.bookdetail.comment.QuoteDialog;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.home.all.AllFragment;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppToast;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.DeviceInfoUtils;
import com.nortazo.mango.utils.DeviceUtils;
import com.nortazo.mango.utils.FileCacheUtils;
import com.nortazo.mango.utils.FilenameUtils;
import com.nortazo.mango.utils.FullscreenAdsUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.RewardAdsProgressDialogUtils;
import com.nortazo.mango.utils.ZipManager;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.readium.r2.testapp.bookshelf.BookUtils;
import org.readium.r2.testapp.domain.OnCreateQuoteR23Event;

/**
 * Each public onMessageEvent overload is an EventBus subscriber chosen by its parameter type. The
 * subscribers only receive events between the register call in onCreate and the unregister call in
 * onTerminate. The many static references to MainActivity.mainActivityInstance mean these handlers
 * assume the main activity exists; any failure is caught and logged rather than propagated.
 */
public class MyApplication extends Application {
    /**
     * Set in onCreate and never cleared. setupWebView reads it, so that method gives a
     * NullPointerException (caught and logged) if it runs before onCreate.
     */
    public static MyApplication myApplicationInstance;
    /**
     * Static so the no-argument unregisterReceiver can find the instance that registerReceiver
     * created. It stays null if registration threw, and unregisterReceiver checks for that.
     */
    private static NetworkChangeReceiver networkChangeReceiver;
    /**
     * The application context cached for static access through getAppContext. It is null until
     * onCreate runs, so static callers used before that point get null.
     */
    private static Context myContext;

    private static final Random rand = new Random();

    /**
     * Built in the constructor, so it exists before onCreate. onCreate only starts it listening
     * (port 5000), and onTerminate stops it.
     */
    private AudioWebServer androidWebServer;

    public MyApplication() {
        androidWebServer = new AudioWebServer();
    }

    @Override
    public void onCreate() {
        // The base class must run first; the steps below then rely on the application context
        // being fully attached.
        super.onCreate();

        // Activity tracking starts first so that MyActivityTracker.getCurrentActivity, used later
        // by the reading-progress handler, can see every activity created afterwards.
        MyActivityTracker.init(this);

        // Both statics are assigned before any service init, because the following calls go
        // through getAppContext and would otherwise receive null.
        myApplicationInstance = this;
        myContext = getApplicationContext();

        // Theme, home settings and language load synchronously, so they are ready before the first
        // activity draws.
        ThemeService.getInstance().init(getAppContext());

        HomeSettingService.getInstance().init(getAppContext());

        LangService.getInstance().initLang(getAppContext());

        initAds();

        initFirebaseFcm();

        // The R23 server holder receives the application itself. openBookQuote and the
        // reading-progress handler later read its app through getR23App.
        R23ServerHolder.getInstance().onCreate(this);

        // Registration must come before the delayed posts below. For example, the
        // OnRequestLoginGoogleDriveSilentEvent posted at 7 s is handled by this same object.
        EventBusUtils.register(this);

        registerReceiver();

        // A failure to bind the local audio web server, for example when the port is taken, is
        // only logged, and startup continues without it.
        try {
            androidWebServer.start(5000);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }

        // Every delayed task below runs on the main looper, so they run one at a time in delay
        // order: 100 ms block list and portfolio, 500 ms download service, 1 s billing, 2 s
        // pending-download cancel, 5 s Flutter engine, 7 s silent Drive sign-in, 10 s dev-mode
        // check and purchase re-acknowledgement.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            UserBlockListService.getInstance().init();
            PortfolioService.getInstance().init();
        }, 100);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            BillingService.getInstance().init(
                getAppContext()
            );
        }, 1000);

        // DownloadFileWorkerService is initialised at 500 ms. Its cancelPendingTask call is
        // scheduled at 2000 ms, so the cancel always runs after the init on the same looper.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            DownloadFileWorkerService.getInstance().init(getAppContext());
        }, 500);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            DownloadFileWorkerService.getInstance().cancelPendingTask();
        }, 2000);

        // The Flutter engine gets the cached application context rather than an activity, so the
        // engine is not tied to any activity's lifetime.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            FlutterEngineService.getInstance().init(myContext);
        }, 5000);
         
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            EventBusUtils.post(new OnRequestLoginGoogleDriveSilentEvent());
        }, 7000);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            checkDevMode();
        }, 10000);

        // Purchase records left in the waiting state by a previous run are retried here, long
        // after billing was initialised at the 1 s mark.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            checkAndAckLocalPurchase();
        }, 10000);
        
        // This marks that the resume ad is locked and stamps the current time. Both keys are
        // removed again by clearLockShowAdsWhenResume from onTerminate.
        createLockShowAdsWhenResume();

        //init audio_intro.mp3
        FileCacheUtils.prepareAudioIntro(getAppContext());

        turnOffStrictMode();
    }

    /**
     * Returns the context cached in onCreate, or null when called earlier.
     */
    public static Context getAppContext() {
        return myContext;
    }

    /**
     * new Handler() without a looper binds to the calling thread's looper, which is the main
     * looper when called from onCreate. The post only defers the work until onCreate returns.
     * setupWebView has to run before MobileAds.initialize because a WebView data-directory suffix
     * can only be set before the process creates its first WebView.
     */
    private void initAds() {
        new Handler().post(() -> {
            try {
                setupWebView();
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * On API 28 and later, only the main process, whose name equals the package name, keeps the
     * default WebView directory. Any other process, for example one named with the package plus a
     * ":" suffix, gets its process name as a suffix. Below API 28 nothing is changed.
     */
    public static void setupWebView() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // a WebView data directory may only be used by one process
                String processName = Application.getProcessName();
                String packageName = MyApplication.myApplicationInstance.getPackageName();
                if (!packageName.equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                }
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The platform does not call onTerminate on production devices, so this cleanup is a best
     * effort. The steps mirror onCreate: the server holder, bus registration, network receiver,
     * web server and resume-ad lock are released.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        R23ServerHolder.getInstance().onTerminate();

        // After unregistering, this object receives no more events, including any delayed posts
        // still pending from onCreate.
        EventBusUtils.unregister(this);

        unregisterReceiver();

        try {
            androidWebServer.stop();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }

        clearLockShowAdsWhenResume();

    }

    /**
     * This drops Glide's in-memory image cache entirely. Any failure, for example Glide not yet
     * initialised, is logged and ignored.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            Glide.get(this).clearMemory();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The platform's trim level is passed straight through, so Glide decides how much of its
     * memory cache to release for that level.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            Glide.get(this).trimMemory(level);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * This private no-argument method shares its name with Context.registerReceiver. The call
     * inside resolves to the inherited two-argument overload. The receiver hears Wi-Fi network
     * state, Wi-Fi enable state and general connectivity changes.
     */
    private void registerReceiver() {
        try {
            networkChangeReceiver = new NetworkChangeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkChangeReceiver, intentFilter);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Like registerReceiver, the inner call resolves to the inherited Context method. The null
     * check skips the case where registration never succeeded.
     */
    private void unregisterReceiver() {
        try {
            if (null != networkChangeReceiver) {
                unregisterReceiver(networkChangeReceiver);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * FirebaseApp is initialised synchronously. The token request waits 2 s on the main looper. A
     * failed token task is logged and posts nothing. A successful one posts OnSaveFcmTokenEvent,
     * which stores the token under LAST_FCM_TOKEN for OnAddFcmTokenEvent to use later. The topic
     * subscription sits outside the listener, so it is attempted whatever the token result.
     */
    private void initFirebaseFcm() {
        try {
            FirebaseApp.initializeApp(this);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w("MANGO", "Fetching FCM registration token failed", task.getException());
                                return;
                            }
                            // Get new FCM registration token
                            String token = task.getResult();
                            EventBusUtils.post(new OnSaveFcmTokenEvent(token));
                            Log.d("MANGO", "FCM token received");
                        }
                    });
                    FirebaseMessaging.getInstance().subscribeToTopic(FcmTopic.all.name());
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }, 2000);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The check needs both the remote setting and the device's developer-settings flag to be on.
     * When both are, an error toast is posted at once, and OnExitAppEvent follows 8 s later,
     * ending the process from its handler.
     */
    private void checkDevMode() {
        try {
            if (ConfigCacheService.getSettingEnableVerifyDevMode() &&
                DeviceUtils.isDevelopmentSettingsEnabled(getAppContext())) {
                EventBusUtils.post(new OnShowToastEvent("title_exit_when_dev_mode", CuteToast.ERROR));
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    EventBusUtils.post(new OnExitAppEvent());
                }, 8000);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveFavouriteCategoryEvent event) {
        // A new service object is created per event; no service state survives between calls.
        FavouriteCategoryService favouriteCategoryService = new FavouriteCategoryService();
        favouriteCategoryService.saveFavouriteCategory(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveFavouriteSubjectEvent event) {
        FavouriteSubjectService favouriteSubjectService = new FavouriteSubjectService();
        favouriteSubjectService.saveFavouriteSubject(event);
    }
    
    /** if open book failed, delete the cached book file */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenBookFailedEvent event) {
        if (StringUtils.isNotBlank(event.getFilePath())) {
            FileCacheUtils.deleteFile(event.getFilePath());
        }
    }

    /** delete list files */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteFilesEvent event) {
        // An empty or null list does nothing. Each path is deleted on its own, so one bad path
        // does not stop the rest unless deleteFile throws.
        if (!CollectionUtils.isEmpty(event.getFilePaths())) {
            for (String f : event.getFilePaths()) {
                FileCacheUtils.deleteFile(f);
            }
        }
    }

    /**
     * Unlike most cleanup here, this runs on the calling (main) thread. The first two prefixes are
     * built by appending RelatedTypeEnum.USER_COLLECTION's string form. Every state key that
     * begins with the resulting text is deleted, whatever suffix follows.
     */
    private void deleteUserCollectionCache() {
        try {
            StateRepository stateRepository = new StateRepository(getApplicationContext());
            stateRepository.deleteBeginsWith("LAST_DATA_RELATED_TOP_" + RelatedTypeEnum.USER_COLLECTION);
            stateRepository.deleteBeginsWith("LAST_DATA_RELATED_RECENT_" + RelatedTypeEnum.USER_COLLECTION);
            stateRepository.deleteBeginsWith("LAST_DATA_USER_COLLECTION_COUNT_PRIVATE");
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * This removes every cached top-by-day chart entry by prefix, so the next chart load must
     * refetch. It is called when a book is favourited.
     */
    private void deleteChartCache() {
        try {
            StateRepository stateRepository = new StateRepository(getApplicationContext());
            stateRepository.deleteBeginsWith("LAST_DATA_RELATED_top_day_");
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateCollectionEvent event) {
        // Create, update and delete of a collection all take the same two steps: drop local
        // collection caches, then notify the user's other devices through a MY_COLLECTION userdata
        // status.
        deleteUserCollectionCache();
        EventBusUtils.post(new OnSyncMyCollectionStatusRealtimeEvent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCreatedCollectionEvent event) {
        deleteUserCollectionCache();
        EventBusUtils.post(new OnSyncMyCollectionStatusRealtimeEvent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeletedCollectionEvent event) {
        deleteUserCollectionCache();
        EventBusUtils.post(new OnSyncMyCollectionStatusRealtimeEvent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddFavouriteBookEvent event) {
        try {
            // The HAD_FAVOURITE_BOOK_ marker is stored as the text "true".
            // OnDeleteBookFavouriteEvent removes the same key.
            StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
            String stateId = "HAD_FAVOURITE_BOOK_" + event.getBookId();
            RealmState realmState = new RealmState(stateId, Boolean.TRUE.toString());
            stateRepository.save(realmState);
            // Favouriting also invalidates the chart cache and the user cache set, then syncs the
            // bookshelf status. Those steps are skipped if the save above throws, since all share
            // one try.
            deleteChartCache();
            clearUserCacheDataAfterLogout();
            EventBusUtils.post(new OnSyncBookshelfStatusRealtimeEvent());
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveSuggestionBookEvent event) {
        try {
            SuggestionBookRepository suggestionBookRepository = new SuggestionBookRepository(getAppContext().getApplicationContext());
            // The suggestion is saved locally by book id, and the cached suggestion list is
            // dropped so it is rebuilt with the new entry.
            RealmSuggestionBook book = new RealmSuggestionBook(event.getBookId());
            suggestionBookRepository.save(book);
            // clear cached list
            BookCacheService.getInstance().clearCacheData(MainActivity.mainActivityInstance, "LAST_DATA_SUGGESTION");
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateLastReadBookDataEvent event) {
        try {
            // save last reading book id to state
            StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
            // The newest book id is stored as its own key, apart from the cached list below.
            stateRepository.save(new RealmState("LAST_DATA_READING_BOOK_ID", event.getBook().getId()));

            // update cached reading list, newest first
            List<Book> books;
            Page<Book> cachePage = BookCacheService.getInstance().loadCacheData(getAppContext(), "LAST_DATA_READING_BOOK", new TypeToken<List<Book>>() {
            });
            if (cachePage == null) {
                books = new ArrayList<>();
            } else {
                books = cachePage.getRows();
            }
            // This moves the book to the front, matching by Book's equals. For example, the list
            // [A, B, C] with B read becomes [B, A, C]. A book not yet in the list is simply
            // prepended.
            if (books.contains(event.getBook())) {
                books.remove(event.getBook());
            }
            books.add(0, event.getBook());
            // The list is truncated to the first Const.PAGE_SIZE_20 entries, so the oldest reads
            // drop off the end.
            if (books.size() > Const.PAGE_SIZE_20) {
                books = books.subList(0, Const.PAGE_SIZE_20);
            }
            BookCacheService.getInstance().saveCacheData(getAppContext(), "LAST_DATA_READING_BOOK", books);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteOneReadBookEvent event) {
        // Resetting the static timestamp makes AllFragment treat the next continuous-reading check
        // as never having run.
        try {
            // reset time
            AllFragment.lastTimeContinuousReading = 0L;
            // update cached reading list
            List<Book> books;
            Page<Book> cachePage = BookCacheService.getInstance().loadCacheData(getAppContext(), "LAST_DATA_READING_BOOK", new TypeToken<List<Book>>() {
            });
            if (cachePage == null) {
                books = new ArrayList<>();
            } else {
                books = cachePage.getRows();
            }
            // Books are matched by id here, unlike the equals match used elsewhere. When the last
            // entry goes, the whole cache key is cleared rather than saved as an empty list.
            books.removeIf(b -> b.getId().equals(event.getBookId()));
            if (CollectionUtils.isEmpty(books)) {
                BookCacheService.getInstance().clearCacheData(getAppContext(), "LAST_DATA_READING_BOOK");
            } else {
                BookCacheService.getInstance().saveCacheData(getAppContext(), "LAST_DATA_READING_BOOK", books);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteOneReadBookWithDataEvent event) {
        try {
            // update cached reading list
            List<Book> books;
            Page<Book> cachePage = BookCacheService.getInstance().loadCacheData(getAppContext(), "LAST_DATA_READING_BOOK", new TypeToken<List<Book>>() {
            });
            if (cachePage == null) {
                books = new ArrayList<>();
            } else {
                books = cachePage.getRows();
            }
            // This variant matches the event's Book object by equals and writes the cache back
            // only when something was removed.
            if (books.contains(event.getBook())) {
                books.remove(event.getBook());
                BookCacheService.getInstance().saveCacheData(getAppContext(), "LAST_DATA_READING_BOOK", books);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenNotificationEvent event) {
        try {
            StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
            // A per-notification flag, stored as "true", marks an opened notification as read on
            // this device.
            String stateId = "LAST_NOTIFICATION_READ_FLAG_" + event.getNotification().getId();
            RealmState realmState = new RealmState(stateId, Boolean.TRUE.toString());
            stateRepository.save(realmState);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnClearNotificationCacheEvent event) {
        try {
            String cacheKey;
            // A null type falls back to the bare prefix "LAST_NOTIFICATION_DATA_", and that key is
            // what gets passed to clearCacheData.
            if (event.getType() != null) {
                cacheKey = "LAST_NOTIFICATION_DATA_" + event.getType().name();
            } else {
                cacheKey = "LAST_NOTIFICATION_DATA_";
            }
            // clear cached list
            BookCacheService.getInstance().clearCacheData(MainActivity.mainActivityInstance, cacheKey);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnRestartR23HelperEvent event) {
        try {
            // The R23 helper is rebuilt against the main activity. openBookQuote posts this event
            // when opening a book ends with result code 2.
            R23Helper.getInstance().onCreate(MainActivity.mainActivityInstance);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteCommentsByUserEvent event) {
        // The comment deletion and the review deletion share one try block. If deleting comments
        // throws, the reviews for that user are not deleted.
        new Thread(new Runnable() {
            public void run() {
                try {
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    newsSearchService.deleteCommentsByUser(event.getUserId());
                    newsSearchService.deleteReviewsByUser(event.getUserId());
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAskShowRewardAdsEvent event) {
        try {
            // Although this handler already runs on the main thread, the post defers showing the
            // dialog until the current event dispatch finishes. The activity is cast to
            // FragmentActivity to reach its fragment manager; a non-fragment activity fails that
            // cast and is only logged.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        RewardAdsBottomDialog adsBottomDialog = new RewardAdsBottomDialog(event.getActivity(), event.getAdsType(), event.getBookId(), event.getChapter());
                        adsBottomDialog.setAdsExtras(event.getExtras());
                        adsBottomDialog.setAdsMeta(event.getMeta());
                        adsBottomDialog.show(((FragmentActivity) event.getActivity()).getSupportFragmentManager(), "rewardAdsDialog");
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnShowInterstitialAdsEvent event) {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The interstitial always uses the main activity, whatever activity posted
                        // the event; only the event's extras and meta are forwarded.
                        MainActivity.mainActivityInstance.showInterstitial(MainActivity.mainActivityInstance, event.getExtras(), event.getMeta());
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteHasReadingBookEvent event) {
        try {
            StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
            // The key has no separator between prefix and id, matching the key that openBookQuote
            // writes, so both sides must keep this exact format.
            String stateId = "HAS_READING" + event.getBookId();
            if (stateRepository.isExists(stateId)) {
                stateRepository.delete(stateId);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLoginSuccessEvent event) {
        try {
            // Billing is re-initialised for the new account through OnReloadBillingServiceEvent,
            // whose handler calls BillingService.init.
            EventBusUtils.post(new OnReloadBillingServiceEvent());

            MainActivity.mainActivityInstance.updateNavAccountIcon();
            // save whether the user signed in by email
            new Thread(new Runnable() {
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        String stateId = "IS_SIGNIN_EMAIL";
                        RealmState realmState = new RealmState(stateId, Boolean.valueOf(event.isSignInEmail()).toString());
                        stateRepository.save(realmState);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();

            // force update the current subscriptionPlan status
            SubscriptionPlanService.getInstance(MainActivity.mainActivityInstance).runCheck();
            // add user profile: email, nickname
        
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    UserProfileService.getInstance().addUserProfile();
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }, 2000);
            

            // For email sign-in, a toast shows after 5 s and the app restarts 5 s after that,
            // about 10 s after login, through OnRestartMainActivityEvent.
            if (event.isSignInEmail()) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        EventBusUtils.post(new OnShowToastEvent("title_restart_when_login_email", CuteToast.INFO));
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            EventBusUtils.post(new OnRestartMainActivityEvent());
                        }, 5000);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }, 5000);
            }

            // The block list and portfolio are reloaded for the new user right away. The local
            // caches are then cleared on a background thread.
            UserBlockListService.getInstance().init();

            PortfolioService.getInstance().init();

            clearUserCacheDataAfterLogin();

            // start realtime listeners one after another
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                RealtimeUserdataStatusListenerService.getInstance().runCheck(getAppContext().getApplicationContext());
            }, 3000);

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                RealtimeNotificationStatusListenerService.getInstance().runCheck(getAppContext().getApplicationContext());
            }, 4000);

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                RealtimeReadingProgressListenerService.getInstance().runCheck(getAppContext().getApplicationContext());
            }, 5000);

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                EventBusUtils.post(new OnRunSeqBubbleAnimationEvent());
            }, 3000);

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        try {
            // The subscription state is reset and the billing connection is closed before
            // OnReloadBillingServiceEvent re-initialises billing for the signed-out state.
            SubscriptionPlanService.reset();

            BillingService.getInstance().stopConnection();

            EventBusUtils.post(new OnReloadBillingServiceEvent());

            MainActivity.mainActivityInstance.updateNavAccountIcon();

            runAfterLogout(event.getUserId());

            clearUserCacheDataAfterLogout();

            NotificationStatusService.getInstance().clear();
            
            // The unread badge is reset to zero after the notification counts are cleared in
            // memory.
            new Handler(Looper.getMainLooper()).post(() -> {
                MainActivity.mainActivityInstance.updateUnreadNotificationCount(0L);
            });

            PortfolioService.getInstance().clear();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The state prefixes are deleted on a new thread, while the backup-schedule cancel and Drive
     * sign-out run at once on the caller's thread. The user id is passed to UserCacheService so it
     * can drop that user's cached profile data.
     */
    private void runAfterLogout(String userId) {
        try {
            // delete user-related state data
            new Thread(new Runnable() {
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());

                        stateRepository.deleteBeginsWith("HAS_COMMENT_LIKED_");
                        stateRepository.deleteBeginsWith("BACKUP_AUTO_DAILY_ENABLE_");
                        // "BACKUP_AUTO_DAILY_HAS_RUN" has no trailing underscore, so every key
                        // beginning with that text is removed, with or without a suffix.
                        stateRepository.deleteBeginsWith("BACKUP_AUTO_DAILY_HAS_RUN");
                        stateRepository.deleteBeginsWith("LAST_FCM_TOKEN");
                        stateRepository.deleteBeginsWith("SUBSCRIPTION_PLAN_IN_WHITELIST");

                        stateRepository.deleteBeginsWith("SUBSCRIPTION_PLAN_REGISTERED_PRODUCT");
                        
                        // delete user-cache
                        UserCacheService.getInstance().cleanAfterChangeProfile(userId);
                        
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();

            // cancel daily backup job
            EventBusUtils.post(new OnCancelBackupScheduleEvent());
            
            // sign out google drive
            BackupActivity.requestSignOutSlient();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewCommentEvent event) {
        // A new, updated or deleted comment invalidates the same comment caches; deletion also
        // removes the matching review.
        clearCommentData(event.getBookId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateCommentEvent event) {
        clearCommentData(event.getBookId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteCommentEvent event) {
        clearCommentData(event.getBookId());
        tryDeleteReview(event.getCommentId());
    }

    /**
     * The public, own-comment and comment-count caches are dropped on every call. The book-detail
     * comment cache and that book's review count are dropped only for a non-blank book id.
     */
    private void clearCommentData(String bookId) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_PUBLIC");
                        stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_MYSELF");
                        if (StringUtils.isNotBlank(bookId)) {
                            
                            stateRepository.deleteBeginsWith("LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_" + bookId);
                            stateRepository.delete("BOOK_REVIEW_COUNT_" + bookId);
                        }
        
                        stateRepository.deleteBeginsWith("LAST_DATA_USER_COMMENT_COUNT_PRIVATE");
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewRealtimeCommentEvent event) {
        try {
            // Comments are mirrored to the realtime database only when the remote setting is on.
            // When it is off, this event is silently ignored.
            if (ConfigCacheService.getSettingEnableSaveCommentInRealtimeDb()) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                            realtimeService.pushNewComment(event.getComment());
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteErrorReportEvent event) {
        // This and the OnNewErrorReportEvent handler delete the same LAST_ERROR_REPORT_HISTORY
        // key, so both adding and deleting a report force a reload of the history.
        new Thread(new Runnable() {
            public void run() {
                try {
                    StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                    stateRepository.delete("LAST_ERROR_REPORT_HISTORY");
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * The deleted comment's id is passed as the review id. This lines up with OnUpdateReviewEvent,
     * which stores each review as a comment under the review's own id.
     */
    private void tryDeleteReview(String reviewId) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        newsSearchService.deleteReview(reviewId);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewErrorReportEvent event) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        stateRepository.delete("LAST_ERROR_REPORT_HISTORY");
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewSignInEmailEvent event) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        // The last email used to sign in is kept in state, replacing any earlier
                        // value under the same key.
                        RealmState realmState = new RealmState("LAST_SIGNIN_EMAIL", event.getEmail());
                        stateRepository.save(realmState);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddFavouriteCommentEvent event) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // The like marker is set here, removed by OnDeleteFavouriteCommentEvent,
                        // and wiped for all comments on logout by the HAS_COMMENT_LIKED_ prefix
                        // delete.
                        String stateId = "HAS_COMMENT_LIKED_" + event.getCommentId();
                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        RealmState realmState = new RealmState(stateId, Boolean.TRUE.toString());
                        stateRepository.save(realmState);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddFavouriteCommentLogEvent event) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Activity logs are only written for a signed-in user acting on someone
                        // else's comment. The log goes under the comment author's id, not the
                        // current user's.
                        if (UserService.getInstance().isSignedIn()) {
                            User currentUser = UserService.getInstance().getCurrentUser();

                            Comment comment = event.getComment();
                            if (comment.getUser().getId().equals(currentUser.getId())) {
                                // skip log for self-actions
                                return;
                            }

                            // A comment without a BOOK map gets an empty map, so BOOK_NAME and
                            // AUTHOR_NAME fall back to "". The author name is read from the
                            // BOOK_AUTHOR key.
                            Map bookMap = MapUtils.getMap(comment.getExtras(), "BOOK", new HashMap());

                            ActivityLog log = new ActivityLog();
                            log.setId(UUID.randomUUID().toString());
                            log.setType(ActivityLogType.LIKE);
                            log.setUserId(comment.getUser().getId());
                            log.setCommentId(comment.getId());
                            log.setParentCommentId(comment.getParentId());
                            // Created and updated times are stored negated. An ascending sort on
                            // these fields therefore lists the newest logs first; for example,
                            // times 200 and 100 become -200 and -100, and -200 sorts first.
                            log.setCreatedTime(-1 * DateTimeUtils.getNowTime());
                            log.setUpdatedTime(-1 * DateTimeUtils.getNowTime());
                            log.setRead(false);

                            Map extra = new HashMap();
                            log.setExtras(extra);
                            extra.put("FROM_USER_ID", currentUser.getId());
                            extra.put("FROM_USER_NAME", currentUser.getName());
                            extra.put("FROM_USER_AVATAR", currentUser.getPhotoUrl());
                            extra.put("COMMENT_TYPE", comment.getType().name());
                            extra.put("BOOK_NAME", MapUtils.getString(bookMap, "BOOK_NAME", ""));
                            extra.put("AUTHOR_NAME", MapUtils.getString(bookMap, "BOOK_AUTHOR", ""));
                            String commentC = comment.getContent();
                            // Long content is cut to 20 characters plus "...". A 25-character text
                            // becomes 23 characters, while text of exactly 20 characters is kept
                            // unchanged.
                            commentC = commentC.length() > 20 ? commentC.substring(0, 20) + "..." : commentC;
                            extra.put("SHORT_CONTENT", commentC);

                            IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                            realtimeService.pushActivityLog(comment.getUser().getId(), log);

                            // A second write updates the recipient's ACTIVITY notification status,
                            // with the whole log as a map. Its updatedTime is positive, unlike the
                            // negated times inside the log.
                            NotificationStatus status = new NotificationStatus();
                            status.setUserId(comment.getUser().getId());
                            status.setType(NotificationStatusTypeEnum.ACTIVITY);
                            status.setData(JsonUtils.objectToMap(log));
                            status.setUpdatedTime(DateTimeUtils.getNowTime());
                            realtimeService.pushUpdateNotificationStatus(comment.getUser().getId(), status);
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddBookmarkCommentLogEvent event) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        if (UserService.getInstance().isSignedIn()) {
                            User currentUser = UserService.getInstance().getCurrentUser();

                            Comment comment = event.getComment();
                            if (comment.getUser().getId().equals(currentUser.getId())) {
                                // skip log for self-actions
                                return;
                            }

                            // This is the same flow as the like log, differing only in the
                            // BOOKMARK type. The same self-action skip, empty-book fallback and
                            // 20-character cut apply.
                            Map bookMap = MapUtils.getMap(comment.getExtras(), "BOOK", new HashMap());

                            ActivityLog log = new ActivityLog();
                            log.setId(UUID.randomUUID().toString());
                            log.setType(ActivityLogType.BOOKMARK);
                            log.setUserId(comment.getUser().getId());
                            log.setCommentId(comment.getId());
                            log.setParentCommentId(comment.getParentId());
                            log.setCreatedTime(-1 * DateTimeUtils.getNowTime());
                            log.setUpdatedTime(-1 * DateTimeUtils.getNowTime());
                            log.setRead(false);

                            Map extra = new HashMap();
                            log.setExtras(extra);
                            extra.put("FROM_USER_ID", currentUser.getId());
                            extra.put("FROM_USER_NAME", currentUser.getName());
                            extra.put("FROM_USER_AVATAR", currentUser.getPhotoUrl());
                            extra.put("COMMENT_TYPE", comment.getType().name());
                            extra.put("BOOK_NAME", MapUtils.getString(bookMap, "BOOK_NAME", ""));
                            extra.put("AUTHOR_NAME", MapUtils.getString(bookMap, "BOOK_AUTHOR", ""));
                            String commentC = comment.getContent();
                            commentC = commentC.length() > 20 ? commentC.substring(0, 20) + "..." : commentC;
                            extra.put("SHORT_CONTENT", commentC);

                            IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                            realtimeService.pushActivityLog(comment.getUser().getId(), log);

                            NotificationStatus status = new NotificationStatus();
                            status.setUserId(comment.getUser().getId());
                            status.setType(NotificationStatusTypeEnum.ACTIVITY);
                            status.setData(JsonUtils.objectToMap(log));
                            status.setUpdatedTime(DateTimeUtils.getNowTime());
                            realtimeService.pushUpdateNotificationStatus(comment.getUser().getId(), status);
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddFavouriteCollectionLogEvent event) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        if (UserService.getInstance().isSignedIn()) {
                            User currentUser = UserService.getInstance().getCurrentUser();

                            UserCollection collection = event.getCollection();
                            // Collection likes are logged to the collection owner and carry no
                            // comment ids; the collection name and id go into the extras instead.
                            if (collection.getUser().getId().equals(currentUser.getId())) {
                                // skip log for self-actions
                                return;
                            }

                            ActivityLog log = new ActivityLog();
                            log.setId(UUID.randomUUID().toString());
                            log.setType(ActivityLogType.LIKE_COLLECTION);
                            log.setUserId(collection.getUser().getId());
                            log.setCreatedTime(-1 * DateTimeUtils.getNowTime());
                            log.setUpdatedTime(-1 * DateTimeUtils.getNowTime());
                            log.setRead(false);

                            Map extra = new HashMap();
                            log.setExtras(extra);
                            extra.put("FROM_USER_ID", currentUser.getId());
                            extra.put("FROM_USER_NAME", currentUser.getName());
                            extra.put("FROM_USER_AVATAR", currentUser.getPhotoUrl());
                            extra.put("COLLECTION_NAME", collection.getName());
                            extra.put("COLLECTION_ID", collection.getId());

                            IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                            realtimeService.pushActivityLog(collection.getUser().getId(), log);

                            NotificationStatus status = new NotificationStatus();
                            status.setUserId(collection.getUser().getId());
                            status.setType(NotificationStatusTypeEnum.ACTIVITY);
                            status.setData(JsonUtils.objectToMap(log));
                            status.setUpdatedTime(DateTimeUtils.getNowTime());
                            realtimeService.pushUpdateNotificationStatus(collection.getUser().getId(), status);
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateNotificationStatusReadAllEvent event) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Only a signed-in user's statuses are marked read remotely. The local
                        // unread count for that type is then zeroed. The badge update touches UI,
                        // so it is posted to the main looper from this background thread.
                        if (UserService.getInstance().isSignedIn()) {
                            
                            IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                            realtimeService.updateNotificationStatusToRead(event.getUserId(), event.getType());

                            NotificationStatusService.getInstance().updateUnreadCountByType(event.getType(), 0);

                            new Handler(Looper.getMainLooper()).post(() -> {
                                MainActivity.mainActivityInstance.updateUnreadNotificationCount(NotificationStatusService.getInstance().getUnreadCount().intValue());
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateNotificationStatusReadAllForSystemEvent event) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // No sign-in is needed here. The read time is stored as the current time,
                        // the count for the event's type is zeroed, and a SYSTEM status with
                        // unread count 0 is re-posted so the OnUpdateNotificationStatusEvent
                        // handler refreshes the badge too.
                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        RealmState realmState = new RealmState("LAST_NOTIFICATION_APP_READ_TIME", String.valueOf(DateTimeUtils.getNowTime()));
                        stateRepository.save(realmState);

                        NotificationStatusService.getInstance().updateUnreadCountByType(event.getType(), 0);

                        new Handler(Looper.getMainLooper()).post(() -> {
                            MainActivity.mainActivityInstance.updateUnreadNotificationCount(NotificationStatusService.getInstance().getUnreadCount().intValue());
                        });

                        NotificationStatus notificationStatus = new NotificationStatus();
                        notificationStatus.setType(NotificationStatusTypeEnum.SYSTEM);
                        notificationStatus.setUnreadCount(0);
                        notificationStatus.setUpdatedTime(DateTimeUtils.getNowTime());
                        EventBusUtils.post(new OnUpdateNotificationStatusEvent(notificationStatus));
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddReplyCommentLogEvent event) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        if (UserService.getInstance().isSignedIn()) {
                            User currentUser = UserService.getInstance().getCurrentUser();

                            Comment parentComment = event.getParentComment();
                            Comment childComment = event.getChildComment();
                            // Only replies to someone else's comment are logged. The recipient is
                            // the parent comment's author.
                            if (parentComment.getUser().getId().equals(currentUser.getId())) {
                                // skip log for self-actions
                                return;
                            }

                            // Book details, type and recipient all come from the parent comment.
                            // Only SHORT_CONTENT comes from the reply, while PARENT_SHORT_CONTENT
                            // holds the parent's text; each is cut at 20 characters.
                            Map bookMap = MapUtils.getMap(parentComment.getExtras(), "BOOK", new HashMap());

                            ActivityLog log = new ActivityLog();
                            log.setId(UUID.randomUUID().toString());
                            log.setType(ActivityLogType.REPLY);
                            log.setUserId(parentComment.getUser().getId());
                            log.setCommentId(parentComment.getId());
                            log.setCreatedTime(-1 * DateTimeUtils.getNowTime());
                            log.setUpdatedTime(-1 * DateTimeUtils.getNowTime());
                            log.setRead(false);

                            Map extra = new HashMap();
                            log.setExtras(extra);
                            extra.put("FROM_USER_ID", currentUser.getId());
                            extra.put("FROM_USER_NAME", currentUser.getName());
                            extra.put("FROM_USER_AVATAR", currentUser.getPhotoUrl());
                            extra.put("COMMENT_TYPE", parentComment.getType().name());
                            extra.put("BOOK_NAME", MapUtils.getString(bookMap, "BOOK_NAME", ""));
                            extra.put("AUTHOR_NAME", MapUtils.getString(bookMap, "BOOK_AUTHOR", ""));
                            String parentC = parentComment.getContent();
                            parentC = parentC.length() > 20 ? parentC.substring(0, 20) + "..." : parentC;
                            extra.put("PARENT_SHORT_CONTENT", parentC);
                            String childC = childComment.getContent();
                            childC = childC.length() > 20 ? childC.substring(0, 20) + "..." : childC;
                            extra.put("SHORT_CONTENT", childC);

                            IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                            realtimeService.pushActivityLog(parentComment.getUser().getId(), log);

                            NotificationStatus status = new NotificationStatus();
                            status.setUserId(parentComment.getUser().getId());
                            status.setType(NotificationStatusTypeEnum.ACTIVITY);
                            status.setData(JsonUtils.objectToMap(log));
                            status.setUpdatedTime(DateTimeUtils.getNowTime());
                            realtimeService.pushUpdateNotificationStatus(parentComment.getUser().getId(), status);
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateActivityLogToReadEvent event) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                        // The log's updated time is passed along with its id, so the realtime
                        // service can find the entry by its stored time.
                        realtimeService.updateActivityLogToRead(event.getUserId(), event.getId(), event.getLogUpdatedTime());
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteFavouriteCommentEvent event) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        String stateId = "HAS_COMMENT_LIKED_" + event.getCommentId();
                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        // Deleting a key that does not exist is attempted without an existence
                        // check, unlike the HAS_READING handler.
                        stateRepository.delete(stateId);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddCommentStarEvent event) {
        // The star count is changed remotely on a background thread, while the comment caches are
        // cleared at the same time without waiting for that call.
        new Thread(new Runnable() {
            public void run() {
                try {
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    newsSearchService.addCommentStar(event.getCommentId(), event.getStarCount(), event.getPlus());
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();

        // delete local comment
        clearCommentData(event.getBookId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddChildCommentStarEvent event) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    // Child comments are addressed by parent id plus their own id. The cached
                    // comment lists are kept, unlike for top-level stars.
                    newsSearchService.addChildCommentStar(event.getParentCommentId(), event.getCommentId(), event.getStarCount(), event.getPlus());
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();

        // do not delete local comment
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateReviewEvent event) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                    Review review = event.getReview();
                    // convert review to comment
                    Comment comment = new Comment();
                    comment.setId(review.getId());
                    comment.setType(CommentType.review);
                    comment.setBookId(review.getBookId());
                    comment.setContent(review.getName());
                    comment.setUser(review.getUser());
                    comment.setTime(System.currentTimeMillis());// new update time
                    comment.setExtras(review.getExtras());
                    comment.setPublicAccess(review.getPublicAccess());

                    // Editing updates the stored comment. A new review is added and also mirrored
                    // through OnNewRealtimeCommentEvent, which itself only writes when its remote
                    // setting is on.
                    if (event.isEdit()) {
                        newsSearchService.updateComment(comment);
                    } else {
                        newsSearchService.addComment(comment);

                        // also add the comment to the realtime database
                        EventBusUtils.post(new OnNewRealtimeCommentEvent(comment));
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }

                // This separate try means the cached REVIEW_DATA_ entry is deleted even when the
                // remote save above failed.
                try {
                    String reviewKey = "REVIEW_DATA_" + event.getReview().getId();
                    // delete cached review value because it has been update
                    StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                    stateRepository.delete(reviewKey);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCreateQuoteR23Event event) {
        try {
            // The event's context must be a FragmentActivity for the dialog. The book comes from
            // the LAST_BOOK_NAVIGATE JSON that openBookQuote saves when it opens a book.
            FragmentActivity activity = (FragmentActivity) event.getContext();
         
            StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
            Book book = JsonUtils.jsonToObject(
                stateRepository.getValueById("LAST_BOOK_NAVIGATE"),
                new TypeToken<Book>(){}
            );
            QuoteDialog quoteDialog = new QuoteDialog(activity, book);
            quoteDialog.setQuoteContent(event.getContent());
            quoteDialog.setQuoteLocator(event.getLocator());
            // The quote dialog cannot be dismissed by back press or by touching outside it.
            quoteDialog.setCancelable(false);
            quoteDialog.show(activity.getSupportFragmentManager(), "quoteDialog");
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveErrorLogEvent event) {
        // A missing setting counts as false, so error logs are only uploaded when the remote
        // config carries SETTING_COLLECT_ERROR_LOG as true.
        boolean isCollectErrorLog = ConfigCacheService.hasSettingKey("SETTING_COLLECT_ERROR_LOG")
                ? (Boolean) ConfigCacheService.getSettingValue("SETTING_COLLECT_ERROR_LOG") : false;
        if (isCollectErrorLog) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        ErrorLog errorLog = new ErrorLog();
                        errorLog.setId(UUID.randomUUID().toString());
                        errorLog.setType(event.getType());
                        errorLog.setLog(event.getLog());
                        errorLog.setTime(System.currentTimeMillis());

                        // Each log carries device details, the current user object (null when
                        // signed out) and the app version alongside the caller's type and text.
                        Map<String, Object> extras = new HashMap<>();
                        extras.put("DEVICE_INFO", DeviceInfoUtils.getDetails());
                        extras.put("USER_INFO", UserService.getInstance().getCurrentUser());
                        extras.put("VERSION_CODE", AppUtils.getVersion());
                        errorLog.setExtras(extras);

                        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        newsSearchService.addErrorLog(errorLog);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnReloadBillingServiceEvent event) {
        try {
            // Billing is initialised with the application context; login and logout reach this
            // method through the event.
            BillingService.getInstance().init(getAppContext());
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSavePurchaseHistoryEvent event) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    newsSearchService.addUserPurchaseHistory(event.getUserPurchaseHistory());
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnInitSubscriptionProductsEvent event) {
        try {
            // update SubscriptionPlan Cache Data
            SubscriptionPlanService.setRegisteredProduct(event.getRegisteredProductId());
            
            StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
            if (event.getRegisteredProductId().isPresent()) {
                RealmState realmState = new RealmState("SUBSCRIPTION_PLAN_REGISTERED_PRODUCT", event.getRegisteredProductId().get());
                stateRepository.save(realmState);
            } else {
                stateRepository.delete("SUBSCRIPTION_PLAN_REGISTERED_PRODUCT");
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBillingResultErrorEvent event) {
        try {
            // Only two codes give feedback: a user cancel shows a sad toast, and an unsupported
            // feature shows a warning. SERVICE_DISCONNECTED and all other codes are silent.
            switch (event.getBillingResult().getResponseCode()) {
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: {
                    break;
                }
                case BillingClient.BillingResponseCode.USER_CANCELED: {
                    EventBusUtils.post(new OnShowToastEvent("title_subscription_plan_user_cancel", CuteToast.SAD));
                    break;
                }
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: {
                    EventBusUtils.post(new OnShowToastEvent("title_subscription_plan_feature_not_supported", CuteToast.WARN));
                    break;
                }
                // other response codes: do nothing
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnQueryPurchaseStateEvent event) {
        try {
            BillingService.getInstance().getAndUpdatePurchases();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBillingPurchaseErrorEvent event) {
        try {
            User currentUser = UserService.getInstance().getCurrentUser();
            // Purchase errors are only shown to a signed-in user; with no current user the message
            // is dropped.
            if (currentUser != null) {
                EventBusUtils.post(new OnShowToastEvent(event.getMsgId(), event.getType()));
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnPurchasesUpdatedEvent event) {
        BillingService.getInstance().doProcessPurchasesUpdate(event);
    }

    /**
     * Only the first page of Const.PAGE_SIZE_10 records is scanned. Each record not in the done
     * state is re-posted as OnDoAcknowledgePurchaseEvent, so purchases left waiting are retried on
     * every start.
     */
    private void checkAndAckLocalPurchase() {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        AcknowledgePurchaseRepository acknowledgePurchaseRepository = new AcknowledgePurchaseRepository(getAppContext().getApplicationContext());
                        Page<RealmAcknowledgePurchase> realmAcknowledgePurchasePage = acknowledgePurchaseRepository.getAll(0, Const.PAGE_SIZE_10);
                        for (RealmAcknowledgePurchase acknowledgePurchase : realmAcknowledgePurchasePage.getRows()) {
                            if (AcknowledgePurchaseLocalState.done.name().equals(acknowledgePurchase.getSate())) {
                                continue;
                            }
                            EventBusUtils.post(new OnDoAcknowledgePurchaseEvent(acknowledgePurchase.getOrderId(), acknowledgePurchase.getPurchaseToken()));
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveAcknowledgePurchaseEvent event) {
        try {
            String orderId = event.getOrderId();
            AcknowledgePurchaseRepository acknowledgePurchaseRepository = new AcknowledgePurchaseRepository(getAppContext().getApplicationContext());
            // A purchase already acknowledged (state done) is ignored, so repeated events for one
            // order do not acknowledge it twice. Any other existing record is overwritten as
            // waiting.
            if (acknowledgePurchaseRepository.isExists(orderId)) {
                Optional<RealmAcknowledgePurchase> acknowledgePurchaseOptional = acknowledgePurchaseRepository.getById(orderId);
                if (acknowledgePurchaseOptional.isPresent() && AcknowledgePurchaseLocalState.done.name().equals(acknowledgePurchaseOptional.get().getSate())) {
                    return;
                }
            }

            RealmAcknowledgePurchase acknowledgePurchase = new RealmAcknowledgePurchase();
            acknowledgePurchase.setOrderId(event.getOrderId());
            acknowledgePurchase.setPurchaseToken(event.getPurchaseToken());
            acknowledgePurchase.setSate(AcknowledgePurchaseLocalState.waiting.name());

            acknowledgePurchaseRepository.save(acknowledgePurchase);

            // try to acknowledge the purchase after 2s
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                EventBusUtils.post(new OnDoAcknowledgePurchaseEvent(event.getOrderId(), event.getPurchaseToken()));
            }, 2000);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDoAcknowledgePurchaseEvent event) {
        try {

            // Result code 0 marks the order done. Any other code leaves it waiting, so the startup
            // check will try again. The callback returns false, so the Message is not marked as
            // handled.
            BillingService.getInstance().acknowledgePurchaseLocal(event.getOrderId(), event.getPurchaseToken(), new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        switch (msg.what) {
                            case 0: {// success
                                AcknowledgePurchaseRepository acknowledgePurchaseRepository = new AcknowledgePurchaseRepository(getAppContext().getApplicationContext());
                                // change state to done
                                acknowledgePurchaseRepository.updateState(event.getOrderId(), AcknowledgePurchaseLocalState.done.name());
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                    return false;
                }
            }));

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnShowToastEvent event) {
        try {
            // A resource message id takes precedence over raw text. When both are blank, nothing
            // is shown.
            if (StringUtils.isNotBlank(event.getMsgId())) {
                AppToast.showDialog(MainActivity.mainActivityInstance, event.getMsgId(), event.getType(), event.getLength());
            } else if (StringUtils.isNotBlank(event.getMsg())) {
                AppToast.showDialogByMsg(MainActivity.mainActivityInstance, event.getMsg(), event.getType(), event.getLength());
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDetectLowMemoryEvent event) {
        try {
            GlideConst.isLowMemoryMode();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddFcmTokenEvent event) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String token = event.getToken();
                    // A blank event token falls back to the last token saved by
                    // OnSaveFcmTokenEvent. Nothing is pushed while signed out or when no token is
                    // known.
                    if (StringUtils.isBlank(token)) {
                        // get from state
                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        token = stateRepository.getValueById("LAST_FCM_TOKEN");
                    }

                    if (!StringUtils.isBlank(token)
                        && UserService.getInstance().isSignedIn()) {
                        
                        User currentUser = UserService.getInstance().getCurrentUser();
                        UserToken userToken = new UserToken();
                        // The token record uses the user's id as its id and stamps the time of
                        // this push.
                        userToken.setId(currentUser.getId());
                        userToken.setToken(token);
                        userToken.setTime(System.currentTimeMillis());

                        IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                        realtimeService.addUserToken(userToken);
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveFcmTokenEvent event) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // save token into cached state
                    StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                    RealmState realmState = new RealmState("LAST_FCM_TOKEN", event.getToken());
                    stateRepository.save(realmState);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnRestartMainActivityEvent event) {
        try {
            // The launcher component's task is restarted and then the process exits. If the
            // package has no launch intent, the null causes an exception that is logged, and the
            // exit is never reached.
            startActivity(Intent.makeRestartActivityTask(getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName()).getComponent()));
            Runtime.getRuntime().exit(0);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnExitAppEvent event) {
        try {
            // Exiting the runtime ends the whole process at once without running any activity
            // lifecycle callbacks.
            Runtime.getRuntime().exit(0);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /** remove book from favorite list */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBookFavouriteEvent event) {
        try {
            StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
            // This is the reverse of OnAddFavouriteBookEvent: the marker is removed and the user
            // caches cleared, but the chart cache is kept.
            String stateId = "HAD_FAVOURITE_BOOK_" + event.getBookId();
            stateRepository.delete(stateId);
            
            clearUserCacheDataAfterLogout();

            EventBusUtils.post(new OnSyncBookshelfStatusRealtimeEvent());
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /** clear cache old data */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnChangeFavouriteBookReadingStatusEvent event) {
        try {
            // A reading-status change only drops the user cache set, so favourite lists and counts
            // reload with the new status.
            clearUserCacheDataAfterLogout();

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Run after login; it wipes the block list, the activity, bookmark and blocked-list screens,
     * and the public, own and bookmark comment caches. Favourite and review-count caches are kept.
     */
    private void clearUserCacheDataAfterLogin() {
        try {
            // delete cached user data in background
            new Thread(new Runnable() {
                public void run() {
                    try {
                        UserBlockListService.getInstance().clearAll();

                        UserCacheService.getInstance().cleanAllActivityScreen();

                        UserCacheService.getInstance().cleanMyselfActivityScreen();

                        UserCacheService.getInstance().cleanBookmarkCommentScreen();

                        UserCacheService.getInstance().cleanBlockedListScreen();

                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        
                        stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_PUBLIC");
                        stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_MYSELF");
                        stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_BOOKMARK");
                        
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
     * Used on logout and also on favourite changes. Beyond the login set, it drops favourites and
     * favourite counts, all book review counts, realtime comment read marks, and the
     * portfolio-created check.
     */
    private void clearUserCacheDataAfterLogout() {
        try {
            // delete cached user data in background
            new Thread(new Runnable() {
                public void run() {
                    try {
                        UserBlockListService.getInstance().clearAll();

                        UserCacheService.getInstance().cleanAllActivityScreen();

                        UserCacheService.getInstance().cleanMyselfActivityScreen();

                        UserCacheService.getInstance().cleanBookmarkCommentScreen();

                        UserCacheService.getInstance().cleanBlockedListScreen();

                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        stateRepository.deleteBeginsWith("LAST_DATA_USER_FAVOURITE");
                        stateRepository.deleteBeginsWith("LAST_DATA_USER_FAVOURITE_COUNT");
                        stateRepository.deleteBeginsWith("BOOK_REVIEW_COUNT_");
                        stateRepository.deleteBeginsWith("REALTIME_COMMENT_READ_");
                        stateRepository.deleteBeginsWith("IS_CHECK_WHETHER_PORTFOLIO_IS_CREATED");

                        stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_PUBLIC");
                        stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_MYSELF");
                        stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_BOOKMARK");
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
     * Two keys are written on a background thread: the lock flag as "true" and the current time in
     * milliseconds as text.
     */
    public void createLockShowAdsWhenResume() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());

                    RealmState realmState = new RealmState("SHOW_ADS_WHEN_RESUME_LOCK", Boolean.TRUE.toString());
                    stateRepository.save(realmState);

                    RealmState realmLastState = new RealmState("LAST_SHOW_ADS_WHEN_RESUME_TIME", Long.valueOf(System.currentTimeMillis()).toString());
                    stateRepository.save(realmLastState);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Both resume-ad keys are removed so the next start begins without the lock.
     */
    public void clearLockShowAdsWhenResume() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                    stateRepository.delete("SHOW_ADS_WHEN_RESUME_LOCK");
                    stateRepository.delete("LAST_SHOW_ADS_WHEN_RESUME_TIME");
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnIncreaseCountOfOpenedBookOfflineModeEvent event) {
        new Thread(new Runnable() {
            public void run() {
                // The offline open counter is kept by FullscreenAdsUtils; this handler only moves
                // the increment off the main thread.
                FullscreenAdsUtils.increaseCountOfOpenedBookOnOfflineMode();
            }
        }).start();
    }

    /** receive data notifications */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnReceiveDataNotificationEvent event) {
        try {
            // The data payload is handed to the background handler with the application context,
            // so handling does not depend on any activity.
            MyFirebaseDataBackgroundHandler.getInstance().onMessageReceived(getAppContext().getApplicationContext(), event.getData());
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSubscriptionPlanRequiredEvent event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // This falls back to the main activity when the event has none. The chosen
                    // activity must be a FragmentActivity for the dialog to show.
                    Activity activity;
                    if (event.getActivity() != null) {
                        activity = event.getActivity();
                    } else {
                        activity = MainActivity.mainActivityInstance;
                    }
                    RequiredSubsPlanBottomDialog adsBottomDialog = new RequiredSubsPlanBottomDialog(activity);
                    adsBottomDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "requiredSubsPlanBottomDialog");
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBookDownloadingFileEvent event) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(getAppContext().getApplicationContext());
                    // All download records for the book are removed, whatever their state.
                    downloadingFileRepository.deleteByBookId(event.getBookId());
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateCommentCountEvent event) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        // The remote count is changed by the event's signed delta. The cached
                        // review count is then set to the given total, or deleted when no total is
                        // given, so it is reloaded later.
                        newsSearchService.addBookCommentCount(event.getBookId(), event.getPlus());

                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        String stateId = "BOOK_REVIEW_COUNT_" + event.getBookId();
                        if (event.getCount() != null) {
                            RealmState realmState = new RealmState(stateId, String.valueOf(event.getCount()));
                            stateRepository.save(realmState);
                        } else {
                            stateRepository.delete(stateId);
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

    /** start or resume worker */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewDownloadingFileEvent event) {
        try {
            // the file id is used as event id
            event.setEventId(event.getFile().getId());
            DownloadFileWorkerService
                .getInstance()
                .addQueue(event);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /** next worker */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNextDownloadingFileEvent event) {
        try {
            // This takes one id from the static queue; an empty queue returns null and nothing is
            // scheduled.
            String nextEventId = DownloadFileWorker.QUEUE.poll();
            if (nextEventId != null) {
            
                OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(DownloadFileWorker.class)
                        .setInputData(
                            new Data.Builder()
                                .putString("EVENT_ID", nextEventId)
                                .build()
                        )
                        .build();
                // The unique name must match the one built in the cancel handler,
                // "DOWNLOAD_WORKER_ID_" plus the id. APPEND chains this work after any unfinished
                // work with the same name instead of replacing it.
                String workerName = "DOWNLOAD_WORKER_ID_" + nextEventId;
                WorkManager
                    .getInstance(getAppContext())
                    .enqueueUniqueWork(workerName, ExistingWorkPolicy.APPEND, work);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /** Update download size receiver */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateDownloadSizeEvent event) {
        // Progress events are forwarded as they arrive; the service handles the size bookkeeping
        // and any UI change.
        DownloadFileWorkerService.getInstance().processUpdateDownloadSize(
            getAppContext(),
            event
        );
    }

    /**
     * Showing download progress notification
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadingFileShowNotificationEvent event) {
        // Only the download id is passed; the service looks up what to display for it.
        DownloadFileWorkerService.getInstance().showNotification(getAppContext(), event.getDownloadId());
        
    }

    /**
     * On backup show notification receiver
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBackupShowNotificationEvent event) {
        BackupWorkerService.getInstance().showNotification(getAppContext());
        
    }

    /**
     * On restore successful receiver
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnRestoreSuccessfulEvent event) {
        try {
            // Restore success and failure each map to one fixed toast message id.
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_backup_restore_successful", CuteToast.SUCCESS));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * On restore failed receiver
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnRestoreFailedEvent event) {
        try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_backup_restore_failed", CuteToast.ERROR));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * do restore
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDoRestoreEvent event) {
        try {
            // The restore is started through BackupActivity's static entry point. The flag tells
            // it whether this is the latest backup, which OnSaveUserRestoreEvent later uses to
            // decide on the realtime update.
            BackupActivity.requestRestore(event.getUserBackup(), event.isLatest());
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Update Remote Config
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateRemoteConfigEvent event) {
        try {
            ConfigCacheService.init();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Silent sign-in to google drive
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnRequestLoginGoogleDriveSilentEvent event) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    // The silent sign-in runs on a new thread with no try block of its own, since
                    // the outer try only covers starting the thread.
                    BackupActivity.requestSignInSilent();
                }
            }).start();

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveLastAdsShowingTimeEvent event) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        // The last ad time is stored as the current time in milliseconds, as text.
                        RealmState realmState = new RealmState("LAST_SHOW_ADS_TIME", String.valueOf(System.currentTimeMillis()));
                        stateRepository.save(realmState);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /** Backup database and save backup record */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUploadUserBackupEvent event) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        String dbDir = BackupWorkerService.getInstance().getDbDir();
                        String dbFile = BackupWorkerService.getInstance().getDbFile();
                        String readiumFile = BackupWorkerService.getInstance().getReadiumFile();
                        // The database file and the readium file are zipped together into the
                        // database directory. The zip name comes from a string resource formatted
                        // with the backup id, and the same name is used on Drive.
                        List<String> fileList = Arrays.asList(dbFile, readiumFile);

                        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);

                        String gDriveFileName = String.format(langUtils.getStringResourceByName("title_backup_restore_backup_db_file_name_gdrive"), event.getUserBackup().getId());
                        String zipFile = dbDir + File.separatorChar + gDriveFileName;
                        ZipManager.getInstance().zip(fileList, zipFile);

                        // calculate md5
                        String md5 = FilenameUtils.calcMd5Hash(zipFile);

                        // Tasks.await blocks until the upload finishes and cannot be used on the
                        // main thread, which is why this runs on its own thread. The returned file
                        // id, local zip path and MD5 are recorded in the backup's extras before
                        // OnSaveUserBackupEvent is posted.
                        String fileId = Tasks.await(DriveServiceHelper.getInstance().uploadNewFile(gDriveFileName, "application/zip", zipFile));

                        UserBackup userBackup = event.getUserBackup();
                        userBackup.getExtras().put("BACKUP_FILE_ID", fileId);
                        userBackup.getExtras().put("BACKUP_PATH", zipFile);
                        userBackup.getExtras().put("BACKUP_FILE_HASH", md5);

                        EventBusUtils.post(new OnSaveUserBackupEvent(userBackup));
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /** save restore time to userbackup */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveUserRestoreEvent event) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        UserBackup userBackup = event.getUserBackup();
                        Map backupExtras = userBackup.getExtras();
                        // Missing keys give null for the file id and account id, and those nulls
                        // are copied into the restore extras as they are.
                        String backupFileId = MapUtils.getString(backupExtras, "BACKUP_FILE_ID");
                        String googleAccId = MapUtils.getString(backupExtras, "GOOGLE_ACC_ID");

                        UserRestore userRestore = new UserRestore();
                        userRestore.setId(UUID.randomUUID().toString());
                        userRestore.setUserId(userBackup.getUserId());
                        userRestore.setBackupId(userBackup.getId());
                        userRestore.setTime(System.currentTimeMillis());

                        Map extras = new HashMap();
                        extras.put("GOOGLE_ACC_ID", googleAccId);
                        extras.put("RESTORE_DEVICE_NAME", DeviceUtils.getDeviceName());
                        extras.put("RESTORE_TIME", System.currentTimeMillis());
                        extras.put("RESTORE_FILE_ID", backupFileId);

                        userRestore.setExtras(extras);
                        
                        Map fields = new HashMap();
                        // The restore is written as a single "latestRestore" field. It goes to the
                        // document store only for a registered subscriber, and to the realtime
                        // record only for the latest backup.
                        fields.put("latestRestore", JsonUtils.objectToMap(userRestore));

                        if (SubscriptionPlanService.hasRegistered()) {
                            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            newsSearchService.updateDocumentByFields(newsSearchService.getUserBackupCollectionName(), userBackup.getId(), fields);
                        }

                        if (event.isLatest()) {
                            // update the latest restore of the user backup in the realtime database
                            RealtimeServiceFactory.pickService().updateUserBackup(userBackup.getUserId(), fields);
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveUserBackupEvent event) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        UserBackup userBackup = event.getUserBackup();
                        // push the backup record to the realtime database
                        RealtimeServiceFactory.pickService().pushUserBackup(userBackup);
                        BackupActivity.BACKUP_BUTTON_LOCK.set(false);

                        EventBusUtils.post(new OnBackupSuccessfulEvent(userBackup));

                        // only backup to database when has subscription account
                        if (SubscriptionPlanService.hasRegistered()) {
                            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            newsSearchService.addUserBackup(userBackup);
                        }
                        
                        if (userBackup.isAutoJob()) {
                            BackupWorker.saveAlreadyAutoDailyBackup();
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
     * Schedule daily backup
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCreateBackupScheduleEvent event) {
        try {
            // Any existing schedule is cancelled first, and REPLACE is also used, so at most one
            // "dailyBackupJob" exists. The request repeats every 10 minutes after the event's
            // initial delay and passes IS_AUTO_JOB as true.
            WorkManager.getInstance(getAppContext().getApplicationContext())
                .cancelUniqueWork("dailyBackupJob");

            PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(BackupWorker.class, 10L, TimeUnit.MINUTES)
                .setInputData(
                    new Data.Builder()
                        .putBoolean("IS_AUTO_JOB", true)
                        .build()
                    )
                .setInitialDelay(event.getDelayInMinutes(), TimeUnit.MINUTES)// The scheduling start time
                .build();
            WorkManager.getInstance(getAppContext().getApplicationContext())
                .enqueueUniquePeriodicWork("dailyBackupJob", ExistingPeriodicWorkPolicy.REPLACE, periodicWorkRequest);
            
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCancelBackupScheduleEvent event) {
        try {
            // This cancels the same unique name used when scheduling; logout reaches it through
            // runAfterLogout.
            WorkManager.getInstance(getAppContext().getApplicationContext())
                .cancelUniqueWork("dailyBackupJob");
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCancelDownloadFileEvent event) {
        try {
            // Queued or running work is cancelled under the name built in
            // OnNextDownloadingFileEvent. A thread registered in DWNFL_THREAD_MAP is also
            // interrupted, and only then is the cancel toast shown.
            final String workerName = "DOWNLOAD_WORKER_ID_" + event.getId();
            WorkManager.getInstance(getAppContext().getApplicationContext())
                .cancelUniqueWork(workerName);

            if (DownloadFileWorker.DWNFL_THREAD_MAP.containsKey(event.getId())) {
                DownloadFileWorker.DWNFL_THREAD_MAP.get(event.getId()).interrupt();
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_downloading_file_cancel_notice", CuteToast.SAD));
            }

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /** translate for any text */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnTranslateEvent event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The text is offered through ACTION_PROCESS_TEXT. On API 33 and later the
                    // ResolveInfoFlags overload is used and the int-flag overload otherwise, both
                    // with no flags.
                    Intent intent = new Intent();
                    intent.setType("text/plain");
                    intent.setAction(Intent.ACTION_PROCESS_TEXT);
                    intent.putExtra(Intent.EXTRA_PROCESS_TEXT, event.getContent());

                    List<ResolveInfo> resolveInfos = new ArrayList<>();

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        resolveInfos = MainActivity.mainActivityInstance.getPackageManager()
                                .queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0));
                    } else {
                        resolveInfos = MainActivity.mainActivityInstance.getPackageManager()
                                .queryIntentActivities(intent, 0);
                    }

                    if (resolveInfos == null || resolveInfos.isEmpty()) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_translate_not_found_app", CuteToast.SAD));
                        return;
                    }

                    Boolean foundTranslateApp = false;
                    // Only handlers whose package name contains the fixed package string are
                    // started, with the intent pinned to that component. When none match, or any
                    // step throws, the same not-found toast is shown.
                    for (ResolveInfo resolveInfo : resolveInfos) {
                        if (resolveInfo.activityInfo.packageName.contains("com.google.android.apps.translate")) {
                            foundTranslateApp = true;

                            intent.setComponent(new ComponentName(
                                    resolveInfo.activityInfo.packageName,
                                    resolveInfo.activityInfo.name));
                            MainActivity.mainActivityInstance.startActivity(intent);
                        }
                    }

                    if (!foundTranslateApp) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_translate_not_found_app", CuteToast.SAD));
                    }

                } catch (Exception e) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_translate_not_found_app", CuteToast.SAD));
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnRestartR23ServerEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateQuoteEvent event) {
        // don't need to do anything
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnShowRewardAdsDoneEvent event) {
        // hide dialog progress asks ads
        RewardAdsProgressDialogUtils.dismiss();

        // not open book or no quote => ignore
        if (MapUtils.getString(event.getExtras(), "NONE_OPEN_BOOK") != null
            || MapUtils.getString(event.getExtras(), "QUOTE") == null) {
            return;
        }

        // The activity travels in meta because it is not a plain value like the extras.
        // OnOpenQuoteEvent puts it there under ACTIVITY.
        final Activity activity = (Activity) MapUtils.getObject(event.getMeta(), "ACTIVITY");
        final String bookId = MapUtils.getString(event.getExtras(), "BOOK_ID");

        // The Handler without a looper binds to the main looper, since this handler runs on the
        // main thread. Only result code 0 carries a Book and leads on to openBookQuote; other
        // codes are dropped.
        OpenBookService.getInstance().getBook(activity, bookId, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 0) {
                    Book book = (Book) msg.obj;
                    openBookQuote(activity, book, event);
                }
                return false;
            }
        }));
    }

    /**
     * This shows a blocking progress dialog and starts a 5-minute timeout. It bumps the download
     * count and records the book as read and as the last navigated book, then opens the file at
     * the quote locator. All results come back through openBookHandler, which dismisses the
     * dialog.
     */
    public static void openBookQuote(final Activity activity, final Book book, OnShowRewardAdsDoneEvent openBookEvent) {
        try {
            // This repeats the caller's check, so direct callers without a QUOTE extra also get no
            // dialog.
            if (MapUtils.getString(openBookEvent.getExtras(), "QUOTE") == null) {
                return;
            }

            final String quoteLocator = MapUtils.getString(openBookEvent.getExtras(), "QUOTE");

            AlertDialog popupDialog = new MySpotsDialog(activity, R.style.Custom);
            popupDialog.setCancelable(false);
            popupDialog.show();

            // prevent open book for too long, 5 minutes timeout
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (popupDialog.isShowing()) {
                            popupDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppDialog.showDialog(activity, "title_open_book_timeout");
                                }
                            });
                            // reset server
                            EventBusUtils.post(new OnRestartR23ServerEvent());
                        }
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }, 300000L);// 5 minutes

            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // A null download count is treated as 0. The remote addView call gets the
                        // current count and an increment of 1, and the returned value replaces the
                        // book's count.
                        long val = book.getStatistic().getDownloadCount() == null ? 0 : book.getStatistic().getDownloadCount();
                        long newVal = newsSearchService.addView(book.getId(), val, 1);
                        book.getStatistic().setDownloadCount(newVal);
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }).start();

            final Handler openBookHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        popupDialog.dismiss();
                        // Code 0 is success. Any other code shows the open error, and for an
                        // online book it also posts OnOpenBookFailedEvent with the path in
                        // msg.obj, which deletes that cached file. Code 2 additionally rebuilds
                        // the R23 helper.
                        if (msg.what == 0) {// success
                            // do nothing
                        } else if (!book.isOffline()) {// failed and online book should remove book
                            String filePath = (String) msg.obj;
                            EventBusUtils.post(new OnOpenBookFailedEvent(book.getId(), filePath));
                        }
                        if (msg.what != 0) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppDialog.showDialog(activity, "title_open_book_error");
                                }
                            });
                        }

                        if (msg.what == 2) {// re-init new server if open book failed 
                            EventBusUtils.post(new OnRestartR23HelperEvent());
                        }
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                    return false;
                }
            });

            // show book content
            new Thread(new Runnable() {
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        // Two keys are written before opening: the HAS_READING marker removed by
                        // OnDeleteHasReadingBookEvent, and the book as JSON under
                        // LAST_BOOK_NAVIGATE, read back by OnCreateQuoteR23Event.
                        String stateId = "HAS_READING" + book.getId();
                        stateRepository.save(new RealmState(stateId, Boolean.TRUE.toString()));

                        // save book info for use later
                        stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                        // Only non-comic books are opened here; for a comic, nothing below runs.
                        if (BookType.comic != book.getBookType()) {// novel
                            com.nortazo.mango.model.File bookFile = book.getBookFile();

                            String filePath;
                            // An offline book with a local file opens that file. Otherwise the
                            // file is downloaded into the cache, and its hash is passed for
                            // checking only when the remote verify-hash setting is on.
                            if (book.isOffline() && StringUtils.isNotBlank(bookFile.getLocalFile())) {
                                filePath = bookFile.getLocalFile();
                            } else {
                                filePath = null;
                            }
                            if (StringUtils.isBlank(filePath)) {
                                boolean isEnableVerifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();
                                filePath = FileCacheUtils.downloadBook(getAppContext().getApplicationContext(), bookFile.getUrl(), bookFile.getId(),
                                        bookFile.getExt(), isEnableVerifyHash ? bookFile.getHash() : null, bookFile.getTime());
                            }
                            BookHelper bookHelper = new BookHelper(FileExt.from(bookFile.getExt(), book.getBookType()));
                            bookHelper.openFile(activity, book, null, null, null, filePath, bookFile.getNumId(), openBookHandler, quoteLocator);
                        }
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);

                        // Any exception while preparing or opening is reported to openBookHandler
                        // through MessageUtils.failedMessage(2).
                        openBookHandler.sendMessage(MessageUtils.failedMessage(2));
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenQuoteEvent event) {
        try {
            Comment comment = event.getComment();
            final Activity activity = event.getActivity();
            // The quote position is the comment's QUOTE_LOCATOR extra. It is passed on as the
            // QUOTE extra that OnShowRewardAdsDoneEvent and openBookQuote check for.
            String quoteLocator = MapUtils.getString(comment.getExtras(), "QUOTE_LOCATOR");

            // verify copyright violation
            String appVersion = AppUtils.getVersion();
            boolean isFilterCopyright = ConfigCacheService.isFilterCopyright(appVersion);
            Map extras = new HashMap();
            extras.put("BOOK_ID", comment.getBookId());
            extras.put("QUOTE", quoteLocator);

            Map meta = new HashMap();
            meta.put("ACTIVITY", activity);

            if (isFilterCopyright) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                return;
            }

            if (SubscriptionPlanService.hasRegistered()) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                return;
            }

            // if not subscriptionPlan
            // check free quote enable ads
            boolean enableAdsOpenQuote = ConfigCacheService.hasSettingKey("SETTING_ENABLE_ADS_OPEN_QUOTE")
                    ? (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_ADS_OPEN_QUOTE") : false;

            if (!enableAdsOpenQuote) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                return;
            }


            // The ad type is chosen at random. Reward types first ask the user through the reward
            // dialog. An interstitial is shown through OnShowInterstitialAdsEvent. Any other type
            // does nothing.
            FullscreenAdsEnum adsType = FullscreenAdsUtils.random();

            if (FullscreenAdsEnum.none.equals(adsType)) {// no show ads, no reward
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
            } else if (FullscreenAdsEnum.reward.equals(adsType) || FullscreenAdsEnum.reward_interstitial.equals(adsType)) {// show ads, reward
                OnAskShowRewardAdsEvent eventx = new OnAskShowRewardAdsEvent(activity, adsType, comment.getBookId());
                eventx.setExtras(extras);
                eventx.setMeta(meta);
                // show dialog that asks to watch an ad
                EventBusUtils.post(eventx);
            } else if (FullscreenAdsEnum.interstitial.equals(adsType)) {// show ads, no reward
                EventBusUtils.post(OnShowInterstitialAdsEvent.from(comment.getBookId(), null, quoteLocator, meta));
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    // update reading progress to realtime: 
    // -> init: convert local cache data to FinishEvent data
    // -> finish: get progression, push to Realtime
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnInitSaveReadingProgressRealtimeEvent event) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    OnFinishSaveReadingProgressRealtimeEvent finishEvent = new OnFinishSaveReadingProgressRealtimeEvent(event.getBookId());

                    // Only comic books carry a chapter id, read from LAST_READ_CHAPTER_ plus the
                    // book id when that key exists. Other types leave the chapter unset.
                    if (BookType.comic.name().equals(event.getBookType())) {
                        String stateId = "LAST_READ_CHAPTER_" + event.getBookId();

                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        if (stateRepository.isExists(stateId)) {
                            finishEvent.setChapterId(stateRepository.getValueById(stateId));
                        }
                    }

                    finishEvent.setBookType(event.getBookType());
                    finishEvent.setExtras(event.getExtras());

                    // The book type and extras are copied over, and the finish event is posted
                    // from this thread. EventBus still delivers it on the main thread, where that
                    // handler starts its own worker thread.
                    EventBusUtils.post(finishEvent);

                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    // save reading progress to realtime database
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnFinishSaveReadingProgressRealtimeEvent event) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // verify copyright violation
                    String appVersion = AppUtils.getVersion();
                    boolean isFilterCopyright = ConfigCacheService.isFilterCopyright(appVersion);
                    if (isFilterCopyright) {
                        return;
                    }

                    if (SubscriptionPlanService.hasRegistered()) {
                        if (UserService.getInstance().isSignedIn()) {
                            User currentUser = UserService.getInstance().getCurrentUser();
                            String deviceId = DeviceUtils.getDeviceId(getAppContext().getApplicationContext());
                            String deviceName = DeviceUtils.getDeviceName();

                            // BookUtils is built from the current tracked activity, cast to
                            // LifecycleOwner, together with the R23 app and result launcher; a
                            // non-lifecycle activity fails the cast and is logged.
                            final BookUtils bookUtils = new BookUtils(
                                    (LifecycleOwner) MyActivityTracker.getCurrentActivity(),
                                    R23ServerHolder.getInstance().getR23App(),
                                    R23Helper.getInstance().getResultLauncher());

                            StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                            String stateId = "BOOK_FILE_HASH_CODE_" + event.getBookId();
                            // The book's file hash code must already be stored under
                            // BOOK_FILE_HASH_CODE_ plus the book id. A missing or non-numeric
                            // value makes Long.valueOf throw, and then no progress is sent.
                            long bookHashCode = Long.valueOf(stateRepository.getValueById(stateId));

                            // Two callbacks run one after the other on the main looper: the
                            // progression JSON first, then the media type. Only when both return
                            // code 0 is a ReadingProgress built.
                            bookUtils.getProgressionAsJson(bookHashCode, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    try {
                                        switch (msg.what) {
                                            case 0: {// success
                                                String progression = (String) msg.obj;

                                                bookUtils.getBookMediaType(bookHashCode, new Handler(new Handler.Callback() {
                                                    @Override
                                                    public boolean handleMessage(Message msg) {
                                                        try {
                                                            switch (msg.what) {
                                                                case 0: {// success
                                                                    ReadingProgress readingProgress = new ReadingProgress();
                                                                    readingProgress.setUserId(currentUser.getId());
                                                                    readingProgress.setBookId(event.getBookId());
                                                                    readingProgress.setChapterId(event.getChapterId());
                                                                    readingProgress.setDeviceId(deviceId);
                                                                    readingProgress.setProgression(progression);
                                                                    // The updated time is negated, like the activity
                                                                    // logs, so an ascending sort puts the latest
                                                                    // progress first.
                                                                    readingProgress.setUpdatedTime(-1 * DateTimeUtils.getNowTime());

                                                                    Map extras = new HashMap();
                                                                    extras.put("BOOK_TYPE", event.getBookType());
                                                                    extras.put("CHAPTER_ID", event.getChapterId());
                                                                    extras.put("FILE_NUM_ID", bookHashCode);
                                                                    extras.put("BOOK_NAME", event.getExtras().get("BOOK_NAME"));
                                                                    extras.put("AUTHOR_NAME", event.getExtras().get("AUTHOR_NAME"));
                                                                    extras.put("MEDIA_TYPE", msg.obj);
                                                                    extras.put("DEVICE_NAME", deviceName);
                                                                    readingProgress.setExtras(extras);

                                                                    // The record is stored under the current month's
                                                                    // key. The delete handlers below therefore clear
                                                                    // both the current and the previous month.
                                                                    String monthKey = DateTimeUtils.currentMonth();

                                                                    // save to realtime database
                                                                    new Thread(new Runnable() {
                                                                        public void run() {
                                                                            try {
                                                                                IFirebaseRealtimeService realtimeService =
                                                                                        RealtimeServiceFactory.pickService();
                                                                                realtimeService.pushUpdateReadingProgress(currentUser.getId(), monthKey,
                                                                                        readingProgress);
                                                                            } catch (Exception e) {
                                                                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                                                            }
                                                                        }
                                                                    }).start();
                                                                }
                                                            }
                                                        } catch (Exception e) {
                                                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                                        }
                                                        return false;
                                                    }
                                                }));
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                    }
                                    return false;
                                }
                            }));
                        }
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnFetchAndUpdateLastReadBookEvent event) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    // One book is looked up by id. An empty result does nothing; otherwise the
                    // reading list is updated at once and OnFetchRecentBookEvent is posted 2 s
                    // later.
                    List<Book> books = newsSearchService.getBooks(Arrays.asList(new String[]{event.getBookId()}));

                    if (!CollectionUtils.isEmpty(books)) {
                        Book book = books.get(0);

                        EventBusUtils.post(new OnUpdateLastReadBookDataEvent(book));

                        // fetch recent book
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                EventBusUtils.post(new OnFetchRecentBookEvent());
                            }
                        }, 2000);
                    }
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSyncBookshelfStatusRealtimeEvent event) {
        // Each sync event maps to one UserdataStatusActionEnum value and shares
        // pushUpdateUserdataStatus.
        pushUpdateUserdataStatus(
            UserdataStatusActionEnum.BOOKSHELF
        );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSyncMyUserdetailStatusRealtimeEvent event) {
        pushUpdateUserdataStatus(
            UserdataStatusActionEnum.MY_USERDETAIL
        );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSyncMyCollectionStatusRealtimeEvent event) {
        pushUpdateUserdataStatus(
            UserdataStatusActionEnum.MY_COLLECTION
        );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSyncFavouriteCollectionStatusRealtimeEvent event) {
        pushUpdateUserdataStatus(
            UserdataStatusActionEnum.FAVOURITE_COLLECTION
        );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSyncFavouriteQuotationStatusRealtimeEvent event) {
        pushUpdateUserdataStatus(
            UserdataStatusActionEnum.FAVOURITE_QUOTATION
        );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSyncMyCommentStatusRealtimeEvent event) {
        pushUpdateUserdataStatus(
            UserdataStatusActionEnum.MY_COMMENT
        );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSyncMyCommentBookmarkStatusRealtimeEvent event) {
        pushUpdateUserdataStatus(
            UserdataStatusActionEnum.MY_COMMENT_BOOKMARK
        );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSyncBlockedlistStatusRealtimeEvent event) {
        pushUpdateUserdataStatus(
            UserdataStatusActionEnum.BLOCKED_LIST
        );
    }

    /**
     * The status names the user, this device's id, the action and the current time. Nothing is
     * written while signed out.
     */
    private void pushUpdateUserdataStatus(UserdataStatusActionEnum action) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (UserService.getInstance().isSignedIn()) {
                        User currentUser = UserService.getInstance().getCurrentUser();
                        String deviceId = DeviceUtils.getDeviceId(getAppContext().getApplicationContext());

                        UserdataStatus status = new UserdataStatus();
                        status.setUserId(currentUser.getId());
                        status.setDeviceId(deviceId);
                        status.setAction(action);
                        status.setUpdatedTime(DateTimeUtils.getNowTime());

                        IFirebaseRealtimeService realtimeService =
                                RealtimeServiceFactory.pickService();
                        realtimeService.pushUpdateUserdataStatus(currentUser.getId(), status);
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnPushUpdateUserDeviceEvent event) {
        pushUpdateUserDevice();
    }

    /**
     * A device record is written only if the realtime service does not yet know this device id for
     * the user. Later calls leave the existing record, including its name and time, unchanged.
     */
    private void pushUpdateUserDevice() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (UserService.getInstance().isSignedIn()) {
                        User currentUser = UserService.getInstance().getCurrentUser();
                        String deviceId = DeviceUtils.getDeviceId(getAppContext().getApplicationContext());
                        String deviceName = DeviceUtils.getDeviceName();

                        IFirebaseRealtimeService realtimeService =
                                RealtimeServiceFactory.pickService();

                        if (!realtimeService.isExistUserDevice(currentUser.getId(), deviceId)) {
                            UserDevice userDevice = new UserDevice();
                            userDevice.setUserId(currentUser.getId());
                            userDevice.setDeviceId(deviceId);
                            userDevice.setDeviceName(deviceName);
                            userDevice.setPlatform(Platform.Android);
                            userDevice.setUpdatedTime(DateTimeUtils.getNowTime());

                            realtimeService.pushUserDevice(currentUser.getId(), userDevice);
                        }
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCleanAllCommunityEvent event) {
        try {
            // Community clean-ups and bookmark or block changes only re-post the matching sync
            // event, whose handler writes the userdata status.
            EventBusUtils.post(new OnSyncMyCommentStatusRealtimeEvent());// self-sync userdata
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCleanMyselfCommunityEvent event) {
        try {
            EventBusUtils.post(new OnSyncMyCommentStatusRealtimeEvent());// self-sync userdata
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBookmarkCommentEvent event) {
        try {
            EventBusUtils.post(new OnSyncMyCommentBookmarkStatusRealtimeEvent());// self-sync userdata
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddBookmarkCommentEvent event) {
        try {
            EventBusUtils.post(new OnSyncMyCommentBookmarkStatusRealtimeEvent());// self-sync userdata
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBlockedUserEvent event) {
        try {
            EventBusUtils.post(new OnSyncBlockedlistStatusRealtimeEvent());// self-sync userdata
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddBlockedUserEvent event) {
        try {
            EventBusUtils.post(new OnSyncBlockedlistStatusRealtimeEvent());// self-sync userdata
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /** Handle notification arrived */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateNotificationStatusEvent event) {
        try {
            // The given type's unread count is replaced with the status's count. The badge then
            // shows the total across all types, read again from NotificationStatusService.
            NotificationStatus notificationStatus = event.getNotificationStatus();
            NotificationStatusService.getInstance().updateUnreadCountByType(notificationStatus.getType(), notificationStatus.getUnreadCount());

            new Handler(Looper.getMainLooper()).post(() -> {
                MainActivity.mainActivityInstance.updateUnreadNotificationCount(NotificationStatusService.getInstance().getUnreadCount().intValue());
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteAllRealtimeReadingProgressEvent event) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        if (UserService.getInstance().isSignedIn()) {
                            User currentUser = UserService.getInstance().getCurrentUser();

                            // Progress is stored per month. Deleting from both the current and the
                            // previous month key covers records written before a month boundary;
                            // older months are not touched.
                            String currentKey = DateTimeUtils.currentMonth();
                            String prevKey = DateTimeUtils.previousMonth();

                            IFirebaseRealtimeService realtimeService =
                                    RealtimeServiceFactory.pickService();

                            realtimeService.deleteAllReadingProgress(currentUser.getId(), currentKey);
                            realtimeService.deleteAllReadingProgress(currentUser.getId(), prevKey);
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteRealtimeReadingProgressEvent event) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        if (UserService.getInstance().isSignedIn()) {
                            User currentUser = UserService.getInstance().getCurrentUser();

                            String currentKey = DateTimeUtils.currentMonth();
                            String prevKey = DateTimeUtils.previousMonth();

                            IFirebaseRealtimeService realtimeService =
                                    RealtimeServiceFactory.pickService();

                            // This is the single-book version of the delete above, limited to the
                            // same two month keys.
                            realtimeService.deleteReadingProgress(currentUser.getId(), currentKey, event.getBookId());
                            realtimeService.deleteReadingProgress(currentUser.getId(), prevKey, event.getBookId());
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



    public void turnOffStrictMode() {
    }

}
