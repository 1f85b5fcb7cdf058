/*
 * Keeps the app's settings and runtime state as one row of the SQLite table V, keyed by the string
 * appvalues, and maps that row to and from an AppValues object. createTable builds the table and
 * inserts a default row. readAppValues then loads the first row through createAppValuesCursor.
 * Callers change fields mostly through setters that raise the changed flag, and updateAppValues
 * writes every column back only while that flag is set. The four SQL strings at the end and the
 * bind and cursor positions in the three methods share one column order, so a new setting needs a
 * matching edit in all of them.
 */
package tv.privotia.android.playlist.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import tv.privotia.android.util.ChangeSdCard;

public class AppValues {

	/**
	 * Value of column a for the single row; addAppValueEntry inserts it, and updateAppValues
	 * matches the row through the key field.
	 */
	public static final String KEY = "appvalues";

	/**
	 * Milliseconds, stored in column c; 60 * 60 * 1000 gives 3,600,000.
	 */
	public long scheduleInterval = 60 * 60 * 1000; // 1 hour;
	public long globalAdvMinFreqSec = 10;
	/**
	 * Dirty flag. Setters raise it, updateAppValues skips the write while it is false and clears
	 * it after a successful execute. It has no column, so an object just read from the database
	 * starts with it false.
	 */
	public boolean changed = false;
	/**
	 * createAppValuesCursor never reads column a, so this keeps the KEY initializer on every
	 * object, and updateAppValues uses it in its WHERE clause.
	 */
	public String key = KEY;
	/**
	 * ticket, updateId and slideSequence start as null on a new object. Of these, only updateId is
	 * swapped for an empty string before binding, and Android's bindString rejects null, so the
	 * others must hold a string before a changed object is written.
	 */
	public String ticket;
	public String updateId;
	public String slideSequence;
	/**
	 * Set to the construction time, but readAppValues overwrites it with column g, which the
	 * initial row stores as 0.
	 */
	public long lastUpdateTime = new Date().getTime();
	public long lastBannerShown = 0;
	public boolean isRegistred = true;
	public boolean isReloadCatalog = false;
	/**
	 * No initializer, so it is false until read from column ao.
	 */
	public boolean hdmiConnected;

	public int httpServerPort = 0;

	/**
	 * Error Count as long the Smartclip Popup is not shown.
	 */
	public int showSmartClipErrorCount = 0;
	public int smartClipPrio = -1;
	public boolean useFlurry = true;
	public boolean userDisableFlurry = false;
	public boolean userDisableAgof = false;
	public boolean userLocationTrackingDisabled = false;

	public String smartClipCookie = "";
	public String smartClipCheckCookie = "";

	/**
	 * Construction time at first, replaced on read by column t, which the initial row stores as 0.
	 */
	public long lastOpenDate = new Date().getTime();
	public String privotiaPath = ChangeSdCard.PATH_PRIVOTIA;
	public String clientKey = "";
	public boolean sdCardChangedToExtern = false;
	public String pid = "";
	public String phoneNr = "";
	
	public long lastActivityTime = -1;
	/**
	 * Once this is false, setFirstStart can't turn it back to true.
	 */
	public boolean firstStart = true;
	public boolean errorShow = false;
	public int startedCount = 0;
	public int privotiaVersionCode = 0;
	public String currentActivity = "";
	public String stopserviceMsg = "";
	public int errorType = -2;
	public String errorMsg = "";
	public int source = 3;
	public String cid = "";
	/**
	 * Holds one of the SupportedVideoFormat numbers; the default 0 is the same number as UNKOWN.
	 */
	public int supportsEconomyVideoFormat = 0;
	public String  catalogTemplateName = "/android_asset";
	public int navigationBarWidth = 0;
	
	public int plErrorCode = 0;

	/**
	 * last pin protected section send a positive kid secure "value"!
	 */
	public int kidsSecureCode = -1;
	
	public int agbVersion = 0;

	public long catalogOpenCount = 0;
	
	/**
	 * No initializer, so it is 0 until read from column at.
	 */
	public long appStartetCountPopupMicrosite;
	
	public boolean enableShortCapping = false;
	
	public String catalogAlternativeStartPage = "";

	public int adManagementServerTimeOut = 30;
	
	public String serverLocation="";

