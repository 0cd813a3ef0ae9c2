/*
 * Row types implement this so they can create their table, read a row from a cursor and insert
 * themselves.
 */
package com.melnoro.taojie.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public interface IBaseTableData {
    void checkStructure(SQLiteDatabase db);

    IBaseTableData readFrom(Cursor cursor);

    long insertTo(SQLiteDatabase db);
}
