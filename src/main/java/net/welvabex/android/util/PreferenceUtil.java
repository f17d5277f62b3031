/*
 * Each call looks up the named preference file again in MODE_PRIVATE and reads or writes one key;
 * writes use commit, which saves before returning, and its result is not checked.
 */
package net.welvabex.android.util;

import java.util.Map;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values in named preference files. A missing key reads as "".
 */
public class PreferenceUtil {

	private static SharedPreferences get(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static String getStringData(Context context, String name, String key) {
		// A stored "" and a missing key read the same; contains tells them apart.
		return get(context, name).getString(key, "");
	}

	/**
	 * A null value removes the key.
	 */
	public static void putStringData(Context context, String name, String key, String value) {
		get(context, name).edit().putString(key, value).commit();
	}

	public static boolean contains(Context context, String name, String key) {
		return get(context, name).contains(key);
	}

	public static void removeData(Context context, String name, String key) {
		get(context, name).edit().remove(key).commit();
	}

	public static void clearData(Context context, String name) {
		get(context, name).edit().clear().commit();
	}

	/**
	 * Holds values of every type in the file, not only strings.
	 */
	public static Map<String, ?> getAllPreferences(Context context, String name) {
		return get(context, name).getAll();
	}
}
