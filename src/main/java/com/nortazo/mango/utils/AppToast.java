package com.nortazo.mango.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.nortazo.mango.MyApplication;
import com.rejowan.cutetoast.CuteToast;

/**
 * Shows a CuteToast. The Activity argument may be null (MainActivity.mainActivityInstance before
 * the main screen exists); the application context is used then. Calls from worker threads are
 * moved to the main thread.
 */
public final class AppToast {

    /**
     * msgId is the name of a string resource, shown in the current app language.
     */
    public static void showDialog(Context context, String msgId, int type) {
        showDialog(context, msgId, type, Toast.LENGTH_SHORT);
    }

    public static void showDialog(Context context, String msgId, int type, int length) {
        Context target = context != null ? context : MyApplication.getAppContext();
        show(target, new LangUtils(target).getStringResourceByName(msgId), type, length);
    }

    /**
     * msg is shown as given.
     */
    public static void showDialogByMsg(Context context, String msg, int type, int length) {
        show(context != null ? context : MyApplication.getAppContext(), msg, type, length);
    }

    private static void show(Context context, String text, int type, int length) {
        Runnable runnable = () -> {
            try {
                CuteToast.ct(context, text, length, type, true).show();
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
