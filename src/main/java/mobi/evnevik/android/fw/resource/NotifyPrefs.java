/*
 * Stores a notification state in the default shared preferences together with the day it was set,
 * so the state counts only for that day.
 */
package mobi.evnevik.android.fw.resource;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import mobi.evnevik.android.fw.DateHelper;

public class NotifyPrefs {
	/**
	 * Returns -1 when nothing is stored or the stored date differs from today, e.g. a state saved
	 * yesterday reads as -1.
	 */
	public static int getNotifyState(Context ctx) {
		SharedPreferences sp = getPrefs(ctx);
		String dt = sp.getString("not2_dt", "");
		return dt.equals(DateHelper.getToday(ctx)) ? sp.getInt("not2_st", -1)
				: -1;
	}

	/**
	 * Writes state and date in one synchronous commit and returns whether it was persisted.
	 */
	public static synchronized boolean setNotifyState(Context ctx, int st) {
		SharedPreferences.Editor editor = getPrefs(ctx).edit();
		editor.putInt("not2_st", st);
		editor.putString("not2_dt", DateHelper.getToday(ctx));
		return editor.commit();
	}

	/**
	 * Defaults to enabled when the key was never written.
	 */
	public static boolean isNotifyEnabled(Context ctx) {
		return getPrefs(ctx).getBoolean("tcu_notify_cku", true);
	}

	private static SharedPreferences getPrefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}
}
