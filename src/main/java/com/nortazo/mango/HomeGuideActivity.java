/*
 * Shows one guide screen whose title and HTML body are looked up by resource name from
 * guideName(), so a subclass that overrides only guideName reuses the whole screen with other
 * text. onCreate hides the action bar, inflates activity_guide and runs init, which sets up the
 * bottom banner, fills both texts, makes the close button finish the screen and applies the
 * inherited home cover background. Any exception in init is logged and skips the steps after it.
 */
package com.nortazo.mango;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.LangUtils;

/**
 * Static guide to using the app (home, search, reading, downloads, favourites, account), opened from the settings screen.
 */
public class HomeGuideActivity extends NoInternetBarActivity {
    private Activity activity;
    private LinearLayout layoutClose;
    private TextView txtTitle;
    private TextView txtContent;

    public String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_guide);
        // Must be set before init, because loadAds hands this.activity to the banner.
        activity = this;
        init(this);
    }

    private void init(Activity activity) {
        try {
            loadAds(activity);
            layoutClose = activity.findViewById(R.id.layoutClose);
            txtTitle = activity.findViewById(R.id.txtTitle);
            txtContent = activity.findViewById(R.id.txtContent);

            // Strings come from LangUtils built on MainActivity's static instance, not on this
            // screen.
            LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
            txtTitle.setText(langUtils.getStringResourceByName(guideName()));
            // The body key is the title key plus "_content", e.g. "title_home_guide_content" for
            // the default; FROM_HTML_MODE_COMPACT separates block elements with single line
            // breaks.
            txtContent.setText(Html.fromHtml(langUtils.getStringResourceByName(guideName() + "_content"), Html.FROM_HTML_MODE_COMPACT));

            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    finish();
                }
            });

            // The cover alpha is set before the inherited doOnChangeHomeCover applies the home
            // cover.
            setBookCoverAlpha(0.15f);
            doOnChangeHomeCover();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /** The string resource name of the guide's title; its text is under the same name + "_content". */
    protected String guideName() {
        // Default for this screen; the guide subclasses return their own key and inherit
        // everything else.
        return "title_home_guide";
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(this.activity, adViewContainerBottom, R.string.mango_book_related_bottom).setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }
}
