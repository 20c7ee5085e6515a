/*
 * Keeps a list of distinct suggestion strings in an SQLite table and returns them newest first.
 * addSuggestion first runs the private exists query and inserts only when no row with that exact
 * name is present, so a duplicate is skipped and the call returns false. Failures are caught and
 * turned into false or an empty list. The table layout lives in public, mutable fields that each
 * statement reads when it builds its SQL.
 */
package pr.adcda.bilbaora.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class SuggestionDbHelper extends SQLiteOpenHelper {

    public String tableName = "suggestions";
    public String idColumn = "id";
    public String nameColumn = "name";

    public SuggestionDbHelper(final Context context) {
        // Database "SuggDB" at version 4. Any version change runs onUpgrade, which empties the
        // table.
        super(context, "SuggDB", null, 4);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE " + tableName;
        sql += " ( ";
        sql += idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
        sql += nameColumn + " TEXT ";
        sql += " ) ";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Drop-and-recreate means every stored suggestion is lost on upgrade.
        String sql = "DROP TABLE IF EXISTS " + tableName;
        db.execSQL(sql);
        onCreate(db);
    }

    private boolean exists(final String name) {
        boolean exists = false;
        try {
            String sql = "SELECT " + idColumn;
            sql += " FROM " + tableName;
            // The name is bound as a ? argument, not concatenated. With SQLite's default BINARY
            // collation the match is exact and case-sensitive, so "Foo" and "foo" count as
            // different suggestions.
            sql += " WHERE " + nameColumn + " = ?";

            final SQLiteDatabase database = this.getWritableDatabase();
            final Cursor cursor = database.rawQuery(sql, new String[]{name});
            if (cursor != null) {
                // Any matching row counts. If the query throws, the method reports false, and
                // addSuggestion then goes ahead and inserts.
                exists = (cursor.getCount() > 0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exists;
    }

    public List<String> getSuggestions() {
        List<String> entries = new ArrayList<>();
        try {
            String sql;
            sql = "SELECT * FROM " + tableName;
            // Ordering by the autoincrement id lists the most recently added suggestion first.
            sql += " ORDER BY " + idColumn + " DESC";
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex(nameColumn));
                    entries.add(name);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entries;
    }

    public boolean addSuggestion(final String name) {
        try {
            boolean success = false;
            // For example, adding "abc" twice: the first call inserts a row and returns true, the
            // second finds that row and returns false without inserting.
            if (!this.exists(name)) {
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(nameColumn, name);
                // insert returns -1 on failure, so only a real row id counts as success.
                success = db.insert(tableName, null, values) > 0;
                if (success) {
                    Log.d("DatabaseHandler.java", name + " created.");
                }
            }
            return success;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
