/*
 * Persists CachedRequest objects as rows of the requests table through RequestDatabaseHelper. Each
 * public method opens the database, runs one query, insert or delete, and closes it again, so no
 * connection is held between calls. insert writes the kind enum as code 0, 1 or 2, and readRequest
 * turns it back, so the two switches must stay in step. getAll gives no ORDER BY, so rows come
 * back in whatever order SQLite yields.
 */
package survey.request.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import survey.request.CachedRequest;

public class SqliteRequestStore implements RequestStore {

    public final RequestDatabaseHelper databaseHelper;

    public SqliteRequestStore(RequestDatabaseHelper helper) {
        this.databaseHelper = helper;
    }

    @Override
    public List<CachedRequest> getAll() {
        final List<CachedRequest> requests = new ArrayList<CachedRequest>();
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final Cursor cursor = db.query("requests", new String[]{"_id", "kind", "postParams", "timestamp"}, null,
                null, null, null, null);
        // On an empty result the cursor already counts as after the last row, so the loop runs
        // zero times and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final CachedRequest surveyRequest = readRequest(cursor);
            requests.add(surveyRequest);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return requests;
    }

    @Override
    public long insert(CachedRequest request) {
        final ContentValues values = new ContentValues();
        int i = 0;
        // A null kind makes this switch throw NullPointerException, so every request needs a kind
        // set before insert.
        switch (request.getKind()) {
            case MEASUREPOINT:
                i = 0;
                break;
            case OPTOUT:
                i = 1;
                break;
            case OPTIN:
                i = 2;
                break;
        }

        // 0 means no time was ever set, for example when a put in CachedRequest.fromSurveyEvent
        // failed before setTimestamp ran. Such rows get the insertion time.
        long storageTime = request.getTimestamp() == 0 ? System.currentTimeMillis() : request.getTimestamp();
        values.put("timestamp", storageTime);
        values.put("kind", i);
        values.put("postParams", request.getPostParams());
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.insert("requests", null, values);
        db.close();
        return 0;
    }

    @Override
    public void delete(long id) {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.delete("requests", "_id = " + id, null);
        db.close();
    }

    /**
     * Column indexes follow the projection in getAll (_id, kind, postParams, timestamp), not the
     * table's creation order, so index 2 is postParams and index 3 is timestamp.
     */
    public final CachedRequest readRequest(Cursor cursor) {
        final CachedRequest surveyRequest = new CachedRequest();
        surveyRequest.setId(cursor.getLong(0));
        final CachedRequest.RequestKind kind;
        switch (cursor.getInt(1)) {
            case 0:
                kind = CachedRequest.RequestKind.MEASUREPOINT;
                break;
            case 1:
                kind = CachedRequest.RequestKind.OPTOUT;
                break;
            case 2:
                kind = CachedRequest.RequestKind.OPTIN;
                break;
            // Unknown codes give a null kind, and insert would throw if such a request were stored
            // again.
            default:
                kind = null;
                break;
        }
        surveyRequest.setTimestamp(cursor.getLong(3));
        surveyRequest.setKind(kind);
        surveyRequest.setPostParams(cursor.getString(2));
        return surveyRequest;
    }

}
