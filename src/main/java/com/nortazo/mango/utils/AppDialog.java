package com.nortazo.mango.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.nortazo.mango.MyAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Message dialogs: the text of a string resource (looked up by name in the current app language)
 * and a close button, drawn by MyAlertDialog so they follow the high contrast setting. Open
 * dialogs are tracked so a closing screen can drop them with dismissAll.
 */
public final class AppDialog {

    private static final List<AlertDialog> OPEN_DIALOGS = new CopyOnWriteArrayList<>();

    public static void showDialog(Activity activity, String msgId) {
        showDialog(activity, msgId, true, null);
    }

    public static void showDialog(Activity activity, String msgId, DialogInterface.OnDismissListener onDismissListener) {
        showDialog(activity, msgId, true, onDismissListener);
    }

    /**
     * A non-cancelable dialog ignores the back key and taps outside; only its button closes it.
     * Nothing is shown for a missing or finishing activity.
     */
    public static void showDialog(Activity activity, String msgId, boolean cancelable, DialogInterface.OnDismissListener onDismissListener) {
        try {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            activity.runOnUiThread(() -> {
                try {
                    LangUtils langUtils = new LangUtils(activity);
                    MyAlertDialog dialog = new MyAlertDialog(activity);
                    dialog.setMessage(langUtils.getStringResourceByName(msgId));
                    dialog.setCancelable(cancelable);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, langUtils.getStringResourceByName("lbl_close"),
                            (d, which) -> d.dismiss());
                    dialog.setOnDismissListener(d -> {
                        OPEN_DIALOGS.remove(dialog);
                        if (onDismissListener != null) {
                            onDismissListener.onDismiss(d);
                        }
                    });
                    OPEN_DIALOGS.add(dialog);
                    dialog.show();
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Each dismissal also runs the dialog's own dismiss listener.
     */
    public static void dismissAll() {
        for (AlertDialog dialog : OPEN_DIALOGS) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
            OPEN_DIALOGS.remove(dialog);
        }
    }
}
