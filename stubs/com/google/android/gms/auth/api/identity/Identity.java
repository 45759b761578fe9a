// Stand-in for play-services-auth's com.google.android.gms.auth.api.identity.Identity: hands out the local One Tap client.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {

    private Identity() {
    }

    public static SignInClient getSignInClient(Activity activity) {
        return new SignInClient(activity);
    }
}
