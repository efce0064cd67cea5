/*
 * Exercises ActivityFormat against a real DBFormat opened on the Robolectric application: adding
 * and saving a format, leaving without saving, deleting, backup and restore through a faked media
 * store, import through the document picker, and sharing through a chooser. AsyncTask work runs
 * inline on the calling thread, the main looper is idled in 300 ms steps, and start() waits for
 * the screen's loaders before a test touches the toolbar menu. Tests read results straight from
 * the database rather than from the screen.
 */
package com.ixbevia.faceshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;

import com.ixbevia.faceshot.DataBases.DBFormat;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.FormatStructure;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityFormatTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DBFormat db;
    private ActivityController<ActivityFormat> controller;
    private ActivityFormat activity;

    @Before
    public void setUp() {
        // Runs AsyncTask work on the calling thread, so its results are posted by the time the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        db = new DBFormat(app);
        db.open();
        // The single default row is what deleteRefusesTheLastFormat relies on and what the counts
        // of 1 and 2 start from.
        db.setDefaultData();   // what the first start leaves: one default format
    }

    @After
    public void tearDown() throws Exception {
        db.close();
        clearFileProviderRoots();   // other classes in this sandbox have other folders
    }

    /** FileProvider keeps the folder roots it first saw in a static cache; every test has new folders. */
    private static void clearFileProviderRoots() throws Exception {
        // Reads the private static field by name; getDeclaredField throws NoSuchFieldException if
        // FileProvider has no field of that name.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    private void idle() {
        // Idling for 300 ms also runs posts delayed up to that long, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Starts the screen as MainActivity does and waits for the format loader. */
    private Menu start() throws InterruptedException {
        controller = Robolectric.buildActivity(ActivityFormat.class,
                new Intent(app, ActivityFormat.class)).setup();
        activity = controller.get();
        // Loaders run off the main thread, so this alternates a 10 ms sleep with idling up to 200
        // times, about two seconds, then goes on even if one is still running.
        for (int i = 0; i < 200 && LoaderManager.getInstance(activity).hasRunningLoaders(); i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbarFormat)).getMenu();
    }

    /** Types a value and leaves the field, as the user does. */
    private void type(int id, String value) {
        EditText edit = activity.findViewById(id);
        // Focus must really arrive here, or the focus change that follows would not count as
        // leaving the field.
        assertTrue(edit.requestFocus());
        edit.setText(value);
        // Moving focus elsewhere is the leave; edit_name hands focus to edit_count and every other
        // field to edit_name, so the target always differs from the typed field.
        activity.findViewById(id == R.id.edit_name ? R.id.edit_count : R.id.edit_name).requestFocus();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // try-with-resources closes the cursor; names come back in the order getAllData returns
        // them.
        try (Cursor c = db.getAllData()) {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        return names;
    }

    @Test
    public void addFillSaveStoresTheFormat() throws Exception {
        Menu menu = start();
        // Adds a blank record before its fields are typed.
        menu.performIdentifierAction(R.id.action_addRecord, 0);
        idle();
        type(R.id.edit_name, "Visa 35x45");
        type(R.id.edit_width, "35");
        type(R.id.edit_height, "45");
        type(R.id.edit_count, "25");
        assertTrue(menu.findItem(R.id.action_saveRecord).isEnabled());
        menu.performIdentifierAction(R.id.action_saveRecord, 0);

        try (Cursor c = db.getAllData()) {
            // The default row plus the new one.
            assertEquals(2, c.getCount());
            c.moveToLast();
            assertEquals("Visa 35x45", c.getString(c.getColumnIndexOrThrow("name")));
            assertEquals(35, c.getInt(c.getColumnIndexOrThrow("width")));
            assertEquals(45, c.getInt(c.getColumnIndexOrThrow("height")));
            // The stored count is expected to be 10 although 25 was typed.
            assertEquals(10, c.getInt(c.getColumnIndexOrThrow("count")));
        }
        // Save is disabled again once nothing is left unsaved.
        assertFalse(menu.findItem(R.id.action_saveRecord).isEnabled());

        activity.finish();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result intent's updated extra tells the caller the formats changed.
        assertTrue(shadow.getResultIntent().getBooleanExtra("updated", false));
    }

    @Test
    public void leavingWithoutSavingKeepsTheStoredFormat() throws Exception {
        // Read before the screen opens, so the end can compare against the untouched table.
        List<String> before = names();
        start();
        type(R.id.edit_name, "Changed");
        activity.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.format_dialog_title), shadowOf(ask).getTitle().toString());
        // The negative button leaves without saving.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // Runs the lifecycle to destroy, so any write the screen makes on pause or stop happens
        // before the names are read again.
        controller.pause().stop().destroy();
        assertEquals(before, names());
    }

    @Test
    public void deleteRefusesTheLastFormat() throws Exception {
        Menu menu = start();
        menu.performIdentifierAction(R.id.action_delRecord, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With only one format the screen refuses, and the row count stays 1.
        assertEquals(app.getString(R.string.format_dialog_message_nodelete),
                shadowOf(dialog).getMessage().toString());
        assertEquals(1, db.getCount());
    }

    @Test
    public void deleteAfterConfirmHidesTheFormat() throws Exception {
        FormatStructure second = new FormatStructure();
        second.setDefaultValue();
        second.name = "Second";
        db.add_record(second);
        Menu menu = start();
        menu.performIdentifierAction(R.id.action_delRecord, 0);
        // The positive button confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only the added row remains, so the default one was removed.
        assertEquals(List.of("Second"), names());
    }

    @Test
    public void backupThenRestoreReplaceBringsTheRowsBack() throws Exception {
        // host.rows holds the values of each row inserted into the media store.
        MediaStoreHost host = MediaStoreHost.install();
        FormatStructure second = new FormatStructure();
        second.setDefaultValue();
        second.name = "Passport, small";
        db.add_record(second);
        List<String> before = names();

        Menu menu = start();
        menu.performIdentifierAction(R.id.action_format_backup, 0);
        idle();
        assertEquals(1, host.rows.size());
        String backup = host.rows.get(0).getAsString("_display_name");
        // The file name is passed as the message, so a failure shows it.
        assertTrue(backup, backup.startsWith("backup_") && backup.endsWith(".ffs"));

        try (Cursor c = db.getAllData()) {
            c.moveToLast();
            // Deletes the last row so the restore has something to bring back.
            db.delete_record(c.getLong(c.getColumnIndexOrThrow("_id")));
        }
        menu.performIdentifierAction(R.id.action_format_restore, 0);
        // OK with the dialog's default choice, which by the test's name is replace.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_restorelibOK).performClick();
        idle();
        // Equality includes order, so the restored rows must come back in their original order.
        assertEquals(before, names());
    }

    /** Chooses import and plays the document picker returning a file holding one .ffs line. */
    private void importFile(String name, String line) throws Exception {
        start().performIdentifierAction(R.id.action_format_import, 0);
        // Import starts the document picker for a result; 1002 is the request code the screen
        // answers to.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(1002, picker.requestCode);

        File file = new File(app.getCacheDir(), name);
        try (FileWriter w = new FileWriter(file)) {
            w.write(line + "\n");
        }
        // Plays back the picker's answer as a file Uri pointing at the written line.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    @Test
    public void importOfAPickedFfsAddsItsFormats() throws Exception {
        List<String> expected = names();
        expected.add("Photo, small");
        // Twelve numbers then the name; the expected name keeps its comma, so everything after the
        // twelfth field is taken as the name.
        importFile("shared.ffs", "35,45,1,2,3,30,32,0,0,1,0,4,Photo, small");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Merge keeps the existing rows and appends the imported one.
        dialog.findViewById(R.id.radio_merge).performClick();
        dialog.findViewById(R.id.button_restorelibOK).performClick();
        idle();
        assertEquals(expected, names());
    }

    @Test
    public void importOfAWrongFileShowsTheErrorAndChangesNothing() throws Exception {
        // A .txt file is refused before any dialog opens, and the table is left as it was.
        importFile("formats.txt", "35,45,1,2,3,30,32,0,0,1,0,4,Photo, small");
        assertEquals(app.getString(R.string.import_formats_error), snackText());
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(1, db.getCount());
    }

    private String snackText() {
        TextView snack = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return snack.getText().toString();
    }

    @Test
    public void importOrSendThatFailsShowsAnErrorAndDoesNothing() throws Exception {
        // 4x5 is not a number, so the import fails only after OK is tapped.
        importFile("bad.ffs", "35,4x5,1,2,3,30,32,0,0,1,0,4,Photo");
        ShadowDialog.getLatestDialog().findViewById(R.id.button_restorelibOK).performClick();
        idle();
        assertEquals(app.getString(R.string.import_formats_error), snackText());
        assertEquals(1, db.getCount());

        // The earlier picker intent is cleared so the next check sees only what send starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the snackbar leaves
        shadowOf(activity).clearNextStartedActivities();
        // No Temp folder (MainActivity makes it as it starts): formats.ffs cannot be written.
        ((Toolbar) activity.findViewById(R.id.toolbarFormat)).getMenu()
                .performIdentifierAction(R.id.action_format_send, 0);
        idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.message_DialogSaveError), snackText());
    }

    @Test
    public void backupGoingOnWhileTheScreenIsInTheBackgroundIsSaved() throws Exception {
        MediaStoreHost host = MediaStoreHost.install();
        Menu menu = start();
        // The user leaves the app while the backup is being written.
        host.afterInsert = () -> controller.pause().saveInstanceState(new android.os.Bundle()).stop();
        menu.performIdentifierAction(R.id.action_format_backup, 0);
        controller.start().resume();
        idle();
        // is_pending 0 means the backup was finished and published despite the pause.
        assertEquals(Integer.valueOf(0), host.rows.get(0).getAsInteger("is_pending"));
    }

    @Test
    public void sendWritesTheFormatsToTempAndSharesThem() throws Exception {
        // Clears the roots cached by earlier tests so FileProvider sees this test's folders.
        clearFileProviderRoots();
        new File(Constants.getDirectoryTemp(app)).mkdirs();   // MainActivity makes it as it starts
        start().performIdentifierAction(R.id.action_format_send, 0);
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // The formats go out as a stream attachment.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        String ffs = new String(java.nio.file.Files.readAllBytes(
                new File(Constants.getDirectoryTemp(app), "formats.ffs").toPath()));
        // The file's last line ends with the default format's name, so the table was written in
        // full.
        assertTrue(ffs, ffs.trim().endsWith(",Photo 30x40"));
    }
}
