package com.nortazo.mango;

/**
 * Static help for text-to-speech errors (installing and choosing a speech engine and its voice data), opened from the error help screen.
 */
public class ErrorTtsGuideActivity extends HomeGuideActivity {
    @Override
    protected String guideName() {
        return "title_error_tts_guide";
    }
}
