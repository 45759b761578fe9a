package com.nortazo.mango.utils;

import android.util.Log;
import android.widget.Toast;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.ads.FullscreenAdsEnum;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The full-screen ad gate before a book or quote opens, and the daily limit of books opened
 * while offline (when no ad can be shown).
 */
public final class FullscreenAdsUtils {

    /**
     * Kinds drawn when an ad is due, with equal chances.
     */
    private static final List<FullscreenAdsEnum> ADS_TYPES = Arrays.asList(
            FullscreenAdsEnum.interstitial, FullscreenAdsEnum.reward, FullscreenAdsEnum.reward_interstitial);
    private static final Random random = new Random();

    /**
     * Offline opens are counted per day (app time zone) under this prefix plus the day.
     */
    private static final String OFFLINE_OPEN_COUNT_PREFIX = "COUNT_OPENED_BOOK_OFFLINE_";

    /**
     * none while the last ad (LAST_SHOW_ADS_TIME) is more recent than SETTING_ADS_OFF_INTERVAL_MILLIS
     * (30 s by default), otherwise one of the ad kinds at random.
     */
    public static FullscreenAdsEnum random() {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            if (stateRepository.isExists("LAST_SHOW_ADS_TIME")) {
                long lastShowTime = Long.parseLong(stateRepository.getValueById("LAST_SHOW_ADS_TIME"));
                if (System.currentTimeMillis() - lastShowTime < ConfigCacheService.getSettingAdsOffIntervalMillis()) {
                    return FullscreenAdsEnum.none;
                }
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        return ADS_TYPES.get(random.nextInt(ADS_TYPES.size()));
    }

    /**
     * True once today's offline opens reached SETTING_LIMIT_COUNT_OF_OPENED_BOOK_IN_OFFLINE_MODE_ONE_DAY
     * (5 by default).
     */
    public static boolean isExceedLimitOpenedOffline() {
        return getCountOfOpenedBookOnOfflineMode() >= ConfigCacheService.getSettingLimitCountOfOpenedBookInOfflineModeOneDay();
    }

    /**
     * Counts one more offline open today. The first count of a day drops the counts of earlier
     * days.
     */
    public static synchronized void increaseCountOfOpenedBookOnOfflineMode() {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String key = OFFLINE_OPEN_COUNT_PREFIX + DateTimeUtils.currentDay();
            if (!stateRepository.isExists(key)) {
                stateRepository.deleteBeginsWith(OFFLINE_OPEN_COUNT_PREFIX);
            }
            int count = getCountOfOpenedBookOnOfflineMode() + 1;
            stateRepository.save(new RealmState(key, String.valueOf(count)));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static void showWarningAdsToast() {
        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_warn_ads_offline_limit", CuteToast.WARN, Toast.LENGTH_LONG));
    }

    private static int getCountOfOpenedBookOnOfflineMode() {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String key = OFFLINE_OPEN_COUNT_PREFIX + DateTimeUtils.currentDay();
            return stateRepository.isExists(key) ? Integer.parseInt(stateRepository.getValueById(key)) : 0;
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            return 0;
        }
    }
}
