package com.nortazo.mango.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FilenameUtils {

    /**
     * Extension of the last path segment without the dot, with any query or fragment removed:
     * "https://a.b/c/book.epub?x=1" gives "epub". Empty when there is none.
     */
    public static String getExtension(String url) {
        if (url == null) {
            return "";
        }
        String path = UrlUtils.stripQueryStringAndHashFromPath(url);
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Lower-case hex MD5 of the file's content.
     */
    public static String calcMd5Hash(String filePath) throws IOException {
        return hashFile(filePath, "MD5", 32);
    }

    /**
     * Lower-case hex SHA-256 of the file's content.
     */
    public static String calcSha256Hash(String filePath) throws IOException {
        return hashFile(filePath, "SHA-256", 64);
    }

    private static String hashFile(String filePath, String algorithm, int hexLength) throws IOException {
        try (InputStream in = new FileInputStream(filePath)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return String.format("%0" + hexLength + "x", new BigInteger(1, digest.digest()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
