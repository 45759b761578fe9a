package com.nortazo.mango.receiver.network;

import android.content.Context;
import android.view.View;

/**
 * Shows or hides the "no internet" bar at the top of a screen.
 */
public class NoInternetBarUtils {

    private static final long FADE_IN_MILLIS = 300;

    /**
     * The bar is shown while there is no internet and gone otherwise. Shown without showImmediate,
     * it fades in; hiding is always immediate. A screen without the bar (null) is left alone.
     */
    public static void toggleNoInternetBar(Context context, View noInternetBar, boolean noInternet, boolean showImmediate) {
        if (noInternetBar == null) {
            return;
        }
        if (noInternet) {
            if (noInternetBar.getVisibility() != View.VISIBLE) {
                noInternetBar.setVisibility(View.VISIBLE);
                if (!showImmediate) {
                    noInternetBar.setAlpha(0f);
                    noInternetBar.animate().alpha(1f).setDuration(FADE_IN_MILLIS).start();
                }
            }
        } else {
            noInternetBar.animate().cancel();
            noInternetBar.setAlpha(1f);
            noInternetBar.setVisibility(View.GONE);
        }
    }
}
