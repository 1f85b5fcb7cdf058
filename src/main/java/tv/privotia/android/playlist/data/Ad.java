/*
 * Holds one ad's display rules, targeting flags and tracking settings, and stores a collection of
 * them in the SQLite table AD, whose short column names map by position to the fields. readAds
 * turns every row into an Ad through createAdFromCursor and attaches the Entry that
 * Cache.getEntryFromMap returns for the row key. writeAds inserts the ads flagged isNew, then
 * updates the others, then clears isNew on all of them, so the next write only updates. Before an
 * update, a fresh copy given through setTempAd is merged in by checkEqulasWithTempAndSet, and an
 * ad whose copy changed nothing is not written. The static lastTime is one value shared by
 * startLogTime and logTime.
 */
package tv.privotia.android.playlist.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

/**
 * Serializable with non-transient entry and tempAd fields, so serializing an Ad also serializes
 * those objects, and each must then be serializable too.
 */
public class Ad implements Serializable {
    public static final long serialVersionUID = 1L;
    /**
     * Default for lastShownTime. -1 ms falls in a different year from the current one, so isNewDay
     * reports true for an ad that was never shown, and getShownThisDayCount reads 0.
     */
    public static final int NEVER_SHOWN = -1;
    /**
     * Row key stored in column a. The Entry constructor sets it to the entry's local URL, and
     * UPDATE_SQL and deleteAds match rows on it.
     */
    public String adId;
    public String oneClickSlotId = "";
    public String oneClickSuccessMessage = "";
    /**
     * Can stay null when Cache has no entry for the id and the row has no MoPub location; isLoaded
     * then returns false.
     */
    public Entry entry;
    public long lastShownTime = NEVER_SHOWN;
    public int shownThisDayCount = 0;
    public boolean onlineOnly = false;
    public String oneClickPreviewref = "";
    /**
     * Kept as text and stored unchanged in columns i and j. This class never parses the
     * valid-hours strings.
     */
    public String validHoursStart = "0:00";
    public String validHoursEnd = "23:59";
    public boolean appstart = false;
    public boolean catalogOpen = false;
    public boolean stopIfClicked = false;
    public boolean ifClicked = false;
    public int minWaitCount = -1;
    public int campaignId = -1;
    public int forcedResumeSecs = -1;
    public boolean testAd = false;
    public boolean preroll = false;
    public boolean midroll = false;
    /**
     * Both 900 defaults match the DEFAULT 900 on columns u and v, so a new object and a row
     * without these values agree.
     */
    public int midrollFirstSec = 900;
    public int midrollNextSec = 900;
    public boolean isLowVolume = false;
    public boolean isInAppBrowser = false;
    public boolean pushTriggered = false;
    public boolean pushTriggerReceived = false;
    public boolean mShowInWlan = false;
    public boolean mShowInUmts = false;
    public boolean mShowInOffline = false;
    public String mTrackingUrl = "";
    public String mImpressionTrackingUrl = "";
    public boolean mEmbedded = false;
    public String mMoPubAdUnitId = "";
    public String mMoPubAdLocation = "";
    public boolean mNoMoPubOnPage = false;
    /**
     * 100 days in milliseconds: 100*24*60*60 = 8,640,000 as int, then *1000l gives 8,640,000,000
     * as long. Without the long suffix the product would overflow int. The value equals the
     * default on column aj.
     */
    public long mTrackingLifetime = 100 * 24 * 60 * 60 * 1000l;
    public boolean mPresenter = false;
    public boolean mPresenterMid = false;
    /**
     * Set from the clock only when a constructor gets isNew true. A loaded ad reads it from column
     * b, and until then it is 0.
     */
    public long creationDate;
    /**
     * Chooses the write path: writeNewAds inserts only ads where this is true, updateAds only ads
     * where it is false.
     */
    public boolean isNew;
    /**
     * 38 placeholders with key a first, so bind index n holds the value that createAdFromCursor
     * reads from cursor index n-1.
     */
    public static final String INSERT_SQL = "INSERT INTO AD (a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z,aa,ab,ac,ad,ae,af,ag,ah,ai,aj,ak,al) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
    /**
     * Booleans are stored as SHORT 0/1. PRIMARY KEY and UNIQUE on a make a second insert of the
     * same id fail with a constraint error, which writeNewAds catches. Adding a field means
     * changing this statement, the other three, the cursor reader, both bind lists and the merge.
     */
    public static final String CREATE_SQL = "CREATE TABLE AD (a TEXT PRIMARY KEY, b LONG, c TEXT, d TEXT, e LONG, f INTEGER, g SHORT, h TEXT, i TEXT, j TEXT, k SHORT, l SHORT, m SHORT, n SHORT, o INTEGER, p INTEGER, q INTEGER, r SHORT, s SHORT DEFAULT 0, t SHORT DEFAULT 0, u INTEGER DEFAULT 900, v INTEGER DEFAULT 900, w SHORT DEFAULT 0, x SHORT DEFAULT 0, y SHORT DEFAULT 0, z SHORT DEFAULT 0, aa SHORT DEFAULT 0, ab SHORT DEFAULT 0, ac SHORT DEFAULT 0, ad TEXT, ae TEXT, af SHORT DEFAULT 0, ag TEXT DEFAULT '', ah TEXT DEFAULT '', ai SHORT DEFAULT 0, aj LONG DEFAULT 8640000000, ak SHORT DEFAULT 0, al SHORT DEFAULT 0, UNIQUE(a));";
    /**
     * The order of the columns is fixed: createAdFromCursor reads by index 0 to 37 in this order,
     * so reordering them here shifts every field.
     */
    public static final String SELECT_SQL = "SELECT a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z,aa,ab,ac,ad,ae,af,ag,ah,ai,aj,ak,al FROM AD";
    /**
     * Columns b to al take bind indexes 1 to 37, the same as their cursor indexes, and key a comes
     * last as index 38.
     */
    public static final String UPDATE_SQL = "UPDATE AD SET b=?,c=?,d=?,e=?,f=?,g=?,h=?,i=?,j=?,k=?,l=?,m=?,n=?,o=?,p=?,q=?,r=?,s=?,t=?,u=?,v=?,w=?,x=?,y=?,z=?,aa=?,ab=?,ac=?,ad=?,ae=?,af=?,ag=?,ah=?,ai=?,aj=?,ak=?,al=? WHERE a=?";
    /**
     * Opening of the statement. deleteAds appends the quoted ids and the closing parenthesis.
     */
    public static final String DELETE_SQL_BEGIN = "DELETE FROM AD WHERE a in (";
    /**
     * One static timestamp for all instances, written by startLogTime and logTime.
     */
    public static long lastTime = 0;
    /**
     * Fresh copy waiting to be merged. checkEqulasWithTempAndSet consumes it and clears it on
     * every call.
     */
    public Ad tempAd;

