/*
 * Shows a face template image cropped and scaled to fit the view, then draws dashed guide lines,
 * an optional corner mark and a translucent highlight of the selected band on top of it, all taken
 * from a shared MarkingStructure. onSizeChanged enables the image build in getImageFace and
 * triggers it. The build crops the resource bitmap to the marking's bounds, fits it to the view
 * and passes the resulting scale back to the marking. Later marking changes rebuild the image the
 * same way. onDraw paints the image, the corner, the lines and the highlight in that order, each
 * placed from posImageFace. While notDraw is set, setters change state without asking for a redraw
 * until update() is called.
 */
package com.ixbevia.faceshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ixbevia.faceshot.ModifyData.MarkingStructure;

public class ImageFaceFormat extends View {
    /**
     * Selectors for drawDotPath: three horizontal guides at top_line, middle_line and bottom_line,
     * and one vertical guide at vert_line.
     */
    static final byte LINE_TOP = 0;
    static final byte LINE_MIDDLE = 1;
    static final byte LINE_BOTTOM = 2;
    static final byte LINE_VERT = 3;
    private Context context;
    private Paint paint;
    /**
     * Factor from the cropped image bounds to on-screen pixels; it is 1.0 until the first build
     * and is also used by getScaledValue for the corner size.
     */
    private float scale;
    private Bitmap imageFace;
    private MarkingStructure dataMarking;
    /**
     * Stays false until onSizeChanged sees a new size, and getImageFace does nothing before that,
     * so marking setters called before layout don't build the image.
     */
    private boolean sizeChanged = false;
    /**
     * Top-left of the fitted image inside the view, chosen so the image is centred; every overlay
     * is offset from it.
     */
    private Point posImageFace = new Point(0, 0);
    /**
     * True while no image is available; onDraw then stops after its initial paint setup.
     */
    private boolean imageNull = true;
    /**
     * Band highlighted by drawActiveArea; the initial ELEMENT_WIDTH has no branch there, so
     * nothing is highlighted at first.
     */
    private MarkingStructure.ElementMarking activeArea;
    /**
     * When true, allocateArea and the setters change state without calling invalidate; update()
     * clears it.
     */
    private boolean notDraw = false;  // в невизуальном режиме

    public ImageFaceFormat(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        scale = 1.0f;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dataMarking = new MarkingStructure();
        // The marking receives the display density here, and again in setDataMarking whenever the
        // marking is replaced.
        dataMarking.setDensity(context.getResources().getDisplayMetrics().density);

        activeArea = MarkingStructure.ElementMarking.ELEMENT_WIDTH;
    }

