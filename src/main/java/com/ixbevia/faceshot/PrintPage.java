/*
 * Keeps an ordered list of ShotPrint cells on a print page, places them with a first-fit search,
 * and draws and edits them through a view transform. fits and findFreePlace work in the half-pixel
 * bounds units, while cellRect doubles them into page pixels for drawing and hit tests. Previews
 * are decoded lazily into storage by UID at reduced size, and sizes keeps each image's full
 * dimensions, which placement needs. pageToView draws the page and its inverse viewToPage turns
 * touches and drag offsets back into page pixels, so updateMatrix must run after every size, zoom
 * or pan change.
 */
package com.ixbevia.faceshot;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.PrintPageData.PageParam;
import com.ixbevia.faceshot.PrintPageData.ShotPrint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/**
 * The 100 x 150 mm print page with the shots placed on it. Page geometry is kept in print pixels
 * (300 dpi, portrait). ShotPrint.bounds is in half print pixels from the top-left corner of the
 * printable area, with right and bottom holding width and height, as PrintPageSaver reads it. A
 * shot's cell is its image plus a 1 mm border on each side. In landscape the page is shown turned
 * a quarter left, and PageParam comes in screen terms.
 *
 * Tap a shot to select it, drag it to move it (a drop over another shot puts it back), tap the
 * selected shot for rotate and delete; pinch to zoom.
 */
public class PrintPage extends View {

    /**
     * Print pixels per millimetre; every page length below is derived from it once, at
     * construction.
     */
    private final float MM = Constants.ConvertPrintPageMMtoPX(1);
    final int PAGE_W = Math.round(100 * MM);
    final int PAGE_H = Math.round(150 * MM);
    final int BORDER = Math.round(1 * MM);
    /**
     * Previews are decoded at a quarter of full size in each direction, a sixteenth of the pixels.
     */
    private final int PREVIEW_SAMPLE = 4;

    private final Context context;
    /**
     * The printable area in page pixels: the page minus the margins from setPageParam, starting as
     * the whole page.
     */
    final Rect area = new Rect();
    /**
     * Order matters: later shots draw on top and win hit tests.
     */
    private ArrayList<ShotPrint> listShot = new ArrayList<>();
    // UID -> preview bitmap (null while not loaded) and UID -> full size in print pixels
    private final HashMap<String, Bitmap> storage = new HashMap<>();
    private final HashMap<String, int[]> sizes = new HashMap<>();
    /**
     * Index into listShot, or -1 for none; kept in step when shots are removed.
     */
    int selected = -1;

    private final Matrix pageToView = new Matrix();
    private final Matrix viewToPage = new Matrix();
    /**
     * zoom is clamped to 1..4 around the view centre; panX and panY are view pixels applied after
     * zoom.
     */
    private float zoom = 1f, panX = 0f, panY = 0f;
    private final ScaleGestureDetector scaleDetector;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The selected shot's bounds when a move began, restored when the drop does not fit or the
     * gesture is cancelled.
     */
    private final Rect startMove = new Rect();
    private boolean moving = false, dragged = false, panning = false;
    private float downX, downY;

