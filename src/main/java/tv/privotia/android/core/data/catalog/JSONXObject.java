package tv.privotia.android.core.data.catalog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject whose reads and writes throw no checked exception: a missing value reads as null
 * or false.
 */
public class JSONXObject extends JSONObject {

	@Override
	public String getString(String name) {
		Object value = opt(name);
		return value == null || value == NULL ? null : value.toString();
	}

	/**
	 * True for a Boolean true, or the text "true" (any case) or "1".
	 */
	@Override
	public boolean getBoolean(String name) {
		Object value = opt(name);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
	}

	@Override
	public JSONObject put(String name, Object value) {
		try {
			return super.put(name, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
