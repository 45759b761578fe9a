package com.nortazo.mango.utils;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Vietnamese search text, at two levels:
 * normalizeWithDiacritics keeps the diacritics (exact search, "exact_keywords"),
 * normalizeWithoutDiacritics drops them as well (loose search, "keywords" and the auto-complete
 * "text"). Both lower-case the text, turn every character that is not a letter or a digit into a
 * space, and collapse spaces: normalizeWithDiacritics("Nhà Giả Kim!") = "nhà giả kim",
 * normalizeWithoutDiacritics("Nhà Giả Kim!") = "nha gia kim".
 * A stored keyword list holds every run of consecutive words of the text, so a search for any
 * part of a title finds it.
 */
public final class Normalizer {

    /**
     * Runs of more words than this are not stored, except the whole text, which always is; this
     * keeps the lists of long texts such as quotations within Firestore's index limits.
     */
    private static final int MAX_SEQUENCE_WORDS = 10;

    public static String normalizeWithDiacritics(String text) {
        if (text == null) {
            return "";
        }
        String composed = java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFC)
                .toLowerCase(Locale.ROOT);
        return composed.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /**
     * "Đường" gives "duong": marks are removed after decomposition, and đ, which has no
     * decomposition, is mapped to d.
     */
    public static String normalizeWithoutDiacritics(String text) {
        String decomposed = java.text.Normalizer.normalize(normalizeWithDiacritics(text), java.text.Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}+", "").replace('đ', 'd').trim();
    }

    /**
     * Word runs of normalizeWithDiacritics(text), for "exact_keywords": "Nhà Giả Kim" gives "nhà",
     * "nhà giả", "nhà giả kim", "giả", "giả kim", "kim".
     */
    public static String[] buildExactKeyword(String text) {
        return buildSequences(normalizeWithDiacritics(text));
    }

    /**
     * Word runs of normalizeWithoutDiacritics(text), for "keywords": "Nhà Giả Kim" gives "nha",
     * "nha gia", "nha gia kim", "gia", "gia kim", "kim".
     */
    public static String[] buildSequenceKeyword(String text) {
        return buildSequences(normalizeWithoutDiacritics(text));
    }

    private static String[] buildSequences(String normalized) {
        Set<String> result = new LinkedHashSet<>();
        if (normalized.isEmpty()) {
            return new String[0];
        }
        String[] words = normalized.split(" ");
        for (int start = 0; start < words.length; start++) {
            StringBuilder run = new StringBuilder();
            for (int end = start; end < words.length && end - start < MAX_SEQUENCE_WORDS; end++) {
                if (end > start) {
                    run.append(' ');
                }
                run.append(words[end]);
                result.add(run.toString());
            }
        }
        result.add(normalized);
        return result.toArray(new String[0]);
    }
}
