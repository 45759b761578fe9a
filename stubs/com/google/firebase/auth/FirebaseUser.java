// Stand-in for firebase-auth's FirebaseUser: the signed-in local account (uid derived from its address).
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private final String displayName;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The local account has no photo. */
    public Uri getPhotoUrl() {
        return null;
    }

    /** The local account has no phone number. */
    public String getPhoneNumber() {
        return null;
    }

    public String getProviderId() {
        return "firebase";
    }

    /** Signs this user out; the account signs in again with its next successful sign-in. */
    public Task<Void> delete() {
        FirebaseAuth.getInstance().removeUser(uid);
        return Tasks.forResult(null);
    }
}
