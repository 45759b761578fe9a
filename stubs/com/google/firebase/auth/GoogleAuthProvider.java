// Stand-in for firebase-auth's GoogleAuthProvider: wraps a (local) Google ID token as a credential.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(AuthCredential.GOOGLE, idToken, null, null);
    }
}
