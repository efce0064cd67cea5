/*
 * Robolectric tests of the launch path: the launcher intent must name SplashActivity, which
 * prepares the database from the app's asset and then opens MainActivity once. launch drives the
 * splash until it finishes and returns the single activity it started. formats and count then open
 * the resulting database file read-only to check what the copy left. The tests cover a first
 * start, a second start over edited data, and a file that is unreadable or marked with an older
 * version.
 */
package com.ixbevia.faceshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixbevia.faceshot.ModifyData.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric gives each test a fresh data directory, so the first test can assert that this
     * file does not yet exist.
     */
    private final File db = app.getDatabasePath(Constants.DB_NAME);

    /** Starts the app as the launcher does and returns the one activity the splash opened. */
    private Intent launch() throws InterruptedException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher activity must be the splash.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The asset copy runs on a background thread; its result comes back on the main looper.
        for (int i = 0; i < 500 && !splash.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        // A second queued start of any activity fails the test here.
        assertNull("MainActivity opened twice", shadowOf(app).getNextStartedActivity());
        assertTrue(splash.isFinishing());
        return next;
    }

    private String[] formats() {
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = d.rawQuery("SELECT name FROM format_bd ORDER BY _id", null)) {
            String[] names = new String[c.getCount()];
            while (c.moveToNext()) names[c.getPosition()] = c.getString(0);
            return names;
        } finally {
            d.close();
        }
    }

    private static long count(File file, String table) {
        SQLiteDatabase d = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // queryNumEntries returns the table's row count.
            return android.database.DatabaseUtils.queryNumEntries(d, table);
        } finally {
            d.close();
        }
    }

    @Test
    public void firstStartCopiesTheDatabaseWritesTheDefaultFormatAndOpensMainLocked() throws Exception {
        assertFalse(db.exists());
        Intent main = launch();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("parentsplash", false));
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            // The fresh copy carries version 75 and an empty library, with one format named Photo
            // 30x40.
            assertEquals(75, d.getVersion());
        }
        assertEquals(0, count(db, "library"));
        assertArrayEquals(new String[]{"Photo 30x40"}, formats());
        assertTrue(new File(app.getApplicationInfo().dataDir, "clothes/favorites").isDirectory());
        assertTrue(Constants.isBlocked());
        assertEquals(0, Constants.lockedAppPref(app));
    }

    @Test
    public void secondStartKeepsTheDataAndAStoredUnlockIsCheckedAgainstTheStore() throws Exception {
        launch();
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        d.execSQL("UPDATE format_bd SET name = ?", new Object[]{"Mine"});
        d.close();
        // The name edit is made through SQL and an unlock is stored before the second launch, so
        // the test sees whether the copy keeps the edit and whether the unlock survives the
        // start-up check.
        Constants.unlockApp(app);

        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        assertArrayEquals(new String[]{"Mine"}, formats());
        // The store owns no purchase, so the stored unlock does not stand.
        assertTrue(Constants.isBlocked());
    }

    @Test
    public void anUnreadableOrOldDatabaseIsReplacedByTheAsset() throws Exception {
        db.getParentFile().mkdirs();
        // Text where the database file should be; launch must replace it with the asset.
        Files.write(db.toPath(), "not a database".getBytes());
        launch();
        assertArrayEquals(new String[]{"Photo 30x40"}, formats());

        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Version 74, one below the asset's 75, must also be replaced, so the edited name Old is
        // gone.
        d.setVersion(74);
        d.execSQL("UPDATE format_bd SET name = ?", new Object[]{"Old"});
        d.close();
        launch();
        assertArrayEquals(new String[]{"Photo 30x40"}, formats());
    }
}
