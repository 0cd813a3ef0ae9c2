/*
 * Holds one row of the app_caches table: eight text columns plus an autoincrement id. The int
 * constants are cursor positions that match the column order in the CREATE TABLE statement, and
 * readFrom relies on them. insertTo creates the table if needed, inserts the eight values and
 * keeps the new id. update rewrites all eight columns of the row whose _ID equals that id.
 */
package com.melnoro.taojie.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class AppCacheData implements IBaseTableData{
    public static final String      TABLENAME       = "app_caches";
    /**
     * These indexes are valid only when the query returns every column in table order, as a null
     * column list does.
     */
    public static final int         DBID            = 0;
    public static final int         HOME            = 1;
    public static final int         HOT             = 2;
    public static final int         NEW             = 3;
    public static final int         DISCOUNT        = 4;
    public static final int         ADV             = 5;
    public static final int         ACTIVITY        = 6;
    public static final int         DYNAMIC         = 7;
    public static final int         CATOGERY        = 8;
    
    /**
     * Stays -1 until insertTo or readFrom sets it; update with -1 matches no row, because
     * autoincrement ids start at 1.
     */
    private long   _dbId = -1;
    
    private String _home;
    private String _hot;
    private String _new;
    private String _discount;
    private String _adv;
    private String _activity;
    private String _dynamic;
    private String _catogery;
    
    public long get_dbId() {
        return _dbId;
    }
    public void set_dbId(long _dbId) {
        this._dbId = _dbId;
    }
    public String get_home() {
        return _home;
    }
    public void set_home(String _home) {
        this._home = _home;
    }
    public String get_hot() {
        return _hot;
    }
    public void set_hot(String _hot) {
        this._hot = _hot;
    }
    public String get_new() {
        return _new;
    }
    public void set_new(String _new) {
        this._new = _new;
    }
    public String get_discount() {
        return _discount;
    }
    public void set_discount(String _discount) {
        this._discount = _discount;
    }
    public String get_adv() {
        return _adv;
    }
    public void set_adv(String _adv) {
        this._adv = _adv;
    }
    public String get_activity() {
        return _activity;
    }
    public void set_activity(String _activity) {
        this._activity = _activity;
    }
    public String get_dynamic() {
        return _dynamic;
    }
    public void set_dynamic(String _dynamic) {
        this._dynamic = _dynamic;
    }
    public String get_catogery() {
        return _catogery;
    }
    public void set_catogery(String _catogery) {
        this._catogery = _catogery;
    }
    
    /**
     * The keys must match the column names in checkStructure; _ID is left out so SQLite assigns it
     * on insert.
     */
    private ContentValues getContenValues() {
        ContentValues retValues = new ContentValues();
        retValues.put("_HOME", _home);
        retValues.put("_HOT", _hot);
        retValues.put("_NEW", _new);
        retValues.put("_DISCOUNT", _discount);
        retValues.put("_ADV", _adv);
        retValues.put("_ACTIVITY", _activity);
        retValues.put("_DYNAMIC", _dynamic);
        retValues.put("_CATOGERY", _catogery);
        return retValues;
    }

    @Override
    public void checkStructure(SQLiteDatabase db) {
        // IF NOT EXISTS makes this repeatable, so insertTo can run it before every insert.
        String sqls = "CREATE TABLE IF NOT EXISTS app_caches("+
                "_ID INTEGER PRIMARY KEY autoincrement,"+
                "_HOME TEXT,"+
                "_HOT TEXT,"+
                "_NEW TEXT,"+
                "_DISCOUNT TEXT,"+
                "_ADV TEXT,"+
                "_ACTIVITY TEXT,"+
                "_DYNAMIC TEXT,"+
                "_CATOGERY TEXT"+
                ");";
        db.execSQL(sqls);
    }

    @Override
    public IBaseTableData readFrom(Cursor cursor) {
        // Builds a new object instead of filling this one, so the receiver only serves as a
        // prototype for query results.
        AppCacheData tableData = new AppCacheData();
        tableData._dbId = cursor.getLong(DBID);
        tableData._home = cursor.getString(HOME);
        tableData._hot = cursor.getString(HOT);
        tableData._new = cursor.getString(NEW);
        tableData._discount = cursor.getString(DISCOUNT);
        tableData._adv = cursor.getString(ADV);
        tableData._activity = cursor.getString(ACTIVITY);
        tableData._dynamic = cursor.getString(DYNAMIC);
        tableData._catogery = cursor.getString(CATOGERY);
        return tableData;
    }

    @Override
    public long insertTo(SQLiteDatabase db) {
        if (db == null)
            throw new NullPointerException("db can not null");
        this.checkStructure(db);
        // SQLiteDatabase.insert returns -1 on failure, and that value is then kept as the id.
        _dbId = db.insert(TABLENAME, null, this.getContenValues());
        return _dbId;
    }

    /**
     * Does not call checkStructure, so the table must already exist; the lock covers only this
     * instance.
     */
    public synchronized void update(SQLiteDatabase db) {
        String whereCls = "_ID = ? ";
        String[] whereVal = { Long.toString(_dbId) };
        ContentValues cv = getContenValues();
        db.update(TABLENAME, cv, whereCls, whereVal);
    }

}
