package com.nortazo.mango.utils;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.Window;

/**
 * High contrast mode: the whole view tree is drawn through a layer whose paint stretches every
 * colour channel away from mid grey, so dark colours get darker and light ones lighter.
 */
public final class UIContrastUtils {

    /**
     * Channel scale. With 1.4, a channel value v becomes 1.4 * v - 51, clamped to 0..255: 64
     * becomes 39 and 192 becomes 218.
     */
    private static final float CONTRAST_SCALE = 1.4f;

    /**
     * The decor view holds the whole window, so views added later are covered too.
     */
    public static void adjustContrast(Window window, boolean highContrast) {
        if (window == null) {
            return;
        }
        adjustContrast(window.getDecorView(), highContrast);
    }

    public static void adjustContrast(View root, boolean highContrast) {
        try {
            if (root == null) {
                return;
            }
            if (highContrast) {
                Paint paint = new Paint();
                paint.setColorFilter(new ColorMatrixColorFilter(contrastMatrix()));
                root.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
            } else if (root.getLayerType() != View.LAYER_TYPE_NONE) {
                root.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private static ColorMatrix contrastMatrix() {
        float translate = (1f - CONTRAST_SCALE) * 128f;
        return new ColorMatrix(new float[]{
                CONTRAST_SCALE, 0, 0, 0, translate,
                0, CONTRAST_SCALE, 0, 0, translate,
                0, 0, CONTRAST_SCALE, 0, translate,
                0, 0, 0, 1, 0});
    }
}
