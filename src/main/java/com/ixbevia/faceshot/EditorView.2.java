package com.ixbevia.faceshot;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ixbevia.faceshot.ModifyData.Brush;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.ModifyMode;
import com.ixbevia.faceshot.ModifyData.RecordClothes;
import com.ixbevia.faceshot.ModifyData.Selection;
import com.ixbevia.faceshot.ModifyData.Stamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Editing view for a face image. Brush strokes, selections, stamps and clothes records each carry
 * an order value and are replayed in that order onto imgFaceOnScreen, the image scaled by scale.
 */
public class EditorView extends View {
    private Selection currentSelection;
    private Selection currentSelectionNoZoom;
    private Element[] elements;
    private Bitmap imgBlurStamp;
    private Bitmap imgClothes;
    private Bitmap imgFaceOnScreen;
    private Bitmap imgStamp;
    OnMoveSelectionListener mMoveSelectionListener;
    Runnable run;
    Runnable runStamp;
    private int screenHeight;
    private int screenWidth;
    private int sizeStamp;
    private boolean touchEvent;
    boolean startMoveSelection = false;
    private int scaleClothesPercent = 0;
    private boolean needUpdateClothesData = false;
    boolean closedPath = false;
    List<Point> selectionPoint = new ArrayList<>();
    private int typeSelection = 0;
    private boolean needUpdateSelection = false;
    private int prevLayer = -1;
    private int topMargin = 0;
    private int order = 0;
    private Point bounds = new Point();
    private boolean transformImgFace = false;
    Point touchCoord = new Point(0, 0);
    private int alphaStamp = 255;
    private Paint paintStamp = new Paint(1);
    private Point deltaStamp = new Point(0, 0);
    private boolean saveChangedImgFace = false;
    private float zoomX = 1.0F;
    private Point brushCoord = new Point(0, 0);
    private RectF transformBound = new RectF();
    private PointF transformDelta = new PointF(0.0F, 0.0F);
    private boolean actionStamp = false;
    private boolean processStamp = false;
    Handler handler;
    Paint paintClothes;
    private RectF rectClothes;
    private Point sizeClothes;
    private Point posTouch;
    private PointF posClothes;
    private boolean pipetteAction;
    private int sizeBrushTarget;
    private int mRotateCorner;
    /**
     * Image-to-screen factor. Stored brush paths and stamps are in image coordinates and get
     * multiplied by it to draw, or divided by it to store.
     */
    private float scale;
    private Paint paintScreen;
    private Bitmap imgFace;
    int imgFace_width;
    int imgFace_height;
    private Bitmap resizeImgFace;
    private Point coordImgFace;
    private Matrix matrix;
    private List<Brush> brush;
    private List<Selection> listSelection;
    private List<Stamp> listStamp;
    private List<RecordClothes> listClothes;
    private ModifyMode mode;

    /**
     * Per axis, returns half of the zoomed size minus the given size. For example, zoomWidth 1200
     * and n 800 give 200.
     */
    private PointF getCenterZoom(final int n, final int n2) {
        final float zoomWidth = this.getZoomWidth();
        final float zoomHeight = this.getZoomHeight();
        float n3;
        if (zoomWidth < this.getWidth()) {
            n3 = -(n - zoomWidth) / 2.0f;
        }
        else {
            n3 = (zoomWidth - n) / 2.0f;
        }
        float n4;
        if (zoomHeight < this.getHeight()) {
            n4 = -(n2 - zoomHeight) / 2.0f;
        }
        else {
            n4 = (zoomHeight - n2) / 2.0f;
        }
        return new PointF(n3, n4);
    }
    
