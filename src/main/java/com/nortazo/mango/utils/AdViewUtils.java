package com.nortazo.mango.utils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.nortazo.mango.service.ConfigCacheService;

public final class AdViewUtils {

    /**
     * The request every ad of the app uses. The max ad content rating from remote config is
     * applied to the ads SDK first, so a changed rating takes effect with the next request.
     */
    public static AdRequest defaultAdRequest() {
        RequestConfiguration configuration = MobileAds.getRequestConfiguration().toBuilder()
                .setMaxAdContentRating(ConfigCacheService.getMaxAdContentRating())
                .build();
        MobileAds.setRequestConfiguration(configuration);
        return new AdRequest.Builder().build();
    }
}
