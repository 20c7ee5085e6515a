/*
 * Stores a search history in an SQLite table with id, name and timestamp columns, adding one row
 * per addHistory call and reading the rows back newest first as HistoryEntry objects. Every
 * statement builds its SQL from the public, mutable table and column name fields. If those fields
 * change after the table was created, the statements name a table or column the stored schema
 * lacks, and the methods fail. Each method catches its own exceptions and reports failure as an
 * empty list or false instead of throwing.
 */
package pr.adcda.bilbaora.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public final class HistoryDbHelper extends SQLiteOpenHelper {
    public String tableName = "history";
    public String idColumn = "id";
    public String nameColumn = "name";
    public String timestampColumn = "timestamp";

    public HistoryDbHelper(final Context context) {
        // Database "HistoryDB" at version 1. Raising this number makes the framework run
        // onUpgrade, which discards all stored history.
        super(context, "HistoryDB", null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + this.tableName + " ( " + this.idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + this.nameColumn + " TEXT ," + this.timestampColumn + " INTEGER " + " ) ");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // An upgrade drops the table and recreates it empty, so existing entries are lost, not
        // migrated.
        db.execSQL("DROP TABLE IF EXISTS " + this.tableName);
        onCreate(db);
    }

    public ArrayList<HistoryEntry> getHistory() {
        ArrayList<HistoryEntry> entries = new ArrayList<>();
        try {
            // Ordering by the AUTOINCREMENT id puts the newest entry first, because SQLite never
            // hands out a smaller id than one already used in that table.
            String sql = "SELECT * FROM " + this.tableName + " ORDER BY " + this.idColumn + " DESC";
            Cursor cursor = this.getWritableDatabase().rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    // Each column index is looked up by name, so this loop does not depend on the
                    // column order from SELECT *.
                    String name = cursor.getString(cursor.getColumnIndex(this.nameColumn));
                    int id = cursor.getInt(cursor.getColumnIndex(this.idColumn));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(this.timestampColumn));
                    entries.add(new HistoryEntry(id, timestamp, name));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entries;
    }

    public boolean deleteById(final int id) {
        try {
            // The int id is joined straight into the WHERE clause. The method returns true only
            // when at least one row was removed, so an id that was already deleted gives false.
            final int result = getWritableDatabase().delete(tableName, idColumn + "=" + id, null);
            return result > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean addHistory(final String name) {
        try {
            final SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(nameColumn, name);
            // The timestamp is wall-clock milliseconds since the epoch at the moment of insertion.
            values.put(timestampColumn, System.currentTimeMillis());
            // insert returns the new row id, or -1 on failure, so a result above zero counts as
            // success.
            boolean result = (db.insert(tableName, null, values) > 0);
            if (result) {
                Log.d("HistoryDbHandler", name + " created.");
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