    private void getModifyImgFaceOnScreen() {
        // zoomX returns to 1 here, so the second postScale below changes nothing and
        // currentSelection starts equal to the rescaled path.
        this.zoomX = 1.0f;
        if (this.needUpdateSelection) {
            this.needUpdateSelection = false;
            if (this.currentSelectionNoZoom != null) {
                final Matrix matrix = new Matrix();
                // The unzoomed selection is rescaled in place by scale, so this must run only once
                // per needUpdateSelection request.
                final Path path = new Path(this.currentSelectionNoZoom.path);
                matrix.postScale(this.scale, this.scale);
                path.transform(matrix);
                this.currentSelectionNoZoom.path.reset();
                this.currentSelectionNoZoom.path.addPath(path);
                matrix.reset();
                matrix.postScale(this.zoomX, this.zoomX);
                path.transform(matrix);
                (this.currentSelection = new Selection()).path.addPath(path);
                this.prevLayer = -1;
            }
        }
        if (this.needUpdateClothesData) {
            this.needUpdateClothesData = false;
            if (this.listClothes != null) {
                for (int i = 0; i < this.listClothes.size(); ++i) {
                    final RecordClothes recordClothes = this.listClothes.get(i);
                    // Scales in place. needUpdateClothesData is cleared first, so one request
                    // scales the records once; a second pass would compound the factor.
                    recordClothes.x *= this.scale;
                    recordClothes.y *= this.scale;
                    recordClothes.width *= this.scale;
                    recordClothes.height *= this.scale;
                }
            }
            this.sizeClothes.x = Math.round(this.bounds.x * this.scale);
            this.sizeClothes.y = Math.round(this.bounds.y * this.scale);
            this.rectClothes = new RectF();
            this.setClothesScale(this.scaleClothesPercent);
            this.rectClothes.left = this.posClothes.x * this.scale;
            this.rectClothes.top = this.posClothes.y * this.scale;
        }
        this.imgFaceOnScreen = null;
        // Bitmap.createBitmap throws when a side rounds to 0, so scale must keep both sides at
        // least 1 pixel. Erasing to -1 gives opaque white.
        final int round = Math.round(this.imgFace_width * this.scale);
        final int round2 = Math.round(this.imgFace_height * this.scale);
        (this.imgFaceOnScreen = Bitmap.createBitmap(round, round2, Bitmap.Config.ARGB_8888)).eraseColor(-1);
        final Canvas canvas = new Canvas(this.imgFaceOnScreen);
        canvas.drawBitmap(this.imgFace, new Rect(0, 0, this.imgFace_width, this.imgFace_height), new Rect(0, 0, round, round2), (Paint)null);
        // Replays brushes, selections and stamps in ascending order. Type 3 entries are not drawn
        // here.
        if (this.getElements()) {
            for (final Element element : this.elements) {
                if (element.type == 0) {
                    this.drawBrushAfterGetData(element.index, canvas);
                }
                if (element.type == 1) {
                    this.drawSelectionAfterGetData(element.index, canvas);
                }
                if (element.type == 2) {
                    this.drawStampAfterGetData(element.index, canvas);
                }
            }
            this.elements = null;
        }
        this.imgStamp = (this.imgBlurStamp = null);
    }
    
    private void getNoModifyImgFaceOnScreen() {
        (this.imgFaceOnScreen = Bitmap.createBitmap(this.screenWidth, this.screenHeight, Bitmap.Config.ARGB_8888)).eraseColor(-1);
    }
    
