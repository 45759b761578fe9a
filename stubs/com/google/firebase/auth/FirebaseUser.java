// Stand-in for firebase-auth's FirebaseUser: the signed-in local account (uid derived from its address).
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private volatile String displayName;
    private volatile Uri photoUrl;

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

    /** None until one is set through updateProfile. */
    public Uri getPhotoUrl() {
        return photoUrl;
    }

    /** Applies the request's display name and photo; a value the request does not set is kept. */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.displayNameSet) {
            displayName = request.displayName;
        }
        if (request.photoUriSet) {
            photoUrl = request.photoUri;
        }
        return Tasks.forResult(null);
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
