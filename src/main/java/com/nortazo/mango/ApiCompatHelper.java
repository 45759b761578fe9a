/*
 * Thin static wrappers that build a notification channel, set a window's display-cutout mode and
 * return the process name from MyApplication, so callers reach these platform calls through one
 * class.
 */
package com.nortazo.mango;

import android.app.NotificationChannel;
import android.view.WindowManager;

public final class ApiCompatHelper {

    public static NotificationChannel createNotificationChannel(String id, CharSequence name,
            int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams,
            int layoutInDisplayCutoutMode) {
        layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }

    public static String getProcessName() {
        return MyApplication.getProcessName();
    }

    public static void noOp() {
        // 什么都不做
    }
}
