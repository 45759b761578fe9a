// Stand-in for firebase-auth's AuthCredential: a Google ID token or an e-mail sign-in link, checked by FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

public class AuthCredential {
    static final String GOOGLE = "google.com";
    static final String EMAIL_LINK = "emailLink";

    final String signInMethod;
    final String idToken;
    final String email;
    final String link;

    AuthCredential(String signInMethod, String idToken, String email, String link) {
        this.signInMethod = signInMethod;
        this.idToken = idToken;
        this.email = email;
        this.link = link;
    }
}