    /**
     * For an ad loaded from the database, pass isNew false. creationDate is then filled from
     * column b instead of the clock.
     */
    public Ad(boolean isNew) {
        this.isNew = isNew;
        if (isNew) {
            creationDate = new Date().getTime();
        }
    }

    /**
     * Sets only the key. entry stays null until setEntry or createAdFromCursor assigns one.
     */
    public Ad(String id, boolean isNew) {
        this.isNew = isNew;
        if (isNew) {
            creationDate = new Date().getTime();
        }
        this.adId = id;
    }

    /**
     * entry must not be null, since its local URL becomes adId. Building the ad twice from the
     * same entry gives the same key, and the second insert then hits the unique constraint.
     */
    public Ad(Entry entry, boolean isNew) {
        this.entry = entry;
        this.isNew = isNew;
        if (isNew) {
            creationDate = new Date().getTime();
        }
        this.adId = entry.getLocalUrl();
    }

    public static void createTable(SQLiteDatabase database) {
        // A plain CREATE TABLE without IF NOT EXISTS, so SQLite raises an error if AD already
        // exists. Call it only when the table is absent.
        database.execSQL(CREATE_SQL);
    }

    public static Ad createAdFromCursor(Cursor cursor, ArrayList<String> markedForDeletion,
                                        Set<String> aliveUrls) {
        // Column 0 is the key a. The cached Entry is looked up before building, so the Ad shares
        // the object Cache holds instead of creating its own.
        String id = cursor.getString(0);
        Entry entry = Cache.getEntryFromMap(id);
        Ad ad;
        if (entry == null) {
            ad = new Ad(id, false);
        } else {
            ad = new Ad(entry, false);
        }
        // Indexes 1 to 37 follow SELECT_SQL order b to al. Any non-zero SHORT reads as true, so a
        // stored 2 also counts as set.
        ad.creationDate = cursor.getLong(1);
        ad.oneClickSlotId = cursor.getString(2);
        ad.oneClickSuccessMessage = cursor.getString(3);
        ad.lastShownTime = cursor.getLong(4);
        ad.shownThisDayCount = cursor.getInt(5);
        ad.onlineOnly = cursor.getShort(6) != 0;
        ad.oneClickPreviewref = cursor.getString(7);
        ad.validHoursStart = cursor.getString(8);
        ad.validHoursEnd = cursor.getString(9);
        ad.appstart = cursor.getShort(10) != 0;
        ad.catalogOpen = cursor.getShort(11) != 0;
        ad.stopIfClicked = cursor.getShort(12) != 0;
        ad.ifClicked = cursor.getShort(13) != 0;
        ad.minWaitCount = cursor.getInt(14);
        ad.campaignId = cursor.getInt(15);
        ad.forcedResumeSecs = cursor.getInt(16);
        ad.testAd = cursor.getShort(17) != 0;
        ad.preroll = cursor.getShort(18) != 0;
        ad.midroll = cursor.getShort(19) != 0;
        ad.midrollFirstSec = cursor.getInt(20);
        ad.midrollNextSec = cursor.getInt(21);
        ad.isLowVolume = cursor.getShort(22) != 0;
        ad.isInAppBrowser = cursor.getShort(23) != 0;
        ad.pushTriggered = cursor.getShort(24) != 0;
        ad.pushTriggerReceived = cursor.getShort(25) != 0;
        ad.mShowInWlan = cursor.getShort(26) != 0;
        ad.mShowInUmts = cursor.getShort(27) != 0;
        ad.mShowInOffline = cursor.getShort(28) != 0;
        ad.mTrackingUrl = cursor.getString(29);
        ad.mImpressionTrackingUrl = cursor.getString(30);
        ad.mEmbedded = cursor.getShort(31) != 0;
        ad.mMoPubAdUnitId = cursor.getString(32);
        ad.mMoPubAdLocation = cursor.getString(33);
        ad.mNoMoPubOnPage = cursor.getShort(34) != 0;
        ad.mTrackingLifetime = cursor.getLong(35);
        ad.mPresenter = cursor.getShort(36) != 0;
        ad.mPresenterMid = cursor.getShort(37) != 0;
        // For a row without a cached Entry but with a MoPub location, builds an Entry from the
        // campaign id as text. Example: campaignId 17 gives an Entry built from "17". A null
        // location leaves entry null.
        if (entry == null && ad.getMoPubAdLocation() != null) {
            ad.entry = new Entry("" + ad.getCacampaignId(), 44,
                    "", true);
        }
        return ad;
    }

