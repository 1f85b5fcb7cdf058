/*
 * Holds one playlist slot's settings, its clip list and advertising ids, and maps them to and from
 * the SQLite table S with hand-written SQL. readSlots turns each row into a Slot through
 * createSlotFromCursor. writeSlots stores a list by first inserting slots flagged isNew and then
 * updating the rest. SELECT_SQL, INSERT_SQL, UPDATE_SQL, the cursor indexes and the bind indexes
 * all share one column order, so adding a column means changing every one of them together.
 * Incoming values are staged in a temporary Slot from getTempSlot and merged into the live object
 * during updateSlots.
 */
package tv.privotia.android.playlist.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.core.data.config.RemoteConfig;

public class Slot implements Serializable {
	/**
	 * Stored in column d as 0 for VIDEO and 1 for AUDIO; on reading, any stored value other than 1
	 * becomes VIDEO.
	 */
	public static enum ContentType {
		VIDEO, AUDIO
	}

	/**
	 * Rows are read back by position, not name: index 0 is a (the id) and index 6 is g (pos). The
	 * list jumps from ar straight to at, so index 43 is ar, 44 is at and 47 is aw. Rows come
	 * sorted by g, the stored pos.
	 */
	public static final String SELECT_SQL = "SELECT a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z,aa,ab,ac,ad,ae,af,ag,ah,ai,aj,ak,al,am,an,ao,ap,aq,ar,at,au,av,aw FROM S ORDER BY g";
	/**
	 * Column a is both PRIMARY KEY and UNIQUE, so inserting an existing id raises a constraint
	 * error, and writeNewSlots relies on that. Dates are written as epoch milliseconds with 0
	 * meaning none, and booleans as 0 or 1.
	 */
	public static final String CREATE_SQL = "CREATE TABLE S (a TEXT PRIMARY KEY, b TEXT, c INTEGER, d SHORT, e TEXT, f TEXT, g INTEGER, h TEXT, i TEXT, j LONG, k SHORT, l SHORT,  m LONG, n TEXT, o SHORT, p SHORT, q TEXT, r TEXT, s SHORT, t TEXT, u SHORT, v LONG, w SHORT, x DATE, y TEXT, z TEXT, aa TEXT, ab TEXT, ac TEXT, ad TEXT DEFAULT '', ae SHORT DEFAULT 0, af SHORT DEFAULT -1, ag SHORT DEFAULT -1, ah INTEGER DEFAULT 0, ai TEXT DEFAULT '', aj SHORT DEFAULT 0, ak SHORT DEFAULT 0, al TEXT DEFAULT '', am SHORT DEFAULT 1, an LONG, ao TEXT DEFAULT '', ap SHORT DEFAULT 0, aq INTEGER DEFAULT 0, ar TEXT  DEFAULT '', at INTEGER DEFAULT 0, au DATE, av DATE, aw TEXT, UNIQUE(a));";
	public static final String INSERT_SQL = "INSERT INTO S (a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z,aa,ab,ac,ad,ae,af,ag,ah,ai,aj,ak,al,am,an,ao,ap,aq,ar,at,au,av,aw) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
	/**
	 * Parameters 1 to 47 set b through aw in select order, and parameter 48 is the key a in the
	 * WHERE clause. Each update bind index is therefore one less than the matching insert bind
	 * index.
	 */
	public static final String UPDATE_SQL = "UPDATE S SET b=?,c=?,d=?,e=?,f=?,g=?,h=?,i=?,j=?,k=?,l=?,m=?,n=?,o=?,p=?,q=?,r=?,s=?,t=?,u=?,v=?, w=?, x=?, y=?, z=?, aa=?, ab=?, ac=?, ad=?, ae=?, af=?, ag=?,ah=?,ai=?,aj=?,ak=?,al=?,am=?,an=?,ao=?,ap=?,aq=?,ar=?,at=?,au=?,av=?,aw=? WHERE a=?";
	/**
	 * deleteSlots completes this with one placeholder per id and a closing parenthesis.
	 */
	public static final String DELETE_SQL_BEGIN = "DELETE FROM S WHERE a in (";
	public static long lastTime = 0;
	// Properties
    public ArrayList<Clip> clips = new ArrayList<>();
	public boolean isDefaultLogo = false;
	public boolean changendPreviewRef = false;
	public String id = "";
	public String name = "";
	/**
	 * -2 is also the value setSyncMode forces when it refuses sync mode 2.
	 */
	public int slotState = -2;
	public ContentType contentType = ContentType.VIDEO;
	public String iconref = "";
	public String previewref = "";
    /**
     * Stored in column g, which orders the results of readSlots.
     */
    public int pos = 0;
    /**
     * Persisted as a single comma-joined string in column h; see possibleAdListToString.
     */
    public ArrayList<String> possibleAdvList = new ArrayList<>();
    public Bitmap icon;
	/**
	 * Makes writeNewSlots insert the slot (true) or updateSlots update it (false). writeNewSlots
	 * clears it on every slot in the list.
	 */
	public boolean isNew;
	public String description = "";
    public boolean trusted = true;
	/**
	 * Staging copy created by getTempSlot, then consumed and set to null by
	 * checkEqulasWithTempAndSet during updateSlots.
	 */
	public Slot tempSlot;
	public boolean iBookmarkDeleted = false;
	public boolean isSlotSeen = false;
	public long problemCode = -1;
	public String previewBigRef = "";
	public boolean isMultiscreen = false;
	public boolean noBookmarks = false;
	public String clipLife = "";
	public String clipListId = "";
	public boolean lastClip = false;
	public String availableClips = "";
	public boolean autoDownload = true;
	public long slotOpenCount = 0;
	public boolean doNotify = true;
	public String sTitle_71m = "";
	/**
	 * null and epoch 0 look the same on disk: both are stored as 0, and 0 reads back as null.
	 */
	public Date validUntil;
	public String tileUrl = "";
	public String tileAlternativeUrl = "";
	public String tileAlternativeUrlMessage = "";
	public String tileAppPkg = "";
    public String trackingUrl = "";
	public int mMidrollBlockSize = 0;
	public int mFirstMidrollSec = -1;
	public int mNextMidrollSec = -1;
	public int mRating = 0;
	public String mNuggadKeyword = "";
	public boolean mCachedSlot = false;
	public boolean mIsNoAdvertisement = false;
	public String mPlaceholderColorCode = "";
	/**
	 * 0, 1 and 2 map to history, favorite and download in getProfileStateAsString.
	 */
	public int mSyncMode = 1;
	public long mLastOpened = 0;
	public String mUrlLivetv = "";
	/**
	 * 0 means off, 1 is set by setAllactivated and 2 by setAllactivatedCatchup; isAllactivated is
	 * true for both 1 and 2.
	 */
	public short allactivated = 0;
	public int	maxClipsNoSeen = 0;
	public String externalId = "";
	public int maxClips = 0;
	public Date autoHideDate;
	public Date autoShowDate;
	public String backgroundRef = "";
	
