/*
 * A thin static front over the playlist Cache: it tells whether a slot is known, returns clip,
 * bookmark and slot lists as strings, records slot subscriptions, and maps quality names to
 * numbers. Cached clips come from HotsplotsHelper, and only while isHotsplotsConnection is true.
 */
package tv.privotia.android.controller;

import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Slot;

public class PlaylistController {

    /**
     * A slot counts only if Cache has it and it is not a cached slot.
     */
    public static boolean containsSlot(final String uiid) {
        final Slot slot = Cache.getSlot(uiid);
        return slot != null && !slot.isCachedSlot();
    }

    public static String getAvailableClipsAsString() {
        return Cache.getAvailableClipsAsString();
    }

    public static String getPlaylistcClipsAsString() {
        return Cache.getPlaylistcClipsAsString();
    }

    /**
     * Stays an empty string when isHotsplotsConnection is false.
     */
    public static String getCachedClipsAsString() {
        String string = "";
        if (HotsplotsHelper.getInstance().isHotsplotsConnection()) {
            string = HotsplotsHelper.getInstance().getCachedClipsAsString();
        }
        return string;
    }

    public static String getDeletedclipsAsString() {
        return Cache.getDeletedclipsAsString();
    }

    public static String getBookmarksAsString() {
        return Cache.getBookmarksAsString();
    }

    /**
     * The three slot subscription methods share the class lock, so through this class a read of
     * the lists never overlaps an addition.
     */
    public static synchronized String getUnsubscribedSlotString() {
        return Cache.getUnsubscribedSlotsAsString();
    }

    public static synchronized void addSubscribedSlot(final String slotUiid) {
        // Passes true as the second argument to createSubscribedSlot.
        Cache.createSubscribedSlot(slotUiid, true);
    }

    public static synchronized String getSubscribedSlotString() {
        return Cache.getSubscribedSlotsAsString();
    }

    /**
     * Case-insensitive mapping: TYPE_BIG_3GP gives 1, TYPE_FULL_3GP gives 2 and TYPE_LARGE gives
     * 3; null or any other name gives 0.
     */
    public static int getVideoQualityAsInt(final String quality) {
        int result = 0;
        if (quality != null) {
            if (quality.equalsIgnoreCase("TYPE_BIG_3GP")) {
                result = 1;
            } else if (quality.equalsIgnoreCase("TYPE_FULL_3GP")) {
                result = 2;
            } else if (quality.equalsIgnoreCase("TYPE_LARGE")) {
                result = 3;
            }
        }
        return result;
    }

}
