/*
 * Persists offline ad records in the SQLite table OA and rebuilds them from it, one row per
 * object: campaign id, clip id, a serialized VastClipAd blob, ad id, the creation timestamp as
 * primary key, and a seen flag. Objects start with isNew set. writeOfflineAds inserts only those
 * and clears the flag. updateOfflinetracking stores a seen flag. deleteInvalidOfflineAds removes
 * seen, expired or campaign-less rows by timestamp and returns a fresh read of the table.
 */
package tv.privotia.android.playlist.data;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import tv.privotia.android.smartclip.VastClipAd;
import tv.privotia.android.util.cache.SerializeHelper;

public class OfflineAd {
	
	/**
	 * Fallback lifetime, in the same units as the timestamps, used by deleteInvalidOfflineAds when
	 * no cached Ad is found for an ad id.
	 */
	public static final long TRACKING_LIFETIME = 50065408L;
	
	/**
	 * Column order a to f matches the positions read in createOfflineAdFromCursor. The key e holds
	 * the timestamp, so two ads created in the same millisecond collide.
	 */
	public static final String CREATE_SQL = "CREATE TABLE OA (a INTEGER, b TEXT, c BLOB, d TEXT, e LONG PRIMARY KEY, f SHORT DEFAULT 0);";
	public static final String INSERT_SQL = "INSERT INTO OA (a,b,c,d,e,f) VALUES (?,?,?,?,?,?);";
	public static final String UPDATE_SEEN_SQL = "UPDATE OA SET f=? WHERE e=?;";
	public static final String SELECT_SQL = "SELECT * FROM OA";
	public static final String SELECT_UNSEEN_SQL = "SELECT * FROM OA WHERE f=0";
	public static final String DELETE_INVALID_BEGIN_SQL = "DELETE FROM OA WHERE e in (";
	public static final String OFFLINE_AD_CLIP_ID = "-1";
	
	public String clipId = OFFLINE_AD_CLIP_ID;
	public boolean seen = false;
	public VastClipAd obj;
	public String adId;
	/**
	 * A value of -1 marks an ad without a campaign, and deleteInvalidOfflineAds deletes such rows.
	 */
	public int campaignId = -1;
	public long timestamp;
	
	/**
	 * Objects built by createOfflineAdFromCursor also start with this set to true.
	 */
	public boolean isNew = true;
	

	public OfflineAd() {
		this.timestamp = System.currentTimeMillis();
	}
		
	public OfflineAd(int campaignId, VastClipAd entry, String adId) {
		super();
		this.campaignId = campaignId;
		this.obj = entry;
		this.adId = adId;
		this.timestamp = System.currentTimeMillis();
	}