	/**
	 * All other fields keep their initializers. isNew true makes writeSlots insert this slot
	 * instead of updating it.
	 */
	public Slot(String id, int pos, boolean isNew) {
		this.isNew = isNew;
		this.pos = pos;
		this.id = id;
		isSlotSeen = false;
	}

	/**
	 * Expects a cursor positioned on a row of SELECT_SQL, because it reads by index. Flag columns
	 * count as true when nonzero, except trusted, which needs exactly 1. String columns are taken
	 * as the cursor returns them, so a stored NULL name or description becomes a null field.
	 */
	public static Slot createSlotFromCursor(Cursor cursor) {
		Slot slot = new Slot(cursor.getString(0), 0, false);
		slot.name = cursor.getString(1);
		slot.slotState = cursor.getInt(2);
		slot.contentType = ContentType.VIDEO;
		if (cursor.getShort(3) == 1) {
			slot.contentType = ContentType.AUDIO;
		}
		slot.iconref = cursor.getString(4);
		slot.previewref = cursor.getString(5);
		slot.setPos(cursor.getInt(6));
		// Both writers in this class store this column as the output of possibleAdListToString, so
		// the parser gets its own format back.
		slot.possibleAdvList = possibleAdStringToList(cursor.getString(7));
		slot.description = cursor.getString(8);
		slot.trusted = cursor.getLong(9) == 1;
		slot.iBookmarkDeleted = cursor.getShort(10) != 0;
		slot.isSlotSeen = cursor.getShort(11) != 0;
		slot.problemCode = cursor.getLong(12);
		slot.previewBigRef = cursor.getString(13);
		slot.isMultiscreen = cursor.getShort(14) != 0;
		slot.noBookmarks = cursor.getShort(15) != 0;
		slot.clipLife = cursor.getString(16);
		slot.clipListId = cursor.getString(17);
		slot.lastClip = cursor.getShort(18) != 0;
		slot.availableClips = cursor.getString(19);
		slot.autoDownload = cursor.getShort(20) != 0;
		slot.slotOpenCount = cursor.getLong(21);
		slot.doNotify = cursor.getShort(22) != 0;
		// A stored 0 means no date, so a real date of exactly epoch 0 also comes back as null;
		// columns 45 and 46 follow the same rule.
		long validUntilDateLong =  cursor.getLong(23);
		if (validUntilDateLong != 0) {
			slot.validUntil = new Date(validUntilDateLong);
		} else {
			slot.validUntil = null;
		}
		
		slot.sTitle_71m = cursor.getString(24);
		
		slot.tileUrl = cursor.getString(25);
		slot.tileAlternativeUrl = cursor.getString(26);
		slot.tileAlternativeUrlMessage = cursor.getString(27);
		slot.tileAppPkg = cursor.getString(28);
        slot.trackingUrl = cursor.getString(29);
		slot.mMidrollBlockSize = cursor.getInt(30);
		slot.mFirstMidrollSec = cursor.getInt(31);
		slot.mNextMidrollSec = cursor.getInt(32);
		slot.mRating = cursor.getInt(33);
		slot.mNuggadKeyword = cursor.getString(34);
		slot.mCachedSlot = cursor.getShort(35) != 0;
		slot.mIsNoAdvertisement = cursor.getShort(36) != 0;
		slot.mPlaceholderColorCode = cursor.getString(37);
		slot.mSyncMode = cursor.getShort(38);
		slot.mLastOpened = cursor.getLong(39);
		slot.mUrlLivetv = cursor.getString(40);
		slot.allactivated = cursor.getShort(41);
		slot.maxClipsNoSeen = cursor.getInt(42);
		slot.externalId = cursor.getString(43);
		slot.maxClips = cursor.getInt(44);
		long autoHidaDateMillis = cursor.getLong(45);
		if (autoHidaDateMillis != 0) {
			slot.autoHideDate = new Date(autoHidaDateMillis);
		} else {
			slot.autoHideDate = null;
		}
		long autoShowDateMillis = cursor.getLong(46);
		if (autoShowDateMillis != 0) {
			slot.autoShowDate = new Date(autoShowDateMillis);
		} else {
			slot.autoShowDate = null;
		}
		slot.backgroundRef = cursor.getString(47);
		return slot;
	}

