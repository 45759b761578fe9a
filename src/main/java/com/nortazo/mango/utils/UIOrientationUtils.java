/*
 * Records whether the orientation has changed since the first check: each checkAndSet compares the
 * current configuration orientation with the stored one, and nothing here resets rotating once it
 * is set.
 */
package com.nortazo.mango.utils;

import android.content.Context;
import android.util.Log;

public final class UIOrientationUtils {
    private static boolean rotating = false;
    private static int prevOrientation;

    public static void checkAndSet(Context context) {
        try {
            if (context == null) {
                return;
            }
            int currOrientation = context.getResources().getConfiguration().orientation;
            // A stored 0 means no orientation has been recorded yet, so the first call only
            // records.
            if (prevOrientation != 0 && prevOrientation != currOrientation) {
                rotating = true;
            }
            prevOrientation = currOrientation;
        } catch (Exception exception) {
            Log.w("MANGO", "Unexpected error: " + exception.getMessage(), exception);
        }
    }

    public static boolean isRotating() {
        return rotating;
    }
}
