// Stand-in for play-services-auth's com.google.android.gms.auth.GoogleAuthUtil: OAuth tokens for GoogleAccountCredential, issued locally.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /** A token for the configured local account (derived from the address and scope); other accounts fail. */
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (!LocalAccount.isAccount(accountName)) {
            throw new GoogleAuthException("BadAuthentication: account " + accountName + " is not signed in");
        }
        return LocalAccount.accessToken(accountName, scope);
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        // Tokens are derived from the account, not cached, so there is nothing to clear.
    }
}