    private void endBrush() {
        if (!this.processSelection() && !this.touchEvent) {
            return;
        }
        // Keeps touchEvent set while a selection is still in progress, so the next call passes the
        // guard above.
        this.touchEvent = this.processSelection();
        if (this.mode == ModifyMode.STAMP_MODE) {
            // A stamp in progress is added only while actionStamp is clear. Otherwise the pending
            // runStamp is cancelled and nothing is added.
            if (this.processStamp && !this.actionStamp) {
                this.AddStamp();
                return;
            }
            if (this.actionStamp) {
                if (this.handler != null && this.runStamp != null) {
                    this.handler.removeCallbacks(this.runStamp);
                }
                this.invalidate();
                this.actionStamp = false;
                return;
            }
        }
        if (this.pipetteAction) {
            if (this.handler != null) {
                this.handler.removeCallbacks(this.run);
            }
            this.invalidate();
            return;
        }
        if (this.movedSelection()) {
            // The listener hears false once, when the move ends.
            if (this.startMoveSelection) {
                this.startMoveSelection = false;
                if (this.mMoveSelectionListener != null) {
                    this.mMoveSelectionListener.onMoveSelectionListener(false);
                }
            }
            // keep an unzoomed copy of the moved selection
            final Path path = new Path(this.currentSelection.path);
            final Matrix matrix = new Matrix();
            // With zoomX 2, a point at (400, 300) is stored as (200, 150).
            matrix.postScale(1.0f / this.zoomX, 1.0f / this.zoomX);
            path.transform(matrix);
            this.currentSelectionNoZoom.path.reset();
            this.currentSelectionNoZoom.path.addPath(path);
            return;
        }
        if (this.selectionMode()) {
            this.AddSelection();
            return;
        }
        if (this.mode == ModifyMode.BRUSH_MODE) {
            if (this.brush.size() == 0) {
                this.invalidate();
                return;
            }
            // store the last brush path in image coordinates
            final float n = 1.0f / this.scale;
            final Matrix matrix = new Matrix();
            matrix.setScale(n, n);
            final int n2 = this.brush.size() - 1;
            final Brush brush = this.brush.get(n2);
            final Path path = new Path();
            path.addPath(brush.path);
            path.transform(matrix);
            brush.path.reset();
            brush.path.addPath(path);
            this.invalidate();
        }
    }
    
    private void endClothes() {
        this.touchEvent = false;
        this.posTouch.x = 0;
        this.posTouch.y = 0;
        this.addClothesHistory();
        this.invalidate();
    }
    
    private RectF getNormalizedRect(int n, int n2, int n3, int n4) {
        // Swaps corners so left <= right and top <= bottom, letting the rectangle be dragged in
        // any direction. For example, (50, 80, 10, 20) becomes (10, 20, 50, 80).
        if (n > n3) {
            final int tmp = n3;
            n3 = n;
            n = tmp;
        }
        if (n2 > n4) {
            final int tmp = n4;
            n4 = n2;
            n2 = tmp;
        }
        return new RectF((float)n, (float)n2, (float)n3, (float)n4);
    }
    
