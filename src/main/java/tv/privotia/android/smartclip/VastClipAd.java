/*
 * Holds one VAST ad result. It can carry the URL of a further wrapper response for the loader to
 * fetch. It can also carry an optional offline ad entry, which is marked as seen and stored
 * through Cache.
 */
package tv.privotia.android.smartclip;

import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.OfflineAd;

public class VastClipAd extends AbstractClipAd implements ClipAd {

    public static final long serialVersionUID = 1L;

    public String nextRecursionUrl = null;
    public static String NAME_PREFIX = "c/VST_";
    /**
     * Transient, so a deserialized ad has no offline entry, and setOfflineAdSeen then does
     * nothing.
     */
    public transient OfflineAd offlineAd; // not
                                          // serializeable

    public VastClipAd() {
        super();
    }

    public String getNextRecursionUrl() {
        return nextRecursionUrl;
    }

    @Override
    public void setName(String name) {
        // Null or blank names leave the current name unchanged; others get the prefix, so "abc"
        // becomes "c/VST_abc".
        if (name != null && name.trim().length() != 0) {
            this.name = NAME_PREFIX + name;
        }
    }

    public void setNextRecursionUrl(String nextRecursionUrl) {
        this.nextRecursionUrl = nextRecursionUrl;
    }

    public void setOfflineAd(OfflineAd offlineAd) {
        this.offlineAd = offlineAd;
    }

    public void setOfflineAdSeen() {
        if (offlineAd != null) {
            offlineAd.setSeen(true);
            Cache.updateSeenOfflineAd(offlineAd);
        }
    }
}