    /**
     * Fills a translucent band across the full image width between two marking offsets measured
     * from the image top: top margin runs from the image top to top_line, bottom margin from
     * bottom_line to the image bottom, face height from middle_line to bottom_line, head height
     * from top_line to bottom_line. Any other element leaves draw false and nothing is drawn.
     */
    private void drawActiveArea(Canvas canvas) {
        Rect mark = new Rect(0, 0, 0, 0);
        boolean draw = false;

        if (activeArea == MarkingStructure.ElementMarking.ELEMENT_TOPMARGIN) {
            mark.set(posImageFace.x, posImageFace.y, posImageFace.x + imageFace.getWidth(),
                    posImageFace.y + dataMarking.top_line);
            draw = true;
        }
        if (activeArea == MarkingStructure.ElementMarking.ELEMENT_BOTTOMMARGIN) {
            mark.set(posImageFace.x, posImageFace.y + dataMarking.bottom_line, posImageFace.x + imageFace.getWidth(),
                    posImageFace.y + imageFace.getHeight());
            draw = true;
        }

        if (activeArea == MarkingStructure.ElementMarking.ELEMENT_HEIGHTFACE) {
            mark.set(posImageFace.x, posImageFace.y + dataMarking.middle_line, posImageFace.x + imageFace.getWidth(),
                    posImageFace.y + dataMarking.bottom_line);
            draw = true;
        }
        if (activeArea == MarkingStructure.ElementMarking.ELEMENT_HEIGHTHEAD) {
            mark.set(posImageFace.x, posImageFace.y + dataMarking.top_line, posImageFace.x + imageFace.getWidth(),
                    posImageFace.y + dataMarking.bottom_line);
            draw = true;
        }

        if (draw) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
            // Alpha 100 of 255 lets the photo show through; alpha is reset to opaque afterwards
            // because the paint is shared by every later drawing call.
            paint.setAlpha(100);
            canvas.drawRect(mark, paint);
            paint.setAlpha(0xFF);
        }
    }

    /**
     * Draws the mark chosen by dataMarking.corner over the bottom of the image, sized by the
     * marking's corner size times scale; 0 and values outside 1 to 5 draw nothing.
     */
    private void drawCorner(Canvas canvas) {
        if (dataMarking.corner == 0) return;

        int radius = getScaledValue(dataMarking.getSizeCornerPX());
        paint.setAlpha(0xFF);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        RectF rectt = new RectF();
        Path corner = new Path();

        switch (dataMarking.corner) {
            case 1: {  // левый нижний
                rectt.set(posImageFace.x - radius, posImageFace.y + imageFace.getHeight() - radius,
                        posImageFace.x + radius, posImageFace.y + imageFace.getHeight() + radius);
                // Android angles start at 3 o'clock and run clockwise, so 270 to 360 is the
                // quarter above and right of the bottom-left corner, the part inside the image;
                // case 2 uses 180 to 270 for the bottom-right corner.
                canvas.drawArc(rectt, 270, 90, true, paint);
            }
            break;
            case 2: {  // правый нижний
                rectt.set(posImageFace.x + imageFace.getWidth() - radius, posImageFace.y + imageFace.getHeight() - radius,
                        posImageFace.x + imageFace.getWidth() + radius, posImageFace.y + imageFace.getHeight() + radius);
                canvas.drawArc(rectt, 180, 90, true, paint);
            }
            break;
            case 3: {  // блюр -заглушка
                // The drawable is decoded on every draw and stretched over a full-width strip,
                // radius pixels high, at the image bottom.
                Bitmap bm= BitmapFactory.decodeResource(context.getResources(), R.drawable.blur_corner);
                Rect rect = new Rect(posImageFace.x, posImageFace.y + imageFace.getHeight() - radius,
                        posImageFace.x + imageFace.getWidth(), posImageFace.y + imageFace.getHeight());
                canvas.drawBitmap(bm, null, rect, paint);
            }
            break;
            case 4: {  // левый нижний 2  вырез
                // White triangle with two legs of length radius along the left and bottom edges.
                corner.moveTo(posImageFace.x, posImageFace.y + imageFace.getHeight());
                corner.lineTo(posImageFace.x, posImageFace.y + imageFace.getHeight() - radius);
                corner.lineTo(posImageFace.x + radius, posImageFace.y + imageFace.getHeight());

                corner.close();
                canvas.drawPath(corner, paint);
            }
            break;
            case 5: {  // правый нижний 2  вырез
                corner.moveTo(posImageFace.x + imageFace.getWidth(), posImageFace.y + imageFace.getHeight());
                corner.lineTo(posImageFace.x + imageFace.getWidth(), posImageFace.y + imageFace.getHeight() - radius);
                corner.lineTo(posImageFace.x + imageFace.getWidth() - radius, posImageFace.y + imageFace.getHeight());

                corner.close();
                canvas.drawPath(corner, paint);
            }
            break;
        }
    }

    /**
     * Horizontal guides run from posImageFace.x to the mirrored position on the right, which
     * matches the image width because the image is centred; the vertical guide spans the image top
     * to the image bottom in the same way. Marking offsets are added to the image's top-left.
     */
    private void drawDotPath(byte side, Canvas canvas) {
        Path path = new Path();

        float border_x1 = posImageFace.x;
        float border_x2 = getWidth() - posImageFace.x;
        float border_y1 = 0 + posImageFace.y;
        float border_y2 = getHeight() - posImageFace.y;

        switch (side) {
            case LINE_TOP: {
                path.moveTo(border_x1, border_y1 + dataMarking.top_line);
                path.lineTo(border_x2, border_y1 + dataMarking.top_line);
            }
            break;
            case LINE_BOTTOM: {
                path.moveTo(border_x1, border_y1 + dataMarking.bottom_line);
                path.lineTo(border_x2, border_y1 + dataMarking.bottom_line);
            }
            break;
            case LINE_MIDDLE: {
                path.moveTo(border_x1, border_y1 + dataMarking.middle_line);
                path.lineTo(border_x2, border_y1 + dataMarking.middle_line);
            }
            break;
            case LINE_VERT: {
                path.moveTo(border_x1 + dataMarking.vert_line, border_y1);
                path.lineTo(border_x1 + dataMarking.vert_line, border_y2);

            }
            break;
        }

        // The same path is stroked twice, first solid translucent white and then dashed
        // translucent black (7 px on, 5 px off), so the line stays visible on both light and dark
        // parts of the photo. The path effect is cleared first because the dash from the previous
        // call is still on the paint.
        paint.setPathEffect(null);
        paint.setColor(0xC0FFFFFF);
        canvas.drawPath(path, paint);

        paint.setColor(0x90000000);
        paint.setPathEffect(new DashPathEffect(new float[]{7, 5}, 0));
        canvas.drawPath(path, paint);
    }

    private void getImageFace() {
        getImageFace(getWidth(), getHeight());
    }

    /**
     * Rebuilds imageFace from the resource each time rather than from the previous result, so
     * repeated rebuilds don't compound the cropping or scaling.
     */
    private void getImageFace(int viewW, int viewH) {
        if (!sizeChanged) return;
        int w, h;
        imageFace = getImageFaceFromResource();
        if (!imageNull) {
            paint.setAlpha(0xFF);

            // Crop: a w×h canvas is filled light grey and the source is drawn shifted by
            // -left,-top, so the top-left of the bounds lands at the origin and any part of the
            // bounds outside the source stays grey.
            Rect border = dataMarking.getImageBounds();
            w = border.right - border.left;
            h = border.bottom - border.top;

            // вырезаю из картинки к площадке лист с фоном и обрезаю по границам

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0xFFF0F0F0);
            int centerX = -border.left;
            int centerY = -border.top;
            canvas.drawBitmap(imageFace, centerX, centerY, paint);
            imageFace = bitmap;

            // масштабирование из размера
            scale = Math.min((float) viewW / (float) w, (float) viewH / (float) h);

            imageFace = Bitmap.createScaledBitmap(imageFace, Math.round((float) w * scale), Math.round((float) h * scale), false);
            w = imageFace.getWidth();
            h = imageFace.getHeight();
            posImageFace.x = Math.round(((float) viewW - (float) w) / 2f);
            posImageFace.y = Math.round(((float) viewH - (float) h) / 2f);

            // Passed on after every rebuild, so the marking holds the scale that matches the image
            // now shown.
            dataMarking.setScale(scale);
        }

    }

    /**
     * imageNull is cleared before decoding and set again only if decodeResource throws.
     */
    private Bitmap getImageFaceFromResource() {
        Bitmap bmp = null;
        try {
            imageNull = false;
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.face_format);
        } catch (Exception e) {
            imageNull = true;
        }
        return bmp;
    }

    private int getScaledValue(int val) {
        return Math.round((float) val * scale);
    }

    public void allocateArea(MarkingStructure.ElementMarking elMarking) {
        // Selecting the band that is already active returns early without a redraw.
        if (elMarking == activeArea) return;
        activeArea = elMarking;
        if (!notDraw) invalidate();
    }

    public void changeMarkingStructure(MarkingStructure.ElementMarking elMarking, int val) {
        // The image is rebuilt only when calculateData reports a change; this method doesn't call
        // invalidate itself.
        if (dataMarking.calculateData(elMarking, val)) {
            getImageFace();
        }
    }

    public MarkingStructure getDataMarking() {
        return dataMarking;
    }

    public void noDraw(boolean val) {
        notDraw = val;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // With no image nothing else is drawn, so none of the overlays run against a missing
        // imageFace.
        if (imageNull) return;

        // Saturation 0 gives grayscale. The filter stays on while the corner is drawn, so the blur
        // strip is desaturated too, and it is cleared before the guide lines.
        if (dataMarking.gray) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0.0f);
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        }

        canvas.drawBitmap(imageFace, posImageFace.x, posImageFace.y, paint);
        drawCorner(canvas);
        paint.setColorFilter(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);

        // линии края фото
        drawDotPath(LINE_TOP, canvas);
        // The middle guide appears only for marking type 1.
        if (dataMarking.type_marking == 1) drawDotPath(LINE_MIDDLE, canvas);
        drawDotPath(LINE_BOTTOM, canvas);
        drawDotPath(LINE_VERT, canvas);

        drawActiveArea(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // сделать scale изображения
        super.onSizeChanged(w, h, oldw, oldh);
        // An unchanged size keeps the current image.
        if (w == oldw && h == oldh) return;

        // From here on, rebuilds from the setters are allowed; the new size is passed directly
        // because the build uses it for fitting.
        sizeChanged = true;
        getImageFace(w, h);

    }

    public void setDataMarking(MarkingStructure marking) {
        // The view keeps a reference to the caller's object, so later changes made through either
        // reference are seen by both.
        dataMarking = marking;
        dataMarking.setDensity(context.getResources().getDisplayMetrics().density);
        getImageFace();
    }

    public void setGray(boolean en_gray) {
        dataMarking.gray = en_gray;
        if (!notDraw) invalidate();
    }

    public void setTypeCorner(int val) {
        dataMarking.corner = val;
        if (!notDraw) invalidate();
    }

    public void setTypeMarking(int val) {
        dataMarking.type_marking = val;
        // The image is rebuilt before the redraw, because the type also decides which guides are
        // drawn.
        getImageFace();
        if (!notDraw) invalidate();
    }


    /**
     * Leaves no-draw mode and forces a redraw even if nothing has changed since.
     */
    public void update() {
        notDraw = false; // включить отображение дальше
        invalidate();
    }

}
