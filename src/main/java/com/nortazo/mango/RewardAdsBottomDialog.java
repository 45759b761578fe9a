/*
 * Three buttons: close only dismisses, watch dismisses and then calls showAds, and subscribe opens
 * the plan screen from the constructor's activity and dismisses. The caller passes activity, ad
 * type, book id and chapter to the constructor and may set extras and meta afterwards. showAds
 * reads all of these only when watch is tapped, so setters called any time before that tap still
 * take effect.
 */
package com.nortazo.mango;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.nortazo.mango.model.Chapter;
import com.nortazo.mango.model.ads.FullscreenAdsEnum;
import com.nortazo.mango.ui.activity.subscriptionplan.SubscriptionPlanActivity;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Bottom sheet asking the user to watch a rewarded ad before the book (or chapter, or quote) opens.
 * Accepting runs the ad of the given type; the ad utilities post OnShowRewardAdsDoneEvent with the
 * extras and meta, which opens the content. Closing the sheet opens nothing.
 */
public class RewardAdsBottomDialog extends BaseBottomSheetDialogFragment {

    private Activity activity;
    private FullscreenAdsEnum adsType;
    private String bookId;
    private Chapter chapter;
    private Map<String, String> adsExtras;
    private Map<String, Object> adsMeta;

    /**
     * Used when the framework recreates the fragment, and leaves every field null; with adsType
     * null, showAds takes the showReward branch.
     */
    public RewardAdsBottomDialog() {
        super();
    }

    public RewardAdsBottomDialog(Activity activity, FullscreenAdsEnum adsType, String bookId, Chapter chapter) {
        super();
        this.activity = activity;
        this.adsType = adsType;
        this.bookId = bookId;
        this.chapter = chapter;
    }

    /**
     * A non-null map replaces the default extras entirely; bookId and chapter are then not added
     * to it.
     */
    public void setAdsExtras(Map<String, String> adsExtras) {
        this.adsExtras = adsExtras;
    }

    /**
     * With no meta set, showAds passes an empty map instead of null.
     */
    public void setAdsMeta(Map<String, Object> adsMeta) {
        this.adsMeta = adsMeta;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogSubsPlanWhitelist);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_reward_ads, container, false);
        try {
            LinearLayout layoutClose = root.findViewById(R.id.layoutClose);
            LinearLayout layoutWatchAds = root.findViewById(R.id.layoutWatchAds);
            LinearLayout layoutSubscribe = root.findViewById(R.id.layoutSubscribe);

            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    dismiss();
                }
            });
            layoutWatchAds.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    // The sheet is dismissed before the ad starts. showAds uses only fields and
                    // MainActivity, so it does not need the sheet's views after dismissal.
                    dismiss();
                    showAds();
                }
            });
            layoutSubscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        // Unlike the subscription sheet, there is no fallback to getActivity()
                        // here; any failure is caught and logged, and the sheet is still
                        // dismissed.
                        Intent intent = new Intent(activity, SubscriptionPlanActivity.class);
                        intent.putExtras(new Bundle());
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                    dismiss();
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        return root;
    }

    /**
     * Without extras from the caller, the extras name the book and, when given, the chapter, as
     * the interstitial path does.
     */
    private void showAds() {
        try {
            Map<String, String> extras = adsExtras;
            // Default extras: e.g. bookId "42" with no chapter gives {BOOK_ID=42}; with a chapter,
            // CHAPTER also holds that chapter as JSON.
            if (extras == null) {
                extras = new HashMap<>();
                extras.put("BOOK_ID", bookId);
                if (chapter != null) {
                    extras.put("CHAPTER", JsonUtils.objectToJson(chapter));
                }
            }
            Map<String, Object> meta = adsMeta != null ? adsMeta : new HashMap<>();
            // Only reward_interstitial goes to showRewardInterstitial; every other type, and null,
            // goes to showReward.
            if (FullscreenAdsEnum.reward_interstitial == adsType) {
                MainActivity.mainActivityInstance.showRewardInterstitial(activity, extras, meta);
            } else {
                MainActivity.mainActivityInstance.showReward(activity, extras, meta);
            }
        } catch (Exception e) {
            // A failure here is only logged; the sheet is already gone and no ad or content opens.
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
