/*
 * Static readers of the default shared preferences: each call looks the preferences up for the
 * given context and returns the stored value or the supplied default.
 */
package mobi.evnevik.android.crystaltimer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads of the app's default shared preferences, where SettingsActivity stores its choices.
 */
public class Utils {

    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static boolean getBoolean(Context ctx, String key, boolean def) {
        return prefs(ctx).getBoolean(key, def);
    }

    public static String getString(Context ctx, String key, String def) {
        return prefs(ctx).getString(key, def);
    }

    /**
     * The stored string as a number: sound_format's values 3-6 are the unlock sounds of
     * CrystalTimerActivity.InitSound.
     */
    public static int getInt(Context ctx, String key, String def) {
        // Numbers are stored as strings, so the default is a string too; e.g. "4" gives 4, while a
        // stored or default value that is not a decimal integer makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(getString(ctx, key, def));
    }
}
