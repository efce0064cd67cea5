/*
 * Drives MainActivity end to end under Robolectric with native graphics. Each test installs the
 * bundled database, starts the activity, and reaches its screens through the drawer, the toolbar
 * menu and results handed back by hand from the camera, gallery, library, format, clothes and
 * service screens. After each step the main looper is idled so posted work settles. Touches are
 * dispatched to views, which are then drawn so strokes paint. The checks read pixels from the
 * editor fragment's face and crop, from views drawn to bitmaps, from files in the temp folder or
 * MediaStore rows, and from dialogs and preferences.
 */
package com.ixbevia.faceshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import android.provider.MediaStore;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;

import com.ixbevia.faceshot.DataBases.DBFormat;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.FormatStructure;
import com.ixbevia.faceshot.fragments.FragmentEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * The application under Robolectric, used by the helpers for database, file, asset and
     * package-manager access.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Plays the splash screen's part: the database from the assets with its default format. */
    static void installDatabase(Application app) throws Exception {
        // Copies the asset over any database file already there, then writes the default format
        // through DBFormat.
        File db = app.getDatabasePath(Constants.DB_NAME);
        db.getParentFile().mkdirs();
        try (InputStream in = app.getAssets().open(Constants.DB_NAME)) {
            Files.copy(in, db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        DBFormat formats = new DBFormat(app);
        formats.open();
        // setDefaultData runs after the copy, so it writes into the fresh file. With it the format
        // spinner starts with a single entry.
        formats.setDefaultData();
        formats.close();
    }

    @Before
    public void setUp() throws Exception {
        installDatabase(app);
        // The cache is cleared before each test as well as after, so roots left by an earlier test
        // class cannot point at old folders.
        clearFileProviderRoots();
    }

    /** FileProvider keeps the first folder roots it saw in a static cache; every test has new folders. */
    @org.junit.After
    public void clearFileProviderRoots() throws Exception {
        // Reads the private static sCache field by reflection. This depends on FileProvider
        // keeping that field name.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * setup() takes the activity through create, start, resume and visible. The idle then lets
     * posted startup work finish.
     */
    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        idle();
        return c;
    }

    private void idle() {
        // Moves the main looper's clock 500 ms ahead and runs the tasks that fall due in that
        // time, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void save(File file, Bitmap b, Bitmap.CompressFormat format) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            b.compress(format, 100, out);
        }
    }

    private void addFormat(FormatStructure format) {
        DBFormat formats = new DBFormat(app);
        formats.open();
        formats.add_record(format);
        formats.close();
    }

    private static Bitmap solid(int color) {
        Bitmap b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private static FragmentEditor editor(MainActivity a) {
        return (FragmentEditor) a.getSupportFragmentManager().findFragmentById(R.id.fragmentEditor);
    }

    /**
     * Compares each channel with a tolerance under 8, because JPEG and scaling shift colours
     * slightly. On failure the message shows the actual colour in hex.
     */
    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }

    private static int centre(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void cameraPhotoReachesTheEditor() throws Exception {
        // The camera app is there to take the picture.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MainActivity a = start().get();

        // The floating button starts the capture. The test writes the JPEG itself to the intent's
        // EXTRA_OUTPUT Uri, then returns RESULT_OK with no data.
        a.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            solid(Color.rgb(200, 40, 40)).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
        idle();

        assertColor(Color.rgb(200, 40, 40), centre(editor(a).getImageFace()));
    }

    /** Clicks the drawer item and returns the screen it started for a result. */
    private static ShadowActivity.IntentForResult drawer(MainActivity a, int item) {
        NavigationView nav = a.findViewById(R.id.nav_view);
        // performIdentifierAction fires the item as if it were tapped, which runs the activity's
        // drawer handler.
        nav.getMenu().performIdentifierAction(item, 0);
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Drawer Import, then the gallery picker hands back the photo. */
    private void pick(MainActivity a, Bitmap photo) throws Exception {
        // The picked file sits in the cache folder and comes back as a file Uri in the result's
        // data.
        File picked = new File(app.getCacheDir(), "picked.png");
        save(picked, photo, Bitmap.CompressFormat.PNG);
        ShadowActivity.IntentForResult pick = drawer(a, R.id.nav_import);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
    }

    private MainActivity startWith(Bitmap photo) throws Exception {
        MainActivity a = start().get();
        pick(a, photo);
        return a;
    }

    @Test
    public void pickedPhotoReachesTheEditor() throws Exception {
        MainActivity a = startWith(solid(Color.rgb(30, 160, 60)));
        assertColor(Color.rgb(30, 160, 60), centre(editor(a).getImageFace()));
    }

    private static Bitmap screen(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Dispatched through the view tree, then drawn, so the frame in which the stroke gets
        // painted takes place.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        screen(v);
    }

    private static void menu(MainActivity a, int id) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    /** Opens a tool or page from the toolbar menu. */
    private void openTool(MainActivity a, int item) {
        menu(a, item);
        idle();
    }

    /** The photo open in the modify tool. */
    private MainActivity modifying(Bitmap photo) throws Exception {
        MainActivity a = startWith(photo);
        openTool(a, R.id.action_modify);
        return a;
    }

    @Test
    public void brushStrokeIsUndoneByBack() throws Exception {
        MainActivity a = modifying(solid(Color.rgb(30, 160, 60)));
        // toggleBrush opens the brush tool. The test expects the brush as set up here to paint
        // white across the centre.
        a.findViewById(R.id.toggleBrush).performClick();
        View ev = a.findViewById(R.id.editorView);
        int x = ev.getWidth() / 2, y = ev.getHeight() / 2;
        int before = screen(ev).getPixel(x, y);

        stroke(ev, x - 60, y, x + 60, y);
        assertEquals(Color.WHITE, screen(ev).getPixel(x, y));

        // The first Back takes the stroke back and leaves the activity running.
        a.onBackPressed();
        assertEquals(before, screen(ev).getPixel(x, y));
        assertFalse(a.isFinishing());

        // Nothing left to undo: Back asks to close the app.
        a.onBackPressed();
        AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.DCA_message), shadowOf(close).getMessage().toString());
        close.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void drawerFormatResultReloadsTheFormats() throws Exception {
        MainActivity a = start().get();
        Spinner spinner = a.findViewById(R.id.spinnerFormat);
        // At first only the default format from installDatabase is in the spinner.
        assertEquals(1, spinner.getCount());
        ShadowActivity.IntentForResult format = drawer(a, R.id.nav_format);
        assertEquals(ActivityFormat.class.getName(), format.intent.getComponent().getClassName());

        // The format screen adds a format and reports it.
        FormatStructure added = new FormatStructure();
        added.setDefaultValue();
        // The row goes straight into the database, and the result carries updated=true. On that
        // extra the activity reloads the spinner, which then has two entries.
        addFormat(added);
        shadowOf(a).receiveResult(format.intent, Activity.RESULT_OK, new Intent().putExtra("updated", true));
        idle();
        assertEquals(2, spinner.getCount());
    }

    @Test
    public void formatChosenInTheBottomSheetChangesTheCropFrame() throws Exception {
        addSquareFormat();
        MainActivity a = startWith(solid(Color.rgb(30, 160, 60)));
        // getImageResult(false) gives the current crop, which has a 3:4 ratio with the default
        // format.
        Bitmap before = editor(a).getImageResult(false);
        assertEquals(0.75, before.getWidth() / (double) before.getHeight(), 0.02);

        Bitmap after = chooseSquareFormat(a, a.findViewById(R.id.spinnerFormat));
        assertEquals(1.0, after.getWidth() / (double) after.getHeight(), 0.02);
    }

    private void addSquareFormat() {
        FormatStructure square = new FormatStructure();
        square.setDefaultValue();
        // 50x50 gives a 1:1 crop; the other fields keep their setDefaultValue values.
        square.name = "Photo 50x50";
        square.width = 50;
        square.height = 50;
        addFormat(square);
    }

    /** Picks the square format in the format spinner as a user does; gives the crop frame. */
    private Bitmap chooseSquareFormat(MainActivity a, Spinner spinner) {
        long t = SystemClock.uptimeMillis();
        // A DOWN touch comes before setSelection, as a user's tap would. Index 1 is the square
        // format, added after the default.
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(1);
        idle();
        return editor(a).getImageResult(false);
    }

    /**
     * Counts matches on a 4 px grid, so a result of n stands for about 16n pixels.
     */
    private static int count(Bitmap b, int color) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y += 4)
            for (int x = 0; x < b.getWidth(); x += 4)
                if (b.getPixel(x, y) == color) n++;
        return n;
    }

    private File shirt;   // a blue shirt PNG in the clothes folder

    /** Writes the shirt and opens a photo in the modify tool's clothes panel. */
    private MainActivity clothesPanel() throws Exception {
        // The shirt goes into a shirts subfolder of the clothes folder before the activity starts.
        shirt = new File(Constants.getDirectoryClothes(app) + "shirts/blue.png");
        save(shirt, solid(Color.BLUE), Bitmap.CompressFormat.PNG);
        MainActivity a = modifying(solid(Color.rgb(30, 160, 60)));
        a.findViewById(R.id.toggleClothes).performClick();
        return a;
    }

    /** The editor's "add clothes"; ClothesActivity's result hands back the path. */
    private ShadowActivity.IntentForResult addClothes(MainActivity a, String path) {
        a.findViewById(R.id.buttonAddClothes).performClick();
        ShadowActivity.IntentForResult choose = shadowOf(a).getNextStartedActivityForResult();
        // The result carries the chosen path under PATH_CLOTHES.
        shadowOf(a).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().putExtra("PATH_CLOTHES", path));
        idle();
        return choose;
    }

    @Test
    public void clothesChosenInClothesActivityAppearOnTheFace() throws Exception {
        MainActivity a = clothesPanel();
        View ev = a.findViewById(R.id.editorView);
        assertEquals(0, count(screen(ev), Color.BLUE));

        ShadowActivity.IntentForResult choose = addClothes(a, shirt.getPath());
        assertEquals(ClothesActivity.class.getName(), choose.intent.getComponent().getClassName());
        // Over 100 grid hits, about 1600 pixels, show the shirt drawn over the face.
        assertTrue(count(screen(ev), Color.BLUE) > 100);
    }

    /** Closes the open tool from its menu item and answers Yes to "apply the changes?". */
    private void applyTool(MainActivity a, int item) {
        openTool(a, item);
        // The latest alert dialog is the apply question raised by choosing the tool's item again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A photo open in the cleaner with the eraser on. */
    private MainActivity erasing() throws Exception {
        MainActivity a = startWith(solid(Color.rgb(30, 160, 60)));
        openTool(a, R.id.item_cleaner);
        a.findViewById(R.id.buttonEraser).performClick();
        return a;
    }

    @Test
    public void cleanerEraserChangesTheImage() throws Exception {
        MainActivity a = erasing();
        View cleaner = a.findViewById(R.id.cleanerView);
        int x = cleaner.getWidth() / 2, y = cleaner.getHeight() / 2;
        // A 160 px horizontal stroke through the centre of the cleaner.
        stroke(cleaner, x - 80, y, x + 80, y);
        applyTool(a, R.id.item_cleaner);

        Bitmap face = editor(a).getImageFace();
        int changed = 0;
        // Counts middle-row samples, taken every 4 px, that differ from the face's centre pixel.
        // Any count above zero means the row is no longer uniform, while the corner at (4, 4) must
        // still be green.
        for (int px = 0; px < face.getWidth(); px += 4)
            if (face.getPixel(px, face.getHeight() / 2) != centre(face)) changed++;
        assertColor(Color.rgb(30, 160, 60), face.getPixel(4, 4));
        assertTrue(changed + " of " + face.getWidth() / 4, changed > 0);
    }

    @Test
    public void faceTunerSmoothsTheImage() throws Exception {
        Bitmap noisy = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        // A one-pixel checkerboard of two skin tones, 20 apart in each channel, gives the filter
        // noise to smooth.
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 300; x++)
                noisy.setPixel(x, y, (x + y) % 2 == 0 ? Color.rgb(150, 110, 90) : Color.rgb(170, 130, 110));
        MainActivity a = startWith(noisy);
        Bitmap before = editor(a).getImageFace().copy(Bitmap.Config.ARGB_8888, false);

        menu(a, R.id.item_tuner);
        // The filter runs on its own thread and posts the smoothed image back.
        for (int i = 0; i < 600 && !editor(a).changedFaceTuner(); i++) {
            Thread.sleep(100);
            idle();
        }
        applyTool(a, R.id.item_tuner);

        // The copy taken before the tuner ran is compared pixel by pixel with the face after
        // applying.
        assertFalse(before.sameAs(editor(a).getImageFace()));
    }

    /**
     * Depth-first search of the view tree for the first AdView; returns null if there is none.
     */
    private static AdView findAd(View v) {
        if (v instanceof AdView) return (AdView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AdView ad = findAd(((ViewGroup) v).getChildAt(i));
                if (ad != null) return ad;
            }
        return null;
    }

    @Test
    public void lockedAppShowsTheAdBannerUntilItIsClosed() {
        MainActivity a = start().get();
        // The process, result and print pages must each show a banner.
        for (int page : new int[]{R.id.action_process, R.id.action_result, R.id.action_print}) {
            openTool(a, page);
            AdView ad = findAd(a.findViewById(R.id.container_content));
            assertNotNull(ad);
            ViewGroup frame = (ViewGroup) ad.getParent();
            // The close control is the last child of the banner's frame. Clicking it detaches the
            // whole frame from its parent.
            View close = frame.getChildAt(frame.getChildCount() - 1);
            assertEquals(View.VISIBLE, close.getVisibility());
            close.performClick();
            assertNull(frame.getParent());
        }
    }

    @Test
    public void workSurvivesRecreation() throws Exception {
        ActivityController<MainActivity> c = start();
        pick(c.get(), solid(Color.rgb(40, 60, 200)));
        // recreate destroys the activity and rebuilds it from saved state; the picked photo must
        // still be the editor's face.
        c.recreate();
        idle();
        assertColor(Color.rgb(40, 60, 200), centre(editor(c.get()).getImageFace()));
    }

    private static Bitmap halves(int left, int right) {
        Bitmap b = solid(left);
        // Paints the right half, x 150..300 of the 300 px width, in the second colour.
        new Canvas(b).drawRect(150, 0, 300, 400, paint(right));
        return b;
    }

    private static android.graphics.Paint paint(int color) {
        android.graphics.Paint p = new android.graphics.Paint();
        p.setColor(color);
        return p;
    }

    private static void stroke(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++)
            touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    @Test
    public void albumChosenInTheLibraryOpensItsFaceInTheEditor() throws Exception {
        com.ixbevia.faceshot.DataBases.DBShots db = new com.ixbevia.faceshot.DataBases.DBShots(app);
        db.open();
        long id = db.addRecord_library(1234, "passport", 1);
        db.close();
        // The file name is built from the new row's id and the 1234 passed above, the same two
        // values sent in album_data.
        save(new File(Constants.getDirectoryShots(app), id + "_1234.png"), solid(Color.rgb(120, 40, 160)), Bitmap.CompressFormat.PNG);
        MainActivity a = start().get();
        ShadowActivity.IntentForResult library = drawer(a, R.id.nav_directory);
        assertEquals(ActivityLibrary.class.getName(), library.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(library.intent, Activity.RESULT_OK,
                new Intent().putExtra("album_data", new String[]{String.valueOf(id), "1234"}));
        idle();
        assertColor(Color.rgb(120, 40, 160), centre(editor(a).getImageFace()));
    }

    @Test
    public void draggingTheCentreMarkerMovesTheCropFrame() throws Exception {
        MainActivity a = startWith(halves(Color.RED, Color.BLUE));
        Bitmap before = editor(a).getImageResult(false);
        assertColor(Color.RED, before.getPixel(before.getWidth() * 2 / 5, before.getHeight() / 2));
        View ev = a.findViewById(R.id.editorView);
        // Nine tenths of the way down the view is where this test grabs the centre marker.
        // Dragging it a fifth of the width to the right moves the crop so that its 2/5 column
        // lands in the blue half.
        int x = ev.getWidth() / 2, y = ev.getHeight() * 9 / 10;
        stroke(ev, x, y, x + ev.getWidth() / 5, y);
        Bitmap after = editor(a).getImageResult(false);
        assertColor(Color.BLUE, after.getPixel(after.getWidth() * 2 / 5, after.getHeight() / 2));
    }

    @Test
    public void mirrorAppliedFromTheRotatePanelFlipsTheFace() throws Exception {
        MainActivity a = startWith(halves(Color.RED, Color.BLUE));
        openTool(a, R.id.action_rotate);
        a.findViewById(R.id.buttonRotateHorz).performClick();
        applyTool(a, R.id.action_rotate);
        Bitmap face = editor(a).getImageFace();
        // After the horizontal mirror, blue is on the left and red on the right.
        assertColor(Color.BLUE, face.getPixel(face.getWidth() / 4, face.getHeight() / 2));
        assertColor(Color.RED, face.getPixel(face.getWidth() * 3 / 4, face.getHeight() / 2));
    }

    @Test
    public void horizontalStretchAppliedFromTheTransformPanelWidensTheFace() throws Exception {
        Bitmap band = solid(Color.WHITE);
        // Red spans x 75..225 of 300, the middle half.
        new Canvas(band).drawRect(75, 0, 225, 400, paint(Color.RED));
        MainActivity a = startWith(band);
        openTool(a, R.id.action_transform);
        a.findViewById(R.id.buttonTransform_horz).performClick();
        ((TrackBar) a.findViewById(R.id.trackbarTransform)).progress(20);
        applyTool(a, R.id.action_transform);
        Bitmap face = editor(a).getImageFace();
        // The red middle half (192..576 of 768) stretched 1.2x spans 154..614.
        assertColor(Color.RED, face.getPixel(170, face.getHeight() / 2));
        assertColor(Color.WHITE, face.getPixel(140, face.getHeight() / 2));
    }

    @Test
    public void boxSelectionCutFillsTheAreaWithTheSelectionColour() throws Exception {
        MainActivity a = modifying(solid(Color.rgb(30, 160, 60)));
        a.findViewById(R.id.buttonSelection).performClick();
        // buttonSelectionBox picks the box shape, and the drag then marks a 100x100 screen box
        // around the centre.
        a.findViewById(R.id.buttonSelectionBox).performClick();
        View ev = a.findViewById(R.id.editorView);
        int x = ev.getWidth() / 2, y = ev.getHeight() / 2;
        stroke(ev, x - 50, y - 50, x + 50, y + 50);
        // The cut fills the box with the selection colour, which the test expects to be white; the
        // corner keeps its green.
        a.findViewById(R.id.buttonCutSelection).performClick();
        applyTool(a, R.id.action_modify);
        Bitmap face = editor(a).getImageFace();
        assertColor(Color.WHITE, centre(face));
        assertColor(Color.rgb(30, 160, 60), face.getPixel(10, 10));
    }

    @Test
    public void stampCopiesTheHeldSourceIntoTheFace() throws Exception {
        MainActivity a = modifying(halves(Color.RED, Color.BLUE));
        a.findViewById(R.id.buttonStamp).performClick();
        ((android.widget.SeekBar) a.findViewById(R.id.seekbarSizeStamp)).setProgress(40);
        View ev = a.findViewById(R.id.editorView);
        int y = ev.getHeight() / 2;
        // Holding still on the red half takes the source point.
        touch(ev, MotionEvent.ACTION_DOWN, ev.getWidth() / 4, y);
        // 700 ms held still passes the hold time, so the source is taken on the red half.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        touch(ev, MotionEvent.ACTION_UP, ev.getWidth() / 4, y);
        // A 4 px stroke three quarters of the way across, on the blue half.
        stroke(ev, ev.getWidth() * 3 / 4 - 4, y, ev.getWidth() * 3 / 4, y);
        applyTool(a, R.id.action_modify);
        Bitmap face = editor(a).getImageFace();
        int reddish = 0;   // the right half was all blue
        for (int py = 0; py < face.getHeight(); py += 4)
            for (int px = face.getWidth() / 2 + 4; px < face.getWidth(); px += 4)
                if (Color.red(face.getPixel(px, py)) > Color.blue(face.getPixel(px, py))) reddish++;
        assertTrue(reddish > 10);
    }

    /** The chooser the app started, and the intent it wraps. */
    private static Intent shared(MainActivity a) {
        // The app starts a chooser that wraps an ACTION_SEND intent. Both actions are checked
        // before the inner intent is returned.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times, each a 50 ms sleep followed by a looper idle, about five seconds
        // in all. It fails if the condition never holds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void okExport(MainActivity a, String name) {
        // Finds the export dialog by its DIALOG_EXPORT tag, types the file name and presses OK.
        androidx.fragment.app.DialogFragment export = (androidx.fragment.app.DialogFragment)
                a.getSupportFragmentManager().findFragmentByTag("DIALOG_EXPORT");
        ((android.widget.EditText) export.getDialog().findViewById(R.id.editFileNameExport)).setText(name);
        export.getDialog().findViewById(R.id.buttonOKExport).performClick();
    }

    @Test
    public void sentResultIsAJpegInTempHandedToTheChooser() throws Exception {
        MainActivity a = startWith(solid(Color.rgb(200, 40, 40)));
        openTool(a, R.id.action_result);
        // Earlier started activities are dropped, so the next one seen is the share chooser.
        shadowOf(a).clearNextStartedActivities();
        openTool(a, R.id.action_result_send);
        okExport(a, "my shot");
        // The name typed in the dialog plus .jpeg, in the temp folder.
        File sent = new File(Constants.getDirectoryTemp(app), "my shot.jpeg");
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent send = shared(a);
        assertEquals("image/jpeg", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The temp file decodes back to the photo's colour, within the JPEG tolerance.
        assertColor(Color.rgb(200, 40, 40), centre(android.graphics.BitmapFactory.decodeFile(sent.getPath())));
    }

    /** A saved shot marked for printing, placed on the print page from its card menu. */
    private MainActivity printPageWithOneShot() throws Exception {
        com.ixbevia.faceshot.DataBases.DBShots db = new com.ixbevia.faceshot.DataBases.DBShots(app);
        db.open();
        long id = db.addRecord_library(1234, "passport", 1);
        // The shot's file name below is built from the id and from the 2 and 5678 passed in this
        // call.
        db.save_shot(id, 2, "35x45", 5678, 1234, 1, 0, 1);
        db.close();
        File shot = new File(Constants.getDirectoryShots(app), id + "_2_5678.jpeg");
        save(shot, solid(Color.rgb(200, 40, 40)), Bitmap.CompressFormat.JPEG);
        // Encrypted in place by the app's Constants.encryptFile before the activity starts.
        Constants.encryptFile(shot.getPath());
        MainActivity a = start().get();
        openTool(a, R.id.action_print);
        a.findViewById(R.id.floatbutton_print).performClick();
        idle();
        com.ixbevia.faceshot.fragments.FragmentPrint print = (com.ixbevia.faceshot.fragments.FragmentPrint)
                a.getSupportFragmentManager().findFragmentById(R.id.fragmentPrint);
        // getViewParamPrintPage(7) returns the card list, which the test casts to RecyclerView.
        androidx.recyclerview.widget.RecyclerView cards = (androidx.recyclerview.widget.RecyclerView) print.getViewParamPrintPage(7);
        // Waits for the first card's thumbnail to load before opening its menu.
        await(() -> ((android.widget.ImageView) cards.getChildAt(0).findViewById(R.id.image_shotprint)).getDrawable() != null);
        cards.getChildAt(0).findViewById(R.id.action_shotprint).performClick();
        idle();
        // The card menu opens as a popup; its list's first entry is the add.
        android.widget.ListView items = (android.widget.ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        items.performItemClick(items.getChildAt(0), 0, 0);   // "add to page"
        idle();
        assertEquals(1, print.getShotsPrintPage().size());
        return a;
    }

    @Test
    public void sentPrintPageIsAJpegInTempHandedToTheChooser() throws Exception {
        MainActivity a = printPageWithOneShot();
        shadowOf(a).clearNextStartedActivities();
        menu(a, R.id.action_send_print);
        await(() -> a.getSupportFragmentManager().findFragmentByTag("DIALOG_EXPORT") != null);
        okExport(a, "page");
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent send = shared(a);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        Bitmap page = android.graphics.BitmapFactory.decodeFile(new File(Constants.getDirectoryTemp(app), "page.jpeg").getPath());
        assertEquals(1181, page.getWidth());
    }

    @Test
    public void pageCheckboxOfTheServiceScreenOpensTheProcessPageAfterAnImport() throws Exception {
        // With no active network set before the activity starts.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        openTool(a, R.id.action_result);
        ShadowActivity.IntentForResult service = drawer(a, R.id.nav_service);
        // MainActivity is paused and stopped while ActivityService runs, as when another screen is
        // on top.
        c.pause().stop();
        // ActivityService is built from the exact intent that MainActivity started, so it sees the
        // same extras.
        ActivityService s = Robolectric.buildActivity(ActivityService.class, service.intent).setup().get();
        s.findViewById(R.id.checkbox_page).performClick();
        s.finish();
        c.restart();
        // The service screen's own result code and data are handed back, and then MainActivity
        // resumes.
        shadowOf(a).receiveResult(service.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        c.resume();
        idle();
        // The result page stays open after the service result; only the import that follows
        // switches the title to the process page.
        assertEquals(a.getString(R.string.modeResult), a.getTitle().toString());
        pick(a, solid(Color.rgb(30, 160, 60)));
        assertEquals(a.getString(R.string.modeProcess), a.getTitle().toString());
    }

    @Test
    public void savedCorrectionPresetLoadsBackIntoTheControls() throws Exception {
        MainActivity a = startWith(solid(Color.rgb(100, 100, 100)));
        openTool(a, R.id.action_result);
        int[] ids = {R.id.trackBrightness, R.id.trackColor1, R.id.trackColor2, R.id.trackColor3};
        int[] values = {50, 20, -10, 30};
        // Sets brightness to 50 and the three colour tracks to 20, -10 and 30.
        for (int i = 0; i < ids.length; i++) ((TrackBar) a.findViewById(ids[i])).progress(values[i]);
        menu(a, R.id.action_result_saveparam);
        // Zeroed, so that loading has to bring each value back.
        for (int id : ids) ((TrackBar) a.findViewById(id)).progress(0);
        a.invalidateOptionsMenu();   // the load item is enabled once the preset file exists
        idle();
        menu(a, R.id.action_result_loadparam);
        for (int i = 0; i < ids.length; i++) assertEquals(values[i], ((TrackBar) a.findViewById(ids[i])).progress());
    }

    @Test
    public void cleanerStrokeIsUndoneByBack() throws Exception {
        MainActivity a = erasing();
        View cleaner = a.findViewById(R.id.cleanerView);
        Bitmap before = screen(cleaner);
        int x = cleaner.getWidth() / 2, y = cleaner.getHeight() / 2;
        stroke(cleaner, x - 80, y, x + 80, y);
        assertFalse(before.sameAs(screen(cleaner)));
        a.onBackPressed();
        assertTrue(before.sameAs(screen(cleaner)));
        // The undo also leaves the cleaner with no history.
        assertFalse(editor(a).isHistoryCleaner());
    }

    @Test
    public void printMarginIsClampedAndStoredWhenItsFieldLosesFocus() throws Exception {
        MainActivity a = start().get();
        openTool(a, R.id.action_print);
        openTool(a, R.id.action_param_print);
        android.widget.EditText top = a.findViewById(R.id.edit_print_top);
        top.requestFocus();
        // 15 is above the limit. Moving focus to the left field commits it, clamping to 10 and
        // storing printpage_top.
        top.setText("15");
        a.findViewById(R.id.edit_print_left).requestFocus();
        assertEquals("10", top.getText().toString());
        assertEquals(10, Constants.getPreferences(app, "printpage_top", 0));
    }

    @Test
    public void exportedPrintPageIsAJpegInDcim() throws Exception {
        // The test reads the export's MediaStore rows through store.rows.
        MediaStoreHost store = MediaStoreHost.install();
        MainActivity a = printPageWithOneShot();
        menu(a, R.id.action_export_print);
        await(() -> a.getSupportFragmentManager().findFragmentByTag("DIALOG_EXPORT") != null);
        okExport(a, "page");
        await(() -> store.rows.size() == 1   // the row comes first; IS_PENDING 0 once the JPEG is written
                && Integer.valueOf(0).equals(store.rows.get(0).getAsInteger(MediaStore.MediaColumns.IS_PENDING)));
        ContentValues row = store.rows.get(0);
        // The export goes to DCIM under the typed name, and the file in the DATA column decodes at
        // the page width.
        assertEquals("DCIM/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("page.jpeg", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(1181, android.graphics.BitmapFactory.decodeFile(row.getAsString(MediaStore.MediaColumns.DATA)).getWidth());
    }

    @Test
    public void deniedStoragePermissionAsksAgainThenClosesTheApp() {
        MainActivity a = start().get();
        // Denied for both requested permissions.
        int[] denied = {android.content.pm.PackageManager.PERMISSION_DENIED, android.content.pm.PackageManager.PERMISSION_DENIED};
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, denied);
        // Yes on the explanation dialog asks again, which gives a new request object.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest again = shadowOf(a).getLastRequestedPermission();
        assertTrue(again != ask);
        a.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, denied);
        // After the second denial, No finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void clothesReportedDeletedByClothesActivityLeaveTheFace() throws Exception {
        MainActivity a = clothesPanel();
        View ev = a.findViewById(R.id.editorView);
        addClothes(a, shirt.getPath());
        assertTrue(count(screen(ev), Color.BLUE) > 100);

        // The path "deleted" comes back as the clothes result, and afterwards no blue is left on
        // the face.
        addClothes(a, "deleted");
        assertEquals(0, count(screen(ev), Color.BLUE));
    }

    @Test
    public void photoPickedWhileTheResultPageWasRecreatedReachesTheEditorOnce() throws Exception {
        ActivityController<MainActivity> c = start();
        openTool(c.get(), R.id.action_result);
        ShadowActivity.IntentForResult pick = drawer(c.get(), R.id.nav_import);
        File picked = new File(app.getCacheDir(), "picked.png");
        save(picked, solid(Color.rgb(40, 60, 200)), Bitmap.CompressFormat.PNG);
        // The app is killed while the gallery is open; the new one gets the result before it resumes.
        android.os.Bundle state = new android.os.Bundle();
        // Saves state and destroys the activity; the new controller is created and restored from
        // that same bundle.
        c.pause().stop().saveInstanceState(state).destroy();
        c = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class))
                .create(state).start().restoreInstanceState(state).postCreate(state);
        // The result arrives between postCreate and resume, so the activity has to apply it with
        // the result page restored.
        shadowOf(c.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        c.resume().visible();
        idle();
        assertEquals(c.get().getString(R.string.modeResult), c.get().getTitle().toString());
        assertColor(Color.rgb(40, 60, 200), centre(editor(c.get()).getImageFace()));
        // Going to Process and back does not import the gallery file over the face again.
        save(picked, solid(Color.rgb(200, 40, 40)), Bitmap.CompressFormat.PNG);
        openTool(c.get(), R.id.action_process);
        openTool(c.get(), R.id.action_result);
        assertColor(Color.rgb(40, 60, 200), centre(editor(c.get()).getImageFace()));
    }

    @Test
    public void pickedJpegTakenSidewaysIsTurnedUpright() throws Exception {
        File photo = new File(app.getCacheDir(), "sideways.jpg");
        save(photo, halves(Color.RED, Color.BLUE), Bitmap.CompressFormat.JPEG);
        androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(photo.getPath());
        // The orientation tag is written into the saved JPEG, which holds red on the left and blue
        // on the right.
        exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION, "6");   // ROTATE_90
        exif.saveAttributes();
        MainActivity a = start().get();
        ShadowActivity.IntentForResult pick = drawer(a, R.id.nav_import);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        // Turned a quarter clockwise, the red left half is on top.
        Bitmap face = editor(a).getImageFace();
        assertColor(Color.RED, face.getPixel(face.getWidth() / 4, face.getHeight() / 4));
        assertColor(Color.BLUE, face.getPixel(face.getWidth() / 4, face.getHeight() * 3 / 4));
    }

    @Test
    public void pipetteHeldOnThePhotoGivesTheBrushItsColour() throws Exception {
        MainActivity a = modifying(solid(Color.rgb(30, 160, 60)));
        a.findViewById(R.id.toggleBrush).performClick();
        a.findViewById(R.id.buttonPipetteBrush).performClick();
        View ev = a.findViewById(R.id.editorView);
        touch(ev, MotionEvent.ACTION_DOWN, ev.getWidth() / 2, ev.getHeight() / 2);
        // 1.5 s of held touch lets the pipette's delayed pick run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        touch(ev, MotionEvent.ACTION_UP, ev.getWidth() / 2, ev.getHeight() / 2);
        idle();
        View swatch = a.findViewById(R.id.viewBrushColor);
        // The swatch's background is a ColorDrawable holding the picked colour.
        assertColor(Color.rgb(30, 160, 60), ((android.graphics.drawable.ColorDrawable) swatch.getBackground()).getColor());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeFormatPanelSitsBesideTheEditorAndGivesWayToTools() throws Exception {
        addSquareFormat();
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        pick(a, solid(Color.rgb(30, 160, 60)));
        // In landscape the format panel is scroll_paramshot, placed to the right of the editor.
        View panel = a.findViewById(R.id.scroll_paramshot);
        assertTrue(panel.isShown());
        assertTrue(panel.getLeft() >= a.findViewById(R.id.editorView).getWidth());

        Bitmap frame = chooseSquareFormat(a, panel.findViewById(R.id.spinnerFormat));
        assertEquals(1.0, frame.getWidth() / (double) frame.getHeight(), 0.02);
        EditText height = panel.findViewById(R.id.editHeight);
        height.requestFocus();
        // Height 100 against width 50 gives a ratio of 0.5. It is committed when focus moves to
        // the width field.
        height.setText("100");
        panel.findViewById(R.id.editWidth).requestFocus();
        frame = editor(a).getImageResult(false);
        assertEquals(0.5, frame.getWidth() / (double) frame.getHeight(), 0.02);

        // Opening modify hides the panel, and choosing modify again closes the tool and shows the
        // panel.
        openTool(a, R.id.action_modify);
        assertFalse(panel.isShown());
        openTool(a, R.id.action_modify);
        assertTrue(panel.isShown());

        // Back in portrait after recreate, the panel is the collapsed bottom sheet. The square
        // format at index 1 and the 0.5 crop are kept.
        RuntimeEnvironment.setQualifiers("port");
        c.recreate();
        idle();
        View sheet = c.get().findViewById(R.id.fragmentParamShot);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(sheet).getState());
        assertEquals(1, ((Spinner) sheet.findViewById(R.id.spinnerFormat)).getSelectedItemPosition());
        frame = editor(c.get()).getImageResult(false);
        assertEquals(0.5, frame.getWidth() / (double) frame.getHeight(), 0.02);
        assertColor(Color.rgb(30, 160, 60), centre(editor(c.get()).getImageFace()));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void resultPageShowsThePhotoBesideTheCorrectionPanelAndTheBannerCanBeClosed() throws Exception {
        // Runs first in the w360dp-h640dp portrait, then with +land added.
        for (String turn : new String[]{"", "+land"}) {
            if (!turn.isEmpty()) RuntimeEnvironment.setQualifiers(turn);
            MainActivity a = startWith(solid(Color.rgb(100, 100, 100)));
            openTool(a, R.id.action_result);
            View photo = a.findViewById(R.id.imageResult), panel = a.findViewById(R.id.fragment_correction);
            android.graphics.Rect shown = new android.graphics.Rect(), bar = new android.graphics.Rect();
            assertTrue(photo.getGlobalVisibleRect(shown) && panel.getGlobalVisibleRect(bar));
            // The photo and the correction panel must not overlap, and the photo must show more
            // than 200 px each way.
            assertFalse(turn, android.graphics.Rect.intersects(shown, bar));
            assertTrue(turn, shown.width() > 200 && shown.height() > 200);
            int before = centre(screen(photo));
            ((TrackBar) a.findViewById(R.id.trackBrightness)).progress(50);
            assertTrue(centre(screen(photo)) != before);

            ViewGroup frame = (ViewGroup) findAd(a.findViewById(R.id.layoutResult)).getParent();
            View close = frame.getChildAt(frame.getChildCount() - 1);
            android.graphics.Rect button = new android.graphics.Rect();
            assertTrue(close.getGlobalVisibleRect(button));
            // The close button's visible area equals its full size, so nothing covers it.
            assertEquals(turn, close.getWidth() * close.getHeight(), button.width() * button.height());
            assertFalse(turn, android.graphics.Rect.intersects(button, bar));
            close.performClick();
            assertNull(frame.getParent());
        }
    }
}
