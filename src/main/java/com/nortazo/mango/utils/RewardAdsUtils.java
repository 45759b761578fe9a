package com.nortazo.mango.utils;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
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
import com.rejowan.cutetoast.CuteToast;

import org.apache.commons.collections4.MapUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows one rewarded ad, the user having agreed to watch it, then lets the caller go on through
 * OnShowRewardAdsDoneEvent with its extras and meta unchanged. Skipped (done at once) in review
 * mode and for subscribers. A failed load or show also lets the caller go on; only closing the ad
 * before the reward is earned, or the offline limit, stops it.
 */
public final class RewardAdsUtils {

    public static final List<Integer> adsIds = Arrays.asList(R.string.mango_tang_thuong);
    public static final Random random = new Random();

    public static void randomShowAds(Activity activity, Map<String, String> extras, Map<String, Object> meta) {
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) || SubscriptionPlanService.hasRegistered()) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                return;
            }

            boolean bypassLoadErrorAds = ConfigCacheService.getInstance().getSettingEnableBypassLoadErrorAds();
            Integer adId = adsIds.get(random.nextInt(adsIds.size()));
            AdRequest adRequest = AdViewUtils.defaultAdRequest();

            // Offline: past today's limit only a warning is shown; below it, this open is counted
            // and the load is still tried (and fails, which lets the caller go on).
            if (NetworkChangeReceiver.isNoInternet()) {
                if (FullscreenAdsUtils.isExceedLimitOpenedOffline()) {
                    FullscreenAdsUtils.showWarningAdsToast();
                    return;
                }
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_warn_ads_offline_skip", CuteToast.INFO, Toast.LENGTH_LONG));
                EventBusUtils.post(new OnIncreaseCountOfOpenedBookOfflineModeEvent());
            }

            RewardAdsProgressDialogUtils.showDialog(activity);
            RewardedAd.load(activity, activity.getResources().getString(adId), adRequest, new RewardedAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                    if (bypassLoadErrorAds) {
                        EventBusUtils.post(new OnSaveLastAdsShowingTimeEvent());
                    }
                }

                @Override
                public void onAdLoaded(RewardedAd ad) {
                    RewardAdsProgressDialogUtils.dismiss();
                    final AtomicBoolean earnedReward = new AtomicBoolean(false);
                    ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            if (earnedReward.get()) {
                                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                                EventBusUtils.post(new OnSaveLastAdsShowingTimeEvent());
                            }
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                        }
                    });
                    ad.show(activity, rewardItem -> {
                        earnedReward.set(true);
                        String bookId = MapUtils.getString(extras, "BOOK_ID");
                        if (bookId != null) {
                            EventBusUtils.post(new OnDeleteHasReadingBookEvent(bookId));
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Lets the caller go on instead of waiting for an event that never comes.
            EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
