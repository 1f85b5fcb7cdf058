/*
 * Holds one parsed status reply for onStatusSuccess: a success flag, a version, the available slot
 * ids as text, a group id and cached clip ids keyed by slot id. toString prints a one-line
 * summary.
 */
package tv.privotia.android.hotsplots;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatusResponse {
    public boolean success = false;
    public int version = -1;
    public String availableSlotIds = "";
    public String group = "";
    public Map<String, List<String> > cachedClips = new HashMap<>();

    @Override
    public String toString() {
        return "StatusResponse with success: " + success
                + " and version: " + version
                + " and availableSlots: " + availableSlotIds
                + " and goupID: " + group
                + " and cacheClips: " + cachedClips.toString();
    }
}
