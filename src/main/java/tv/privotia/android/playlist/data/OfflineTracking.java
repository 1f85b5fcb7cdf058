/*
 * Queues tracking URLs in the SQLite table OT so they can be pinged later. Each row holds the
 * timestamp as primary key, the URL, a pinged flag, a serialized Entry blob and a lifetime.
 * nextTimestamp keeps timestamps unique within the process, which the key needs.
 * writeOfflineTrackings inserts new objects, updateOfflinetracking stores the pinged flag, and
 * deletePingedUrls drops pinged rows and returns the unpinged ones, rebuilt through
 * createOfflineTrackingFromCursor.
 */
package tv.privotia.android.playlist.data;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import tv.privotia.android.util.cache.SerializeHelper;
import tv.privotia.android.util.fabric.CrashlyticsHelper;

public class OfflineTracking {

	/**
	 * 7 × 86400000 gives 604800000 milliseconds.
	 */
	public static final long OFFLINETRACKING_DEFAULT_LIFETIME = 86400000L * 7l; // default tracing lifetime is = 24h * 7days

	public static final String CREATE_SQL = "CREATE TABLE OT (a LONG PRIMARY KEY, b TEXT, c SHORT DEFAULT 0, d BLOB, e LONG);";
	public static final String INSERT_SQL = "INSERT INTO OT (a,b,c,d,e) VALUES (?,?,?,?,?);";
	public static final String UPDATE_SQL = "UPDATE OT SET c=? WHERE a=?;";
	public static final String SELECT_SQL = "SELECT * FROM OT;";
	public static final String SELECT_UNPINGED_SQL = "SELECT * FROM OT WHERE c=0;";
	public static final String DELETE_SQL_PINGED_BEGIN = "DELETE FROM OT WHERE c=1";

	public String url;
	public boolean pinged = false;
	public boolean isNew = true;
	public long timestamp;
	public long lifetime;
	public Entry entry;

	/**
	 * The last value handed out by nextTimestamp, shared by all instances.
	 */
	private static long lastTimestamp;

	public OfflineTracking() {
	}

	/**
	 * Returns the current time, or one more than the previous result if the clock has not moved
	 * past it. For example, two calls at clock 500 give 500 and then 501, so keys stay strictly
	 * increasing.
	 */
	private static synchronized long nextTimestamp() {
		long now = System.currentTimeMillis();
		if (now <= lastTimestamp) {
			now = lastTimestamp + 1;
		}
		lastTimestamp = now;
		return now;
	}

	public OfflineTracking(String url, Entry entry) {
		this.timestamp = nextTimestamp();
		this.url = url;
		this.entry = entry;

		if (entry != null) {
			// The Ad is looked up first by the entry's local url, then by its ad id. A missing Ad
			// or a lifetime of 0 falls back to the default.
			Ad ad = Cache.getAd(entry.getLocalUrl());
			
			if(ad == null){
				ad = Cache.getAd(entry.getAdId());
			}

			if (ad != null) {
				this.lifetime = ad.getTrackingLifetime();
			}

			if (ad == null || lifetime == 0l) {
				this.lifetime = OFFLINETRACKING_DEFAULT_LIFETIME;
			}

		} else {
			this.lifetime = OFFLINETRACKING_DEFAULT_LIFETIME;
		}

	}

