/*
 * Settings screen with one switch, for sharing search keywords. init loads the banner ad, sets the
 * localized title, makes the close button finish the activity, binds the switch through
 * checkSettingItem, and draws the background with the inherited doOnChangeHomeCover at a fainter
 * cover alpha. checkSettingItem keeps the switch, its StateRepository entry and HomeSettingService
 * in step.
 */
package com.nortazo.mango;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.HomeSettingService;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.LangUtils;

public class PrivacySettingActivity extends NoInternetBarActivity {
    private Activity activity;
    private LinearLayout layoutClose;
    private TextView txtTitle;

    private Switch btnEnableSharingSearchKeyword;

    public String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_privacy_setting);
        activity = this;
        init(PrivacySettingActivity.this, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        try {
            // load ads banner
            loadAds(activity);
            // close
            layoutClose = activity.findViewById(R.id.layoutClose);
            // text
            txtTitle = activity.findViewById(R.id.txtTitle);

            LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
            String txtPrivacySetting = langUtils.getStringResourceByName("title_privacy_setting");
            txtTitle.setText(txtPrivacySetting);

            // onclick event - back
            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // add blink click effect
                    AlphaAnimationUtils.start(v);

                    // do back
                    finish();
                }
            });

            // init sharing search keyword
            initSharingKeyword(activity);

            // background - UI config
            setBookCoverAlpha(0.15f);
            // do change home cover
            doOnChangeHomeCover();

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void initSharingKeyword(Activity activity) {
        String enableSharingSearchKeywordKey = "HOME_SETTING_SHARING_SEARCH_KEYWORD";

        // check sharing search keyword setting
        btnEnableSharingSearchKeyword = activity.findViewById(R.id.btnEnableSharingSearchKeyword);
        checkSettingItem(btnEnableSharingSearchKeyword, enableSharingSearchKeywordKey);
    }

    /**
     * The stored string is parsed with Boolean.valueOf, so only "true", in any case, reads as
     * checked. When the key is absent, the HomeSettingService default is used and saved, so later
     * calls find it stored. On each toggle the listener saves the new value and passes it on to
     * updateHomeSettingService.
     */
    public static void checkSettingItem(Switch btnSettingItem, final String cacheKey) {
        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

        // check cache is exists
        Boolean keyValue = false;
        if (stateRepository.isExists(cacheKey)) {
            keyValue = Boolean.valueOf(stateRepository.getValueById(cacheKey));
        } else {
            keyValue = HomeSettingService.getInstance().getDefaultValueByKey(cacheKey);

            // save to cache
            stateRepository.save(new RealmState(cacheKey, keyValue.toString()));
        }
        // setChecked runs before the listener is attached, so showing the initial value does not
        // trigger a save.
        btnSettingItem.setChecked(keyValue);

        // event on change
        btnSettingItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    // save to cache
                    stateRepository.save(new RealmState(cacheKey, Boolean.valueOf(isChecked).toString()));

                    // update home service
                    updateHomeSettingService(cacheKey, isChecked);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Only HOME_SETTING_SHARING_SEARCH_KEYWORD is mapped. Other keys are still saved by the
     * listener but do not update any service.
     */
    private static void updateHomeSettingService(String cacheKey, boolean keyValue) {
        switch (cacheKey) {
            case "HOME_SETTING_SHARING_SEARCH_KEYWORD":
                HomeSettingService.setEnableSharingSearchKeyword(keyValue);
                break;
        }
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        // init ads
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout layoutAdViewContainerBottom = (FrameLayout) activity.findViewById(R.id.adViewContainerBottom);
            // Uses the activity field, which onCreate sets to this before init runs.
            BannerAdsInstance bannerAdsService = new BannerAdsInstance(this.activity, layoutAdViewContainerBottom, R.string.mango_book_related_bottom);
            bannerAdsService.setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = (LinearLayout) activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }
}
