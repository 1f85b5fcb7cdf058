/*
 * Builds a popup result from a JSON response. The status decides the path: an error reads only
 * error_msg, while success reads showMessage and, only if that is true, the group, title and text.
 * Keys that are missing keep the field defaults.
 */
package tv.privotia.android.util.data;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomePopupResult {

    public String status;
    /**
     * Starts true and is cleared only when the status equals "OK" exactly, so any other status,
     * including "ok", counts as an error.
     */
    public boolean error = true;
    public boolean showMessage = false;
    public String title = "";
    public String text ="";
    /**
     * Stays -1 when no groupid is read.
     */
    public int groupId = -1;

    public String errorMsg = "";

    public WelcomePopupResult(String status) {
        this.status = status;
        checkStatus();
    }

    private void checkStatus() {
        if (status.equals("OK")) {
            error = false;
        }
    }

    /**
     * Returns null for invalid JSON or a missing status key. A later key of the wrong type stops
     * parsing, and the partly filled result is still returned: for
     * {"status":"OK","showMessage":true,"groupid":"x"} the result has showMessage true, groupId -1
     * and an empty title and text.
     */
    public static WelcomePopupResult readFromJsonString(String jsonString) {
        WelcomePopupResult result= null;

        try {
            JSONObject jSon = new JSONObject(jsonString);

            if(jSon.has("status"))
                result = new WelcomePopupResult(jSon.getString("status"));
            else
                return null;



            if(result.isError()){
                if(jSon.has("error_msg"))
                    result.setErrorMsg( jSon.getString("error_msg"));

            }else{
                if(jSon.has("showMessage"))
                    result.setShowMessage( jSon.getBoolean("showMessage"));
                // A success response without showMessage leaves the group, title and text at their
                // defaults.
                if(result.isShowMessage()){
                    if(jSon.has("groupid"))
                    result.setGroupId(jSon.getInt("groupid"));

                    if(jSon.has("messageTitle"))
                        result.setTitle(jSon.getString("messageTitle"));

                    if(jSon.has("messageText"))
                        result.setText(jSon.getString("messageText"));

                }
            }

        } catch (JSONException e) {
        }

        return result;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public boolean isError() {
        return error;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
