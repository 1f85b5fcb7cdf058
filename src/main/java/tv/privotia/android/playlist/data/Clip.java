/*
 * Holds one playlist clip's state and maps it to and from table C in SQLite through static
 * helpers. readClips rebuilds clips from rows, linking each to a Slot and Entry looked up in Cache
 * and purging rows it cannot link. Setters raise the changed flag only when a value really
 * changes. writeClips then inserts clips flagged isNew, updates the others that are changed, and
 * clears both flags. Several getters read title, length, type and download state from the Entry,
 * so clips built here without a cached Entry get a DummyEntry.
 */
package tv.privotia.android.playlist.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import tv.privotia.android.controller.DownloadController;

/**
 * Container of clip information
 * 
 */
public class Clip implements Serializable {
	
	/**
	 * Columns are positional. SELECT_SQL returns a to r as cursor indexes 0 to 17, so 0 is the
	 * clip id, 7 the slot id (h), 12 the title (m) and 13 selected (n). INSERT_SQL binds the same
	 * order, while UPDATE_SQL binds b to r as parameters 1 to 17 and the id a as 18. Inserting an
	 * id that is already stored breaks the key and raises SQLiteConstraintException.
	 */
	public static final String	CREATE_SQL		= "CREATE TABLE C (a TEXT PRIMARY KEY, b INTEGER, c SHORT, d INTEGER, e INTEGER, f INTEGER, g LONG, h TEXT, i INTEGER, j LONG, k LONG, l LONG, m TEXT, n SHORT, o INTEGER, p SHORT, q SHORT DEFAULT 0, r LONG DEFAULT 0, UNIQUE(a));";
	public static final String	SELECT_SQL		= "SELECT a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r FROM C";
	public static final String	INSERT_SQL		= "INSERT INTO C (a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
	public static final String	UPDATE_SQL		= "UPDATE C SET b=?,c=?,d=?,e=?,f=?,g=?,h=?,i=?,j=?,k=?,l=?,M=?,n=?,o=?,p=?,q=?,r=? WHERE a=?";
	public static final String	DELETE_SQL_BEGIN = "DELETE FROM C WHERE a in (";
	
	public String				clipId;
	public String				slotId;
	public Slot					slot;
	
	public int					state;
	/**
	 * Dirty flag: updateClips writes only clips that have it and are not new, then clears it.
	 */
	public boolean				changed			= false;
	
	/**
	 * Picks insert over update in writeClips, and is cleared after each writeClips call or when an
	 * insert finds the id already stored.
	 */
	public boolean				isNew;
	
	/**
	 * Default 1 is the value isNewClip tests for, so a fresh clip passes that half of its check.
	 */
	public int					seenState		= 1;
	public int					cryptState		= 0;
	public int					lastPos			= -1;
	public long					creationDate	= 0;
	public int					posInSlot		= 0;
	public long					mFirstViewDate  = 0;
	public long					deleteClipLifeDate = 0;
	public long					fileLength		= 0;
	public String				title			= "";
	public boolean				selected		= false;
	public boolean				deleted;
	public int					episode			= 0;
	public boolean				autodeletable	= false;
	public boolean				mIsLiked		= false;
	public long					mLastPlayDate	= 0;
	
	public Entry				entry;
	
	/**
	 * Creates a new clip
	 * 
	 * @param slot
	 * @param clipURL
	 * @param fileLength
	 * @param clipTitle
	 * @param episode
	 */
	public Clip(Slot slot, String clipURL, long fileLength,	String clipTitle, int episode) {
		// Reuses the two-argument constructor for slot, id and creation time, then marks the clip
		// new and changed so the next writeClips inserts it.
		this(slot, clipURL);
		this.title = clipTitle;
		this.fileLength = fileLength;
		this.isNew = true;
		this.selected = true;
		this.changed = true;
		this.episode = episode;
		// Runs last because it copies the title, fileLength and episode set just above.
		createDummyEntry(this);
	}
	
	/**
	 * Creates a clip without entry
	 * 
	 * @param slot
	 * @param clipURL
	 */
	public Clip(Slot slot, String clipURL) {
		this.slot = slot;
		this.creationDate = new Date().getTime();
		this.isNew = false;
		this.clipId = clipURL;
		this.slotId = slot.getId();
	}
	
