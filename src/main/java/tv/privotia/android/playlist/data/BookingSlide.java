/*
 * Holds one booking slide's display text, icon and action settings, and persists them in the
 * SQLite table BS, whose columns a to j store single fields. readSlides turns every row back into
 * an object through createSlideFromCursor. writeSlides first inserts entries that Cache does not
 * yet hold, then rewrites entries that Cache knows and that carry the changed flag. Each of the
 * two steps runs in its own transaction on the given database.
 */
package tv.privotia.android.playlist.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class BookingSlide implements Slide {
	/**
	 * Action codes are stored in column g and are returned by getAction.
	 */
	public static final int ACTION_BOOK = 0;
	public static final int ACTION_PLAY = 1;
	public static final int ACTION_NOTHING = 2;
	public static final int ACTION_START_DOWNLOAD = 3;
	public static final int ACTION_STOP_DOWNLOAD = 4;
	public static final int ACTION_OPEN_SETTINGS = 5;

	
	/**
	 * Column order is a id, b title, c text, d iconPath, e duration, f slotId, g action, h
	 * commitTimeout, i commitText, j actionString. createSlideFromCursor reads these by position,
	 * so they must stay in this order.
	 */
	public static final String CREATE_SQL = 
			"CREATE TABLE BS (" +
			"a TEXT PRIMARY KEY, " +
			"b TEXT, " +
			"c TEXT, " +
			"d TEXT, " +
			"e INTEGER, " +
			"f TEXT, " +
			"g INTEGER," +
			"h LONG, " +
			"i TEXT, " +
			"j TEXT, " +			
			"UNIQUE(a));";	
	public static final String INSERT_SQL = "INSERT INTO BS " + "(a,b,c,d,e,f,g,h,i,j) " + "VALUES (?,?,?,?,?,?,?,?,?,?);";
	/**
	 * The nine SET placeholders come first and the WHERE key is placeholder 10, which is why
	 * updateSlots binds index 10 to the key.
	 */
	public static final String UPDATE_SQL = "UPDATE BS SET " + "b=?,c=?,d=?,e=?,f=?,g=?,h=?,i=?,j=? " + "WHERE a=?";
	public static final String DELETE_SQL_BEGIN = "DELETE FROM BS WHERE a in (";
	public static final String SELECT_SQL = "SELECT a,b,c,d,e,f,g,h,i,j FROM BS";

	public String id;
	public String title = "";
	public String text = "";
	public String iconPath = null;
	public String slotId;
	/**
	 * Duration in seconds, as returned by getShowTimeSec.
	 */
	public int duration = 5;
	public long commitTimeout = 5000;
	public String actionString = "Jetzt einschalten";
	public String commitText = "";
	public int action = ACTION_BOOK;
	public TemplateName template = TemplateName.BookingShow;
	/**
	 * updateSlots writes an entry only while this is true and resets it after the transaction
	 * commits.
	 */
	public boolean changed;
	/**
	 * A soft reference lets the bitmap be reclaimed under memory pressure, after which getIcon
	 * returns null.
	 */
	public SoftReference<Bitmap> icon;	
	
	public BookingSlide(){
		super();
	}

	/**
	 * Leaves id null and changed false, so the id must be set before persisting, because the Cache
	 * lookups use getId.
	 */
	public BookingSlide(TemplateName template, int action, String title, String text, String iconPath, String slotId, int duration, long commitTimeout, String actionString, String commitText) {
		super();
		this.title = title;
		this.text = text;
		this.iconPath = iconPath;
		this.duration = duration;
		this.template = template;
		this.slotId = slotId;
		this.commitTimeout = commitTimeout;
		this.action = action;
		this.actionString = actionString;
		this.commitText = commitText;
	}

	public String getActionString() {
		return actionString;
	}

	public String getCommitText() {
		// Falls back to a text built from the title, e.g. title "News" with an empty commitText
		// gives "News wurde eingeschaltet.".
		return (commitText != null && commitText.length() != 0) ? commitText : title + " wurde eingeschaltet.";
	}

	@Override
	public int getAction() {
		return action;
	}

	@Override
	public long getCommitTimeout() {
		return commitTimeout;
	}

	public Bitmap getIcon() {
		return icon != null ? icon.get() : null;
	}

	@Override
	public String getIconPath() {
		return iconPath;
	}

	public String getId() {
		return id;
	}

	@Override
	public int getShowTimeSec() {
		return duration;
	}

	public String getSlotId() {
		return slotId;
	}

	@Override
	public TemplateName getTemplate() {
		return template;
	}

	public String getText() {
		return text;
	}

	public String getTitle() {
		return title;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public void setIcon(Bitmap bitmap) {
		icon = new SoftReference<Bitmap>(bitmap);
	}

	public void setIconPath(String path) {
		this.iconPath = path;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setSlotId(String slotId) {
		this.slotId = slotId;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}
	
	/**
	 * An empty collection issues no statement. For three ids the built SQL ends in "(?,?,?)" and
	 * the ids are bound in iteration order.
	 */
	public static void deleteBookingSlides(SQLiteDatabase db, Collection<String> slideIds) {
		if (slideIds.size() != 0) {
			StringBuffer b = new StringBuffer(DELETE_SQL_BEGIN);
			boolean first = true;
			for (String slideId : slideIds) {
				if (first) {
					first = false;
				} else {
					b.append(',');
				}
				b.append("?");
			}
			b.append(')');
			db.execSQL(b.toString(), slideIds.toArray());
		}
	}
	
	/**
	 * Reads by column position in SELECT_SQL order, so column a becomes the id.
	 */
	public static BookingSlide createSlideFromCursor(Cursor c) {
		BookingSlide bs = new BookingSlide();
		bs.setId(c.getString(0));
		bs.setTitle(c.getString(1));
		bs.setText(c.getString(2));
		bs.setIconPath(c.getString(3));
		bs.duration = c.getInt(4);
		bs.setSlotId(c.getString(5));
		bs.action = c.getInt(6);
		bs.commitTimeout = c.getLong(7);
		bs.commitText = c.getString(8);
		bs.actionString = c.getString(9);
		return bs;
	}
	
	public static long lastTime = 0;
	public static void startLogTime() {
		lastTime = new Date().getTime();
	}
	public static void logTime(String what) {
		long now = new Date().getTime();
		if(lastTime == 0) {
			lastTime = now;
		}
		lastTime = now;
	}

	
	/**
	 * Steps through every row by position and closes the cursor in finally even when reading
	 * fails.
	 */
	public static ArrayList<BookingSlide> readSlides(SQLiteDatabase db) {
		ArrayList<BookingSlide> slideList = new ArrayList<BookingSlide>();
		Cursor c = null;
		try {
			c = db.rawQuery(SELECT_SQL, null);
			if(c != null) {
				c.moveToFirst();
			}
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				BookingSlide bs = createSlideFromCursor(c);
				if (bs != null) {
					slideList.add(bs);
				}
			}
		}finally {
			if (c != null) {
				c.close();
			}
		}
		return slideList;
	}

	/**
	 * Entries the Cache already holds are skipped. Android's bindString rejects null, so every
	 * bound string field must be non-null. Only iconPath, which defaults to null, is bound with bindNull when unset.
	 */
	public static void writeNewSlides(SQLiteDatabase writeableDbWithTransaction, Collection<BookingSlide> nowEntries) {
		SQLiteStatement insert = null;
		try {
			writeableDbWithTransaction.beginTransaction();
			insert = writeableDbWithTransaction.compileStatement(INSERT_SQL);
			for (BookingSlide entry : nowEntries) {
				Slide s = Cache.getSlide(entry.getId());
				if(s != null) {
					continue;
				}
				
				// Clearing stops values bound for the previous entry from carrying over into this
				// row.
				insert.clearBindings();
				// Column a receives the slot id, which createSlideFromCursor later reads back as
				// the id.
				insert.bindString(1, entry.getSlotId());
				insert.bindString(2, entry.title);
				insert.bindString(3, entry.text);
				if (entry.iconPath != null) {
					insert.bindString(4, entry.iconPath);
				} else {
					insert.bindNull(4);
				}
				insert.bindLong(5, entry.duration);
				insert.bindString(6, entry.slotId);
				insert.bindLong(7, entry.action);
				insert.bindLong(8, entry.commitTimeout);
				insert.bindString(9, entry.commitText);
				insert.bindString(10, entry.actionString);
				insert.execute();
			}
			// Only reached when every insert succeeded. Otherwise endTransaction below ends the
			// transaction without this mark, and the rows are not kept.
			writeableDbWithTransaction.setTransactionSuccessful();
		} catch (SQLiteConstraintException e) {
			// a constraint violation aborts the whole batch; the transaction is rolled back below
		} finally {
			if (insert != null) {
				insert.close();
			}
			// Ends the transaction only if one is open, so a failure inside beginTransaction does
			// not lead to a second error here.
			if (writeableDbWithTransaction.inTransaction()) {
				writeableDbWithTransaction.endTransaction();
			}
		}
		
	}

	/**
	 * Writes only entries the Cache knows and that are flagged as changed. The flag is cleared
	 * for the written entries once the transaction has committed.
	 */
	public static void updateSlots(SQLiteDatabase writeableDbWithTransaction, ArrayList<BookingSlide> changedEntries) {
		SQLiteStatement update = null;
		// Written entries are collected first so that their flags are cleared only after a commit.
		// If execute throws, the flags stay true and the entries are written again on a later
		// call.
		ArrayList<BookingSlide> writtenEntries = new ArrayList<BookingSlide>();
		try {
			writeableDbWithTransaction.beginTransaction();
			update = writeableDbWithTransaction.compileStatement(UPDATE_SQL);
			for (int i = 0; i < changedEntries.size(); i++) {
				BookingSlide changedEntry = changedEntries.get(i);
				if(Cache.getSlide(changedEntry.getId()) == null) {
					continue; // Changed entry is unknown
				}
								
				if(changedEntry.changed){
					update.clearBindings();
					// Index 10 is the WHERE key in UPDATE_SQL. The other indexes follow the SET
					// order b to j.
					update.bindString(10, changedEntry.getSlotId());
					update.bindString(1, changedEntry.title);
					update.bindString(2, changedEntry.text);
					if (changedEntry.iconPath != null) {
						update.bindString(3, changedEntry.iconPath);
					} else {
						update.bindNull(3);
					}
					update.bindLong(4, changedEntry.duration);
					update.bindString(5, changedEntry.slotId);
					update.bindLong(6, changedEntry.action);
					update.bindLong(7, changedEntry.commitTimeout);
					update.bindString(8, changedEntry.commitText);
					update.bindString(9, changedEntry.actionString);
					update.execute();
					writtenEntries.add(changedEntry);
				}
			}
			writeableDbWithTransaction.setTransactionSuccessful();
		} finally {
			if (update != null) {
				update.close();
			}
			if (writeableDbWithTransaction.inTransaction()) {
				writeableDbWithTransaction.endTransaction();
			}
		}
		// Runs after finally, so an exception from the transaction skips it and every changed flag
		// stays set.
		for (BookingSlide writtenEntry : writtenEntries) {
			writtenEntry.changed = false;
		}
	}

	/**
	 * Inserts run before updates on the same list. An entry that Cache did not hold is inserted
	 * and then skipped by updateSlots, unless Cache learns of it in between.
	 */
	public static void writeSlides(SQLiteDatabase writeableDbWithTransaction, ArrayList<BookingSlide> bookingSlideList) {
		startLogTime();
		writeNewSlides(writeableDbWithTransaction, bookingSlideList);
		logTime("BOOKINGSLIDE-writeNewEntries");
		updateSlots(writeableDbWithTransaction, bookingSlideList);
		logTime("BOOKINGSLIDE-updateEntries");
	}
}
