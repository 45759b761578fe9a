/*
 * Builds the sheet in onCreateView and leaves all follow-up to onDismiss: neither button does more
 * than dismiss, so no share is started from inside the sheet itself.
 */
package com.nortazo.mango.ui.activity.bookdetail;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nortazo.mango.BaseBottomSheetDialogFragment;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.utils.AlphaAnimationUtils;

/**
 * Share sheet of an English-learning book: shows the book and a note about sharing it. However
 * the sheet is closed, the activity (ShareDialogDismissListener) then runs the plain-text share.
 */
public class ShareBottomDialog extends BaseBottomSheetDialogFragment {

    private Activity activity;
    private Book book;

    public ShareBottomDialog() {
        super();
    }

    public ShareBottomDialog(Activity activity, Book book) {
        super();
        this.activity = activity;
        this.book = book;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_share_book, container, false);
        try {
            TextView txtTitle = root.findViewById(R.id.txtTitle);
            // A null book, as after re-creation through the no-argument constructor, or a null
            // name gives an empty title.
            txtTitle.setText(book != null && book.getName() != null ? book.getName() : "");
            // One listener serves both close and share, so the two buttons behave the same here
            // and onDismiss is the single place that reacts.
            View.OnClickListener dismissListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    dismiss();
                }
            };
            ((LinearLayout) root.findViewById(R.id.layoutClose)).setOnClickListener(dismissListener);
            ((LinearLayout) root.findViewById(R.id.layoutShare)).setOnClickListener(dismissListener);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            // instanceof is false for a null activity, so a re-created sheet closes without
            // calling back.
            if (activity instanceof ShareDialogDismissListener) {
                ((ShareDialogDismissListener) activity).onShareDialogDissmiss();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