	/**
	 * adds a new clip, which is loaded from DB
	 * 
	 * @param slot
	 * @param entry
	 */
	public Clip(Slot slot, Entry entry, boolean isNew) {
		this.entry = entry;
		this.slot = slot;
		this.isNew = isNew;
		// Only new clips get a fresh creation date and the changed flag; for loaded clips,
		// createClipFromCursor fills these from the row.
		if (isNew) {
			creationDate = new Date().getTime();
			changed = true;
		}
		// The id is the entry's local URL, which is also the key createClipFromCursor uses for
		// Cache.getEntryFromMap.
		this.clipId = entry.getLocalUrl();
		this.slotId = slot.getId();
	}
	
	/**
	 * Returns null and queues the row id in deleteIds when the slot is not cached, or when no
	 * entry is cached and the row is not selected. Example: slot cached, entry missing and n = 1
	 * gives a clip with a DummyEntry, while the same row with n = 0 is queued for deletion.
	 */
	public static Clip createClipFromCursor(Cursor cursor, ArrayList<String> deleteIds) {
		Clip clip = null;
		String clipId = cursor.getString(0);
		String slideId = cursor.getString(7);
		boolean selected = cursor.getShort(13) != 0;
		
		Slot slot = Cache.getSlotFromMap(slideId);
		Entry entry = Cache.getEntryFromMap(clipId);
		if (slot != null && (entry != null || selected)) {
			if (entry != null) {
				clip = new Clip(slot, entry, false);
			} else {
				clip = new Clip(slot,clipId);
			}
			clip.state = cursor.getInt(1);
			clip.deleted = cursor.getShort(2) == 1;
			clip.seenState = cursor.getInt(3);
			clip.cryptState = cursor.getInt(4);
			clip.lastPos = cursor.getInt(5);
			clip.creationDate = cursor.getLong(6);
			clip.posInSlot = cursor.getInt(8);
			clip.mFirstViewDate = cursor.getLong(9);
			clip.deleteClipLifeDate = cursor.getLong(10);
			clip.fileLength = cursor.getLong(11);
			clip.title = cursor.getString(12);
			clip.selected = selected;
			clip.episode = cursor.getInt(14);
			clip.autodeletable = cursor.getShort(15) != 0;
			clip.mIsLiked = cursor.getShort(16) != 0;
			clip.mLastPlayDate = cursor.getLong(17);
			
			// Comes after all fields are read so the dummy entry gets the stored title, length and
			// episode.
			if (entry == null) {
				createDummyEntry(clip);
			}
		} else {
			deleteIds.add(clipId);
		}
		return clip;
	}
	
