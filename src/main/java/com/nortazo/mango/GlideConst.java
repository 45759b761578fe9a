/*
 * Picks Glide request settings from a memory level that is fixed once, when the class loads. The
 * static block works out free heap headroom in megabytes and sets lowMemoryLvl to 0, 1 or 2 as the
 * headroom shrinks, or from the low-RAM and old-OS checks, and leaves it at -1 for full quality.
 * Every public method reads that level or isOldOS.
 */
package com.nortazo.mango;

import android.os.Build;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.nortazo.mango.utils.RamUtils;

public final class GlideConst {
    private static final int HIGHEST_MAX_WIDTH = 522;
    private static final int HIGHEST_MAX_HEIGHT = 738;

    private static final long LOW_MEMORY_HEAP_SIZE_LV0 = 32;
    private static final long LOW_MEMORY_HEAP_SIZE_LV1 = LOW_MEMORY_HEAP_SIZE_LV0 * 2;
    private static final long LOW_MEMORY_HEAP_SIZE_LV2 = LOW_MEMORY_HEAP_SIZE_LV1 * 2;
    /**
     * -1 means no low-memory mode; any other value indexes MAX_WIDTH and MAX_HEIGHT. Only the
     * static block sets it, so later memory changes do not move it.
     */
    private static int lowMemoryLvl = -1;

    private static final int[] MAX_WIDTH = new int[]{200, 261, 384};
    private static final int[] MAX_HEIGHT = new int[]{282, 369, 542};

    static {
        Runtime runtime = Runtime.getRuntime();
        long usage = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        // reserve is the heap limit minus the heap in use, in MB. For example, a 192 MB limit with
        // 80 MB used gives 112, which is above 64 and at most 128, so the level is 2 and images
        // are capped at 384 by 542.
        long reserve = (runtime.maxMemory() / (1024 * 1024)) - usage;
        //低於上述三種模式屬於低記憶體使用設備自動調上
        if (reserve <= LOW_MEMORY_HEAP_SIZE_LV0) {
            lowMemoryLvl = 0;
        } else if (reserve <= LOW_MEMORY_HEAP_SIZE_LV1) {
            lowMemoryLvl = 1;
        } else if (reserve <= LOW_MEMORY_HEAP_SIZE_LV2) {
            lowMemoryLvl = 2;
        } else if (RamUtils.isLowRam()) {
            lowMemoryLvl = 1;
        } else if (isOldOS()) {
            lowMemoryLvl = 2;
        }
    }

    //低於上述三種模式屬於低記憶體使用設備自動調上
    public static boolean isLowMemoryMode(){
        return lowMemoryLvl != -1;
    }

    public static int getMaxWidth(){
        return lowMemoryLvl != -1 ? MAX_WIDTH[lowMemoryLvl] : HIGHEST_MAX_WIDTH;
    }
    public static int getMaxHeight(){
        return lowMemoryLvl != -1 ? MAX_HEIGHT[lowMemoryLvl] : HIGHEST_MAX_HEIGHT;
    }

    public static DecodeFormat getDecodeFormat() {
        // RGB_565 in low-memory mode or on an old OS, ARGB_8888 otherwise.
        return lowMemoryLvl != -1 || isOldOS() ? DecodeFormat.PREFER_RGB_565 : DecodeFormat.PREFER_ARGB_8888;
    }

    public static boolean isOldOS(){
        return android.os.Build.VERSION.SDK_INT <= 28;
    }

    public static RequestOptions defaultRequestOptions() {
        // Low-memory mode or an old OS also drops animation and the memory cache; both branches
        // scale by 0.6 and override to the level's size.
        return lowMemoryLvl != -1 || isOldOS() ?
                new RequestOptions().dontAnimate().skipMemoryCache(true)
                        .sizeMultiplier(0.6f).format(GlideConst.getDecodeFormat())
                        .override(GlideConst.getMaxWidth(), GlideConst.getMaxHeight()) :
                new RequestOptions()
                        .sizeMultiplier(0.6f).format(GlideConst.getDecodeFormat())
                        .override(GlideConst.getMaxWidth(), GlideConst.getMaxHeight());
    }

    public static RequestOptions avatarRequestOptions() {
        // Same as the default options but always overrides to the highest size, whatever the
        // level.
        return lowMemoryLvl != -1 || isOldOS() ?
                new RequestOptions().dontAnimate().skipMemoryCache(true)
                        .sizeMultiplier(0.6f).format(GlideConst.getDecodeFormat())
                        .override(HIGHEST_MAX_WIDTH, HIGHEST_MAX_HEIGHT) :
                new RequestOptions()
                        .sizeMultiplier(0.6f).format(GlideConst.getDecodeFormat())
                        .override(HIGHEST_MAX_WIDTH, HIGHEST_MAX_HEIGHT);
    }

    public static DiskCacheStrategy defaultDiskCacheStrategy() {
        // In low-memory mode or on an old OS, only the decoded resource is cached on disk;
        // otherwise Glide's automatic strategy is used.
        return lowMemoryLvl != -1 || isOldOS() ? DiskCacheStrategy.RESOURCE : DiskCacheStrategy.AUTOMATIC;
    }
}
