package com.telmenia.superbeam.pc.util;

import java.util.Locale;

/**
 * Byte counts for people: "512 B", then KB, MB and GB in steps of 1024 with one decimal.
 */
public final class SizeFormat {

    private static final String[] UNITS = { "KB", "MB", "GB" };

    private SizeFormat() {
    }

    public static String format(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.1f %s", value, UNITS[unit]);
    }
}
