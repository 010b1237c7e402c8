package com.telmenia.superbeam.pc.util;

import java.util.prefs.Preferences;

/**
 * The user's preferences.
 */
public final class AppSettings {

    private static final Preferences PREFS = Preferences.userNodeForPackage(AppSettings.class);

    private AppSettings() {
    }

    /** Whether the send dialog shows its numbered steps; true unless the user turned them off. */
    public static boolean showInstructions() {
        return PREFS.getBoolean("showInstructions", true);
    }
}
