// Stand-in for play-services-auth's GoogleSignIn: clients for the local account, and the account read back from a sign-in result.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.LocalAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    // the account that last finished an interactive sign-in; silentSignIn needs it, signOut clears it
    static volatile String signedInEmail;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** The account named by a sign-in result Intent (the one getSignInIntent handed out); fails without the configured account. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(LocalAccount.EXTRA_ACCOUNT);
        if (!LocalAccount.isAccount(email)) {
            return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        }
        signedInEmail = email;
        return Tasks.forResult(new GoogleSignInAccount(email));
    }
}
