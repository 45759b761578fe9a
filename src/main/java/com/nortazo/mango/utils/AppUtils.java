/*
 * Reads the app's package info on the first call and keeps it in a static field. Later calls reuse
 * that value, and both getters return "" or 0 when it could not be read.
 */
package com.nortazo.mango.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import com.nortazo.mango.MyApplication;

/**
 * The installed app's versionName and versionCode, read once from the PackageManager.
 */
public final class AppUtils {

    private static volatile PackageInfo packageInfo;

    /**
     * Empty when the package info cannot be read.
     */
    public static String getVersion() {
        PackageInfo info = getPackageInfo();
        // A package without a versionName also yields "".
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        // The long version code is cast to int, which drops its upper 32 bits.
        return info == null ? 0 : (int) PackageInfoCompat.getLongVersionCode(info);
    }

    private static PackageInfo getPackageInfo() {
        // A failed read leaves the field null, so the next call tries again.
        if (packageInfo == null) {
            try {
                Context context = MyApplication.getAppContext();
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        }
        return packageInfo;
    }
}
