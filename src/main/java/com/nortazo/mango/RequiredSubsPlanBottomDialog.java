/*
 * Bottom sheet with two buttons: close dismisses it, and subscribe opens SubscriptionPlanActivity
 * and then dismisses. The style is set in onCreate, before the view is built, with the same theme
 * overlay the reward-ads sheet uses. The plan screen is started from the activity given to the
 * constructor when there is one, otherwise from the fragment's host.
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

import com.nortazo.mango.ui.activity.subscriptionplan.SubscriptionPlanActivity;
import com.nortazo.mango.utils.AlphaAnimationUtils;

/**
 * Bottom sheet telling the user that a feature needs a subscription plan, with a button to the
 * plan screen.
 */
public class RequiredSubsPlanBottomDialog extends BaseBottomSheetDialogFragment {

    private Activity activity;

    /**
     * Fragments are recreated through the public no-argument constructor, which leaves activity
     * null; that is why the subscribe click falls back to getActivity().
     */
    public RequiredSubsPlanBottomDialog() {
        super();
    }

    public RequiredSubsPlanBottomDialog(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, so it belongs in onCreate rather than
        // onCreateView.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogSubsPlanWhitelist);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_required_subs_plan, container, false);
        try {
            LinearLayout layoutClose = root.findViewById(R.id.layoutClose);
            LinearLayout layoutSubscribe = root.findViewById(R.id.layoutSubscribe);
            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    dismiss();
                }
            });
            layoutSubscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        // The constructor's activity wins. After recreation it is null, and the
                        // host activity is used instead.
                        Activity from = activity != null ? activity : getActivity();
                        Intent intent = new Intent(from, SubscriptionPlanActivity.class);
                        intent.putExtras(new Bundle());
                        from.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                    // Dismisses whether or not the plan screen could be started.
                    dismiss();
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        return root;
    }
}
