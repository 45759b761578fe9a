package com.nortazo.mango.ui.activity.bookdetail;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

/**
 * Keeps at most one book quick view on screen: showing a new one closes the previous one.
 * Callers may be on any thread; the dialog work is posted to the main thread.
 */
public class BookQuickViewBottomDialogService {

    private static final BookQuickViewBottomDialogService INSTANCE = new BookQuickViewBottomDialogService();

    private BookQuickViewBottomDialog currentDialog;

    public static BookQuickViewBottomDialogService getInstance() {
        return INSTANCE;
    }

    public void show(Context context, BookQuickViewBottomDialog dialog) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                doDismiss();
                currentDialog = dialog;
                dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "bookQuickViewBottomDialog");
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        });
    }

    public void dismiss() {
        new Handler(Looper.getMainLooper()).post(this::doDismiss);
    }

    private void doDismiss() {
        try {
            if (currentDialog != null && currentDialog.isAdded()) {
                currentDialog.dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        } finally {
            currentDialog = null;
        }
    }
}
