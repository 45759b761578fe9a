/*
 * Asks the system ActivityManager, through the application context, whether the device is classed
 * as low-RAM. Any failure gives false instead of an exception.
 */
package com.nortazo.mango.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.nortazo.mango.MyApplication;

public final class RamUtils {

    /**
     * True on devices the system classes as low-RAM. False when no context exists yet.
     */
    public static boolean isLowRam() {
        try {
            Context context = MyApplication.getAppContext();
            if (context == null) {
                return false;
            }
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            return activityManager.isLowRamDevice();
        } catch (Exception e) {
            // A null activity service would throw on the call above and also reads as not low-RAM.
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            return false;
        }
    }
}
