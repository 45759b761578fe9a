/*
 * Keeps the one wait dialog in a static field. showDialog posts to the UI thread, closes any
 * dialog still open, then builds and shows a new one; dismiss closes it and clears the field.
 */
package com.nortazo.mango.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;

/**
 * The "please wait" dialog shown while a full-screen ad loads. At most one is open; the
 * OnShowRewardAdsDoneEvent handlers close it with dismiss.
 */
public final class RewardAdsProgressDialogUtils {

    /**
     * dismiss sets this back to null even when closing the dialog throws.
     */
    private static AlertDialog progressDialog;

    public static void showDialog(Activity activity) {
        try {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // The finishing check runs before this post, so errors from an activity that finished
            // in between land in the inner catch.
            activity.runOnUiThread(() -> {
                try {
                    dismiss();
                    progressDialog = new MySpotsDialog(activity, R.style.CustomWaiting);
                    // With cancelable off, the back key cannot close it; only dismiss does.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static void dismiss() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        } finally {
            progressDialog = null;
        }
    }
}
