/*
 * Cuts a URL string down to its path part by dropping the query and the fragment, whichever of the
 * two starts first.
 */
package com.nortazo.mango.utils;

public final class UrlUtils {

    /**
     * Cuts the URL at the first '?' or '#': "https://a.b/c.mp3?t=1#x" gives "https://a.b/c.mp3".
     */
    public static String stripQueryStringAndHashFromPath(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int query = url.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int hash = url.indexOf('#');
        // A '#' that comes before any '?' wins, so "a#b?c" gives "a".
        if (hash >= 0 && hash < end) {
            end = hash;
        }
        return url.substring(0, end);
    }
}
