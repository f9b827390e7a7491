/*
 * Subclasses read each key through these helpers, which map absence to null, -1 or false instead
 * of throwing.
 */
package com.cydetra.v5game.vo;

import org.json.JSONObject;

/** Base of the value objects parsed from server JSON; the getters never throw. */
public abstract class ParseBaseVo {

	public abstract void parseJson(JSONObject obj);

	/** null for a missing key or JSON null, numbers as text */
	protected String getString(JSONObject obj, String key) {
		return obj.isNull(key) ? null : obj.optString(key);
	}

	/** -1 for a missing key or JSON null; numeric strings are accepted */
	protected int getInt(JSONObject obj, String key) {
		// Example: "7" gives 7, 3.9 gives 3, and a non-number gives -1, the same as an absent key.
		return obj.isNull(key) ? -1 : obj.optInt(key, -1);
	}

	protected long getLong(JSONObject obj, String key) {
		return obj.isNull(key) ? -1 : obj.optLong(key, -1);
	}

	protected boolean getBoolean(JSONObject obj, String key) {
		return obj.optBoolean(key);
	}
}
