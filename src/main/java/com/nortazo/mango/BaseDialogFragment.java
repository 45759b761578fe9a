package com.nortazo.mango;

import android.app.Dialog;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.nortazo.mango.service.ThemeService;
import com.nortazo.mango.utils.UIContrastUtils;

/**
 * Base of the app's DialogFragments. Like MyAlertDialog, it applies the current high contrast
 * setting to the dialog window. This is done in onStart, once the dialog has its content, so
 * subclasses can still request window features in onCreateDialog.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        try {
            Dialog dialog = getDialog();
            if (dialog != null && dialog.getWindow() != null) {
                UIContrastUtils.adjustContrast(dialog.getWindow(), ThemeService.getInstance().getHighContrastMode());
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
