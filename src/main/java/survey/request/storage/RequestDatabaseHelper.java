/*
 * Opens the SQLite database that holds queued requests. On first open it creates the single
 * requests table: an autoincrement id, an integer kind code, a timestamp and the JSON body, all
 * non-null.
 */
package survey.request.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RequestDatabaseHelper extends SQLiteOpenHelper {

    public RequestDatabaseHelper(Context context) {
        // Schema version 1; raising it calls onUpgrade, which leaves the existing table as it is.
        super(context, "samplevendor_survey_lib.db", null, 1);
    }

    public static RequestDatabaseHelper create(Context context) {
        return new RequestDatabaseHelper(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE requests (_id integer primary key autoincrement, " + "kind integer not null, "
                + "timestamp integer not null, " + "postParams text not null);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // nothing to migrate
    }
}
