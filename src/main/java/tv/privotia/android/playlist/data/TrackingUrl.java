/*
 * Stores lists of URLs in the SQLite table U, grouped under a key in column b. Each row holds one
 * URL in column c and an integer type in column d. write replaces every row of a key with a map
 * from type to URL list, read rebuilds that map for a key, and the delete methods drop one key,
 * several keys or everything. createTable must run first.
 */
package tv.privotia.android.playlist.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrackingUrl {

    public static final String DELETE_SQL = "DELETE FROM U WHERE b = ?";
    public static final String INSERT_SQL = "INSERT INTO U (b,c,d) VALUES (?,?,?);";
    public static final String SELECT_SQL = "SELECT a,b,c,d FROM U WHERE b=? ORDER BY d ASC;";
    public static final String CREATE_SQL = "CREATE TABLE U (a INTEGER PRIMARY KEY AUTOINCREMENT, b TEXT, c TEXT, d INT, UNIQUE(a));";
    public static final String DELETE_SQL_START = "DELETE FROM U WHERE b in (";
    public static final String DELETE_ALL_SQL = "DELETE FROM U;";


    /**
     * Removes all rows stored under this one key, in its own transaction.
     */
    public static void delete(SQLiteDatabase db, String url) {
        db.beginTransaction();
        try {
            SQLiteStatement delete = db.compileStatement(DELETE_SQL);
            delete.clearBindings();
            delete.bindString(1, url);
            delete.execute();
            delete.close();
            db.setTransactionSuccessful();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Example: three keys build "DELETE FROM U WHERE b in (?,?,?)", with one placeholder per key.
     */
    public static void delete(SQLiteDatabase db, Collection<String> urls) {
        db.beginTransaction();
        try {
            StringBuilder sb = new StringBuilder(1024);
            sb.append(DELETE_SQL_START);
            boolean first = true;
            for (String url : urls) {
                if (!first) {
                    sb.append(',');
                } else {
                    first = false;
                }
                sb.append('?');
            }
            sb.append(')');
            // toArray yields the keys in the same iteration order used to add the placeholders, so
            // each ? binds to its key.
            db.execSQL(sb.toString(), urls.toArray());
            db.setTransactionSuccessful();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    public static void deleteAll(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            SQLiteStatement delete = db.compileStatement(DELETE_ALL_SQL);
            delete.execute();
            delete.close();
            db.setTransactionSuccessful();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns an empty map when the key has no rows; for example, rows of types 1, 2 and 1 give
     * type 1 two URLs and type 2 one.
     */
    public static Map<Integer, List<String>> read(SQLiteDatabase db, String url) {
        Map<Integer, List<String>> map = new HashMap<Integer, List<String>>();
        Cursor cursor = null;
        try {
            String[] args;
            args = new String[1];
            args[0] = url;
            cursor = db.rawQuery(SELECT_SQL, args);
            if (cursor != null) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); ++i) {
                    cursor.moveToPosition(i);
                    int type = cursor.getInt(3);
                    List<String> list = map.get(type);
                    if (list == null) {
                        list = new ArrayList<String>();
                        map.put(type, list);
                    }
                    // Column 2 is the URL, and column 3, read above, is the type that picks the
                    // list.
                    list.add(cursor.getString(2));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }

    /**
     * An empty map returns before the delete, so the key's existing rows stay in place.
     */
    public static void write(SQLiteDatabase db, String key, Map<Integer, List<String>> map) {
        if (map.size() == 0) {
            return;
        }
        // delete old list
        delete(db, key);
        // write new stuff into db
        try {
            // The old rows were deleted and committed in a separate transaction, so if an insert
            // here fails, the key is left with no rows.
            db.beginTransaction();
            SQLiteStatement insertUrl = db.compileStatement(INSERT_SQL);
            Set<Integer> ts = map.keySet();
            for (int type : ts) {
                List<String> list = map.get(type);
                for (String url : list) {
                    insertUrl.clearBindings();
                    insertUrl.bindString(1, key);
                    insertUrl.bindString(2, url);
                    insertUrl.bindLong(3, type);
                    insertUrl.execute();
                }
            }
            insertUrl.close();
            db.setTransactionSuccessful();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }
}
