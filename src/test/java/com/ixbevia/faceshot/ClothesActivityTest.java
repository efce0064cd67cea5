/*
 * Robolectric tests of ClothesActivity. Each test seeds the app's clothes folder with 8 by 8 PNGs
 * in section folders, then starts the screen with the path the editor holds. Tests expand sections
 * by tapping, use row popup menus, long-press menus, dialogs and toolbar items, then check the
 * files on disk, the rows shown and the result intent. AsyncTask work runs inline, and the main
 * looper is idled after each action, so disk changes and UI updates are done before the asserts
 * run.
 */
package com.ixbevia.faceshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevia.faceshot.ModifyData.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ClothesActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String clothes;
    private ClothesActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask background work on the calling thread, so file moves, deletes and packing
        // finish before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Paths are built by appending names straight onto this value, as in the png helper below.
        clothes = Constants.getDirectoryClothes(app);
        png("shirts/blue.png");
        png("shirts/white.png");
        png("jackets/grey.png");
    }

    /**
     * Writes an 8 by 8 PNG and creates its section folder first.
     */
    private void png(String name) throws Exception {
        File file = new File(clothes + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void idle() {
        // Advances 300 ms of looper time, so delayed posts (popups, list updates) run before the
        // test continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Starts the screen as the editor's "add clothes" does; "*" means no clothes in the editor. */
    private Menu start(String inEditor) {
        Intent intent = new Intent(app, ClothesActivity.class).putExtra("pathFileClothes", inEditor);
        activity = Robolectric.buildActivity(ClothesActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.recycler_view);
        idle();
        // Returned so tests can fire toolbar actions such as backup, send, restore and import.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Searches only the rows currently attached to the list. View type 1 is a section header, read
     * from title_section; any other row is an item, read from title_info. Hidden texts are
     * skipped, and a missing title throws, failing the test.
     */
    private View row(String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            TextView text = holder.itemView.findViewById(
                    holder.getItemViewType() == 1 ? R.id.title_section : R.id.title_info);
            if (text.isShown() && title.contentEquals(text.getText())) return holder.itemView;
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Presses, holds for holdMillis of looper time, then lifts. In these tests 50 ms acts as a tap
     * that expands a section, and 1000 ms as a long press that opens the section's popup menu.
     */
    private void touch(View view, long holdMillis) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMillis, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** Picks an entry of the popup menu that is showing. */
    private void popupItem(int index) {
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, index, 0);
        idle();
    }

    /** The backup or send menu item, its dialog answered with the checkbox ticked. */
    private void packAll(Menu menu, int item) {
        // Opens the chosen menu item's dialog, ticks the checkbox and confirms.
        menu.performIdentifierAction(item, 0);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) choose.findViewById(R.id.checkbox_clothes_backup)).setChecked(true);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String[] files(String section) {
        // File.list gives no set order and returns null for a missing folder, so names are sorted
        // before comparing, and a missing folder fails with an exception.
        String[] names = new File(clothes + section).list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void sectionsShowAndChoosingAnImageReturnsItsPath() {
        start("*");
        // Section headers appear in upper case from their folder names, and a favourites section
        // is shown even without a folder on disk.
        row(app.getString(R.string.favorites_clothes));
        row("JACKETS");
        touch(row("SHIRTS").findViewById(R.id.title_section), 50);
        row("blue");
        row("white").findViewById(R.id.image_info).performClick();

        ShadowActivity shadow = shadowOf(activity);
        // Tapping an item's image finishes the screen with RESULT_OK and the image's full path.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(clothes + "shirts/white.png", shadow.getResultIntent().getStringExtra("PATH_CLOTHES"));
    }

    @Test
    public void movingTheEditorsClothesToFavoritesReportsTheNewPath() {
        start(clothes + "shirts/blue.png");
        touch(row("SHIRTS").findViewById(R.id.title_section), 50);
        touch(row("JACKETS").findViewById(R.id.title_section), 50);
        // Scrolling to the bottom first lets the test check that moving a row does not shift the
        // rows still in view.
        list.scrollBy(0, 1000);   // to the bottom: the rows in view must stay where they are
        idle();
        int shirts = row("SHIRTS").getTop(), jackets = row("JACKETS").getTop();
        row("blue").findViewById(R.id.action).performClick();
        // The file moves from shirts to favorites, while the sections' tops stay where they were.
        popupItem(0);   // add to favorites
        assertEquals(shirts, row("SHIRTS").getTop());
        assertEquals(jackets, row("JACKETS").getTop());

        assertArrayEquals(new String[]{"blue.png"}, files("favorites"));
        assertArrayEquals(new String[]{"white.png"}, files("shirts"));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Going home reports the editor's clothes under its new path, prefixed with removed_.
        assertEquals("removed_" + clothes + "favorites/blue.png",
                shadowOf(activity).getResultIntent().getStringExtra("PATH_CLOTHES"));
    }

    @Test
    public void deletingIsRefusedOnlyForTheEditorsClothes() {
        start(clothes + "shirts/blue.png");
        touch(row("SHIRTS").findViewById(R.id.title_section), 50);
        row("blue").findViewById(R.id.action).performClick();
        popupItem(1);   // delete
        // Deleting the clothes the editor holds shows a dialog and leaves the file in place.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(new File(clothes + "shirts/blue.png").exists());

        row("white").findViewById(R.id.action).performClick();
        popupItem(1);
        // Deleting another item removes its file at once, with no dialog to answer.
        assertArrayEquals(new String[]{"blue.png"}, files("shirts"));
    }

    @Test @Config(qualifiers = "h1000dp")   // tall enough to show every row
    public void afterDeletingTheFirstSectionEachClothesStillOpensItself() throws Exception {
        png("hats/cap.png");   // whichever section comes first, the ones after it have more rows
        start("*");
        for (String section : new String[]{"SHIRTS", "JACKETS", "HATS"})
            touch(row(section).findViewById(R.id.title_section), 50);
        // Long-presses the section header at adapter position 1 and deletes it after confirming.
        touch(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title_section), 1000);
        popupItem(1);   // delete
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Every visible item must still open its own file, so no row may keep a stale position
        // after the rows above it are removed.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title_info);
            if (!title.isShown()) continue;
            list.getChildAt(i).findViewById(R.id.image_info).performClick();
            assertEquals(title.getText() + ".png",
                    new File(shadowOf(activity).getResultIntent().getStringExtra("PATH_CLOTHES")).getName());
        }
    }

    @Test
    public void renamingASectionRenamesItsFolder() {
        start("*");
        touch(row("SHIRTS").findViewById(R.id.title_section), 1000);
        popupItem(0);   // rename
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.di_edittext)).setText("tops");
        dialog.findViewById(R.id.di_buttonOK).performClick();
        idle();

        // The folder is renamed rather than copied; its images move with it, and the header shows
        // the new name in upper case.
        assertFalse(new File(clothes + "shirts").exists());
        assertArrayEquals(new String[]{"blue.png", "white.png"}, files("tops"));
        row("TOPS");
    }

    @Test
    public void backupRestoredAfterClearingBringsTheImagesBack() throws Exception {
        MediaStoreHost host = MediaStoreHost.install();
        Menu menu = start("*");
        packAll(menu, R.id.action_clothes_backup);
        // Backup writes exactly one entry to the media store host, named with .dfs.
        assertEquals(1, host.rows.size());
        assertTrue(host.rows.get(0).getAsString("_display_name").endsWith(".dfs"));

        // These changes on disk must be undone by the clearing restore.
        new File(clothes + "shirts/blue.png").delete();
        png("jackets/extra.png");
        menu.performIdentifierAction(R.id.action_clothes_restore, 0);
        // the first choice (clear the catalogue, then restore) is checked
        ShadowDialog.getLatestDialog().findViewById(R.id.button_restorelibOK).performClick();
        idle();

        // After restoring, the catalogue matches the backup exactly: blue is back, extra.png is
        // gone, and a favorites folder exists.
        assertArrayEquals(new String[]{"blue.png", "white.png"}, files("shirts"));
        assertArrayEquals(new String[]{"grey.png"}, files("jackets"));
        assertTrue(new File(clothes + "favorites").isDirectory());
        row("SHIRTS");
    }

    @Test
    public void sendPacksTheClothesIntoTempAndSharesIt() throws Exception {
        MediaStoreHost host = MediaStoreHost.install();
        // Packing writes into this folder, so it must exist first.
        new File(Constants.getDirectoryTemp(app)).mkdirs();   // MainActivity makes it at start
        packAll(start("*"), R.id.action_clothes_send);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share goes through a chooser wrapping an application/zip send, whose stream points
        // at Temp/clothes.dfs.
        assertEquals("application/zip", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Temp/clothes.dfs"));
        try (ZipFile zip = new ZipFile(Constants.getDirectoryTemp(app) + "clothes.dfs")) {
            // The archive holds three entries, and nothing is written to the media store.
            assertEquals(3, zip.size());
        }
        assertEquals(0, host.rows.size());
    }

    @Test
    public void importOfAFileThatIsNotDfsShowsTheError() throws Exception {
        Menu menu = start("*");
        menu.performIdentifierAction(R.id.action_clothes_import, 0);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The file picker is started with request code 1002, and the result is delivered back with
        // that intent.
        assertEquals(1002, picker.requestCode);

        File file = new File(app.getCacheDir(), "clothes.zip");
        // An empty file named .zip is not a valid catalogue, so a snackbar shows the import error
        // and no dialog opens.
        file.createNewFile();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        idle();

        TextView snack = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.import_catalog_error), snack.getText().toString());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
