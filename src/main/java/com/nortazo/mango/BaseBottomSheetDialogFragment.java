package com.nortazo.mango;

import android.app.Dialog;
import android.util.Log;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.nortazo.mango.service.ThemeService;
import com.nortazo.mango.utils.UIContrastUtils;

/**
 * Base of the app's bottom sheets. Like BaseDialogFragment, it applies the current high contrast
 * setting to the sheet's window once the sheet is shown.
 */
public abstract class BaseBottomSheetDialogFragment extends BottomSheetDialogFragment {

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
