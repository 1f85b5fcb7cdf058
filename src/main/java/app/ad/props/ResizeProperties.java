/*
 * Holds size and close-button settings and round-trips them through JSON text. fromJson lays only
 * the keys that are present over the current values, except isModal, which it resets.
 */
package app.ad.props;

import org.json.JSONException;
import org.json.JSONObject;

public class ResizeProperties
{

    public int width;
    public int height;
    public boolean useCustomClose;
    public boolean isModal;

    /**
     * A missing width or height keeps its prior value, so on a fresh object {"width":320} gives a
     * width of 320 and a height of 0.
     */
    public void fromJson(String s)
        throws JSONException
    {
        JSONObject jsonobject = new JSONObject(s);
        width = jsonobject.optInt("width", width);
        height = jsonobject.optInt("height", height);
        useCustomClose = jsonobject.optBoolean("useCustomClose", useCustomClose);
        // isModal is not read from the input; it is always reset to true
        isModal = true;
    }

    public String toJson()
    {
        JSONObject jsonobject = new JSONObject();
        try
        {
            jsonobject.put("width", width);
            jsonobject.put("height", height);
            jsonobject.put("useCustomClose", useCustomClose);
            jsonobject.put("isModal", isModal);
            return jsonobject.toString();
        }
        catch (JSONException jsonexception)
        {
            // Callers get an empty string instead of JSON when a put fails, so an empty result
            // means serialization did not complete.
            return "";
        }
    }

    public ResizeProperties()
    {
        width = 0;
        height = 0;
        useCustomClose = false;
        isModal = true;
    }
}
