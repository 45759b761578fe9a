/*
 * Screen, layout and navigation helpers for the UI. Grid span counts and item counts are chosen
 * from the isTablet bool resource and the current orientation. Navigation bar height comes from
 * window insets, with resource fallbacks, and feeds the bottom margins in UINavBottomUtils.
 * Gesture navigation is read from system settings, and the scroll helpers test the last visible
 * RecyclerView position against fractions of a span count.
 */
package com.nortazo.mango.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookType;

import java.lang.reflect.Method;

public final class UIUtils {
    /**
     * Percent added to the inset-based navigation bar height on tablets; e.g. 48px becomes 48 +
     * 48*20/100 = 57.6px, or 60.48px with the snap ratio of 26.
     */
    private static final int NAVIGATION_TABLET_PADDING_RATIO_PERCENT = 20;
    public static final int NAVIGATION_TABLET_IN_SNAP_PADDING_RATIO_PERCENT = 26;

    /**
     * Pixel width from the default display's metrics, which, unlike getRealSize in
     * getRealScreenHeight, may leave out system decorations.
     */
    public static int getScreenWidth(final Activity activity) {
        // Get display metrics
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Return screen width
        return metrics.widthPixels;
    }

    public static int getScreenHeight(final Activity activity) {
        // Get display metrics
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Return screen height
        return metrics.heightPixels;
    }

    /**
     * True only when both views are non-null and shown and their on-screen visible rectangles
     * overlap; intersect rewrites containerBounds to the overlap, which stays local.
     */
    public static boolean isVisible(final View container, final View target) {
        if (container == null || target == null) {
            return false;
        }
        if (!container.isShown() || !target.isShown()) {
            return false;
        }
        final Rect containerBounds = new Rect();
        container.getGlobalVisibleRect(containerBounds);
        final Rect targetBounds = new Rect();
        target.getGlobalVisibleRect(targetBounds);
        return containerBounds.intersect(targetBounds);
    }

    /**
     * A width of 0 with a weight lets a horizontal LinearLayout share width by weight, while the
     * height stays MATCH_PARENT; createWeightVerticalLayout does the same for height.
     */
    public static LinearLayout.LayoutParams createWeightHorizontalLayout(float weight) {
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ll.width = 0;
        ll.weight = weight;
        return ll;
    }

    public static LinearLayout.LayoutParams createWeightVerticalLayout(float weight) {
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ll.height = 0;
        ll.weight = weight;
        return ll;
    }