    private void drawSelection(final Canvas canvas, final boolean b) {
        if (!this.processSelection()) {
            return;
        }
        final Path path = new Path();
        final boolean b2 = this.typeSelection == 1;
        if (b2) {
            // selectionPoint must hold at least one point. The rectangle runs from the first point
            // to the current finger position.
            final int x = this.selectionPoint.get(0).x;
            final int y = this.selectionPoint.get(0).y;
            final int x2 = this.brushCoord.x;
            final int y2 = this.brushCoord.y;
            path.addRect(this.getNormalizedRect(x, y, x2, y2), Path.Direction.CW);
        }
        else {
            // Polyline from the first point through every point to the finger. The first point is
            // visited twice, which adds only a zero-length segment.
            path.moveTo((float)this.selectionPoint.get(0).x, (float)this.selectionPoint.get(0).y);
            for (final Point point : this.selectionPoint) {
                path.lineTo((float)point.x, (float)point.y);
            }
            path.lineTo((float)this.brushCoord.x, (float)this.brushCoord.y);
        }
        if (b) {
            // Shifts the path so brushCoord lands in the centre of the sizeBrushTarget square.
            // With 200 and brushCoord (350, 90) the offset is (-250, 10). The start dot below gets
            // the same shift.
            path.offset((float)Math.round(this.sizeBrushTarget / 2.0f - this.brushCoord.x), (float)Math.round(this.sizeBrushTarget / 2.0f - this.brushCoord.y));
        }
        this.drawDotPath(path, canvas, (byte)0);
        if (b2) {
            return;
        }
        // Closed lasso paths get a filled, outlined dot of 3 dp radius at the start point.
        // Rectangles already returned above.
        if (this.closedPath) {
            final Paint paint = new Paint(1);
            final int convertDPtoPX = this.convertDPtoPX(3);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ContextCompat.getColor(this.getContext(), R.color.colorAccent));
            int n = this.selectionPoint.get(0).x;
            int n2 = this.selectionPoint.get(0).y;
            if (b) {
                n += Math.round(this.sizeBrushTarget / 2.0f - this.brushCoord.x);
                n2 += Math.round(this.sizeBrushTarget / 2.0f - this.brushCoord.y);
            }
            canvas.drawCircle((float)n, (float)n2, (float)convertDPtoPX, paint);
            paint.setColor(-1593835521);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.0f);
            canvas.drawCircle((float)n, (float)n2, (float)convertDPtoPX, paint);
        }
    }
    
    private void drawSelectionAfterGetData(final int n, final Canvas canvas) {
        final float scale = this.scale;
        final Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.FILL);
        // With a fully transparent source, SRC_OUT leaves zero alpha wherever the path is filled,
        // which erases those pixels.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        paint.setColor(0);
        final Matrix matrix = new Matrix();
        final Path path = new Path();
        this.paintScreen.setStyle(Paint.Style.FILL);
        matrix.postScale(scale, scale);
        final Selection selection = this.listSelection.get(n);
        path.addPath(selection.path);
        // Layer 0 paints onto the screen bitmap, so the image-space path is scaled first.
        // paintScreen is shared, so its colour goes back to white.
        if (selection.layer == 0) {
            path.transform(matrix);
            this.paintScreen.setColor(selection.color);
            canvas.drawPath(path, this.paintScreen);
            this.paintScreen.setColor(-1);
        }
        if (selection.layer == 1) {
            // cut the selection out of the clothes layer
            new Canvas(this.imgClothes).drawPath(path, paint);
        }
    }
    
    private void drawStampAfterGetData(final int n, final Canvas canvas) {
        float scale = this.scale;
        // Saving renders at image resolution, so stored coordinates are used unscaled. On screen,
        // a stamp of size 100 at scale 0.4 becomes a 40-pixel square.
        if (this.saveChangedImgFace) {
            scale = 1.0f;
        }
        final Stamp stamp = this.listStamp.get(n);
        final int size = Math.round(stamp.size * scale);
        final Paint paint = new Paint(1);
        paint.setColor(-1);
        paint.setAlpha(stamp.alpha);
        final int destX = Math.round(stamp.pointDest.x * scale);
        final int destY = Math.round(stamp.pointDest.y * scale);
        final int sourceX = Math.round(stamp.pointSource.x * scale);
        final int sourceY = Math.round(stamp.pointSource.y * scale);
        final Rect rect = new Rect(destX, destY, destX + size, destY + size);
        this.getSourceStamp(sourceX, sourceY, size);
        canvas.drawBitmap(this.imgStamp, (Rect)null, rect, paint);
        this.paintScreen.setAlpha(255);
    }
    
    private void drawStampSource(final Canvas canvas) {
        this.paintStamp.setColor(-536870912);
        // The ring radius is half the stamp side on screen. sizeStamp 60 at zoomX 1 gives 30,
        // drawn as 31- and 28-pixel circles around touch plus deltaStamp.
        final int round = Math.round(this.zoomX * this.sizeStamp / 2.0f);
        final int n = this.touchCoord.x + this.deltaStamp.x;
        final int n2 = this.touchCoord.y + this.deltaStamp.y;
        this.paintStamp.setColor(ContextCompat.getColor(this.getContext(), R.color.colorAccent));
        canvas.drawCircle((float)n, (float)n2, (float)(round + 1), this.paintStamp);
        this.paintStamp.setColor(-520093697);
        canvas.drawCircle((float)n, (float)n2, (float)(round - 2), this.paintStamp);
    }
    
    private void drawStampDest(final Canvas canvas) {
        final int width = this.imgStamp.getWidth();
        final int n = width / 2;
        this.paintScreen.setColor(-1);
        this.paintScreen.setAlpha(this.alphaStamp);
        // Maps the stamp square from screen to image coordinates, centred on the touch. Width 80,
        // zoomX 2 and touch (300, 200) give left 130, top 80 and a 40-pixel side. Alpha is reset
        // after because paintScreen is shared.
        final int left = Math.round((this.touchCoord.x - n) / this.zoomX);
        final int top = Math.round((this.touchCoord.y - n) / this.zoomX);
        final Rect rect = new Rect(left, top, Math.round(width / this.zoomX) + left, Math.round(width / this.zoomX) + top);
        canvas.drawBitmap(this.imgStamp, (Rect)null, rect, this.paintScreen);
        this.paintScreen.setAlpha(255);
    }
    
    private void drawTransformImage() {
        if (this.imgFaceOnScreen == null) {
            return;
        }
        if (!this.transformImgFace) {
            return;
        }
        final Canvas canvas = new Canvas(this.imgFaceOnScreen);
        // Clearing the whole bitmap first means no earlier position stays visible.
        this.imgFaceOnScreen.eraseColor(-1);
        // transformBound.right and bottom are added to the origin, so they act as width and
        // height, not as edges.
        final float n = this.transformBound.left + this.transformDelta.x + this.coordImgFace.x;
        final float n2 = this.transformBound.top + this.transformDelta.y + this.coordImgFace.y;
        this.paintScreen.setColor(-1);
        canvas.drawBitmap(this.resizeImgFace, (Rect)null, new RectF(n, n2, this.transformBound.right + n, this.transformBound.bottom + n2), this.paintClothes);
    }
    
    private void drawTarget(final Canvas canvas, final int n, final int n2) {
        final int round = Math.round(this.sizeBrushTarget / 2.0f);
        // The target's top sits 2.5 half-sizes above the touch, so it floats over the finger, and
        // n3 is its centre. With sizeBrushTarget 200 and a touch at y 150, the top is -100 and the
        // centre is 0. If that is above topMargin, the top moves to 200, half a half-size below
        // the touch.
        final Point point = new Point(n - round, n2 - Math.round(round * 2.5f));
        final int n3 = Math.round(point.y + round);
        // move the target below the touch point when it would leave the top area
        if (n3 - this.getScrollY() < this.topMargin) {
            point.y = n3 + Math.round(round * 2.0f);
        }
        canvas.drawBitmap(this.getTargetBrush(n, n2), (float)point.x, (float)point.y, this.paintScreen);
    }
    
    private Bitmap getFlipHorzBitmap(final Bitmap bitmap) {
        // Resets the shared matrix field, so any transform a caller left in it is lost.
        this.matrix.reset();
        this.matrix.postScale(-1.0f, 1.0f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), this.matrix, false);
    }
    
    private Bitmap getFlipVertBitmap(final Bitmap bitmap) {
        this.matrix.reset();
        this.matrix.postScale(1.0f, -1.0f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), this.matrix, false);
    }
    
    private void endImgTransform() {
        // Returns early when no touch is active, so repeated calls leave posTouch as it is.
        if (!this.touchEvent) {
            return;
        }
        this.touchEvent = false;
        this.posTouch.x = 0;
        this.posTouch.y = 0;
    }
    
    private void getImgStamp() {
        // Stamp side on screen, capped at sizeBrushTarget. For example, sizeStamp 100 at zoomX 1.5
        // gives 150. With sizeBrushTarget 120 the square is 120, and the face is sampled 40 pixels
        // each side of the point (60 / 1.5).
        final int round = Math.round(this.sizeStamp * this.zoomX);
        int sizeBrushTarget;
        if (round > this.sizeBrushTarget) {
            sizeBrushTarget = this.sizeBrushTarget;
        }
        else {
            sizeBrushTarget = round;
        }
        final Rect rect = new Rect(0, 0, sizeBrushTarget, sizeBrushTarget);
        final int n = sizeBrushTarget / 2;
        this.imgStamp.eraseColor(0);
        final Canvas canvas = new Canvas(this.imgStamp);
        final Paint paint = new Paint(1);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(-15724528);
        this.loadImgBlurStamp();
        canvas.drawBitmap(this.imgBlurStamp, (Rect)null, rect, paint);
        // SRC_IN keeps face pixels only where the blurred mask already has alpha, which gives the
        // stamp its soft edge.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        final Bitmap bitmap = Bitmap.createBitmap(sizeBrushTarget, sizeBrushTarget, Bitmap.Config.ARGB_8888);
        // Starts opaque black, so any pixel the face draw leaves untouched still has full alpha
        // for the SRC_IN pass.
        bitmap.eraseColor(-16777216);
        final int n2 = this.touchCoord.x + this.deltaStamp.x;
        final int n3 = this.touchCoord.y + this.deltaStamp.y;
        final int round2 = Math.round(n2 / this.zoomX);
        final int round3 = Math.round(n3 / this.zoomX);
        final int round4 = Math.round(n / this.zoomX);
        new Canvas(bitmap).drawBitmap(this.imgFaceOnScreen, new Rect(round2 - round4, round3 - round4, round2 + round4, round3 + round4), rect, this.paintScreen);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        bitmap.recycle();
    }
    
    private void getResizeImgFace(final boolean b) {
        if (this.imgFace == null) {
            // A 1x1 placeholder keeps later draws from getting a null bitmap.
            this.resizeImgFace = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            return;
        }
        this.matrix.reset();
        this.matrix.postScale(this.scale, this.scale);
        this.resizeImgFace = Bitmap.createBitmap(this.imgFace, 0, 0, this.imgFace_width, this.imgFace_height, this.matrix, true);
        if (b) {
            // redraw the resized image in grayscale
            final Canvas canvas = new Canvas(this.resizeImgFace);
            final ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0.0f);
            final Paint paint = Constants.GetPaint();
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            canvas.drawBitmap(this.resizeImgFace, 0.0f, 0.0f, paint);
        }
    }
    
    private Bitmap getRotateBitmap(final Bitmap bitmap) {
        // The output keeps the source size and rotates about the centre, so content turned outside
        // that frame is cut off.
        final Bitmap bitmap2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap2);
        this.matrix.reset();
        this.matrix.postRotate((float)this.mRotateCorner, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        canvas.drawBitmap(bitmap, this.matrix, this.paintScreen);
        return bitmap2;
    }
    
    private int getInteger(final float n) {
        return Math.round(n);
    }
    
    private boolean getElements() {
        // All four lists must be non-null. When all are empty, elements is left as it was and
        // false is returned.
        final int n = this.brush.size() + this.listSelection.size() + this.listStamp.size() + this.listClothes.size();
        final boolean b = false;
        if (n > 0) {
            this.elements = new Element[n];
            int index = 0;
            for (int i = 0; i < this.brush.size(); ++i) {
                this.elements[index] = new Element((byte)0, this.brush.get(i).order, i);
                ++index;
            }
            for (int j = 0; j < this.listSelection.size(); ++j) {
                this.elements[index] = new Element((byte)1, this.listSelection.get(j).order, j);
                ++index;
            }
            for (int k = 0; k < this.listStamp.size(); ++k) {
                this.elements[index] = new Element((byte)2, this.listStamp.get(k).order, k);
                ++index;
            }
            for (int l = 0; l < this.listClothes.size(); ++l) {
                this.elements[index] = new Element((byte)3, this.listClothes.get(l).order, l);
                ++index;
            }
            // bubble sort by drawing order
            for (int n2 = this.elements.length - 1; n2 > 0; --n2) {
                for (int n3 = 0; n3 < n2; ++n3) {
                    // Strict > keeps equal orders in list sequence: brushes, then selections,
                    // stamps and clothes.
                    if (this.elements[n3].order > this.elements[n3 + 1].order) {
                        final Element element = new Element(this.elements[n3].type, this.elements[n3].order, this.elements[n3].index);
                        this.elements[n3].type = this.elements[n3 + 1].type;
                        this.elements[n3].order = this.elements[n3 + 1].order;
                        this.elements[n3].index = this.elements[n3 + 1].index;
                        this.elements[n3 + 1] = element;
                    }
                }
            }
            return true;
        }
        return b;
    }
    
    class Element
    {
        public byte type;
        
        public Element(final byte type, final int order, final int index) {
            this.type = type;
            this.order = order;
            this.index = index;
        }
        
        public int order;
        
        public int index;
    }
    
    /**
     * Receives false when a selection move ends.
     */
    public interface OnMoveSelectionListener
    {
        void onMoveSelectionListener(boolean value);
    }
}
