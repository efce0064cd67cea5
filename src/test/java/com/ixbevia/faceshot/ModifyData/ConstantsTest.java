/*
 * Exercises Constants helpers inside a Robolectric application. It checks that the lock state
 * survives rereading the preference, and that getSplit keeps trailing empty fields and returns
 * null for an empty line. It also checks that applying encryptFile twice restores a file's bytes,
 * and that getDefaultFormat yields width 30 without creating the database file.
 */
package com.ixbevia.faceshot.ModifyData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {

    @Test
    public void lockStartsLockedAndFollowsLockAndUnlock() {
        Application app = RuntimeEnvironment.getApplication();
        // Reloading APPPRO after each change checks that lock and unlock are stored, not just held
        // in memory.
        Constants.APPPRO = Constants.lockedAppPref(app);
        assertTrue(Constants.isBlocked());
        Constants.unlockApp(app);
        assertFalse(Constants.isBlocked());
        Constants.APPPRO = Constants.lockedAppPref(app); // as the next start reads it
        assertFalse(Constants.isBlocked());
        Constants.lockApp(app);
        assertTrue(Constants.isBlocked());
        Constants.APPPRO = Constants.lockedAppPref(app);
        assertTrue(Constants.isBlocked());
    }

    @Test
    public void getSplitKeepsTrailingEmptyFieldsAndSkipsEmptyLines() {
        // A library dump line with null shots_count, date_shot and info.
        assertArrayEquals(new String[]{"3", "1000", "", "", ""}, Constants.getSplit("3,1000,,,", ","));
        assertNull(Constants.getSplit("", ","));
    }

    @Test
    public void encryptFileTwiceRestoresTheFile() throws Exception {
        File f = File.createTempFile("shot", ".jpeg");
        byte[] original = new byte[3000];
        // i * 7 wraps modulo 256, giving varied bytes so any change made by encryption shows.
        for (int i = 0; i < original.length; i++) original[i] = (byte) (i * 7);
        Files.write(f.toPath(), original);
        Constants.encryptFile(f.getPath());
        // The first pass must alter the content; the second must undo it exactly.
        assertFalse(java.util.Arrays.equals(original, Files.readAllBytes(f.toPath())));
        Constants.encryptFile(f.getPath());
        assertArrayEquals(original, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void getDefaultFormatLeavesTheDatabaseUncreated() {
        Application app = RuntimeEnvironment.getApplication();
        Constants.getDefaultFormat(app);
        assertEquals(30, Constants.defaultFormat.width);
        assertFalse(app.getDatabasePath(Constants.DB_NAME).exists());
    }
}