    public PrintPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        area.set(0, 0, PAGE_W, PAGE_H);
        linePaint.setStyle(Paint.Style.STROKE);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: zoom 3.5 with factor 1.5 would give 5.25, which is clamped to 4, so f
                // is 4 / 3.5 and the pan scales by that ratio.
                float z = Math.max(1f, Math.min(4f, zoom * detector.getScaleFactor()));
                float f = z / zoom;
                // keeps the page point under the focus in place
                panX = detector.getFocusX() - (detector.getFocusX() - getWidth() / 2f - panX) * f - getWidth() / 2f;
                panY = detector.getFocusY() - (detector.getFocusY() - getHeight() / 2f - panY) * f - getHeight() / 2f;
                zoom = z;
                updateMatrix();
                invalidate();
                return true;
            }
        });
    }

    /* PAGE */

    public void setPageParam(PageParam param) {
        int left = param.left, top = param.top, right = param.right, bottom = param.bottom;
        if (!isPortrait()) {
            // screen top is the page's right edge, screen left its top (see FragmentPrint)
            top = param.left;
            right = param.top;
            left = param.bottom;
            bottom = param.right;
        }
        // Margins in mm become page pixels; right and bottom are measured inward from the page
        // edges.
        area.set(Math.round(left * MM), Math.round(top * MM),
                PAGE_W - Math.round(right * MM), PAGE_H - Math.round(bottom * MM));
        edge = param.edge;
        // Shots that left the printable area move to a free place, if there is one.
        for (int i = 0; i < listShot.size(); i++) {
            Rect b = listShot.get(i).bounds;
            // A shot that finds no free place stays where it was, even outside the new area.
            if (!fits(b, i)) {
                Point p = findFreePlace(b.right, b.bottom, i);
                if (p != null) b.set(p.x, p.y, b.right, b.bottom);
            }
        }
        invalidate();
    }

    /**
     * Any value besides 1 and 2, such as the initial 0, draws no cut marks.
     */
    private int edge = 0;

    public boolean Empty() {
        return listShot.isEmpty();
    }

    /**
     * Previews in storage are kept, so shots added again need no reload.
     */
    public void ClearPagePrint() {
        listShot.clear();
        selected = -1;
        invalidate();
    }

    /**
     * Returns to the fitted page with no pan; the matrix is rebuilt because drawing and touch both
     * read it.
     */
    public void normalizeZoom() {
        zoom = 1f;
        panX = 0f;
        panY = 0f;
        updateMatrix();
        invalidate();
    }

    /* SHOTS */

    public void setListShotPrint(ArrayList<ShotPrint> list) {
        // The list is copied, so later changes here leave the caller's list alone, but the
        // ShotPrint objects are shared.
        listShot = new ArrayList<>(list);
        // Registers each UID with a null preview so ReloadImageStorage will load it, keeping
        // previews already present.
        for (ShotPrint shot : listShot)
            if (!storage.containsKey(Constants.GetUID(shot))) storage.put(Constants.GetUID(shot), null);
        selected = -1;
        invalidate();
    }

    public ArrayList<ShotPrint> getListShotPrint() {
        return listShot;
    }

    public void SetSelectedShot(int[] sel) {
        // An index past the end of the list clears the selection; only the first element of sel is
        // used.
        selected = (sel != null && sel.length > 0 && sel[0] < listShot.size()) ? sel[0] : -1;
        invalidate();
    }

    public int[] GetSelectedShot() {
        return selected < 0 ? null : new int[]{selected};
    }

    /**
     * Places count_page copies of the shot (at least one), each at the first free place from the
     * top left; copies that find no room are dropped with a message.
     */
    public void AddShotToPrintPage(ShotPrint shot) {
        String uid = Constants.GetUID(shot);
        // null when the shot file is missing or cannot be decoded, and then nothing is added.
        int[] size = getImageSize(uid);
        if (size == null) return;
        int copies = Math.max(1, shot.count_page);
        for (int n = 0; n < copies; n++) {
            ShotPrint copy = new ShotPrint();
            copy.Copy(shot);
            copy.angle = 0;
            // Half-pixel cell size, rounded up: an image of 354 x 472 px with BORDER 12 gives w =
            // (354 + 24 + 1) / 2 = 189 and h = 248.
            int w = (size[0] + 2 * BORDER + 1) / 2;
            int h = (size[1] + 2 * BORDER + 1) / 2;
            Point p = findFreePlace(w, h, -1);
            if (p == null) {
                Toast.makeText(context, R.string.printpage_no_room, Toast.LENGTH_SHORT).show();
                // Later copies have the same size and less room, so they cannot fit either, and
                // the loop stops at the first failure.
                break;
            }
            copy.bounds.set(p.x, p.y, w, h);
            copy.place = true;
            listShot.add(copy);
            // The last copy placed ends up selected.
            selected = listShot.size() - 1;
        }
        invalidate();
    }

    public void RemoveShotFromPrintPage() {
        // Removal shifts later indices, so the selection is cleared instead of kept.
        if (selected < 0 || selected >= listShot.size()) return;
        listShot.remove(selected);
        selected = -1;
        invalidate();
    }

    /**
     * Turns the selected shot by degrees (a multiple of 90). Its cell swaps width and height; when
     * it no longer fits where it is, it moves to a free place, and with none it stays unturned.
     */
    public void ShotPrintRotate(int degrees) {
        if (selected < 0 || selected >= listShot.size()) return;
        ShotPrint shot = listShot.get(selected);
        Rect b = shot.bounds;
        Rect old = new Rect(b);
        // bounds.right and bottom hold width and height, so a quarter turn swaps them in place
        // while a half turn keeps the cell.
        if (degrees % 180 != 0) b.set(b.left, b.top, b.bottom, b.right);
        if (!fits(b, selected)) {
            Point p = findFreePlace(b.right, b.bottom, selected);
            if (p == null) {
                b.set(old);
                Toast.makeText(context, R.string.printpage_no_room, Toast.LENGTH_SHORT).show();
                return;
            }
            b.set(p.x, p.y, b.right, b.bottom);
        }
        // Normalizes into 0..359 even for negative turns: 0 plus -90 gives (-90 + 360) % 360 =
        // 270.
        shot.angle = ((shot.angle + degrees) % 360 + 360) % 360;
        invalidate();
    }

    public void SelectShot(float x, float y) {
        // x and y are view pixels; the result is -1 when no cell is under them.
        selected = shotAt(x, y);
        invalidate();
    }

    /**
     * View position of the centre of the selected shot (or the first one); a new Point each call.
     */
    public Point getPosShotAssistent() {
        int i = selected >= 0 ? selected : (listShot.isEmpty() ? -1 : 0);
        if (i < 0) return new Point(getWidth() / 2, getHeight() / 2);
        RectF r = new RectF(cellRect(listShot.get(i).bounds));
        // Maps the cell from page pixels into view pixels, zoom and pan included.
        pageToView.mapRect(r);
        return new Point(Math.round(r.centerX()), Math.round(r.centerY()));
    }

    public void startMoveShot_A() {
        // With nothing selected the first shot is taken, so a move has a target whenever the page
        // has shots.
        if (selected < 0 && !listShot.isEmpty()) selected = 0;
        if (selected < 0) return;
        startMove.set(listShot.get(selected).bounds);
        moving = true;
    }

    /**
     * dx, dy: view pixels from where the move started.
     */
    public void moveShot_A(int dx, int dy) {
        if (!moving || selected < 0) return;
        float[] v = {dx, dy};
        // mapVectors ignores translation, so a view drag becomes a page distance: at a view scale
        // of 0.25, 50 view px are 200 page px, or 100 half units.
        viewToPage.mapVectors(v);
        Rect b = listShot.get(selected).bounds;
        int x = startMove.left + Math.round(v[0] / 2f);
        int y = startMove.top + Math.round(v[1] / 2f);
        // Clamps only to the printable area; overlaps are allowed during the drag and are checked
        // in stopMoveShot_A.
        x = Math.max(0, Math.min(x, area.width() / 2 - b.right));
        y = Math.max(0, Math.min(y, area.height() / 2 - b.bottom));
        b.set(x, y, b.right, b.bottom);
        invalidate();
    }

    public void stopMoveShot_A() {
        if (!moving || selected < 0) return;
        moving = false;
        // fits skips the moving shot itself, so only other shots and the area edges can reject the
        // drop.
        if (!fits(listShot.get(selected).bounds, selected))
            listShot.get(selected).bounds.set(startMove);
        invalidate();
    }

    /**
     * [format name, size, date, paper index, description or null] as AdapterShotPrint gives it.
     */
    public void ShowShotPrintInfo(String[] info) {
        if (info == null) return;
        String[] labels = getResources().getStringArray(R.array.printpage_info_labels);
        String[] papers = getResources().getStringArray(R.array.paperlist);
        StringBuilder text = new StringBuilder();
        // Stops at the shorter of info and labels; null entries are skipped without leaving a
        // blank line.
        for (int i = 0; i < info.length && i < labels.length; i++) {
            if (info[i] == null) continue;
            String value = info[i];
            if (i == 3) {
                // Entry 3 is a paper index turned into its name; text that is not a number, or is
                // out of range, is shown as it came.
                try {
                    value = papers[Integer.parseInt(value)];
                } catch (Exception ignored) {
                }
            }
            if (text.length() > 0) text.append('\n');
            text.append(labels[i]).append(": ").append(value);
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.printpage_info_title)
                .setMessage(text.toString())
                .setPositiveButton(R.string.printpage_info_close, null)
                .create();
        dialog.show();
    }

    /* IMAGE STORAGE */

    public void setUIDImageStorage(String[] uids) {
        for (String uid : uids)
            if (!storage.containsKey(uid)) storage.put(uid, null);
    }

    public String[] getUIDImageStorage() {
        // Returns null, not an empty array, when no UID is known.
        if (storage.isEmpty()) return null;
        return storage.keySet().toArray(new String[0]);
    }

    /**
     * Frees the preview bitmaps; the UIDs stay, so ReloadImageStorage can load them again.
     */
    public void ClearImageStorage() {
        for (String uid : storage.keySet()) storage.put(uid, null);
    }

    public void ReloadImageStorage() {
        for (ShotPrint shot : listShot)
            if (!storage.containsKey(Constants.GetUID(shot))) storage.put(Constants.GetUID(shot), null);
        // Iterates a copy of the keys because loadImage writes into storage.
        for (String uid : new ArrayList<>(storage.keySet()))
            if (storage.get(uid) == null) loadImage(uid);
        invalidate();
    }

    /**
     * After the library changed: shots whose file is gone leave the page, and every image is read
     * again.
     */
    public void UpdateImageStorage() {
        // Walks backwards so removals do not shift indices still to visit; selected moves down to
        // keep pointing at the same shot.
        for (int i = listShot.size() - 1; i >= 0; i--) {
            if (!new File(shotFile(Constants.GetUID(listShot.get(i)))).exists()) {
                listShot.remove(i);
                if (selected == i) selected = -1;
                else if (selected > i) selected--;
            }
        }
        // Both maps are emptied so every preview and size is read from disk again, and UIDs that
        // no shot uses are dropped.
        storage.clear();
        sizes.clear();
        ReloadImageStorage();
    }

    private String shotFile(String uid) {
        return Constants.getDirectoryShots(context) + uid + ".jpeg";
    }

    private int[] getImageSize(String uid) {
        // A known size is not enough: a cleared preview also forces a reload, which refreshes both
        // maps.
        if (!sizes.containsKey(uid) || storage.get(uid) == null) loadImage(uid);
        return sizes.get(uid);
    }

    /**
     * Shot files are stored encrypted; like the other readers, a failed decode is retried between
     * two encryptFile calls.
     */
    private void loadImage(String uid) {
        String path = shotFile(uid);
        // The null entry remains when loading fails, so the UID stays listed and the shot draws as
        // a grey box.
        storage.put(uid, null);
        if (!new File(path).exists()) return;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(path, bounds);
        // A file whose size BitmapFactory cannot read is treated as encrypted.
        boolean encrypted = bounds.outWidth <= 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = PREVIEW_SAMPLE;
        Bitmap bitmap = null;
        try {
            if (encrypted) {
                Constants.encryptFile(path);
                // Bounds are read again so sizes gets the full dimensions of the readable image,
                // not the preview's.
                decode(path, bounds);
            }
            bitmap = decode(path, options);
            if (encrypted) Constants.encryptFile(path);
        } catch (Exception ignored) {
        }
        // Nothing is recorded unless both the preview and the full size were obtained.
        if (bitmap == null || bounds.outWidth <= 0) return;
        storage.put(uid, bitmap);
        sizes.put(uid, new int[]{bounds.outWidth, bounds.outHeight});
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    /* GEOMETRY */

    private boolean isPortrait() {
        return Constants.portraitOrientation(context);
    }

    Rect cellRect(Rect b) {
        // Doubles half units into page pixels and offsets them by the area corner, turning sizes
        // into edges: bounds (10, 20, 189, 248) span area.left + 20 to area.left + 398 across.
        return new Rect(area.left + b.left * 2, area.top + b.top * 2,
                area.left + (b.left + b.right) * 2, area.top + (b.top + b.bottom) * 2);
    }

    /**
     * Inside the printable area and clear of every other shot (touching edges allowed).
     */
    boolean fits(Rect b, int exclude) {
        // The area test is in page pixels and the overlap test in half units; exclude -1 checks
        // against every shot.
        if (b.left < 0 || b.top < 0 || (b.left + b.right) * 2 > area.width() || (b.top + b.bottom) * 2 > area.height())
            return false;
        Rect r = new Rect(b.left, b.top, b.left + b.right, b.top + b.bottom);
        for (int i = 0; i < listShot.size(); i++) {
            if (i == exclude) continue;
            Rect o = listShot.get(i).bounds;
            if (Rect.intersects(r, new Rect(o.left, o.top, o.left + o.right, o.top + o.bottom))) return false;
        }
        return true;
    }

    /**
     * First free top-left corner, row by row, among the area's corner and the right and bottom
     * edges of the placed shots.
     */
    Point findFreePlace(int w, int h, int exclude) {
        // Candidates start at the area corner, and each other shot adds its near and far edges.
        ArrayList<Integer> xs = new ArrayList<>(Arrays.asList(0));
        ArrayList<Integer> ys = new ArrayList<>(Arrays.asList(0));
        for (int i = 0; i < listShot.size(); i++) {
            if (i == exclude) continue;
            Rect o = listShot.get(i).bounds;
            xs.add(o.left + o.right);
            xs.add(o.left);
            ys.add(o.top + o.bottom);
            ys.add(o.top);
        }
        Collections.sort(xs);
        Collections.sort(ys);
        Rect test = new Rect();
        // The outer loop over y makes the search row-first: the topmost row that fits wins, then
        // the leftmost x in it; test uses the size-in-right-and-bottom form that fits expects.
        for (int y : ys)
            for (int x : xs) {
                test.set(x, y, w, h);
                if (fits(test, exclude)) return new Point(x, y);
            }
        // null when no candidate corner fits.
        return null;
    }

    private int shotAt(float x, float y) {
        float[] p = {x, y};
        viewToPage.mapPoints(p);
        // Searches from the end, so the shot drawn last, on top, is picked.
        for (int i = listShot.size() - 1; i >= 0; i--)
            if (cellRect(listShot.get(i).bounds).contains(Math.round(p[0]), Math.round(p[1]))) return i;
        return -1;
    }

    private void updateMatrix() {
        pageToView.reset();
        int w = getWidth(), h = getHeight();
        float dispW = PAGE_W, dispH = PAGE_H;
        if (!isPortrait()) {
            // Rotating by -90 and then shifting down by PAGE_W sends page point (x, y) to (y,
            // PAGE_W - x): the page's right edge lands at the top and its top edge at the left.
            pageToView.postRotate(-90);
            pageToView.postTranslate(0, PAGE_W);
            dispW = PAGE_H;
            dispH = PAGE_W;
        }
        float pad = 16 * getResources().getDisplayMetrics().density;
        // Fits the page inside a 16 dp margin on each side: a 1181 x 1772 page in a 1080 x 1920
        // view at density 3 gets min(984 / 1181, 1824 / 1772), about 0.833.
        float scale = Math.min((w - 2 * pad) / dispW, (h - 2 * pad) / dispH);
        // A view smaller than its padding, as before layout, would give a zero or negative scale;
        // a tiny positive one keeps the matrix invertible.
        if (scale <= 0) scale = 1e-3f;
        pageToView.postScale(scale, scale);
        pageToView.postTranslate((w - dispW * scale) / 2f, (h - dispH * scale) / 2f);
        // Zoom is applied around the view centre after fitting and centring, and pan comes last,
        // so panX and panY stay in view pixels.
        pageToView.postScale(zoom, zoom, w / 2f, h / 2f);
        pageToView.postTranslate(panX, panY);
        // The inverse serves hit tests and drag offsets.
        pageToView.invert(viewToPage);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    /* DRAW */

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.concat(pageToView);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, PAGE_W, PAGE_H, paint);

        // Stroke widths are divided by the current scale so lines keep about the same screen
        // thickness at any zoom.
        linePaint.setStrokeWidth(2 / scaleOf());
        linePaint.setColor(0x60000000);
        linePaint.setPathEffect(new DashPathEffect(new float[]{24, 24}, 0));
        canvas.drawRect(area, linePaint);
        linePaint.setPathEffect(null);

        for (int i = 0; i < listShot.size(); i++) {
            ShotPrint shot = listShot.get(i);
            Rect cell = cellRect(shot.bounds);
            Rect inner = new Rect(cell.left + BORDER, cell.top + BORDER, cell.right - BORDER, cell.bottom - BORDER);
            Bitmap bitmap = storage.get(Constants.GetUID(shot));
            // A shot whose preview is not loaded is drawn as a grey box of the image's size.
            if (bitmap == null) {
                paint.setColor(Color.LTGRAY);
                canvas.drawRect(inner, paint);
            } else {
                canvas.save();
                canvas.translate(inner.exactCenterX(), inner.exactCenterY());
                canvas.rotate(shot.angle);
                boolean turned = shot.angle % 180 != 0;
                // On a quarter turn the target gets swapped sides, so after rotation the picture
                // fills inner exactly.
                float iw = turned ? inner.height() : inner.width();
                float ih = turned ? inner.width() : inner.height();
                canvas.drawBitmap(bitmap, null, new RectF(-iw / 2, -ih / 2, iw / 2, ih / 2), paint);
                canvas.restore();
            }
            drawEdge(canvas, cell);
            // The selection frame covers the whole cell, border included.
            if (i == selected) {
                linePaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
                linePaint.setStrokeWidth(4 / scaleOf());
                canvas.drawRect(cell, linePaint);
            }
        }
        canvas.restore();
    }

    /**
     * The cut marks PrintPageSaver prints: 1 a dashed frame, 2 corner marks of 3 mm.
     */
    private void drawEdge(Canvas canvas, Rect r) {
        linePaint.setStrokeWidth(1 / scaleOf());
        linePaint.setColor(Color.argb(80, 0, 0, 0));
        if (edge == 1) {
            linePaint.setPathEffect(new DashPathEffect(new float[]{12, 12}, 0));
            canvas.drawRect(r, linePaint);
            linePaint.setPathEffect(null);
        } else if (edge == 2) {
            // Each corner gets two 3 mm strokes that meet at it.
            int len = Math.round(3 * MM);
            Path path = new Path();
            path.moveTo(r.left, r.top + len);
            path.lineTo(r.left, r.top);
            path.lineTo(r.left + len, r.top);
            path.moveTo(r.left, r.bottom - len);
            path.lineTo(r.left, r.bottom);
            path.lineTo(r.left + len, r.bottom);
            path.moveTo(r.right - len, r.top);
            path.lineTo(r.right, r.top);
            path.lineTo(r.right, r.top + len);
            path.moveTo(r.right - len, r.bottom);
            path.lineTo(r.right, r.bottom);
            path.lineTo(r.right, r.bottom - len);
            canvas.drawPath(path, linePaint);
        }
    }

    private float scaleOf() {
        // mapRadius(1) gives how many view pixels one page pixel spans; the floor keeps callers
        // from dividing by zero.
        return Math.max(1e-3f, pageToView.mapRadius(1f));
    }

    /* TOUCH */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so a pinch is tracked alongside the tap and
        // drag logic.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragged = false;
                int hit = shotAt(downX, downY);
                // A touch on the shot that is already selected may become a menu tap on release; a
                // touch on empty page starts panning.
                boolean wasSelected = hit >= 0 && hit == selected;
                panning = hit < 0;
                selected = hit;
                // Touching a shot prepares a move at once, but it only moves after the finger
                // passes the slop below.
                if (hit >= 0) startMoveShot_A();
                tapOnSelected = wasSelected;
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // a second finger turns the gesture into a zoom: the shot goes back
                if (moving) {
                    listShot.get(selected).bounds.set(startMove);
                    moving = false;
                }
                panning = false;
                dragged = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                // While two fingers are down only the pinch acts.
                if (scaleDetector.isInProgress() || event.getPointerCount() > 1) return true;
                float dx = event.getX() - downX, dy = event.getY() - downY;
                // Movement under 8 dp since touch-down still counts as a tap.
                if (!dragged && Math.hypot(dx, dy) < 8 * getResources().getDisplayMetrics().density)
                    return true;
                dragged = true;
                if (moving) {
                    // A shot move passes the offset from the first touch, since moveShot_A adds it
                    // to startMove.
                    moveShot_A(Math.round(dx), Math.round(dy));
                } else if (panning && zoom > 1f) {
                    panX += dx;
                    panY += dy;
                    // A pan instead resets the reference point on each event, so only the step
                    // since the last event is added.
                    downX = event.getX();
                    downY = event.getY();
                    updateMatrix();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (moving) stopMoveShot_A();
                // Only an undragged tap on the already selected shot opens the menu.
                if (!dragged && tapOnSelected) showShotMenu();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (moving) {
                    // A cancelled gesture puts the moved shot back.
                    listShot.get(selected).bounds.set(startMove);
                    moving = false;
                    invalidate();
                }
                return true;
        }
        return true;
    }

    /**
     * Set on each touch-down and read on release.
     */
    private boolean tapOnSelected = false;

    private void showShotMenu() {
        // Item ids 1, 2 and 3 match the switch below; rotations go through ShotPrintRotate, which
        // refuses a turn that finds no room.
        PopupMenu menu = new PopupMenu(context, this, Gravity.CENTER);
        menu.getMenu().add(0, 1, 0, R.string.printpage_rotate_left);
        menu.getMenu().add(0, 2, 1, R.string.printpage_rotate_right);
        menu.getMenu().add(0, 3, 2, R.string.printpage_delete);
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1: ShotPrintRotate(-90); break;
                case 2: ShotPrintRotate(90); break;
                case 3: RemoveShotFromPrintPage(); break;
            }
            return true;
        });
        menu.show();
    }
}