    public static void deleteAds(SQLiteDatabase database, Collection<String> ids) {
        // An empty collection issues no statement, since "IN ()" would not be valid SQL.
        if (ids.size() != 0) {
            StringBuilder sql = new StringBuilder(DELETE_SQL_BEGIN);
            boolean first = true;
            for (String s : ids) {
                if (first) {
                    first = false;
                } else {
                    sql.append(',');
                }
                // Each id is wrapped in single quotes, and quotes inside it are doubled. Example:
                // ids a1 and o'x give DELETE FROM AD WHERE a in ('a1','o''x'). A null id becomes
                // the text 'null' through String.valueOf.
                sql.append("'").append(String.valueOf(s).replace("'", "''")).append("'");
            }
            sql.append(')');
            database.execSQL(sql.toString());
        }
    }

    public static void logTime(String mark) {
        // Both branches leave lastTime at the current time, so each call just moves the shared
        // mark forward to now.
        long totalSize = new Date().getTime();
        if (lastTime == 0) {
            lastTime = totalSize;
        }
        lastTime = totalSize;
    }

    public static ArrayList<Ad> readAds(SQLiteDatabase database, Set<String> aliveUrls) {
        ArrayList<Ad> ret = new ArrayList<Ad>();
        Cursor cursor = null;
        try {
            // Reads the whole table with no filter. The order of the rows is whatever SQLite
            // returns.
            cursor = database.rawQuery(SELECT_SQL, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            ArrayList<String> markedForDeletion = new ArrayList<String>();
            // Moves to each position explicitly, so the moveToFirst above only positions the
            // cursor before the loop.
            for (int i = 0; i < cursor.getCount(); ++i) {
                cursor.moveToPosition(i);
                Ad ad = createAdFromCursor(cursor, markedForDeletion, aliveUrls);
                // createAdFromCursor always returns an object, so this check never drops a row.
                if (ad != null) {
                    ret.add(ad);
                }
            }
        } finally {
            // The cursor is closed in finally even if building an Ad throws, but that exception
            // still propagates and nothing is returned.
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    public static void startLogTime() {
        // Starts a timing run by setting the shared lastTime to now, before logTime marks the
        // later steps.
        lastTime = new Date().getTime();
    }

    public static void updateAds(SQLiteDatabase database, Collection<Ad> adsToUpdate) {
        try {
            // All updates run in one transaction. If any statement throws,
            // setTransactionSuccessful is never reached and endTransaction rolls back every row of
            // this call.
            database.beginTransaction();
            // One compiled statement serves every ad; only the bindings change per row.
            SQLiteStatement sql = database.compileStatement(UPDATE_SQL);
            for (Ad ad : adsToUpdate) {
                // New ads are skipped here because writeNewAds inserts them. In writeAds they are
                // still new during this call, so their tempAd is not consumed yet.
                if (!ad.isNew) {
                    // Merges a pending copy first. Only when a copy existed and matched in every
                    // compared field is the row left unwritten. An ad without a tempAd is always
                    // rewritten.
                    if (ad.checkEqulasWithTempAndSet()) {
                        continue;
                    }

                    // Clears the previous ad's values so that none of them carries over into this
                    // row.
                    sql.clearBindings();
                    sql.bindLong(1, ad.creationDate);
                    sql.bindString(2, ad.oneClickSlotId);
                    sql.bindString(3, ad.oneClickSuccessMessage);
                    sql.bindLong(4, ad.lastShownTime);
                    sql.bindLong(5, ad.shownThisDayCount);
                    if (ad.onlineOnly) {
                        sql.bindLong(6, 1);
                    } else {
                        sql.bindLong(6, 0);
                    }
                    sql.bindString(7, ad.oneClickPreviewref);
                    sql.bindString(8, ad.validHoursStart);
                    sql.bindString(9, ad.validHoursEnd);
                    if (ad.appstart) {
                        sql.bindLong(10, 1);
                    } else {
                        sql.bindLong(10, 0);
                    }
                    if (ad.catalogOpen) {
                        sql.bindLong(11, 1);
                    } else {
                        sql.bindLong(11, 0);
                    }
                    if (ad.stopIfClicked) {
                        sql.bindLong(12, 1);
                    } else {
                        sql.bindLong(12, 0);
                    }
                    if (ad.ifClicked) {
                        sql.bindLong(13, 1);
                    } else {
                        sql.bindLong(13, 0);
                    }
                    sql.bindLong(14, ad.minWaitCount);
                    sql.bindLong(15, ad.campaignId);
                    sql.bindLong(16, ad.forcedResumeSecs);
                    if (ad.testAd) {
                        sql.bindLong(17, 1);
                    } else {
                        sql.bindLong(17, 0);
                    }
                    if (ad.preroll) {
                        sql.bindLong(18, 1);
                    } else {
                        sql.bindLong(18, 0);
                    }
                    if (ad.midroll) {
                        sql.bindLong(19, 1);
                    } else {
                        sql.bindLong(19, 0);
                    }
                    sql.bindLong(20, ad.midrollFirstSec);
                    sql.bindLong(21, ad.midrollNextSec);
                    if (ad.isLowVolume) {
                        sql.bindLong(22, 1);
                    } else {
                        sql.bindLong(22, 0);
                    }
                    sql.bindLong(23, ad.isInAppBrowser ? 1 : 0);
                    sql.bindLong(24, ad.pushTriggered ? 1 : 0);
                    sql.bindLong(25, ad.pushTriggerReceived ? 1 : 0);
                    sql.bindLong(26, ad.mShowInWlan ? 1 : 0);
                    sql.bindLong(27, ad.mShowInUmts ? 1 : 0);
                    sql.bindLong(28, ad.mShowInOffline ? 1 : 0);
                    // bindString rejects null, so a null URL is replaced by "" both in the binding
                    // and in the field itself. The next read and the next write then agree.
                    sql.bindString(29, ad.mTrackingUrl == null ? (ad.mTrackingUrl = "")
                            : ad.mTrackingUrl);
                    sql.bindString(30,
                            ad.mImpressionTrackingUrl == null ? (ad.mImpressionTrackingUrl = "")
                                    : ad.mImpressionTrackingUrl);
                    sql.bindLong(31, ad.mEmbedded ? 1 : 0);
                    sql.bindString(32, ad.mMoPubAdUnitId);
                    sql.bindString(33, ad.mMoPubAdLocation);
                    sql.bindLong(34, ad.mNoMoPubOnPage ? 1 : 0);
                    sql.bindLong(35, ad.mTrackingLifetime);
                    sql.bindLong(36, ad.mPresenter ? 1 : 0);
                    sql.bindLong(37, ad.mPresenterMid ? 1 : 0);
                    // The key goes in the WHERE clause. An id with no row updates nothing, and no
                    // error is raised.
                    sql.bindString(38, ad.adId);
                    sql.execute();
                }
            }
            sql.close();
            // Commits only after every ad went through the loop without an exception.
            database.setTransactionSuccessful();
        } finally {
            // Checks inTransaction so that endTransaction runs only when a transaction is open,
            // even if beginTransaction itself threw.
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
    }

    public static void writeAds(SQLiteDatabase writeableDatabase, Collection<Ad> cache) {
        startLogTime();
        // Order matters: inserting first lets a failed duplicate insert set isNew false, so the
        // following updateAds writes that ad as an update in the same call.
        writeNewAds(writeableDatabase, cache);
        logTime("AD-writeNewAds");
        updateAds(writeableDatabase, cache);
        logTime("AD-updateAds");
        // After both passes every ad counts as stored, including those just inserted, so a later
        // writeAds issues UPDATEs for them.
        for (Ad info : cache) {
            info.isNew = false;
        }
    }

    public static void writeNewAds(SQLiteDatabase database, Collection<Ad> adsToWrite) {
        try {
            database.beginTransaction();
            // The insert binds every column explicitly, so the DEFAULT clauses in CREATE_SQL are
            // not used by this path.
            SQLiteStatement sql = database.compileStatement(INSERT_SQL);
            for (Ad ad : adsToWrite) {
                if (ad.isNew) {
                    try {
                        sql.clearBindings();
                        sql.bindString(1, ad.adId);
                        sql.bindLong(2, ad.creationDate);
                        sql.bindString(3, ad.oneClickSlotId);
                        sql.bindString(4, ad.oneClickSuccessMessage);
                        sql.bindLong(5, ad.lastShownTime);
                        sql.bindLong(6, ad.shownThisDayCount);
                        if (ad.onlineOnly) {
                            sql.bindLong(7, 1);
                        } else {
                            sql.bindLong(7, 0);
                        }
                        sql.bindString(8, ad.oneClickPreviewref);
                        sql.bindString(9, ad.validHoursStart);
                        sql.bindString(10, ad.validHoursEnd);
                        if (ad.appstart) {
                            sql.bindLong(11, 1);
                        } else {
                            sql.bindLong(11, 0);
                        }
                        if (ad.catalogOpen) {
                            sql.bindLong(12, 1);
                        } else {
                            sql.bindLong(12, 0);
                        }
                        if (ad.stopIfClicked) {
                            sql.bindLong(13, 1);
                        } else {
                            sql.bindLong(13, 0);
                        }
                        if (ad.ifClicked) {
                            sql.bindLong(14, 1);
                        } else {
                            sql.bindLong(14, 0);
                        }
                        sql.bindLong(15, ad.minWaitCount);
                        sql.bindLong(16, ad.campaignId);
                        sql.bindLong(17, ad.forcedResumeSecs);
                        if (ad.testAd) {
                            sql.bindLong(18, 1);
                        } else {
                            sql.bindLong(18, 0);
                        }
                        if (ad.preroll) {
                            sql.bindLong(19, 1);
                        } else {
                            sql.bindLong(19, 0);
                        }
                        if (ad.midroll) {
                            sql.bindLong(20, 1);
                        } else {
                            sql.bindLong(20, 0);
                        }
                        sql.bindLong(21, ad.midrollFirstSec);
                        sql.bindLong(22, ad.midrollNextSec);
                        if (ad.isLowVolume) {
                            sql.bindLong(23, 1);
                        } else {
                            sql.bindLong(23, 0);
                        }
                        sql.bindLong(24, ad.isInAppBrowser ? 1 : 0);
                        sql.bindLong(25, ad.pushTriggered ? 1 : 0);
                        sql.bindLong(26, ad.pushTriggerReceived ? 1 : 0);
                        sql.bindLong(27, ad.mShowInWlan ? 1 : 0);
                        sql.bindLong(28, ad.mShowInUmts ? 1 : 0);
                        sql.bindLong(29, ad.mShowInOffline ? 1 : 0);
                        sql.bindString(30, ad.mTrackingUrl);
                        sql.bindString(31, ad.mImpressionTrackingUrl);
                        sql.bindLong(32, ad.mEmbedded ? 1 : 0);
                        sql.bindString(33, ad.mMoPubAdUnitId);
                        sql.bindString(34, ad.mMoPubAdLocation);
                        sql.bindLong(35, ad.mNoMoPubOnPage ? 1 : 0);
                        sql.bindLong(36, ad.mTrackingLifetime);
                        sql.bindLong(37, ad.mPresenter ? 1 : 0);
                        sql.bindLong(38, ad.mPresenterMid ? 1 : 0);
                        sql.execute();
                    } catch (SQLiteConstraintException e) {
                        // The id already has a row. Marking the ad as not new sends it down the
                        // update path in updateAds. The remaining ads are still inserted.
                        ad.isNew = false;
                    }
                }
            }
            sql.close();
            // Committed only if no exception other than the constraint error escaped the loop.
            database.setTransactionSuccessful();
        } finally {
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
    }

    // Copies the values of tempAd into this ad; returns true only if tempAd was set and nothing changed.
    public boolean checkEqulasWithTempAndSet() {
        // Starts false, so a missing tempAd means "changed" and the caller writes the row.
        // creationDate, lastShownTime, shownThisDayCount and ifClicked are never compared or
        // copied, so the locally tracked display history survives the merge.
        boolean ret = false;
        if (tempAd != null) {
            ret = true;
            // Every differing field is copied, not only the first one found, so after the call
            // this ad holds all of tempAd's compared values.
            if (!Util.equals(validHoursStart, tempAd.validHoursStart)) {
                ret = false;
                validHoursStart = tempAd.validHoursStart;
            }
            if (!Util.equals(validHoursEnd, tempAd.validHoursEnd)) {
                ret = false;
                validHoursEnd = tempAd.validHoursEnd;
            }
            if (!Util.equals(onlineOnly, tempAd.onlineOnly)) {
                ret = false;
                onlineOnly = tempAd.onlineOnly;
            }
            if (!Util.equals(oneClickSlotId, tempAd.oneClickSlotId)) {
                ret = false;
                oneClickSlotId = tempAd.oneClickSlotId;
            }
            if (!Util.equals(campaignId, tempAd.campaignId)) {
                ret = false;
                campaignId = tempAd.campaignId;
            }
            if (!Util.equals(oneClickSuccessMessage, tempAd.oneClickSuccessMessage)) {
                ret = false;
                oneClickSuccessMessage = tempAd.oneClickSuccessMessage;
            }
            if (!Util.equals(oneClickPreviewref, tempAd.oneClickPreviewref)) {
                ret = false;
                oneClickPreviewref = tempAd.oneClickPreviewref;
            }
            if (!Util.equals(stopIfClicked, tempAd.stopIfClicked)) {
                ret = false;
                stopIfClicked = tempAd.stopIfClicked;
            }
            if (!Util.equals(minWaitCount, tempAd.minWaitCount)) {
                ret = false;
                minWaitCount = tempAd.minWaitCount;
            }
            if (!Util.equals(appstart, tempAd.appstart)) {
                ret = false;
                appstart = tempAd.appstart;
            }
            if (!Util.equals(catalogOpen, tempAd.catalogOpen)) {
                ret = false;
                catalogOpen = tempAd.catalogOpen;
            }
            if (!Util.equals(forcedResumeSecs, tempAd.forcedResumeSecs)) {
                ret = false;
                forcedResumeSecs = tempAd.forcedResumeSecs;
            }
            if (!Util.equals(testAd, tempAd.testAd)) {
                ret = false;
                testAd = tempAd.testAd;
            }
            if (!Util.equals(preroll, tempAd.preroll)) {
                ret = false;
                preroll = tempAd.preroll;
            }
            if (!Util.equals(midroll, tempAd.midroll)) {
                ret = false;
                midroll = tempAd.midroll;
            }
            if (!Util.equals(midrollFirstSec, tempAd.midrollFirstSec)) {
                ret = false;
                midrollFirstSec = tempAd.midrollFirstSec;
            }
            if (!Util.equals(midrollNextSec, tempAd.midrollNextSec)) {
                ret = false;
                midrollNextSec = tempAd.midrollNextSec;
            }
            if (!Util.equals(isLowVolume, tempAd.isLowVolume)) {
                ret = false;
                isLowVolume = tempAd.isLowVolume;
            }
            if (!Util.equals(isInAppBrowser, tempAd.isInAppBrowser)) {
                ret = false;
                isInAppBrowser = tempAd.isInAppBrowser;
            }
            if (!Util.equals(pushTriggered, tempAd.pushTriggered)) {
                ret = false;
                pushTriggered = tempAd.pushTriggered;
            }
            // One-way latch, like setPushTriggerReceived. Once true it is kept even if tempAd has
            // false; only a false value can be raised to true.
            if (!pushTriggerReceived && !Util.equals(pushTriggerReceived,
                    tempAd.pushTriggerReceived)) {
                ret = false;
                pushTriggerReceived = tempAd.pushTriggerReceived;
            }
            if (!Util.equals(mShowInWlan, tempAd.mShowInWlan)) {
                ret = false;
                mShowInWlan = tempAd.mShowInWlan;
            }
            if (!Util.equals(mShowInUmts, tempAd.mShowInUmts)) {
                ret = false;
                mShowInUmts = tempAd.mShowInUmts;
            }
            if (!Util.equals(mShowInOffline, tempAd.mShowInOffline)) {
                ret = false;
                mShowInOffline = tempAd.mShowInOffline;
            }
            if (!Util.equals(mTrackingUrl, tempAd.mTrackingUrl)) {
                ret = false;
                mTrackingUrl = tempAd.mTrackingUrl;
            }
            if (!Util.equals(mImpressionTrackingUrl, tempAd.mImpressionTrackingUrl)) {
                ret = false;
                mImpressionTrackingUrl = tempAd.mImpressionTrackingUrl;
            }
            if (!Util.equals(mEmbedded, tempAd.mEmbedded)) {
                ret = false;
                mEmbedded = tempAd.mEmbedded;
            }
            if (!Util.equals(mMoPubAdUnitId, tempAd.mMoPubAdUnitId)) {
                ret = false;
                mMoPubAdUnitId = tempAd.mMoPubAdUnitId;
            }
            if (!Util.equals(mMoPubAdLocation, tempAd.mMoPubAdLocation)) {
                ret = false;
                mMoPubAdLocation = tempAd.mMoPubAdLocation;
            }
            if (!Util.equals(mNoMoPubOnPage, tempAd.mNoMoPubOnPage)) {
                ret = false;
                mNoMoPubOnPage = tempAd.mNoMoPubOnPage;
            }
            if (!Util.equals(mTrackingLifetime, tempAd.mTrackingLifetime)) {
                ret = false;
                mTrackingLifetime = tempAd.mTrackingLifetime;
            }
            if (!Util.equals(mPresenter, tempAd.mPresenter)) {
                ret = false;
                mPresenter = tempAd.mPresenter;
            }
            if (!Util.equals(mPresenterMid, tempAd.mPresenterMid)) {
                ret = false;
                mPresenterMid = tempAd.mPresenterMid;
            }
        }
        // Cleared on every path, so each copy is merged at most once. A second call without a new
        // setTempAd returns false.
        tempAd = null;
        return ret;
    }

    public String getAdId() {
        return adId;
    }

    public int getCacampaignId() {
        return campaignId;
    }

    public Entry getEntry() {
        return entry;
    }

    public int getForcedResumeSecs() {
        return forcedResumeSecs;
    }

    public String getImpressionTrackingUrl() {
        return mImpressionTrackingUrl;
    }

    public long getLastShownTime() {
        return lastShownTime;
    }

    public int getMinWaitCount() {
        return minWaitCount;
    }

    public String getMoPubAdLocation() {
        return mMoPubAdLocation;
    }

    public String getMoPubAdUnitId() {
        return mMoPubAdUnitId;
    }

    public String getOneClickPreviewref() {
        return oneClickPreviewref;
    }

    public String getOneClickSlotId() {
        return oneClickSlotId;
    }

    public String getOneClickSuccessMessage() {
        return oneClickSuccessMessage;
    }

    public int getShownThisDayCount() {
        // Reports 0 on a new day without resetting the field. The stored count stays stale until
        // the ad is shown again.
        return isNewDay() ? 0 : shownThisDayCount;
    }

    public long getTrackingLifetime() {
        return mTrackingLifetime;
    }

    public String getTrackingUrl() {
        return mTrackingUrl;
    }

    public String getValidHoursEnd() {
        return validHoursEnd;
    }

    public String getValidHoursStart() {
        return validHoursStart;
    }

    /**
     * Resets the count when the last showing was on another day, then counts this showing. An ad
     * shown twice yesterday returns 1 today. Callers set lastShownTime first, which does the reset.
     */
    public int incShownThisDayCount() {
        if (isNewDay()) {
            shownThisDayCount = 0;
        }
        // Counts within the same day keep growing. Example: shown twice earlier today gives 3.
        ++shownThisDayCount;
        return shownThisDayCount;
    }

    public boolean isAppstart() {
        return appstart;
    }

    public boolean isCatalogOpen() {
        return catalogOpen;
    }

    public boolean isEmbedded() {
        return mEmbedded;
    }

    public boolean isIfClicked() {
        return ifClicked;
    }

    public boolean isInAppBrowser() {
        return isInAppBrowser;
    }

    public boolean isLoaded() {
        // True only when an entry exists and its download state equals 2. Ads with no entry never
        // count as loaded.
        return entry != null && entry.getDownloadState() == 2;
    }

    public boolean isLowVolume() {
        return isLowVolume;
    }

    public boolean isMidroll() {
        return midroll;
    }

    public boolean isMoPubAd() {
        // A non-empty unit id marks a MoPub ad, and "" (the default) marks any other. A null id
        // would throw here.
        return mMoPubAdUnitId.length() > 0;
    }

    public boolean isNewDay() {
        // Uses the default time zone, so days change at local midnight.
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(lastShownTime);
        // The year is compared too. The same day of the year in different years still counts as a
        // new day, and Dec 31 followed by Jan 1 differs in both.
        return today != calendar.get(Calendar.DAY_OF_YEAR) || year != calendar
                .get(Calendar.YEAR);
    }

    public boolean isPreroll() {
        return preroll;
    }

    public boolean isPresenter() {
        return mPresenter;
    }

    public boolean isPresenterMid() {
        return mPresenterMid;
    }

    public boolean isPushTriggered() {
        return pushTriggered;
    }

    public boolean isShowInOffline() {
        return mShowInOffline;
    }

    public boolean isShowInUmts() {
        return mShowInUmts;
    }

    public boolean isShowInWlan() {
        return mShowInWlan;
    }

    public boolean isStopIfClicked() {
        return stopIfClicked;
    }

    public boolean noMoPubOnPage() {
        return mNoMoPubOnPage;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setAppstart(boolean appstart) {
        this.appstart = appstart;
    }

    public void setCacampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    public void setCatalogOpen(boolean catalogOpen) {
        this.catalogOpen = catalogOpen;
    }

    public void setClicked(boolean clicked) {
        // The only setter that calls Cache.updateAds right away. Since the merge never touches
        // ifClicked, a later refresh keeps the click.
        ifClicked = clicked;
        Cache.updateAds();
    }

    public void setEntry(Entry entry) {
        this.entry = entry;
    }

    public void setForcedResumeSecs(int forcedResumeSecs) {
        this.forcedResumeSecs = forcedResumeSecs;
    }

    public void setImpressionTrackingUrl(String url) {
        mImpressionTrackingUrl = url;
    }

    public void setInAppBrowser(boolean isInAppBrowser) {
        this.isInAppBrowser = isInAppBrowser;
    }

    public void setIsEmbedded(boolean embedded) {
        mEmbedded = embedded;
    }

    public void setIsPresenter(boolean presenter) {
        mPresenter = presenter;
    }

    public void setIsPresenterMid(boolean presenterMid) {
        mPresenterMid = presenterMid;
    }

    public void setLastShownTime(long lastShownTime) {
        // Tests the old lastShownTime before overwriting it. Example: shown 3 times yesterday, set
        // to now → count 0. Assigning the new time first would make isNewDay false and skip the
        // reset.
        if (isNewDay()) {
            shownThisDayCount = 0;
        }
        this.lastShownTime = lastShownTime;
    }

    public void setLowVolume(boolean isLowVolume) {
        this.isLowVolume = isLowVolume;
    }

    public void setMidroll(boolean midroll) {
        this.midroll = midroll;
    }

    public void setMidrollFirstSec(int midrollFirstSec) {
        this.midrollFirstSec = midrollFirstSec;
    }

    public void setMidrollNextSec(int midrollNextSec) {
        this.midrollNextSec = midrollNextSec;
    }

    public void setMinWaitCount(int minWaitCount) {
        this.minWaitCount = minWaitCount;
    }

    public void setMoPubAdLocation(String adLocation) {
        mMoPubAdLocation = adLocation;
    }

    public void setMoPubAdUnitId(String adUnitId) {
        mMoPubAdUnitId = adUnitId;
    }

    public void setNoMoPubOnPage(boolean mNoMoPubOnPage) {
        this.mNoMoPubOnPage = mNoMoPubOnPage;
    }

    public void setOneClickPreviewref(String oneClickPreviewref) {
        this.oneClickPreviewref = oneClickPreviewref;
    }

    public void setOneClickSlotId(String oneClickSlotId) {
        this.oneClickSlotId = oneClickSlotId;
    }

    public void setOneClickSuccessMessage(String oneClickSuccessMessage) {
        this.oneClickSuccessMessage = oneClickSuccessMessage;
    }

    public void setOnlineOnly(boolean onlineOnly) {
        this.onlineOnly = onlineOnly;
    }

    public void setPreroll(boolean preroll) {
        this.preroll = preroll;
    }

    public void setPushTriggerReceived(boolean pushTriggerReceived) {
        // Ignores false, so once the flag is received it can't be cleared through this setter, and
        // the merge keeps it too.
        if (pushTriggerReceived) {
            this.pushTriggerReceived = pushTriggerReceived;
        }
    }

    public void setPushTriggered(boolean pushTriggered) {
        this.pushTriggered = pushTriggered;
    }

    public void setShowInOffline(boolean showInOffline) {
        mShowInOffline = showInOffline;
    }

    public void setShowInUmts(boolean showInUmts) {
        mShowInUmts = showInUmts;
    }

    public void setShowInWlan(boolean showInWlan) {
        mShowInWlan = showInWlan;
    }

    public void setStopIfClicked(boolean stopIfClicked) {
        this.stopIfClicked = stopIfClicked;
    }

    public void setTempAd(Ad ad) {
        // Stores the copy for the next updateAds pass, which merges it or skips the row. A later
        // call before that pass replaces it.
        tempAd = ad;
    }

    public void setTrackingLifetime(long lifetime) {
        this.mTrackingLifetime = lifetime;
    }

    public void setTrackingUrl(String url) {
        mTrackingUrl = url;
    }

    public void setValidHoursEnd(String validHoursEnd) {
        this.validHoursEnd = validHoursEnd;
    }

    public void setValidHoursStart(String validHoursStart) {
        this.validHoursStart = validHoursStart;
    }
}
