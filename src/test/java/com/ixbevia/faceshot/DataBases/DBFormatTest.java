/*
 * Robolectric tests of DBFormat and the bundled database asset. setDefaultData must replace
 * whatever format rows exist with a single row equal to FormatStructure's default values. The
 * asset, copied to a temporary file and opened read-only, must report user version 75 and contain
 * the format_bd, library and shots tables.
 */
package com.ixbevia.faceshot.DataBases;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.FormatStructure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class DBFormatTest {

    @Test
    public void setDefaultDataLeavesOneDefaultFormat() {
        DBFormat db = new DBFormat(RuntimeEnvironment.getApplication());
        db.open(); // a fresh database made by DBHelper.onCreate
        // A blank record is added first, so the count of 1 shows that setDefaultData removes
        // existing rows and does not only insert.
        db.add_record(new FormatStructure());
        db.setDefaultData();
        Cursor c = db.getAllData();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        FormatStructure d = new FormatStructure();
        d.setDefaultValue();
        // Four columns are compared with the default values; the size_corner field is stored in
        // the sizecorner column.
        assertEquals(d.name, c.getString(c.getColumnIndexOrThrow("name")));
        assertEquals(d.height, c.getInt(c.getColumnIndexOrThrow("height")));
        assertEquals(d.size_corner, c.getInt(c.getColumnIndexOrThrow("sizecorner")));
        assertEquals(d.count, c.getInt(c.getColumnIndexOrThrow("count")));
        c.close();
        db.close();
    }

    @Test
    public void assetIsVersion75WithTheThreeTables() throws Exception {
        // SQLiteDatabase.openDatabase takes a file path, not an asset stream, so the asset is
        // copied out to a temporary file first.
        File copy = File.createTempFile("asset", ".db");
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(Constants.DB_NAME);
             FileOutputStream out = new FileOutputStream(copy)) {
            in.transferTo(out);
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(75, db.getVersion());
        for (String table : new String[]{"format_bd", "library", "shots"})
            db.query(table, null, null, null, null, null, null).close(); // throws if missing
        db.close();
    }
}
