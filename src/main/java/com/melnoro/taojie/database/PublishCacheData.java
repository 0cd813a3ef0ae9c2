/*
 * Holds one row of the publish_caches table: three image strings, a data string and an integer
 * status, plus an autoincrement id. The int constants are cursor positions in the CREATE TABLE
 * column order, and readFrom relies on them. insertTo creates the table if needed and keeps the
 * new id. Static helpers change the status of a row or delete rows by id or by first image path,
 * and an instance delete removes the row with this object's id.
 */
package com.melnoro.taojie.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PublishCacheData implements IBaseTableData {
    public static final String      TABLENAME       = "publish_caches";

    /**
     * These positions are valid only when the query returns every column in table order.
     */
    public static final int         DBID            = 0;
    public static final int         IMAGE           = 1;
    public static final int         IMAGE2          = 2;
    public static final int         IMAGE3          = 3;
    public static final int         DATA            = 4;
    /**
     * Cursor position of the _STATUS column, read with getInt.
     */
    public static final int         STAUTS          = 5;

    /**
     * -1 until insertTo or readFrom sets it; delete on an object with -1 matches no row.
     */
    private long                    dbId            = -1;

    private String                  image;
    private String                  image2;
    private String                  image3;
    private String                  data;
    /**
     * Defaults to 0 when a constructor without a status argument is used.
     */
    private int                     status;

    public PublishCacheData() {

    }

    public PublishCacheData(String image, String data) {
        this.image = image;
        this.data = data;
    }

    public PublishCacheData(String image, String data, int status) {
        this.image = image;
        this.data = data;
        this.status = status;
    }

    /**
     * The other image fields stay null unless set here; null values are stored as SQL NULL.
     */
    public PublishCacheData(String image, String image2, String image3, String data,
            int status) {
        super();
        this.image = image;
        this.image2 = image2;
        this.image3 = image3;
        this.data = data;
        this.status = status;
    }


    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImage2() {
        return image2;
    }

    public void setImage2(String image2) {
        this.image2 = image2;
    }

    public String getImage3() {
        return image3;
    }

    public void setImage3(String image3) {
        this.image3 = image3;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The keys must match the column names in checkStructure; _ID is left out so SQLite assigns
     * it.
     */
    private ContentValues getContenValues() {
        ContentValues retValues = new ContentValues();
        retValues.put("_IMAGE", getImage());
        retValues.put("_IMAGE2", getImage2());
        retValues.put("_IMAGE3", getImage3());
        retValues.put("_DATA", getData());
        retValues.put("_STATUS", getStatus());
        return retValues;
    }

    @Override
    public void checkStructure(SQLiteDatabase db) {

        // IF NOT EXISTS lets insertTo run this before every insert without error.
        String sqls =
                "CREATE TABLE IF NOT EXISTS publish_caches("
                        + "_ID INTEGER PRIMARY KEY autoincrement,"

                        + "_IMAGE TEXT,"
                        + "_IMAGE2 TEXT,"
                        + "_IMAGE3 TEXT,"
                        + "_DATA TEXT,"
                        + "_STATUS INTEGER"
                        + ");";

        db.execSQL(sqls);

    }

    @Override
    public IBaseTableData readFrom(Cursor cursor) {
        // Returns a new object per row, so the receiver only serves as a prototype.
        PublishCacheData publish = new PublishCacheData();
        publish.dbId = cursor.getLong(DBID);
        publish.image = cursor.getString(IMAGE);
        publish.image2 = cursor.getString(IMAGE2);
        publish.image3 = cursor.getString(IMAGE3);
        publish.data = cursor.getString(DATA);
        publish.status = cursor.getInt(STAUTS);
        return publish;
    }


    @Override
    public long insertTo(SQLiteDatabase db) {
        this.checkStructure(db);
        System.out.println("insert---");
        // insert returns -1 on failure, and that value becomes dbId.
        dbId = db.insert(TABLENAME, null, getContenValues());
        return dbId;
    }

    /**
     * Changes only _STATUS of the row with the given id; an id that matches no row changes
     * nothing.
     */
    public static void update(SQLiteDatabase db, long id, int status) {
        String whereCls = "_ID = ? ";
        String[] whereVal = {Long.toString(id)};
        ContentValues cv = new ContentValues();
        cv.put("_STATUS", status);
        db.update(TABLENAME, cv, whereCls,whereVal);
    }

    /**
     * Returns true whether or not any row was removed.
     */
    public static boolean delete(SQLiteDatabase db, long _id) {
        String whereCls = "_ID = ? ";
        String[] whereVal = {Long.toString(_id)};
        db.delete(TABLENAME, whereCls, whereVal);
        return true;
    }

    public static boolean delete(SQLiteDatabase db, String imgpath) {
        System.out.println("--delete--");
        // SQLite column names ignore case, so "_image" matches _IMAGE; only the first image column
        // is compared.
        String whereCls = "_image = ? ";
        String[] whereVal = {imgpath};
        db.delete(TABLENAME, whereCls, whereVal);
        return true;
    }
    
    /**
     * Uses this object's dbId, so it only works after insertTo or readFrom has set it.
     */
    public boolean delete(SQLiteDatabase db) {
        String whereCls = "_ID = ? ";
        String[] whereVal = { Long.toString(dbId) };
        db.delete(TABLENAME, whereCls, whereVal);
        return true;
    }
}