	/**
	 * Runs CREATE TABLE without IF NOT EXISTS, so it fails if V already exists. The default row
	 * must follow, because readAppValues reads the first row without checking that one is there.
	 */
	public static void createTable(final SQLiteDatabase db) {

		final String sql = CREATE_SQL;

		db.execSQL(sql);

		/*
		 * we need to add an initial entry
		 */
		addAppValueEntry(db);
	}

	/**
	 * Inserts the default row inside a transaction. Parameter n binds the column at SELECT_SQL
	 * index n-1; for example, parameter 2 is column b, read back at cursor index 1 into ticket.
	 * Because a is the primary key, a second call while the row exists makes execute throw, and
	 * finally then ends the transaction without setTransactionSuccessful, so nothing is committed.
	 */
	public static void addAppValueEntry(final SQLiteDatabase db) {

		SQLiteStatement insertStmt = null;
		try {
			db.beginTransaction();
			final String sql = INSERT_SQL;

			insertStmt = db.compileStatement(sql);
			insertStmt.clearBindings();
			insertStmt.bindString(1, KEY);
			// Columns b to h: ticket, scheduleInterval, globalAdvMinFreqSec, updateId,
			// slideSequence, lastUpdateTime and lastBannerShown, all empty or 0.
			insertStmt.bindString(2, "");
			insertStmt.bindLong(3, 0);
			insertStmt.bindLong(4, 0);
			insertStmt.bindString(5, "");
			insertStmt.bindString(6, "");
			insertStmt.bindLong(7, 0);
			insertStmt.bindLong(8, 0);
			// Parameters 9 and 10 fill columns i and j, read back as isRegistred and
			// isReloadCatalog; 1 reads as true.
			insertStmt.bindLong(9, 1);
			insertStmt.bindLong(10, 1);
			insertStmt.bindLong(11, 0);
			insertStmt.bindLong(12, 0);
			// Column m, smartClipPrio, starts at -1 like its field; parameter 14 puts useFlurry at
			// 1.
			insertStmt.bindLong(13, -1);
			insertStmt.bindLong(14, 1);
			insertStmt.bindLong(15, 0);
			insertStmt.bindLong(16, 0);
			insertStmt.bindLong(17, 0);
			insertStmt.bindString(18, "");
			insertStmt.bindString(19, "");
			insertStmt.bindLong(20, 0);
			// Column u, privotiaPath, starts at the same ChangeSdCard path as the field
			// initializer.
			insertStmt.bindString(21, ChangeSdCard.PATH_PRIVOTIA);
			insertStmt.bindString(22, "");
			insertStmt.bindLong(23, 0);
			insertStmt.bindString(24, "");
			insertStmt.bindString(25, "");
			
			// Parameters 26 to 37 fill columns z to ak: lastActivityTime -1, firstStart 1,
			// errorType -2 at parameter 33 and source 3 at parameter 35.
			insertStmt.bindLong(26, -1);
			insertStmt.bindLong(27, 1);
			insertStmt.bindLong(28, 0);
			insertStmt.bindLong(29, 0);
			insertStmt.bindLong(30, 0);
			insertStmt.bindString(31, "");
			insertStmt.bindString(32, "");
			insertStmt.bindLong(33, -2);
			insertStmt.bindString(34, "");
			insertStmt.bindLong(35, 3);
			insertStmt.bindString(36, "");
			insertStmt.bindLong(37, 0);
			
			// Parameters 38 to 49 fill al to ax: catalogTemplateName first, kidsSecureCode -1 at
			// 42, adManagementServerTimeOut 30 at 48 and serverLocation last.
			insertStmt.bindString(38, "/android_asset");
			insertStmt.bindLong(39, 0);
			insertStmt.bindLong(40, 0);
			insertStmt.bindLong(41, 0);
			insertStmt.bindLong(42, -1);
			insertStmt.bindLong(43, 0);
			insertStmt.bindLong(44, 0);
			insertStmt.bindLong(45, 0);
			insertStmt.bindLong(46, 0);
			insertStmt.bindString(47, "");
			insertStmt.bindLong(48, 30);
			insertStmt.bindString(49, "");
			insertStmt.execute();
			// Reached only after execute returns; without it, endTransaction would roll the insert
			// back.
			db.setTransactionSuccessful();
		} finally {
			if (insertStmt != null) {
				insertStmt.close();
			}
			// endTransaction runs whether or not execute succeeded, and it commits only when
			// setTransactionSuccessful was reached.
			if (db.inTransaction()) {
				db.endTransaction();
			}
		}
	}

