/*
 * Checks that a shot saved under a library record can be read back and that it updates that
 * record's counters. The test opens the database, adds one library row and saves one shot under
 * the returned id. It then reads the shot back with the ALLDATA query keyed on that id, and checks
 * the library row's shots_count and date_shot.
 */
package com.ixbevia.faceshot.DataBases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBShotsTest {

    @Test
    public void savedShotReadsBackAndCountsInItsLibraryRow() {
        DBShots db = new DBShots(RuntimeEnvironment.getApplication());
        assertTrue(db.open());
        // The returned row id is the parent key that both save_shot and the shot query below use.
        long parent = db.addRecord_library(500L, "Anna", 0);
        db.save_shot(parent, 2, "Photo 30x40", 1000L, 500L, 3, 1, 0);

        // The query is a two-element array: the query kind, then the parent id as a string. It is
        // set before getDataShot reads it.
        db.setQueryShot(new String[]{"ALLDATA", String.valueOf(parent)});
        Cursor c = db.getDataShot();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Photo 30x40", c.getString(c.getColumnIndexOrThrow("name_format")));
        assertEquals("3", c.getString(c.getColumnIndexOrThrow("count")));
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("printed")));

        Cursor lib = db.getAllLibrary();
        lib.moveToFirst();
        assertEquals(1, lib.getInt(lib.getColumnIndexOrThrow("shots_count")));
        assertEquals(1000L, lib.getLong(lib.getColumnIndexOrThrow("date_shot")));
        lib.close();
        db.close();
    }
}
