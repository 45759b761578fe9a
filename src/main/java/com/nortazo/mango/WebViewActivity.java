/*
 * Loads the page from the "url" extra into a WebView with JavaScript and DOM storage enabled. A
 * progress bar follows each page load, and the header shows the address until the page's own title
 * arrives. Setup errors are only logged, so the screen still opens.
 */
package com.nortazo.mango;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortazo.mango.utils.AlphaAnimationUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the web page given in the "url" extra (privacy policy, terms of use). Links open inside
 * the same view; back goes back in the page history before closing the screen.
 */
public class WebViewActivity extends NoInternetBarActivity {
    private Activity activity;
    private LinearLayout layoutClose;
    private TextView txtTitle;
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Stays null when the extra is missing; then nothing is loaded and the spinner is hidden.
     */
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_web_view);
        activity = this;

        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("url")) {
            url = b.getString("url");
        }

        init(activity);
    }

    private void init(Activity activity) {
        // Any failure while wiring the views is logged and leaves the screen as far as it got, so
        // webView may still be null afterwards.
        try {
            layoutClose = activity.findViewById(R.id.layoutClose);
            txtTitle = activity.findViewById(R.id.txtTitle);
            progressBar = activity.findViewById(R.id.progressBar);
            webView = activity.findViewById(R.id.webView);

            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    finish();
                }
            });

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Fires for every navigation inside the view, not only the first load, so the
                    // spinner reappears on each link.
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progressBar.setVisibility(View.GONE);
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // Blank titles are ignored, so the address stays in the header for pages
                    // without one.
                    if (StringUtils.isNotBlank(title)) {
                        txtTitle.setText(title);
                    }
                }
            });

            // Until the page reports its title, the address itself is shown.
            if (StringUtils.isNotBlank(url)) {
                txtTitle.setText(url);
                webView.loadUrl(url);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onBackPressed() {
        // webView can be null if init failed before assigning it. Without history, back closes the
        // screen as usual.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Destroys the WebView before the activity is torn down, to release its resources; skipped
        // when init never assigned it.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
