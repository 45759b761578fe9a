/*
 * Keeps a bottom layout clear of the system navigation bar by setting its bottom margin; the
 * methods that apply it need FrameLayout.LayoutParams, and any other type throws and is logged.
 * The two legacy methods post to the header view, compute a height through UIUtils, then add a
 * one-shot global layout listener that swaps in a fixed Xiaomi height for phones in portrait.
 * adjustBottomInBookSnapLegacy stores its result in the static marginBottom rather than applying
 * it. adjustBottom instead recomputes the margin from window insets through calcPaddingBottom.
 */
package com.nortazo.mango.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Optional;

public final class UINavBottomUtils {
    /**
     * Holds the last bottom margin in pixels computed by adjustBottomInBookSnapLegacy; it stays
     * empty until that method's posted runnable runs, so get throws before then.
     */
    public static Optional<Integer> marginBottom = Optional.empty();

    public static void adjustBottomLegacy(Context context, View headerLayout, View bottomLayout) {
        try {
            // Deferred to the header's message queue so it runs after the header is attached, when
            // root window insets can be read.
            headerLayout.post(() -> {
                try {
                    // A local value that shadows the static field; this method never writes the
                    // static.
                    float marginBottom = UIUtils.getNavigationBarHeight(context, headerLayout);
                    ((FrameLayout.LayoutParams) bottomLayout.getLayoutParams()).setMargins(0, 0, 0, (int) marginBottom);
                    bottomLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                // Removed first so the correction runs only once, on the next
                                // layout pass.
                                bottomLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                if (!UIUtils.isTablet(context) && !UIUtils.isLandscape(context)) {
                                    int screenShowHeight = UIUtils.getScreenShowHeight(context);
                                    // Applies only on phones in portrait: if the visible height
                                    // exceeds the bottom layout's height minus the status bar, and
                                    // the layout has bottom padding, the margin is replaced by the
                                    // fixed Xiaomi dimension. E.g. a 2340 screen with an 80 status
                                    // bar gives 2260, and a 2300 layout gives 2220, so it applies.
                                    if (screenShowHeight > bottomLayout.getHeight() - UIUtils.getStatusBarHeight(context)
                                    && bottomLayout.getPaddingBottom() > 0) {
                                        float doubleMarginBottomMiui = UIUtils.getNavigationBarHeightXiaomi(context);
                                        ((FrameLayout.LayoutParams) bottomLayout.getLayoutParams()).setMargins(0, 0, 0, (int) doubleMarginBottomMiui);
                                    }
                                }
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });
                } catch (Exception exception) {
                    Log.w("MANGO", "Unexpected error: " + exception.getMessage(), exception);
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static void adjustBottomInBookSnapLegacy(Context context, View headerLayout, View bottomLayout) {
        try {
            headerLayout.post(() -> {
                try {
                    // Tablets add 26 percent instead of the default 20; the value is only stored,
                    // not applied to bottomLayout's params.
                    float marginBottomF = UIUtils.getNavigationBarHeight(context, headerLayout, UIUtils.NAVIGATION_TABLET_IN_SNAP_PADDING_RATIO_PERCENT);
                    marginBottom = Optional.of((int) marginBottomF);
                    bottomLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                bottomLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                if (!UIUtils.isTablet(context) && !UIUtils.isLandscape(context)) {
                                    int screenShowHeight = UIUtils.getScreenShowHeight(context);
                                    int navBottomH = UIUtils.getNavigationBarHeight(headerLayout);
                                    // Like adjustBottomLegacy, except the navigation bar height is
                                    // also subtracted from the layout height before comparing.
                                    if (screenShowHeight > (bottomLayout.getHeight() - UIUtils.getStatusBarHeight(context) - navBottomH)
                                            && bottomLayout.getPaddingBottom() > 0) {
                                        float doubleMarginBottomMiui = UIUtils.getNavigationBarHeightXiaomi(context);
                                        // Only the stored value is updated; no layout params
                                        // change here.
                                        if (marginBottom.get() != (int) doubleMarginBottomMiui) {
                                            int newMarginBottomMiui = (int) doubleMarginBottomMiui;
                                            marginBottom = Optional.of(newMarginBottomMiui);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });
                } catch (Exception exception) {
                    Log.w("MANGO", "Unexpected error: " + exception.getMessage(), exception);
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static void adjustBottom(Context context, View headerLayout, View bottomLayout) {
        // Runs on every insets dispatch to the header, so the margin follows later navigation bar
        // changes. The insets are returned as received so other handlers still get them.
        ViewCompat.setOnApplyWindowInsetsListener(headerLayout, (v, insets) -> {
            try {
                int marginBottom = calcPaddingBottom(insets, headerLayout);
                ((FrameLayout.LayoutParams) bottomLayout.getLayoutParams()).setMargins(0, 0, 0, marginBottom);
                return insets;
            } catch (Exception exception) {
                Log.w("MANGO", "Unexpected error: " + exception.getMessage(), exception);
                return insets;
            }
        });
    }

    /**
     * Returns the navigation bar bottom inset in pixels, zeroed when it truncates to under 5dp.
     * E.g. at density 2.75, 13px is 4.7dp and becomes 0, while 132px is 48dp and stays 132.
     */
    public static int calcPaddingBottom(WindowInsetsCompat insets, View headerLayout) {
        int marginBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;

        // Ignore navigation bar insets smaller than 5dp
        float navigationBarHeightDp = marginBottom / headerLayout.getResources().getDisplayMetrics().density;
        if ((int) navigationBarHeightDp < 5) {
            marginBottom = 0;
        }

        return marginBottom;
    }
}
