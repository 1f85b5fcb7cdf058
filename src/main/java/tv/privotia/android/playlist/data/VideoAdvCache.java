/*
 * Caches the link from a local file URL to its ad URL in the SQLite table VAC, with a last-updated
 * and a last-played timestamp. Objects carry two flags that decide which writes they need. mIsNew
 * marks rows that writeVideoAdvCaches must insert, and mIsChanged marks rows that
 * updateVideoAdvCache must rewrite. deleteOldEntries drops rows past the one-week lifetime, then
 * returns what remains as objects through readVideoAdvCaches and createVideoAdvCacheFromCursor.
 */
package tv.privotia.android.playlist.data;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;

public class VideoAdvCache {

    public String mLocalUrl;
    public String mAdUrl;
    public long mLastUpdated;
    /**
     * -1 matches the column default for d and means not yet played.
     */
    public long mLastPlayed = -1;

    /**
     * True for objects built in code, false for those read from the database; cleared only after
     * an insert ran and its transaction was marked successful.
     */
    public boolean mIsNew = true;
    /**
     * setLastPlayedToNow and setLastUpdated do not set this flag, so callers must call
     * setIsChanged(true) for a timestamp change to reach the database.
     */
    public boolean mIsChanged = false;

    /**
     * 604,800,000 ms.
     */
    public final static long TIME_TO_LIVE = 1000 * 60 * 60 * 24 * 7; // One Week Cache TTL

    public String getAdUrl() {
        return mAdUrl;
    }

    public String getLocalUrl() {
        return mLocalUrl;
    }

    public void setIsChanged(boolean isChanged) {
        mIsChanged = isChanged;
    }

    public void setLastPlayedToNow() {
        mLastPlayed = System.currentTimeMillis();
    }

    public void setLastUpdated(long lastUpdated) {
        mLastUpdated = lastUpdated;
    }

    public void setLastUpdatedToNow() {
        setLastUpdated(System.currentTimeMillis());
    }

    public static final String INSERT_SQL = "INSERT INTO VAC (a,b,c,d) VALUES (?,?,?,?);";
    public static final String UPDATE_SQL = "UPDATE VAC SET c=?, d=? WHERE a=?;";
    public static final String SELECT_SQL = "SELECT * FROM VAC;";
    public static final String CREATE_SQL = "CREATE TABLE VAC (a TEXT PRIMARY KEY, b TEXT, c LONG DEFAULT 0, d LONG DEFAULT -1);";
    /**
     * A row goes when either timestamp is at or before the cutoff, so an old last-played time
     * removes it even if it was updated recently, and a last-played value of -1 always qualifies.
     */
    public static final String DELETE_OLD_ENTRIES_SQL = "DELETE FROM VAC WHERE (c<=? OR d<=?);";

    public VideoAdvCache() {
    }

    public VideoAdvCache(String localUrl, String adUrl) {
        mLocalUrl = localUrl;
        mAdUrl = adUrl;
        mLastUpdated = System.currentTimeMillis();
        mLastPlayed = System.currentTimeMillis();
    }

    /**
     * Column indexes rely on SELECT * returning a, b, c, d in table order; objects built here
     * start with mIsNew false so they are not inserted again.
     */
    public static VideoAdvCache createVideoAdvCacheFromCursor(Cursor cursor) {
        VideoAdvCache vac = new VideoAdvCache();
        vac.mLocalUrl = cursor.getString(0);
        vac.mAdUrl = cursor.getString(1);
        vac.mLastUpdated = cursor.getLong(2);
        vac.mLastPlayed = cursor.getLong(3);
        vac.mIsNew = false;

        return vac;
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    public static ArrayList<VideoAdvCache> readVideoAdvCaches(SQLiteDatabase db) {
        Cursor cursor = null;
        ArrayList<VideoAdvCache> cacheList = new ArrayList<VideoAdvCache>();
        try {
            String[] args;
            args = null;
            cursor = db.rawQuery(SELECT_SQL, args);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            for (int i = 0; i < cursor.getCount(); ++i) {
                cursor.moveToPosition(i);
                VideoAdvCache vac = createVideoAdvCacheFromCursor(cursor);
                if (vac != null)
                    cacheList.add(vac);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cacheList;
    }

    public static ArrayList<VideoAdvCache> deleteOldEntries(SQLiteDatabase db) {
        try {
            SQLiteStatement delete = db
                    .compileStatement(DELETE_OLD_ENTRIES_SQL);
            // Example: an entry last played 8 days ago is past now minus 7 days and is deleted.
            long time = System.currentTimeMillis() - TIME_TO_LIVE;
            delete.bindLong(1, time);
            delete.bindLong(2, time);
            delete.execute();
            delete.close();
        } catch (SQLException e) {
        }

        // The remaining rows are read even if the delete threw an SQLException, which is swallowed
        // above.
        return readVideoAdvCaches(db);
    }

    /**
     * Only objects flagged as changed are written; each row is matched by its local URL, and its
     * flag is cleared right after its statement runs.
     */
    public static void updateVideoAdvCache(SQLiteDatabase db, Collection<VideoAdvCache> vacCollection) {
        try {
            db.beginTransaction();
            SQLiteStatement update = db.compileStatement(UPDATE_SQL);
            ArrayList<VideoAdvCache> vacList = new ArrayList<VideoAdvCache>(vacCollection);
            for (VideoAdvCache vac : vacList) {
                if (vac.mIsChanged) {
                    update.clearBindings();
                    update.bindLong(1, vac.mLastUpdated);
                    update.bindLong(2, vac.mLastPlayed);
                    update.bindString(3, vac.mLocalUrl);
                    update.execute();
                    vac.mIsChanged = false;
                }
            }
            update.close();
            db.setTransactionSuccessful();
        } catch (SQLException e) {
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Inserts only objects flagged new; a local URL already in the table raises a constraint
     * error, and that object is skipped while the loop continues.
     */
    public static void writeVideoAdvCaches(SQLiteDatabase db, Collection<VideoAdvCache> vacCollection) {
        try {
            db.beginTransaction();
            SQLiteStatement insert = db.compileStatement(INSERT_SQL);
            ArrayList<VideoAdvCache> inserted = new ArrayList<VideoAdvCache>();
            for (VideoAdvCache vac : vacCollection) {
                if (vac.mIsNew) {
                    insert.clearBindings();
                    insert.bindString(1, vac.mLocalUrl);
                    insert.bindString(2, vac.mAdUrl);
                    insert.bindLong(3, vac.mLastUpdated);
                    insert.bindLong(4, vac.mLastPlayed);
                    try {
                        insert.execute();
                    } catch (SQLiteConstraintException e) {
                        // a row with this local url is stored already; the other inserts go on
                        continue;
                    }
                    inserted.add(vac);
                }
            }
            insert.close();
            db.setTransactionSuccessful();
            // Skipped duplicates keep mIsNew true, so a later call tries to insert them again.
            for (VideoAdvCache vac : inserted) {
                vac.mIsNew = false;
            }
        } catch (SQLException e) {
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

}
