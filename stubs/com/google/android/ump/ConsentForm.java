// Stand-in for the User Messaging Platform consent form (only its dismissed-callback type is used).
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
