// Stand-in for firebase-auth's EmailAuthProvider: an e-mail plus the sign-in link sent to it, as a credential.
package com.google.firebase.auth;

public class EmailAuthProvider {

    private EmailAuthProvider() {
    }

    public static AuthCredential getCredentialWithLink(String email, String emailLink) {
        return new AuthCredential(AuthCredential.EMAIL_LINK, null, email, emailLink);
    }
}
