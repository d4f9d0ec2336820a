/*
 * Activates the newest row of the __cc table. If that row is not yet active, it becomes the only
 * active one, inside a transaction held under the DBAdapter lock. Afterwards the runnable tells
 * YFRemoteConfig whether anything changed.
 */
package com.zenratra.sdk.cconfig.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenratra.sdk.cconfig.YFRemoteConfig;
import com.zenratra.sdk.cconfig.db.DBAdapter;

/**
 * Makes the newest stored config the active one and tells YFRemoteConfig whether it was newly
 * activated.
 */
public class RunnableActivityData implements Runnable {

    private final Context context;

    public RunnableActivityData(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        boolean activated = false;
        DBAdapter dbAdapter = DBAdapter.getInstance(context);
        // Uses the same lock as DBAdapter's synchronized methods, so no read or prune can run
        // between the check and the updates.
        synchronized (dbAdapter) {
            SQLiteDatabase db = dbAdapter.getWritableDatabase();
            String newest = null;
            try (Cursor cursor = db.rawQuery("SELECT rowid, __a FROM __cc ORDER BY rowid DESC LIMIT 1", null)) {
                // Nothing happens on an empty table or when the newest row is already active, and
                // activated then stays false.
                if (cursor.moveToFirst() && !"1".equals(cursor.getString(1))) {
                    newest = cursor.getString(0);
                }
            }
            if (newest != null) {
                db.beginTransaction();
                try {
                    ContentValues values = new ContentValues();
                    values.put("__a", "0");
                    // Clearing the other rows first and then marking the newest leaves exactly one
                    // active row. Example: with row 2 active and row 3 inactive, the result is row
                    // 3 active and row 2 inactive.
                    db.update("__cc", values, "rowid <> ?", new String[]{newest});
                    values.put("__a", "1");
                    db.update("__cc", values, "rowid = ?", new String[]{newest});
                    // If either update throws, endTransaction rolls both back, the exception
                    // leaves run and no report is sent.
                    db.setTransactionSuccessful();
                    activated = true;
                } finally {
                    db.endTransaction();
                }
            }
        }
        // Sent after the lock is released, so the receiver can use the database without waiting on
        // this runnable.
        YFRemoteConfig.getInstance().handlerMessageThree(3, activated);
    }
}