	/**
	 * Builds an object from the cursor's current row, which must follow SELECT_SQL's column order.
	 * Index 0, column a, is skipped, and index n feeds the field that updateAppValues binds at
	 * parameter n. Integer flags read as true only when exactly 1, so 0 or any other number gives
	 * false. Fields are assigned directly rather than through setters, so the result's changed
	 * flag stays false.
	 */
	public static AppValues createAppValuesCursor(final Cursor cursor) {
		AppValues value = new AppValues();

		value.ticket = cursor.getString(1);
		value.scheduleInterval = cursor.getLong(2);
		value.globalAdvMinFreqSec = cursor.getLong(3);
		value.updateId = cursor.getString(4);
		value.slideSequence = cursor.getString(5);
		value.lastUpdateTime = cursor.getLong(6);
		value.lastBannerShown = cursor.getLong(7);
		value.isRegistred = cursor.getLong(8) == 1 ? true : false;
		value.isReloadCatalog = cursor.getLong(9) == 1 ? true : false;
		value.httpServerPort = cursor.getInt(10);
		value.showSmartClipErrorCount = cursor.getInt(11);
		value.smartClipPrio = cursor.getInt(12);
		value.useFlurry = cursor.getInt(13) == 1 ? true : false;
		value.userDisableFlurry = cursor.getInt(14) == 1 ? true : false;
		value.userDisableAgof = cursor.getInt(15) == 1 ? true : false;
		value.userLocationTrackingDisabled = cursor.getInt(16) == 1 ? true : false;

		value.smartClipCookie = cursor.getString(17);
		value.smartClipCheckCookie = cursor.getString(18);

		value.lastOpenDate = cursor.getLong(19);
		value.privotiaPath = cursor.getString(20);
		value.clientKey = cursor.getString(21);
		// Column w is read with getShort, unlike the other flags, but the same equals-1 rule
		// applies.
		value.sdCardChangedToExtern = cursor.getShort(22) == 1 ? true : false;
		value.pid = cursor.getString(23);
		value.phoneNr = cursor.getString(24);
		value.lastActivityTime = cursor.getLong(25);
		value.firstStart = cursor.getInt(26) == 1 ? true : false;
		value.errorShow = cursor.getInt(27) == 1 ? true : false;
		value.startedCount = cursor.getInt(28);
		value.privotiaVersionCode = cursor.getInt(29);
		value.currentActivity = cursor.getString(30);
		value.stopserviceMsg = cursor.getString(31);
		value.errorType = cursor.getInt(32);
		value.errorMsg = cursor.getString(33);
		value.source = cursor.getInt(34);
		value.cid = cursor.getString(35);
		value.supportsEconomyVideoFormat = cursor.getInt(36);
		value.catalogTemplateName = cursor.getString(37);
		
		
		value.navigationBarWidth = cursor.getInt(38);
	
		value.plErrorCode = cursor.getInt(39);
		value.hdmiConnected = cursor.getInt(40) == 1?true:false;
		value.kidsSecureCode =  cursor.getInt(41);
		value.agbVersion =  cursor.getInt(42);
		
		value.catalogOpenCount =  cursor.getLong(43);
		value.appStartetCountPopupMicrosite = cursor.getLong(44);
		value.enableShortCapping  = cursor.getInt(45)==1?true:false;
		value.catalogAlternativeStartPage = cursor.getString(46);
		value.adManagementServerTimeOut = cursor.getInt(47);
		value.serverLocation = cursor.getString(48);
		
		return value;
	}

