package com.nortazo.mango.flutter;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * The Flutter module ships native libraries for 64-bit ARM, 32-bit ARM and x86_64 only.
 */
public class FlutterUtils {

    private static final List<String> FLUTTER_ABIS = Arrays.asList("arm64-v8a", "armeabi-v7a", "x86_64");

    /**
     * True when the device runs one of the ABIs the Flutter engine is built for.
     */
    public static boolean isAbiSupported() {
        for (String abi : Build.SUPPORTED_ABIS) {
            if (FLUTTER_ABIS.contains(abi)) {
                return true;
            }
        }
        return false;
    }
}
