/*
 * Stores product-part links in the SQLite table C: the part entry's local url as key, a state
 * value, the slot id, the product's local url and a creation time. In memory, isNew and changed
 * decide what gets written. writeProductParts inserts new parts first, then updates changed
 * existing ones, then marks all parts not new. Reading resolves slot and entries through Cache
 * maps and deletes rows that can no longer be resolved.
 */
package tv.privotia.android.playlist.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class ProductPart {

	public static final String CREATE_SQL = "CREATE TABLE C (a TEXT PRIMARY KEY, b INTEGER, c TEXT, d TEXT, e LONG, UNIQUE(a));";
	public static final String INSERT_SQL = "INSERT INTO C (a,b,c,d,e) VALUES (?,?,?,?,?);";
	public static final String UPDATE_SQL = "UPDATE C SET b=?,c=?,d=?,e=? WHERE a=?";
	public static final String DELETE_SQL_BEGIN = "DELETE FROM C WHERE a in (";
	public static final String SELECT_SQL = "SELECT a,b,c,d,e FROM C";
	
	/**
	 * Set by startLogTime and logTime and shared across all calls.
	 */
	public static long lastTime;

	public Entry entry;
	public Slot slot;
	/**
	 * isNew means the row has not been inserted yet; changed means the stored row is out of date.
	 */
	public boolean isNew;

	public String partId;

	public int state;
	public boolean changed = false;
	public String slotId;
	public String productId;

	public long creationDate;
	
	/**
	 * creationDate is stamped only for new parts; parts rebuilt from the table get it from the row
	 * afterwards.
	 */
	public ProductPart(Entry entry, Slot slot, Entry product, boolean isNew) {
		this.entry = entry;
		this.slot = slot;
		this.isNew = isNew;

		if (isNew) {
			Date date = new Date();
			creationDate = date.getTime();

		}
		this.partId = this.entry.getLocalUrl();
		slotId = slot.getId();
		productId = product.getLocalUrl();

	}

	public static void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}

	/**
	 * Inserting must run before updating. A part whose insert hits an existing key is switched to
	 * not new there, so the update pass can overwrite that row if it is marked changed.
	 */
	public static void writeProductParts(SQLiteDatabase db, Collection<ProductPart> c) {
		startLogTime();
		writeNewProductParts(db, c);
		logTime("CLIP-writeNewClips");
		updateProductParts(db, c);
		logTime("CLIP-updateClips");
		for (ProductPart part : c) {
			part.isNew = false;
		}
	}

	public static void startLogTime() {
		Date date = new Date();
		lastTime = date.getTime();
	}

	/**
	 * Only moves lastTime to the current time; the action text is not used and nothing is
	 * returned.
	 */
	public static void logTime(String action) {
		Date date = new Date();
		long current = date.getTime();
		if (lastTime == 0) {
			lastTime = current;
		}

		lastTime = current;

	}

	/**
	 * Inserts only parts marked isNew. A successful insert clears changed, since the row now holds
	 * the current values.
	 */
	public static void writeNewProductParts(SQLiteDatabase db, Collection<ProductPart> c) {

		try {
			db.beginTransaction();
			SQLiteStatement st = db.compileStatement(INSERT_SQL);

			for (ProductPart part : c) {
				if (part.isNew) {

					try {
						st.clearBindings();
						st.bindString(1, part.partId);
						st.bindLong(2, part.state);
						st.bindString(3, part.slotId);
						st.bindString(4, part.productId);
						st.bindLong(5, part.creationDate);

						st.execute();

						part.changed = false;
					} catch (SQLiteConstraintException e) {
						part.isNew = false;
					}
				}
			}
			st.close();
			db.setTransactionSuccessful();
		} finally {
			if(db.inTransaction()){
				db.endTransaction();
			}
		}

	}

	/**
	 * Skips new parts and unchanged ones, matches rows by partId, and clears changed after each
	 * write.
	 */
	public static void updateProductParts(SQLiteDatabase db, Collection<ProductPart> c) {

		try {
			db.beginTransaction();

			SQLiteStatement st = db.compileStatement(UPDATE_SQL);

			for (ProductPart part : c) {
				if (!part.isNew && part.changed) {

					st.clearBindings();
					st.bindLong(1, part.state);
					st.bindString(2, part.slotId);
					st.bindString(3, part.productId);
					st.bindLong(4, part.creationDate);

					st.bindString(5, part.partId);

					st.execute();

					part.changed = false;
				}
			}
			st.close();
			db.setTransactionSuccessful();
		} finally {
			if(db.inTransaction()){
				db.endTransaction();
			}

		}

	}

	/**
	 * Rows that cannot be resolved are collected during the scan and deleted in one statement
	 * before the cursor closes. Only resolved parts are returned.
	 */
	public static List<ProductPart> readProductParts(SQLiteDatabase db) {
		ArrayList<ProductPart> result = new ArrayList<ProductPart>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(SELECT_SQL, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			ArrayList<String> toDelete = new ArrayList<String>();
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				
				ProductPart part = createProductPartsFromCursor(cursor, toDelete);
				if(part != null){
					result.add(part);
				}
				
			}
			if (!toDelete.isEmpty()) {
				deleteProductParts(db, toDelete);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;

	}
	
	public static ProductPart createProductPartsFromCursor(Cursor cursor, ArrayList<String> toDelete){
		ProductPart part = null;
		
		String partId = cursor.getString(0);
		String slotId = cursor.getString(2);
		String productId = cursor.getString(3);

		Slot slot = Cache.getSlotFromMap(slotId);
		Entry articleEntry = Cache.getEntryFromMap(partId);
		Entry productEntry = Cache.getEntryFromMap(productId);

		// The slot, the article entry and the product entry must all be found. Otherwise the row's
		// id is queued for deletion and null is returned.
		if (slot != null && articleEntry != null && productEntry != null) {
			part = new ProductPart(articleEntry, slot, productEntry, false);
			
			part.state = cursor.getInt(1);
			part.creationDate = cursor.getLong(4);

		} else {
			toDelete.add(partId);
		}

		return part;
		
	}

	/**
	 * Builds one IN statement of quoted ids; for example, ids x and o'k give DELETE FROM C WHERE a
	 * in ('x','o''k'). An empty collection executes nothing.
	 */
	public static void deleteProductParts(SQLiteDatabase db, Collection<String> ids) {
		if (ids.size() != 0) {
			StringBuffer sb = new StringBuffer(DELETE_SQL_BEGIN);

			boolean first = true;
			for (String id : ids) {
				if (!first) {
					sb.append(',');
				} else {
					first = false;
				}
				sb.append("'");
				// quotes inside the id are doubled to keep the literal intact
				sb.append(String.valueOf(id).replace("'", "''"));
				sb.append("'");
			}
			sb.append(')');
			db.execSQL(sb.toString());
		}
	}
	
	/**
	 * Uses the same quoting as deleteProductParts, for a single id.
	 */
	public static void deleteProductPart(SQLiteDatabase db, String id) {

		StringBuffer sb = new StringBuffer(DELETE_SQL_BEGIN);

		sb.append("'");
		sb.append(String.valueOf(id).replace("'", "''"));
		sb.append("'");

		sb.append(')');

		db.execSQL(sb.toString());

	}

	public String getPartId() {
		return partId;
	}

	public String getSlotId() {
		return slotId;
	}

	public Entry getEntry() {
		return entry;
	}

	public Slot getSlot() {
		return slot;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public boolean isChanged() {
		return changed;
	}

	public boolean isNew() {
		return isNew;
	}

	/**
	 * Flags the part as changed only when the value differs, so updateProductParts rewrites the
	 * row only then.
	 */
	public void setCreationDate(long creationDate) {
		if (this.creationDate != creationDate) {
			changed = true;
			this.creationDate = creationDate;
		}
	}
	

}
