/*
 * Shows a dialog with two text fields for a link's text and URL, and hands both to the listener
 * set through setOnInsertClickListener when Done is tapped. The listener is read only inside the
 * Done callback, so it must be set before the user taps Done. A missing listener or a blank URL
 * makes Done just close the dialog.
 */
package com.nortazo.mango.ui.activity.review;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.nortazo.mango.R;

import org.apache.commons.lang3.StringUtils;

/**
 * Asks for the text and address of a link to insert in the review editor.
 */
public class InsertLinkDialogFragment extends DialogFragment {

    /**
     * Receives the trimmed link text and URL. The text falls back to the URL when its field is
     * blank.
     */
    public interface OnInsertClickListener {
        void onInsertClick(String linkText, String linkURL);
    }

    private OnInsertClickListener onInsertClickListener;

    public static InsertLinkDialogFragment newInstance() {
        return new InsertLinkDialogFragment();
    }

    public void setOnInsertClickListener(OnInsertClickListener onInsertClickListener) {
        this.onInsertClickListener = onInsertClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is inflated without a parent because the AlertDialog hosts it through setView.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_insert_link, null);
        EditText editLinkText = view.findViewById(R.id.editLinkText);
        EditText editLinkUrl = view.findViewById(R.id.editLinkUrl);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.lbl_insert_link)
                .setView(view)
                .setPositiveButton(R.string.lbl_done, (dialog, which) -> {
                    // Both values are trimmed, so a URL of only spaces counts as blank. For
                    // example, text "  " with URL " a.html " gives onInsertClick("a.html",
                    // "a.html").
                    String url = editLinkUrl.getText().toString().trim();
                    String text = editLinkText.getText().toString().trim();
                    if (onInsertClickListener != null && StringUtils.isNotBlank(url)) {
                        onInsertClickListener.onInsertClick(StringUtils.isNotBlank(text) ? text : url, url);
                    }
                })
                .setNegativeButton(R.string.lbl_close, null)
                .create();
    }
}
