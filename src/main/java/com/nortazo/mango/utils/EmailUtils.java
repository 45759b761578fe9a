package com.nortazo.mango.utils;

public final class EmailUtils {

    /**
     * The local part of an address, used as a display name: "an.nguyen@mail.com" gives
     * "an.nguyen". A text without '@' is returned whole, and null gives "".
     */
    public static String getSubject(String email) {
        if (email == null) {
            return "";
        }
        int at = email.indexOf('@');
        return at < 0 ? email : email.substring(0, at);
    }
}
