package com.nortazo.mango.utils;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class DataUtils {

    private static final String[] SIZE_UNITS = new String[]{"B", "KB", "MB", "GB", "TB"};

    /**
     * Lower-case hex MD5 of the UTF-8 text, 32 characters.
     */
    public static String MD5Hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Standard Base64 of the UTF-8 text on one line, as carried in the local file server's f
     * parameter.
     */
    public static String base64EncodeNoWrap(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Human-readable size in 1024 steps with at most one decimal: 0 gives "0 B", 1536 gives
     * "1.5 KB", 5242880 gives "5 MB".
     */
    public static String getFileSize(double size) {
        if (size <= 0) {
            return "0 B";
        }
        int unit = (int) (Math.log10(size) / Math.log10(1024));
        unit = Math.max(0, Math.min(unit, SIZE_UNITS.length - 1));
        DecimalFormat format = new DecimalFormat("#,##0.#", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(size / Math.pow(1024, unit)) + " " + SIZE_UNITS[unit];
    }

    public static String getFileSize(long size) {
        return getFileSize((double) size);
    }
}
