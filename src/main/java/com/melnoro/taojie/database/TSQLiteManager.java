/*
 * Gives database access through one lazily built TDbOpenHelper that is stored statically and made
 * from the context given to setContext. query makes sure the row type's table exists once per
 * helper, runs the query and turns each cursor row into an object through the prototype's
 * readFrom. queryPublishCache and queryAppCache wrap it for the two cache tables, newest rows
 * first.
 */
package com.melnoro.taojie.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

public class TSQLiteManager {
    /**
     * Must be set before the first getmTDbOpenHelper call, because the helper is built once with
     * whatever context is stored at that moment.
     */
    private static Context          mContext     = null;
    private static TDbOpenHelper    mTDbOpenHelper;
    private static final String DATABASE_NAME = "Taojie_database";

    public static void setContext(Context context) {
        mContext = context;
    }

    public static TDbOpenHelper getmTDbOpenHelper() {
        if (mTDbOpenHelper == null) {
            mTDbOpenHelper = new TDbOpenHelper(mContext, DATABASE_NAME);
        }
        return mTDbOpenHelper;
    }

    public  SQLiteDatabase getWritableDatabase() {
        return getmTDbOpenHelper().getWritableDatabase();
    }

    public static boolean checkStructure(TDbOpenHelper helper, IBaseTableData data) {
        SQLiteDatabase db = getWritableDatabase(helper);
        if (db == null)
            return false;
        String clsName = data.getClass().getCanonicalName();
        // The table statement runs once per row class per helper; later calls only open the
        // database.
        if (!helper.checkedSet.containsKey(clsName)) {
            data.checkStructure(db);
            helper.checkedSet.put(clsName.toString(), clsName);
        }
        return true;
    }

    /**
     * Any exception becomes null, which makes checkStructure return false and query return an
     * empty list.
     */
    private static SQLiteDatabase getWritableDatabase(TDbOpenHelper helper) {
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
        }
        catch (SQLiteException e) {
            return null;
        }
        catch (Exception e) {
            return null;
        }
        return db;
    }

    public static List<IBaseTableData> query(TDbOpenHelper helper, IBaseTableData oriTableData,
            String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        List<IBaseTableData> result = new ArrayList<IBaseTableData>();
        if (helper != null) {
            if (checkStructure(helper, oriTableData)) {
                SQLiteDatabase db = getWritableDatabase(helper);

                Cursor cur =
                        db.query(table, columns, selection, selectionArgs, groupBy, having,
                                orderBy, limit);
                // The count check is needed because the do-while reads a row before it tests
                // moveToNext.
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    do {
                        // readFrom returns a new object per row, so oriTableData itself is never
                        // added to the result.
                        IBaseTableData tableData = oriTableData.readFrom(cur);
                        result.add(tableData);
                    } while (cur.moveToNext());
                }
                cur.close();
            }
        }
        return result;
    }

    public List<IBaseTableData> queryPublishCache() {
        // With no selection, every row is returned, newest id first.
        return query(getmTDbOpenHelper(), new PublishCacheData(), PublishCacheData.TABLENAME, null,
                null, null, null, null, "_ID desc", null);
    }
    
    public List<IBaseTableData> queryAppCache() {
        return query(getmTDbOpenHelper(), new AppCacheData(), AppCacheData.TABLENAME, null,
                null, null, null, null, "_ID desc", null);
    }
}
