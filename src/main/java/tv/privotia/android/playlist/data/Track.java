/*
 * Keeps a queue of text lines in the SQLite table T, where column a is an autoincrement id and
 * column b is the text. writeTracks appends a list in one transaction. readTracks returns every
 * line in id order and the last id it read. deleteTracks removes rows up to a given id, so a
 * caller can read, handle and then delete exactly what it read while rows added later survive.
 * createTable must run before the other methods.
 */
package tv.privotia.android.playlist.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;
import java.util.List;

public class Track {

    public static final String INSERT_SQL = "INSERT INTO T (b) VALUES (?);";
    public static final String DELETE_SQL = "DELETE FROM T WHERE a <= ?";
    public static final String SELECT_SQL = "SELECT a,b FROM T ORDER BY a ASC";
    public static final String CREATE_SQL = "CREATE TABLE T (a INTEGER PRIMARY KEY AUTOINCREMENT, b STRING, UNIQUE(a));";
    /**
     * Shared timestamp written by startLogTime and logTime; no shown method reads it for anything
     * else.
     */
    public static long lastTime = 0;

    @SuppressWarnings("unused")
    public boolean isNew() {
        return false;
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    /**
     * Removes every row whose id is at or below nextId, inside its own transaction.
     */
    public static void deleteTracks(SQLiteDatabase db, long nextId) {
        db.beginTransaction();
        try {
            SQLiteStatement delete = db.compileStatement(DELETE_SQL);
            delete.clearBindings();
            delete.bindLong(1, nextId);
            delete.execute();
            delete.close();
            db.setTransactionSuccessful();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }

    }

    public static void deleteAllTracks(SQLiteDatabase db) {
        db.beginTransaction();
        db.delete("T", null, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @SuppressWarnings("unused")
    public static void logTime(String text) {
        long m = new Date().getTime();
        if (lastTime == 0)
            lastTime = m;
        lastTime = m;
    }

    public static void startLogTime() {
        lastTime = new Date().getTime();
    }


    /**
     * Example: rows (3,"x") and (4,"y") append "x\ny\n" to buf and return 4; an empty table
     * returns 0.
     */
    public static long readTracks(SQLiteDatabase db, StringBuffer buf) {
        long nextId = 0;
        int i = 0; // force to initialization for safety to safe actual iterator position
        try {
            Cursor cursor = null;
            try {
                String[] args;
                args = null;
                cursor = db.rawQuery(SELECT_SQL, args);
                if (cursor != null) {
                    cursor.moveToFirst();
                }
                for (; i < cursor.getCount(); ++i) {
                    cursor.moveToPosition(i);
                    nextId = cursor.getLong(0);
                    String text = cursor.getString(1);
                    buf.append(text);
                    buf.append('\n');
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError, rows up to the last id reached are deleted so the next read is
            // smaller, and 0 is returned; buf may still hold part of the text.
            deleteTracks(db, nextId);
            nextId = 0;
        }
        return nextId;
    }

    public static void writeTracks(SQLiteDatabase db, List<String> newTracks) {
        startLogTime();
        writeNewTracks(db, newTracks);
        logTime("Track-writeNewTracks");
    }

    /**
     * All inserts share one transaction, so if one fails none of the list is kept.
     */
    public static void writeNewTracks(SQLiteDatabase db, List<String> ott) {
        try {
            db.beginTransaction();
            SQLiteStatement insert = db.compileStatement(INSERT_SQL);
            for (String url : ott) {
                insert.clearBindings();
                insert.bindString(1, url);
                insert.execute();
            }
            insert.close();
            db.setTransactionSuccessful();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

}
