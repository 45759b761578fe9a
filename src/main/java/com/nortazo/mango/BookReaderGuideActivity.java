/*
 * Shows a help text that is looked up by resource name, rendered from HTML, and closed with a
 * button that finishes the activity.
 */
package com.nortazo.mango;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.LangUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Help screen on how to use the reader, opened from the guide button of the book detail screen.
 */
public class BookReaderGuideActivity extends NoInternetBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_book_reader_guide);
        try {
            FloatingActionButton btnClose = findViewById(R.id.btnClose);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    finish();
                }
            });
            TextView txtGuideContent = findViewById(R.id.txtGuideContent);
            String content = new LangUtils(this).getStringResourceByName("title_book_reader_guide_content");
            // The text is parsed as HTML in compact mode, which separates block elements with
            // single line breaks.
            txtGuideContent.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
        } catch (Exception e) {
            // Setup errors are only logged; the screen stays open, and doOnChangeHomeCover still
            // runs.
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        doOnChangeHomeCover();
    }
}
