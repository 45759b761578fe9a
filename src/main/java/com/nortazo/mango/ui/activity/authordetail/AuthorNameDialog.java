/*
 * Shows an Author's full name in a dialog without a title bar, with a transparent background, full
 * width and centered. AuthorDetailActivity opens it when the title is truncated, passing the
 * Author through the two-argument constructor; with the no-argument constructor author stays null
 * and the text is empty. onCreateDialog sets up the window, and onCreateView inflates the layout
 * and fills in the name.
 */
package com.nortazo.mango.ui.activity.authordetail;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.nortazo.mango.BaseDialogFragment;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Author;

public class AuthorNameDialog extends BaseDialogFragment {
    private Activity activity;
    private View root;

    private TextView txtTitle;

    private Author author;

    /**
     * Used when the framework recreates the fragment; activity and author are then null.
     */
    public AuthorNameDialog() {
    }

    public AuthorNameDialog(Activity activity, Author author) {
        this.activity = activity;
        this.author = author;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_book_name, container, false);
        this.root = view;

        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The no-title feature is requested before the window gets content from the view returned
        // by onCreateView; requesting it after content is added throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    private void init(View view) {
        txtTitle = (TextView) view.findViewById(R.id.txtTitle);

        // A missing author or a null name shows empty text.
        if (author != null && author.getName() != null) {
            txtTitle.setText(author.getName());
        } else {
            txtTitle.setText("");
        }
    }
}
