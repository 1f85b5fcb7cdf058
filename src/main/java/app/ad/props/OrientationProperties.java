/*
 * Holds two orientation settings and converts them to and from JSON text. fromJson updates the
 * fields in place, so a key that is missing from the input keeps the field's current value.
 */
package app.ad.props;

import org.json.JSONException;
import org.json.JSONObject;

public class OrientationProperties
{

    public boolean allowOrientationChange;
    public String forceOrientation;

    /**
     * The whole string is parsed first, so malformed JSON throws JSONException before either field
     * changes; for example, {"forceOrientation":"portrait"} leaves allowOrientationChange as it
     * was.
     */
    public void fromJson(String s)
        throws JSONException
    {
        JSONObject jsonobject = new JSONObject(s);
        allowOrientationChange = jsonobject.optBoolean("allowOrientationChange", allowOrientationChange);
        forceOrientation = jsonobject.optString("forceOrientation", forceOrientation);
    }

    public String toJson()
    {
        JSONObject jsonobject = new JSONObject();
        try
        {
            jsonobject.put("allowOrientationChange", allowOrientationChange);
            jsonobject.put("forceOrientation", forceOrientation);
            return jsonobject.toString();
        }
        catch (JSONException jsonexception)
        {
            // If a put fails, the caller gets an empty string rather than partial JSON.
            return "";
        }
    }

    public OrientationProperties()
    {
        allowOrientationChange = true;
        forceOrientation = "none";
    }
}