	public static void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}

	/**
	 * Inserts every ad still flagged isNew in one transaction. A failing row, such as one with a
	 * duplicate timestamp, is caught on its own so the rest of the batch still commits. That ad is
	 * marked not new anyway.
	 */
	public static void writeOfflineAds(SQLiteDatabase db, ArrayList<OfflineAd> list) {
		try {
			db.beginTransaction();
			SQLiteStatement st = db.compileStatement(INSERT_SQL);

			for (OfflineAd tracking : list) {
				if (tracking.isNew) {
					byte[] serializedEntry = SerializeHelper.writeObjectToByteArray(tracking.getObj());
					try {
						st.clearBindings();
						st.bindLong(1, tracking.getCampaignId());
						st.bindString(2, tracking.getClipId());
						// When serialization yields null, column c stays NULL because
						// clearBindings reset it.
						if (serializedEntry != null) {
							st.bindBlob(3, serializedEntry);
						}
						st.bindString(4, tracking.getAdId());
						st.bindLong(5, tracking.getTimestamp());
						if(tracking.isSeen()){
							st.bindLong(6, 1l);							
						}else{
							st.bindLong(6, 0l);
						}
						st.execute();

					} catch (SQLException constraint) {
					}

					tracking.isNew = false;
				}
			}
			st.close();
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			 e.printStackTrace();
		} finally {
			// An exception before setTransactionSuccessful leaves the transaction unmarked, so
			// ending it here rolls back every insert of this call.
			if(db.inTransaction()){
				db.endTransaction();
			}

		}

	}
	/**
	 * Sets f=1 on the row whose key equals the ad's timestamp. A null or unseen ad changes
	 * nothing, and SQL errors are ignored.
	 */
	public static void updateOfflinetracking(SQLiteDatabase db, OfflineAd tracking) {
		try {
			if(tracking != null && tracking.seen){

				SQLiteStatement st = db.compileStatement(UPDATE_SEEN_SQL);
				st.bindLong(1, 1l);
				st.bindLong(2, tracking.getTimestamp());			
				st.execute();
				st.close();
	
			}
		} catch (SQLException e) {
		}
	}

	public static ArrayList<OfflineAd> readUnseenOfflineAds(SQLiteDatabase db) {
		ArrayList<OfflineAd> list = new ArrayList<OfflineAd>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(SELECT_UNSEEN_SQL, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);

				OfflineAd ad = createOfflineAdFromCursor(cursor);
				
				if (ad != null) {
					list.add(ad);
				}

			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;

	}
	
	public static ArrayList<OfflineAd> readOfflineAds(SQLiteDatabase db) {
		ArrayList<OfflineAd> list = new ArrayList<OfflineAd>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(SELECT_SQL, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				OfflineAd ad = createOfflineAdFromCursor(cursor);
				if (ad != null) {
					list.add(ad);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;

	}
	
	/**
	 * Reads by position, so it relies on SELECT * returning columns in CREATE_SQL order. The
	 * stored timestamp replaces the one the constructor set, and any nonzero f counts as seen.
	 */
	public static OfflineAd createOfflineAdFromCursor(Cursor cursor){
		
		OfflineAd ad = new OfflineAd();
		VastClipAd entry = (VastClipAd) SerializeHelper.readObjectFromByteArray(cursor.getBlob(2));
		int campaignId = cursor.getInt(0);
		String clipId = cursor.getString(1);
		String adId = cursor.getString(3);
		long adTimestamp = cursor.getLong(4);
		boolean seen = cursor.getLong(5) == 0l ? false : true;
		
		ad.setCampaignId(campaignId);
		ad.setClipId(clipId);
		ad.setObj(entry);
		ad.setAdId(adId);
		ad.timestamp = adTimestamp;
		ad.setSeen(seen);
		
		return ad;
	}
	
	/**
	 * Removes rows that are seen, older than their lifetime, or have campaignId -1. Example: with
	 * now at 10000 and a lifetime of 3000, an ad stamped 6000 is expired because 6000 is below
	 * 7000. Two invalid ads stamped 6000 and 9000 give DELETE FROM OA WHERE e in (6000,9000).
	 */
	public static ArrayList<OfflineAd> deleteInvalidOfflineAds(SQLiteDatabase db, ArrayList<OfflineAd> list) {
		
		// With no list given, the current table contents are checked instead.
		if(list == null || list.size() == 0){
			list = readOfflineAds(db);
		}
		
		boolean first = true;
		StringBuffer sb = new StringBuffer(DELETE_INVALID_BEGIN_SQL);
		int invalidCount = 0;
		
		for (OfflineAd ad : list) {
			Ad campaign = Cache.getAd(ad.getAdId());
			
			// The lifetime comes from the cached Ad for this ad id, otherwise from the
			// TRACKING_LIFETIME fallback.
			long tracingLifetime = campaign != null ? campaign.getTrackingLifetime():TRACKING_LIFETIME;
			// seen, expired or campaign-less ads are removed
			if (ad.seen ||
			     (ad.getTimestamp() < System.currentTimeMillis() - tracingLifetime) ||
			     ad.campaignId == -1) {

				if (!first) {
					sb.append(',');
				} else {
					first = false;
				}

				sb.append(ad.getTimestamp());
				invalidCount++;
			}
		}
		sb.append(')');

		// With nothing invalid, the statement would have an empty IN list, so it is skipped and
		// the input list is returned unchanged.
		if (invalidCount != 0) {
			
			try {
				db.execSQL(sb.toString());
			} catch (SQLException e) {
			}
			
			// After a delete, the table is read again so the result reflects what remains.
			list = readOfflineAds(db);
		}
		return list;

	}
	
	public int getCampaignId() {
		return campaignId;
	}
	public void setCampaignId(int campaignId) {
		this.campaignId = campaignId;
	}
	public String getClipId() {
		return clipId;
	}
	public void setClipId(String clipId) {
		this.clipId = clipId;
	}
	public String getAdId() {
		return adId;
	}
	public void setAdId(String adId) {
		this.adId = adId;
	}
	public boolean isSeen() {
		return seen;
	}
	public void setSeen(boolean seen) {
		this.seen = seen;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public VastClipAd getObj() {
		return obj;
	}
	public void setObj(VastClipAd vastMediaFile) {
		this.obj = vastMediaFile;
	}
	
	@Override
	public String toString() {
		return "OfflineAd for campaignId " + campaignId + " and clipId " + clipId;
	}
	
	
}
