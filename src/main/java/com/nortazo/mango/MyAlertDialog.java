/*
 * Wraps the platform AlertDialog so that, once its window exists, the window's decor view is
 * passed to UIContrastUtils along with the high-contrast flag from ThemeService. The constructors
 * only forward to the platform ones.
 */
package com.nortazo.mango;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.nortazo.mango.service.ThemeService;
import com.nortazo.mango.utils.UIContrastUtils;

public class MyAlertDialog extends AlertDialog {
    public MyAlertDialog(Context context) {
        super(context);
    }

    public MyAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public MyAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Contrast is applied after super.onCreate so the window and its decor view are already
        // set up. Any exception is logged, and the dialog still shows without the contrast change.
        try {
            Window w = getWindow();
            if (w != null) {
                // update high contrast mode
                View rootView = w.getDecorView();
                UIContrastUtils.adjustContrast(rootView, (ThemeService.getInstance().getHighContrastMode()));
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
