/*
 * Drives EditorView under Robolectric with native graphics. Each test inflates the editor layout,
 * gives the view a face image, markers, shot parameters and brush settings, lays it out at 480x640
 * and loads a red 384x1024 PNG. Touches go straight to onTouchEvent, and after each one the whole
 * layout is drawn to a bitmap so strokes paint as they would on a frame. The checks read pixels
 * from that drawn bitmap or from the editor's face image, covering cropping, brush with undo, box
 * selection, stamp, the transform panel, unreadable files and missing clothes.
 */
package com.ixbevia.faceshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableRow;

import com.ixbevia.faceshot.ModifyData.ModifyMode;
import com.ixbevia.faceshot.ModifyData.ModifyStruct;
import com.ixbevia.faceshot.panels.PanelTransform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorViewTest {

    /**
     * The view size; the screen coordinates in the tests and the spans in the transform test's
     * comments follow from it.
     */
    private static final int W = 480, H = 640;
    private View root;
    private EditorView editor;

    /** Inflates fragment_editor and feeds EditorView the way MainActivity and FragmentEditor do. */
    private void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        root = LayoutInflater.from(activity).inflate(R.layout.fragment_editor, null);
        editor = root.findViewById(R.id.editorView);
        // The bundled face drawable is scaled to 768 px wide with its aspect ratio kept. The
        // marker defaults get the same factor, 768 over the drawable's width, so face and markers
        // share one pixel space.
        Bitmap face = BitmapFactory.decodeResource(activity.getResources(), R.drawable.face_clothes);
        editor.setImgFace(Bitmap.createScaledBitmap(face, 768, 768 * face.getHeight() / face.getWidth(), false));
        MarkerStructure markers = new MarkerStructure();
        markers.setDefaultValue(768f / face.getWidth());
        editor.setCoordMarkers(markers);
        editor.setParamShot(new ParamShotStructure());
        editor.setModifyBrush(new ModifyStruct());
        root.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, W, H);
        // The editor is also told directly the same 480x640 it was laid out with.
        editor.setSizeView(W, H);

        // A red photo narrower than 3:4, so the 768x1024 crop gets white side bands.
        Bitmap photo = Bitmap.createBitmap(384, 1024, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // loadImgFace reads from a path, so the photo is first written to a temporary PNG.
        File file = File.createTempFile("shot", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(editor.loadImgFace(0, file.getPath()));
    }

    private Bitmap screen() {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        return b;
    }

    /** One touch event, then a frame: the editor paints the stroke into its screen bitmap while drawing. */
    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        editor.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        screen();
    }

    private void stroke(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // Ten evenly spaced MOVE events lie between the ends. For x 180 to 300 they are 192, 204,
        // and so on up to 300.
        for (int i = 1; i <= 10; i++)
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    @Test
    public void loadImgFaceCropsTo768x1024OnWhiteAndPlacesMarkers() throws Exception {
        setUp();
        Bitmap img = editor.getImgFace();
        assertEquals(768, img.getWidth());
        assertEquals(1024, img.getHeight());
        // Centred in the 768 width, the 384-wide photo spans x 192..575, so x 20 falls in the
        // white band and x 384 in the red.
        assertEquals(Color.WHITE, img.getPixel(20, 512));
        assertEquals(Color.RED, img.getPixel(384, 512));
        // The default markers in image pixels, give or take the rounding to screen pixels.
        MarkerStructure m = editor.getCoordMarker();
        assertEquals(113, m.top, 1);
        assertEquals(400, m.middle, 1);
        assertEquals(646, m.bottom, 1);
        assertEquals(384, m.horz, 1);
    }

    @Test
    public void brushStrokeChangesPixelsAndUndoRestoresThem() throws Exception {
        setUp();
        editor.setModifyMode(true);
        editor.setBrushMode(ModifyMode.BRUSH_MODE);
        editor.setBrushColor(Color.BLUE);
        editor.setBrushSize(20);
        // The centre pixel before any stroke, kept so it can be compared after the undo.
        int before = screen().getPixel(W / 2, H / 2);
        stroke(W / 2 - 60, H / 2, W / 2 + 60, H / 2);
        assertEquals(Color.BLUE, screen().getPixel(W / 2, H / 2));
        // One stroke leaves one undo step. The first undo returns true and restores the pixel; the
        // second finds nothing and returns false.
        assertTrue(editor.undo());
        assertEquals(before, screen().getPixel(W / 2, H / 2));
        assertFalse(editor.undo());
    }

    @Test
    public void boxSelectionFillPaintsOnlyTheSelectedArea() throws Exception {
        setUp();
        editor.setModifyMode(true);
        editor.setBrushMode(ModifyMode.SELECTION_MODE);
        // Type 1 gives the box selection. Dragging from (190, 270) to (290, 370) marks a 100x100
        // screen box around the centre.
        editor.setSelectionType(1);
        editor.setSelectionColor(Color.GREEN);
        Bitmap before = screen();
        stroke(W / 2 - 50, H / 2 - 50, W / 2 + 50, H / 2 + 50);
        // Clearing the area fills the box with the selection colour. x + 80, outside the box, must
        // keep its earlier pixel.
        editor.clearSelectionArea();
        Bitmap after = screen();
        assertEquals(Color.GREEN, after.getPixel(W / 2, H / 2));
        assertEquals(before.getPixel(W / 2 + 80, H / 2), after.getPixel(W / 2 + 80, H / 2));
        // Saving burns the fill into the photo itself.
        editor.saveModifyImgFace();
        // The face fills the view at 1.6x (480 to 768, 640 to 1024), so the screen centre (240,
        // 320) maps to image pixel (384, 512).
        assertEquals(Color.GREEN, editor.getImgFace().getPixel(384, 512));
    }

    @Test
    public void stampCopiesTheHeldSourceOntoTheTarget() throws Exception {
        setUp();
        editor.setModifyMode(true);
        editor.setBrushMode(ModifyMode.STAMP_MODE);
        editor.setStampMode();
        editor.setSizeStamp(40);
        // Before stamping, the centre shows the red photo.
        assertEquals(Color.RED, screen().getPixel(W / 2, H / 2));
        // Holding still for half a second on the white band takes the source point.
        touch(MotionEvent.ACTION_DOWN, 60, H / 2);
        // 700 ms of looper time passes the half-second hold, so the delayed pick runs. It takes x
        // 60, inside the white band at screen x 0..120.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP, 60, H / 2);
        // A 4 px stroke at the centre copies from the held source, so the centre turns white.
        stroke(W / 2 - 4, H / 2, W / 2, H / 2);
        assertEquals(Color.WHITE, screen().getPixel(W / 2, H / 2));
    }

    @Test
    public void transformPanelButtonsAndTrackBarDriveTheEditor() throws Exception {
        setUp();
        // The 768x1024 face fills the 480x640 view; its red middle half spans x 120..360.
        assertEquals(Color.WHITE, screen().getPixel(105, H / 2));
        // The panel is built by hand and bound to the layout's panelTransform row and to the
        // editor. showPanel leaves the plain transform button checked.
        PanelTransform panel = new PanelTransform();
        panel.setViewContainer((TableRow) root.findViewById(R.id.panelTransform));
        panel.setEditorView(editor);
        panel.showPanel();
        assertTrue(panel.buttonTransform.checked);

        // The buttons act as one group: checking the horizontal axis unchecks plain transform.
        panel.buttonTransform_horz.performClick();
        assertTrue(panel.buttonTransform_horz.checked);
        assertFalse(panel.buttonTransform.checked);
        // The bar's value goes to whichever axis is checked: 20 to horizontal here, then -10 to
        // vertical after the switch.
        panel.trackBar.progress(20);
        panel.buttonTransform_vert.performClick();
        panel.trackBar.progress(-10);
        // Back on the horizontal axis the bar shows the value kept for it.
        panel.buttonTransform_horz.performClick();
        assertEquals(20, panel.trackBar.progress());

        ModifyStruct data = editor.getDataModify();
        // Each axis keeps its own value in the editor's ModifyStruct, and plain transform stays at
        // 0.
        assertEquals(0, data.transform);
        assertEquals(20, data.transform_horz);
        assertEquals(-10, data.transform_vert);
        assertTrue(editor.transformedImgFace());
        // Stretched 1.2x horizontally, the red band now spans x 96..384.
        assertEquals(Color.RED, screen().getPixel(105, H / 2));
    }

    @Test
    public void unreadablePhotoIsRefusedAndTheFaceStays() throws Exception {
        setUp();
        File file = File.createTempFile("broken", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not an image".getBytes());
        }
        // Bytes the decoder cannot read make loadImgFace return false, and the earlier red face
        // stays.
        assertFalse(editor.loadImgFace(0, file.getPath()));
        assertEquals(Color.RED, editor.getImgFace().getPixel(384, 512));
    }

    @Test
    public void clothesWhoseFileIsGoneLeaveTheFaceDrawable() throws Exception {
        setUp();
        editor.setModifyMode(true);
        Bitmap shirt = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        shirt.eraseColor(Color.BLUE);
        File file = File.createTempFile("shirt", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shirt.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The first call loads a real 200x100 blue PNG, which makes clothes visible.
        editor.addClothes(file.getPath());
        assertTrue(editor.visibleClothes());
        // There is no file behind this path. Afterwards the centre still draws the red face, so
        // the missing file leaves the editor drawable.
        editor.addClothes(file.getPath() + ".gone");
        assertEquals(Color.RED, screen().getPixel(W / 2, H / 2));
    }
}
