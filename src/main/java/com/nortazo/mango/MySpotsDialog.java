/*
 * Extends the SpotsDialog progress dialog with the same high-contrast step as MyAlertDialog. After
 * the library builds its content in onCreate, the window's decor view is handed to UIContrastUtils
 * with the ThemeService high-contrast flag. The constructors only forward to the library ones.
 */
package com.nortazo.mango;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.nortazo.mango.service.ThemeService;
import com.nortazo.mango.utils.UIContrastUtils;

import dmax.dialog.SpotsDialog;

public class MySpotsDialog extends SpotsDialog {

    protected MySpotsDialog(Context context) {
        super(context);
    }

    public MySpotsDialog(Context context, CharSequence message) {
        super(context, message);
    }

    public MySpotsDialog(Context context, int theme) {
        super(context, theme);
    }

    public MySpotsDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the library's content is in place before contrast is
        // adjusted. Failures are logged, not rethrown, so the dialog still opens.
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
