/*
 * Robolectric tests that drive MainActivity through its toolbar and drawer menus. They cover
 * importing a photo through a simulated gallery result, brightening it on the Result page and
 * saving it to the library, exporting a JPEG to the media store, printing a page, running the
 * guided tour, and two preference switches. Spooler shadows PrintManager so the print adapter is
 * captured instead of spooled, and setUp clears it before each test. Helpers idle the main looper
 * in 500 ms slices and poll conditions while background work finishes. pick and saveCorrectedShot
 * depend on start having set controller first.
 */
package com.ixbevia.faceshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.ixbevia.faceshot.Assistent.LayoutAssistent;
import com.ixbevia.faceshot.DataBases.DBHelper;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.ImageLoader;
import com.ixbevia.faceshot.fragments.FragmentPrint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Native graphics mode gives real pixels in decoded, exported and printed bitmaps, which the pixel
 * assertions read, and the Spooler shadow replaces PrintManager.print for every test in this
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ResultPrintPagesTest.Spooler.class)
public class ResultPrintPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Plays the print spooler: keeps what was handed to it. */
    @Implements(PrintManager.class)
    public static class Spooler {
        /**
         * Static, so the shadow instance and the test share it; a value left from a previous test
         * would satisfy the print test's await at once, which is why setUp nulls it.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter a, PrintAttributes attributes) {
            // Only the adapter is kept: the job name and attributes are dropped and no PrintJob
            // object is returned.
            adapter = a;
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        MainActivityTest.installDatabase(app);   // the splash screen's part
        // Cleared so await(() -> Spooler.adapter != null) can only pass on an adapter handed over
        // during the current test.
        Spooler.adapter = null;
    }

    private ActivityController<MainActivity> controller;

    /**
     * setup() takes the activity through create, start and resume, and the idle afterwards runs
     * what those steps posted; controller is kept because pick's away path pauses and resumes the
     * same activity.
     */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        idle();
        return controller.get();
    }

    /**
     * The paused main looper only runs posted work when told to; idleFor advances its clock by 500
     * ms and runs everything due in that window, delayed posts included.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Lets background tasks finish and posts reach the main thread. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of a 50 ms real sleep plus a 500 ms looper idle, so background
        // threads get about 5 s of real time; the closing assertTrue fails the test if the
        // condition never became true.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * performIdentifierAction runs the item as if it were tapped, with no flags.
     */
    private static void menu(MainActivity a, int id) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private void pick(MainActivity a, int color) throws Exception {
        pick(a, color, false);
    }

    /** Drawer Import; the gallery hands the photo back, covering the window meanwhile when away. */
    private void pick(MainActivity a, int color, boolean away) throws Exception {
        // A solid-colour 300 x 400 PNG in the cache directory is what the fake gallery returns,
        // through a file Uri.
        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        File picked = new File(app.getCacheDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        NavigationView nav = a.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_import, 0);
        // The shadow records the activity that Import started for a result; receiveResult matches
        // the reply to it by this intent, so Import must have started one.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // With away set, the activity is paused, stopped and restarted before the result arrives
        // and resumed only after it, as when the gallery covers the window; otherwise the result
        // reaches a resumed activity.
        if (away) controller.pause().stop().restart();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        if (away) controller.resume();
        idle();
    }

    /** Imports a grey photo, brightens it on the Result page and saves it to the library. */
    private MainActivity saveCorrectedShot() throws Exception {
        MainActivity a = start();
        // The grey has red 100, which the later pixel checks compare against.
        pick(a, Color.rgb(100, 100, 100));
        menu(a, R.id.action_result);
        idle();
        ((TrackBar) a.findViewById(R.id.trackBrightness)).progress(50);
        menu(a, R.id.action_result_save);
        idle();
        // The latest dialog is the one the save action opened for the shot's description.
        Dialog description = ShadowDialog.getLatestDialog();
        ((EditText) description.findViewById(R.id.edit_DD)).setText("passport");
        description.findViewById(R.id.button_DD_ok).performClick();
        // Saving finishes in the background, so this polls until a .jpeg exists in the shots
        // directory and the description dialog has closed.
        await(() -> shotFile() != null && !ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    private File shotFile() {
        // listFiles returns null when the directory does not exist, so both that and an empty
        // listing give null; with a single saved shot, files[0] is that shot.
        File[] files = new File(Constants.getDirectoryShots(app)).listFiles((d, n) -> n.endsWith(".jpeg"));
        return files == null || files.length == 0 ? null : files[0];
    }

    @Test
    public void correctedResultSavedToTheLibraryDecodesThroughImageLoader() throws Exception {
        saveCorrectedShot();
        SQLiteDatabase db = new DBHelper(app).getReadableDatabase();
        try (Cursor lib = db.query("library", null, null, null, null, null, null);
             Cursor shots = db.query("shots", null, null, null, null, null, null)) {
            assertEquals(1, lib.getCount());
            lib.moveToFirst();
            assertEquals("passport", lib.getString(lib.getColumnIndexOrThrow("info")));
            assertEquals(1, lib.getInt(lib.getColumnIndexOrThrow("printed")));
            assertEquals(1, shots.getCount());
            shots.moveToFirst();
            // The expected name is the library row's _id, the shot's id_format and its date,
            // joined by underscores, with .jpeg appended; for _id 1 and id_format 2 it starts with
            // 1_2_.
            String name = lib.getLong(lib.getColumnIndexOrThrow("_id")) + "_"
                    + shots.getString(shots.getColumnIndexOrThrow("id_format")) + "_"
                    + shots.getString(shots.getColumnIndexOrThrow("date")) + ".jpeg";
            assertEquals(name, shotFile().getName());
            // Beside the shot, a PNG named by the library _id and the library row's own date must
            // exist.
            assertTrue(new File(Constants.getDirectoryShots(app), lib.getLong(lib.getColumnIndexOrThrow("_id")) + "_"
                    + lib.getLong(lib.getColumnIndexOrThrow("date")) + ".png").exists());   // the face
        }
        assertNull(android.graphics.BitmapFactory.decodeFile(shotFile().getPath()));   // stored encrypted
        ImageView view = new ImageView(app);
        // fetchImage fills the view asynchronously with the image at that path and size 400, so
        // the drawable is only there after the await.
        ImageLoader.fetchImage(shotFile().getPath(), view, 400);
        await(() -> view.getDrawable() != null);
        Bitmap shot = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int centre = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
        // The input's red was 100, so a centre red above 110 shows the brightening survived
        // saving, encryption and loading back.
        assertTrue(Integer.toHexString(centre), Color.red(centre) > 110);
    }

    /** The luminance DC quantizer a JPEG encoder uses at quality q (the standard tables). */
    private static int dcQuantizer(byte[] jpeg) {
        // Scans for the DQT marker FF DB; the marker takes 2 bytes, the segment length 2 and the
        // precision/table byte 1, so offset 5 holds the first table's first value, the DC
        // quantizer. It returns -1 when no marker is found, and 16 at quality 50 with the standard
        // luminance table.
        for (int i = 0; i < jpeg.length - 5; i++)
            if ((jpeg[i] & 0xff) == 0xff && (jpeg[i + 1] & 0xff) == 0xdb) return jpeg[i + 5] & 0xff;
        return -1;
    }

    @Test
    public void exportWritesAJpegOfTheChosenQualityToDcimAndRefusesAnEmptyName() throws Exception {
        // rows gathers what the export inserts, and each row's DATA column names a file the test
        // can read back.
        MediaStoreHost store = MediaStoreHost.install();
        new File(android.os.Environment.getExternalStorageDirectory(), "DCIM").mkdirs(); // the device's camera folder
        MainActivity a = start();
        pick(a, Color.rgb(100, 100, 100));
        menu(a, R.id.action_result);
        idle();
        menu(a, R.id.action_result_export);
        idle();
        // The export dialog is a DialogFragment found by its tag, so its views are reached through
        // getDialog().
        DialogFragment export = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("DIALOG_EXPORT");
        EditText name = export.getDialog().findViewById(R.id.editFileNameExport);
        View ok = export.getDialog().findViewById(R.id.buttonOKExport);
        name.setText("");
        ok.performClick();
        idle();
        // An empty name must leave the dialog open and insert nothing.
        assertTrue(export.getDialog().isShowing());
        assertTrue(store.rows.isEmpty());

        ((SeekBar) export.getDialog().findViewById(R.id.seekbarQuality)).setProgress(40);
        name.setText("my photo");
        ok.performClick();
        await(() -> store.rows.size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        ContentValues row = store.rows.get(0);
        // The row goes to the DCIM/ relative path, and the typed name gets .jpeg appended as its
        // display name.
        assertEquals("DCIM/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("my photo.jpeg", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        byte[] jpeg = Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath());
        // quality 40: scale 5000 / 40 = 125, DC quantizer (16 * 125 + 50) / 100 = 20
        assertEquals(20, dcQuantizer(jpeg));
    }

    @Test
    public void twoShotsOnThePrintPageArePrintedOnA100x150mmBitmapInsideTheMargins() throws Exception {
        // Left and top margins in millimetres, read back below as 5 * mm and 8 * mm.
        Constants.savePreferences(app, "printpage_left", 5);
        Constants.savePreferences(app, "printpage_top", 8);
        MainActivity a = saveCorrectedShot();
        menu(a, R.id.action_print);
        idle();
        a.findViewById(R.id.floatbutton_print).performClick();
        idle();
        FragmentPrint print = (FragmentPrint) a.getSupportFragmentManager().findFragmentById(R.id.fragmentPrint);
        // getViewParamPrintPage(7) hands back the list of shots on the print page; its first child
        // is the card of the shot just saved.
        androidx.recyclerview.widget.RecyclerView shots = (androidx.recyclerview.widget.RecyclerView) print.getViewParamPrintPage(7);
        ImageView card = shots.getChildAt(0).findViewById(R.id.image_shotprint);
        await(() -> card.getDrawable() != null);
        // a tap on the upper half of the card asks for one more copy per page
        long t = android.os.SystemClock.uptimeMillis();
        // Action 0 is ACTION_DOWN and 1 is ACTION_UP, both at (5, 5) in the card's upper-left
        // corner.
        card.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, 5, 5, 0));
        card.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 1, 5, 5, 0));
        shots.getChildAt(0).findViewById(R.id.action_shotprint).performClick();
        print.addShotToPrintPage(0);   // the card menu's "add to page"
        idle();
        // The tap, the card button and the add call together leave two shots on the page.
        assertEquals(2, print.getShotsPrintPage().size());

        // The toolbar menu is rebuilt before its print item is invoked.
        a.invalidateOptionsMenu();
        idle();
        menu(a, R.id.action_print_print);
        await(() -> Spooler.adapter != null);
        Bitmap page = null;
        // The page bitmap is read by reflection from the adapter's declared Bitmap fields; the
        // loop does not stop at the first one, so the last such field wins.
        for (Field f : Spooler.adapter.getClass().getDeclaredFields())
            if (f.getType() == Bitmap.class) {
                f.setAccessible(true);
                page = (Bitmap) f.get(Spooler.adapter);
            }
        // 100 / 25.4 * 300 = 1181.1, rounded to 1181; 150 mm gives 1771.65, rounded to 1772.
        assertEquals(1181, page.getWidth());   // 100 mm at 300 dpi
        assertEquals(1772, page.getHeight());  // 150 mm
        float mm = Constants.ConvertPrintPageMMtoPX(1);
        Rect[] cells = new Rect[2];
        for (int n = 0; n < 2; n++) {
            Rect b = print.getShotsPrintPage().get(n).bounds;
            // Each shot's bounds are doubled and shifted by the rounded margins; right and bottom
            // are added to left and top, so they serve as width and height here.
            cells[n] = new Rect(Math.round(5 * mm) + b.left * 2, Math.round(8 * mm) + b.top * 2,
                    Math.round(5 * mm) + (b.left + b.right) * 2, Math.round(8 * mm) + (b.top + b.bottom) * 2);
            assertTrue(new Rect(Math.round(5 * mm), Math.round(8 * mm), 1181, 1772).contains(cells[n]));
            int c = page.getPixel(cells[n].centerX(), cells[n].centerY());
            // A centre red between 110 and 240 is brighter than the grey input but is not white
            // paper.
            assertTrue(Integer.toHexString(c), Color.red(c) > 110 && Color.red(c) < 240);
        }
        assertTrue(!Rect.intersects(cells[0], cells[1]));
        // OR-ing in 0x0f0f0f sets the low four bits of each channel, so the result equals white
        // only when every channel of this pixel, 2 mm in from the left edge and inside the 5 mm
        // margin, is at least 240.
        assertEquals(Color.WHITE, page.getPixel(Math.round(2 * mm), cells[0].centerY()) | 0x0f0f0f);
    }

    private static LayoutAssistent tour(MainActivity a) {
        // The tour's overlay is looked up among the direct children of the main layout, and null
        // means no tour is showing.
        android.view.ViewGroup main = a.findViewById(R.id.main_layout);
        for (int i = 0; i < main.getChildCount(); i++)
            if (main.getChildAt(i) instanceof LayoutAssistent) return (LayoutAssistent) main.getChildAt(i);
        return null;
    }

    private static int sheet(MainActivity a) {
        // State of the bottom-sheet behaviour attached to the shot-parameter view.
        return com.google.android.material.bottomsheet.BottomSheetBehavior.from(a.findViewById(R.id.fragmentParamShot)).getState();
    }

    /** Drawer → Guided tour; gives the tour's overlay and the sheet's state the tour found. */
    private int startTour(MainActivity a) throws Exception {
        // A photo is imported first, and the sheet state is read before the tour can change it.
        pick(a, Color.rgb(100, 100, 100));
        int sheet = sheet(a);
        NavigationView nav = a.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_helper, 0);
        assertNotNull(tour(a));
        return sheet;
    }

    @Test
    public void helperTourRunsOverTheMainWindowToItsLastStep() throws Exception {
        MainActivity a = start();
        int sheet = startTour(a);
        int nodes = tour(a).size();
        // Up to 600 idles of 500 ms each, which is 300 s of looper time, for the tour to remove
        // its overlay.
        for (int i = 0; i < 600 && tour(a) != null; i++)
            idle();
        // The tour must have reached its last node, index size - 1, before closing.
        assertEquals(nodes - 1, a.indexAnimationNode);
        assertEquals(null, tour(a));
        // Rotate and Transform are each toggled twice so every tool is opened and closed again;
        // afterwards the sheet must be in the state it had before the tour.
        for (int id : new int[] {R.id.action_rotate, R.id.action_rotate, R.id.action_transform, R.id.action_transform}) {
            menu(a, id);
            idle();
        }
        assertEquals(sheet, sheet(a));
    }

    @Test
    public void backDuringTheTourRotateStepLeavesTheSheetAsFound() throws Exception {
        MainActivity a = start();
        int sheet = startTour(a);
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // Idles until the tour has checked the Rotate item, that is, until it reaches its rotate
        // step.
        for (int i = 0; i < 600 && !toolbar.getMenu().findItem(R.id.action_rotate).isChecked(); i++)
            idle();
        a.onBackPressed();
        idle();
        assertNull(tour(a));
        // Back must remove the overlay and give the sheet back its earlier state.
        assertEquals(sheet, sheet(a));
    }

    @Test
    public void pref2OpensTheProcessPageAfterAnImport() throws Exception {
        Constants.savePreferences(app, "pref2", 1);   // as the Service screen's checkbox stores it
        MainActivity a = start();
        menu(a, R.id.action_result);
        idle();
        assertEquals(a.getString(R.string.modeResult), a.getTitle().toString());
        // The import arrives while the activity is away, and with pref2 set the title switches
        // from Result to Process.
        pick(a, Color.rgb(100, 100, 100), true);
        assertEquals(a.getString(R.string.modeProcess), a.getTitle().toString());
    }

    @Test
    public void pref3ClosesTheOpenToolInsteadOfAsking() throws Exception {
        Constants.savePreferences(app, "pref3", 1);
        MainActivity a = start();
        menu(a, R.id.action_rotate);
        idle();
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_rotate).isChecked());
        NavigationView nav = a.findViewById(R.id.nav_view);
        // With pref3 set and Rotate open, Import starts the ACTION_PICK gallery at once and
        // unchecks Rotate, with no dialog in between.
        nav.getMenu().performIdentifierAction(R.id.nav_import, 0);
        assertEquals(Intent.ACTION_PICK, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        assertTrue(!toolbar.getMenu().findItem(R.id.action_rotate).isChecked());
    }
}
