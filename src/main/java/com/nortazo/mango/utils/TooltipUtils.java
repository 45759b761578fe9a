/*
 * Shows a cancelable tooltip anchored to a view that dismisses on click, with background and text
 * colors taken from color resource ids. The short overload passes nulls to get the default colors,
 * and any failure is logged and swallowed.
 */
package com.nortazo.mango.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.tooltip.Tooltip;

public final class TooltipUtils {

    public static void show(Context context, View view, String text) {
        show(context, view, text, null, null);
    }

    public static void show(Context context, View view, String text, Integer backgroundColorRid, Integer textColorRid) {
        try {
            // A null id picks colorSearchTooltip for the background and colorTextPrimaryLight for
            // the text.
            int backgroundColorRidFinal = backgroundColorRid != null ? backgroundColorRid : R.color.colorSearchTooltip;
            int textColorRidFinal = textColorRid != null ? textColorRid : R.color.colorTextPrimaryLight;
            // A null context falls back to the application context so the color lookup can still
            // run.
            if (context == null) {
                context = MyApplication.getAppContext();
            }
            int backgroundColor = context.getResources().getColor(backgroundColorRidFinal, null);
            int textColor = context.getResources().getColor(textColorRidFinal, null);

            new Tooltip.Builder(view)
                .setText(text)
                .setTextColor(textColor)
                .setBackgroundColor(backgroundColor)
                .setCornerRadius(16f)
                .setPadding(14f)
                .setLineSpacing(1f, 1.15f)
                .setCancelable(true)
                .setDismissOnClick(true)
                .show();
        } catch (Exception exception) {
            Log.w("MANGO", "Unexpected error: " + exception.getMessage(), exception);
        }
    }
}
