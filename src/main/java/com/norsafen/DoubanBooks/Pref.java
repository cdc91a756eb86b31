/*
 * Thin static wrappers over the default shared preferences of whatever context is passed. The
 * tests' setting helper writes to these same preferences directly.
 */
package com.norsafen.DoubanBooks;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * String values kept in the application's default shared preferences.
 */
public class Pref {
	public static String GetString(Context context, String key, String defValue) {
		return getPreferences(context).getString(key, defValue);
	}

	public static void PutString(Context context, String key, String value) {
		// commit writes synchronously, so a GetString right after it sees the new value.
		getPreferences(context).edit().putString(key, value).commit();
	}

	/**
	 * With no keys, the editor commits without changing anything.
	 */
	public static void Remove(Context context, String... keys) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
