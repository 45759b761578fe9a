package com.nortazo.mango.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.nortazo.mango.R;
import com.nortazo.mango.model.ads.CollapsibleType;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.SubscriptionPlanService;

/**
 * One banner ad in a screen's container. Collapsible banners use the anchored adaptive size of
 * the container's width and sit at their anchor edge; others use the standard 320x50 banner.
 * The container stays hidden until an ad fills it, and is hidden for subscribers and in review
 * mode. When the host activity has a lifecycle, the banner pauses, resumes and is destroyed with
 * it.
 */
public class BannerAdsInstance {

    private final Activity activity;
    private final FrameLayout container;
    private final int adUnitResId;
    private final boolean collapsible;
    private final CollapsibleType collapsibleType;

    /**
     * Home screen slots: the home ad unit, collapsible (adaptive) when adaptiveBanner is true.
     */
    public BannerAdsInstance(Activity activity, FrameLayout container, Boolean adaptiveBanner) {
        this(activity, container, R.string.mango_home_top_bottom, Boolean.TRUE.equals(adaptiveBanner), null);
    }

    public BannerAdsInstance(Activity activity, FrameLayout container, int adUnitResId) {
        this(activity, container, adUnitResId, false, null);
    }

    public BannerAdsInstance(Activity activity, FrameLayout container, int adUnitResId, boolean collapsible) {
        this(activity, container, adUnitResId, collapsible, null);
    }

    /**
     * A null collapsibleType anchors the banner at the bottom edge.
     */
    public BannerAdsInstance(Activity activity, FrameLayout container, int adUnitResId, boolean collapsible, CollapsibleType collapsibleType) {
        this.activity = activity;
        this.container = container;
        this.adUnitResId = adUnitResId;
        this.collapsible = collapsible;
        this.collapsibleType = collapsibleType;
    }

    public void setup() {
        try {
            if (activity == null || container == null) {
                return;
            }
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) || SubscriptionPlanService.hasRegistered()) {
                container.setVisibility(View.GONE);
                return;
            }

            AdView adView = new AdView(activity);
            adView.setAdUnitId(activity.getResources().getString(adUnitResId));
            adView.setAdSize(collapsible ? AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, containerWidthDp())
                    : AdSize.BANNER);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    container.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    container.setVisibility(View.GONE);
                }
            });

            int gravity = Gravity.CENTER_HORIZONTAL
                    | (collapsible && CollapsibleType.top == collapsibleType ? Gravity.TOP : Gravity.BOTTOM);
            container.removeAllViews();
            container.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
            container.setVisibility(View.GONE);

            if (activity instanceof LifecycleOwner) {
                ((LifecycleOwner) activity).getLifecycle().addObserver(new DefaultLifecycleObserver() {
                    @Override
                    public void onResume(@NonNull LifecycleOwner owner) {
                        adView.resume();
                    }

                    @Override
                    public void onPause(@NonNull LifecycleOwner owner) {
                        adView.pause();
                    }

                    @Override
                    public void onDestroy(@NonNull LifecycleOwner owner) {
                        adView.destroy();
                    }
                });
            }

            adView.loadAd(AdViewUtils.defaultAdRequest());
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The container's width in dp, or the screen's while the container is not laid out yet.
     */
    private int containerWidthDp() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int widthPx = container.getWidth() > 0 ? container.getWidth() : metrics.widthPixels;
        return (int) (widthPx / metrics.density);
    }
}
