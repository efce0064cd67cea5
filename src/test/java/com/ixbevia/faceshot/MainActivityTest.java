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
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import android.provider.MediaStore;

import com.google.android.gms.ads.AdView;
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
    private final Application app = RuntimeEnvironment.getApplication();

    /** Plays the splash screen's part: the database from the assets with its default format. */
    @Before
    public void setUp() throws Exception {
        File db = app.getDatabasePath(Constants.DB_NAME);
        db.getParentFile().mkdirs();
        try (InputStream in = app.getAssets().open(Constants.DB_NAME)) {
            Files.copy(in, db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        DBFormat formats = new DBFormat(app);
        formats.open();
        formats.setDefaultData();
        formats.close();
    }

    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        idle();
        return c;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static Bitmap solid(int color) {
        Bitmap b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private static FragmentEditor editor(MainActivity a) {
        return (FragmentEditor) a.getSupportFragmentManager().findFragmentById(R.id.fragmentEditor);
    }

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

    /** Drawer Import, then the gallery picker hands back the photo. */
    private void pick(MainActivity a, Bitmap photo) throws Exception {
        File picked = new File(app.getCacheDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        NavigationView nav = a.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_import, 0);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
    }

    @Test
    public void pickedPhotoReachesTheEditor() throws Exception {
        MainActivity a = start().get();
        pick(a, solid(Color.rgb(30, 160, 60)));
        assertColor(Color.rgb(30, 160, 60), centre(editor(a).getImageFace()));
    }

    private static Bitmap screen(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        screen(v);
    }

    private static void menu(MainActivity a, int id) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void brushStrokeIsUndoneByBack() throws Exception {
        MainActivity a = start().get();
        pick(a, solid(Color.rgb(30, 160, 60)));
        menu(a, R.id.action_modify);
        idle();
        a.findViewById(R.id.toggleBrush).performClick();
        View ev = a.findViewById(R.id.editorView);
        int x = ev.getWidth() / 2, y = ev.getHeight() / 2;
        int before = screen(ev).getPixel(x, y);

        touch(ev, MotionEvent.ACTION_DOWN, x - 60, y);
        for (int i = 1; i <= 10; i++)
            touch(ev, MotionEvent.ACTION_MOVE, x - 60 + 12 * i, y);
        touch(ev, MotionEvent.ACTION_UP, x + 60, y);
        assertEquals(Color.WHITE, screen(ev).getPixel(x, y));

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
        assertEquals(1, spinner.getCount());
        NavigationView nav = a.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_format, 0);
        ShadowActivity.IntentForResult format = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ActivityFormat.class.getName(), format.intent.getComponent().getClassName());

        // The format screen adds a format and reports it.
        FormatStructure added = new FormatStructure();
        added.setDefaultValue();
        DBFormat formats = new DBFormat(app);
        formats.open();
        formats.add_record(added);
        formats.close();
        shadowOf(a).receiveResult(format.intent, Activity.RESULT_OK, new Intent().putExtra("updated", true));
        idle();
        assertEquals(2, spinner.getCount());
    }

    @Test
    public void formatChosenInTheBottomSheetChangesTheCropFrame() throws Exception {
        FormatStructure square = new FormatStructure();
        square.setDefaultValue();
        square.name = "Photo 50x50";
        square.width = 50;
        square.height = 50;
        DBFormat formats = new DBFormat(app);
        formats.open();
        formats.add_record(square);
        formats.close();
        MainActivity a = start().get();
        pick(a, solid(Color.rgb(30, 160, 60)));
        Bitmap before = editor(a).getImageResult(false);
        assertEquals(0.75, before.getWidth() / (double) before.getHeight(), 0.02);

        Spinner spinner = a.findViewById(R.id.spinnerFormat);
        long t = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(1);
        idle();

        Bitmap after = editor(a).getImageResult(false);
        assertEquals(1.0, after.getWidth() / (double) after.getHeight(), 0.02);
    }

    private static int count(Bitmap b, int color) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y += 4)
            for (int x = 0; x < b.getWidth(); x += 4)
                if (b.getPixel(x, y) == color) n++;
        return n;
    }

    @Test
    public void clothesChosenInClothesActivityAppearOnTheFace() throws Exception {
        File shirt = new File(Constants.getDirectoryClothes(app) + "shirts/blue.png");
        shirt.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(shirt)) {
            solid(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity a = start().get();
        pick(a, solid(Color.rgb(30, 160, 60)));
        menu(a, R.id.action_modify);
        idle();
        a.findViewById(R.id.toggleClothes).performClick();
        View ev = a.findViewById(R.id.editorView);
        assertEquals(0, count(screen(ev), Color.BLUE));

        a.findViewById(R.id.buttonAddClothes).performClick();
        ShadowActivity.IntentForResult choose = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ClothesActivity.class.getName(), choose.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(choose.intent, Activity.RESULT_OK,
                new Intent().putExtra("PATH_CLOTHES", shirt.getPath()));
        idle();

        assertTrue(count(screen(ev), Color.BLUE) > 100);
    }

    /** Closes the open tool from its menu item and answers Yes to "apply the changes?". */
    private void applyTool(MainActivity a, int item) {
        menu(a, item);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void cleanerEraserChangesTheImage() throws Exception {
        MainActivity a = start().get();
        pick(a, solid(Color.rgb(30, 160, 60)));
        menu(a, R.id.item_cleaner);
        idle();
        a.findViewById(R.id.buttonEraser).performClick();
        View cleaner = a.findViewById(R.id.cleanerView);
        int x = cleaner.getWidth() / 2, y = cleaner.getHeight() / 2;
        touch(cleaner, MotionEvent.ACTION_DOWN, x - 80, y);
        for (int i = 1; i <= 10; i++)
            touch(cleaner, MotionEvent.ACTION_MOVE, x - 80 + 16 * i, y);
        touch(cleaner, MotionEvent.ACTION_UP, x + 80, y);
        applyTool(a, R.id.item_cleaner);

        Bitmap face = editor(a).getImageFace();
        int changed = 0;
        for (int px = 0; px < face.getWidth(); px += 4)
            if (face.getPixel(px, face.getHeight() / 2) != centre(face)) changed++;
        assertColor(Color.rgb(30, 160, 60), face.getPixel(4, 4));
        assertTrue(changed + " of " + face.getWidth() / 4, changed > 0);
    }

    @Test
    public void faceTunerSmoothsTheImage() throws Exception {
        MainActivity a = start().get();
        Bitmap noisy = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 300; x++)
                noisy.setPixel(x, y, (x + y) % 2 == 0 ? Color.rgb(150, 110, 90) : Color.rgb(170, 130, 110));
        pick(a, noisy);
        Bitmap before = editor(a).getImageFace().copy(Bitmap.Config.ARGB_8888, false);

        menu(a, R.id.item_tuner);
        // The filter runs on its own thread and posts the smoothed image back.
        for (int i = 0; i < 600 && !editor(a).changedFaceTuner(); i++) {
            Thread.sleep(100);
            idle();
        }
        applyTool(a, R.id.item_tuner);

        assertFalse(before.sameAs(editor(a).getImageFace()));
    }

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
        AdView ad = findAd(editor(a).getView());
        assertNotNull(ad);
        ViewGroup frame = (ViewGroup) ad.getParent();
        View close = frame.getChildAt(frame.getChildCount() - 1);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertNull(frame.getParent());
    }

    @Test
    public void workSurvivesRecreation() throws Exception {
        ActivityController<MainActivity> c = start();
        pick(c.get(), solid(Color.rgb(40, 60, 200)));
        c.recreate();
        idle();
        assertColor(Color.rgb(40, 60, 200), centre(editor(c.get()).getImageFace()));
    }
}