	/**
	 * Inverse of getProfileStateAsString for "download" (2) and "history" (0). Every other input,
	 * including null, returns 1.
	 */
	public static int getProfileStateAsInt(String state) {
		if ("download".equals(state)) {
			return 2;
		} else if ("favorite ".equals(state)) {
			return 1;
		} else if ("history".equals(state)) {
			return 0;
		}
		return 1;
	}
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}
	
	/**
	 * Builds one parameterized statement for all ids. For example, three slots give DELETE FROM S
	 * WHERE a in (?,?,?), with the ids bound in iteration order. Ids not in the table are simply
	 * not matched. No transaction is opened here, so the caller decides whether the delete is
	 * atomic with other work.
	 */
	public static void deleteSlots(SQLiteDatabase db, Collection<Slot> slotsToDelete) {
		
		// Returning here avoids executing an empty "in ()" list.
		if (slotsToDelete.size() == 0) {
			return;
		}
		
		StringBuilder sql;
		sql = new StringBuilder(DELETE_SQL_BEGIN);
		ArrayList<String> ids = new ArrayList<>();
		boolean isFirstLoop = true;
		for (Slot slot : slotsToDelete) {
			if (isFirstLoop) {
				isFirstLoop = false;
			} else {
				sql.append(',');
			}
			sql.append("?");
			ids.add(slot.getId());
		}
		sql.append(')');
		db.execSQL(sql.toString(), ids.toArray());
	}

	public static void logTime() {
		Date date = new Date();
		long time = date.getTime();
		if (lastTime == 0) {
			lastTime = time;
		}
		lastTime = time;
	}
	
	/**
	 * Appends a comma after every id, including the last: ["x","y"] gives "x,y," and an empty list
	 * gives "". The trailing comma is what lets possibleAdStringToList recover the final id. An id
	 * that contains a comma would be split in two when read back.
	 */
	public static String possibleAdListToString(Slot slot) {
		StringBuilder str = new StringBuilder();

		for (String id : slot.possibleAdvList) {
			str.append(id);
			str.append(',');
		}
		return str.toString();
	}
	
	/**
	 * Collects only text that a comma follows: "x,y," gives [x, y], "x,y" gives [x], and "x" or ""
	 * gives an empty list. Empty segments are kept, so ",," gives two empty strings. str must not
	 * be null.
	 */
	public static ArrayList<String> possibleAdStringToList(String str) {
		
		ArrayList<String> list = new ArrayList<String>();
		boolean isFirstLoop = true;

		int firstSeperator = str.indexOf(',');
		int lastSeperator = firstSeperator;

		if (firstSeperator > -1) {
			list.add(str.substring(0, firstSeperator));
		} else {
			isFirstLoop = false;
		}
		while (isFirstLoop) {
			isFirstLoop = false;
			
			// indexOf returns -1 when no comma remains, which is never greater than lastSeperator,
			// so the loop stops.
			int nextSeperator = str.indexOf(',', lastSeperator + 1);
			if (nextSeperator > lastSeperator) {
				list.add(str.substring(lastSeperator + 1, nextSeperator));
				lastSeperator = nextSeperator;
				isFirstLoop = true;
			}
		}
		return list;
	}
	
	/**
	 * Returns the slots ordered by pos, each with isNew false, so a later writeSlots updates them.
	 * Clips, icons and staging slots are not loaded from the table. The finally block closes the
	 * cursor even when createSlotFromCursor throws.
	 */
	public static ArrayList<Slot> readSlots(SQLiteDatabase db) {
		Cursor cursor = null;
		ArrayList<Slot> slots = new ArrayList<Slot>();

		try {
			
			// Read slot list
			cursor = db.rawQuery(SELECT_SQL, null);
			if (cursor != null) {
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					Slot slot = createSlotFromCursor(cursor);
					if (slot != null) {
						slots.add(slot);
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}
		return slots;
	}

	public static void startLogTime() {
		Date date = new Date();
		lastTime = date.getTime();
	}
	
	/**
	 * Runs in one transaction. If any execute throws, the finally block ends the transaction
	 * without marking it successful, so every update in the batch rolls back. Slots still flagged
	 * isNew are left to writeNewSlots.
	 */
	public static void updateSlots(SQLiteDatabase db, ArrayList<Slot> slots) {
		SQLiteStatement stmt;
		
		try {
			db.beginTransaction();
			stmt = db.compileStatement(UPDATE_SQL);
	
			for (int i = 0; i < slots.size(); i++) {
				Slot slot = slots.get(i);

				if (slot.isNew) {
					continue;
				}
				// Besides deciding whether to skip, this call copies any differing staged values
				// into the slot, so the bindings below store the merged values.
				if (slot.checkEqulasWithTempAndSet()) {
					continue;
				}
				// The compiled statement is reused for every slot, so old bindings are cleared
				// first.
				stmt.clearBindings();
				
				// Only name and description are null-checked. The other string fields go through
				// bindString, which rejects null, so they must hold a value at this point.
				if (slot.name == null) {
					stmt.bindNull(1);
				} else
					stmt.bindString(1, slot.name);
				
				stmt.bindLong(2, slot.slotState);
				if (slot.contentType == ContentType.VIDEO) {
					stmt.bindLong(3, 0);
				} else {
					stmt.bindLong(3, 1);
				}
				stmt.bindString(4, slot.iconref);
				stmt.bindString(5, slot.previewref);
				stmt.bindLong(6, slot.pos);
				stmt.bindString(7, possibleAdListToString(slot));
				if (slot.description == null) {
					stmt.bindNull(8);
				} else {
					stmt.bindString(8, slot.description);
				}
				if (slot.trusted) {
					stmt.bindLong(9, 1);
				} else {
					stmt.bindLong(9, 0);
				}
				if (slot.iBookmarkDeleted) {
					stmt.bindLong(10, 1);
				} else {
					stmt.bindLong(10, 0);
				}
				if (slot.isSlotSeen){
					stmt.bindLong(11, 1);
				} else {
					stmt.bindLong(11, 0);
				}
				stmt.bindLong(12, slot.problemCode);
				stmt.bindString(13, slot.previewBigRef);
				if (slot.isMultiscreen) {
					stmt.bindLong(14, 1);
				} else {
					stmt.bindLong(14, 0);
				}
				if (slot.noBookmarks) {
					stmt.bindLong(15, 1);
				} else {
					stmt.bindLong(15, 0);
				}
				stmt.bindString(16, slot.clipLife);
				stmt.bindString(17, slot.clipListId);
				if (slot.lastClip) {
					stmt.bindLong(18, 1);
				} else {
					stmt.bindLong(18, 0);
				}
				stmt.bindString(19, slot.availableClips);
				if (slot.autoDownload) {
					stmt.bindLong(20, 1);
				} else {
					stmt.bindLong(20, 0);
				}
				stmt.bindLong(21, slot.slotOpenCount);
				if (slot.doNotify) {
					stmt.bindLong(22, 1);
				} else {
					stmt.bindLong(22, 0);
				}
				// Dates are bound as epoch milliseconds, with null as 0, to match what
				// createSlotFromCursor expects.
				if (slot.validUntil != null) {
					stmt.bindLong(23, slot.validUntil.getTime());
				} else {
					stmt.bindLong(23,0);
				}
				
				stmt.bindString(24, slot.sTitle_71m);

				stmt.bindString(25, slot.tileUrl);
				stmt.bindString(26, slot.tileAlternativeUrl);
				stmt.bindString(27, slot.tileAlternativeUrlMessage);
				stmt.bindString(28, slot.tileAppPkg);
                stmt.bindString(29, slot.trackingUrl);
				stmt.bindLong(30, slot.mMidrollBlockSize);
				stmt.bindLong(31, slot.mFirstMidrollSec);
				stmt.bindLong(32, slot.mNextMidrollSec);
				stmt.bindLong(33, slot.mRating);
				stmt.bindString(34, slot.mNuggadKeyword);
				stmt.bindLong(35, slot.mCachedSlot?1:0);
				stmt.bindLong(36, slot.mIsNoAdvertisement?1:0);
				stmt.bindString(37, slot.mPlaceholderColorCode);
				stmt.bindLong(38, slot.mSyncMode);
				stmt.bindLong(39, slot.mLastOpened);
				stmt.bindString(40, slot.mUrlLivetv);
				stmt.bindLong(41, slot.allactivated);
				stmt.bindLong(42, slot.maxClipsNoSeen);
				stmt.bindString(43, slot.externalId);
				stmt.bindLong(44, slot.maxClips);
				if (slot.autoHideDate != null) {
					stmt.bindLong(45, slot.autoHideDate.getTime());
				} else {
					stmt.bindLong(45,0);
				}
				if (slot.autoShowDate != null) {
					stmt.bindLong(46, slot.autoShowDate.getTime());
				} else {
					stmt.bindLong(46,0);
				}
				stmt.bindString(47, slot.backgroundRef);
				// The key comes last, for WHERE a=?. An id not present in the table updates
				// nothing and raises no error.
				stmt.bindString(48, slot.getId());
					
				stmt.execute();
			}
			stmt.close();
			db.setTransactionSuccessful();
		} finally {
			// endTransaction runs only while a transaction is open.
			if (db.inTransaction())
			db.endTransaction();
		}
	}
	
	/**
	 * Inserts only slots flagged isNew, all in one transaction. An id that already exists raises
	 * SQLiteConstraintException, which is caught for that slot alone, so the remaining inserts go
	 * ahead and the transaction still commits. After a successful commit every slot in the list
	 * has isNew cleared, including ones that were never inserted.
	 */
	public static void writeNewSlots(SQLiteDatabase db, ArrayList<Slot> slots) {
		
		SQLiteStatement stmt;
		
		try {
			db.beginTransaction();
			stmt = db.compileStatement(INSERT_SQL);
	
			for (int i = 0; i < slots.size(); i++) {
				Slot slot = slots.get(i);
				if (!slot.isNew) {
					continue;
				}
				try {
					stmt.clearBindings();
					stmt.bindString(1, slot.getId());
					if (slot.name == null) {
						stmt.bindNull(2);
					} else {
						stmt.bindString(2, slot.name);
					}
					stmt.bindLong(3, slot.slotState);
					if (slot.contentType == ContentType.VIDEO) {
						stmt.bindLong(4, 0);
					} else {
						stmt.bindLong(4, 1);
					}
					stmt.bindString(5, slot.iconref);
					// null preview references are replaced with "" on the slot object itself
					// before binding, so they stay non-null after the insert.
					if (slot.previewref == null) {
						slot.previewref = "";
					}
					stmt.bindString(6, slot.previewref);
					stmt.bindLong(7, slot.pos);
					stmt.bindString(8, possibleAdListToString(slot));
					if (slot.description == null) {
						stmt.bindNull(9);
					} else {
						stmt.bindString(9, slot.description);
					}
					if (slot.trusted) {
						stmt.bindLong(10, 1);
					} else {
						stmt.bindLong(10, 0);
					}
					if (slot.iBookmarkDeleted) {
						stmt.bindLong(11, 1);
					} else {
						stmt.bindLong(11, 0);
					}
					if (slot.isSlotSeen) {
						stmt.bindLong(12, 1);
					} else {
						stmt.bindLong(12, 0);
					}
					stmt.bindLong(13, slot.problemCode);
					
					if (slot.previewBigRef == null) {
						slot.previewBigRef = "";
					}
					stmt.bindString(14, slot.previewBigRef);
					if (slot.isMultiscreen) {
						stmt.bindLong(15,1);
					} else {
						stmt.bindLong(15,0);
					}
					if (slot.noBookmarks) {
						stmt.bindLong(16,1);
					} else {
						stmt.bindLong(16,0);
					}
					stmt.bindString(17, slot.clipLife);
					stmt.bindString(18, slot.clipListId);
					if (slot.lastClip) {
						stmt.bindLong(19,1);
					} else {
						stmt.bindLong(19,0);
					}
					stmt.bindString(20, slot.availableClips);
					if (slot.autoDownload) {
						stmt.bindLong(21,1);
					} else {
						stmt.bindLong(21,0);
					}
					stmt.bindLong(22, slot.slotOpenCount);
					if (slot.doNotify) {
						stmt.bindLong(23,1);
					} else {
						stmt.bindLong(23,0);
					}
					if (slot.validUntil != null) {
						stmt.bindLong(24, slot.validUntil.getTime());
					} else {
						stmt.bindLong(24,0);
					}
					stmt.bindString(25, slot.sTitle_71m);
					stmt.bindString(26, slot.tileUrl);
					stmt.bindString(27, slot.tileAlternativeUrl);
					stmt.bindString(28, slot.tileAlternativeUrlMessage);
					stmt.bindString(29, slot.tileAppPkg);
                    stmt.bindString(30, slot.trackingUrl);
					stmt.bindLong(31, slot.mMidrollBlockSize);
					stmt.bindLong(32, slot.mFirstMidrollSec);
					stmt.bindLong(33, slot.mNextMidrollSec);
					stmt.bindLong(34, slot.mRating);
					stmt.bindString(35, slot.mNuggadKeyword);
					stmt.bindLong(36, slot.mCachedSlot?1:0);
					stmt.bindLong(37, slot.mIsNoAdvertisement?1:0);
					stmt.bindString(38, slot.mPlaceholderColorCode);
					stmt.bindLong(39, slot.mSyncMode);
					stmt.bindLong(40, slot.mLastOpened);
					stmt.bindString(41, slot.mUrlLivetv);
					stmt.bindLong(42, slot.allactivated);
					stmt.bindLong(43, slot.maxClipsNoSeen);
					stmt.bindString(44, slot.externalId);
					stmt.bindLong(45, slot.maxClips);
					if (slot.autoHideDate != null) {
						stmt.bindLong(46, slot.autoHideDate.getTime());
					} else {
						stmt.bindLong(46,0);
					}
					if (slot.autoShowDate != null) {
						stmt.bindLong(47, slot.autoShowDate.getTime());
					} else {
						stmt.bindLong(47,0);
					}
					stmt.bindString(48, slot.backgroundRef);
					stmt.execute();
	
				} catch (SQLiteConstraintException e) {
				//if slot exists, ignore the new slot
					slot.isNew = false;
				}
			}
			stmt.close();
			db.setTransactionSuccessful();
		} finally {
			if (db.inTransaction())
				db.endTransaction();
		}
		
		// Reached only when the transaction block finished without throwing. Because every flag is
		// cleared, updateSlots then visits just-inserted slots too and writes each one again
		// unless a staging slot matches it.
		for (int i = 0; i < slots.size(); i++) {
			Slot slot = slots.get(i);
			slot.isNew = false;
		}
	}
	
	/**
	 * Inserts must run first, because writeNewSlots clears isNew on every slot and updateSlots
	 * then processes the whole list, merging any staged values. Each step opens its own
	 * transaction.
	 */
	public static void writeSlots(SQLiteDatabase db, ArrayList<Slot> slots) {
		
		startLogTime();
		writeNewSlots(db, slots);
		logTime();
		updateSlots(db, slots);
		logTime();
		
		for (int i = 0; i < slots.size(); i++) {
			Slot slot = slots.get(i);
			slot.isNew = false;
		}
	}
	
	/**
	 * Returns true only when tempSlot exists and every compared field equals its staged value.
	 * Each differing field is copied from tempSlot and forces false. With no tempSlot the method
	 * returns false, so updateSlots writes the row. tempSlot is set to null whenever it existed.
	 * Fields that are not compared (pos, iBookmarkDeleted, isSlotSeen, availableClips,
	 * autoDownload, slotOpenCount, doNotify, mRating and mLastOpened) neither trigger a write nor
	 * take staged values.
	 */
	private boolean checkEqulasWithTempAndSet() {
		if (tempSlot == null) {
			return false;
		}
		boolean hasChanged = true;
		if (!Util.equals(name, tempSlot.name)) {
			hasChanged = false;
			name = tempSlot.name;
		}
		if (!Util.equals(description, tempSlot.description)) {
			hasChanged = false;
			description = tempSlot.description;
		}
		if (!Util.equals(trusted, tempSlot.trusted)) {
			hasChanged = false;
			trusted = tempSlot.trusted;
		}
		if (!Util.equals(problemCode, tempSlot.problemCode)) {
			hasChanged = false;
			problemCode = tempSlot.problemCode;
		}
        if (!Util.equals(slotState, tempSlot.slotState)) {
        	hasChanged = false;
        	slotState = tempSlot.slotState;
        }
         
        if (!Util.equals(contentType, tempSlot.contentType)) {
        	hasChanged = false;
        	contentType = tempSlot.contentType;
        }
        
        if (!Util.equals(iconref, tempSlot.iconref)) {
        	hasChanged = false;
        	iconref = tempSlot.iconref;
        }
        
        if (!Util.equals(previewref, tempSlot.previewref)) {
        	hasChanged = false;
        	previewref = tempSlot.previewref;
        }
        if (!Util.equals(previewBigRef, tempSlot.previewBigRef)) {
        	hasChanged = false;
        	previewBigRef = tempSlot.previewBigRef;
        }
        if (!Util.equals(isMultiscreen, tempSlot.isMultiscreen)) {
        	hasChanged = false;
        	isMultiscreen = tempSlot.isMultiscreen;
        }
        if (!Util.equals(noBookmarks, tempSlot.noBookmarks)) {
        	hasChanged = false;
        	noBookmarks = tempSlot.noBookmarks;
        }
        if (!Util.equals(clipLife, tempSlot.clipLife)) {
        	hasChanged = false;
        	clipLife = tempSlot.clipLife;
        }
        if (!Util.equals(clipListId, tempSlot.clipListId)) {
        	hasChanged = false;
        	clipListId = tempSlot.clipListId;
        }
        if (!Util.equals(lastClip, tempSlot.lastClip)) {
        	hasChanged = false;
        	lastClip = tempSlot.lastClip;
        }
        
        // Takes over the staging slot's list object instead of copying its contents.
        if (!Util.equals(possibleAdvList, tempSlot.possibleAdvList)) {
        	hasChanged = false;
        	possibleAdvList = tempSlot.possibleAdvList;
        }
        
        if (!Util.equals(validUntil, tempSlot.validUntil)) {
        	hasChanged = false;
        	validUntil = tempSlot.validUntil;
        }
        if (!Util.equals(sTitle_71m, tempSlot.sTitle_71m)) {
        	hasChanged = false;
        	sTitle_71m = tempSlot.sTitle_71m;
        }
        if (!Util.equals(tileUrl, tempSlot.tileUrl)) {
        	hasChanged = false;
        	tileUrl = tempSlot.tileUrl;
        }

        if (!Util.equals(tileAlternativeUrl, tempSlot.tileAlternativeUrl)) {
            hasChanged = false;
            tileAlternativeUrl = tempSlot.tileAlternativeUrl;
        }

        if (!Util.equals(tileAlternativeUrlMessage, tempSlot.tileAlternativeUrlMessage)) {
            hasChanged = false;
            tileAlternativeUrlMessage = tempSlot.tileAlternativeUrlMessage;
        }
        
        if (!Util.equals(tileAppPkg, tempSlot.tileAppPkg)) {
            hasChanged = false;
            tileAppPkg = tempSlot.tileAppPkg;;
        }

        if (!Util.equals(trackingUrl, tempSlot.trackingUrl)) {
            hasChanged = false;
            trackingUrl = tempSlot.trackingUrl;
        }

        if (!Util.equals(mMidrollBlockSize, tempSlot.mMidrollBlockSize)) {
        	hasChanged = false;
        	mMidrollBlockSize = tempSlot.mMidrollBlockSize;
        }

        if (!Util.equals(mFirstMidrollSec, tempSlot.mFirstMidrollSec)) {
        	hasChanged = false;
        	mFirstMidrollSec = tempSlot.mFirstMidrollSec;
        }

        if (!Util.equals(mNextMidrollSec, tempSlot.mNextMidrollSec)) {
        	hasChanged = false;
        	mNextMidrollSec = tempSlot.mNextMidrollSec;
        }
        
        if (!Util.equals(mNuggadKeyword, tempSlot.mNuggadKeyword)) {
        	hasChanged = false;
        	mNuggadKeyword = tempSlot.mNuggadKeyword;
        }
        
        // When the slot becomes cached, the staged sync mode is adopted along with it.
        if (!Util.equals(mCachedSlot, tempSlot.mCachedSlot)) {
        	hasChanged = false;
        	mCachedSlot = tempSlot.mCachedSlot;
        	if (mCachedSlot) {
        		mSyncMode = tempSlot.mSyncMode;
        	}
        }
        if (!Util.equals(mIsNoAdvertisement, tempSlot.mIsNoAdvertisement)) {
        	hasChanged = false;
        	mIsNoAdvertisement = tempSlot.mIsNoAdvertisement;
        }
       
        if (!Util.equals(mPlaceholderColorCode, tempSlot.mPlaceholderColorCode)) {
        	hasChanged = false;
        	mPlaceholderColorCode = tempSlot.mPlaceholderColorCode;
        }
        
        if (!Util.equals(mSyncMode, tempSlot.mSyncMode)) {
        	hasChanged = false;
        	mSyncMode = tempSlot.mSyncMode;
        }
        
        if (!Util.equals(mUrlLivetv, tempSlot.mUrlLivetv)) {
        	hasChanged = false;
        	mUrlLivetv = tempSlot.mUrlLivetv;
        }
        if (!Util.equals(mUrlLivetv, tempSlot.mUrlLivetv)) {
        	hasChanged = false;
        	mUrlLivetv = tempSlot.mUrlLivetv;
        }
        if (!Util.equals(allactivated, tempSlot.allactivated)) {
	        hasChanged = false;
	        allactivated = tempSlot.allactivated;
        }
        if (!Util.equals(maxClipsNoSeen, tempSlot.maxClipsNoSeen)) {
	        hasChanged = false;
	        maxClipsNoSeen = tempSlot.maxClipsNoSeen;
        }
        if (!Util.equals(externalId, tempSlot.externalId)) {
	        hasChanged = false;
	        externalId = tempSlot.externalId;
        }
        if (!Util.equals(maxClips, tempSlot.maxClips)) {
	        hasChanged = false;
	        maxClips = tempSlot.maxClips;
        }
        if (!Util.equals(autoHideDate, tempSlot.autoHideDate)) {
	        hasChanged = false;
	        autoHideDate = tempSlot.autoHideDate;
        }
        if (!Util.equals(autoShowDate, tempSlot.autoShowDate)) {
	        hasChanged = false;
	        autoShowDate = tempSlot.autoShowDate;
        }

        if (!Util.equals(backgroundRef, tempSlot.backgroundRef)) {
	        hasChanged = false;
	        backgroundRef = tempSlot.backgroundRef;
        }
 
        tempSlot = null;
        return hasChanged;
	}
	
	/**
	 * Re-sorts the whole list on every add, so adding n clips performs n sorts.
	 */
	public synchronized void addClip(Clip clip) {
		clips.add(clip);
		Collections.sort(clips, new ClipComparator());
	}
	
	/**
	 * Adds the id of each ad that has an entry and whose entry Entry.EntryType.isAd accepts. Ids
	 * already present are skipped, so repeated calls add no duplicates. A null list is recreated
	 * first.
	 */
	public void addPossibleAd(ArrayList<Ad> ads) {
		if (possibleAdvList == null) {
			possibleAdvList = new ArrayList<String>();
		}
		for (Ad ad : ads) {
			if ((ad.getEntry() != null) && (Entry.EntryType.isAd(ad.getEntry()))) {
				if (!possibleAdvList.contains(ad.getAdId())) {
					possibleAdvList.add(ad.getAdId());
				}
			}
		}
	}
	public void clearAllactivatedStatus() {
		allactivated = 0;
	}
	
	public synchronized void clearClips() {
		clips.clear();
	}

	public Date getAutoHideDate() {
		return autoHideDate;
	}
	public Date getAutoShowDate() {
		return autoShowDate;
	}
	
	public String getAvailableClips() {
		return availableClips;
	}
	
	public String getBackgroundRef() {
		return backgroundRef;
	}
	
	public String getClipLife() {
		return clipLife;
	}
	
	public synchronized List<Clip> getClips() {
		// copy and wrap the list so callers can't modify it and later changes
		// to the clips don't affect the delivered list
		return Collections.unmodifiableList(new ArrayList<>(clips));
	}
	
	public ContentType getContentType() {
		return contentType;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getExternalId() {
		return externalId;
	}
	
	public int getFirstMidrollSec() {
		return mFirstMidrollSec;
	}
	public Bitmap getIcon() {
		if (icon == null) {
			return null;
		}
		return icon;
	}

	public String getId() {
		return id;
	}

	public long getLastOpened() {
		return mLastOpened;
	}
	
	public int getMaxClips() {
		return maxClips;
	}
	
	public int getMaxClipsNoSeen() {
		return maxClipsNoSeen;
	}
	
	public int getMidrollBlockSize() {
		return mMidrollBlockSize;
	}
		
	/**
	 * Never returns null, even when the stored name was NULL.
	 */
	public String getName() {
		return name != null ? name : "";
	}
	
	public int getNextMidrollSec() {
		return mNextMidrollSec;
	}
	
	public String getNuggadKeyword() {
		return mNuggadKeyword;
	}
	
	public String getPlaceholderColorCode() {
		return mPlaceholderColorCode;
	}
	
	public int getPos() {
		return pos;
	}
	
	/**
	 * Returns a read-only view over the live list, so later additions show through it. A null list
	 * yields a fresh empty list.
	 */
	public List<String> getPossibleAdvList() {
		return possibleAdvList != null ? Collections.unmodifiableList(possibleAdvList) : new ArrayList<String>();
	}
	
	public String getPreviewref() {
		return previewref;
	}

	public long getProblemCode() {
		return problemCode;
	}
	
	/**
	 * Sync mode 1 and every other value not listed here give "favorite".
	 */
	public String getProfileStateAsString() {
		String str = "favorite";
		switch (mSyncMode) {
		  case 2:
		    str = "download";
		    break;
		  case 0:
			str = "history";
		    break;
		}
		return str;
	}
	
	public long getSlotOpenCount() {
		return slotOpenCount;
	}
	
	public int getSlotState() {
		return slotState;
	}
	
	public String getStitle_71m() {
		return sTitle_71m;
	}
	
	public int getSyncMode() {
		return mSyncMode;
	}
	
	/**
	 * Creates the staging slot on first use, with this slot's id and pos. Callers set incoming
	 * values on it. Fields they leave alone keep their initializer defaults, and the next
	 * updateSlots merge copies those defaults over this slot's values for every compared field.
	 */
	public Slot getTempSlot() {
		if (tempSlot == null) {
			tempSlot = new Slot(id, pos, true);
		}
		return tempSlot;
	}
	
	public String getTileAlternativeUrl() {
		return tileAlternativeUrl;
	}
	
	public String getTileAlternativeUrlMessage() {
		return tileAlternativeUrlMessage;
	}
	
	public String getTileAppPkg() {
		return tileAppPkg;
	}
	
	public String getTileUrl() {
		return tileUrl;
	}

	public String getTrackingUrl() {
		return trackingUrl;
	}

	public String getUrlLivetv() {
		return mUrlLivetv;
	}

	public Date getValidUntil() {
		return validUntil;
	}

	public boolean isAllactivated() {
		return allactivated > 0;
	}

	/**
	 * True only for the catchup value 2, while isAllactivated also accepts 1.
	 */
	public boolean isAllactivatedCatchup() {
		return allactivated == 2;
	}

	public boolean isCachedSlot() {
		return mCachedSlot;
	}

	public boolean isDoNotify() {
		return doNotify;
	}

	public boolean isLivetv() {
		return ((mUrlLivetv != null) && (mUrlLivetv.startsWith("http")));
	}

	public boolean isNew() {
		return isNew;
	}

	public boolean isNoAdvertisement() {
		return mIsNoAdvertisement;
	}

	public boolean isNoBookmarks() {
		return noBookmarks;
	}

	public boolean isSlotSeen() {
		return isSlotSeen;
	}

	/**
	 * A tileUrl that holds only whitespace does not count as a tile.
	 */
	public boolean isTile() {

		return (tileUrl != null) && (tileUrl.trim().length() > 0);
	}
	
	public boolean isTrusted() {
		return trusted;
	}
	
	public synchronized void removeClip(Clip clip) {
		clips.remove(clip);
	}
	
	/**
	 * Sets 1 only from 0, so an existing catchup value of 2 is not lowered to 1.
	 */
	public void setAllactivated() {
		if (allactivated == 0) {
			allactivated = 1;
		}
	}
	public void setAllactivatedCatchup() {
		allactivated = 2;
	}

	public void setAutoHideDate(Date date) {
		autoHideDate = date;
	}
	
	public void setAutoShowDate(Date date) {
		autoShowDate = date;
	}
	public void setBackgroundRef(String backgroundRef) {
		this.backgroundRef = backgroundRef;
	}
	
	public void setClipLife(String clipLife) {
		this.clipLife = clipLife;
	}
	
	public void setClipListId(String clipListId) {
		this.clipListId = clipListId;
	}
	
	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setDoNotify(boolean doNotify) {
		this.doNotify = doNotify;
	}
	
	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}
	
	public void setFirstMidrollSec(int mMidrollFirstSec) {
		this.mFirstMidrollSec = mMidrollFirstSec;
	}
	
	public void setIBookmarkDeleted() {
		this.iBookmarkDeleted = true;
	}
	
	/**
	 * Sets isDefaultLogo to true on every call, even when the icon is null.
	 */
	public void setIcon(Bitmap icon) {
		isDefaultLogo = true;
		this.icon = icon;
	}
	
	public void setIconref(String iconref) {
		this.iconref = iconref;
	}
	
	/**
	 * Resets mSyncMode to 0 (history) directly, without the download check that setSyncMode
	 * applies.
	 */
	public void setIsCachedSlot(boolean isCachedSlot) {
		this.mCachedSlot = isCachedSlot;
		mSyncMode = 0;
	}
	
	public void setIsNoAdvertisement(boolean isNoAdvertisement) {
		this.mIsNoAdvertisement = isNoAdvertisement;
	}
	
	public void setLastClip(boolean lastClip) {
		this.lastClip = lastClip;
	}
	
	public void setLastOpened(long millis) {
		String str = ": " + millis;
		mLastOpened = millis;
	}

	public void setMaxClips(int maxClips) {
		this.maxClips = maxClips;
	}
	
	public void setMaxClipsNoSeen(int maxClips) {
		this.maxClipsNoSeen = maxClips;
	}
	
	public void setMidrollBlockSize(int mSizeOfMidrollBlock) {
		this.mMidrollBlockSize = mSizeOfMidrollBlock;
	}
	
	public void setMultiscreen(boolean isMultiscreen) {
		this.isMultiscreen = isMultiscreen;
	}
		
	public void setName(String name) {
		this.name = name;
	}
	
	public void setNextMidrollSec(int mMidrollNextSec) {
		this.mNextMidrollSec = mMidrollNextSec;
	}
	
	public void setNoBookmarks(boolean noBookmarks) {
		this.noBookmarks = noBookmarks;
	}
	
	public void setNuggadKeyword(String nuggadKeyword) {
		this.mNuggadKeyword = nuggadKeyword;
	}
	
	public void setPlaceholderColorCode(String colorcode) {
		this.mPlaceholderColorCode = colorcode;
	}
	
	public void setPos(int pos) {
		this.pos = pos;
	}

	public void setPreviewBigRef(String previewBigRef) {
		this.previewBigRef = previewBigRef;
	}

	/**
	 * changendPreviewRef is raised only when Util.equals reports a difference. Nothing in this
	 * class sets it back to false.
	 */
	public void setPreviewref(String previewref) {
		if (!Util.equals(this.previewref, previewref)) {
			changendPreviewRef = true;
			this.previewref = previewref;
		}
	}
	
	public void setProblemCode(long problemCode) {
		this.problemCode = problemCode;
	}
	
	public void setSlotOpenCount(long slotOpenCount) {
		this.slotOpenCount = slotOpenCount;
	}
	
	public void setSlotSeen() {
		if (!isSlotSeen) {
			isSlotSeen = true;
		}
	}

	/**
	 * When Firebase use is configured and the remote flag getAbDownloadDefaultProgramOn is false,
	 * the call is ignored. createSlotFromCursor assigns the field directly, so stored values still
	 * load in that case.
	 */
	public void setSlotState(int slotState) {
        boolean isOn = true;
        if (AppConfiguration.getInstance().isUseFirebase()) {
            isOn = RemoteConfig.getInstance().getAbDownloadDefaultProgramOn();
        }
	  if (isOn) {
		  this.slotState = slotState;
	  }
	}
	
	public void setStitle_71m(String stitle_71m) {
		sTitle_71m = stitle_71m;
	}
	
	/**
	 * For example, setSyncMode(2) in an instant app leaves mSyncMode at 1 and slotState at -2,
	 * while modes 0 and 1 are always stored as given. slotState is assigned directly here, so the
	 * reset happens even when setSlotState would ignore the call.
	 */
	public void setSyncMode(int syncMode) {
		boolean isOn = true;
		if (AppConfiguration.getInstance().isUseFirebase()) {
			isOn = RemoteConfig.getInstance().getAbDownloadDefaultProgramOn();
		}
		// downloads are not allowed in instant apps or when switched off remotely
		if ((InstantAppHelper.isInstantApp() || !isOn) && (syncMode == 2)) {
			this.mSyncMode = 1;
			this.slotState = -2;
		} else {
			this.mSyncMode = syncMode;
		}
	}
		
	public void setTileAlternativeUrl(String tileAlternativeUrl) {
		this.tileAlternativeUrl = tileAlternativeUrl;
	}
	
	public void setTileAlternativeUrlMessage(String tileAlternativeUrlMsg) {
		this.tileAlternativeUrlMessage = tileAlternativeUrlMsg;
	}
	
	public void setTileAppPkg(String tileAppPkg) {
		this.tileAppPkg = tileAppPkg;
	}

	public void setTileUrl(String tileUrl) {
		this.tileUrl = tileUrl;
	}
	
	public void setTrackingUrl(String _trackinUrl) {
        this.trackingUrl = _trackinUrl;
    }

	public void setTrusted(boolean trusted) {
		this.trusted = trusted;
	}

	public void setUrlLivetv(String urlLivetv) {
		this.mUrlLivetv = urlLivetv;
	}
	
	public void setValidUntil(Date date) {
		this.validUntil = date;
	}
	
	/**
	 * Restores ClipComparator order, for example after clips were changed through the public
	 * field.
	 */
	public synchronized void sortClips() {
		Collections.sort(clips, new ClipComparator());
	}
	
	@Override
	public String toString() {
		// Returns the raw name field, which can be null, unlike getName.
		return name;
	}
}
