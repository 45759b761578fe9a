/*
 * Shows an error-help screen over the home cover, with a close control, an optional bottom banner
 * and two guide entries: one for stopped audio and one for text-to-speech errors. onCreate sets
 * the layout and then calls init, which looks up the views and wires their clicks. Each guide
 * opens from either its head row or its detail row, and the two rows share one click listener. If
 * starting a guide activity throws, an OnShowToastEvent with the "title_error" message is posted
 * on the EventBus, and the exception goes no further.
 */
package com.nortazo.mango;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.rejowan.cutetoast.CuteToast;

public class HomeErrorActivity extends NoInternetBarActivity {
    private LinearLayout layoutBookReaderGuide;
    private LinearLayout layoutClose;

    private Activity activity;
    public String lastCacheCoverUrl = null;
    private LinearLayout layoutSubscriptionPlanRefundGuide;
    private LinearLayout layoutSubscriptionPlanGuide;
    private LinearLayout layoutErrorTtsDetail;
    private LinearLayout layoutErrorTtsHead;
    private LinearLayout layoutAudioPauseDetailHead;
    private LinearLayout layoutAudioPauseDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隱藏上方Action Bar
        getSupportActionBar().hide();

        setContentView(R.layout.activity_home_error);
        // Assigned before init, so when loadAds reads this.activity it gets the same activity as
        // its parameter.
        activity = HomeErrorActivity.this;
        init(HomeErrorActivity.this, savedInstanceState);
    }

    /**
     * Runs after setContentView, so every id looked up here resolves in activity_home_error.
     */
    private void init(Activity activity, Bundle savedInstanceState) {
        loadAds(activity);
        layoutClose = activity.findViewById(R.id.layoutClose);
        layoutAudioPauseDetailHead = activity.findViewById(R.id.layoutAudioPauseDetailHead);
        layoutAudioPauseDetail = activity.findViewById(R.id.layoutAudioPauseDetail);
        layoutErrorTtsHead = activity.findViewById(R.id.layoutErrorTtsHead);
        layoutErrorTtsDetail = activity.findViewById(R.id.layoutErrorTtsDetail);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        // Shared by the head and detail rows, so both open ErrorStoppedAudioGuideActivity with an
        // empty extras bundle; any exception from starting it becomes an error toast event.
        View.OnClickListener audioPauseDetailOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle b = new Bundle();
                    Intent intent = new Intent(activity, ErrorStoppedAudioGuideActivity.class);
                    intent.putExtras(b);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
            }
        };
        layoutAudioPauseDetail.setOnClickListener(audioPauseDetailOnClickListener);
        layoutAudioPauseDetailHead.setOnClickListener(audioPauseDetailOnClickListener);

        // The same pattern for the text-to-speech guide: both rows open ErrorTtsGuideActivity, and
        // a failure posts the same error toast event.
        View.OnClickListener errorTtsDetailOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    Bundle b = new Bundle();
                    Intent intent = new Intent(activity, ErrorTtsGuideActivity.class);
                    intent.putExtras(b);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
            }
        };
        layoutErrorTtsHead.setOnClickListener(errorTtsDetailOnClickListener);
        layoutErrorTtsDetail.setOnClickListener(errorTtsDetailOnClickListener);

        // Passes 0.15 to the inherited cover alpha setter before doOnChangeHomeCover runs.
        setBookCoverAlpha(0.15f);
        doOnChangeHomeCover();
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adLayout = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(this.activity, adLayout, R.string.mango_book_related_bottom).setup();
        } else {
            LinearLayout mLayoutBanner = activity.findViewById(R.id.layoutAdViewContainerBottom);
            mLayoutBanner.setVisibility(View.GONE);
        }
    }
}
