// Not a library class: the local account the sign-in stand-ins (One Tap, Google Sign-In, Firebase Auth, GoogleAuthUtil) sign in.
package com.google.android.gms.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * The account is named by the system property "mango.account" (an e-mail address). With no such
 * property no account can sign in. Its uid and tokens are derived from the address, so they are the
 * same on every run.
 */
public final class LocalAccount {
    public static final String PROPERTY = "mango.account";
    /** Intent extra carrying the account's e-mail address in the sign-in intents. */
    public static final String EXTRA_ACCOUNT = "mango.account";
    private static final String ID_TOKEN_PREFIX = "local-id-token.";

    private LocalAccount() {
    }

    /** The configured e-mail address, or null when none is set. */
    public static String email() {
        String email = System.getProperty(PROPERTY);
        return email == null || email.trim().isEmpty() ? null : email.trim();
    }

    /** True when the address is the configured account's. */
    public static boolean isAccount(String email) {
        String account = email();
        return account != null && email != null && account.equalsIgnoreCase(email.trim());
    }

    /** A stable 28-character uid derived from the address. */
    public static String uid(String email) {
        return sha256("uid:" + email.trim().toLowerCase()).substring(0, 28);
    }

    /** The part of the address before '@'. */
    public static String displayName(String email) {
        int at = email.indexOf('@');
        return at > 0 ? email.substring(0, at) : email;
    }

    public static String idToken(String email) {
        return ID_TOKEN_PREFIX + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(email.getBytes(StandardCharsets.UTF_8));
    }

    /** The address an ID token names, or null when it is not one of this stand-in's tokens. */
    public static String emailFromIdToken(String idToken) {
        if (idToken == null || !idToken.startsWith(ID_TOKEN_PREFIX)) return null;
        try {
            return new String(Base64.getUrlDecoder().decode(idToken.substring(ID_TOKEN_PREFIX.length())),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String accessToken(String email, String scope) {
        return "local-access-token." + sha256(email.trim().toLowerCase() + "|" + scope).substring(0, 32);
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
