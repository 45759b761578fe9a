/*
 * Packs the three values of an activity result so a subscriber can match the request code it
 * started and read the result.
 */
package com.nortazo.mango.model.event;

import android.content.Intent;

/**
 * Forwards an activity result to the screen that waits for it.
 */
public class OnMainActivityResultEvent {

    private int requestCode;
    private int resultCode;
    /**
     * May be null, since an activity result can come back without an Intent.
     */
    private Intent data;

    public OnMainActivityResultEvent(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
