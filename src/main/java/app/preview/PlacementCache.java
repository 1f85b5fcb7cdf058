/*
 * Keeps a process-wide map of preview placements, keyed by a "zone/size/format" string. The map is
 * loaded lazily from a file in the "preview" store. savePlacement changes the map and then writes
 * the whole map back. findPlacement builds the same key and reads from the map.
 */
package app.preview;

import android.app.Activity;
import android.content.Context;

import app.ads.sdk.core.storage.FileStore;

import java.io.Serializable;
import java.util.HashMap;

public class PlacementCache extends Activity {

    public static HashMap<String, Placement> placements;

    /**
     * Serializable so the whole map can be written by FileStore; state defaults to -1, so saving a
     * placement without setting state removes it.
     */
    public static class Placement implements Serializable {
        public String displayName;
        public String zoneId;
        public String sizeKey;
        public String formatKey;
        public int state = -1;
        public long updateTime;
        public long expiryTime;
        public long loadedTime;

        public static String keyOf(Placement placement) {
            return placement.key();
        }

        public final String key() {
            return makeKey(zoneId, sizeKey, formatKey);
        }
    }

    public static String makeKey(String zoneId, String sizeKey, String formatKey) {
        return buildKey(zoneId, sizeKey, formatKey);
    }

    /**
     * For example, "z1", "320x50" and "banner" give "z1/320x50/banner"; a null part becomes the
     * text "null".
     */
    public static String buildKey(String zoneId, String sizeKey, String formatKey) {
        return zoneId + "/" + sizeKey + "/" + formatKey;
    }

    // Lazily loads the cached placements from disk, falling back to an empty map.
    public static HashMap<String, Placement> getPlacements(Context context) {
        if (placements == null) {
            placements = (HashMap<String, Placement>) FileStore.readObject(context, "preview", "previewPlacements.bin");
        }
        // Covers the case where the stored file yields nothing, so callers never receive null.
        if (placements == null) {
            placements = new HashMap<>();
        }
        return placements;
    }

    // A null placement clears the cache; a negative state removes the entry.
    public synchronized static void savePlacement(Context context, Placement placement) {
        if (placement != null) {
            if (placement.state >= 0) {
                getPlacements(context).put(Placement.keyOf(placement), placement);
            }
            else {
                getPlacements(context).remove(Placement.keyOf(placement));
            }
        }
        else {
            getPlacements(context).clear();
        }
        // The whole map is rewritten after every change, clears included; placements is non-null
        // here because getPlacements ran just above.
        FileStore.writeObject(context, placements, "preview", "previewPlacements.bin");
    }

    public synchronized static Placement findPlacement(Context context, String zoneId, String sizeKey, String formatKey) {
        // The key is built the same way Placement.key builds it, so lookups match saved entries.
        String key = buildKey(zoneId, sizeKey, formatKey);
        HashMap<String, Placement> existingPlacements = getPlacements(context);
        return existingPlacements.get(key);
    }
}
