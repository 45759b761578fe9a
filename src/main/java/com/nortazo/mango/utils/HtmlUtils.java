package com.nortazo.mango.utils;

import android.text.Html;
import android.util.Log;

public final class HtmlUtils {

    /**
     * Plain text of an HTML fragment: tags dropped, entities decoded, paragraphs and line breaks
     * kept as new lines, surrounding blanks trimmed.
     */
    public static String htmlToText(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).toString().trim();
    }

    /**
     * Like htmlToText, but null gives "" and a text that cannot be converted is returned as it
     * is.
     */
    public static String htmlToTextSafe(String html) {
        if (html == null) {
            return "";
        }
        try {
            return htmlToText(html);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            return html;
        }
    }
}