	public static void createDummyEntry(Clip clip) {
		// Passes 4 as the status and a null hash; episode 0 is not copied.
		clip.entry = new DummyEntry(clip.clipId, 4, null);
		clip.entry.setTitle(clip.title);
		clip.entry.setFileLenght(clip.fileLength);
		clip.entry.setId(clip.clipId);
		if (clip.episode != 0) {
			clip.entry.setEpisode(String.valueOf(clip.episode));
		}
	}
	
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}
	
	public static void deleteClip(SQLiteDatabase db, String clipId) {
		// quotes are doubled so the id stays a single SQL string literal
		db.execSQL(DELETE_SQL_BEGIN +"'"+ String.valueOf(clipId).replace("'", "''")+"')");		
	}
	
	/**
	 * Builds one DELETE ... IN ('x','y') statement for all ids, doubling quotes as deleteClip
	 * does; an empty collection runs no statement.
	 */
	public static void deleteClips(SQLiteDatabase db, Collection<String> clips) {
		if (clips.size() != 0) {
			StringBuilder query = new StringBuilder(DELETE_SQL_BEGIN);
			boolean firstClip = true;
			for (String clip : clips) {
				if (!firstClip) {
					query.append(',');
				} else {
					firstClip = false;
				}
				query.append("'");
				query.append(String.valueOf(clip).replace("'", "''"));
				query.append("'");
			}
			query.append(')');
			db.execSQL(query.toString());
		}
	}
	
	/**
	 * Turns each row into a clip, then deletes in one statement the rows it could not link; the
	 * cursor is closed even if reading throws.
	 */
	public static List<Clip> readClips(SQLiteDatabase db) {
		List<Clip> result = new ArrayList<Clip>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(SELECT_SQL, null);
			if (cursor != null) {
				cursor.moveToFirst();
				ArrayList<String> deleteIds = new ArrayList<String>();
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					Clip newClip = createClipFromCursor(cursor, deleteIds);
					if (newClip != null) {
						result.add(newClip);
					}
				}
				if (!deleteIds.isEmpty()) {
					deleteClips(db, deleteIds);
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}
	
	/**
	 * setTransactionSuccessful is reached only if every update executes, so an exception lets
	 * endTransaction roll back all of them.
	 */
	public static void updateClips(SQLiteDatabase db,Collection<Clip> clips) {
		try {
			db.beginTransaction();
			SQLiteStatement insertStmt = db.compileStatement(UPDATE_SQL);
			for (Clip clip : clips) {
				// Skips clips still marked new and clips unchanged since the last write.
				if (!clip.isNew && clip.changed) {
					insertStmt.clearBindings();
					insertStmt.bindLong(1, clip.state);
					if (clip.deleted) {
						insertStmt.bindLong(2, 1);
					} else {
						insertStmt.bindLong(2, 0);
					}
					insertStmt.bindLong(3, clip.seenState);
					insertStmt.bindLong(4, clip.cryptState);
					insertStmt.bindLong(5, clip.lastPos);
					insertStmt.bindLong(6, clip.creationDate);
					insertStmt.bindString(7, clip.slotId);
					insertStmt.bindLong(8, clip.posInSlot);
					insertStmt.bindLong(9, clip.mFirstViewDate);
					insertStmt.bindLong(10, clip.deleteClipLifeDate);
					insertStmt.bindLong(11, clip.fileLength);
					insertStmt.bindString(12, clip.title);
					if (clip.selected) {
						insertStmt.bindLong(13, 1);
					} else {
						insertStmt.bindLong(13, 0);
					}
					insertStmt.bindLong(14, clip.episode);
					if (clip.autodeletable) {
						insertStmt.bindLong(15, 1);
					} else {
						insertStmt.bindLong(15, 0);
					}
					if (clip.mIsLiked) {
						insertStmt.bindLong(16, 1);
					} else {
						insertStmt.bindLong(16, 0);
					}
					insertStmt.bindLong(17,clip.mLastPlayDate);
					// The id fills the WHERE a=? parameter.
					insertStmt.bindString(18, clip.clipId);
					insertStmt.execute(); 
					clip.changed = false;
				}
			}
			insertStmt.close();
			db.setTransactionSuccessful();
		} finally {
			if (db.inTransaction()) {
				db.endTransaction(); 
			}
		}
	}
	
	/**
	 * Inserts run first, so a new clip whose id already has a row is set to isNew = false in
	 * writeNewClips and, still changed, is written by updateClips in this same call.
	 */
	public static void writeClips(SQLiteDatabase db, Collection<Clip> slideCollection) {
		writeNewClips(db, slideCollection);
		updateClips(db, slideCollection);
		for (Clip clip : slideCollection) {
			clip.isNew = false;
		}
	}
	
	public static void writeNewClips(SQLiteDatabase db,Collection<Clip> clips) {
		try {
			db.beginTransaction();
			SQLiteStatement insertStmt = db.compileStatement(INSERT_SQL);
			for (Clip clip : clips) {
				if (clip.isNew) {
					try {
						insertStmt.clearBindings();
						insertStmt.bindString(1, clip.clipId);
						insertStmt.bindLong(2, clip.state);
						if (clip.deleted) {
							insertStmt.bindLong(3, 1);
						} else {
							insertStmt.bindLong(3, 0);
						}
						insertStmt.bindLong(4, clip.seenState);
						insertStmt.bindLong(5, clip.cryptState);
						insertStmt.bindLong(6, clip.lastPos);
						insertStmt.bindLong(7, clip.creationDate);
						insertStmt.bindString(8, clip.slotId);
						insertStmt.bindLong(9, clip.posInSlot);
						insertStmt.bindLong(10, clip.mFirstViewDate);
						insertStmt.bindLong(11, clip.deleteClipLifeDate);
						insertStmt.bindLong(12, clip.fileLength);
						insertStmt.bindString(13, clip.title);
						if (clip.selected) {
							insertStmt.bindLong(14, 1);
						} else {
							insertStmt.bindLong(14, 0);
						}
						insertStmt.bindLong(15, clip.episode);
						if (clip.autodeletable) {
							insertStmt.bindLong(16, 1);
						} else {
							insertStmt.bindLong(16, 0);
						}
						if (clip.mIsLiked) {
							insertStmt.bindLong(17, 1);
						} else {
							insertStmt.bindLong(17, 0);
						}
						insertStmt.bindLong(18, clip.mLastPlayDate);
						insertStmt.execute(); 
						clip.changed = false;	
					} catch (SQLiteConstraintException e) { // clip already stored
						// A clash only marks this clip as not new; the loop and transaction go on,
						// and changed stays set for the update pass.
						clip.isNew = false;
					}
				}
			}
			insertStmt.close();
			db.setTransactionSuccessful();
		} finally {
			if (db.inTransaction()) {
				db.endTransaction(); 
			}
		}
	}
	
	public String getClipId() {
		return clipId;
	}
	
	public String getClipTitle() {
		// Reads the title from the entry, not the title field, so an entry is required.
		return entry.getTitle();
	}
	
	public long getCreationDate() {
		return creationDate;
	}
	
	public long getDeleteClipLifeDate() {
		return deleteClipLifeDate;
	}
	
	public Entry getEntry() {
		return entry;
	}
	
	/**
	 * Reads the length from the entry, not the fileLength field.
	 */
	public long getFileLenght() {
		return entry.getFileLenght();
	}
	
	public Long getFirstViewDate() {
		return mFirstViewDate;
	}
	
	public long getLastPlayDate() {
		return mLastPlayDate;
	}
	
	public int getLastPos() {
		return lastPos;
	}
	
	public int getPosInSlot() {
		return posInSlot;
	}
	
	public int getSeenState() {
		return seenState;
	}
	
	public Slot getSlot() {
		return slot;
	}
	
	public String getSlotId() {
		return slotId;
	}
	
	public String getSlotTitle() {
		return slot.getName();
	}
	
	public boolean isBookmark() {
		// Type 3 counts as a bookmark; toggleBookmark swaps between types 3 and 4.
		return entry.getType() == 3;
	}
	
	public boolean isChanged() {
		return changed;
	}
	
	public boolean isDeleted() {
		return deleted;
	}
	
	public boolean isNew() {
		return isNew;
	}
	
	/**
	 * Checks if it is a new clip by check if state is set to new and state of the entry is set to done
	 * 
	 * @return true when it is a new clip
	 */
	public boolean isNewClip() {
		return seenState == 1 && entry.getDownloadState() == 2;
	}
	
	public boolean isVisible() {
		return !entry.isInvisible();
	}
	
	/**
	 * overwrites and stores a new Entry of the clip
	 * 
	 * @param entry
	 */
	public void overwriteEntry(Entry entry) {
		// The clip takes the new entry's local URL as its id and is marked new with a fresh
		// creation date, so the next writeClips inserts a row under that id.
		this.entry = entry;
		this.clipId = entry.getLocalUrl();
		isNew = true;
		creationDate = new Date().getTime();
		changed = true;
	}
	
	public void setAutodeletable(boolean auto) {
		// Like the other setters, it flags changed only on a real change, so updateClips skips
		// untouched clips.
		if (autodeletable !=auto) {
			autodeletable = auto;
			changed = true;
		}
	}
	
	/**
	 * Sets the creation date only if none is set yet
	 */
	public void setCreationDate(long creationDate) {
		// Only a zero date is replaced, so a set creation date stays fixed.
		if (this.creationDate == 0) {
			changed = true;
			this.creationDate = creationDate;
		}
	}
	
	public void setDeleteClipLifeDate(long deleteLifeDate) {
		if (this.deleteClipLifeDate != deleteLifeDate) {
			this.deleteClipLifeDate = deleteLifeDate;
			changed = true;
		}
	}
	
	public void setDeleted(boolean deleted) {
		if (this.deleted != deleted) {
			changed = true;
			this.deleted = deleted;
		}
	}
	
	public void setFirstViewDate(long seenDate) {
		// Only the first positive date sticks: from 0, a seenDate of 5000 is stored, and a later
		// 6000 is ignored.
		if (mFirstViewDate != seenDate && mFirstViewDate <= 0) {
			mFirstViewDate = seenDate;
			changed = true;
		}
	}

	public void setLastPlayDate(long mLastPlayDate) {
		if (this.mLastPlayDate != mLastPlayDate) {
			this.mLastPlayDate = mLastPlayDate;
			changed = true;
		}
	}
	
	public void setLastPos(int lastPos) {
		if (this.lastPos != lastPos) {
			changed = true;
			this.lastPos = lastPos;
		}
	}
	
	public void setPosInSlot(int posInSlot) {
		if (this.posInSlot != posInSlot) {
			changed = true;
			this.posInSlot = posInSlot;
		}
	}
	
	public void setSeenState(int seenState) {
		if (this.seenState !=seenState) {
			changed = true;
			this.seenState = seenState;
		}
	}
	
	/**
	 * changes the bookmark state of the clip
	 */
	public void toggleBookmark() {
		// Marks the clip changed even when the type is neither 3 nor 4 and nothing is swapped.
		changed = true;
		if (entry.getType() == 3) {
			entry.setType(4,true);
		} else if (entry.getType() == 4) {
			entry.setType(3,false);
		}
		// DownloadController is told after the swap, on every call.
		DownloadController.getDownloadController().notifyClipBookmarked(this);
	}
	
}
