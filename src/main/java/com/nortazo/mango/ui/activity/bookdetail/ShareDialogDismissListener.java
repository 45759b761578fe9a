package com.nortazo.mango.ui.activity.bookdetail;

/**
 * Implemented by the activity that shows ShareBottomDialog; called when the dialog closes.
 */
public interface ShareDialogDismissListener {
    void onShareDialogDissmiss();
}
