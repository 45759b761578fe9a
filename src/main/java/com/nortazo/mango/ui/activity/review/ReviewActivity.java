/*
 * Shows one review fetched by id. onCreate reads the reviewId extra, shows a spinner and asks
 * OpenReviewService for the review. The Handler callback hides the spinner and then either fills
 * the page through showReview or shows the no-data text. showReview sets the title, the author
 * name (tappable to open the author's public profile), the relative time and the HTML body in a
 * WebView. It shows the open-book row only when the review has a book id.
 */
package com.nortazo.mango.ui.activity.review;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortazo.mango.Const;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Review;
import com.nortazo.mango.service.OpenBookService;
import com.nortazo.mango.service.OpenReviewService;
import com.nortazo.mango.ui.userdetailpublic.PublicUserDetailHelper;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Read-only page of one review (extra reviewId): title, author, time and the rich-text body, with
 * a link to the reviewed book.
 */
public class ReviewActivity extends NoInternetBarActivity {

    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_review);
        activity = this;

        FloatingActionButton btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> {
            AlphaAnimationUtils.start(v);
            finish();
        });
        doOnChangeHomeCover();

        Bundle bundle = getIntent().getExtras();
        // A missing extras bundle gives a null id, which is passed to the service unchanged.
        String reviewId = bundle != null ? bundle.getString("reviewId") : null;
        ProgressBar progressSearchResult = findViewById(R.id.progressSearchResult);
        progressSearchResult.setVisibility(View.VISIBLE);
        OpenReviewService.getInstance().getReview(activity, reviewId, new Handler(msg -> {
            progressSearchResult.setVisibility(View.GONE);
            // A success code that carries no object is treated the same as a failure.
            if (msg.what == Const.WHEN_DONE_SUCCESS && msg.obj != null) {
                showReview((Review) msg.obj);
            } else {
                findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
            }
            // Returning false lets the Handler's own handleMessage run as well, as
            // Handler.Callback defines.
            return false;
        }));
    }

    private void showReview(Review review) {
        try {
            ((TextView) findViewById(R.id.txtTitle)).setText(review.getName() != null ? review.getName() : "");
            TextView txtUserName = findViewById(R.id.txtUserName);
            if (review.getUser() != null) {
                txtUserName.setText(review.getUser().getName());
                // The listener is attached only when the review has a user. A review without one
                // leaves the name view as laid out and not clickable.
                txtUserName.setOnClickListener(v -> PublicUserDetailHelper.openUserDetail(activity, review.getUser()));
            }
            ((TextView) findViewById(R.id.txtTime)).setText(review.getTime() > 0 ? DateUtils.getRelativeTimeSpanString(review.getTime()) : "");
            WebView webView = findViewById(R.id.webViewContent);
            // With a null base URL the stored HTML renders as given. Null content loads an empty
            // page.
            webView.loadDataWithBaseURL(null, review.getContent() != null ? review.getContent() : "", "text/html", "UTF-8", null);

            LinearLayout layoutOpenBook = findViewById(R.id.layoutOpenBook);
            // The click listener below is still set when the row is hidden, but a GONE view
            // receives no taps.
            layoutOpenBook.setVisibility(review.getBookId() != null ? View.VISIBLE : View.GONE);
            layoutOpenBook.setOnClickListener(v -> {
                AlphaAnimationUtils.start(v);
                OpenBookService.getInstance().openBook(activity, review.getBookId());
            });
        } catch (Exception e) {
            // A failure while filling views is logged, and the parts of the page already set stay
            // as they are.
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
