// Stand-in for the Readium reader screen: no renderer here, so it shows the book's title and the current chapter's href.
package org.readium.r2.testapp.reader;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.greenrobot.eventbus.EventBus;
import org.readium.r2.testapp.domain.OnCreateQuoteR23Event;

public class ReaderActivity extends FragmentActivity {
    public static final String EXTRA_BOOK_ID = "bookId";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_HREF = "href";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra(EXTRA_TITLE));
        TextView href = new TextView(this);
        href.setText(getIntent().getStringExtra(EXTRA_HREF));
        layout.addView(title);
        layout.addView(href);
        setContentView(layout);
    }

    /** The reader's quote action on a text selection: posts the selected text with its locator JSON. */
    public void quote(String selectedText, String locator) {
        EventBus.getDefault().post(new OnCreateQuoteR23Event(this, selectedText, locator));
    }
}
