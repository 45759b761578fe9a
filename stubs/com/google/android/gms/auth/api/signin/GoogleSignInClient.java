// Stand-in for play-services-auth's GoogleSignInClient: interactive, silent sign-in and sign-out of the local account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.LocalAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    /** Action of the sign-in Intent; it carries LocalAccount.EXTRA_ACCOUNT when an account is configured. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context context;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
    }

    /** An Intent naming the configured account; handing it back as the result signs that account in. */
    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN).setPackage(context.getPackageName());
        String email = LocalAccount.email();
        if (email != null) intent.putExtra(LocalAccount.EXTRA_ACCOUNT, email);
        return intent;
    }

    /** Succeeds only for the configured account after an earlier interactive sign-in that was not signed out. */
    public Task<GoogleSignInAccount> silentSignIn() {
        String email = GoogleSignIn.signedInEmail;
        if (!LocalAccount.isAccount(email)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(email));
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedInEmail = null;
        return Tasks.forResult(null);
    }
}