	public static void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}

	/**
	 * Inserts all isNew trackings in one transaction. There is no per-row catch, so one failing
	 * insert, such as a duplicate key, rolls back the whole batch. Every tracking then stays new
	 * for the next call.
	 */
	public static void writeOfflineTrackings(SQLiteDatabase db, ArrayList<OfflineTracking> list) {
		try {
			db.beginTransaction();
			SQLiteStatement st = db.compileStatement(INSERT_SQL);
			// Iterating a copy fixes one set of trackings for both the insert loop and the later
			// isNew reset.
			ArrayList<OfflineTracking> availableWebIds = new ArrayList<OfflineTracking>(list);
			for (OfflineTracking tracking : availableWebIds) {
				if (tracking.isNew) {
					st.clearBindings();
					st.bindLong(1, tracking.getTimestamp());

					st.bindString(2, tracking.getUrl());
					if(tracking.isPinged()){
						st.bindLong(3, 1);
					}else{
						st.bindLong(3, 0);
					}
					byte[] entry = SerializeHelper.writeObjectToByteArray(tracking.getEntry());
					
					// A null serialization leaves column d NULL.
					if (entry != null) {
						st.bindBlob(4, entry);
					}
					
					st.bindLong(5, tracking.getLifetime());

					st.execute();

				}
			}
			st.close();
			db.setTransactionSuccessful();
			// Marked not new only once the whole batch is committed.
			for (OfflineTracking tracking : availableWebIds) {
				tracking.isNew = false;
			}
		} catch (SQLException e) {
			  CrashlyticsHelper.logException(e);        
			 
		} finally {
			if(db.inTransaction()){
				db.endTransaction();
			}

		}

	}
	/**
	 * Writes c=1 for every pinged tracking, matched by timestamp, in a single transaction;
	 * unpinged ones are left as stored.
	 */
	public static void updateOfflinetracking(SQLiteDatabase db, ArrayList<OfflineTracking> list) {
		ArrayList<OfflineTracking> availableWebIds = new ArrayList<OfflineTracking>(list);
		try {
			db.beginTransaction();
			SQLiteStatement st = db.compileStatement(UPDATE_SQL);
			for (OfflineTracking tracking : availableWebIds) {
				if (tracking.isPinged()) {
					st.clearBindings();
					st.bindLong(1, 1l);
					st.bindLong(2, tracking.getTimestamp());
					st.execute();
				}
			}
			st.close();
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			  CrashlyticsHelper.logException(e);        
		} finally {
			if(db.inTransaction()){
				db.endTransaction();
			}
		}
	}

	public static ArrayList<OfflineTracking> readUnpingedOfflineTrackings(SQLiteDatabase db) {
		ArrayList<OfflineTracking> list = new ArrayList<OfflineTracking>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(SELECT_UNPINGED_SQL, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);

				OfflineTracking tracking = createOfflineTrackingFromCursor(cursor);
				
				if (tracking != null) {
					list.add(tracking);
				}
			}
		}catch (SQLException e) {
			  CrashlyticsHelper.logException(e);          
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;

	}

	public static ArrayList<OfflineTracking> readOfflineTrackings(SQLiteDatabase db) {
		ArrayList<OfflineTracking> list = new ArrayList<OfflineTracking>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(SELECT_SQL, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				
				OfflineTracking tracking = createOfflineTrackingFromCursor(cursor);
				
				if (tracking != null) {
					list.add(tracking);
				}
			}
		} catch (SQLException e) {
	         CrashlyticsHelper.logException(e);   			  
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;

	}
	
	/**
	 * Reads columns by position in CREATE_SQL order. isNew is cleared because the row already
	 * exists, so writeOfflineTrackings will not insert it again.
	 */
	public static OfflineTracking createOfflineTrackingFromCursor(Cursor cursor){
		
		OfflineTracking tracking = new OfflineTracking();
		
		tracking.timestamp = cursor.getLong(0);
		tracking.setUrl(cursor.getString(1));
		tracking.setPinged(cursor.getShort(2) == 0 ? false : true);

		Entry entry = (Entry) SerializeHelper.readObjectFromByteArray(cursor.getBlob(3));
		if (entry != null) {
			tracking.setEntry(entry);
		}
		tracking.lifetime = cursor.getLong(4);
		tracking.isNew = false;
				
		return tracking;
	}
	
	/**
	 * Removes every pinged row, ignoring SQL errors, and returns the unpinged rows that remain.
	 */
	public static ArrayList<OfflineTracking> deletePingedUrls(SQLiteDatabase db) {

		try {
			db.execSQL(DELETE_SQL_PINGED_BEGIN);
		} catch (SQLException e) {
		}
		return readUnpingedOfflineTrackings(db);
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getUrl() {
		return url;
	}

	public boolean isPinged() {
		return pinged;
	}

	public void setPinged(boolean pinged) {
		this.pinged = pinged;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Entry getEntry() {
		return entry;
	}

	public void setEntry(Entry entry) {
		this.entry = entry;
	}

	public long getLifetime() {
		return lifetime;
	}
}
