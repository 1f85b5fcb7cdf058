/*
 * Records usage events as text lines. Each public method passes a fixed event name and its
 * arguments to add. add stamps the current time, joins the fields with ';' and queues the line in
 * the Cache. saveTrackingData only asks the Cache to write what is queued, and this class neither
 * reads nor removes entries.
 */
package tv.privotia.android.util;

import tv.privotia.android.playlist.data.Cache;

/**
 * Usage tracking for the playlist request. Each event is one line
 * {@code <time in ms>;<EVENT>;<value>;...} queued in the Cache, written to the Track table by
 * {@link #saveTrackingData()} and sent as {@code TRACKING=} with the next playlist request.
 * A ';' or line break inside a value becomes ',' or ' '.
 */
public class Tracker {

    private static void add(String event, Object... values) {
        StringBuilder line = new StringBuilder().append(System.currentTimeMillis()).append(';').append(event);
        for (Object value : values) {
            // Only the values are cleaned, not the event name. Every name passed in this class is
            // a constant without ';', which keeps the field split intact.
            line.append(';').append(value == null ? "" : value.toString().replace(';', ',').replace('\r', ' ').replace('\n', ' '));
        }
        Cache.addTrackEntry(line.toString());
    }

    public static void saveTrackingData() {
        Cache.writeTracking();
    }

    /**
     * Each wrapper below fixes the event name and the order of its fields. Reordering the
     * arguments passed to add changes what appears at each position of the line.
     */
    public static void addClientUsageTrackingHotsplotsConnection(boolean connected) { add("CLIENT_USAGE_HOTSPLOTS_CONNECTION", connected); }

    public static void addTrackingClipDownloadEvent(String entryId, String source, String size) { add("CLIP_DOWNLOAD", entryId, source, size); }

    public static void addTrackingDataEventAdOpProgram() { add("AD_OP_PROGRAM"); }

    public static void addTrackingDataEventAdOpSlot(String slotId) { add("AD_OP_SLOT", slotId); }

    /**
     * A boolean field is written as the text true or false.
     */
    public static void addTrackingDataEventAdOpVideoAd(boolean midroll, String slotId) { add("AD_OP_VIDEOAD", midroll, slotId); }

    public static void addTrackingDataEventAppSponsorshipOpen(String id) { add("APP_SPONSORSHIP_OPEN", id); }

    public static void addTrackingDataEventAppSponsorshipClose(String id) { add("APP_SPONSORSHIP_CLOSE", id); }

    public static void addTrackingDataEventApplicationOpen() { add("APPLICATION_OPEN"); }

    public static void addTrackingDataEventApplicationClose() { add("APPLICATION_CLOSE"); }

    public static void addTrackingDataEventBrandedChannelOpen(String id) { add("BRANDED_CHANNEL_OPEN", id); }

    public static void addTrackingDataEventBrandedChannelClose(String id) { add("BRANDED_CHANNEL_CLOSE", id); }

    public static void addTrackingDataEventBrandedChannelDisplayed(String clipId, String localUrl, boolean offline) { add("BRANDED_CHANNEL_DISPLAYED", clipId, localUrl, offline); }

    public static void addTrackingDataEventBrandedChannelHidden(String clipId, String localUrl, boolean offline) { add("BRANDED_CHANNEL_HIDDEN", clipId, localUrl, offline); }

    public static void addTrackingDataEventCatalog(String screen, String id) { add("CATALOG", screen, id); }

    public static void addTrackingDataEventCatalogImpression(String screen, String id) { add("CATALOG_IMPRESSION", screen, id); }

    public static void addTrackingDataEventClientUsageContact(String type) { add("CLIENT_USAGE_CONTACT", type); }

    public static void addTrackingDataEventClientUsageDeeplinkOpened(String path) { add("CLIENT_USAGE_DEEPLINK_OPENED", path); }

    /**
     * The fields are minutes, reason and scheduleInterval in that order, with the long written in
     * full.
     */
    public static void addTrackingDataEventClientUsageDownloadDelayed(int minutes, String reason, long scheduleInterval) { add("CLIENT_USAGE_DOWNLOAD_DELAYED", minutes, reason, scheduleInterval); }

    public static void addTrackingDataEventClientUsageInitialConnection(boolean wifi) { add("CLIENT_USAGE_INITIAL_CONNECTION", wifi); }

    public static void addTrackingDataEventClientUsageMenuButtonEvent(String button) { add("CLIENT_USAGE_MENU_BUTTON", button); }

    public static void addTrackingDataEventClientUsageProgramTile(String action, String slotId, String adType) { add("CLIENT_USAGE_PROGRAM_TILE", action, slotId, adType); }

    public static void addTrackingDataEventLaunchUrl(String adId, String location, String url) { add("LAUNCH_URL", adId, location, url); }

    public static void addTrackingDataEventMidrollOpen(String clipId, String adId) { add("MIDROLL_OPEN", clipId, adId); }

    /**
     * The position is written as a plain integer, with no unit added to the field.
     */
    public static void addTrackingDataEventMidrollPause(String adId, int position) { add("MIDROLL_PAUSE", adId, position); }

    public static void addTrackingDataEventMidrollResume(String adId, int position) { add("MIDROLL_RESUME", adId, position); }

    public static void addTrackingDataEventMidrollEnd(String adId) { add("MIDROLL_END", adId); }

    public static void addTrackingDataEventProgramOverview() { add("PROGRAM_OVERVIEW"); }

    public static void addTrackingDataEventSlotBooked(String source, String slotId) { add("SLOT_BOOKED", source, slotId); }

    public static void addTrackingDataEventSlotUnsubscribe(String slotId) { add("SLOT_UNSUBSCRIBE", slotId); }

    public static void addTrackingDataEventVideoOpen(String clipId, String id, boolean streaming, String location) { add("VIDEO_OPEN", clipId, id, streaming, location); }

    public static void addTrackingDataEventVideoPause(String id, int position) { add("VIDEO_PAUSE", id, position); }

    public static void addTrackingDataEventVideoResume(String id, int position) { add("VIDEO_RESUME", id, position); }

    public static void addTrackingDataEventVideoClose(String clipId, String id, int position) { add("VIDEO_CLOSE", clipId, id, position); }

    public static void addTrackingDataEventVideoEnded(String id) { add("VIDEO_ENDED", id); }

    /**
     * Both ERROR overloads write under the same name but with two or three fields, so a reader can
     * tell them apart only by the field count.
     */
    public static void addTrackingErrorEvent(String code, String details) { add("ERROR", code, details); }

    public static void addTrackingErrorEvent(String code, String cdefId, String message) { add("ERROR", code, cdefId, message); }
}
