package com.nortazo.mango.utils;

import android.content.Context;

import com.nortazo.mango.R;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Native ad unit ids (string resources); each load picks one at random.
 */
public final class NativeAdsUtils {

    public static final List<Integer> adsIds = Arrays.asList(R.string.mango_native, R.string.mango_native2);
    private static final Random random = new Random();

    public static String randomAdsId(Context context) {
        return context.getResources().getString(adsIds.get(random.nextInt(adsIds.size())));
    }
}
