/*
 * Stores print-format presets in the format_bd table, reached through a DBHelper that open()
 * creates. open() must run before any other method, because it is the only place that sets the
 * database field. Records are never removed one by one: delete_record marks a row hidden, and the
 * reads keep only rows with hide = 0. setDefaultData is the exception, because it wipes the whole
 * table and puts back a single default preset.
 */
package com.ixbevia.faceshot.DataBases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixbevia.faceshot.ModifyData.FormatStructure;

public class DBFormat {

    Context mContext;
    private SQLiteDatabase mDataBase;
    private DBHelper mDBHelper;

    public DBFormat(Context context) {
        mContext = context;
    }

    /**
     * Copies each FormatStructure field into its column and sets hide to 0 so the new row is
     * visible. No _id is put, so the row's id comes from the database, not from form.id.
     */
    public void add_record(FormatStructure form) {

        ContentValues value = new ContentValues();

        value.put("name", form.name);
        value.put("width", form.width);
        value.put("height", form.height);
        value.put("marking", form.type_marking);
        value.put("topfield", form.top_margin);
        value.put("bottomfield", form.bottom_margin);
        value.put("face", form.height_face);
        value.put("head", form.height_head);
        value.put("corner", form.type_corner);
        value.put("sizecorner", form.size_corner);
        value.put("gray", form.gray ? 1 : 0); // 0-no 1-yes
        value.put("hide", 0); // 0-no 1-yes
        value.put("paper", form.paper);
        value.put("count", form.count);

        mDataBase.insert("format_bd", null, value);
    }

    public void close() {
        if (mDBHelper != null)
            mDBHelper.close();
    }

    /**
     * Soft delete: the row stays in the table with hide = 1, so getAllData and getCount skip it.
     * An id with no row changes nothing.
     */
    public void delete_record(long _id) {
        ContentValues value = new ContentValues();
        value.put("hide", 1);
        mDataBase.update("format_bd", value, "_id=" + _id, null);
    }

    /**
     * Visible rows come back in ascending _id order, and the caller owns the returned cursor and
     * must close it.
     */
    public Cursor getAllData() {
        return mDataBase.query("format_bd", null, "hide = 0", null, null,
                null, "_id");
    }

    public long getCount() {
        // Counts by running the full visible-row query. The finally block closes the cursor even
        // when getCount throws.
        Cursor cursor = mDataBase.query("format_bd", null, "hide = 0", null,
                null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public void open() {
        mDBHelper = new DBHelper(mContext);
        mDataBase = mDBHelper.getWritableDatabase();
    }

    public void setDefaultData() {
        FormatStructure f = new FormatStructure();
        f.setDefaultValue();
        // add_record writes through the same mDataBase, so the wipe and the insert commit
        // together. If the insert throws, the delete is rolled back and the old rows stay.
        mDataBase.beginTransaction();

        try {
            // A null where clause removes every row, hidden ones included.
            mDataBase.delete("format_bd", null, null);
            add_record(f);
            mDataBase.setTransactionSuccessful();

        } finally {
            mDataBase.endTransaction();
        }
    }

    /**
     * The row is matched by f.id. Every column is rewritten and hide is forced to 0, so updating a
     * hidden record makes it visible again.
     */
    public void update_record(FormatStructure f) {
        long id = f.id;

        ContentValues value = new ContentValues();

        value.put("name", f.name);
        value.put("width", f.width);
        value.put("height", f.height);
        value.put("marking", f.type_marking);
        value.put("topfield", f.top_margin);
        value.put("bottomfield", f.bottom_margin);
        value.put("face", f.height_face);
        value.put("head", f.height_head);
        value.put("corner", f.type_corner);
        value.put("sizecorner", f.size_corner);
        value.put("gray", f.gray ? 1 : 0); // 0-no 1-yes
        value.put("hide", 0); // 0-no 1-yes
        value.put("paper", f.paper);
        value.put("count", f.count);

        mDataBase.update("format_bd", value, "_id=" + id, null);
    }
}
