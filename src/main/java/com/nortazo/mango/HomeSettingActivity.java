/*
 * onCreate hides the action bar, inflates activity_home_setting and runs init. init sets up the
 * bottom banner, the title and the close button, then binds the six section switches and the two
 * other switches, and last applies the inherited home cover background. Each switch is handed with
 * its key string to PrivacySettingActivity.checkSettingItem, so this screen holds no setting
 * values itself, only the view fields. An exception anywhere in init is logged and skips every
 * later step, including the background.
 */
package com.nortazo.mango;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.LangUtils;

/**
 * Settings screen with the home layout switches (the six category sections of the home feed, the
 * large-file download hint and the book quick view), over the shared home background. Each switch
 * is stored under its HomeSettingService key, which HomeSettingService reads on every check; the
 * home feed applies them when it resumes.
 */
public class HomeSettingActivity extends NoInternetBarActivity {
    private Activity activity;
    private LinearLayout layoutClose;
    private TextView txtTitle;

    private Switch btnEnableHome1;
    private Switch btnEnableHome2;
    private Switch btnEnableHome3;
    private Switch btnEnableHome4;
    private Switch btnEnableHome5;
    private Switch btnEnableHome6;
    private Switch btnEnableLargeFile;
    private Switch btnEnableQuickView;

    public String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_home_setting);
        // Set before init because loadAds passes this.activity, not its parameter, to the banner.
        activity = this;
        init(HomeSettingActivity.this, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        try {
            // load ads banner
            loadAds(activity);
            layoutClose = activity.findViewById(R.id.layoutClose);
            txtTitle = activity.findViewById(R.id.txtTitle);

            // Built on MainActivity's static instance, as on the other setting screens.
            LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
            txtTitle.setText(langUtils.getStringResourceByName("title_home_setting"));

            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    finish();
                }
            });

            // Sections are bound before the other two switches; an exception in either is caught
            // by init and leaves the remaining switches and the background unset.
            initHomeSections(activity);
            initOthers(activity);

            // background - UI config
            setBookCoverAlpha(0.15f);
            doOnChangeHomeCover();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Home1 VanHocNuocNgoai, Home2 NgonTinh, Home3 KinhTe, Home4 Truyen, Home5 YHoc, Home6
     * VanHocTrongNuoc, as the home feed maps them.
     */
    private void initHomeSections(Activity activity) {
        btnEnableHome1 = activity.findViewById(R.id.btnEnableHome1);
        btnEnableHome2 = activity.findViewById(R.id.btnEnableHome2);
        btnEnableHome3 = activity.findViewById(R.id.btnEnableHome3);
        btnEnableHome4 = activity.findViewById(R.id.btnEnableHome4);
        btnEnableHome5 = activity.findViewById(R.id.btnEnableHome5);
        btnEnableHome6 = activity.findViewById(R.id.btnEnableHome6);

        // These key strings have to match the ones HomeSettingService reads. Renaming one on this
        // side only would store the switch under a key nothing checks, and the home feed would
        // keep its previous state for that section.
        PrivacySettingActivity.checkSettingItem(btnEnableHome1, "HOME_SETTING_HOME_1");
        PrivacySettingActivity.checkSettingItem(btnEnableHome2, "HOME_SETTING_HOME_2");
        PrivacySettingActivity.checkSettingItem(btnEnableHome3, "HOME_SETTING_HOME_3");
        PrivacySettingActivity.checkSettingItem(btnEnableHome4, "HOME_SETTING_HOME_4");
        PrivacySettingActivity.checkSettingItem(btnEnableHome5, "HOME_SETTING_HOME_5");
        PrivacySettingActivity.checkSettingItem(btnEnableHome6, "HOME_SETTING_HOME_6");
    }

    private void initOthers(Activity activity) {
        btnEnableLargeFile = activity.findViewById(R.id.btnEnableLargeFile);
        btnEnableQuickView = activity.findViewById(R.id.btnEnableQuickView);

        // Same binding as the section switches, with the two non-section keys.
        PrivacySettingActivity.checkSettingItem(btnEnableLargeFile, "HOME_SETTING_LARGE_FILE");
        PrivacySettingActivity.checkSettingItem(btnEnableQuickView, "HOME_SETTING_QUICK_VIEW");
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout layoutAdViewContainerBottom = (FrameLayout) activity.findViewById(R.id.adViewContainerBottom);
            // The banner gets R.string.mango_book_related_bottom, the same as the other setting
            // screens.
            BannerAdsInstance bannerAdsService = new BannerAdsInstance(this.activity, layoutAdViewContainerBottom, R.string.mango_book_related_bottom);
            bannerAdsService.setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = (LinearLayout) activity.findViewById(R.id.layoutAdViewContainerBottom);
            // Registered subscribers see no ad area at all, because the outer container is
            // collapsed with GONE.
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }
}
