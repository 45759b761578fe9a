/*
 * Fills the search box's suggestion dropdown. The cursor supplies only the number of rows and each
 * row's position, while the text comes from the parallel suggestions list. The constructor
 * installs the SearchView's suggestion listener, so creating a new adapter replaces any listener
 * set earlier.
 */
package com.nortazo.mango.ui.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.nortazo.mango.R;
import com.nortazo.mango.model.KeywordSuggestion;

import java.util.List;

/**
 * Auto-complete rows of the search box. Row i of the cursor is suggestion i of the list; a row shows
 * the suggestion's visible text (raw text when there is none), and picking it submits the raw
 * text, the value the cursor's "term" column holds.
 */
public class SuggestAdapter extends CursorAdapter {

    private List<KeywordSuggestion> suggestions;
    private SearchView searchView;

    public SuggestAdapter(Activity activity, MatrixCursor cursor, List<KeywordSuggestion> suggestions, SearchView searchView) {
        super(activity, cursor, 0);
        this.suggestions = suggestions;
        this.searchView = searchView;

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // false leaves the SearchView's default handling of keyboard focus on a suggestion
                // in place.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // setQuery with submit true fills the box and runs the search at once. Returning
                // true tells the SearchView the click is handled, so it applies no query of its
                // own.
                try {
                    SuggestAdapter.this.searchView.setQuery(SuggestAdapter.this.suggestions.get(position).getRawText(), true);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
                return true;
            }
        });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.suggest_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            // The cursor position indexes the list, so the list must be at least as long as the
            // cursor. Otherwise the exception is logged and the row keeps its old text.
            KeywordSuggestion suggestion = suggestions.get(cursor.getPosition());
            TextView txtSuggestion = view.findViewById(R.id.txtSuggestion);
            txtSuggestion.setText(suggestion.getVisibleText() != null ? suggestion.getVisibleText() : suggestion.getRawText());
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
