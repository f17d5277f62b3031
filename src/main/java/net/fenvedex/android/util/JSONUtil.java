package net.fenvedex.android.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe reads and writes on JSON objects. A read of a missing key, a JSON null or a null
 * object gives null; a write never throws.
 */
public class JSONUtil {

	public static String getSafeString(JSONObject json, String key) {
		if (json == null || key == null || json.isNull(key)) {
			return null;
		}
		return json.optString(key, null);
	}

	public static JSONObject getSafeObject(JSONObject json, String key) {
		if (json == null || key == null) {
			return null;
		}
		return json.optJSONObject(key);
	}

	public static JSONArray getSafeArray(JSONObject json, String key) {
		if (json == null || key == null) {
			return null;
		}
		return json.optJSONArray(key);
	}

	/**
	 * The value is stored as it is (views included); null removes the key.
	 */
	public static void putSafe(JSONObject json, String key, Object value) {
		if (json == null || key == null) {
			return;
		}
		try {
			json.put(key, value);
		} catch (JSONException e) {
		}
	}
}
