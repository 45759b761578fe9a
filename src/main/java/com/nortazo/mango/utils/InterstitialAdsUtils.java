package com.nortazo.mango.utils;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.nortazo.mango.MainActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.event.OnDeleteHasReadingBookEvent;
import com.nortazo.mango.model.event.OnIncreaseCountOfOpenedBookOfflineModeEvent;
import com.nortazo.mango.model.event.OnSaveLastAdsShowingTimeEvent;
import com.nortazo.mango.model.event.OnShowRewardAdsDoneEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.receiver.network.NetworkChangeReceiver;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.rejowan.cutetoast.CuteToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.collections4.MapUtils;

public final class InterstitialAdsUtils {

    /**
     * String resource ids whose values are the ad unit ids; randomShowAds resolves the chosen one
     * with getString, so adding an entry here is enough to include it in the rotation.
     */
    public static final List<Integer> adsIds = Arrays.asList(R.string.mango_trung_gian,
            R.string.mango_trung_gian2,
            R.string.mango_trung_gian3,
            R.string.mango_trung_gian4);
    /**
     * Shared by every call; only randomIdx reads it.
     */
    public static final Random random = new Random();

    /**
     * nextInt(size) returns 0 to size-1, so with the four ids the result is 0, 1, 2 or 3, each a
     * valid index.
     */
    private static int randomIdx() {
        return InterstitialAdsUtils.random.nextInt(InterstitialAdsUtils.adsIds.size());
    }

    /**
     * extras and meta are passed unchanged into every OnShowRewardAdsDoneEvent posted here and in
     * postHandleShowAds, so the subscriber can tell which action to resume.
     */
    public static void randomShowAds(Activity activity, final Map<String, String> extras, final Map<String, Object> meta) {
        try {
            // The first two checks finish at once with the done event, without a dialog or ad
            // load.
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                return;
            }
            if (SubscriptionPlanService.hasRegistered()) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                return;
            }
            // Read before the asynchronous load, so the failure callback uses the setting as it
            // was when this call started.
            final boolean bypassLoadErrorAds = ConfigCacheService.getInstance().getSettingEnableBypassLoadErrorAds();
            int idx = randomIdx();
            // randomIdx already stays below size, so in practice the first branch is taken; index
            // 0 is only a fallback.
            final Integer adsIdRes = idx < InterstitialAdsUtils.adsIds.size() ?
                    InterstitialAdsUtils.adsIds.get(idx) : InterstitialAdsUtils.adsIds.get(0);
            AdRequest adRequest = AdViewUtils.defaultAdRequest();
            // Offline with the limit reached: a warning toast is shown and the method returns
            // without posting the done event. Otherwise it shows an info toast, bumps the offline
            // counter and still tries to load.
            if (NetworkChangeReceiver.isNoInternet()) {
                if (FullscreenAdsUtils.isExceedLimitOpenedOffline()) {
                    FullscreenAdsUtils.showWarningAdsToast();
                    return;
                }
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_warn_ads_offline_skip",
                        CuteToast.INFO, Toast.LENGTH_LONG));
                EventBusUtils.post(new OnIncreaseCountOfOpenedBookOfflineModeEvent());
            }
            // The dialog is shown before the load starts, because the callbacks arrive later on
            // their own.
            RewardAdsProgressDialogUtils.showDialog(activity);
            InterstitialAd.load(activity, activity.getResources().getString(adsIdRes),
                    adRequest, new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Both branches post the done event, so the caller continues even when
                            // no ad could be loaded; with the bypass setting on, the last ad time
                            // is also saved as though an ad had been shown.
                            if (!bypassLoadErrorAds) {
                                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                            } else {
                                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                                EventBusUtils.post(new OnSaveLastAdsShowingTimeEvent());
                            }
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            // Set before show() so that both dismissal and a failed show reach
                            // this callback.
                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Only a real dismissal runs postHandleShowAds; a failed show
                                    // below posts the done event alone, without deleting a reading
                                    // entry or saving the time.
                                    InterstitialAdsUtils.postHandleShowAds(extras, meta);
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                                }
                            });
                            // The ad is shown on the static MainActivity instance, not on the
                            // activity passed in, which was only used to load it.
                            interstitialAd.show(MainActivity.mainActivityInstance);
                        }
                    });

        } catch (Exception e) {
            // Catches failures thrown before the asynchronous load returns, so the caller still
            // receives the done event; exceptions raised later inside the callbacks do not reach
            // this handler.
            EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Runs after the ad is closed. With a BOOK_ID in extras, the reading entry is deleted. The done
     * event is posted and the last ad time saved in every case.
     */
    private static void postHandleShowAds(Map<String, String> extras, Map<String, Object> meta) {
        try {
            // MapUtils.getString returns null for a null map or a missing key, so the delete event
            // is only posted when a BOOK_ID is present.
            if (MapUtils.getString(extras, "BOOK_ID") != null) {
                String bookId = MapUtils.getString(extras, "BOOK_ID");
                EventBusUtils.post(new OnDeleteHasReadingBookEvent(bookId));
            }
            EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
            EventBusUtils.post(new OnSaveLastAdsShowingTimeEvent());
        } catch (Exception e) {
            // If posting the delete event throws, the done and time events after it are skipped
            // and only this log line is written.
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
