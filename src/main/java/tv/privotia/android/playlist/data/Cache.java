/*
 * Holds the app's playlist data (entries, slots, clips, ads, booking slides, app values, offline
 * ads and trackings, video ad caches) in static lists and lookup maps mirrored from one SQLite
 * database, which this class also creates and migrates as its SQLiteOpenHelper. Most public
 * methods first call init(), which rebuilds every collection from the database when any core field
 * is null and otherwise only reopens a closed database. Callers change the shared in-memory
 * objects, then persist them through the table classes' static helpers on db or through
 * updateClip, updateEntry and updateSlotWithoutInit, which hand the write to the shared writer. A
 * playlist parse runs in a fixed order: onStartParsingPlaylist snapshots current data into the old
 * maps, the put methods take back everything seen again, and deleteAllInvalidEntries or
 * onPlaylistParsed remove what is left.
 */
package tv.privotia.android.playlist.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.controller.PlaylistController;
import tv.privotia.android.controller.StateController;
import tv.privotia.android.gui.App;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.listener.RecommendationListener;
import tv.privotia.android.util.Md5Hash;

public class Cache extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper; raising it makes onUpgrade run on existing installs, so
     * onUpgrade's fall-through switch needs a case for the previous value, with the last step
     * ending in break.
     */
    public static final int DATABASE_VERSION = 103;
    public static final String DATABASE_NAME = "privotia.db";

    /**
     * All entries in database order as read by Entry.readEntries; putEntry reinserts an entry at
     * its own pos. Kept in step with entryNames, which maps localUrl to the same objects.
     */
    public static ArrayList<Entry> entries;
    /**
     * Only entries of type 36, keyed by localUrl; addAdCacheEntries finds them under the name
     * buildCacheAdName produces.
     */
    public static HashMap<String, Entry> cacheAdNames;
    public static HashMap<String, Entry> entryNames;
    /**
     * Null until onStartParsingPlaylist fills it with the current non-36 entries; putEntry removes
     * each entry seen again, so what remains are entries the new playlist no longer lists.
     * deleteAllInvalidEntries(false) sets it back to null.
     */
    public static HashMap<String, Entry> oldEntries;
    public static ArrayList<Slot> slots;
    /**
     * Clips whose entry is not a DummyEntry, keyed by the entry's localUrl.
     */
    public static HashMap<String, Clip> entryIdsToClip;
    /**
     * Clips whose entry is a DummyEntry. init stores them under the clip id and addPremiumClip
     * under refId, while lookups and removals use the entry's localUrl, so for such a clip those
     * values must be the same for it to be found.
     */
    public static HashMap<String, Clip> clipIdToSelectedClip;
    /**
     * Lazy map from clip id to slot id used only by getSlotForClip; created in the static block,
     * so it is never null.
     */
    public static HashMap<String, String> clipIdtoSlotId;
    public static HashMap<String, Slot> slotIds;
    /**
     * Same lifecycle as oldEntries: filled by onStartParsingPlaylist, trimmed by putSlot, and the
     * remainder is deleted in deleteAllInvalidEntries.
     */
    public static HashMap<String, Slot> oldSlots;
    public static ArrayList<Ad> ads;
    public static HashMap<String, Ad> adIds;
    /**
     * Same lifecycle as oldEntries for ads, keyed by ad id and trimmed by putAd; reset to an empty
     * map after each cleanup.
     */
    public static HashMap<String, Ad> oldAds;
    /**
     * Ads keyed by campaign id; when two ads share an id, init keeps the later one in ads, while
     * putAd only adds ads whose ad id is new.
     */
    public static HashMap<Integer, Ad> adCdefs;
    /**
     * Writable database shared by every read and write here; init replaces it when it is null or
     * closed.
     */
    public static SQLiteDatabase db;
    public static AppValues appValues;
    public static ArrayList<BookingSlide> bookingSlides;
    public static HashMap<String, BookingSlide> bookingSlideIds;
    /**
     * Filled by onStartParsingPlaylist under each slide's id; deleteOldSlides deletes the
     * remaining keys from the database.
     */
    public static HashMap<String, BookingSlide> oldBookingSlides;
    /**
     * Ads whose entry has type 27. In init the matching id map is keyed by the entry's localUrl,
     * in putAd by the ad id.
     */
    public static ArrayList<Ad> brandedChannels;
    public static HashMap<String, Ad> brandedChannelsIds;
    /**
     * Ads whose entry has type 26, with the same keying rule as brandedChannels.
     */
    public static ArrayList<Ad> appSponsorship;
    public static HashMap<String, Ad> appSponsorshipIds;
    public static ArrayList<OfflineAd> offlineAds;
    public static ArrayList<OfflineTracking> offlineTrackings;
    /**
     * Video ad caches keyed by their ad URL; getCachedAndLoadedAdLocalUrl and
     * getVideoAdvCacheForAdUrl look them up by that URL.
     */
    public static HashMap<String, VideoAdvCache> sVideoAdvCaches;
    public static String firebaseToken;
    /**
     * Set to true only after every migration step in onUpgrade finished without an exception.
     */
    public static boolean updated;
    public static boolean hasNews;
    /**
     * Last entry of type 30 passed to rememberCatalogEntry, whatever its download state.
     */
    public static Entry catalog;
    public static ArrayList<RecommendationClipSlide> recommendationClipSlides;
    public static List<RecommendationListener> sRecommendationListeners;
    /**
     * Either a type 45 entry in download state 2, or a loaded type 30 entry that
     * deleteAllInvalidEntries retyped to 45 while the current catalog was not in state 2.
     */
    public static Entry catalogBackup;

    /**
     * Receives the Runnables of updateClip, updateEntry, updateSlotWithoutInit and writeTracking;
     * those Runnables read the static db field when they run, not when they are queued.
     */
    public static Writer writer = new Writer();

    static {
        // Started once, when the class is loaded, so it exists before any update method can pass
        // it work.
        writer.start();
        // Created here rather than in init, so getSlotForClip can use it before any rebuild.
        clipIdtoSlotId = new HashMap<String, String>();
    }

    public Cache(Context context) {
        // Opening is lazy: the getWritableDatabase call in init is what triggers onCreate or
        // onUpgrade, depending on the version stored in the file.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Track strings buffered by addTrackEntry until writeTracking stores them; a rebuild in init
     * replaces it with an empty list, dropping anything not yet written.
     */
    public static ArrayList<String> tracks;


    /**
     * Returns the live AppValues object, so changes made through it reach the database only with
     * updateAppValues or a later updateAll.
     */
    public static AppValues getProps() {
        init();
        return appValues;
    }

    /**
     * Appends the stored tracks to sb and returns whatever long Track.readTracks reports.
     */
    public static long getTrackingAsString(StringBuffer sb) {
        init();
        return Track.readTracks(db, sb);
    }

    public static int getSupportedVideoFormat() {
        init();
        return getProps().getSupportsEconomyVideoFormat();
    }

    public static boolean isSupportingTabletVideoFormat() {
        init();
        // True only for the stored value 3, the same field the economy-format checks read.
        return getProps().getSupportsEconomyVideoFormat() == 3;
    }

    public static boolean isSupportingWebMVideoFormat() {
        init();
        return getProps().getSupportsEconomyVideoFormat() == 4;
    }

    public static boolean isVideoFormatTested() {
        init();
        // Any stored value other than 0 counts here, including 1.
        return getProps().getSupportsEconomyVideoFormat() != 0;
    }

    public static boolean isSupportingEconomyVideoFormatAtLeast() {
        // True for every stored value except 0 and 1, for example 2, 3 or 4.
        init();
        return (getProps().getSupportsEconomyVideoFormat() != 0) &&
                (getProps().getSupportsEconomyVideoFormat() != 1);
    }

    public static int getHttpServerPort() {
        init();
        return appValues.getHttpServerPort();
    }

    /**
     * Lists the ids of slots in state 2, each followed by a comma: slots a and b give "a,b,", none
     * gives "". Iterates a snapshot of slots, so changes to the list during the loop don't affect
     * it.
     */
    public static synchronized String getUnsubscribedSlotsAsString() {
        init();

        StringBuffer buf = new StringBuffer();
        for (Slot slot : new ArrayList<Slot>(slots)) {
            if (slot.getSlotState() == 2) {
                buf.append(slot.getId());
                buf.append(',');
            }
        }
        return buf.toString();
    }

    /**
     * For each slot not in state 2, adds "timestamp:localUrl," for each deleted clip whose entry
     * is not a DummyEntry; a first-view date of 0 or less leaves the timestamp out, giving
     * ":localUrl,".
     */
    public static String getDeletedclipsAsString() {
        init();

        StringBuffer buf = new StringBuffer();
        for (Slot slot : new ArrayList<Slot>(slots)) {
            if (slot.getSlotState() != 2) {
                for (Clip clip : slot.getClips()) {
                    if (clip.isDeleted() && !(clip.getEntry() instanceof DummyEntry)) {
                        if (clip.getFirstViewDate() > 0) {
                            buf.append(tv.privotia.android.util.Util.getTimeStamp(clip.getFirstViewDate()));
                        }
                        buf.append(":");
                        buf.append(clip.getEntry().getLocalUrl());
                        buf.append(',');
                    }
                }
            }
        }
        return buf.toString();
    }

    /**
     * Same format as getDeletedclipsAsString, but for every non-dummy clip of the slots not in
     * state 2, deleted or not.
     */
    public static String getPlaylistcClipsAsString() {
        String clipString;
        init();

        StringBuffer buf = new StringBuffer();
        for (Slot slot : new ArrayList<Slot>(slots)) {
            if (slot.getSlotState() != 2) {
                for (Clip clip : slot.getClips()) {
                    if (!(clip.getEntry() instanceof DummyEntry)) {
                        if (clip.getFirstViewDate() > 0) {
                            buf.append(tv.privotia.android.util.Util.getTimeStamp(clip.getFirstViewDate()));
                        }
                        buf.append(":");
                        buf.append(clip.getEntry().getLocalUrl());
                        buf.append(',');
                    }
                }
            }
        }
        clipString = buf.toString();
        return clipString;
    }

    /**
     * A clip is listed when its entry is in download state 2 and its file exists, or when it is
     * pending: another download state, seen state 1 and not IBookmark-deletable. Items are joined
     * without a trailing comma.
     */
    public static String getAvailableClipsAsString() {
        init();

        StringBuffer buf = new StringBuffer();
        for (Slot slot : new ArrayList<Slot>(slots)) {
            if (slot.getSlotState() != 2) {
                boolean hasAvailableClip = false;
                for (Clip clip : slot.getClips()) {
                    boolean isPending = clip.getEntry().getDownloadState() != 2 && clip.getSeenState() == 1
                            && !clip.getEntry().isIBookmarkDeletable();
                    if ((clip.getEntry().getDownloadState() == 2
                            && FileSystemController.entryExistsOnFS(clip.getEntry().getLocalUrl())) || isPending) {
                        // The comma goes before an item and only when the buffer doesn't already
                        // end with one. Example: slot A has one listed clip x first viewed at time
                        // t, slot B has none and its own list is "q"; the result is "t':x,q" with
                        // t' the formatted timestamp.
                        if (buf.length() > 0 && buf.charAt(buf.length() - 1) != ',') {
                            buf.append(",");
                        }
                        if (clip.getFirstViewDate() > 0) {
                            buf.append(tv.privotia.android.util.Util.getTimeStamp(clip.getFirstViewDate()));
                        }
                        buf.append(":");
                        buf.append(clip.getEntry().getLocalUrl());
                        hasAvailableClip = true;
                    }
                }
                // no clip of this slot is available, so report the slot's own list instead
                if (!hasAvailableClip) {
                    if (buf.length() > 0 && buf.charAt(buf.length() - 1) != ',') {
                        buf.append(",");
                    }
                    // The slot's own available-clips string is appended unchanged, so its format
                    // must match the "timestamp:localUrl" items around it.
                    buf.append(slot.getAvailableClips());
                }
            }
        }
        return buf.toString();
    }

    /**
     * Only clips in download state 2 whose file exists count here, with no pending case; an
     * unknown slot id or a slot in state 2 gives "".
     */
    public static String getAvailableClipsFromSlotAsString(String slotId) {
        init();

        Slot slot = getSlot(slotId);
        if (slot == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        if (slot.getSlotState() != 2) {
            for (Clip clip : slot.getClips()) {
                if (clip.getEntry().getDownloadState() == 2
                        && FileSystemController.entryExistsOnFS(clip.getEntry().getLocalUrl())) {
                    if (buf.length() > 0 && buf.charAt(buf.length() - 1) != ',') {
                        buf.append(",");
                    }
                    if (clip.getFirstViewDate() > 0) {
                        buf.append(tv.privotia.android.util.Util.getTimeStamp(clip.getFirstViewDate()));
                    }
                    buf.append(":");
                    buf.append(clip.getEntry().getLocalUrl());
                }
            }
        }
        return buf.toString();
    }

    /**
     * Same filter as getAvailableClipsFromSlotAsString, but returns the clip ids in the slot's
     * clip order; an unknown slot gives an empty list.
     */
    public static List<String> getAvailableClipsFromSlotAsStringList(String slotId) {
        init();

        Slot slot = getSlot(slotId);
        List<String> clipIds = new ArrayList<String>();
        if (slot == null) {
            return clipIds;
        }
        if (slot.getSlotState() != 2) {
            for (Clip clip : slot.getClips()) {
                if (clip.getEntry().getDownloadState() == 2
                        && FileSystemController.entryExistsOnFS(clip.getEntry().getLocalUrl())) {
                    clipIds.add(clip.getClipId());
                }
            }
        }
        return clipIds;
    }

    public static int getEntryCount() {
        init();
        return entries.size();
    }

    /**
     * A null argument keeps the current db. The given database stays in use only when the
     * collections are already built; if init() has to rebuild, it replaces db with a fresh helper
     * database.
     */
    public static void init(SQLiteDatabase database) {
        if (database != null) {
            db = database;
        }
        Cache.init();
    }


    /**
     * Synchronized on Cache.class, like the other static synchronized methods, so two threads
     * can't rebuild at once. Only the sixteen fields in this check trigger a rebuild; the others
     * are rebuilt as a side effect.
     */
    public static synchronized void init() {
        if ((entries == null) ||
                (entryNames == null) ||
                (cacheAdNames == null) ||
                (db == null) ||
                (slots == null) ||
                (slotIds == null) ||
                (appValues == null) ||
                (ads == null) ||
                (adIds == null) ||
                (adCdefs == null) ||
                (bookingSlides == null) ||
                (bookingSlideIds == null) ||
                (brandedChannels == null) ||
                (brandedChannelsIds == null) ||
                (appSponsorship == null) ||
                (appSponsorshipIds == null)) {
            // A new helper is opened on each rebuild, replacing any database set earlier.
            db = new Cache(App.getInstance()).getWritableDatabase();

            // Rebuilding discards buffered tracks and starts an empty list.
            tracks = new ArrayList<String>();
            entries = Entry.readEntries(db);
            entryNames = new HashMap<String, Entry>();
            cacheAdNames = new HashMap<String, Entry>();
            // With duplicate localUrls the later entry wins in both maps; rememberCatalogEntry
            // picks the catalog and its backup during the same pass.
            for (int i = 0; i < entries.size(); i++) {
                Entry entry = entries.get(i);
                entryNames.put(entry.getLocalUrl(), entry);
                if (entry.getType() == 36) {
                    cacheAdNames.put(entry.getLocalUrl(), entry);
                }
                rememberCatalogEntry(entry);
            }

            // Slots must be read before clips and ads: the clip loop attaches each clip to its
            // slot and Ad.readAds receives the slot ids.
            slots = Slot.readSlots(db);
            slotIds = new HashMap<String, Slot>();
            for (int i = 0; i < slots.size(); i++) {
                Slot slot = slots.get(i);
                slotIds.put(slot.getId(), slot);
            }

            List<Clip> clips = Clip.readClips(db);
            entryIdsToClip = new HashMap<String, Clip>();
            clipIdToSelectedClip = new HashMap<String, Clip>();
            // Every clip is appended to its slot here, so the slots' clip lists are complete only
            // after this loop. DummyEntry clips go into clipIdToSelectedClip by clip id, all
            // others into entryIdsToClip by localUrl.
            for (Clip clip : clips) {
                if (clip.getEntry() instanceof DummyEntry) {
                    clipIdToSelectedClip.put(clip.getClipId(), clip);
                } else {
                    entryIdsToClip.put(clip.getEntry().getLocalUrl(), clip);
                }
                clip.getSlot().addClip(clip);
            }

            ads = Ad.readAds(db, slotIds.keySet());
            adIds = new HashMap<String, Ad>();
            adCdefs = new HashMap<Integer, Ad>();
            for (int i = 0; i < ads.size(); i++) {
                Ad ad = ads.get(i);
                adIds.put(ad.getAdId(), ad);
                adCdefs.put(ad.getCacampaignId(), ad);
            }
            appSponsorship = new ArrayList<Ad>();
            appSponsorshipIds = new HashMap<String, Ad>();
            brandedChannels = new ArrayList<Ad>();
            brandedChannelsIds = new HashMap<String, Ad>();

            // An ad with a type 26 entry lands in appSponsorship and one with type 27 in
            // brandedChannels; ads with another type or no entry stay only in ads, adIds and
            // adCdefs.
            for (Ad ad : ads) {
                if ((ad.getEntry() != null) && (ad.getEntry().getType() == 26)) {
                    appSponsorship.add(ad);
                    appSponsorshipIds.put(ad.getEntry().getLocalUrl(), ad);
                } else if ((ad.getEntry() != null) && (ad.getEntry().getType() == 27)) {
                    brandedChannels.add(ad);
                    brandedChannelsIds.put(ad.getEntry().getLocalUrl(), ad);
                }
            }

            bookingSlides = BookingSlide.readSlides(db);
            bookingSlideIds = new HashMap<String, BookingSlide>();
            for (int i = 0; i < bookingSlides.size(); i++) {
                BookingSlide slide = bookingSlides.get(i);
                bookingSlideIds.put(slide.getSlotId(), slide);
            }

            appValues = AppValues.readAppValues(db);
            // Must follow the appValues assignment: fixNotifications calls updateSlots, which
            // re-enters init on the same reentrant lock, and it skips the rebuild only because
            // every checked field is already set.
            fixNotifications();

            offlineAds = OfflineAd.readUnseenOfflineAds(db);
            offlineTrackings = OfflineTracking.readUnpingedOfflineTrackings(db);

            sVideoAdvCaches = new HashMap<String, VideoAdvCache>();
            // Video ad caches are keyed by ad URL, so a later row with the same URL replaces an
            // earlier one.
            for (VideoAdvCache videoAdvCache : VideoAdvCache.readVideoAdvCaches(db)) {
                sVideoAdvCaches.put(videoAdvCache.getAdUrl(), videoAdvCache);
            }
        } else if (!db.isOpen()) {
            // Collections are kept; only the closed connection is replaced.
            db = new Cache(App.getInstance()).getWritableDatabase();
        }

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates eleven tables through each type's own createTable, including TrackingUrl, which
        // deleteDB does not drop.
        Entry.createTable(db);
        Slot.createTable(db);
        Clip.createTable(db);
        Track.createTable(db);
        Ad.createTable(db);
        AppValues.createTable(db);
        BookingSlide.createTable(db);
        OfflineAd.createTable(db);
        OfflineTracking.createTable(db);
        VideoAdvCache.createTable(db);
        TrackingUrl.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases older than version 78 are not migrated: their tables are dropped and recreated
        // empty.
        if (oldVersion < 78) {
            deleteDB(db);
            onCreate(db);
            return;
        }
        // With equal or lower newVersion nothing is migrated. The switch enters at the stored
        // version and falls through, so an upgrade from 95 to 103 runs the steps for 95 through
        // 102; a version with no case goes to default and runs none.
        if (newVersion > oldVersion) {
            try {
                // every case falls through to the steps of the later versions
                switch (oldVersion) {
                    case 78:
                        db.execSQL("ALTER TABLE AD ADD x SHORT DEFAULT 0");
                    case 79:
                        db.execSQL("ALTER TABLE AD ADD y SHORT DEFAULT 0");
                        db.execSQL("ALTER TABLE AD ADD z SHORT DEFAULT 0");
                    case 80:
                        db.execSQL("ALTER TABLE AD ADD aa SHORT DEFAULT 0");
                        db.execSQL("ALTER TABLE AD ADD ab SHORT DEFAULT 0");
                        db.execSQL("ALTER TABLE AD ADD ac SHORT DEFAULT 0");
                        VideoAdvCache.createTable(db);
                        db.execSQL("ALTER TABLE S ADD ae SHORT DEFAULT 0");
                        db.execSQL("ALTER TABLE S ADD af SHORT DEFAULT -1");
                        db.execSQL("ALTER TABLE S ADD ag SHORT DEFAULT -1");
                        db.execSQL("ALTER TABLE E ADD aac SHORT DEFAULT 0");
                    case 82:
                        db.execSQL("ALTER TABLE AD ADD ad TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE AD ADD ae TEXT DEFAULT ''");
                    case 83:
                        db.execSQL("ALTER TABLE S ADD ah INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE C ADD q SHORT DEFAULT 0");
                    case 84:
                        db.execSQL("ALTER TABLE S ADD ai TEXT DEFAULT ''");
                    case 85:
                        db.execSQL("ALTER TABLE S ADD aj SHORT DEFAULT 0");
                    case 86:
                        db.execSQL("ALTER TABLE S ADD ak SHORT DEFAULT 0");
                        db.execSQL("ALTER TABLE S ADD al TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE AD ADD af SHORT DEFAULT 0");
                    case 87:
                        db.execSQL("ALTER TABLE AD ADD ag TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE AD ADD ah TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE AD ADD ai SHORT DEFAULT 0");
                        db.execSQL("ALTER TABLE AD ADD aj LONG DEFAULT 0");
                        db.execSQL("ALTER TABLE OT ADD e LONG DEFAULT 8640000000");
                    case 88:
                        db.execSQL("ALTER TABLE S ADD am SHORT DEFAULT 2");
                    case 89:
                        db.execSQL("ALTER TABLE S ADD an LONG DEFAULT 0");
                    case 90:
                        db.execSQL("ALTER TABLE C ADD r LONG DEFAULT 0");
                    case 91:
                        db.execSQL("ALTER TABLE E ADD aad INTEGER DEFAULT 0");
                    case 92:
                        db.execSQL("ALTER TABLE S ADD ao TEXT DEFAULT ''");
                    case 93:
                        db.execSQL("ALTER TABLE E ADD aae TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE E ADD aaf TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE S ADD ap SHORT DEFAULT 0");
                        db.execSQL("ALTER TABLE S ADD aq INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE S ADD ar TEXT  DEFAULT ''");
                    case 94:
                        db.execSQL("ALTER TABLE E ADD aag INTEGER DEFAULT 0");
                    case 95:
                        db.execSQL("ALTER TABLE S ADD at INTEGER DEFAULT 0");
                    case 96:
                        db.execSQL("ALTER TABLE S ADD au DATE");
                        db.execSQL("ALTER TABLE S ADD av DATE");
                    case 97:
                        db.execSQL("ALTER TABLE S ADD aw TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE E ADD aah TEXT DEFAULT ''");
                    case 98:
                        TrackingUrl.createTable(db);
                    case 99:
                        db.execSQL("ALTER TABLE V ADD ax TEXT DEFAULT ''");
                    case 100:
                        db.execSQL("ALTER TABLE AD ADD ak SHORT DEFAULT 0");
                    case 101:
                        db.execSQL("ALTER TABLE AD ADD al SHORT DEFAULT 0");
                    case 102:
                        db.execSQL("ALTER TABLE E ADD aai SHORT DEFAULT 0");
                        break;
                    default:
                        break;
                }
                // Reached only when every statement ran without an exception.
                updated = true;
            } catch (Exception e) {
                // Any failing statement drops the tables deleteDB names and runs onCreate again,
                // so the stored data is lost instead of half migrated.
                deleteDB(db);
                onCreate(db);
            }
        }
    }

    /**
     * Uses DROP TABLE IF EXISTS, so a table that was never created is no error.
     */
    private void deleteDB(SQLiteDatabase db) {
        String dropTableEntry = "DROP TABLE IF EXISTS E";
        String dropTableSlot = "DROP TABLE IF EXISTS S";
        String dropTableClip = "DROP TABLE IF EXISTS C";
        String dropTableTracking = "DROP TABLE IF EXISTS T";
        String dropTableAd = "DROP TABLE IF EXISTS AD";
        String dropAppValues = "DROP TABLE IF EXISTS V";
        String dropBookingSlides = "DROP TABLE IF EXISTS BS";
        String dropOfflineAds = "DROP TABLE IF EXISTS OA";
        String dropOfflineTrackings = "DROP TABLE IF EXISTS OT";
        String dropVideoAdvCaches = "DROP TABLE IF EXISTS VAC";

        db.execSQL(dropTableEntry);
        db.execSQL(dropTableSlot);
        db.execSQL(dropTableClip);
        db.execSQL(dropTableTracking);
        db.execSQL(dropTableAd);
        db.execSQL(dropAppValues);
        db.execSQL(dropBookingSlides);
        db.execSQL(dropOfflineAds);
        db.execSQL(dropOfflineTrackings);
        db.execSQL(dropVideoAdvCaches);
    }

    public static void createSubscribedSlot(String slotId, boolean autoSubscribed) {
        // Creates or reuses the slot with null name and description and an empty preview
        // reference.
        createSubscribedSlot(slotId, null, null, "", autoSubscribed);
    }

    public static void createSubscribedSlot(String slotId, String anActiveSlide, boolean autoSubscribed) {
        createSubscribedSlot(slotId, null, null, anActiveSlide, autoSubscribed);
    }

    /**
     * A new slot gets sync mode 0 and pos equal to the number of slots with sync mode above 0 not
     * in state 2, so it lands right after them. An existing slot is first taken out of slots; pos
     * stays 0 for it, so the shift loop raises every other slot's pos by one.
     */
    public static synchronized void createSubscribedSlot(String slotId, String name, String description,
                                                         String anActiveSlide, boolean autoSubscribed) {
        init();

        Slot slot = getSlot(slotId);
        int pos = 0;
        if (slot == null) {
            slot = new Slot(slotId, 0, true);
            slot.setName(name);
            slot.setDescription(description);
            slot.setPreviewref(anActiveSlide);
            slot.setPreviewBigRef(anActiveSlide);
            slot.setSyncMode(0);
            // Example: slots P and Q with sync mode 1 at pos 0 and 1 and R with sync mode 0 at pos
            // 2 give pos 2; R moves to 3 and the new slot is inserted at index 2.
            pos = countSlotWithSyncModeGreaterThen(0);
            slot.setPos(pos);
        } else {
            slots.remove(slot);
        }

        // On a hotsplots connection a slot that is not a cached slot gets a short toast, posted to
        // the main thread's Looper so this method can run on any thread.
        if (HotsplotsHelper.getInstance().isHotsplotsConnection() && !slot.isCachedSlot()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Toast.makeText needs a thread with a Looper, so the toast is shown on the
                    // main thread's Looper.
                    Toast.makeText(App.getInstance(),
                            "F\u00fcr diese Sendung k\u00f6nnen derzeit keine Folgen geladen werden.", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // A cached slot is turned into a normal one and gets the computed pos, which is 0 when it
        // already existed.
        if (slot.isCachedSlot()) {
            slot.setIsCachedSlot(false);
            slot.setPos(pos);
        }
        slot.setSlotState(1);
        // The slot itself is not in slots at this point, so only the others are shifted.
        for (Slot aSlot : new ArrayList<Slot>(slots)) {
            int p = aSlot.getPos();
            if (p >= pos) {
                aSlot.setPos(p + 1);
            }
        }
        // The pos doubles as the list index; when it is beyond the end, the slot is appended and
        // its pos set to its real index.
        if (slots.size() > slot.getPos()) {
            slots.add(slot.getPos(), slot);
        } else {
            slots.add(slot);
            slot.setPos(slots.size() - 1); //append to back
        }
        slotIds.put(slot.getId(), slot);

        // All slots are written, because the shift loop may have changed any of their positions.
        Slot.writeNewSlots(db, slots);
    }

    /**
     * Values that updateSlot copies onto one clip; mClipId is compared with getClipIdForPath of
     * each clip in the slot.
     */
    public static class ClipUpdateSet {
        public String mClipId;
        public int mLastPos;
        public long mLastViewDate;
        public boolean mDeleted;
        public long mCreationDate;
        public long mLastPlayDate;

        public ClipUpdateSet(String clipId, long lastViewDate, int lastPos,
                             boolean deleted, long creationDate, long lastPlayDate) {
            mClipId = clipId;
            mLastPos = lastPos;
            mLastViewDate = lastViewDate;
            mDeleted = deleted;
            mCreationDate = creationDate;
            mLastPlayDate = lastPlayDate;
        }
    }

    /**
     * The slot row is written first, then each update set is matched to a clip by its path-derived
     * id; unmatched sets are skipped. mLastViewDate becomes the clip's first-view date, and all
     * the slot's clips are written, changed or not.
     */
    public static void updateSlot(String slotId, long slotLastOpened, int slotPos, ClipUpdateSet[] clips) {
        Slot slot = getSlot(slotId);
        if (slot != null) {
            slot.setLastOpened(slotLastOpened);
            slot.setPos(slotPos);

            ArrayList<Slot> slotsToUpdate = new ArrayList<Slot>();
            slotsToUpdate.add(slot);

            Slot.writeSlots(db, slotsToUpdate);

            HashMap<String, Clip> currentClipsMap = new HashMap<String, Clip>();
            for (Clip clip : slot.getClips()) {
                currentClipsMap.put(getClipIdForPath(clip), clip);
            }
            for (Cache.ClipUpdateSet clipUpdateSet : clips) {
                Clip clip = currentClipsMap.get(clipUpdateSet.mClipId);
                if (clip != null) {
                    clip.setLastPos(clipUpdateSet.mLastPos);
                    clip.setFirstViewDate(clipUpdateSet.mLastViewDate);
                    clip.setLastPlayDate(clipUpdateSet.mLastPlayDate);
                    clip.setDeleted(clipUpdateSet.mDeleted);
                    clip.setCreationDate(clipUpdateSet.mCreationDate);
                }
            }
            Clip.writeClips(db, slot.getClips());
        }
    }

    public static String getClipIdForPath(Clip clip) {
        return getClipIdForPath(clip.getClipId());
    }

    /**
     * Cuts at the first "_t" if there is one, else at the first ".", then strips a leading "c/":
     * "c/abc_t1.mp4" and "c/abc.mp4" both give "abc". A path with neither makes indexOf return -1
     * and substring throw StringIndexOutOfBoundsException.
     */
    public static String getClipIdForPath(String path) {
        int index = path.indexOf("_t");
        String clipId;
        if (index >= 0) {
            clipId = path.substring(0, index);
        } else {
            clipId = path.substring(0, path.indexOf("."));
        }
        return clipId.startsWith("c/") ? clipId.substring(2) : clipId;
    }

    /**
     * True for an existing slot not in state 2 with at least one clip in download state 2; null
     * clips are skipped, and unlike the string builders above it does not check the file on disk.
     */
    public static boolean isSlotAvailableAndHasLoadedClips(String jsonSlotId) {
        init();

        Slot slot = getSlot(jsonSlotId);
        if ((slot == null) || (slot.getSlotState() == 2)) {
            return false;
        }
        for (Clip c : slot.getClips()) {
            if (c == null) {
                continue;
            }
            if (c.getEntry().getDownloadState() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares each clip's localUrl, converted by localUrlToClipId, with the given id and returns
     * the first match or null; slot must not be null.
     */
    public static Clip findClipFromSlotByClipId(String previewUrlFromIntent, Slot slot) {
        init();

        for (Clip c : slot.getClips()) {
            String previewClipid = tv.privotia.android.util.Util.localUrlToClipId(c.getEntry().getLocalUrl());
            if (previewClipid.equals(previewUrlFromIntent)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Only clips with a real entry are found, through entryIdsToClip; jsonClip supplies just the
     * localUrl key.
     */
    public static void setClipLength(Clip jsonClip, long length) {
        init();

        Clip clip = entryIdsToClip.get(jsonClip.getEntry().getLocalUrl());
        if (clip != null) {
            Entry entry = clip.getEntry();
            entry.setFileLenght(length);
            Cache.updateEntry(entry);
        }
    }

    public static void setCreationDate(Clip jsonClip, long time) {
        init();

        // The map is chosen by the entry's class, so a DummyEntry clip is looked up in
        // clipIdToSelectedClip and any other in entryIdsToClip.
        Clip clip = null;
        if (jsonClip.getEntry() instanceof DummyEntry) {
            clip = clipIdToSelectedClip.get(jsonClip.getEntry().getLocalUrl());
        } else {
            clip = entryIdsToClip.get(jsonClip.getEntry().getLocalUrl());
        }
        if (clip != null) {
            clip.setCreationDate(time);
            // updateClip writes only when the clip reports a change.
            Cache.updateClip(clip);
        }

    }

    public static void setLastPos(Clip jsonClip, int lastPos) {
        init();

        Clip clip = null;
        if (jsonClip.getEntry() instanceof DummyEntry) {
            clip = clipIdToSelectedClip.get(jsonClip.getEntry().getLocalUrl());
        } else {
            clip = entryIdsToClip.get(jsonClip.getEntry().getLocalUrl());
        }
        if (clip != null) {
            clip.setLastPos(lastPos);
            Cache.updateClip(clip);
        }
        // jsonClip is updated even when no cached clip was found, so the caller's copy reflects
        // the new position.
        jsonClip.setLastPos(lastPos);
    }

    public static void setClipDeleted(Clip clipFromJSON) {
        init();

        Clip clip = null;

        // A DummyEntry clip is removed from its slot, the database and the map outright; if none
        // is cached, the null check below makes the call a no-op.
        if (clipFromJSON.getEntry() instanceof DummyEntry) {
            clip = clipIdToSelectedClip.get(clipFromJSON.getEntry().getLocalUrl());
            if (clip != null) {
                clip.getSlot().removeClip(clip);
                Clip.deleteClip(db, clip.getEntry().getLocalUrl());
                clipIdToSelectedClip.remove(clip.getEntry().getLocalUrl());
                return;
            }
        } else {
            clip = entryIdsToClip.get(clipFromJSON.getEntry().getLocalUrl());
        }
        // A real clip is only flagged deleted and stays in memory; a bookmark is turned off first
        // through toggleBookmark, then the clip is written directly instead of through the writer.
        if (clip != null) {
            clip.setDeleted(true);
            if (clip.isBookmark()) {
                toggleBookmark(clip);
            }
            ArrayList<Clip> clips = new ArrayList<Clip>();
            clips.add(clip);
            Clip.updateClips(db, clips);
        }
    }

    public static void setSeenState(Clip jsonClip, int seenState) {
        init();

        Clip clip = entryIdsToClip.get(jsonClip.getEntry().getLocalUrl());
        if (clip != null) {
            // Seen state only rises: a call with a value not above the stored one changes nothing.
            if (seenState > clip.getSeenState()) { // seen state is greater than old state

                clip.setSeenState(seenState);
                Cache.updateClip(clip);
            }
        }
    }

    /**
     * Only clips with real entries appear, each localUrl followed by a comma, in HashMap order.
     */
    public static String getBookmarksAsString() {
        init();

        StringBuffer buf = new StringBuffer();
        for (Clip clip : entryIdsToClip.values()) {
            if (clip.isBookmark()) {
                buf.append(clip.getEntry().getLocalUrl());
                buf.append(',');
            }
        }
        return buf.toString();
    }

    /**
     * Follows the order of the slots list, not the pos values; slots in state 2 are left out.
     */
    public static String getSlotOrderAsString() {
        init();

        StringBuffer buf = new StringBuffer();
        for (Slot slot : new ArrayList<Slot>(slots)) {
            if (slot.getSlotState() != 2) {
                buf.append(slot.getId());
                buf.append(',');
            }
        }
        return buf.toString();
    }

    public static String getSlotSeenAsString() {
        init();

        StringBuffer buf = new StringBuffer();
        for (Slot slot : new ArrayList<Slot>(slots)) {
            if (slot.isSlotSeen()) {
                buf.append(slot.getId());
                buf.append(',');
            }
        }
        return buf.toString();
    }

    /**
     * Acts on the given object directly rather than the cached slot with the same id.
     */
    public static void setSlotSeen(Slot slot) {
        init();

        slot.setSlotSeen();
        Cache.updateSlot(slot);
    }

    /**
     * Makes sure the clip is bookmarked, without turning an existing bookmark off, then sets
     * manual download state 2; both writes go through the writer.
     */
    public static void setManualDownload(Clip jsonClip) {
        init();

        Clip clip = entryIdsToClip.get(jsonClip.getEntry().getLocalUrl());
        if (clip != null) {
            if (!clip.isBookmark()) {
                clip.toggleBookmark();
                Cache.updateClip(clip);
            }
            Entry entry = clip.getEntry();
            entry.setManualDownloadState(2);
            Cache.updateEntry(entry);
        }
    }

    public static void setSlotName(Slot jsonSlot, String name) {
        init();

        // The new name is set in memory only; a later slot write such as updateAll stores it.
        Slot slot = getSlot(jsonSlot.getId());
        if (slot != null) {
            slot.setName(name);
        }
    }

    public static void setSlotDescription(Slot jsonSlot, String description) {
        init();

        // As with setSlotName, the description is not written here.
        Slot slot = getSlot(jsonSlot.getId());
        if (slot != null) {
            slot.setDescription(description);
        }
    }

    public static void setSlotDoNotify(Slot jsonSlot, boolean doNotify) {
        init();

        Slot slot = getSlot(jsonSlot.getId());
        if (slot != null) {
            slot.setDoNotify(doNotify);
            Cache.updateSlot(slot);
        }
    }

    public static void setSlotState(Slot jsonSlot, int slotState) {
        init();

        // Reads slotIds directly after init, with the same result as getSlot.
        Slot slot = slotIds.get(jsonSlot.getId());
        if (slot != null) {
            slot.setSlotState(slotState);
            Cache.updateSlot(slot);
        }
    }

    /**
     * Does nothing while the maps are not built yet, instead of triggering a rebuild.
     */
    public static void setSlotStateWithoutInit(Slot jsonSlot, int slotState) {
        if (slotIds != null) {
            Slot slot = slotIds.get(jsonSlot.getId());
            if (slot != null) {
                slot.setSlotState(slotState);
                Cache.updateSlot(slot);
            }
        }
    }

    public static synchronized void updateSlots() {
        init();
        // Sorts a copy by pos with SlotComparator and renumbers from it, leaving the order of the
        // shared slots list unchanged.
        ArrayList<Slot> copy = new ArrayList<Slot>(slots);
        Collections.sort(copy, new SlotComparator());
        updateSlots(copy);
    }

    public static void setReloadEntry(Entry jsonEntry, boolean reload) {
        init();

        // Looks up the cached entry by localUrl; the passed entry only supplies the key.
        Entry entry = entryNames.get(jsonEntry.getLocalUrl());
        if (entry != null) {
            entry.setReloadEntry(reload);
            Cache.updateEntry(entry);
        }

    }

    /**
     * Wraps the id as "c_" + id + "s" and returns the first key containing it, real clips before
     * dummy ones; for id 42 it searches "c_42s". HashMap order decides among several matching
     * keys.
     */
    public static synchronized Clip getClipFromClipId(String ibookmarkClipId) {
        init();
        String id = "c_" + ibookmarkClipId + "s";
        for (String key : new ArrayList<String>(entryIdsToClip.keySet())) {

            if (key.contains(id)) {
                return entryIdsToClip.get(key);
            }
        }
        for (String key : new ArrayList<String>(clipIdToSelectedClip.keySet())) {
            if (key.contains(id)) {
                return clipIdToSelectedClip.get(key);
            }
        }
        return null;
    }

    public static Clip getClipFromEntryId(String localUrl) {
        init();

        // Real clips take precedence; DummyEntry clips are searched only when no real clip has
        // this localUrl.
        Clip clip = entryIdsToClip.get(localUrl);
        if (clip == null) {
            clip = clipIdToSelectedClip.get(localUrl);
        }

        return clip;
    }

    /**
     * Compares entry ids, not localUrls, and needs a known slot, since getClips is called on the
     * result of getSlot.
     */
    public static boolean isSelectedOrDownloaded(String slotId, String entryId) {
        init();

        Slot slot = getSlot(slotId);
        for (Clip clip : slot.getClips()) {
            if ((clip.getEntry().getId() != null && clip.getEntry().getId().equals(entryId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * id is a localUrl key into entryNames; an unknown id does nothing. A clip already cached only
     * gets its slot position, and the slot is resorted when that changes it.
     */
    public static void addClipToSlot(Slot slot, String id, int pos) {
        init();

        Entry jsonEntry = entryNames.get(id);
        if (jsonEntry != null) {
            Clip jsonClip = new Clip(slot, jsonEntry, true);
            Clip clip = entryIdsToClip.get(jsonClip.getEntry().getLocalUrl());
            // With no real clip yet, a DummyEntry clip stored under the temp entry's id is turned
            // into a real one: its row and map entry are removed, it takes the new entry and is
            // registered by its new localUrl. Otherwise a new clip is added to the slot.
            if (clip == null) {
                clip = clipIdToSelectedClip.get(jsonClip.getEntry().getTempEntry().getId());
                if (clip != null) {
                    String e = jsonClip.getEntry().getTempEntry().getId();
                    clipIdToSelectedClip.remove(e);
                    Clip.deleteClip(db, e);
                    clip.overwriteEntry(jsonClip.getEntry());
                    clip.setPosInSlot(pos);
                } else {
                    clip = jsonClip;
                    clip.setPosInSlot(pos);
                    slot.addClip(clip);
                }
                // The new or converted clip is only stored in memory here; it reaches the database
                // with a later write such as updateAll.
                entryIdsToClip.put(clip.getEntry().getLocalUrl(), clip);
            } else {
                clip.setPosInSlot(pos);
                if (clip.isChanged()) {
                    slot.sortClips();
                }
            }
        }
    }

    public static Entry getEntry(String localUrl) {
        init();
        return entryNames.get(localUrl);
    }

    /**
     * Synchronized on Cache.class, the same lock writeTracking uses while copying and clearing the
     * list, so an add never falls between the copy and the clear.
     */
    public static synchronized void addTrackEntry(String trackEntry) {
        init();
        tracks.add(trackEntry);
    }

    public static void deleteTrackingEntries(long intervallDays) {
        init();
        // Passes the interval straight to Track.deleteTracks, which decides which rows are old
        // enough.
        Track.deleteTracks(db, intervallDays);
    }


    public static void deleteAllTracks() {
        // Skips init, so db must already be set.
        Track.deleteAllTracks(db);
    }

    /**
     * Counts every entry whose download state is not 2, of any type, including ad cache entries.
     */
    public static int getDownloadEntryCount() {
        init();
        int count = 0;
        for (Entry entry : new ArrayList<Entry>(entries)) {
            if (entry.getDownloadState() != 2) {
                count++;
            }
        }
        return count;
    }

    public static ArrayList<Clip> getNewReadyClips() {
        init();

        ArrayList<Clip> readyClips = new ArrayList<Clip>();
        for (Clip clip : getAllClips()) {
            // A clip is ready when its entry is in download state 2, its slot is trusted and it is
            // not flagged deleted; the file on disk is not checked.
            if (clip.getEntry().getDownloadState() == 2 && clip.getSlot().isTrusted() && !clip.isDeleted()) {
                readyClips.add(clip);
            }
        }
        return readyClips;
    }

    /**
     * Walks a snapshot of entries in order and builds a candidate list, then returns the first
     * candidate still below download state 2 whose clip is absent, or not deleted and not in a
     * cached slot. Returns null when nothing qualifies.
     */
    public static Entry getNextDownload() {
        init();
        ArrayList<Entry> possibleDownloads = new ArrayList<Entry>();
        ArrayList<Entry> possibleDownloadsClone = new ArrayList<Entry>(entries);
        ArrayList<Entry> hotsplotsDownloads = new ArrayList<Entry>();
        Iterator<Entry> iterator = possibleDownloadsClone.iterator();
        boolean afterClip = false;
        boolean hasSlotsWithSyncMode = hasSlotsWithSyncMode();

        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            if (entry != null) {
                // Ad cache entries are inserted when the entry before was a clip (one ad, then
                // break) and at the last entry (all remaining ads). Example: for [clip A, clip B,
                // logo] the order is A, ad1, B, the remaining ads, logo.
                boolean isLast = !iterator.hasNext();
                if (afterClip || isLast) {  // put ads right after the clip
                    // Ad cache entries join the queue only while at least one open VAST ad exists;
                    // their download state is checked only in the final loop.
                    if (getOpenVastAds().size() > 0) {
                        ArrayList<Entry> adEntries = getAdCacheEntries();
                        for (Entry adEntry : adEntries) {
                            if (!possibleDownloads.contains(adEntry)) {
                                possibleDownloads.add(adEntry);
                                if (!isLast) {
                                    break;
                                }
                            }
                        }
                    }
                    afterClip = false;
                }
                boolean isDownload=true;
                if (Entry.EntryType.isClip(entry)) {
                    Clip clip = Cache.getClipFromEntryId(entry.getLocalUrl());
                    DownloadController downloadController = DownloadController.getDownloadController();
                    // A clip entry is queued only if the DownloadController accepts its clip;
                    // afterClip is set even when it doesn't, so an ad can still follow it.
                    isDownload = downloadController.isDownloadClip(clip);
                    afterClip = true;
                }
                // entries of type 41 are only downloaded while a slot has sync mode 2
                boolean syncModeAllowsDownload = !(entry.getType() == 41) || hasSlotsWithSyncMode;
                // Types 36 and 31 are never queued from the main walk; only entries in a download
                // state below 2 are.
                if (entry.getType() != 36 && entry.getType() != 31 &&
                        syncModeAllowsDownload && entry.getDownloadState() < 2 && isDownload) {
                    // Entries that HotsplotsHelper allows a URL rewrite for are kept in their own
                    // list so they can be put first.
                    if (HotsplotsHelper.allowUrlRewriteForEntry(entry)) {
                        hotsplotsDownloads.add(entry);
                    } else {
                        possibleDownloads.add(entry);
                    }

                }
            }
        }

        // prioritize hotsplots download
        if (HotsplotsHelper.getInstance().isHotsplotsConnection()) {
            // On a hotsplots connection all other candidates, including inserted ad entries, are
            // dropped, leaving only hotsplots-eligible entries.
            possibleDownloads.clear();
        }
        if (hotsplotsDownloads.size() > 0) {
            possibleDownloads.addAll(0, hotsplotsDownloads);
        }

        if (possibleDownloads.size() > 0) {
            for (Entry possibleDownload : possibleDownloads) {
                if (possibleDownload.getDownloadState() < 2) {
                    Clip clip = Cache.getClipFromEntryId(possibleDownload.getLocalUrl());
                    // Reads as clip == null || (!deleted && !cached slot); getSlot for the clip's
                    // slot id is expected to return a slot.
                    if (clip == null || !clip.isDeleted() && !(getSlot(clip.getSlotId()).isCachedSlot())) {
                        // On hotsplots, a type 17 entry is skipped when the slot using it as
                        // preview is a cached slot.
                        if (HotsplotsHelper.getInstance().isHotsplotsConnection() && possibleDownload.getType() == 17) {
                            Slot slot = getSlotForPreview(possibleDownload.getLocalUrl());
                            if (slot != null && slot.isCachedSlot()) {
                                continue;
                            }
                        }
                        return possibleDownload;
                    }
                }
            }
        } return null;
    }


    /**
     * Entries in download state 4 go back to 0 through setDownloadState, which also writes each
     * one and notifies the DownloadController.
     */
    public static void setNoSpaceEntriesToZero() {
        init();

        for (Entry entry : new ArrayList<Entry>(entries)) {
            if (entry.getDownloadState() == 4) {
                setDownloadState(entry, 0);
            }
        }
    }

    public static void setAllUnfinishedEntriesToZeroStateForHotsplots() {
        init();

        for (Entry entry : new ArrayList<>(entries)) {
            // Only hotsplots-eligible entries not in download state 2 are reset; all entries are
            // then written at once, directly on db.
            if (entry != null && HotsplotsHelper.allowUrlRewriteForEntry(entry) && entry.getDownloadState() != 2) {
                entry.setDownloadState(0);
            }
        }
        Entry.updateEntries(db, entries);
    }

    /**
     * Resets every entry, loaded ones included, and writes the whole list directly.
     */
    public static void setAllEntriesToZeroState() {
        init();

        for (Entry entry : new ArrayList<Entry>(entries)) {
            entry.setDownloadState(0);
        }
        Entry.updateEntries(db, entries);
    }

    public static void removeClipFromCard(Clip swipedClip, boolean deleteCompleteSlot) {
        // Never marks the entry invisible.
        removeClip(swipedClip, deleteCompleteSlot, false);
    }

    /**
     * The state changes are made on swipedClip's own Entry object, and that object is written;
     * nothing happens when no real clip is cached for its localUrl. deleteCompleteSlot chooses
     * manual download state 0, otherwise 1.
     */
    public static void removeClip(Clip swipedClip, boolean deleteCompleteSlot, boolean setLastSlotInvisible) {
        init();

        Entry entry = swipedClip.getEntry();
        if (entry == null) {
            return;
        }
        Clip clip = entryIdsToClip.get(entry.getLocalUrl());
        if (clip != null) {
            if (clip.isBookmark()) {
                clip.toggleBookmark();
                Cache.updateClip(clip);
            }
            if (deleteCompleteSlot) {
                entry.setManualDownloadState(0);
            } else {
                entry.setManualDownloadState(1);
            }
            if (setLastSlotInvisible) {
                entry.setInvisible(true);
            }
            entry.setDownloadState(0);
            Cache.updateEntry(entry);
        }
    }

    public static void deleteClipAndEntryForPurchase(Clip clip) {
        init();

        Clip clipToDelete = null;
        Entry entry = clip.getEntry();
        // A DummyEntry clip is removed from its slot, database and map; nothing else is touched.
        if (clip.getEntry() instanceof DummyEntry) {
            clipToDelete = clipIdToSelectedClip.get(clip.getEntry().getLocalUrl());
            if (clipToDelete != null) {
                clipToDelete.getSlot().removeClip(clipToDelete);
                Clip.deleteClip(db, clipToDelete.getEntry().getLocalUrl());
                clipIdToSelectedClip.remove(clipToDelete.getEntry().getLocalUrl());
                return;
            }
        } else {
            clipToDelete = entryIdsToClip.get(entry.getLocalUrl());
        }

        // For a real clip the download state is reset (with its writer write and notification)
        // before the clip and entry rows are deleted and the objects are dropped from the slot,
        // the maps and entries.
        if (clipToDelete != null) {
            setDownloadState(clipToDelete.getEntry(), 0);
            Clip.deleteClip(db, clipToDelete.getEntry().getLocalUrl());
            Entry.deleteEntry(db, clipToDelete.getEntry());
            clipToDelete.getSlot().removeClip(clipToDelete);
            entryIdsToClip.remove(clipToDelete.getEntry().getLocalUrl());

            entries.remove(clipToDelete.getEntry());
            entryNames.remove(clipToDelete.getEntry().getLocalUrl());
        }
    }


    public static void setDownloadState(Entry jsonEntry, int downloadState) {
        init();

        Entry entry = null;
        // A null argument or an unknown localUrl does nothing; otherwise the write is queued and
        // the DownloadController is notified with the localUrl.
        if (jsonEntry != null) {
            entry = entryNames.get(jsonEntry.getLocalUrl());
        }
        if (entry != null) {
            entry.setDownloadState(downloadState);
            Cache.updateEntry(entry);

            DownloadController downloadController = DownloadController.getDownloadController();
            downloadController.notifyState(entry.getLocalUrl());
        }
    }

    /**
     * Includes clips of slots in state 2, in slot-list order.
     */
    public static synchronized ArrayList<Clip> getAllClips() {
        init();

        ArrayList<Clip> temp = new ArrayList<Clip>();
        for (Slot slot : new ArrayList<Slot>(slots)) {
            for (Clip clip : slot.getClips()) {
                temp.add(clip);
            }

        }
        return temp;
    }

    public static boolean hasEntries() {
        init();
        return entryNames.size() > 0;
    }

    /**
     * Removes every given clip and its entry from memory, then deletes the rows in two batch
     * calls. Slots holding an IBookmark-deletable entry are marked first.
     */
    public synchronized static void deleteDeletableEntriesAndClips(ArrayList<Clip> clips) {
        init();

        ArrayList<String> clipsIds = new ArrayList<String>();
        // Shadows the static field, which is why the static list is named as Cache.entries below.
        ArrayList<Entry> entries = new ArrayList<Entry>();
        for (Clip clip : clips) {
            if (clip.getEntry().isIBookmarkDeletable()) {
                clip.getSlot().setIBookmarkDeleted();
            }
            clipsIds.add(clip.getClipId());
            clip.getSlot().removeClip(clip);
            if (clip.getEntry() instanceof DummyEntry) {
                clipIdToSelectedClip.remove(clip.getEntry().getLocalUrl());
            } else {
                entryIdsToClip.remove(clip.getEntry().getLocalUrl());
            }
            entries.add(clip.getEntry());
            Cache.entries.remove(clip.getEntry());
            entryNames.remove(clip.getEntry().getLocalUrl());
        }
        // Removing them from oldEntries keeps the next cleanup from handling entries that are
        // already gone.
        if (oldEntries != null) {
            for (Entry entry : entries) {
                oldEntries.remove(entry.getLocalUrl());
            }
        }

        Entry.deleteEntries(db, entries);
        Clip.deleteClips(db, clipsIds);
    }

    /**
     * Deletes the first clip whose entry is still in oldEntries and not of type 3, and returns its
     * localUrl; null clips are skipped, and with oldEntries null nothing is deleted.
     */
    public static String deleteFirstInvalidClipOfSlot(Slot slot) {
        init();

        for (Clip clip : slot.getClips()) {
            if (clip == null || oldEntries == null || clip.getEntry().getType() == 3
                    || !oldEntries.containsKey(clip.getEntry().getLocalUrl())) {
                continue;
            }
            String localUrl = clip.getEntry().getLocalUrl();
            slot.removeClip(clip);
            if (clip.getEntry() instanceof DummyEntry) {
                clipIdToSelectedClip.remove(clip.getEntry().getLocalUrl());
            } else {
                entryIdsToClip.remove(clip.getEntry().getLocalUrl());
            }
            entries.remove(clip.getEntry());
            entryNames.remove(clip.getEntry().getLocalUrl());
            oldEntries.remove(clip.getEntry().getLocalUrl());

            ArrayList<Entry> entriesToDelete = new ArrayList<Entry>();
            entriesToDelete.add(clip.getEntry());
            Entry.deleteEntries(db, entriesToDelete);
            ArrayList<String> clipsIds = new ArrayList<String>();
            clipsIds.add(clip.getClipId());
            Clip.deleteClips(db, clipsIds);
            // Returning right after removeClip means the loop never advances past the removal.
            return localUrl;
        }
        return null;
    }

    public static boolean hasCachedAds() {
        init();
        return (cacheAdNames.size() > 0) || sVideoAdvCaches.size() > 0;
    }

    /**
     * Lists ad ids whose entry has type 38 or 14 and is embedded. Skips init, and any exception
     * ends the loop and returns the ids collected so far.
     */
    public synchronized static ArrayList<String> getEmbeddedAdIds() {
        ArrayList<String> adIdList = new ArrayList<String>();
        ArrayList<Ad> adList = new ArrayList<Ad>(ads);
        try {
            for (Ad ad : adList) {
                if (ad.getEntry() == null) {
                    continue;
                }
                int type = ad.getEntry().getType();
                if (type == 38 || type == 14) {
                    if (!ad.isEmbedded()) {
                        continue;
                    }
                }
                else {
                    continue;
                }

                adIdList.add(ad.getAdId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adIdList;
    }

    public static ArrayList<Entry> getAdCacheEntries() {
        init();
        ArrayList<Entry> cacheEntries = new ArrayList<Entry>();
        if (entries != null) {
            ArrayList<Entry> entriesCopy = new ArrayList<Entry>(entries);
            for (Entry entry : entriesCopy) {
                // Keeps type 36 entries in the order of entries, which getNextDownload relies on
                // when queuing ad entries.
                if (entry != null && entry.getType() == 36) {
                    cacheEntries.add(entry);
                }
            }
        }
        return cacheEntries;
    }

    public static ArrayList<String> getKidsSecureProductIds() {
        init();
        ArrayList<String> productIds = new ArrayList<String>();
        if (entries != null) {
            ArrayList<Entry> entriesCopy = new ArrayList<Entry>(entries);
            for (Entry entry : entriesCopy) {
                if (entry != null && entry.getType() == 34) {
                    productIds.add(entry.getLocalUrl());
                }
            }
        }
        return productIds;
    }

    public static ArrayList<Ad> getOpenVastAds() {
        init();
        ArrayList<Ad> adList = new ArrayList<Ad>();
        ArrayList<Ad> adListCopy = new ArrayList<>(ads);
        // In show-room mode, read from default shared preferences, only type 38 ads flagged as
        // test ads are returned; otherwise every type 38 ad.
        boolean showRoomMode = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getBoolean("Is71showRoomMode", false);
        for (Ad ad : adListCopy) {
            if ((ad.getEntry() != null) && (ad.getEntry().getType() == 38)) {
                if (showRoomMode) {
                    if (ad.getEntry().isTestAd()) {
                        adList.add(ad);
                    }
                }
                else {
                    adList.add(ad);
                }
            }
        }
        return adList;
    }

    public static List<String> getAllAdZipNames() {
        init();

        List<String> result = new ArrayList<String>();
        for (Ad ad : new ArrayList<>(ads)) {
            if (ad.getEntry() != null) {
                String adLocalUrl = ad.getEntry().getLocalUrl();
                // Locale.ROOT keeps the upper-casing independent of the device locale, so ".zip"
                // and ".ZIP" both match everywhere.
                if (adLocalUrl.toUpperCase(Locale.ROOT).endsWith(".ZIP")) {
                    result.add(adLocalUrl);
                }
            }
        }
        return result;
    }

    public static Entry getCatalogTemplate() {
        init();

        // Returns the first type 31 entry in list order, or null.
        for (Entry entry : new ArrayList<Entry>(entries)) {
            if (entry.getType() == 31) {
                return entry;
            }
        }
        return null;
    }

    public static List<Entry> getProductsForClipList(Entry productList) {
        init();

        // Each product reference may hold several comma-separated ids: ["a,b", "c"] looks up a, b
        // and c. Unknown ids are skipped and duplicates kept.
        List<String> refIds = productList.getProdutRefs();
        List<Entry> products = new ArrayList<Entry>();
        for (String refIdSet : refIds) {
            String[] ref = refIdSet.split(",");
            for (String refId : ref) {
                Entry product = entryNames.get(refId);
                if (product != null) {
                    products.add(product);
                }
            }
        }
        return products;
    }


    public static ArrayList<Entry> getPurchasedProducts() {
        return getPurchasedProducts(false);
    }

    public static ArrayList<Entry> getPurchasedProducts(boolean includeAdopted) {
        init();

        ArrayList<Entry> adoptedProducts = new ArrayList<Entry>();
        for (Entry entry : new ArrayList<Entry>(entries)) {
            if (entry.getType() == 32) {
                // A type 32 entry qualifies when its purchase-until date is set and after time 0,
                // or, with includeAdopted, when it is adopted.
                if ((entry.getPurchasedUntil() != null && entry.getPurchasedUntil().getTime() > 0) || (includeAdopted && entry.isAdopted())) {
                    adoptedProducts.add(entry);
                }
            }
        }
        return adoptedProducts;
    }

    public static ArrayList<Entry> getAdoptedProducts() {
        init();

        ArrayList<Entry> adoptedProducts = new ArrayList<Entry>();
        for (Entry entry : new ArrayList<Entry>(entries)) {
            if (entry.getType() == 32) {
                if (entry.isAdopted()) {
                    adoptedProducts.add(entry);
                }
            }
        }
        return adoptedProducts;
    }

    /**
     * storeToken must not be null, because equals is called on it.
     */
    public static Entry findProductByStoreToken(String storeToken) {
        init();

        for (Entry entry : new ArrayList<Entry>(entries)) {
            if (entry.getType() == 32) {
                String token = entry.getStoreToken();
                if (storeToken.equals(token)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Builds "clipId:slotId" pairs for DummyEntry clips in every slot, state 2 slots included,
     * joined by commas without a trailing one; returns null rather than "" when there are none.
     * Skips init.
     */
    public static String getPremiumClips() {
        StringBuffer buf = new StringBuffer();
        for (Slot slot : new ArrayList<Slot>(slots)) {
            for (Clip clip : slot.getClips()) {
                if (clip.getEntry() instanceof DummyEntry
                        ) {
                    if (buf.length() != 0) {
                        buf.append(',');
                    }
                    buf.append(clip.getClipId());
                    buf.append(':');
                    buf.append(slot.getId());
                }
            }
        }
        if (buf.length() != 0) {
            return buf.toString();
        }
        return null;
    }

    public synchronized static void deleteSlot(Slot slot) {
        init();

        // A copy is iterated because deleteClip removes DummyEntry clips from this slot's list.
        ArrayList<Clip> clips = new ArrayList<Clip>(slot.getClips());
        for (Clip clip : clips) {
            deleteClip(clip);
            // The download state is reset in memory only; updateAll or a later entry write stores
            // it.
            clip.getEntry().setDownloadState(0);
            if (clip.getEntry() instanceof DummyEntry) {
                clipIdToSelectedClip.remove(clip.getEntry().getLocalUrl());
            } else {
                entryIdsToClip.remove(clip.getEntry().getLocalUrl());
            }
        }
        slot.clearClips();
        slot.setSlotState(2);
        Cache.updateSlot(slot);
        ArrayList<Slot> clones = new ArrayList<Slot>(slots);
        // Slots after the deleted one move up: with the slot at pos 2 deleted, slots at 3 and 4
        // become 2 and 3. The deleted slot keeps its pos, and all slots are written.
        for (Slot theSlot : clones) {
            if (theSlot.getPos() > slot.getPos() && theSlot.getPos() != 0) {
                theSlot.setPos(theSlot.getPos() - 1);
            }
        }
        Slot.writeSlots(db, clones);
    }

    /**
     * Deletes the slot without calling init().
     */
    public synchronized static void deleteSlotWithoutInit(Slot slot) {
        // Unlike deleteSlot, no other slot's pos changes, and the slot is written without init;
        // each deleteClip call below still runs init.
        ArrayList<Clip> clips = new ArrayList<Clip>(slot.getClips());
        for (Clip clip : clips) {
            deleteClip(clip);
            clip.getEntry().setDownloadState(0);
            if (clip.getEntry() instanceof DummyEntry) {
                clipIdToSelectedClip.remove(clip.getEntry().getLocalUrl());
            } else {
                entryIdsToClip.remove(clip.getEntry().getLocalUrl());
            }
        }
        slot.clearClips();
        slot.setSlotState(2);
        updateSlotWithoutInit(slot);
    }


    public static void deleteClip(Clip clip) {
        init();

        Clip clipToDelete = null;
        // A DummyEntry clip is removed from its slot, database and map.
        if (clip.getEntry() instanceof DummyEntry) {
            clipToDelete = clipIdToSelectedClip.get(clip.getEntry().getLocalUrl());
            if (clipToDelete != null) {
                clipToDelete.getSlot().removeClip(clipToDelete);
                Clip.deleteClip(db, clipToDelete.getEntry().getLocalUrl());
                clipIdToSelectedClip.remove(clipToDelete.getEntry().getLocalUrl());
                return;
            }
        } else {
            clipToDelete = entryIdsToClip.get(clip.getEntry().getLocalUrl());
        }
        // For a real clip the row is deleted and Clip.updateClips is then called for it; the clip
        // stays in its slot and in entryIdsToClip, so deleteSlot removes it from the map itself.
        if (clipToDelete != null) {
            Clip.deleteClip(db, clipToDelete.getEntry().getLocalUrl());

            ArrayList<Clip> clips = new ArrayList<Clip>();
            clips.add(clipToDelete);
            Clip.updateClips(db, clips);
        }
    }

    /**
     * Removes what the last parse did not see again, from memory and database, then writes
     * everything with updateAll. With keepLoadedEntries, old entries in download state 2 survive
     * unless their clip's slot is itself old.
     */
    public static synchronized void deleteAllInvalidEntries(boolean keepLoadedEntries) {
        init();

        ArrayList<String> clipsIds = new ArrayList<String>();

        ArrayList<Entry> entriesToDelete = new ArrayList<Entry>();
        // back up the loaded catalog
        if (catalog != null && catalog.getDownloadState() == 2) {
            catalogBackup = catalog;
        }
        if (oldEntries != null) {
            // oldEntries is iterated directly, so its removals are collected and done after the
            // loop.
            for (Entry oldEntry : oldEntries.values()) {
                // while the current catalog is not loaded, keep the backup and turn a loaded catalog into the backup
                if (catalog != null && catalog.getDownloadState() != 2) {
                    if (catalogBackup != null && oldEntry.equals(catalogBackup)) {
                        continue;
                    }
                    if (oldEntry.getType() == 30 && oldEntry.getDownloadState() == 2) {
                        catalogBackup = oldEntry;
                        catalogBackup.setType(45, true);
                        continue;
                    }
                }
                Clip clip = entryIdsToClip.get(oldEntry.getLocalUrl());
                // Example with keepLoadedEntries: a loaded entry whose clip is in slot X is kept
                // if X was put again during the parse, deleted if X is still in oldSlots; a loaded
                // entry with no clip is kept.
                if ((keepLoadedEntries && oldEntry.getDownloadState() == 2) &&
                        (clip == null || !oldSlots.containsKey(clip.getSlot().getId()))) {
                    continue;
                }

                if (clip != null) {
                    clipsIds.add(clip.getClipId());
                    clip.getSlot().removeClip(clip);
                    entryIdsToClip.remove(clip.getEntry().getLocalUrl());
                }

                entriesToDelete.add(oldEntry);
                Cache.entries.remove(oldEntry);
                entryNames.remove(oldEntry.getLocalUrl());
            }
            for (Entry e : entriesToDelete) {
                oldEntries.remove(e.getLocalUrl());
            }
            // oldSlots and oldAds are expected to be non-null here; onStartParsingPlaylist sets
            // them together with oldEntries.
            for (Slot slot : oldSlots.values()) {
                slotIds.remove(slot.getId());
                slots.remove(slot);
            }
            // Old ads are removed from every list and map; the two id maps are cleared by ad id.
            for (Ad oldAd : oldAds.values()) {
                if (oldAd.getEntry() != null) {
                    if (oldAd.getEntry().getType() == 26) {
                        appSponsorship.remove(oldAd);
                        appSponsorshipIds.remove(oldAd.getAdId());
                    } else if (oldAd.getEntry().getType() == 27) {
                        brandedChannels.remove(oldAd);
                        brandedChannelsIds.remove(oldAd.getAdId());
                    }
                }
                adIds.remove(oldAd.getAdId());
                adCdefs.remove(oldAd.getCacampaignId());
                ads.remove(oldAd);
            }

            Entry.deleteEntries(db, entriesToDelete);
            Clip.deleteClips(db, clipsIds);
            Slot.deleteSlots(db, oldSlots.values());
            Ad.deleteAds(db, oldAds.keySet());
            offlineTrackings = OfflineTracking.deletePingedUrls(db);

            oldAds = new HashMap<String, Ad>();
            // With keepLoadedEntries, surviving loaded entries stay in oldEntries while oldSlots
            // starts empty.
            if (!keepLoadedEntries) {
                oldEntries = null;
                oldSlots = null;
            } else {
                oldSlots = new HashMap<String, Slot>();
            }

            // reload the video ad caches that are left after deleting the old ones
            sVideoAdvCaches.clear();
            // The cache map is cleared and refilled from whatever VideoAdvCache.deleteOldEntries
            // returns.
            for (VideoAdvCache videoAdvCache : VideoAdvCache.deleteOldEntries(db)) {
                sVideoAdvCaches.put(videoAdvCache.getAdUrl(), videoAdvCache);
            }
        }

        // Runs even when there was no parse snapshot.
        updateAll();
    }

    public static void deleteOldSlides() {
        // Deletes only database rows; bookingSlides and bookingSlideIds are not changed, and init
        // reloads nothing unless a checked field is null.
        if (oldBookingSlides != null) {
            BookingSlide.deleteBookingSlides(db, oldBookingSlides.keySet());
            oldBookingSlides.clear();
            init();
        }
    }

    public static synchronized void updateAll() {
        // Video ad cache rows are written before init, from whatever map is present.
        updateVideoAdvCache();
        init();

        Entry.writeEntries(db, entries, true);
        // Slots left over from the last parse are stored in state 2 by the slots write that
        // follows.
        if (oldSlots != null) {
            for (Slot slot : oldSlots.values()) {
                slot.setSlotState(2);
            }
        }
        Slot.writeSlots(db, slots);
        Clip.writeClips(db, entryIdsToClip.values());
        Clip.writeClips(db, clipIdToSelectedClip.values());
        Ad.writeAds(db, ads);
        AppValues.updateAppValues(db, appValues);
        BookingSlide.writeSlides(db, bookingSlides);
        // Offline ads and trackings are written only when their lists hold something.
        if (offlineAds != null && offlineAds.size() > 0) {
            OfflineAd.writeOfflineAds(db, offlineAds);
        }
        if (offlineTrackings != null && offlineTrackings.size() > 0) {
            OfflineTracking.writeOfflineTrackings(db, offlineTrackings);
        }
    }

    /**
     * True as soon as one slot has sync mode 2. Skips init, so slots must already be loaded.
     */
    public static boolean hasSlotsWithSyncMode() {
        boolean hasSlotsWithSyncMode = false;
        for (Slot slot : new ArrayList<Slot>(slots)) {
            if (slot.getSyncMode() == 2) {
                hasSlotsWithSyncMode = true;
                break;
            }

        }
        return hasSlotsWithSyncMode;
    }

    /**
     * Counts slots not in state 2 whose sync mode is greater than the given minSyncMode.
     */
    public static int countSlotWithSyncModeGreaterThen(int minSyncMode) {
        // Example with minSyncMode 0: slots with (mode 1, state 1), (mode 2, state 2) and (mode 0)
        // give 1.
        int syncModeCount = 0;
        for (Slot slot : new ArrayList<Slot>(slots)) {
            if (slot.getSyncMode() > minSyncMode && slot.getSlotState() != 2) {
                syncModeCount++;
            }

        }
        return syncModeCount;
    }


    /**
     * Counts entries of the in-memory offlineAds list with this campaign id; 0 when the list is
     * null.
     */
    public static int offlineAdsCountForCampaign(int cAmpaign) {
        int count = 0;
        if (offlineAds != null) {
            for (OfflineAd aOfflineAd : offlineAds) {
                if (aOfflineAd.getCampaignId() == cAmpaign) {
                    count++;
                }
            }
        }
        return count;
    }

    public static synchronized void updateClip(final Clip clip) {
        // Unchanged clips are not written at all.
        if (clip.isChanged()) {
            init();

            final ArrayList<Clip> clips = new ArrayList<Clip>();
            clips.add(clip);
            writer.runInThread(new Runnable() {
                @Override
                public void run() {
                    // Whether to insert or update is decided when the writer runs the task, from
                    // the clip's state at that time.
                    if (clip.isNew()) {
                        Clip.writeNewClips(db, clips);
                    } else {
                        Clip.updateClips(db, clips);
                    }
                }
            });
        }
    }

    /**
     * Queues a write on each call; insert or update is again decided when the task runs.
     */
    public static synchronized void updateEntry(final Entry entry) {
        init();

        final ArrayList<Entry> entriesToWrite = new ArrayList<Entry>();
        entriesToWrite.add(entry);
        writer.runInThread(new Runnable() {
            @Override
            public void run() {
                if (entry.isNew()) {
                    Entry.writeNewEntries(db, entriesToWrite);
                } else {
                    Entry.updateEntries(db, entriesToWrite);
                }
            }
        });
    }

    public static void toggleBookmark(Clip aClip) {
        init();

        // Only real clips are toggled; both the clip and its entry are queued for writing.
        Clip clip = entryIdsToClip.get(aClip.getEntry().getLocalUrl());
        if (clip != null) {
            clip.toggleBookmark();
            Cache.updateClip(clip);
            Cache.updateEntry(clip.getEntry());
        }
    }

    /**
     * Changes memory only; bookmarks are stored with the next clip write.
     */
    public static void resetBookmarks() {
        init();
        for (Clip clip : entryIdsToClip.values()) {
            if (clip.isBookmark()) {
                clip.toggleBookmark();
            }
        }
    }

    /**
     * Like resetBookmarks, limited to one slot and not written here.
     */
    public static void resetBookmarksForSlot(Slot slot) {
        init();

        for (Clip clip : slot.getClips()) {
            if (clip.isBookmark()) {
                clip.toggleBookmark();
            }
        }
    }

    /**
     * Counts new clips in both maps without init, so the maps must be built.
     */
    public static int getNewClipsCount() {
        int count = 0;
        for (Clip clip : entryIdsToClip.values()) {
            if (clip.isNewClip()) {
                count++;
            }
        }

        for (Clip clip : clipIdToSelectedClip.values()) {
            if (clip.isNewClip()) {
                count++;
            }
        }
        return count;
    }

    public static synchronized void updateSlot(final Slot slot) {
        init();

        updateSlotWithoutInit(slot);
    }

    public static synchronized void updateSlotWithoutInit(final Slot slot) {
        // Shadows the static slots list; the Runnable writes just this one slot and reads db when
        // it runs.
        final ArrayList<Slot> slots = new ArrayList<Slot>();
        slots.add(slot);
        writer.runInThread(new Runnable() {
            @Override
            public void run() {
                if (slot.isNew()) {
                    Slot.writeNewSlots(db, slots);
                } else {
                    Slot.updateSlots(db, slots);
                }
            }
        });


    }

    /**
     * Renumbers slots not in state 2 as 0, 1, 2 in the given list's order, leaving state 2 slots
     * as they are: [A st1, B st2, C st1] gives A=0, C=1. Then the whole static slots list is
     * written.
     */
    public synchronized static void updateSlots(ArrayList<Slot> slots) {
        int pos = 0;
        for (Slot slot : slots) {
            if (slot.getSlotState() != 2) {
                slot.setPos(pos);
                pos++;
            }
        }
        Slot.writeSlots(db, Cache.slots);
    }

    public static synchronized void updateAppValues() {
        init();

        AppValues.updateAppValues(db, appValues);
    }


    /**
     * The copy and clear happen inside the task under the Cache.class lock, so tracks added while
     * the write runs wait for the next call.
     */
    public static void writeTracking() {
        init();
        writer.runInThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> tracksToWrite;
                synchronized (Cache.class) {
                    tracksToWrite = new ArrayList<String>(tracks);
                    tracks.clear();
                }
                Track.writeNewTracks(db, tracksToWrite);
            }
        });
    }

    public static void setTicket(String ticket) {
        // Flags the catalog for reload and stores the ticket before the app values are written,
        // then clears all WebView cookies.
        getProps().setReloadCatalog(true);
        getProps().setTicket(ticket);
        updateAppValues();
        // createInstance is called first, as older Android versions require before CookieManager
        // is used.
        CookieSyncManager.createInstance(App.getInstance());
        CookieManager.getInstance().removeAllCookie();
    }

    public static void setUpdateId(String updateId) {
        init();
        // Held in memory only; updateAppValues or updateAll stores it.
        appValues.setUpdateId(updateId);
    }

    public static void setSupportsVideoFormat(int videoFormat) {
        init();
        boolean neeedsUpdate = false;
        AppValues appValues = getProps();
        // 0 is never stored, and storing the same value again does nothing.
        if (videoFormat != 0 && appValues.getSupportsEconomyVideoFormat() != videoFormat) {
            appValues.setSupportsVideoFormat(videoFormat);
            neeedsUpdate = true;
        }
        // Value 4 sets the opt-out preference even when the stored format did not change.
        if (videoFormat == 4) {
            tv.privotia.android.util.PreferenceManager.putBoolean("PrefOptOutWebM", true);
        }
        if (neeedsUpdate) {
            updateAppValues();
            AppInfoController.setInitialVideoQuality();
            // After a format change, clip entries and type 14 entries in download state 1 go back
            // to 0 so they are fetched again; this is memory only.
            for (Entry entry : new ArrayList<Entry>(entries)) {
                // requeue clip entries in download state 1 after the video format changed
                if (Entry.EntryType.isClip(entry) || entry.getType() == 14) {
                    if (entry.getDownloadState() == 1) {
                        entry.setDownloadState(0);
                    }
                }
            }
        }
    }

    public static void setHttpServerPort(int localPort) {
        init();
        appValues.setHttpServerPort(localPort);
        AppValues.updateAppValues(db, appValues);
    }

    public static void setError(tv.privotia.android.util.error.Error error) {
        init();
        // A null error or one of type -2 stores type -2 and leaves the previous message in place.
        if (error != null && error.getType() != -2) {
            appValues.setErrorType(error.getType());
            appValues.setErrorMsg(error.getMessage());
        } else {
            appValues.setErrorType(-2);
        }
        AppValues.updateAppValues(db, appValues);
    }

    public static Entry getSoftwareEntry() {
        init();
        // Iterates entries directly, not a copy, and returns the first type 11 entry or null.
        for (Entry entry : entries) {
            if (entry.getType() == 11) {
                return entry;
            }
        }
        return null;
    }

    public static void setOffsetAndDownloadState(Entry jsonEntry, long offset, int downloadState) {
        init();
        Entry entry = entryNames.get(jsonEntry.getLocalUrl());
        // Offset and state change together in memory and are written in one queued write.
        if (entry != null) {
            entry.setOffset(offset);
            entry.setDownloadState(downloadState);
            updateEntry(entry);
        }
    }

    public static boolean hasNews() {
        // Read from preferences on every call, so the field only mirrors the last read.
        hasNews = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getBoolean("HasAppboyNews", false);
        return hasNews;
    }

    public static void setHasNews(boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit();
        editor.putBoolean("HasAppboyNews", value);
        // commit writes synchronously, so the flag is on disk before the method returns.
        editor.commit();
        hasNews = value;
    }

    public static void setScheduleInterval(long milliseconds) {
        init();
        appValues.setScheduleInterval(milliseconds);
        AppValues.updateAppValues(db, appValues);
    }

    public static boolean isAgbAccepted() {
        init();
        // Accepted only when the stored version is exactly 2.
        return appValues.getAgbVersion() == 2;
    }

    public static void setAgbAcceptedVersionToCurrent() {
        init();
        appValues.setAgbVersion(2);
        AppValues.updateAppValues(db, appValues);
    }

    public static BookingSlide putBookingSlide(BookingSlide jsonSlide) {
        init();
        // An existing slide is updated in place when title, text, icon or slot id differ, and
        // flagged as changed; callers get back the cached object, not their argument.
        BookingSlide slide = bookingSlideIds.get(jsonSlide.getSlotId());
        if (slide != null) {
            if (!Util.equals(slide.getSlotId(), jsonSlide.getSlotId())
                    || !Util.equals(slide.getTitle(), jsonSlide.getTitle())
                    || !Util.equals(slide.getText(), jsonSlide.getText())
                    || !Util.equals(slide.getIconPath(), jsonSlide.getIconPath())) {
                slide.setChanged(true);

                slide.setSlotId(jsonSlide.getSlotId());
                slide.setTitle(jsonSlide.getTitle());
                slide.setText(jsonSlide.getText());
                slide.setIconPath(jsonSlide.getIconPath());
            }
        }

        if (slide == null) {
            // A new slide is registered in both the list and the map and returned as given.
            bookingSlides.add(jsonSlide);
            bookingSlideIds.put(jsonSlide.getSlotId(), jsonSlide);
            slide = jsonSlide;
        }
        // Removes by slot id; onStartParsingPlaylist filled this map by slide id.
        if (oldBookingSlides != null) {
            oldBookingSlides.remove(slide.getSlotId());
        }
        return slide;
    }

    public static void setSlotPos(Map<String, Integer> slotIdToPos) {
        init();
        ArrayList<Slot> slots = new ArrayList<Slot>();
        // Unknown slot ids are skipped; only the matched slots are written, and the order of the
        // slots list is not changed.
        for (String slotId : slotIdToPos.keySet()) {
            Slot slot = getSlot(slotId);
            if (slot != null) {
                slot.setPos(slotIdToPos.get(slotId));
                slots.add(slot);
            }
        }

        Slot.writeSlots(db, slots);
    }

    public static Slot getSlot(String sId) {
        init();
        return slotIds.get(sId);
    }

    public static Slot getSlotFromMap(String sId) {
        // Skips init, so it needs the maps to be built.
        return slotIds.get(sId);
    }

    public static Slot getSlotWithoutInit(String sId) {
        // Returns null instead of rebuilding while the maps are not built.
        if (slotIds != null) {
            return slotIds.get(sId);
        } else {
            return null;
        }
    }

    public static Slot getSlotForClip(String clipId) {
        // On a miss the whole map is rebuilt from every slot's clips before one more lookup; null
        // if the clip is still not found. Slots must already be loaded, since init is not called
        // first.
        String slotId = clipIdtoSlotId.get(clipId);
        if (slotId == null) {
            clipIdtoSlotId.clear();
            for (Slot slot : slots) {
                for (Clip clip : slot.getClips()) {
                    clipIdtoSlotId.put(clip.getClipId(), slot.getId());
                }
            }
            slotId = clipIdtoSlotId.get(clipId);
            if (slotId == null) {
                return null;
            }
        }

        return getSlot(slotId);
    }

    public static synchronized List<Slot> getSlots() {
        init();
        ArrayList<Slot> checkedSlots = new ArrayList<Slot>();
        for (Slot slot : new ArrayList<Slot>(slots)) {
            // Leaves out slots in state 2 and app sponsorship slots; the returned list is an
            // unmodifiable snapshot.
            if (slot.getSlotState() != 2
                    && !AppInfoController.isAppSponsorship(slot)) {
                checkedSlots.add(slot);
            }
        }
        return Collections.unmodifiableList(checkedSlots);
    }


    public static synchronized List<Slot> getSlotsWithoutAdSlots() {
        init();
        ArrayList<Slot> checkedSlots = new ArrayList<Slot>();
        for (Slot slot : new ArrayList<Slot>(slots)) {
            if (slot.getSlotState() != 2
                    && !AppInfoController.isAppSponsorship(slot)
                    && slot.getTileUrl().length() == 0) {
                checkedSlots.add(slot);
            }
        }
        return Collections.unmodifiableList(checkedSlots);
    }

    public static boolean isOfflineAdInArrayListAlready(OfflineAd aOffineAd) {
        boolean returnVal = false;
        if (offlineAds != null) {
            try {
                for (OfflineAd anOfflineAd : offlineAds) {
                    // Two offline ads count as the same when their timestamps match; an exception
                    // during the scan is swallowed and the flag keeps its value so far.
                    if (anOfflineAd.getTimestamp() == aOffineAd.getTimestamp()) {
                        returnVal = true;
                    }
                }
            } catch (Exception ex) {
            }
        }
        return returnVal;
    }

    public static synchronized ArrayList<String> getBookedSlotIds() {
        init();
        ArrayList<String> slotIds = new ArrayList<String>();
        for (Slot slot : new ArrayList<Slot>(slots)) {
            if (StateController.SlotState.isBookedOrSubscribed(slot)) {
                slotIds.add(slot.getId());
            }
        }
        return slotIds;
    }

    public static synchronized String getSubscribedSlotsAsString() {
        init();
        StringBuffer buf = new StringBuffer();
        for (Slot slot : new ArrayList<Slot>(slots)) {
            // Builds "id:profileState" pairs joined by commas, for example "a:x,b:y"; the trailing
            // comma is cut off.
            if (StateController.SlotState.needsSync(slot)) {
                buf.append(slot.getId());
                buf.append(':');
                buf.append(slot.getProfileStateAsString());
                buf.append(',');
            }
        }
        String ret = buf.toString();
        if (ret.endsWith(",")) {
            return ret.substring(0, ret.length() - 1);
        }
        return ret;
    }

    public static ArrayList<OfflineAd> getAllOfflineAds() {
        // Returns the live list, creating it on first use, so callers' changes affect the cache.
        if (offlineAds == null) {
            offlineAds = new ArrayList<OfflineAd>();
        }
        return offlineAds;
    }

    public static void addOfflineAds(ArrayList<OfflineAd> anOfflineAd) {
        if ((anOfflineAd != null) && (anOfflineAd.size() > 0)) {
            if (offlineAds == null) {
                offlineAds = new ArrayList<OfflineAd>();
            }
            boolean needsToBeUpdated = false;
            // Ads whose timestamp is already present are skipped; when anything was added, the
            // whole list is written once.
            for (OfflineAd aOfflineAd : anOfflineAd) {
                if (!isOfflineAdInArrayListAlready(aOfflineAd)) {
                    offlineAds.add(aOfflineAd);
                    needsToBeUpdated = true;
                }
            }
            if (needsToBeUpdated) {
                OfflineAd.writeOfflineAds(db, offlineAds);
            }
        }
    }

    public static void updateSeenOfflineAd(OfflineAd aSeenOfflineAd) {
        // Only seen ads are written; the list is then reloaded from the database, so the seen ad
        // drops out of it.
        if ((aSeenOfflineAd != null) && (aSeenOfflineAd.isSeen())) {
            OfflineAd.updateOfflinetracking(db, aSeenOfflineAd);
            offlineAds = OfflineAd.readUnseenOfflineAds(db);
        }
    }

    public static ArrayList<OfflineTracking> getAllOfflineTrackings() {
        if (offlineTrackings == null) {
            offlineTrackings = new ArrayList<OfflineTracking>();
        }
        return offlineTrackings;
    }

    public static void addOfflineTracking(OfflineTracking aOfflineTracking) {
        if (aOfflineTracking != null) {
            if (offlineTrackings == null) {
                offlineTrackings = new ArrayList<OfflineTracking>();
            }
            // Each call writes the whole list, not just the new tracking.
            offlineTrackings.add(aOfflineTracking);
            OfflineTracking.writeOfflineTrackings(db, offlineTrackings);
        }
    }

    public static void updatePingedOfflineTracking(OfflineTracking aOfflineTracking) {
        if (aOfflineTracking != null) {
            ArrayList<OfflineTracking> arrayListToPass = new ArrayList<OfflineTracking>();
            arrayListToPass.add(aOfflineTracking);
            OfflineTracking.updateOfflinetracking(db, arrayListToPass);
        }
    }

    public static void updatePingedOfflineTrackings(ArrayList<OfflineTracking> allPingedTrackings) {
        if ((allPingedTrackings != null) && (allPingedTrackings.size() > 0)) {
            // The given list replaces the in-memory list before it is written.
            offlineTrackings = allPingedTrackings;
            OfflineTracking.updateOfflinetracking(db, offlineTrackings);
        }
    }

    public static void deleteInvalidOfflineAds() {
        ArrayList<OfflineAd> adsToDelete = new ArrayList<OfflineAd>();
        // offlineAds must be non-null here. Ads with a null object are marked seen and written,
        // then the list becomes what OfflineAd.deleteInvalidOfflineAds returns.
        for (OfflineAd anOfflineAd : offlineAds) {
            if (anOfflineAd.getObj() == null) {
                anOfflineAd.setSeen(true);
                adsToDelete.add(anOfflineAd);
            }
        }
        OfflineAd.writeOfflineAds(db, adsToDelete);
        offlineAds = OfflineAd.deleteInvalidOfflineAds(db, offlineAds);
    }

    public static synchronized void resetDefaultSlotLogos(String localUrl) {
        init();
        if (slots == null || localUrl == null) {
            return;
        }
        for (Slot slot : new ArrayList<Slot>(slots)) {
            // The entry is looked up again for every slot and must exist, since its localUrl is
            // read. The icon is cleared only when the slot has both the default-logo flag and a
            // changed preview reference.
            Entry entry = getEntry(localUrl);
            if (Util.equals(slot.getPreviewref(), entry.getLocalUrl())) {
                if (slot.isDefaultLogo && slot.changendPreviewRef) {
                    slot.setIcon(null);
                    slot.isDefaultLogo = false;
                    slot.changendPreviewRef = false;
                }
            }
        }
    }

    public static Slot getSlotForPreview(String clipId) {
        // Returns the first slot whose preview reference equals the id; any exception during the
        // scan, such as slots being null, yields null.
        try {
            for (Slot slot : slots) {
                if (slot.getPreviewref() != null && slot.getPreviewref().equals(clipId)) {
                    return slot;
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    public static List<String> getWebBannerForAdSpace(String adSpace) {
        init();
        List<String> result = new ArrayList<String>();
        for (Ad ad : new ArrayList<>(ads)) {
            Entry entry = ad.getEntry();
            // Only type 39 ads whose ad space matches; adSpace must not be null.
            if ((entry != null) && (entry.getType() == 39) && adSpace.equals(entry.getAdSpace())) {
                result.add(ad.getAdId());
            }
        }
        return result;
    }

    public static List<String> getMoPubBanner() {
        init();
        List<String> result = new ArrayList<String>();
        for (Ad ad : new ArrayList<>(ads)) {
            Entry entry = ad.getEntry();
            // Collects the ids of ads whose entry has type 44.
            if ((entry != null) && (entry.getType() == 44)) {
                result.add(ad.getAdId());
            }
        }
        return result;
    }

    /**
     * Splits on commas only when there is at least one: "a,b,c" gives [a, b, c], "a," gives [a,
     * ""], but "a" or "" gives an empty list.
     */
    public static ArrayList<String> slideSeqStringToList(String someString) {
        ArrayList<String> slots = new ArrayList<String>();
        int startPos = 0;
        int lastPos = someString.indexOf(',', startPos);
        if ((lastPos > -1)) {
            slots.add(someString.substring(0, lastPos));

            for (boolean cont = true; cont; ) {
                startPos = lastPos + 1;
                lastPos = someString.indexOf(',', startPos);
                if (lastPos > startPos - 1) {
                    slots.add(someString.substring(startPos, lastPos));
                } else {
                    slots.add(someString.substring(startPos));
                    cont = false;
                }
            }
        }
        return slots;
    }

    public static void setSlideSequence(String slideSeq) {
        init();
        // Stored in memory only until the app values are written.
        appValues.setSlideSequence(slideSeq);
    }

    public static ArrayList<BookingSlide> getBookingSlides(boolean removeRepresentedBookingSlides) {
        init();
        ArrayList<BookingSlide> result = new ArrayList<BookingSlide>();
        Catalog catalog = Catalog.getInstance();
        // Returns an empty list until the catalog is ready.
        if (!catalog.isCatalogReady()) {
            return result;
        }
        String ids = PlaylistController.getSubscribedSlotString();
        // With a slide sequence the result follows its order and keeps only ids that have a
        // booking slide; a sequence without a comma yields no slides, because slideSeqStringToList
        // returns an empty list for it.
        if (Cache.appValues != null && Cache.appValues.getSlideSequence() != null) {
            ArrayList<String> slotSeq = slideSeqStringToList(Cache.appValues.getSlideSequence());
            for (String slotId : slotSeq) {
                tv.privotia.android.core.data.catalog.Slot tileSlot = catalog.getSlot(slotId);
                // On a hotsplots connection, slots the catalog knows but the cache host lacks are
                // skipped.
                if (HotsplotsHelper.getInstance().isHotsplotsConnection() && tileSlot != null && !HotsplotsHelper.getInstance().isSlotAvalableAtCachehost(tileSlot)) {
                    continue;
                }

                BookingSlide slide = bookingSlideIds.get(slotId);
                // When removeRepresentedBookingSlides is set, a slide is dropped if its slot is in
                // the playlist or its id occurs in the subscribed-slot string; that is a substring
                // test, so id "12" matches inside "112".
                if (slide != null &&
                        ((!PlaylistController.containsSlot(slide.getSlotId()) && !ids.contains(slide.getSlotId()))
                                || !removeRepresentedBookingSlides)) {
                    result.add(slide);
                }
            }

        } else {
            for (BookingSlide slide : bookingSlides) {
                tv.privotia.android.core.data.catalog.Slot tileSlot = catalog.getSlot(slide.getSlotId());
                if (HotsplotsHelper.getInstance().isHotsplotsConnection() && tileSlot != null && !HotsplotsHelper.getInstance().isSlotAvalableAtCachehost(tileSlot)) {
                    continue;
                }

                if (slide != null
                        && (!(PlaylistController.containsSlot(slide.getSlotId()) || ids.contains(slide.getSlotId()))
                        || !removeRepresentedBookingSlides)) {
                    result.add(slide);
                }
            }
        }
        return result;
    }

    public static BookingSlide getSlide(String slotId) {
        // Skips init, so the map must be built.
        return bookingSlideIds.get(slotId);
    }

    /**
     * One-time repair guarded by a preference: if no slot has doNotify set, every slot gets it and
     * the slots are renumbered and written. The flag is stored even when nothing changed, and
     * nothing happens while slots is null.
     */
    public static void fixNotifications() {
        if (slots != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            if (sharedPreferences.getBoolean("NotificationFixDone", false)) {
                return;
            }
            boolean hasDoNotify = false;
            for (Slot slot : slots) {
                if (slot.isDoNotify()) {
                    hasDoNotify = true;
                    break;
                }
            }
            if (!hasDoNotify) {
                for (Slot slot : slots) {
                    slot.setDoNotify(true);
                }
                updateSlots();
            }
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("NotificationFixDone", true);
            edit.commit();
        }
    }

    public static void setFirebaseToken(String token) {
        // Held in memory only; it is not stored in the database.
        firebaseToken = token;
    }

    public static String getFirebaseToken() {
        return firebaseToken;
    }

    public static List<String> getAppSponsoshipIds() {
        init();
        List<String> result = new ArrayList<String>();
        // Returns ad ids in appSponsorship order.
        for (Ad ad : appSponsorship) {
            result.add(ad.getAdId());
        }
        return result;
    }


    public static Ad getAppSponsorshipWithId(String localUrl) {
        init();
        return appSponsorshipIds.get(localUrl);
    }

    public static ArrayList<Ad> getAppSponsorship() {
        init();
        // Returns the live list, not a copy.
        return appSponsorship;
    }

    public static List<String> getBrandedChannelIds() {
        init();
        List<String> result = new ArrayList<String>();
        for (Ad ad : brandedChannels) {
            result.add(ad.getAdId());
        }
        return result;
    }

    public static Ad getBrandedChannelWithId(String localUrl) {
        init();
        return brandedChannelsIds.get(localUrl);
    }

    public static Ad getAd(String adId) {
        init();
        return adIds.get(adId);
    }

    public static Ad getAd(int campaignId) {
        init();
        // Returns the ad kept under this campaign id in adCdefs; getAdWithCampaignId instead scans
        // ads and returns the first match.
        return adCdefs.get(campaignId);
    }

    public static Ad putAd(Ad ad) {
        init();
        // An ad id already cached keeps the cached ad and discards the argument; a new ad goes
        // into every list and map, sorted by its temp entry's type.
        Ad currentAd = adIds.get(ad.getAdId());
        if (currentAd == null) {
            ads.add(ad);
            adIds.put(ad.getAdId(), ad);
            adCdefs.put(ad.getCacampaignId(), ad);

            if (ad.getEntry() != null) {
                if (ad.getEntry().getTempEntry().getType() == 26) {
                    appSponsorship.add(ad);
                    appSponsorshipIds.put(ad.getAdId(), ad);
                } else if (ad.getEntry().getTempEntry().getType() == 27) {
                    brandedChannels.add(ad);
                    brandedChannelsIds.put(ad.getAdId(), ad);
                }
            }
            currentAd = ad;
        }
        // Either way the ad leaves oldAds, so the next cleanup keeps it.
        if (oldAds != null) {
            oldAds.remove(currentAd.getAdId());
        }
        return currentAd;
    }

    public static void addAdCacheEntries(Set<String> cacheUrls, boolean writeToDb) {
        init();
        // Valid-until is set to now plus seven days for every given URL.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 7);
        Date date = c.getTime();
        ArrayList<Entry> result = new ArrayList<Entry>();
        for(String url : cacheUrls) {
            String name = buildCacheAdName(url);
            Entry entry = cacheAdNames.get(name);
            // Existing cache entries only get the new date; missing ones are created as type 36
            // and registered through putEntry, which also inserts them into entries.
            if (entry != null) {
                entry.setValidUntil(date);
            }
            else {
                entry = new Entry(name, 36, url, date);
                putEntry(entry);
            }
            result.add(entry);
        }
        // Without writeToDb the changes stay in memory until a later write such as updateAll.
        if (writeToDb) {
            Entry.writeEntries(db, result);
        }
    }

    public static String buildCacheAdName(String adUrl) {
        // Built from String.hashCode, which can be negative, giving names like "c/-42.cad"; two
        // URLs with the same hash share one name.
        return "c/" + adUrl.hashCode() + ".cad";
    }

    public static String getCachedAndLoadedAdLocalUrl(String adId) {
        // Tries the type 36 cache entry named from adId first, then the video ad cache keyed by
        // adId; each must be in download state 2, otherwise null.
        init();
        String assetsVastUrl = null;
        Entry entry = cacheAdNames.get(buildCacheAdName(adId));
        if (entry != null && entry.getDownloadState() == 2) {
            assetsVastUrl = entry.getLocalUrl();
        }
        if (assetsVastUrl == null) {
            VideoAdvCache videoAdvCache = sVideoAdvCaches.get(adId);
            if (videoAdvCache != null) {
                Entry sEntry = entryNames.get(videoAdvCache.getLocalUrl());
                if (sEntry != null && sEntry.getDownloadState() == 2) {
                    assetsVastUrl = sEntry.getLocalUrl();
                }
            }
        }
        return assetsVastUrl;
    }

    public static Ad getAdWithCampaignId(int campaignId) {
        init();
        // Scans ads in order and returns the first match, which can differ from the one adCdefs
        // holds for the same id.
        for (Ad ad : new ArrayList<Ad>(ads)) {
            if (ad.getCacampaignId() == campaignId) {
                return ad;
            }
        }
        return null;
    }

    public static List<String> getPopupMicrosites() {
        init();
        List<String> result = new ArrayList<String>();
        for (Ad ad : new ArrayList<Ad>(ads)) {
            Entry entry = ad.getEntry();
            if (entry != null) {
                // Collects the ids of ads whose entry has type 28.
                if (entry.getType() == 28) {
                    result.add(ad.getAdId());
                }
            }
        }
        return result;
    }

    public static Ad getPopupMicrositesWithCampaignId(int campaignId) {
        init();
        for (Ad ad : new ArrayList<Ad>(ads)) {
            Entry entry = ad.getEntry();
            if (entry != null) {
                if (entry.getType() == 28) {
                    if (ad.getCacampaignId() == campaignId) {
                        return ad;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Interleaves one recommendation with one booking slide per step. Example: recommendations r0
     * to r2 and bookings b0, b1 give r0, b0, r1, b1, r2, b0; two recommendations and three
     * bookings give r0, b0, r1, b1, b2.
     */
    public static ArrayList<Slide> mixSlideArray(ArrayList<RecommendationClipSlide> nonSubscribedSlides,
                                                 ArrayList<BookingSlide> bookingSlides) {
        ArrayList<Slide> slides = new ArrayList<Slide>();
        int nonSubscribedSlideCount = nonSubscribedSlides.size();
        int bookingSlidesCount = bookingSlides.size();
        int realEsCount = nonSubscribedSlideCount;
        // Only with 20 or more recommendations are they repeated to pair with extra booking
        // slides.
        boolean allowRotatingSlides = nonSubscribedSlideCount > 19;
        int maxCount = Math.max(realEsCount, bookingSlidesCount);

        for (int i = 0; i < maxCount; i++) {
            if (i < realEsCount) {
                slides.add(nonSubscribedSlides.get(i));
            } else if (allowRotatingSlides) {
                slides.add(nonSubscribedSlides.get(i % nonSubscribedSlideCount));
            }

            // bookingSlides must not be empty, since the modulo would throw ArithmeticException;
            // getSlides calls this only when both lists hold slides.
            slides.add(bookingSlides.get(i % bookingSlidesCount));
        }

        return slides;
    }

    public static void putRecommendationClipSlides(ArrayList<RecommendationClipSlide> slides) {
        // Listeners are called on the caller's thread right after the list is replaced.
        recommendationClipSlides = slides;

        if (sRecommendationListeners != null) {
            for (RecommendationListener recommendationListener : sRecommendationListeners) {
                recommendationListener.onRecommendationSlidesUpdated();
            }
        }
    }

    public static ArrayList<RecommendationClipSlide> getRecommendationClipSlides() {
        return recommendationClipSlides;
    }

    public static ArrayList<Slide> getSlides(boolean removeRepresentedSlides) {
        ArrayList<BookingSlide> bookingSlides = getBookingSlides(removeRepresentedSlides);
        ArrayList<RecommendationClipSlide> slides = new ArrayList<RecommendationClipSlide>();

        // Unless this preference is true, stored recommendations are dropped and none are shown.
        if (!tv.privotia.android.util.PreferenceManager.getBoolean("CHECK_FOR_ES_RECOMMENDATION", false)) {
            recommendationClipSlides = null;
        }

        // A recommendation without a local clip is shown only on Wi-Fi; one with a clip needs seen
        // state 1 and either Wi-Fi or download state 2.
        boolean isWifi = tv.privotia.android.util.Util.isWifiNoActiveCheck();

        if (recommendationClipSlides != null) {
            for (RecommendationClipSlide clipSlide : recommendationClipSlides) {
                Clip clip = Cache.getClipFromClipId(clipSlide.getClipId());
                if (clip == null) {
                    if (isWifi) {
                        slides.add(clipSlide);
                    }
                }

                else if(
                        (isWifi || clip.getEntry().getDownloadState() == 2) && clip.getSeenState() == 1) {
                    slides.add(clipSlide);
                }
            }
        }

        ArrayList<Slide> result;
        if (bookingSlides != null && bookingSlides.size() > 0 && slides.size() > 0) {
            // Booking slides for slots that also have a recommendation are removed before mixing;
            // getBookingSlides returned a fresh list, so the cache is not changed.
            HashMap<String, BookingSlide> slideIds = new HashMap<String, BookingSlide>(bookingSlideIds);
            for (RecommendationClipSlide recommendedESSlide : slides) {
                BookingSlide equalBookingSlide = slideIds.get(recommendedESSlide.getSlotId());
                if (equalBookingSlide != null) {
                    slideIds.remove(recommendedESSlide.getSlotId());
                    bookingSlides.remove(equalBookingSlide);
                }
            }

            result = mixSlideArray(slides, bookingSlides);
        } else if (bookingSlides != null && bookingSlides.size() > 0 && slides.size() == 0) {
            // use booking slides;
            result = new ArrayList<Slide>(bookingSlides);
        } else if ((bookingSlides == null || bookingSlides.size() == 0) && slides.size() > 0) {
            result = new ArrayList<Slide>(slides);
        } else {
            result = new ArrayList<>(); // there are no slides available
        }

        return result;
    }

    public static Entry getCatalog() {
        // Calls init only while the catalog is null.
        if (catalog == null) {
            init();
        }
        return catalog;
    }


    public static Entry getCatalogBackup() {
        if (catalogBackup == null) {
            init();
        }
        return catalogBackup;
    }

    public static synchronized void updateAds() {
        // Writes the whole ads list directly on db.
        init();
        Ad.writeAds(db, ads);
    }

    public static Entry getEntryFromMap(String url) {
        // Skips init, so entryNames must already be built.
        return entryNames.get(url);
    }

    /**
     * A new entry is registered in the maps; a known localUrl keeps the cached object, which takes
     * the incoming pos. Either way the entry is (re)inserted into entries at its pos, or appended
     * when pos is past the end.
     */
    public static Entry putEntry(Entry entry) {
        init();
        Entry originalEntry = entryNames.get(entry.getLocalUrl());
        if (originalEntry == null) {
            entryNames.put(entry.getLocalUrl(), entry);
            if (entry.getType() == 36) {
                cacheAdNames.put(entry.getLocalUrl(), entry);
            }
            rememberCatalogEntry(entry);
        }
        else {
            // Removing the cached entry before reinserting keeps it from appearing twice in
            // entries.
            entries.remove(originalEntry);
            originalEntry.setPos(entry.getPos());
            entry = originalEntry;
        }
        // Example: with five entries, pos 7 appends at index 5 while the entry's pos stays 7.
        if (entry.getPos() < entries.size()) {
            entries.add(entry.getPos(), entry);
        }
        else {
            entries.add(entry);
        }
        if (oldEntries != null) {
            oldEntries.remove(entry.getLocalUrl());
        }
        // Download state is reset to 0 unless it is 2, or it is 3 on a type 41 entry.
        if (entry.getDownloadState() != 2 && !(entry.getType() == 41 && entry.getDownloadState() == 3)) {
            entry.setDownloadState(0);
        }

        return entry;
    }


    /**
     * Called for each entry read or put; later calls replace earlier ones, and a type 45 entry
     * becomes the backup only when in download state 2.
     */
    public static void rememberCatalogEntry(Entry entry) {
        if (45 == entry.getType()) {
            if (entry.getDownloadState() == 2) {
                catalogBackup = entry;
            }
        }

        if (30 == entry.getType()) {
            catalog = entry;
        }
    }

    public static int getEntryLoadedStateIsWrongCount() {
        init();
        int count = 0;
        for (Entry entry : new ArrayList<Entry>(entries)) {
            // Counts entries in download state 2 whose file is missing under the file-system root.
            if (entry.getDownloadState() == 2 &&
                    !new File(FileSystemController.getRoot() + entry.getLocalUrl()).exists()) {
                count++;
            }
        }
        return count;
    }

    public static void fixEntryLoadedStateIsWrong() {
        init();
        ArrayList<Entry> entriesToUpdate = new ArrayList<Entry>();
        for (Entry entry : new ArrayList<Entry>(entries)) {
            // Loaded entries whose file is gone restart at offset 0 in download state 1; only
            // those are written, under the Cache.class lock.
            if (entry.getDownloadState() == 2) {
                String dataFile = FileSystemController.getRoot() + entry.getLocalUrl();
                if (!new File(dataFile).exists()) {
                    entry.setOffset(0);
                    entry.setDownloadState(1);
                    entriesToUpdate.add(entry);
                }
            }
        }
        synchronized (Cache.class) {
            Entry.updateEntries(db, entriesToUpdate);
        }
    }


    public static String getVideoAdvCacheUrlHashs() {
        // Collects the ad URLs of loaded video ad caches and the URLs of loaded type 36 entries
        // into one set, so a URL in both is hashed once.
        Set<String> activeCacheUrls = new HashSet<String>();
        if (sVideoAdvCaches != null) {
            for (VideoAdvCache videoAdvCache : sVideoAdvCaches.values()) {
                Entry entry = Cache.getEntry(videoAdvCache.getLocalUrl());
                if (entry != null && 2 == entry.getDownloadState()) {
                    activeCacheUrls.add(videoAdvCache.getAdUrl());
                }
            }
        }

        if (cacheAdNames != null) {
            for (Entry cacheEntry : cacheAdNames.values()) {
                if (2 == cacheEntry.getDownloadState()) {
                    activeCacheUrls.add(cacheEntry.getUrl());
                }
            }
        }

        String hashes = "";
        boolean noHashLoaded = true;
        // MD5 hashes are joined by commas in set order; a URL whose hashing throws is left out.
        for (String videoAdvCacheUrl : activeCacheUrls) {
            Md5Hash md5Hash = new Md5Hash(videoAdvCacheUrl);
            try {
                if (noHashLoaded) {
                    hashes += md5Hash.makeMD5WithLeadingZeros();
                    noHashLoaded = false;
                } else {
                    hashes += ("," + md5Hash.makeMD5WithLeadingZeros());
                }
            } catch (Exception e) {
                // skip adding this md5 of this ad, there was an error hashing this url.
            }
        }

        return hashes;
    }

    public static VideoAdvCache getVideoAdvCacheForAdUrl(String adUrl) {
        VideoAdvCache videoAdvCache = null;
        if (sVideoAdvCaches != null) {
            videoAdvCache = sVideoAdvCaches.get(adUrl);
        }
        return videoAdvCache;
    }

    public static void addVideoAdvCache(String localUrl, String adUrl) {
        if (sVideoAdvCaches == null) {
            sVideoAdvCaches = new HashMap<String, VideoAdvCache>();
        }
        VideoAdvCache videoAdvCache = sVideoAdvCaches.get(adUrl);
        Entry cacheVideoAndImageEntry = entryNames.get(localUrl);
        // An existing cache gets fresh timestamps and a changed flag and is written later by
        // updateVideoAdvCache; a new one is written at once together with all caches.
        if (videoAdvCache != null) {
            videoAdvCache.setLastUpdatedToNow();
            videoAdvCache.setIsChanged(true);
        } else {
            videoAdvCache = new VideoAdvCache(localUrl, adUrl);
            sVideoAdvCaches.put(adUrl, videoAdvCache);
            VideoAdvCache.writeVideoAdvCaches(db, sVideoAdvCaches.values());
        }

        // The matching entry, if any, gets valid-until now plus seven days, in memory only.
        if (cacheVideoAndImageEntry != null) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, 7);
            Date date = c.getTime();
            cacheVideoAndImageEntry.setValidUntil(date);
        }
    }

    public static void updateVideoAdvCache() {
        // Does nothing while the map is null or empty.
        if (sVideoAdvCaches != null && sVideoAdvCaches.size() > 0) {
            VideoAdvCache.updateVideoAdvCache(db, sVideoAdvCaches.values());
        }
    }

    public static void updateLastPlayedForVideoAdvCache(String adUrl) {
        // sVideoAdvCaches must be non-null; the timestamp is stored with the next
        // updateVideoAdvCache.
        VideoAdvCache videoAdvCache = sVideoAdvCaches.get(adUrl);
        if (videoAdvCache != null) {
            videoAdvCache.setLastPlayedToNow();
        }
    }

    public static void setSlotSyncMode(Slot slot, int syncMode) {
        // Treats the change as user-triggered, so all slots are written.
        setSlotSyncMode(slot, syncMode, true);
    }

    public static Slot setSlotSyncMode(Slot slot, int syncMode, boolean isUserTriggered) {
        init();
        int pos = slot.getPos();
        // Switching from sync mode 0 to a higher mode moves the slot to the number of synced slots
        // plus one, shifting slots between that index and its old pos up by one. Example: synced
        // slots at 0 and 1, slot at pos 5: index 3, slots at 3 and 4 move to 4 and 5, the slot
        // takes pos 3.
        if (slot.getSyncMode() == 0 && syncMode > 0) {
            int index = countSlotWithSyncModeGreaterThen(0) + 1;
            for (Slot aSlot : new ArrayList<Slot>(slots)) {
                if (!aSlot.getId().equals(slot.getId())) {
                    int p = aSlot.getPos();
                    if (p >= index && p <= pos) {
                        aSlot.setPos(p + 1);
                    }
                }
            }
            pos = index;
        }
        slot.setSyncMode(syncMode);
        // Booked slots go to state -2, and a slot in state 2 is revived to state 1 when the new
        // mode is 1 or 2.
        if (StateController.SlotState.isBooked(slot)) {
            slot.setSlotState(-2);
        }
        slot.setPos(pos);
        if ((syncMode == 1 || syncMode == 2) &&
                slot.getSlotState() == 2)
            slot.setSlotState(1);
        // The cached slot with the same id gets the same mode, state rule and pos; all slots are
        // written only when the change is user-triggered. Returns the cached slot, or null if
        // none.
        Slot aSlot = getSlot(slot.getId());
        if (aSlot != null) {
            aSlot.setSyncMode(syncMode);
            if (StateController.SlotState.isBooked(aSlot)) {
                aSlot.setSlotState(-2);
            }
            aSlot.setPos(pos);
            if (isUserTriggered) {
                ArrayList<Slot> arrayListToPass = new ArrayList<>(slots);
                Slot.writeSlots(db, arrayListToPass);
            }
        }
        return aSlot;
    }

    public static synchronized Slot putSlot(Slot slot) {
        init();
        // A known id keeps the cached slot and discards the argument; either way the slot is moved
        // to the end of slots, so list order follows the order of the puts.
        Slot currentSlot = slotIds.get(slot.getId());
        if (currentSlot == null) {
            slotIds.put(slot.getId(), slot);
        } else {
            slots.remove(currentSlot);
            slot = currentSlot;
        }

        slots.add(slot);
        // Leaving oldSlots marks the slot as present in the current parse.
        if (oldSlots != null) {
            oldSlots.remove(slot.getId());
        }
        return slot;
    }

    /**
     * Must run before a playlist is parsed: it copies every current entry, slot, ad and booking
     * slide into the old maps, which the put methods then empty.
     */
    public static void onStartParsingPlaylist() {
        init();

        oldEntries = new HashMap<String, Entry>();
        oldSlots = new HashMap<String, Slot>();
        oldAds = new HashMap<String, Ad>();
        oldBookingSlides = new HashMap<String, BookingSlide>();
        for (Entry entry : new ArrayList<Entry>(entries)) {
            // Type 36 ad cache entries are not snapshotted, so the cleanup never removes them.
            if (entry.getType() != 36) {
                oldEntries.put(entry.getLocalUrl(), entry);
            }
        }
        for (Slot slot : new ArrayList<Slot>(slots)) {
            oldSlots.put(slot.getId(), slot);
        }
        for (Ad ad : new ArrayList<Ad>(ads)) {
            oldAds.put(ad.getAdId(), ad);
        }
        for (BookingSlide slide : new ArrayList<BookingSlide>(bookingSlides)) {
            oldBookingSlides.put(slide.getId(), slide);
        }
    }

    /**
     * Needs onStartParsingPlaylist to have run, since oldEntries is read without a null check.
     * Only database rows of old entries not in download state 2 are deleted; memory is left
     * unchanged.
     */
    public static void onPlaylistParsed() {
        ArrayList<Entry> entriesToDelete = new ArrayList<>();
        for (Entry oldEntry : oldEntries.values()) {
            if (oldEntry.getDownloadState() != 2) {
                entriesToDelete.add(oldEntry);
            }
        }
        Entry.deleteEntries(db, entriesToDelete);

        // update videoadv cache data
        for (String stringKey : entryNames.keySet()) {
            Entry entry = entryNames.get(stringKey);
            if (entry.getType() == 41) {
                Cache.addVideoAdvCache(entry.getLocalUrl(), entry.getUrl());
            }
        }
        Cache.updateVideoAdvCache();
    }

    public static class SlotComparator implements Comparator<Slot> {
        @Override
        public int compare(Slot lhs, Slot rhs) {
            if (lhs != null && rhs != null) {
                // Orders by ascending pos; a null on either side compares as equal.
                return lhs.getPos() - rhs.getPos();
            } else {
                return 0;
            }
        }
    }

    public static void setSlotLastOpened(String slotId) {
        // Stamps the current time and writes only this slot, directly on db.
        init();
        Slot slot = getSlot(slotId);
        if (slot != null) {
            slot.setLastOpened(System.currentTimeMillis());
            ArrayList<Slot> slots = new ArrayList<Slot>();
            slots.add(slot);
            Slot.writeSlots(db, slots);
        }
    }

    public static void addPremiumClip(String cardHolderId, String refId, int type, String localUrl, int fileLength, int pos, boolean autodeletable) {
        init();
        // Skips the add when the slot already has a clip whose entry id equals refId. The slot
        // must exist, since the new clip is added to it.
        if (isSelectedOrDownloaded(cardHolderId, refId)) {
            return;
        }
        Slot slot = getSlot(cardHolderId);
        Clip clip = new Clip(slot, refId, type, localUrl, pos);
        // The premium clip is placed at slot position 0 and registered in clipIdToSelectedClip
        // under refId before both writes are queued.
        clip.setPosInSlot(0);
        clip.setAutodeletable(autodeletable);

        slot.addClip(clip);
        clipIdToSelectedClip.put(refId, clip);

        updateClip(clip);
        updateSlot(slot);
    }

    public static void addRecommendationListener(RecommendationListener listener) {
        // Creates the list on first use and ignores a listener that is already registered.
        if (sRecommendationListeners == null) {
            sRecommendationListeners = new ArrayList<RecommendationListener>();
            sRecommendationListeners.add(listener);
        } else {
            if (!sRecommendationListeners.contains(listener)) {
                sRecommendationListeners.add(listener);
            }
        }
    }

    public static void removeRecommendationListener(RecommendationListener listener) {
        // Does nothing when no listener was ever added.
        if (sRecommendationListeners != null) {
            sRecommendationListeners.remove(listener);
        }
    }
}
