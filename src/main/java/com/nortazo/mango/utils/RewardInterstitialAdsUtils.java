package com.nortazo.mango.utils;

import android.app.Activity;
import android.util.Log;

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
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.rejowan.cutetoast.CuteToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.MapUtils;

public final class RewardInterstitialAdsUtils {
    /**
     * String resource ids of ad unit ids; with the single entry listed, randomIdx always yields 0.
     */
    public static final List<Integer> adsIds = Arrays.asList(R.string.mango_xen_ke_tang_thuong);
    public static final Random random = new Random();

    /**
     * Static map from each call's internalRequestKey to true once the user earns the reward; the
     * dismiss callback reads it to decide whether that call counts as done.
     */
    public static Map<String, Boolean> earnedRewardCache = new ConcurrentHashMap<>();

    /**
     * Random.nextInt throws if adsIds were empty; inside randomShowAds that lands in the catch,
     * which posts the done event.
     */
    private static int randomIdx() {
        return random.nextInt(adsIds.size());
    }

    public static void randomShowAds(Activity context, Map<String, String> extras, Map<String, Object> meta) {
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                return;
            }

            //check if is registration version
            if (SubscriptionPlanService.hasRegistered()) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                return;
            }

            // Read before loading so the load-failure callback can decide whether a failure also
            // records the last-ads time.
            boolean bypassLoadErrorAds = ConfigCacheService.getInstance().getSettingEnableBypassLoadErrorAds();

            int idx = randomIdx();
            Integer adId;
            // randomIdx already stays below the size, so the first-entry branch only guards the
            // index.
            if (idx < adsIds.size()) {
                adId = adsIds.get(idx);
            } else {
                adId = adsIds.get(0);
            }
            AdRequest adRequest = AdViewUtils.defaultAdRequest();
            // A fresh key per call links this ad's reward listener to its own dismiss callback, so
            // a reward earned in another call never counts here.
            var internalRequestKey = UUID.randomUUID().toString();

            // Offline and past the limit, a warning toast is shown and the method returns with no
            // dialog, load or done event. Under the limit, an info toast is posted, the offline
            // counter is incremented and the load goes ahead.
            if (NetworkChangeReceiver.isNoInternet()) {
                if (FullscreenAdsUtils.isExceedLimitOpenedOffline()) {
                    FullscreenAdsUtils.showWarningAdsToast();
                    return;
                } else {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_warn_ads_offline_skip", CuteToast.INFO, 1));
                    EventBusUtils.post(new OnIncreaseCountOfOpenedBookOfflineModeEvent());
                }
            }

            RewardAdsProgressDialogUtils.showDialog(context);
            RewardedInterstitialAd.load(context, context.getResources().getString(adId), adRequest,
                    new RewardedInterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Handle the error.
                            if (bypassLoadErrorAds) {
                                // With bypass on, the failed load is treated like a shown ad by
                                // also saving the last-ads time; otherwise the caller continues
                                // without that record.
                                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                                EventBusUtils.post(new OnSaveLastAdsShowingTimeEvent());
                            } else {
                                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                            }
                        }

                        @Override
                        public void onAdLoaded(RewardedInterstitialAd ad) {
                            // The callback is set before show so that both dismissal and show
                            // failure are observed.
                            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Called when fullscreen content is dismissed.
                                    if (earnedRewardCache.containsKey(internalRequestKey) && earnedRewardCache.get(internalRequestKey)) {
                                        // Posted only when the reward listener marked this key;
                                        // containsKey also keeps the Boolean from unboxing null.
                                        // Closing the ad without earning the reward posts nothing.
                                        EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                                        EventBusUtils.post(new OnSaveLastAdsShowingTimeEvent());
                                    }
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    // Called when fullscreen content failed to show.
                                    EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                                }
                            });
                            ad.show(context, new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(RewardItem rewardItem) {
                                    // Handle the reward.
                                    int rewardAmount = rewardItem.getAmount();
                                    String rewardType = rewardItem.getType();
                                    // Marks the reward before dismissal so
                                    // onAdDismissedFullScreenContent sees it.
                                    earnedRewardCache.put(internalRequestKey, true);
                                    postHandleShowAds(extras);
                                }
                            });
                        }
                    });
        } catch (Exception exception) {
            // Any failure while setting up still releases the caller with the done event.
            EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
            Log.w("MANGO", "Unexpected error: " + exception.getMessage(), exception);
        }

    }

    /**
     * Posts OnDeleteHasReadingBookEvent for the BOOK_ID in extras, e.g. {BOOK_ID=42} posts it for
     * 42. MapUtils.getString gives null for a null map or a missing key, and nothing is posted
     * then.
     */
    private static void postHandleShowAds(Map<String, String> extras) {
        try {
            if (MapUtils.getString(extras, "BOOK_ID") != null) {
                String bookId = MapUtils.getString(extras, "BOOK_ID");
                OnDeleteHasReadingBookEvent onDeleteHasReadingBookEvent = new OnDeleteHasReadingBookEvent(bookId);
                EventBusUtils.post(onDeleteHasReadingBookEvent);
            }
        } catch (Exception exception) {
            Log.w("MANGO", "Unexpected error: " + exception.getMessage(), exception);
        }
    }
}