	/**
	 * reads from DB singele Entry
	 * 
	 * @param db
	 * @return
	 */
	public static AppValues readAppValues(final SQLiteDatabase db) {

		// The cursor's row replaces this fresh object; the fresh object is returned as is only
		// when rawQuery gives null.
		AppValues value = new AppValues();

		final String sql = SELECT_SQL;

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				// The result of moveToFirst isn't checked and the query has no WHERE, so the table
				// must already hold the default row, and only its first row is used.
				cursor.moveToFirst();

				value = AppValues.createAppValuesCursor(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return value;
	}

	/**
	 * Writes every column of the row whose a equals value.key, inside one transaction. Parameter n
	 * sets the column at cursor index n, and parameter 49 is the key; for example, parameter 1
	 * sets b, read back as ticket. When changed is false, nothing is bound or executed, yet the
	 * empty transaction is still marked successful and ended.
	 */
	public static void updateAppValues(final SQLiteDatabase db,
			final AppValues value) {

		SQLiteStatement updateStmt = null;
		try {
			db.beginTransaction();

			final String sql = UPDATE_SQL;

			updateStmt = db.compileStatement(sql);

			if (value.changed) {
				updateStmt.clearBindings();
				updateStmt.bindString(1, value.ticket);
				updateStmt.bindLong(2, value.scheduleInterval);
				updateStmt.bindLong(3, value.globalAdvMinFreqSec);
				// Android's bindString throws on null, so a null updateId is stored as an empty
				// string, and the object keeps the empty string too.
				if(value.updateId == null){
					value.updateId = "";
				}
				updateStmt.bindString(4, value.updateId);
				updateStmt.bindString(5, value.slideSequence);
				updateStmt.bindLong(6, value.lastUpdateTime);
				updateStmt.bindLong(7, value.lastBannerShown);
				// Booleans go in as 1 or 0, matching the equals-1 test in createAppValuesCursor.
				if (value.isRegistred) {
					updateStmt.bindLong(8, 1);
				} else {
					updateStmt.bindLong(8, 0);
				}

				if (value.isReloadCatalog) {
					updateStmt.bindLong(9, 1);
				} else {
					updateStmt.bindLong(9, 0);
				}

				updateStmt.bindLong(10, value.httpServerPort);

				updateStmt.bindLong(11, value.showSmartClipErrorCount);

				updateStmt.bindLong(12, value.smartClipPrio);

				if (value.useFlurry) {
					updateStmt.bindLong(13, 1);
				} else {
					updateStmt.bindLong(13, 0);
				}

				if (value.userDisableFlurry) {
					updateStmt.bindLong(14, 1);
				} else {
					updateStmt.bindLong(14, 0);
				}

				if (value.userDisableAgof) {
					updateStmt.bindLong(15, 1);
				} else {
					updateStmt.bindLong(15, 0);
				}
				if (value.userLocationTrackingDisabled) {
					updateStmt.bindLong(16, 1);
				} else {
					updateStmt.bindLong(16, 0);
				}

				updateStmt.bindString(17, value.smartClipCookie);
				updateStmt.bindString(18, value.smartClipCheckCookie);

				updateStmt.bindLong(19, value.lastOpenDate);
				updateStmt.bindString(20, value.privotiaPath);
				updateStmt.bindString(21, value.clientKey);

				if (value.sdCardChangedToExtern) {
					updateStmt.bindLong(22, 1);
				} else {
					updateStmt.bindLong(22, 0);
				}

				updateStmt.bindString(23, value.pid);
				updateStmt.bindString(24, value.phoneNr);

				updateStmt.bindLong(25, value.lastActivityTime);

				if (value.firstStart) {
					updateStmt.bindLong(26, 1);
				} else {
					updateStmt.bindLong(26, 0);
				}

				if (value.errorShow) {
					updateStmt.bindLong(27, 1);
				} else {
					updateStmt.bindLong(27, 0);
				}

				updateStmt.bindLong(28, value.startedCount);
				updateStmt.bindLong(29, value.privotiaVersionCode);
				updateStmt.bindString(30, value.currentActivity);
				updateStmt.bindString(31, value.stopserviceMsg);

				updateStmt.bindLong(32, value.errorType);
				updateStmt.bindString(33, value.errorMsg);

				updateStmt.bindLong(34, value.source);

				updateStmt.bindString(35, value.cid);

				updateStmt.bindLong(36, value.supportsEconomyVideoFormat);
				
				updateStmt.bindString(37, value.catalogTemplateName);
				updateStmt.bindLong(38, value.navigationBarWidth);
				updateStmt.bindLong(39, value.plErrorCode);
				// hdmiConnected reaches the database only when some other setter has raised
				// changed, because setHdmiConnected leaves the flag alone.
				if (value.hdmiConnected) {
					updateStmt.bindLong(40, 1);
				} else {
					updateStmt.bindLong(40, 0);
				}
				updateStmt.bindLong(41,value.kidsSecureCode);
				updateStmt.bindLong(42,value.agbVersion);
				updateStmt.bindLong(43,value.catalogOpenCount);
				updateStmt.bindLong(44,value.appStartetCountPopupMicrosite);
				if (value.enableShortCapping) {
					updateStmt.bindLong(45, 1);
				} else {
					updateStmt.bindLong(45, 0);
				}
				updateStmt.bindString(46, value.catalogAlternativeStartPage);
				updateStmt.bindLong(47,value.adManagementServerTimeOut);
				updateStmt.bindString(48,value.serverLocation);
				// key is never read from the row and keeps KEY, so this targets the row that
				// addAppValueEntry created.
				updateStmt.bindString(49, value.key);
				updateStmt.execute();

				// Cleared only after execute returns. If execute throws, the flag stays true and
				// endTransaction rolls back without setTransactionSuccessful, so a later call
				// tries the write again.
				value.changed = false;
			}
			db.setTransactionSuccessful();
		} finally {
			if (updateStmt != null) {
				updateStmt.close();
			}
			if (db.inTransaction()) {
				db.endTransaction();
			}
		}

	}

	public long getScheduleInterval() {
		return scheduleInterval;
	}

	/**
	 * Setters like this one raise changed on every call, even for an equal value. The ones that
	 * compare first leave it alone when the value repeats.
	 */
	public void setScheduleInterval(long scheduleInterval) {
		this.scheduleInterval = scheduleInterval;
		changed = true;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
		changed = true;
	}

	public String getUpdateId() {
		return updateId;
	}

	public void setUpdateId(String updateId) {
		this.updateId = updateId;
		changed = true;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
		changed = true;
	}

	public boolean isRegistred() {
		return isRegistred;
	}

	public void setRegistred(boolean isRegistred) {
		this.isRegistred = isRegistred;
		changed = true;
	}

	public void setReloadCatalog(boolean isReloadCatalog) {
		this.isReloadCatalog = isReloadCatalog;
		changed = true;
	}

	public int getHttpServerPort() {
		return httpServerPort;
	}

	public void setHttpServerPort(int httpServerPort) {
		// Marks changed only when the port differs, so setting the same port again causes no
		// database write.
		if (this.httpServerPort != httpServerPort) {
			this.httpServerPort = httpServerPort;
			changed = true;
		}
	}

	public String getSlideSequence() {
		return slideSequence;
	}

	public void setSlideSequence(String slideSequence) {
		this.slideSequence = slideSequence;
		changed = true;
	}

	public long getLastBannerShown() {
		return lastBannerShown;
	}

	public void setLastBannerShown(long lastBannerShown) {
		this.lastBannerShown = lastBannerShown;
		changed = true;
	}

	public String getSmartClipCookie() {
		return smartClipCookie;
	}

	public void setSmartClipCookie(String smartClipCookie) {
		this.smartClipCookie = smartClipCookie;
		changed = true;
	}

	public String getSmartClipCheckCookie() {
		return smartClipCheckCookie;
	}

	public void setSmartClipCheckCookie(String smartClipCheckCookie) {
		this.smartClipCheckCookie = smartClipCheckCookie;
		changed = true;
	}

	public long getLastOpenDate() {
		return lastOpenDate;
	}

	public void setLastOpenDate(long lastOpenDate) {
		this.lastOpenDate = lastOpenDate;
		changed = true;
	}

	public String getPrivotiaPath() {
		return privotiaPath;
	}

	/**
	 * sets the path and marks the values as changed if it differs.
	 * 
	 * @param privotiaPath
	 */
	public void setPrivotiaPath(String privotiaPath) {

		if (!Util.equals(this.privotiaPath, privotiaPath)) {
			this.privotiaPath = privotiaPath;
			changed = true;
		} 
	}

	public boolean isSDCardChangedToExtern() {
		return sdCardChangedToExtern;
	}

	public void setSdCardChangedToExtern(boolean sdCardChangedToExtern) {
		if (this.sdCardChangedToExtern != sdCardChangedToExtern) {
			this.sdCardChangedToExtern = sdCardChangedToExtern;
			changed = true;
		}
	}

	public String getClientKey() {
		return clientKey;
	}

	public void setClientKey(String clientKey) {
		this.clientKey = clientKey;
		changed = true;
	}

	public boolean isUseFlurry() {
		return useFlurry;
	}

	public void setUseFlurry(boolean useFlurry) {
		this.useFlurry = useFlurry;
		changed = true;
	}

	public boolean isUserDisableFlurry() {
		return userDisableFlurry;
	}

	public void setUserDisableFlurry(boolean userDisableFlurry) {
		this.userDisableFlurry = userDisableFlurry;
		changed = true;
	}
	
	
	public boolean isUserLocationTrackingDisabled() {
		return userLocationTrackingDisabled;
	}

	public void setUserLocationTrackingDisabled(boolean userDisableLocationTracking) {
		this.userLocationTrackingDisabled = userDisableLocationTracking;
		changed = true;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		// A null pid is turned into an empty string before the comparison, so bindString never
		// receives null from this field.
		if(pid == null){
			pid = "";
		}
		if(!Util.equals(this.pid,pid)){
			this.pid = pid;
			changed = true;
		}
	}

	public long getLastActivityTime() {
		return lastActivityTime;
	}

	public void setLastActivityTime(long lastActivityTime) {
		this.lastActivityTime = lastActivityTime;
		changed = true;
	}

	public boolean isFirstStart() {
		return firstStart;
	}

	public void setFirstStart(boolean firstStart) {
		// Only takes the new value while firstStart is true. Setting it to false stores false and
		// marks changed; a later setFirstStart(true) is ignored. Calling it with true while
		// already true still marks changed.
		if(this.firstStart){
			this.firstStart = firstStart;
			changed = true;
		}
	}

	public boolean isErrorShow() {
		return errorShow;
	}

	public void setErrorShow(boolean errorShow) {
		if (this.errorShow != errorShow) {
			changed = true;
			this.errorShow = errorShow;
		}
	}

	public long getGlobalAdvMinFreqSec() {
		return globalAdvMinFreqSec;
	}

	public void setGlobalAdvMinFreqSec(long globalAdvMinFreqSec) {
		this.globalAdvMinFreqSec = globalAdvMinFreqSec;
		changed = true;
	}

	public int getStartedCount() {
		return startedCount;
	}

	public void setStartedCount(int startedCount) {
		
		this.startedCount = startedCount;
		changed = true;
	}

	public int getPrivotiaVersionCode() {
		return privotiaVersionCode;
	}

	public void setPrivotiaVersionCode(int privotiaVersionCode) {
		if(this.privotiaVersionCode != privotiaVersionCode){
			this.privotiaVersionCode = privotiaVersionCode;
			changed = true;
		}
	}

	public String getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(String newActivityName) {
	
		if( !Util.equals(this.currentActivity,newActivityName) ){
			this.currentActivity = newActivityName;
			changed = true;
		}
	}

	/**
	 * @return the userDisableAgof
	 */
	public boolean isUserDisableAgof() {
		return userDisableAgof;
	}

	/**
	 * @param userDisableAgof
	 *            the userDisableAgof to set
	 */
	public void setUserDisableAgof(boolean userDisableAgof) {
		this.userDisableAgof = userDisableAgof;
		changed = true;
	}

	/**
	 * @return the stopserviceMsg
	 */
	public String getStopserviceMsg() {
		return stopserviceMsg;
	}

	/**
	 * @param stopserviceMsg
	 *            the stopserviceMsg to set
	 */
	public void setStopserviceMsg(String stopserviceMsg) {
		this.stopserviceMsg = stopserviceMsg;
		changed = true;
	}

	
	/**
	 * @return the errorType
	 */
	public int getErrorType() {
		return errorType;
	}

	/**
	 * @param errorType the errorType to set
	 */
	public void setErrorType(int errorType) {
	
		if( this.errorType != errorType){
			this.errorType = errorType;
			changed = true;
		}
	}
	
	
	
	

	/**
	 * @return the errorMsg
	 */
	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * @param errorMsg the errorMsg to set
	 */
	public void setErrorMsg(String errorMsg) {
		// Null becomes an empty string so the column can be bound; changed is raised even when the
		// message is the same.
		if(errorMsg == null){
			errorMsg = "";
		} 
		this.errorMsg = errorMsg;
		changed = true;
	}

	/**
	 * @return the cid
	 */
	public String getCid() {
		return cid;
	}

	/**
	 * @param cid
	 *            the cid to set
	 */
	public void setCid(String cid) {
		// Same null-to-empty step as setPid, then marks changed only on a difference.
		if (cid == null) {
			cid = "";
		}
		if (!Util.equals(this.cid,cid)) {
			this.cid = cid;
			changed = true;
		}
	}	
	
	/**
	 * Writes supportsEconomyVideoFormat, column ak, and always marks changed; callers pass a
	 * SupportedVideoFormat number.
	 */
	public void setSupportsVideoFormat(int supportsEconomyVideoFormat){
		this.supportsEconomyVideoFormat = supportsEconomyVideoFormat;
		changed = true;
	}
	

	public int getSupportsEconomyVideoFormat() {
		return supportsEconomyVideoFormat;
	}

	/**
	 * @param phoneNr the phoneNr to set
	 */
	public void setPhoneNr(String phoneNr) {
		if(phoneNr==null){
			phoneNr="";
		}
		if(!Util.equals(this.phoneNr,phoneNr)) {
			this.phoneNr = phoneNr;
			changed = true;
		}
	}

	/**
	 * @return the phoneNr
	 */
	public String getPhoneNr() {
		return phoneNr;
	}
	
	

	/**
	 * @return the navigationBarWidth
	 */
	public int getNavigationBarWidth() {
		return navigationBarWidth;
	}

	/**
	 * @param navigationBarWidth the navigationBarWidth to set
	 */
	public void setNavigationBarWidth(int navigationBarWidth) {
		if(this.navigationBarWidth != navigationBarWidth) {
			this.navigationBarWidth = navigationBarWidth;
			changed = true;
		}
	}

	/**
	 * @return the catalogTemplateName
	 */
	public String getCatalogTemplateName() {
		return catalogTemplateName;
	}

	/**
	 * @param catalogTemplateName the catalogTemplateName to set
	 */
	public void setCatalogTemplateName(String catalogTemplateName) {
		
		if(! Util.equals(this.catalogTemplateName, catalogTemplateName)){
			this.catalogTemplateName = catalogTemplateName;
			changed = true;
		}
	}
	
	public void setPlErrorCode(int newErrorCode){
		if(this.plErrorCode != newErrorCode){
			this.plErrorCode = newErrorCode;
			changed=true;
		}
	}
	
	public int getPlErrorCode(){
		return plErrorCode;
	}
	
	
	/**
	 * Leaves changed untouched, unlike the other setters, so on its own this doesn't make
	 * updateAppValues write column ao.
	 */
	public void setHdmiConnected(boolean value){
		this.hdmiConnected = value;
	} 
	
	public boolean isHdmiConnected(){
		return this.hdmiConnected;
	}
	
	/**
	 * @return the kidsSecureCode
	 */
	public int getKidsSecureCode() {
		return kidsSecureCode;
	}

	/**
	 * @param kidsSecureCode the kidsSecureCode to set
	 */
	public void setKidsSecureCode(int kidsSecureCode) {
		if(this.kidsSecureCode != kidsSecureCode){
			this.kidsSecureCode = kidsSecureCode;
			changed = true;
		}
	}
	
	/**
	 * @return the agbVersion
	 */
	public int getAgbVersion() {
		return agbVersion;
	}

	/**
	 * @param agbVersion the agbVersion to set
	 */
	public void setAgbVersion(int agbVersion) {
		if(this.agbVersion != agbVersion){
			this.agbVersion = agbVersion;
			changed = true;
		}
	}

	/**
	 * -1 is the value kidsSecureCode starts with and the initial row stores. This restores it and
	 * marks changed only if it held something else.
	 */
	public void resetKidsSecure(){
		if(this.kidsSecureCode != -1){
			this.kidsSecureCode = -1;
			changed = true;
		}
	}
	
	
	public long getCatalogOpenCount() {
		return catalogOpenCount;
	}

	public void setCatalogOpenCount(long catalogOpenCount) {
		this.catalogOpenCount = catalogOpenCount;
		changed = true;
	}
	
	

	public boolean isEnableShortCapping() {
		return enableShortCapping;
	}

	public void setEnableShortCapping(boolean enableShortCapping) {
		this.enableShortCapping = enableShortCapping;
		this.changed = true;
	}
	
	

	public String getCatalogAlternativeStartPage() {
		return catalogAlternativeStartPage;
	}

	public void setCatalogAlternativeStartPage(
			String catalogAlternativeStartPage) {
		this.catalogAlternativeStartPage = catalogAlternativeStartPage;
		this.changed = true;
	}

	/**
	 * False for null as well as for the empty default.
	 */
	public boolean hasCatalogAlternativeStartPage(){
		return catalogAlternativeStartPage!=null && catalogAlternativeStartPage.length() > 0;
	}

	/**
	 * @return the adManagementServerTimeOut
	 */
	public int getAdManagementServerTimeOut() {
		return adManagementServerTimeOut;
	}

	/**
	 * @param adManagementServerTimeOut the adManagementServerTimeOut to set
	 */
	public void setAdManagementServerTimeOut(int adManagementServerTimeOut) {
		this.adManagementServerTimeOut = adManagementServerTimeOut;
		changed=true;
	}
	
	

	/**
	 * @return the serverLocation
	 */
	public String getServerLocation() {
		return serverLocation;
	}

	/**
	 * @param serverLocation the serverLocation to set
	 */
	public void setServerLocation(String serverLocation) {
		// This value must be non-null by the time a changed object is written, since
		// updateAppValues binds it with bindString.
		this.serverLocation = serverLocation;
		changed=true;
	}

	/**
	 * Numbers for the supportsEconomyVideoFormat field; 0, UNKOWN, is what the field and the
	 * initial row start with.
	 */
	public static class SupportedVideoFormat {
		public final static int UNKOWN = 0;
		public final static int FALLBACK = 1;
		public final static int ECONOMIC = 2;
		public final static int TABLET = 3;
		public final static int WEBM = 4;
		
	}

	/**
	 * Column a is both PRIMARY KEY and UNIQUE. Names run a to ax, skipping straight from ar to at.
	 * SQLite gives the LONG and SHORT type names NUMERIC affinity, so integer values are stored as
	 * integers.
	 */
	public static final String CREATE_SQL = "CREATE TABLE V (a TEXT PRIMARY KEY, b TEXT, c LONG, d LONG, e TEXT, f TEXT, g LONG, h LONG, i SHORT, "
			+ "j SHORT, k INTEGER, l INTEGER , m INTEGER, n INTEGER, o INTEGER, p INTEGER, q INTEGER, r TEXT, s TEXT, t long, u TEXT, v TEXT,"
			+ " w SHORT, x TEXT, y TEXT, z LONG, aa INTEGER, ab INTEGER, ac INTEGER, ad INTEGER, ae TEXT, af TEXT," 
			+ " ag INTEGER, ah TEXT, ai INTEGER, aj TEXT, ak INTEGER, al TEXT, am INTEGER, an INTEGER, ao INTEGER, ap INTEGER, aq INTEGER,"
			+ " ar LONG, at LONG, au INTEGER, av TEXT, aw INTEGER, ax TEXT, UNIQUE(a));";
	/**
	 * Bind positions 1 to 48 follow b to ax in order, and 49 is the key in WHERE; updateAppValues
	 * must bind in exactly this order.
	 */
	public static final String UPDATE_SQL = "UPDATE V SET b=?,c=?,d=?,e=?,f=?,g=?,h=?, i=?, j=?, k=?, l=?, m=?, n =?, o=?, p=?, q=?,r=?,s=?,t=?,u=?,v=?,w=?,"
			+ "x=?,y=?,z=?,aa=?,ab=?,ac=?,ad=?,ae=?,af=?,ag=?,ah=?,ai=?,aj=?,ak=?,al=?,am=?,an=?,ao=?,ap=?,aq=?,"
			+ "ar=?,at=?,au=?,av=?,aw=?,ax=? WHERE a=?";
	/**
	 * 49 placeholders for a to ax, in the order addAppValueEntry binds them.
	 */
	public static final String INSERT_SQL = "INSERT INTO V (a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z,aa,ab,ac,ad,ae,af,ag,ah,ai,aj,ak,al,am,an,ao,ap,aq,ar,at,au,av,aw,ax) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
	/**
	 * This column order fixes the cursor indexes createAppValuesCursor reads; index 0 is the key.
	 */
	public static final String SELECT_SQL = "SELECT a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z,aa,ab,ac,ad,ae,af,ag,ah,ai,aj,ak,al,am,an,ao,ap,aq,ar,at,au,av,aw,ax FROM V";
}
