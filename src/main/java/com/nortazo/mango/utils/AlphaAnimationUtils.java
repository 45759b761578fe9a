/*
 * Plays a short alpha fade on a view as tap feedback and ignores a null view.
 */
package com.nortazo.mango.utils;

import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Click feedback: the view fades to 40% and back in 2 x 120 ms.
 */
public final class AlphaAnimationUtils {

    public static void start(View view) {
        try {
            if (view == null) {
                return;
            }
            // The fade runs from full opacity down to 0.4.
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.4f);
            animation.setDuration(120);
            animation.setRepeatMode(Animation.REVERSE);
            // One repeat in REVERSE mode plays the fade out and back, 240 ms in total, ending at
            // full opacity.
            animation.setRepeatCount(1);
            view.startAnimation(animation);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
