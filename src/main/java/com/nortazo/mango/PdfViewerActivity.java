/*
 * Shows a PDF file whose path arrives in the intent extra filePath. onCreate hides the action bar,
 * sets the layout, keeps the path in the static filePath and loads that file into the layout's
 * PDFView. Because pdfView is static, onDestroy clears it only when it still belongs to this
 * instance, so a newer instance's view is kept.
 */
package com.nortazo.mango;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

public class PdfViewerActivity extends NoInternetBarActivity {
    private Activity activity;
    private static PDFView pdfView;
    private View root;
    public static String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_pdf_viewer);
        activity = this;
        filePath = (String)getIntent().getExtras().get("filePath");
        init(PdfViewerActivity.this, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        pdfView = activity.findViewById(R.id.pdfView);
        showResult();
    }

    private void showResult() {
        try{
            //load
            pdfView.fromFile(new File(filePath)).load();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Compares the view's context with this activity so that only the instance that set the
        // field clears it.
        if (pdfView != null && pdfView.getContext() == this) {
            pdfView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
