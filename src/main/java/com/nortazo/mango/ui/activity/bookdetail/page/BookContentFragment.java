/*
 * Shows a book's description as compact HTML, or a no-data label when there is none. The book
 * comes from the constructor or, after re-creation, from the bundle written in
 * onSaveInstanceState. Subclasses can override getDescription to change the text shown.
 */
package com.nortazo.mango.ui.activity.bookdetail.page;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.event.OnBookContentShowMenuEvent;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.ViewStateUtils;

import java.util.Optional;

/**
 * Tab with the book's description. A long press asks the detail screen for its copy/translate
 * menu (OnBookContentShowMenuEvent).
 */
public class BookContentFragment extends Fragment {

    /**
     * Null after the no-argument constructor until a saved copy is restored.
     */
    private Book book;

    public BookContentFragment() {
    }

    public BookContentFragment(Book book) {
        this.book = book;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_book_content, container, false);
        // When the bundle holds a book, it replaces the one passed to the constructor.
        Optional<Book> bookOptional = ViewStateUtils.restoreBook(savedInstanceState);
        if (bookOptional.isPresent()) {
            book = bookOptional.get();
        }
        try {
            TextView txtContent = root.findViewById(R.id.txtContent);
            TextView txtNoData = root.findViewById(R.id.txtNoData);
            String description = getDescription();
            // Null, empty and whitespace-only descriptions all show the no-data label and hide the
            // content view.
            if (description == null || description.trim().isEmpty()) {
                txtNoData.setVisibility(View.VISIBLE);
                txtContent.setVisibility(View.GONE);
            } else {
                // Compact mode separates block elements with single line breaks.
                txtContent.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT));
                txtContent.setOnLongClickListener(v -> {
                    EventBusUtils.post(new OnBookContentShowMenuEvent());
                    // Returning true consumes the long press so no other handler sees it.
                    return true;
                });
            }
        } catch (Exception e) {
            // A failure is only logged, and the inflated view is still returned.
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        return root;
    }

    /** The text this tab shows, as HTML. */
    protected String getDescription() {
        return book != null ? book.getDescription() : null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written here so the restore step in onCreateView can find the book.
        ViewStateUtils.saveBook(outState, book);
    }
}
