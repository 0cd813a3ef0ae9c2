/*
 * Opens the app database at version 5 and creates no tables itself. Tables appear when a row
 * type's checkStructure runs. On upgrade it drops both cache tables, so cached rows are lost and
 * the tables come back on the next check. checkedSet records which row types have already had
 * their table checked.
 */
package com.melnoro.taojie.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TDbOpenHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 5;

    /**
     * Keys are row class names whose table has been ensured; TSQLiteManager fills it, and the
     * concurrent map allows access from several threads.
     */
    Map<String, String> checkedSet = new ConcurrentHashMap<String, String>();


    public TDbOpenHelper(Context ctx, String mDbName) {
        super(ctx, mDbName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // tables are created on demand through IBaseTableData.checkStructure
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cached data is dropped instead of migrated; the old version number is ignored.
        String sql = "DROP TABLE IF EXISTS publish_caches";
        String sql2 = "DROP TABLE IF EXISTS app_caches";
        db.execSQL(sql);
        db.execSQL(sql2);
        onCreate(db);
    }
}
