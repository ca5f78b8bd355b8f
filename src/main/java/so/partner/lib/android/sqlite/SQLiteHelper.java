package so.partner.lib.android.sqlite;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Table and row operations. The clauses are taken as the callers build them.
 */
public class SQLiteHelper {

    private SQLiteHelper() {
    }

    /**
     * The table name and column text are pasted into the statement as given. IF NOT EXISTS makes a
     * repeat call do nothing when the table exists.
     */
    public static void createTable(SQLiteDatabase db, String table, String columns) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")");
    }

    /**
     * Throws when the row cannot be inserted.
     */
    public static void insertRow(SQLiteDatabase db, String table, ContentValues contentValues) {
        db.insertOrThrow(table, null, contentValues);
    }

    public static void updateRow(SQLiteDatabase db, String table, String setClause, String whereClause) {
        // Both clauses go into the SQL text unchanged.
        db.execSQL("UPDATE " + table + " SET " + setClause + " WHERE " + whereClause);
    }

    public static void deleteRow(SQLiteDatabase db, String table, String whereClause) {
        // A null where clause deletes every row of the table.
        db.delete(table, whereClause, null);
    }
}
