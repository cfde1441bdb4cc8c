/*
 * Reads and writes single keys of the private preferences file "screenoff". The getters fall back
 * to the given default when a key is absent, and each save opens a new editor for its one key.
 */
package com.cymevel.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the settings in the app's one preferences file, "screenoff", which
 * MainActivity's static getters read too.
 */
public class SharedPreferencesUtility {

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("screenoff", Context.MODE_PRIVATE);
	}

	public static boolean getBooleanPreferences(String key, boolean defValue, Context context) {
		return getPreferences(context).getBoolean(key, defValue);
	}

	public static int getIntPreferences(String key, int defValue, Context context) {
		return getPreferences(context).getInt(key, defValue);
	}

	public static void savePreferences(String key, boolean value, Context context) {
		// commit writes before it returns, so a read straight after sees the value; its boolean
		// result is ignored.
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void savePreferences(String key, int value, Context context) {
		getPreferences(context).edit().putInt(key, value).commit();
	}
}
