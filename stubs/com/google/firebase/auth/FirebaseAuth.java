// Stand-in for firebase-auth's FirebaseAuth: signs in the local account (system property "mango.account", see LocalAccount) from its credentials.
package com.google.firebase.auth;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.LocalAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        FirebaseUser user = currentUser;
        return user == null ? null : user.getUid();
    }

    public void signOut() {
        currentUser = null;
    }

    synchronized void removeUser(String uid) {
        if (currentUser != null && currentUser.getUid().equals(uid)) currentUser = null;
    }

    /**
     * Signs in the configured account when the credential names it: a Google ID token issued by the
     * One Tap stand-in, or an e-mail sign-in link with the account's address. Otherwise the Task fails.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String email = null;
        if (credential != null && AuthCredential.GOOGLE.equals(credential.signInMethod)) {
            email = LocalAccount.emailFromIdToken(credential.idToken);
        } else if (credential != null && isSignInWithEmailLink(credential.link)) {
            email = credential.email;
        }
        if (!LocalAccount.isAccount(email)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed or has expired."));
        }
        String account = LocalAccount.email();
        FirebaseUser user = new FirebaseUser(LocalAccount.uid(account), account, LocalAccount.displayName(account));
        synchronized (this) {
            currentUser = user;
        }
        return Tasks.forResult(new AuthResult(user));
    }

    /** True for a link carrying mode=signIn and an oobCode, directly or in its "link" parameter (a dynamic link). */
    public boolean isSignInWithEmailLink(String link) {
        if (TextUtils.isEmpty(link)) return false;
        Uri uri = Uri.parse(link);
        if (!uri.isHierarchical()) return false;
        if ("signIn".equals(uri.getQueryParameter("mode")) && !TextUtils.isEmpty(uri.getQueryParameter("oobCode"))) {
            return true;
        }
        String inner = uri.getQueryParameter("link");
        return inner != null && inner.length() < link.length() && isSignInWithEmailLink(inner);
    }

    /**
     * "Sends" the sign-in link by logging it: the settings' URL with mode=signIn and a fresh oobCode.
     * Opening that link in the app with the same address signs the configured account in.
     */
    public Task<Void> sendSignInLinkToEmail(String email, ActionCodeSettings settings) {
        if (TextUtils.isEmpty(email) || settings == null || TextUtils.isEmpty(settings.url) || !settings.handleCodeInApp) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_ACTION_CODE_SETTINGS",
                    "An e-mail, a URL and handleCodeInApp=true are required."));
        }
        String link = Uri.parse(settings.url).buildUpon()
                .appendQueryParameter("mode", "signIn")
                .appendQueryParameter("oobCode", UUID.randomUUID().toString())
                .build().toString();
        Log.i("FirebaseAuth", "Sign-in link for " + email + " (app " + settings.androidPackageName + "): " + link);
        return Tasks.forResult(null);
    }
}
