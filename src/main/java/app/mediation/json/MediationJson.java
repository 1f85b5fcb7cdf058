/*
 * Builds the JSON payload for one mediation round. The payload has top-level inventoryId and
 * adCallDate, and a "mediation" array with one object per MediationEntry: insertion id, response
 * time, status, position, and a nested "sdk" object holding the name. A "sas" object adds the SDK
 * version and network id. The key strings are public, static and non-final, so reassigning one
 * changes the field names in every later payload.
 */
package app.mediation.json;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediationJson {
    public static String mediationKey = "mediation";
    public static String insertionIdKey = "insertionId";
    public static String respTimeKey = "respTimeInMsecs";
    public static String statusKey = "status";
    public static String positionKey = "position";
    public static String sdkKey = "sdk";
    public static String nameKey = "name";
    public static String sasKey = "sas";
    public static String sdkVersionKey = "sdkversion";

    /**
     * Mutable holder for one entry's result; buildRequestJson copies each field into the output as
     * it stands.
     */
    public static class MediationEntry {
        public String insertionId;
        public long respTimeInMsecs;
        public String status;
        public int position;
        public String name;

        public MediationEntry(String insertionId, long respTimeInMsecs,
                              String status, int position, String name) {
            this.insertionId = insertionId;
            this.respTimeInMsecs = respTimeInMsecs;
            this.status = status;
            this.position = position;
            this.name = name;
        }
    }

    /**
     * Entries are written in list order, so the array order follows the list and not the entries'
     * own position field. An empty list gives an empty "mediation" array. A null string value such
     * as a missing name leaves its key out, because org.json's put with null removes the mapping.
     */
    public static JSONObject buildRequestJson(long inventoryId, long adCallDate,
                                        List<MediationEntry> mediationEntries, String sdkVersion, int networkId) {
        JSONObject res = new JSONObject();

        try {
            res.put("inventoryId", inventoryId);
            res.put("adCallDate", adCallDate);

            JSONArray mediations = new JSONArray();

            for(MediationEntry mediationEntry: mediationEntries) {
                JSONObject med = new JSONObject();
                med.put(insertionIdKey, mediationEntry.insertionId);
                med.put(respTimeKey, mediationEntry.respTimeInMsecs);
                med.put(statusKey, mediationEntry.status);
                med.put(positionKey, mediationEntry.position);
                JSONObject sdk = new JSONObject();
                sdk.put(nameKey, mediationEntry.name);
                med.put(sdkKey, sdk);
                mediations.put(med);
            }

            res.put(mediationKey, mediations);

            JSONObject sas = new JSONObject();
            sas.put(sdkVersionKey, sdkVersion);
            sas.put("networkId", networkId);
            res.put(sasKey, sas);

            // The fully built object is returned only when every put succeeded.
            return res;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only when a put threw; the partly built res is discarded and an empty object is
        // returned, so callers see no fields at all.
        return new JSONObject();
    }
}
