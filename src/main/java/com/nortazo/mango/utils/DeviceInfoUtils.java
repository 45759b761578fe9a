/*
 * Reads the maker, model, product names, Android release, SDK level and supported ABIs from Build
 * into one map.
 */
package com.nortazo.mango.utils;

import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Device description attached to error logs.
 */
public final class DeviceInfoUtils {

    public static Map<String, Object> getDetails() {
        // A LinkedHashMap keeps insertion order, so the details print maker first and ABIs last.
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("MANUFACTURER", Build.MANUFACTURER);
        details.put("BRAND", Build.BRAND);
        details.put("MODEL", Build.MODEL);
        details.put("DEVICE", Build.DEVICE);
        details.put("PRODUCT", Build.PRODUCT);
        details.put("HARDWARE", Build.HARDWARE);
        details.put("ANDROID_VERSION", Build.VERSION.RELEASE);
        details.put("SDK_INT", Build.VERSION.SDK_INT);
        // Joined with commas in the system's preference order, for example
        // "arm64-v8a,armeabi-v7a".
        details.put("ABIS", String.join(",", Build.SUPPORTED_ABIS));
        return details;
    }
}
