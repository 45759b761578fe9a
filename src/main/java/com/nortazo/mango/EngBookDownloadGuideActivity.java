package com.nortazo.mango;

/**
 * Static guide on downloading English books for offline reading, opened from the study-English screen.
 */
public class EngBookDownloadGuideActivity extends HomeGuideActivity {
    @Override
    protected String guideName() {
        return "title_eng_book_download_guide";
    }
}
