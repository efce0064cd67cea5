/*
 * Tests ActivityService under Robolectric against a bucket folder whose path setUp puts in
 * FirebaseStorage.BUCKET_PROPERTY, holding a files.txt list and the packs it names. Tests open the
 * activity, tap list rows, answer dialogs and run ServiceUnpack by hand, then check the download
 * folder, the format_bd, library and shots tables, the clothes folder and preferences. Downloads
 * and service work finish off the main thread, so await() polls with real sleeps while idling the
 * main looper, and fails the test when the condition never holds. Each test starts from a fresh
 * temporary bucket written in setUp.
 */
package com.ixbevia.faceshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.storage.FirebaseStorage;
import com.ixbevia.faceshot.Adapter.DownloadAdapter;
import com.ixbevia.faceshot.DataBases.DBHelper;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.fragments.FragmentDateInterval;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ActivityServiceTest {

    /**
     * FFS and DFS exist in the bucket; GONE is listed in files.txt but never written, so its
     * download has to fail.
     */
    private static final String FFS = "en_visa_01022020.ffs", DFS = "en_summer_01022020.dfs",
            GONE = "en_gone_01022020.ffs";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File bucket;

    /** A bucket as the server keeps it: files.txt with CRLF lines, a format pack and a clothes pack. */
    @Before
    public void setUp() throws IOException {
        // SetExternalSDirectory is called before getDownloadDirectory is used anywhere in the
        // tests.
        app = RuntimeEnvironment.getApplication();
        Constants.SetExternalSDirectory(app);
        bucket = tmp.newFolder("bucket");
        // The bucket's folder path goes into the property before the activity starts.
        System.setProperty(FirebaseStorage.BUCKET_PROPERTY, bucket.getPath());
        // CRLF-separated names; with the default locale the "ru_" pack is left out, which is why
        // startWithList waits for three rows.
        write(new File(bucket, "files.txt"), String.join("\r\n", DFS, FFS, GONE, "ru_other_01022020.dfs"));
        // One format line whose last field keeps its comma: the merge test reads "Visa, small"
        // back for width 35 and height 45.
        write(new File(bucket, FFS), "35,45,1,2,3,30,32,0,0,1,0,4,Visa, small\n");
        // The clothes pack holds folder entries and one file under "clothes/summer/"; unpacking
        // puts it at the clothes folder plus "summer/hat.png".
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(bucket, DFS)))) {
            zip.putNextEntry(new ZipEntry("clothes/"));   // folder entries, as many zip tools write
            zip.putNextEntry(new ZipEntry("clothes/summer/"));
            zip.putNextEntry(new ZipEntry("clothes/summer/hat.png"));
            zip.write(new byte[]{1, 2, 3});
        }
    }

    private static void write(File file, String text) throws IOException {
        // Parent folders are made first, so any path inside the app's folders can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 250 passes of 20 ms, about five seconds of real time, idling the main looper
        // after each sleep.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Checked again after the loop, so a condition that never holds fails the test here.
        assertTrue(done.getAsBoolean());
    }

    private static void clickRow(ListView list, int position) {
        // A fresh row view from getView is clicked, so the click does not depend on the list being
        // laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private ActivityService startWithList() throws InterruptedException {
        ActivityService activity = Robolectric.buildActivity(ActivityService.class, new Intent()).setup().get();
        ListView list = activity.findViewById(R.id.listview_service);
        // Waits for the adapter and its three rows, since the list arrives after the bucket has
        // been read.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return activity;
    }

    /** Taps the pack's row and waits for the download to end; returns its row. */
    private int download(ActivityService activity, String name) throws InterruptedException {
        // The row is found by pack name; the wait ends when getProcessDownload reports the
        // download no longer running.
        int pos = activity.getAdapter().getPosition(name);
        clickRow(activity.findViewById(R.id.listview_service), pos);
        await(() -> !activity.getAdapter().getProcessDownload(pos));
        return pos;
    }

    /**
     * Runs the service the activity started. Robolectric gives no PendingIntent for
     * createPendingResult, so the test plays the activity manager: a broadcast PendingIntent carries
     * the service's result code to onActivityResult with the row as request code.
     */
    private void runUnpack(ActivityService activity, int requestCode) {
        // The intent the activity passed to startService, before it reaches ServiceUnpack.
        Intent started = shadowOf(app).getNextStartedService();
        // The request code is the row, so onActivityResult can tell which row was unpacked.
        started.putExtra(ActivityService.SERVICE_PINTENT, PendingIntent.getBroadcast(app, requestCode,
                new Intent("unpack_result"), PendingIntent.FLAG_MUTABLE));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                // getResultCode is the code the service sent through the PendingIntent.
                activity.onActivityResult(requestCode, getResultCode(), result);
            }
        }, new IntentFilter("unpack_result"));
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1 on the test thread.
        Robolectric.buildService(ServiceUnpack.class, started).create().startCommand(0, 1);
    }

    private long count(String table) {
        // queryNumEntries counts the table's rows.
        return DatabaseUtils.queryNumEntries(new DBHelper(app).getReadableDatabase(), table);
    }

    @Test
    public void listsPacksDownloadsOneAndMergesItsFormats() throws Exception {
        ActivityService activity = startWithList();
        DownloadAdapter adapter = activity.getAdapter();
        // An own format added before the merge; a count of 2 afterwards shows the merge kept it
        // and added the pack's one.
        new DBHelper(app).getWritableDatabase().execSQL("INSERT INTO format_bd (name, width, height) VALUES ('Own', 30, 40)");

        int pos = download(activity, FFS);
        assertTrue(adapter.getSuccess(pos));
        // The finished download keeps the pack's name in the download folder.
        assertTrue(new File(Constants.getDownloadDirectory() + FFS).exists());

        clickRow(activity.findViewById(R.id.listview_service), pos);
        ShadowDialog.getLatestDialog().findViewById(R.id.radio_merge).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_restorelibOK).performClick();
        runUnpack(activity, pos);
        await(() -> adapter.getUnpack(pos));
        assertEquals(2, count("format_bd"));
        assertEquals("Visa, small", DatabaseUtils.stringForQuery(new DBHelper(app).getReadableDatabase(),
                "SELECT name FROM format_bd WHERE width = 35 AND height = 45", null));
        // After unpacking, the pack is named with a "+" prefix, which the offline test reads as
        // unpacked.
        assertTrue(new File(Constants.getDownloadDirectory() + "+" + FFS).exists());
        activity.finish();
        // Finishing after a format change returns CHANGED_FORMAT set to true.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("CHANGED_FORMAT", false));
    }

    @Test
    public void downloadedClothesPackUnpacksIntoClothesFolder() throws Exception {
        // Written before unpacking to show that the clothes pack does not wipe other clothes
        // folders.
        write(new File(Constants.getDirectoryClothes(app) + "favorites/a.png"), "a");
        ActivityService activity = startWithList();
        int pos = download(activity, DFS);

        clickRow(activity.findViewById(R.id.listview_service), pos);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_restorelibOK).performClick();
        runUnpack(activity, pos);
        await(() -> activity.getAdapter().getUnpack(pos));
        assertArrayEquals(new byte[]{1, 2, 3},
                Files.readAllBytes(new File(Constants.getDirectoryClothes(app) + "summer/hat.png").toPath()));
        assertTrue(new File(Constants.getDirectoryClothes(app) + "favorites/a.png").exists());
    }

    @Test
    public void unpackServiceRestartedWithoutItsIntentStopsItself() {
        ServiceUnpack service = Robolectric.buildService(ServiceUnpack.class).create().get();
        // A null intent, as on a restart, makes the service stop itself.
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void packMissingFromBucketShowsAsFailedDownload() throws Exception {
        ActivityService activity = startWithList();
        int pos = download(activity, GONE);

        assertFalse(activity.getAdapter().getSuccess(pos));
        // A failed download leaves neither the pack nor a file with the "_" prefix.
        assertFalse(new File(Constants.getDownloadDirectory() + GONE).exists());
        assertFalse(new File(Constants.getDownloadDirectory() + "_" + GONE).exists());
    }

    @Test
    public void otherLanguageGetsItsOwnPacksAndTheEnglishClothes() throws Exception {
        Locale saved = Locale.getDefault();
        // Restored in the finally block, so later tests keep the default locale.
        Locale.setDefault(Locale.GERMAN);
        try {
            // Under German the "de_" pack is listed and the English format pack is not, while the
            // English clothes pack stays.
            write(new File(bucket, "files.txt"), String.join("\r\n", DFS, FFS, "de_pass_01022020.ffs"));
            ActivityService activity = Robolectric.buildActivity(ActivityService.class, new Intent()).setup().get();
            await(() -> activity.getAdapter() != null);
            assertEquals(2, activity.getAdapter().getCount());
            assertEquals(0, activity.getAdapter().getPosition("de_pass_01022020.ffs"));
            assertEquals(1, activity.getAdapter().getPosition(DFS));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void offlineListsTheDownloadedPacks() throws Exception {
        write(new File(Constants.getDownloadDirectory() + FFS), "x");
        write(new File(Constants.getDownloadDirectory() + "+" + DFS), "x");
        // No active network: the activity lists packs from the download folder only.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        DownloadAdapter adapter = Robolectric.buildActivity(ActivityService.class, new Intent()).setup().get().getAdapter();
        assertEquals(2, adapter.getCount());
        // A plain name counts as downloaded and a "+" name as unpacked.
        assertTrue(adapter.getSuccess(adapter.getPosition(FFS)));
        assertTrue(adapter.getUnpack(adapter.getPosition(DFS)));
    }

    private static boolean finishedWith(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null-safe: before any dialog exists, or without a message view, the check is false and
        // await keeps polling.
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text != null && message.equals(text.getText().toString());
    }

    @Test
    public void backupRestoredOverClearedDatabaseBringsBackRowsAndSettings() throws Exception {
        // Installed so backup and restore go through MediaStoreHost.
        MediaStoreHost.install();
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        ContentValues lib = new ContentValues();
        lib.put("date", 1000L);
        lib.put("info", "trip, summer");
        long id = db.insert("library", null, lib);
        // The shot row points to the album through parent, which the restore must remap to the new
        // id.
        db.execSQL("INSERT INTO shots (parent, id_format, name_format, date) VALUES (" + id + ", 5, 'Visa', 2000)");
        String shots = Constants.getDirectoryShots(app);
        write(new File(shots + id + "_1000.png"), "png");
        write(new File(shots + id + "_5_2000.jpeg"), "jpeg");
        write(new File(Constants.getDirectoryClothes(app) + "favorites/a.png"), "a");
        Constants.savePreferences(app, "pref2", 1);
        Constants.savePreferences(app, "printpage_left", 7);
        String done = app.getString(R.string.ASERVICE_dialogfinish_message_backup);

        ActivityService activity = startWithList();
        activity.findViewById(R.id.button_servicebd).performClick();
        // Lets the date-interval fragment show before its dialog is looked up.
        ShadowLooper.idleMainLooper();
        Dialog interval = ((FragmentDateInterval) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_DATE")).getDialog();
        ((CheckBox) interval.findViewById(R.id.FDDI_checkbox)).setChecked(true);
        interval.findViewById(R.id.FDDI_button_update).performClick();
        // The backup is done when the finish dialog shows the backup message.
        await(() -> finishedWith(done));

        // Rows and settings are cleared so that only the restore can bring them back.
        db.delete("library", null, null);
        db.delete("shots", null, null);
        Constants.savePreferences(app, "pref2", 0);
        Constants.savePreferences(app, "printpage_left", 0);
        // Choosing restore changes what button_servicebd does; the dialog's OK starts it.
        activity.findViewById(R.id.radiobutton_restorebd).performClick();
        activity.findViewById(R.id.button_servicebd).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_restorelibOK).performClick();
        await(() -> finishedWith(done));

        assertEquals("trip, summer", DatabaseUtils.stringForQuery(db, "SELECT info FROM library", null));
        long newId = DatabaseUtils.longForQuery(db, "SELECT _id FROM library", null);
        // The shot row's parent follows the album to its new id, and the shot file is renamed to
        // match.
        assertEquals(newId, DatabaseUtils.longForQuery(db, "SELECT parent FROM shots WHERE id_format = 5 AND date = 2000", null));
        assertTrue(new File(shots + newId + "_5_2000.jpeg").exists());
        assertTrue(new File(Constants.getDirectoryClothes(app) + "favorites/a.png").exists());
        assertEquals(1, Constants.getPreferences(app, "pref2", 0));
        assertEquals(7, Constants.getPreferences(app, "printpage_left", 0));
        // The screen's page checkbox shows as checked once the settings are restored.
        assertTrue(((CheckBox) activity.findViewById(R.id.checkbox_page)).isChecked());
    }

    @Test
    public void restoringAnUnreadableBackupKeepsTheClothes() throws Exception {
        MediaStoreHost.install();
        // A backup entry holding plain text, so reading it as an archive fails.
        Uri backup = Constants.GetUriFileMediaStore(app, "backup_01022020.bfs", ".bfs");
        try (OutputStream out = app.getContentResolver().openOutputStream(backup)) {
            out.write("not an archive".getBytes(StandardCharsets.UTF_8));
        }
        write(new File(Constants.getDirectoryClothes(app) + "favorites/a.png"), "a");

        ActivityService activity = startWithList();
        activity.findViewById(R.id.radiobutton_restorebd).performClick();
        activity.findViewById(R.id.button_servicebd).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_restorelibOK).performClick();
        // The failure ends with the backup_off message rather than the backup one.
        await(() -> finishedWith(app.getString(R.string.ASERVICE_dialogfinish_message_backup_off)));

        assertTrue(new File(Constants.getDirectoryClothes(app) + "favorites/a.png").exists());
    }

    @Test
    public void optimizeDropsHiddenFormatsEmptyClothesFoldersAndRowsOrFilesWithoutTheirPair() throws Exception {
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        // One visible and one hidden format; album 1 has a face file, album 2 none.
        db.execSQL("INSERT INTO format_bd (name, hide) VALUES ('kept', 0), ('hidden', 1)");
        db.execSQL("INSERT INTO library (_id, date) VALUES (1, 100), (2, 200)");
        String shots = Constants.getDirectoryShots(app);
        write(new File(shots + "1_100.png"), "png");      // album 2 has lost its face
        write(new File(shots + "9_900.png"), "stray");    // a file no row names
        write(new File(Constants.getDirectoryClothes(app) + "summer/hat.png"), "hat");
        // An empty clothes folder beside the filled "summer" one.
        new File(Constants.getDirectoryClothes(app) + "empty").mkdirs();

        ActivityService activity = startWithList();
        activity.findViewById(R.id.radiobutton_optimizebd).performClick();
        activity.findViewById(R.id.button_servicebd).performClick();
        await(() -> finishedWith(app.getString(R.string.ASERVICE_dialogfinish_message_backup)));

        // group_concat over the names gives "kept" only, so the hidden format is gone.
        assertEquals("kept", DatabaseUtils.stringForQuery(db, "SELECT group_concat(name) FROM format_bd", null));
        // The only _id left is 1: album 2, without its face, is removed.
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT group_concat(_id) FROM library", null));
        assertTrue(new File(shots + "1_100.png").exists());
        // The face file with no library row is removed.
        assertFalse(new File(shots + "9_900.png").exists());
        assertTrue(new File(Constants.getDirectoryClothes(app) + "summer/hat.png").exists());
        // Only the empty clothes folder is removed.
        assertFalse(new File(Constants.getDirectoryClothes(app) + "empty").exists());
    }

    @Test
    public void openingKeepsOnlyTheNewestVersionOfEachPackAndDropsPartialDownloads() throws Exception {
        String dir = Constants.getDownloadDirectory();
        write(new File(dir + "en_visa_01022020.ffs"), "old");
        write(new File(dir + "en_visa_05032021.ffs"), "new");
        write(new File(dir + "_" + DFS), "part");
        // Offline, opening only cleans the download folder.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(ActivityService.class, new Intent()).setup();
        // Only the newer visa pack is left: the older one and the "_" partial download are
        // deleted.
        assertArrayEquals(new String[]{"en_visa_05032021.ffs"}, new File(dir).list());
    }
}
