package com.nortazo.mango.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public final class NumberUtils {

    /**
     * Short counter: 999 stays "999", 1234 gives "1.2K", 15000 gives "15K", 2500000 gives "2.5M",
     * 3100000000 gives "3.1B". Decimals are cut, not rounded, so 1999 gives "1.9K".
     */
    public static String formatViewCount(long count) {
        if (Math.abs(count) < 1000) {
            return String.valueOf(count);
        }
        DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
        format.setRoundingMode(java.math.RoundingMode.DOWN);
        if (Math.abs(count) < 1_000_000L) {
            return format.format(count / 1_000d) + "K";
        }
        if (Math.abs(count) < 1_000_000_000L) {
            return format.format(count / 1_000_000d) + "M";
        }
        return format.format(count / 1_000_000_000d) + "B";
    }

    /**
     * Whole number with the grouping of the current locale, for example "1,234" in English and
     * "1.234" in Vietnamese.
     */
    public static String formatNumber(int number) {
        return NumberFormat.getIntegerInstance().format(number);
    }
}
