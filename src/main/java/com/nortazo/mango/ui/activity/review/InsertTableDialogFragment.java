/*
 * Shows a dialog for a table's row and column counts. Done parses both fields with parseCount and
 * passes them to the listener set by setOnInsertClickListener, but only when both are positive.
 * Anything that cannot be parsed counts as 0, so a bad or empty field makes Done just close the
 * dialog.
 */
package com.nortazo.mango.ui.activity.review;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.nortazo.mango.R;

/**
 * Asks for the number of rows and columns of a table to insert in the review editor.
 */
public class InsertTableDialogFragment extends DialogFragment {

    public interface OnInsertClickListener {
        void onInsertClick(int rows, int cols);
    }

    private OnInsertClickListener onInsertClickListener;

    public static InsertTableDialogFragment newInstance() {
        return new InsertTableDialogFragment();
    }

    public void setOnInsertClickListener(OnInsertClickListener onInsertClickListener) {
        this.onInsertClickListener = onInsertClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_insert_table, null);
        EditText editRows = view.findViewById(R.id.editRows);
        EditText editCols = view.findViewById(R.id.editCols);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.lbl_insert_table)
                .setView(view)
                .setPositiveButton(R.string.lbl_done, (dialog, which) -> {
                    // For example, rows "3" and cols " 4 " give onInsertClick(3, 4). Cols ""
                    // parses to 0, and the listener is not called.
                    int rows = parseCount(editRows.getText().toString());
                    int cols = parseCount(editCols.getText().toString());
                    if (onInsertClickListener != null && rows > 0 && cols > 0) {
                        onInsertClickListener.onInsertClick(rows, cols);
                    }
                })
                .setNegativeButton(R.string.lbl_close, null)
                .create();
    }

    /**
     * Returns the trimmed text as an int, or 0 when the text is empty, is not a number or is
     * beyond int range. Negative values pass through here and are rejected by the caller's > 0
     * check.
     */
    private int parseCount(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
