package com.nortazo.mango;

/**
 * Static help for audiobooks that stop playing when the screen is off (battery optimisation and background limits), opened from the error help screen.
 */
public class ErrorStoppedAudioGuideActivity extends HomeGuideActivity {
    @Override
    protected String guideName() {
        return "title_error_stopped_audio_guide";
    }
}
