/*
 * Owns the SQLite file that holds fetched configs in one table, through a single process-wide
 * instance tied to the application context. Callers read the newest active row with
 * getTableKeyInSqlite and prune old rows with deleteConfig. RunnableActivityData changes the
 * active row while holding this same object's lock, so the three never interleave.
 */
package com.zenratra.sdk.cconfig.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenratra.sdk.cconfig.entry.SqlitTableKey;

/**
 * The stored configs: table __cc, one row per accepted reply (__ts update time, __c data, __a
 * "1" for the active row).
 */
public class DBAdapter extends SQLiteOpenHelper {

    private static final String DB_NAME = "cconfig.db";
    private static final int DB_VERSION = 1;
    /**
     * Built once with the application context, so a passed-in Activity is not kept alive.
     */
    private static DBAdapter instance;

    /**
     * Set by getWritableDatabase.
     */
    public SQLiteDatabase database;

    private DBAdapter(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DBAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new DBAdapter(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes a repeated create harmless. Rows are ordered by the implicit rowid,
        // not by __ts.
        db.execSQL("CREATE TABLE IF NOT EXISTS __cc (__ts TEXT, __c TEXT, __a TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // Kept in the public field so other code can reach the last opened handle; the field is
        // null until this has run once.
        database = super.getWritableDatabase();
        return database;
    }

    /**
     * The newest active row; a key with null fields where there is none.
     */
    public synchronized SqlitTableKey getTableKeyInSqlite() {
        SqlitTableKey key = new SqlitTableKey();
        // Picks the active row with the highest rowid, which is the newest one inserted;
        // try-with-resources closes the cursor.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT __ts, __c, __a FROM __cc WHERE __a = ? ORDER BY rowid DESC LIMIT 1", new String[]{"1"})) {
            if (cursor.moveToFirst()) {
                key.__ts = cursor.getString(0);
                key.__c = cursor.getString(1);
                key.__a = cursor.getString(2);
            }
        }
        return key;
    }

    /**
     * Keeps the newest row and the newest active row, and deletes the rest.
     */
    public synchronized void deleteConfig() {
        // Example: with rows 1 active, 2 inactive and 3 inactive, rows 1 and 3 are kept and 2 is
        // deleted; if row 3 is the active one, only 3 stays. The active row so survives even when
        // a newer fetch is not yet activated.
        getWritableDatabase().execSQL("DELETE FROM __cc"
                + " WHERE rowid NOT IN (SELECT rowid FROM __cc ORDER BY rowid DESC LIMIT 1)"
                + " AND rowid NOT IN (SELECT rowid FROM __cc WHERE __a = ? ORDER BY rowid DESC LIMIT 1)",
                new Object[]{"1"});
    }
}
