package com.nortazo.mango.ui.activity.bookdetail;

/**
 * Implemented by the activity that shows DownloadItemBottomDialog; called when the dialog closes.
 */
public interface DownloadItemDialogDismissListener {
    void onDownloadItemDialogDissmiss();
}
