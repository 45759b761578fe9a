/*
 * onCreate hides the action bar, inflates activity_setting_language and runs init. init sets up
 * the banner, title and close button, checks the radio button for the current language, and only
 * then starts listening for changes. A change maps the checked id to a Lang, ignores it if it
 * equals the current language, and otherwise hands it to LangService and posts a success toast
 * through the event bus. Exceptions are logged both in init and in the listener.
 */
package com.nortazo.mango;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nortazo.mango.model.Lang;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.LangService;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.LangUtils;
import com.rejowan.cutetoast.CuteToast;

/**
 * Picks the UI language (Vietnamese or English). LangService stores the choice under
 * SETTING_LANGUAGE and applies it as the application locale, which recreates the open screens;
 * texts looked up through LangUtils follow it at once.
 */
public class SettingLanguageActivity extends NoInternetBarActivity {
    private Activity activity;
    private LinearLayout layoutClose;
    private TextView txtTitle;
    private RadioGroup radioGroupLang;
    private RadioButton btnLangVi;
    private RadioButton btnLangEn;

    public String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_setting_language);
        // Set before init because loadAds passes this.activity to the banner.
        activity = this;
        init(SettingLanguageActivity.this);
    }

    private void init(Activity activity) {
        try {
            loadAds(activity);
            layoutClose = activity.findViewById(R.id.layoutClose);
            txtTitle = activity.findViewById(R.id.txtTitle);
            radioGroupLang = activity.findViewById(R.id.radioGroupLang);
            btnLangVi = activity.findViewById(R.id.btnLangVi);
            btnLangEn = activity.findViewById(R.id.btnLangEn);

            // The title is looked up through LangUtils on MainActivity's static instance, in the
            // language active when the screen opens.
            txtTitle.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_setting_language"));

            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    finish();
                }
            });

            // Checked before the listener is attached, so showing the current language saves
            // nothing.
            if (LangService.getInstance().getLang() == Lang.en) {
                // Any language other than Lang.en checks the Vietnamese button, so there are only
                // two possible start states.
                btnLangEn.setChecked(true);
            } else {
                btnLangVi.setChecked(true);
            }

            radioGroupLang.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        // Every id other than btnLangEn becomes Lang.vi, including -1, which
                        // RadioGroup reports when the selection is cleared.
                        Lang lang = checkedId == R.id.btnLangEn ? Lang.en : Lang.vi;
                        // Skips setLang and the toast when the chosen language is already active,
                        // e.g. if the same button is checked again.
                        if (lang == LangService.getInstance().getLang()) {
                            return;
                        }
                        LangService.getInstance().setLang(lang);
                        // Looked up after setLang, so the message is in the new language.
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_language_changed", CuteToast.SUCCESS));
                    } catch (Exception e) {
                        // A failure in setLang is logged and stops the toast too, because it
                        // throws before the post.
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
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
