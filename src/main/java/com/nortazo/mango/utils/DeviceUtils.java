package com.nortazo.mango.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.repository.StateRepository;

import org.apache.commons.lang3.StringUtils;

import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceUtils {

    /**
     * The Android id of this device and app signing key. Where the system gives none, an id is
     * made once and kept in the state table under DEVICE_ID.
     */
    public static String getDeviceId(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        if (StringUtils.isNotBlank(androidId)) {
            return androidId;
        }
        StateRepository stateRepository = new StateRepository(context.getApplicationContext());
        if (stateRepository.isExists("DEVICE_ID")) {
            return stateRepository.getValueById("DEVICE_ID");
        }
        String deviceId = UUID.randomUUID().toString();
        stateRepository.save(new RealmState("DEVICE_ID", deviceId));
        return deviceId;
    }

    /**
     * For example "Samsung SM-A525F"; the model alone when it already starts with the maker.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return StringUtils.capitalize(model);
        }
        return (StringUtils.capitalize(manufacturer) + " " + model).trim();
    }

    /**
     * The app's private data directory, for example "/data/user/0/com.nortazo.mango".
     */
    public static String getInternalStorageDataDir(Context context) {
        return context.getApplicationInfo().dataDir;
    }

    /**
     * The data directory part of a path written on another device or user: for
     * "/data/data/com.nortazo.mango/files/books/a.epub" it is "/data/data/com.nortazo.mango".
     * Empty when the path does not contain this app's package directory.
     */
    public static Optional<String> extractInternalStorageDataDirFromPath(Context context, String path) {
        if (path == null) {
            return Optional.empty();
        }
        Matcher matcher = Pattern.compile("^(.*?/" + Pattern.quote(context.getPackageName()) + ")(/|$)").matcher(path);
        return matcher.find() ? Optional.of(matcher.group(1)) : Optional.empty();
    }

    /**
     * False on devices the system flags as low-RAM and while the system reports low memory.
     */
    public static boolean hasEnoughRam(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            return !activityManager.isLowRamDevice() && !memoryInfo.lowMemory;
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            return false;
        }
    }

    public static boolean isDevelopmentSettingsEnabled(Context context) {
        try {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * True in the app's own process, false in helper processes (such as a reader or ads process),
     * whose names add ":suffix" to the package name.
     */
    public static boolean isMainProcess(Context context) {
        String processName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        } else {
            try {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
                    if (info.pid == Process.myPid()) {
                        processName = info.processName;
                        break;
                    }
                }
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        }
        return processName == null || processName.equals(context.getPackageName());
    }

    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