    /**
     * Converts dp to pixels and truncates the fraction; e.g. 16 at density 2.75 gives 44.
     */
    public static int dpiToPixel(Context context, int dpi) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, context.getResources().getDisplayMetrics());
    }

    public static boolean isLandscape(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Read from a bool resource, so the answer follows the resource qualifiers the device matches.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * One column on a phone in portrait. Otherwise two only for story_epub, comic, audio and
     * summary_epub books, and one for the rest. Any exception, such as a null book, yields one.
     */
    public static int calcSpanCountToc(Context context, Book book) {
        try {
            if (!isTablet(context) && !isLandscape(context)) {
                return 1;
            }
            if (!BookType.story_epub.equals(book.getBookType()) &&
                    !BookType.comic.equals(book.getBookType()) &&
                    !BookType.audio.equals(book.getBookType()) &&
                    !BookType.summary_epub.equals(book.getBookType())) {
                return 1;
            }
            return 2;
        } catch (Exception exception) {
            return 1;
        }
    }

    /**
     * Two columns on a phone in portrait, four on a tablet or in landscape; an exception gives
     * two.
     */
    public static int calcSpanCountPurchase(Context context) {
        try {
            if (!isTablet(context) && !isLandscape(context)) {
                return 2;
            }
            return 4;
        } catch (Exception exception) {
            return 2;
        }
    }

    /**
     * Same rule as calcSpanCountPurchase: two on a phone in portrait, four otherwise.
     */
    public static int calcSpanCountCategoryFilter(Context context) {
        try {
            if (!isTablet(context) && !isLandscape(context)) {
                return 2;
            }
            return 4;
        } catch (Exception exception) {
            return 2;
        }
    }

    /**
     * Two columns on tablets and one otherwise, whatever the orientation.
     */
    public static int calcSpanCountDownloaded(Context context) {
        int spanCount = 1;
        try {
            if (isTablet(context)) {
                spanCount = 2;
            }
        } catch (Exception exception) {
            return 1;
        }

        return spanCount;
    }

    /**
     * Tablet landscape gives 8, tablet portrait 5, phone landscape 6 and phone portrait 3; unlike
     * the span helpers, exceptions are not caught.
     */
    public static int calcNumOfItemsFavourite(Context context) {
        int numOfItem;
        if (isTablet(context)) {
            if (isLandscape(context)) {
                numOfItem = 8;
            } else {
                numOfItem = 5;
            }
        } else {
            if (isLandscape(context)) {
                numOfItem = 6;
            } else {
                numOfItem = 3;
            }
        }
        return numOfItem;
    }

    public static float getNavigationBarHeight(Context context, View headerLayout) {
        return getNavigationBarHeight(context, headerLayout, NAVIGATION_TABLET_PADDING_RATIO_PERCENT);
    }

    public static float getNavigationBarHeight(Context context, View headerLayout, int heightRatioPercent) {
        float marginBottom;
        // A phone in landscape uses a fixed dimension. Otherwise the inset height in pixels is
        // used, grown by the ratio on tablets; e.g. 40px at 26 percent gives 50.4.
        if (!isTablet(context) && isLandscape(context)) {
            marginBottom = context.getResources().getDimension(R.dimen.navigation_bar_height_landscape);
        } else {
            float navigationBarHeightPx = getNavigationBarHeight(headerLayout);
            float navigationBarHeightDp = navigationBarHeightPx;
            if (isTablet(context)) {
                navigationBarHeightDp = navigationBarHeightPx + (navigationBarHeightPx * heightRatioPercent * 1.0f / 100);
            }
            marginBottom = navigationBarHeightDp;
        }
        return marginBottom;
    }

    /**
     * On API 30 and up, uses the navigation bar bottom inset, or the system bars bottom inset when
     * that is 0; below 30, uses the platform stable bottom inset. With no root insets, as before
     * the view is attached, it falls back to the framework navigation_bar_height dimension, or 0
     * if that is absent.
     */
    public static int getNavigationBarHeight(View view) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
        if (insets != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int bottomH1 = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                if (bottomH1 == 0) {
                    bottomH1 = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                }
                return bottomH1;
            }
            WindowInsets rootWindowInsets = view.getRootWindowInsets();
            if (rootWindowInsets != null) {
                return rootWindowInsets.getStableInsetBottom();
            }
        }
        int result = 0;
        int resourceId = view.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = view.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * A fixed app dimension in pixels, used as the phone-portrait replacement margin.
     */
    public static float getNavigationBarHeightXiaomi(Context context) {
        return context.getResources().getDimension(R.dimen.navigation_bar_height_xiaomi);
    }

    /**
     * On API 30 and up, true when the navigation bar inset is non-zero, and false before the view
     * is attached. Below that, true unless the device has both a permanent menu key and a back
     * key.
     */
    public static boolean hasNavigationBar(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets rootInset = view.getRootWindowInsets();
            if (rootInset != null) {
                Insets navInset = rootInset.getInsets(WindowInsets.Type.navigationBars());
                return (!navInset.equals(Insets.NONE));
            } else {
                return false;
            }
        } else  {
            boolean hasMenuKey = ViewConfiguration.get(view.getContext()).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            return !hasMenuKey || !hasBackKey;
        }
    }

    /**
     * Getting gesture navigation status of device
     *
     * @return : True if gesture navigation is enable else false.
     */
    public static boolean isGestureNavigation(Context mContext) {
        // Either check alone is enough to report gesture navigation.
        boolean isRegularGestureNavigationEnaled = isGestureNavigationRegular(mContext);
        boolean isSamsungGestureNavigationEnaled = isGestureNavigationSamsungFallback(mContext);
        return isRegularGestureNavigationEnaled || isSamsungGestureNavigationEnaled;
    }

    public static boolean isGestureNavigationRegular(Context mContext) {
        boolean mIsGestureEnaledDevice = false;
        // If gesture navigation enable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // Needs API 29; a secure setting value of 2 is taken as gesture mode, and a
                // missing setting leaves false.
                int mode = Settings.Secure.getInt(mContext.getContentResolver(), "navigation_mode");
                mIsGestureEnaledDevice = (mode == 2);
            } catch (Settings.SettingNotFoundException e) {
            }
        }

        return mIsGestureEnaledDevice;
    }

    /**
     * Fallback check of gesture navigation using global navigation bar settings.
     */
    public static boolean isGestureNavigationSamsungFallback(Context mContext) {
        // Reads navigation_bar_gesture_hint first and returns true when it is 0. Only if that is
        // missing does it check navigation_bar_gesture_disabled the same way, and it returns false
        // when both are missing.
        int SAMSUNG_GESTURE_NAV_DISABLED = 0;
        try {
            int mode = Settings.Global.getInt(mContext.getContentResolver(), "navigation_bar_gesture_hint");
            return mode == 0;
        } catch (Settings.SettingNotFoundException e) {
            try {
                int mode = Settings.Global.getInt(mContext.getContentResolver(), "navigation_bar_gesture_disabled");
                return mode == SAMSUNG_GESTURE_NAV_DISABLED;
            } catch (Settings.SettingNotFoundException ex) {
                return false;
            }
        }
    }

    /**
     * Reads the qemu.hw.mainkeys system property through reflection on the hidden SystemProperties
     * class; any failure is logged and gives null.
     */
    private static String getNavBarOverride() {
        String sNavBarOverride = null;
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method m = c.getDeclaredMethod("get", String.class);
            m.setAccessible(true);
            sNavBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
        } catch (Exception e) {
            Log.e("MANGO", "getNavBarOverride error", e);
        }
        return sNavBarOverride;
    }

    /**
     * Full display height from getRealSize; 0 when no window manager is available.
     */
    public static int getRealScreenHeight(Context mContext) {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Point realSize = new Point();
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getRealSize(realSize);
        }
        return realSize.y;
    }

    /**
     * Height from display metrics; a fresh DisplayMetrics has heightPixels 0, so that is the
     * result without a window manager.
     */
    public static int getScreenHeight(Context mContext) {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        }

        return metrics.heightPixels;
    }

    /**
     * Resolved through the application context from the framework status_bar_height dimension; 0
     * for a null context or a missing resource.
     */
    public static int getStatusBarHeight(Context mContext) {
        int result = 0;
        if (mContext != null) {
            mContext = mContext.getApplicationContext();
            int resourceId = mContext.getResources().getIdentifier("status_bar_height",
                    "dimen", "android");
            if (resourceId > 0) {
                result = mContext.getResources().getDimensionPixelSize(resourceId);
            }
        }

        return result;
    }

    /**
     * Display-metrics height minus the status bar, e.g. 2340 - 80 = 2260; UINavBottomUtils
     * compares this with the bottom layout's height.
     */
    public static int getScreenShowHeight(Context mContext) {
        return getScreenHeight(mContext) - getStatusBarHeight(mContext);
    }

    /**
     * True when the ro.miui.notch integer system property, read by reflection with a default of 0,
     * equals 1; errors print a stack trace and give false.
     */
    private static boolean hasNotchXiaoMi(Activity mActivity) {
        var ret = false;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");

            Method get = c.getMethod("getInt", String.class, int.class);

            ret = (int) (get.invoke(c, "ro.miui.notch", 0)) == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Checked only when dx is 0. Takes the last visible position modulo spanCount and compares it
     * with the integer spanCount * 6 / 10; e.g. spanCount 10 gives a threshold of 6, and position
     * 27 gives 7, so true. An empty list (-1), a spanCount of 0 or a layout manager that isn't a
     * LinearLayoutManager gives false.
     */
    public static boolean hasScrollOverSixPerTenListView(RecyclerView categoryView, int dx, int spanCount) {
        boolean hasDone = false;
        if (dx == 0) {
            try {
                LinearLayoutManager layoutManager = (LinearLayoutManager) categoryView.getLayoutManager();
                int lastItemPosition = layoutManager.findLastVisibleItemPosition();


                if ((lastItemPosition % spanCount) > (spanCount * 6 / 10)) {
                    hasDone = true;
                }
            } catch (Exception exception) {
            }
        }

        return hasDone;
    }

    /**
     * Same test with a threshold of spanCount * 9 / 10; e.g. spanCount 20 gives 18, and position
     * 39 gives 19, so true.
     */
    public static boolean hasScrollOverNinePerTenListView(RecyclerView categoryView, int dx, int spanCount) {
        boolean hasDone = false;
        if (dx == 0) {
            try {
                LinearLayoutManager layoutManager = (LinearLayoutManager) categoryView.getLayoutManager();
                int lastItemPosition = layoutManager.findLastVisibleItemPosition();


                if ((lastItemPosition % spanCount) > (spanCount * 9 / 10)) {
                    hasDone = true;
                }
            } catch (Exception exception) {
            }
        }

        return hasDone;
    }

    /**
     * Same test with a threshold of spanCount / 2; e.g. spanCount 4 gives 2, and position 7 gives
     * 3, so true.
     */
    public static boolean hasScrollOverHalfListView(RecyclerView categoryView, int dx, int spanCount) {
        boolean hasDone = false;
        if (dx == 0) {
            try {
                LinearLayoutManager layoutManager = (LinearLayoutManager) categoryView.getLayoutManager();
                int lastItemPosition = layoutManager.findLastVisibleItemPosition();


                if ((lastItemPosition % spanCount) > (spanCount / 2)) {
                    hasDone = true;
                }
            } catch (Exception exception) {
            }
        }

        return hasDone;
    }
}
