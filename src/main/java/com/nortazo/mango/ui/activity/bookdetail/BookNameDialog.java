/*
 * Shows a book's name in a centered, full-width dialog with a transparent background and no title,
 * and adds a non-blank alternative name on a second line in parentheses. onCreateDialog shapes the
 * window, and onCreateView inflates the layout and fills the title through init.
 */
package com.nortazo.mango.ui.activity.bookdetail;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.nortazo.mango.BaseDialogFragment;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;

import org.apache.commons.lang3.StringUtils;

public class BookNameDialog extends BaseDialogFragment {
  private Activity activity;
  private View root;
  private Book book;
  private TextView txtTitle;

  /**
   * The book must be given here. The no-arg form leaves it null, so init throws on book.getName();
   * that is caught and logged, and the title keeps its layout text.
   */
  public BookNameDialog(Activity context, Book book) {
    this.activity = context;
    this.book = book;
  }

  public BookNameDialog() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    root = inflater.inflate(R.layout.dialog_book_name, container, false);
    init(root);
    return root;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // request a window without the title
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    // full width, centered, transparent background
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    dialog.getWindow().setGravity(Gravity.CENTER);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    return dialog;
  }

  private void init(View view) {
    try {
      txtTitle = view.findViewById(R.id.txtTitle);
      // For example, name "A" with alt name "B" gives "A\n(B)", and a blank alt name gives just
      // "A". A null name gives an empty title even when an alt name exists.
      if (book.getName() != null) {
        txtTitle.setText(new StringBuilder()
                .append(book.getName())
                .append(StringUtils.isNotBlank(book.getAltName()) ? "\n(" + book.getAltName() + ")" : "")
                .toString());
      } else {
        txtTitle.setText("");
      }
    } catch (Exception e) {
      Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
    }
  }
}
