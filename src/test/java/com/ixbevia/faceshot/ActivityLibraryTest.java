/*
 * Drives ActivityLibrary end to end under Robolectric, acting through menus, card popups, dialogs
 * and touch events much as a user would. Each test seeds albums through DBShots and real files in
 * the Pictures/Shots folder, starts the activity and then checks adapter counts, card views,
 * database rows and files. Album loaders run on real threads, so every wait goes through idle(),
 * which pairs real sleeps with main-looper time. start() sets the shared activity, controller and
 * menu fields that almost every helper reads, so it must run before them; backUp() calls start()
 * itself. Tests that export or back up install MediaStoreHost first and read what was written from
 * its rows.
 */
package com.ixbevia.faceshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevia.faceshot.DataBases.DBShots;
import com.ixbevia.faceshot.ModifyData.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityLibraryTest {

    /**
     * The Robolectric application, used for the database, the files folders and string resources
     * alike.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Folder holding album faces and shot files; album() writes into it and tests check it for
     * kept or removed files.
     */
    private File shots;
    /**
     * Set by start() and replaced by controller.recreate(); null until start(), which idle()
     * checks before asking about loaders.
     */
    private ActivityLibrary activity;
    /**
     * The toolbar menu read at the end of start(); search() and the tests fire its items through
     * performIdentifierAction.
     */
    private Menu menu;

    /**
     * Runs before each test so that every test gets synchronous AsyncTasks, an empty FileProvider
     * cache and an existing shots folder.
     */
    @Before
    public void setUp() throws Exception {
        // AsyncTask work now runs on the thread that executes it, so only the loaders still need
        // real waiting in idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps the roots of the first test's temporary folders in a static cache;
        // every test has new folders.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is not a public field, so reflection must make it readable before the map can be
        // cleared.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // Same folder the activity reads: external Pictures plus "Shots"; mkdirs is harmless when
        // it already exists.
        shots = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Shots");
        shots.mkdirs();
    }

    /** Saves an album and its shots as MainActivity does: rows through DBShots, a PNG face and encrypted JPEG shots. */
    private long album(long date, String info, long... shotDates) throws IOException {
        // Names follow "<id>_<date>.png" for the face and "<id>_2_<shot>.jpeg" for each shot, the
        // 2 matching the format id given to save_shot; for id 1 and date 1_600_000_000_000 the
        // face is "1_1600000000000.png". Returns the new library row id.
        DBShots db = new DBShots(app);
        db.open();
        long id = db.addRecord_library(date, info, 0);
        Bitmap bitmap = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        for (long shot : shotDates) {
            // Each shot row gets name "35x45" and count 4, which rows() reads back as "35x45,<shot
            // date>,4".
            db.save_shot(id, 2, "35x45", shot, date, 4, 0, 0);
            String path = new File(shots, id + "_2_" + shot + ".jpeg").getPath();
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            // Called after the try block has closed the stream, so the whole JPEG is on disk
            // before it is encrypted in place.
            Constants.encryptFile(path);
        }
        // The face is written for every album, also one with no shots, since the delete and import
        // tests look for it.
        try (FileOutputStream out = new FileOutputStream(new File(shots, id + "_" + date + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
        }
        db.close();
        return id;
    }

    /** Runs the main looper until 600 ms after the loaders (real threads) are done; meanwhile the clock keeps their pace. */
    private void idle() throws InterruptedException {
        // Gives up after 1000 passes; otherwise it stops after six quiet passes in a row, i.e. 600
        // ms of looper time after the last running loader.
        for (int i = 0, quiet = 0; i < 1000 && quiet < 6; i++) {
            // Before start() the activity is null, so each pass is a quiet one and idle() simply
            // advances the clock 600 ms.
            if (activity != null && LoaderManager.getInstance(activity).hasRunningLoaders()) {
                // Any running loader resets the quiet count, so the 600 ms are measured from when
                // the loaders finish, not from the first call.
                quiet = 0;
                // The real sleep lets loader threads progress while the looper advances by the
                // same 10 ms, keeping both clocks in step.
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                quiet++;
            }
        }
    }

    /**
     * Kept so a test can recreate the activity as on rotation.
     */
    private org.robolectric.android.controller.ActivityController<ActivityLibrary> controller;

    /** Opens the library as MainActivity does (request 130) and waits for the album loader. */
    private void start() throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible, so views are laid
        // out before the first idle().
        controller = Robolectric.buildActivity(ActivityLibrary.class, new Intent(app, ActivityLibrary.class));
        activity = controller.setup().get();
        idle();
        activity.invalidateOptionsMenu();   // as when the menu opens: items follow the loaded list
        // Second wait so the menu rebuild posted by invalidateOptionsMenu has run before the menu
        // is read.
        idle();
        // Read only now so the field holds the items as they stand after the album list has
        // loaded.
        menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private RecyclerView albums() {
        return activity.findViewById(R.id.rv_library);
    }

    /** Opens the androidx popup menu of a card and clicks the item, as the user does. */
    private void popupItem(View anchor, int itemId) throws InterruptedException {
        // Clicking the card's action view opens the popup; idle() lets it appear before the latest
        // popup window is read.
        anchor.performClick();
        idle();
        // The popup's content is a ListView whose adapter items are the MenuItems, which lets the
        // loop match them by id.
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Every item with a matching id is clicked; with no match nothing happens and the test's
        // later assertions fail instead.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId)
                list.performItemClick(list.getChildAt(i), i, i);
        idle();
    }

    /** Draws the window a few times, as the screen does, so that view animations reach their end. */
    private void drawFrames() {
        // The decor view is already laid out by setup(), so its width and height are non-zero as
        // createBitmap requires.
        View root = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Five passes give 500 ms of clock time, each followed by a draw so running view
        // animations step forward.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            root.draw(canvas);
        }
    }

    private View card(int list, int position, int viewId) {
        RecyclerView rv = activity.findViewById(list);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, which
        // would throw here.
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    /** The toolbar's text search, answered with the text. */
    private void search(String text) throws InterruptedException {
        // The item opens an AlertDialog holding the edit field; it is taken as the latest one
        // shown.
        menu.performIdentifierAction(R.id.ALIB_action_found, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edittext_dialog)).setText(text);
        // The positive button applies the text filter, and idle() waits for the reload it starts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A date button of the date-range dialog, answered with the date. */
    private void pickDate(View dialog, int button, int year, int month, int day) throws InterruptedException {
        // The date button opens a DatePickerDialog; the month is zero-based, so 0 is January and
        // 11 is December.
        dialog.findViewById(button).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(View view) {
        // Casts without a check, so it is only called with TextView ids.
        return ((android.widget.TextView) view).getText().toString();
    }

    private void tap(View view, long downTime) {
        // Down and up 50 ms apart at (10, 10); two taps 150 ms apart count as a double tap in
        // doubleTapReturnsTheAlbumData.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The library rows without their ids, and the shot rows without their parent ids. */
    private List<String> rows() {
        // Library rows come first as "date,info,shots_count" and shot rows after as
        // "name_format,date,count", e.g. "1700000000000,Boris,0"; leaving out ids lets restored or
        // imported rows compare equal though their ids are new.
        List<String> list = new ArrayList<>();
        DBShots db = new DBShots(app);
        db.open();
        try (Cursor c = db.getAllLibrary()) {
            while (c.moveToNext())
                list.add(c.getLong(c.getColumnIndexOrThrow("date")) + "," + c.getString(c.getColumnIndexOrThrow("info"))
                        + "," + c.getInt(c.getColumnIndexOrThrow("shots_count")));
        }
        try (Cursor c = db.getAllShots()) {
            while (c.moveToNext())
                list.add(c.getString(c.getColumnIndexOrThrow("name_format")) + "," + c.getLong(c.getColumnIndexOrThrow("date"))
                        + "," + c.getInt(c.getColumnIndexOrThrow("count")));
        }
        db.close();
        return list;
    }

    /**
     * Two albums give two cards, the older (first added) at position 0.
     */
    @Test
    public void listShowsTheAlbums() throws Exception {
        album(1_600_000_000_000L, "Anna", 1_600_000_100_000L);
        album(1_700_000_000_000L, null);
        start();
        assertEquals(2, albums().getAdapter().getItemCount());
        assertEquals(2, albums().getChildCount());
        assertEquals("Anna", text(card(R.id.rv_library, 0, R.id.textview_description_data)));
        // shots_count is shown on the card: one shot gives "1".
        assertEquals("1", text(card(R.id.rv_library, 0, R.id.textview_count)));
        // A null description is shown as the ALIBCV_noinfo string.
        assertEquals(app.getString(R.string.ALIBCV_noinfo), text(card(R.id.rv_library, 1, R.id.textview_description_data)));
        // An album with no shots hides its count instead of showing 0.
        assertEquals(View.INVISIBLE, card(R.id.rv_library, 1, R.id.textview_count).getVisibility());
    }

    /**
     * The search is matched without regard to case: "anna" finds "Anna, passport".
     */
    @Test
    public void textSearchNarrowsTheList() throws Exception {
        album(1_600_000_000_000L, "Anna, passport");
        album(1_700_000_000_000L, "Boris");
        start();
        search("anna");
        assertEquals(1, albums().getAdapter().getItemCount());
        // A checked search item shows that a text filter is on.
        assertTrue(menu.findItem(R.id.ALIB_action_found).isChecked());

        activity = controller.recreate().get();   // the search is kept across rotation
        idle();
        assertEquals(1, albums().getAdapter().getItemCount());
        // After recreate the single remaining card is the Anna album, so the filter text itself
        // survived, not just the count.
        assertEquals("Anna, passport", text(card(R.id.rv_library, 0, R.id.textview_description_data)));
    }

    @Test
    public void dateRangeNarrowsTheList() throws Exception {
        album(1_580_000_000_000L, "Anna");    // January 2020
        album(1_715_000_000_000L, "Anna");    // May 2024
        album(1_716_000_000_000L, "Boris");   // May 2024
        start();
        // The interval item shows a DialogFragment tagged "DIALOG_DATE", whose view holds the
        // from, to and update buttons.
        menu.performIdentifierAction(R.id.ALIB_action_interval, 0);
        idle();
        View ddi = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DIALOG_DATE")).getView();
        // A range over all of 2024 keeps the two May 2024 albums and drops the January 2020 one.
        pickDate(ddi, R.id.FDDI_button_datefrom, 2024, 0, 1);
        pickDate(ddi, R.id.FDDI_button_dateto, 2024, 11, 31);
        // Only the update button applies the range; picking dates alone does not reload the list.
        ddi.findViewById(R.id.FDDI_button_update).performClick();
        idle();
        assertEquals(2, albums().getAdapter().getItemCount());
        activity.invalidateOptionsMenu();   // as when the menu opens
        idle();
        assertTrue(menu.findItem(R.id.ALIB_action_interval).isChecked());

        search("ANNA");   // the text search narrows the range further
        // Both filters apply together: of the two 2024 albums only "Anna" is left.
        assertEquals(1, albums().getAdapter().getItemCount());
    }

    @Test
    public void deletingAnAlbumRemovesItsRowsAndFiles() throws Exception {
        long id = album(1_600_000_000_000L, "Anna", 1_600_000_100_000L);
        album(1_700_000_000_000L, "Boris");
        start();
        // Card 0 is the Anna album; its delete needs the confirming AlertDialog below.
        popupItem(card(R.id.rv_library, 0, R.id.action_lib), R.id.ALIB_item_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, albums().getAdapter().getItemCount());
        // Only Boris's library row remains and no shot rows, so the deleted album's shots leave
        // the database too.
        assertEquals(List.of("1700000000000,Boris,0"), rows());
        // Face and shot files named after the deleted id are removed as well.
        assertFalse(new File(shots, id + "_1600000000000.png").exists());
        assertFalse(new File(shots, id + "_2_1600000100000.jpeg").exists());
    }

    @Test
    public void exportedAlbumImportsAgainAsANewAlbumWithItsShots() throws Exception {
        // Installed before start() so the export below lands in host.rows.
        MediaStoreHost host = MediaStoreHost.install();
        album(1_600_000_000_000L, "Anna", 1_600_000_100_000L, 1_600_000_200_000L);
        start();
        popupItem(card(R.id.rv_library, 0, R.id.action_lib), R.id.ALIB_item_export);
        // Exporting one album writes one MediaStore entry whose name ends in ".afs".
        assertEquals(1, host.rows.size());
        assertTrue(host.rows.get(0).getAsString("_display_name").endsWith(".afs"));

        // Import is reached from the same card popup; the only confirmation is the restore
        // dialog's OK button.
        popupItem(card(R.id.rv_library, 0, R.id.action_lib), R.id.ALIB_item_import);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_restorelibOK).performClick();
        idle();
        assertEquals(2, albums().getAdapter().getItemCount());
        List<String> rows = rows();
        // The first two rows are the library rows of the original and the imported album: same
        // date, description and count.
        assertEquals(rows.get(0), rows.get(1));
        // Two library rows plus two shot rows for each album.
        assertEquals(6, rows.size());
        DBShots db = new DBShots(app);
        db.open();
        try (Cursor c = db.getAllLibrary()) {
            // The test expects the imported album to be the cursor's last library row.
            c.moveToLast();
            long newId = c.getLong(c.getColumnIndexOrThrow("_id"));
            // Imported files keep their original dates but are named after the new id.
            assertTrue(new File(shots, newId + "_1600000000000.png").exists());
            assertTrue(new File(shots, newId + "_2_1600000200000.jpeg").exists());
        }
        db.close();
    }

    /** Opens the library and backs it up; returns the backup's file. */
    private String backUp(MediaStoreHost host) throws Exception {
        // Starts the activity itself, so callers must not call start() before.
        start();
        menu.performIdentifierAction(R.id.ALIB_action_backup, 0);
        idle();
        assertTrue(host.rows.get(0).getAsString("_display_name").endsWith(".cfs"));
        // The _data path of the ".cfs" entry, which restore() overwrites with its own archive.
        return host.rows.get(0).getAsString("_data");
    }

    /**
     * Accepts the restore dialog with its OK button and waits for the reload.
     */
    private void restoreWithReplace() throws Exception {
        menu.performIdentifierAction(R.id.ALIB_action_restore, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_restorelibOK).performClick();
        idle();
    }

    /** Backs the library up, adds an album "Later" and restores the backup with replace. */
    private void backUpAndRestoreOverALaterAlbum(MediaStoreHost host) throws Exception {
        // The backup is taken before "Later" exists, so a replacing restore has to drop that
        // album.
        backUp(host);
        album(1_750_000_000_000L, "Later");
        restoreWithReplace();
    }

    @Test
    public void backupRestoredWithReplaceGivesTheSameRows() throws Exception {
        MediaStoreHost host = MediaStoreHost.install();
        album(1_600_000_000_000L, "Anna", 1_600_000_100_000L);
        album(1_700_000_000_000L, "Boris, 2", 1_700_000_100_000L, 1_700_000_200_000L);
        List<String> before = rows();
        backUpAndRestoreOverALaterAlbum(host);
        // Same rows as before the backup, so "Later" is gone and the two albums come back with
        // their shot rows.
        assertEquals(before, rows());
        assertEquals(2, albums().getAdapter().getItemCount());
    }

    /** Writes the backup anew with these index files and the face of old album 1, and restores it with replace. */
    private void restore(String backup, String library, String shotLines) throws Exception {
        // Overwrites the backup file in place with text index entries named library.db and
        // shots.db and a one-byte face for old album id 1.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backup))) {
            zip.putNextEntry(new ZipEntry("library.db"));
            zip.write(library.getBytes());
            zip.putNextEntry(new ZipEntry("shots.db"));
            zip.write(shotLines.getBytes());
            zip.putNextEntry(new ZipEntry("1_1600000000000.png"));
            // ZipOutputStream.write(int) writes a single byte, enough for a face file to exist.
            zip.write(1);
        }
        restoreWithReplace();
    }

    /**
     * The first restore has a line whose date is not a number; the second has only a valid line.
     */
    @Test
    public void replaceRestoreThatFailsKeepsTheAlbumsAndTheirFiles() throws Exception {
        MediaStoreHost host = MediaStoreHost.install();
        long id = album(1_600_000_000_000L, "Anna", 1_600_000_100_000L);
        List<String> before = rows();
        String backup = backUp(host);
        // Album 1 goes in and its face is renamed to the next id before album 2's date fails.
        restore(backup, "1,1600000000000,0,1,Boris\n2,not a date,0,1,Carl\n", "9,2,4,0,1,x\n");
        // The failed restore leaves both rows and the old shot file as they were.
        assertEquals(before, rows());
        assertTrue(new File(shots, id + "_2_1600000100000.jpeg").exists());

        restore(backup, "1,1600000000000,0,1,Boris\n", "9,2,4,0,1,x\n");
        // The valid restore leaves one album, Boris, with count 0 and no shot rows.
        assertEquals(List.of("1600000000000,Boris,0"), rows());
        // The face from the archive is renamed to the new id, one more than the old one: old id 1
        // gives "2_1600000000000.png".
        assertTrue(new File(shots, (id + 1) + "_1600000000000.png").exists());
        // Replacing removes the old album's shot file.
        assertFalse(new File(shots, id + "_2_1600000100000.jpeg").exists());
    }

    /**
     * Two taps 150 ms apart count as a double tap, which finishes the activity with the album's
     * data.
     */
    @Test
    public void doubleTapReturnsTheAlbumData() throws Exception {
        long id = album(1_600_000_000_000L, "Anna", 1_600_000_100_000L);
        start();
        View item = albums().findViewHolderForAdapterPosition(0).itemView;
        long now = SystemClock.uptimeMillis();
        tap(item, now);
        tap(item, now + 150);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String[] data = shadowOf(activity).getResultIntent().getStringArrayExtra("album_data");
        // album_data holds the id and the album date as strings, in that order.
        assertEquals(List.of(String.valueOf(id), "1600000000000"), List.of(data));
    }

    @Test
    public void shotIsExportedToDcimAndDeletedFromItsAlbum() throws Exception {
        MediaStoreHost host = MediaStoreHost.install();
        long id = album(1_600_000_000_000L, "Anna", 1_600_000_100_000L, 1_600_000_200_000L);
        start();
        // A single tap opens the album's shot list in rv_shot rather than returning a result.
        tap(albums().findViewHolderForAdapterPosition(0).itemView, SystemClock.uptimeMillis());
        idle();
        RecyclerView shotList = activity.findViewById(R.id.rv_shot);
        assertEquals(2, shotList.getAdapter().getItemCount());

        // Export opens a DialogFragment tagged "DIALOG_EXPORT" whose name field starts with the
        // shot's format name.
        popupItem(card(R.id.rv_shot, 0, R.id.action_shot), R.id.ALIB_SHOT_item_export);
        View export = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DIALOG_EXPORT")).getView();
        EditText name = export.findViewById(R.id.editFileNameExport);
        assertEquals("35x45", name.getText().toString());
        name.setText("anna/35x45");   // not a valid file name: the dialog stays
        export.findViewById(R.id.buttonOKExport).performClick();
        idle();
        // The rejected name wrote nothing to MediaStore.
        assertTrue(host.rows.isEmpty());
        android.widget.SeekBar quality = export.findViewById(R.id.seekbarQuality);
        quality.setProgress(10);   // quality stops at 30
        // The seek bar keeps 30 as its lowest value even when set to 10.
        assertEquals(30, quality.getProgress());
        name.setText("anna_35x45");
        export.findViewById(R.id.buttonOKExport).performClick();
        idle();
        android.content.ContentValues saved = host.rows.get(0);
        // ".jpeg" is appended to the typed name and the file is placed in DCIM.
        assertEquals("anna_35x45.jpeg", saved.getAsString("_display_name"));
        assertEquals(Environment.DIRECTORY_DCIM + "/", saved.getAsString("relative_path"));
        // The saved image is 30 px wide, the width of the bitmap album() saved.
        assertEquals(30, android.graphics.BitmapFactory.decodeFile(saved.getAsString("_data")).getWidth());

        // Send reuses the export dialog with the button labelled DSS_btn_send.
        popupItem(card(R.id.rv_shot, 0, R.id.action_shot), R.id.ALIB_SHOT_item_send);
        export = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DIALOG_EXPORT")).getView();
        assertEquals(app.getString(R.string.DSS_btn_send),
                ((android.widget.Button) export.findViewById(R.id.buttonOKExport)).getText().toString());
        export.findViewById(R.id.buttonOKExport).performClick();
        idle();
        // The started activity is a chooser wrapping an ACTION_SEND for a JPEG in the Temp folder,
        // named after the default "35x45".
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Temp/35x45.jpeg"));

        popupItem(card(R.id.rv_shot, 0, R.id.action_shot), R.id.ALIB_SHOT_item_delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, shotList.getAdapter().getItemCount());
        // The album's shot count falls to 1 and only the second shot's row is left.
        assertEquals(List.of("1600000000000,Anna,1", "35x45,1600000200000,4"), rows());
        assertFalse(new File(shots, id + "_2_1600000100000.jpeg").exists());
    }

    @Test
    public void closedAlbumShowsItsNewShotCountOnItsCard() throws Exception {
        album(1_500_000_000_000L, "Bob", 1_500_000_100_000L);
        album(1_600_000_000_000L, "Anna", 1_600_000_100_000L, 1_600_000_200_000L);
        album(1_700_000_000_000L, "Carl", 1_700_000_100_000L);
        start();
        tap(albums().findViewHolderForAdapterPosition(1).itemView, SystemClock.uptimeMillis());
        idle();
        popupItem(card(R.id.rv_shot, 0, R.id.action_shot), R.id.ALIB_SHOT_item_delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        activity.onBackPressed();   // closes the album; its slide-out ends before the reload arrives
        View root = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Drawing before and after a 300 ms clock step runs the slide-out animation to its end
        // before idle() delivers the reload.
        root.draw(canvas);
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        root.draw(canvas);
        idle();
        assertEquals("1", text(card(R.id.rv_library, 1, R.id.textview_count)));
    }

    @Test
    public void assistantMenuPlaysTheWholeTourAndRemovesItAtTheEnd() throws Exception {
        album(1_600_000_000_000L, "Anna", 1_600_000_100_000L);
        start();
        // The tour view is added as the last child of layout_main, which is how the test finds it.
        menu.performIdentifierAction(R.id.ALIB_action_assistent, 0);
        android.widget.RelativeLayout page = activity.findViewById(R.id.layout_main);
        View tour = page.getChildAt(page.getChildCount() - 1);
        assertTrue(tour instanceof com.ixbevia.faceshot.Assistent.LayoutAssistent);
        android.widget.TextView text = tour.findViewById(R.id.textMultiText);
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);   // frames keep to the clock, so the tour waits for the album's loader
        // idle() is repeated up to 1000 times, until the tour has removed itself from the page.
        for (int i = 0; i < 1000 && page.indexOfChild(tour) >= 0; i++) idle();
        // The last text the tour shows before removing itself is multitext_library33.
        assertEquals(app.getString(R.string.multitext_library33), text.getText().toString());
        assertEquals(-1, page.indexOfChild(tour));
        // After the tour the rows are as they were: one album and its one shot.
        assertEquals(List.of("1600000000000,Anna,1", "35x45,1600000100000,4"), rows());
    }

    @Test
    public void backStopsTheTour() throws Exception {
        album(1_600_000_000_000L, "Anna");
        start();
        menu.performIdentifierAction(R.id.ALIB_action_assistent, 0);
        android.widget.RelativeLayout page = activity.findViewById(R.id.layout_main);
        View tour = page.getChildAt(page.getChildCount() - 1);
        // Back removes the tour but does not finish the activity.
        activity.onBackPressed();
        assertEquals(-1, page.indexOfChild(tour));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void printMarksAreSavedWhenTheAlbumClosesAndResetClearsThem() throws Exception {
        long id = album(1_600_000_000_000L, "Anna", 1_600_000_100_000L, 1_600_000_200_000L);
        start();
        tap(albums().findViewHolderForAdapterPosition(0).itemView, SystemClock.uptimeMillis());
        idle();
        // The frames end the opening animation so the shot cards are laid out; clicking the second
        // one marks it for print.
        drawFrames();
        ((RecyclerView) activity.findViewById(R.id.rv_shot)).findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals(View.VISIBLE, card(R.id.rv_shot, 1, R.id.image_shot_print).getVisibility());

        // The mark is only saved when the album closes, so the database is read after back and the
        // closing frames.
        activity.onBackPressed();   // closes the album
        idle();
        drawFrames();
        idle();
        DBShots db = new DBShots(app);
        db.open();
        // setQueryShot sets the query that getDataShot runs, here every shot of this album;
        // position 1 is the second shot.
        db.setQueryShot(new String[]{"ALLDATA", String.valueOf(id)});
        try (Cursor c = db.getDataShot()) {
            c.moveToPosition(1);
            assertEquals("1", c.getString(c.getColumnIndexOrThrow("printed")));
        }
        // The album card shows a printed mark once one of its shots is marked.
        assertEquals(View.VISIBLE, card(R.id.rv_library, 0, R.id.image_printed).getVisibility());

        // Reset clears the printed flag of every shot row at once, before any idle(); the card
        // icon only hides after idle() reloads.
        menu.performIdentifierAction(R.id.ALIB_action_reset, 0);
        try (Cursor c = db.getAllShots()) {
            while (c.moveToNext()) assertEquals("0", c.getString(c.getColumnIndexOrThrow("printed")));
        }
        db.close();
        idle();
        assertEquals(View.INVISIBLE, card(R.id.rv_library, 0, R.id.image_printed).getVisibility());
    }

    @Test
    public void longPressSelectAllAndDeleteRemovesEveryAlbum() throws Exception {
        album(1_600_000_000_000L, "Anna");
        album(1_700_000_000_000L, "Boris");
        start();
        View item = albums().findViewHolderForAdapterPosition(0).itemView;
        long now = SystemClock.uptimeMillis();
        // A long press: down, a second of looper time so the long-press timeout passes, then up.
        item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        item.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // After the long press the toolbar offers select-all.
        assertTrue(menu.findItem(R.id.ALIB_action_select).isVisible());

        menu.performIdentifierAction(R.id.ALIB_action_select, 0);
        idle();
        // Select-all marks every card, card 1 included.
        assertEquals(View.VISIBLE, card(R.id.rv_library, 1, R.id.image_selected).getVisibility());
        popupItem(card(R.id.rv_library, 0, R.id.action_lib), R.id.ALIB_item_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // With a selection the delete message counts the selected albums: two give " (2)?".
        assertEquals(app.getString(R.string.ALIB_DLG_DELETE_message1) + " (2)?",
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, albums().getAdapter().getItemCount());
        assertEquals(List.of(), rows());
    }

    @Test
    public void sentAlbumCarriesItsDescriptionToTheChooser() throws Exception {
        album(1_600_000_000_000L, "Anna", 1_600_000_100_000L);
        start();
        popupItem(card(R.id.rv_library, 0, R.id.action_lib), R.id.ALIB_item_send);
        android.app.Dialog description = ShadowDialog.getLatestDialog();
        // Sending first asks for a description, filled with the album's own description.
        EditText text = description.findViewById(R.id.edit_DD);
        assertEquals("Anna", text.getText().toString());
        text.setText("Anna, passport 35x45");
        description.findViewById(R.id.button_DD_ok).performClick();
        idle();

        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/*", send.getType());
        File zip = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Temp/album.afs");
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Temp/album.afs"));
        try (java.util.zip.ZipFile archive = new java.util.zip.ZipFile(zip)) {
            assertEquals(5, archive.size());   // face, shot, library.db, shots.db, _read_me.txt
            // _read_me.txt holds the edited description text, not the album's stored one.
            assertEquals("Anna, passport 35x45", new String(archive.getInputStream(
                    archive.getEntry("_read_me.txt")).readAllBytes()));
        }
    }

    @Test
    public void allAlbumsAreSentWithTheDescription() throws Exception {
        album(1_600_000_000_000L, "Anna", 1_600_000_100_000L);
        album(1_700_000_000_000L, "Boris");
        start();
        View item = albums().findViewHolderForAdapterPosition(0).itemView;
        long now = SystemClock.uptimeMillis();
        item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        item.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        menu.performIdentifierAction(R.id.ALIB_action_select, 0);
        idle();
        popupItem(card(R.id.rv_library, 0, R.id.action_lib), R.id.ALIB_item_send);
        android.app.Dialog description = ShadowDialog.getLatestDialog();
        ((EditText) description.findViewById(R.id.edit_DD)).setText("Two albums");
        description.findViewById(R.id.button_DD_ok).performClick();
        idle();

        // With both albums selected, one send packs them all into the same Temp/album.afs.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Temp/album.afs"));
        File zip = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Temp/album.afs");
        try (java.util.zip.ZipFile archive = new java.util.zip.ZipFile(zip)) {
            assertEquals(6, archive.size());   // two faces, a shot, library.db, shots.db, _read_me.txt
            assertEquals("Two albums", new String(archive.getInputStream(
                    archive.getEntry("_read_me.txt")).readAllBytes()));
        }
    }

    @Test
    public void backupOfADescriptionWithALineBreakRestores() throws Exception {
        MediaStoreHost host = MediaStoreHost.install();
        album(1_600_000_000_000L, "Anna\nday 1", 1_600_000_100_000L);
        backUpAndRestoreOverALaterAlbum(host);
        // The line break in the description comes back as a space, and "Later" is gone after the
        // replace.
        assertEquals(List.of("1600000000000,Anna day 1,1", "35x45,1600000100000,4"), rows());
        assertEquals(1, albums().getAdapter().getItemCount());
    }
}
