/*
 * Shows a bitmap scaled to fit the view, with pinch zoom, scrolling and flinging, and lets the
 * user paint over it with a brush in the background color or run a "magic" color match that fills
 * every similar pixel of the image. Touches are mapped from view coordinates to image pixels and
 * drawn into an overlay bitmap. The overlay is composited with the source image into imageBuffer,
 * which onDraw scales by SCALE_ZOOM. Each finished stroke or magic pass is pushed onto a history
 * stack, and UpdateImageHistory rebuilds the overlay from that stack, so undo and background-color
 * changes replay the whole history. The color match and later recoloring run in AsyncTasks whose
 * results are applied on the main thread, and a magnifier bitmap around the finger is passed to a
 * listener during touches.
 */
package com.ixbevia.faceshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import com.ixbevia.faceshot.ModifyData.Constants;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class CleanerView extends View {

    /**
     * The mode decides how onTouchEvent routes input. VIEW_MODE pans and zooms, while MAGIC_MODE
     * and ERASER_MODE draw through TouchDown, TouchMove and TouchUp.
     */
    public static final int VIEW_MODE = 0;
    public static final int MAGIC_MODE = 1;
    public static final int ERASER_MODE = 2;
    /**
     * Layer 0 paints strokes in the background color. Layer 1, which other methods check as a
     * literal, clears overlay pixels through PorterDuff CLEAR instead.
     */
    public static final int BG_LAYER = 0;
    /**
     * Set while MoveAnimationEraser drives a stroke, so TouchDown runs once per programmatic
     * stroke and no long-press magic timer starts.
     */
    boolean animated = false;
    OnMagicStickListener mOnMagicStickListener;
    OnShowTargetListener mOnShowTargetListener;
    Context context;
    Paint paintOver;
    Paint eraserPaint;
    Paint markerEraserPaint;
    Paint paintMagic;
    Path activePath;
    /**
     * Overlay at image resolution that holds all strokes and magic results. GetImageBuffer draws
     * it over imageShot.
     */
    Bitmap imageEraser;
    public int HEIGHT_IMAGE, WIDTH_IMAGE;
    /**
     * Snapshot of imageEraser taken at touch-down. Each stroke redraw starts from it, so the
     * growing path is drawn once instead of stacking on itself.
     */
    Bitmap imageTemp;
    Bitmap imageLinza;
    /**
     * Mask built by magic passes: matched pixels hold the background color and all other pixels
     * are transparent.
     */
    public Bitmap imagePixelCleaner;
    int SCALED_IMAGE_HEIGHT, SCALED_IMAGE_WIDTH;
    float WIDTH_VIEW, HEIGHT_VIEW;
    /**
     * Composite of white, imageShot and imageEraser at image size. onDraw shows it and
     * GetCleanerImage returns it.
     */
    Bitmap imageBuffer;
    Canvas canvasBuffer;
    /**
     * SCALE fits the image into the view. ZOOM is the user zoom, kept between 1 and 5 by onScale.
     * SCALE_ZOOM is their product and converts image pixels to view pixels.
     */
    float SCALE, ZOOM, SCALE_ZOOM;
    Paint PAINT;
    public Bitmap imageShot;
    Bitmap imageTarget;
    Bitmap imageOver;
    float touch_x, touch_y;
    boolean transparencyBg;
    int sizeMagicMarker;
    public int color_bg;
    /**
     * Alpha used for the overlay when transparencyBg is set, so the source image shows through it.
     */
    static final int alpha = 180;
    GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector;
    int COUNT_FINGER = 1;
    /**
     * TOUCH_DOWN gates TouchMove. A second finger clears it, which stops drawing for the current
     * gesture.
     */
    boolean TOUCH_DOWN = false;
    int mode, layer;
    int size_eraser = 5;
    /**
     * Stays false until onSizeChanged records a view size. onDraw draws nothing before then.
     */
    boolean LOCATED = false;
    final Scroller scroller;
    /**
     * Milliseconds counted by the long-press magic runnable. A finger movement of more than 3 px
     * resets it.
     */
    int timer = 0;
    /**
     * Newest history entry that carries a magic bitmap. UpdateImageHistory picks it and
     * RecolorTask reads it.
     */
    Pair<Pair<Path, Paint>, Bitmap> lastPixelClear;
    boolean ANIMATION_ZOOM = false;
    DoubleTapZoom doubleTap;
    private static Handler handler;
    Runnable runMagic;
    Matrix MATRIX;
    int colorView;
    /**
     * Each entry pairs a stroke path and paint with a magic bitmap. TouchUp pushes stroke entries;
     * CleanerTask pushes magic entries with a null path.
     */
    Stack<Pair<Pair<Path, Paint>, Bitmap>> history = new Stack<>();
    /**
     * Per-channel tolerance for the magic match: a channel matches when it differs from the target
     * by less than 20.
     */
    private static final float COLOR_DISPERSION = 20f;


    public CleanerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.MATRIX = new Matrix();
        this.color_bg = 0x00FFFFFF;
        this.layer = BG_LAYER;
        this.mode = VIEW_MODE;
        this.context = context;
        this.transparencyBg = false;
        this.sizeMagicMarker = Constants.ConvertDPtoPX(context, 3);
        // The handler is static, so each constructed view replaces the handler that every instance
        // uses for the long-press runnable.
        CleanerView.handler = new Handler();

        // RecreateImages creates 10x10 placeholder bitmaps, so the drawing code has non-null
        // images before SetImageShot runs.
        RecreateImages();
        this.paintOver = new Paint(Paint.ANTI_ALIAS_FLAG);
        // GetTargetImage replaces this SRC_IN mode with DST_IN before it draws with paintOver.
        this.paintOver.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        this.eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.eraserPaint.setStyle(Paint.Style.STROKE);
        this.eraserPaint.setStrokeCap(Paint.Cap.ROUND);

        //marker eraser
        this.markerEraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.markerEraserPaint.setStyle(Paint.Style.STROKE);
        this.markerEraserPaint.setStrokeWidth(1);
        this.markerEraserPaint.setColor(Color.BLACK);
        //end marker eraser

        //marker magic
        this.paintMagic = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paintMagic.setStyle(Paint.Style.STROKE);
        this.paintMagic.setStrokeWidth(30);

        // The view's background must be a plain color, or this cast fails. That color fills the
        // view behind the image and behind the magnifier.
        this.colorView = ((ColorDrawable) getBackground()).getColor();

        this.SCALE = 1f;
        this.ZOOM = 1f;
        this.SCALE_ZOOM = 1f;
        setScrollbarFadingEnabled(true);
        scroller = new Scroller(context);
        setHorizontalScrollBarEnabled(true);
        setVerticalScrollBarEnabled(true);

        this.PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.PAINT.setStyle(Paint.Style.FILL);
        this.PAINT.setFilterBitmap(true);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = ZOOM * detector.getScaleFactor();
                // Limits the total user zoom to the range 1 to 5 times the fit scale.
                if (scale > 5f) {
                    scale = 5f;
                } else if (scale < 1f) {
                    scale = 1f;
                }

                if (scale != ZOOM) {
                    float factor = scale / ZOOM;
                    ZOOM = scale;
                    updateBoundsZoom();

                    // Keeps the image point under the pinch focus fixed: new scroll = (scroll +
                    // focus) * factor - focus. For example, scroll 0, focus 500 and factor 1.2
                    // give 100.
                    int sX = (int) ((getScrollX() + detector.getFocusX()) * factor - detector.getFocusX());
                    int sY = (int) ((getScrollY() + detector.getFocusY()) * factor - detector.getFocusY());
                    scrollTo(sX, sY);
                }
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {

            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                super.onSingleTapConfirmed(e);
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                // In magic mode a double tap does nothing. Otherwise, releasing the second tap
                // while zoomed in animates the zoom back to 1.
                if (mode == MAGIC_MODE) return true;
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    if (ZOOM > 1f && !ANIMATION_ZOOM) {
                        ANIMATION_ZOOM = true;
                        // Clears any half-started drawing state, because onTouchEvent ignores
                        // input until the animation ends.
                        ResetTouchData();
                        doubleTap = new CleanerView.DoubleTapZoom();
                        postOnAnimation(doubleTap);

                    }
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mode != VIEW_MODE) return true;
                scrollBy((int) distanceX, (int) distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mode == MAGIC_MODE) return true;
                if (ANIMATION_ZOOM) return true;

                int startX = getScrollX();
                int startY = getScrollY();

                // A fling starts only if the scroll is already within the scaled image. Its range
                // ends where the image's far edge meets the view's edge.
                float width = WIDTH_IMAGE * SCALE_ZOOM;
                float height = HEIGHT_IMAGE * SCALE_ZOOM;
                boolean overflow = ((startX < 0 || startX > width) || (startY < 0 || startY > height));
                if (overflow) return false;
                scroller.fling(startX, startY, -(int) velocityX, -(int) velocityY, 0, GetRoundInt(width - WIDTH_VIEW), 0, GetRoundInt(height - HEIGHT_VIEW));
                awakenScrollBars(scroller.getDuration());
                return true;
            }
        });
    }

    public interface OnMagicStickListener {
        void MagicStickProcess(boolean val);
    }

    public interface OnShowTargetListener {
        void ShowTarget(int X, int Y, Bitmap bitmap);
    }

    /**
     * Passes view-mode touches to the detectors, stops a running fling on touch-down, and on
     * release springs the scroll back into range.
     */
    private void GestureProcess(MotionEvent event) {
        float width = WIDTH_IMAGE * SCALE_ZOOM;
        float height = HEIGHT_IMAGE * SCALE_ZOOM;

        int action = event.getActionMasked();
        if (mode == VIEW_MODE) scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        if (mode == MAGIC_MODE) return;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) scroller.abortAnimation();
                break;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        int sX = getScrollX();
                        int sY = getScrollY();

                        // On release, a scaled image narrower than the view is centered; otherwise
                        // the scroll is clamped to 0..width - WIDTH_VIEW. For a 1000 px image at
                        // SCALE_ZOOM 2 in a 1080 px view, that range is 0..920.
                        sX = width <= WIDTH_VIEW ? Math.round(getCenterZoom(ZOOM).x) : sX < 0 ? 0 : sX > width - WIDTH_VIEW ? Math.round(width - WIDTH_VIEW) : sX;
                        sY = height <= HEIGHT_VIEW ? Math.round(getCenterZoom(ZOOM).y) : sY < 0 ? 0 : sY > height - HEIGHT_VIEW ? Math.round(height - HEIGHT_VIEW) : sY;
                        if (sX != getScrollX() || sY != getScrollY()) {
                            scroller.startScroll(getScrollX(), getScrollY(), sX - getScrollX(), sY - getScrollY());
                            awakenScrollBars(scroller.getDuration());
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Rebuilds the composite from scratch on each call. White goes first so transparent source
     * pixels show white, then the photo, then the overlay. PAINT's alpha is set back to 255
     * because onDraw uses the same PAINT.
     */
    private void GetImageBuffer() {
        canvasBuffer.drawColor(Color.WHITE);
        canvasBuffer.drawBitmap(imageShot, 0f, 0f, PAINT);
        if (transparencyBg) PAINT.setAlpha(alpha);

        canvasBuffer.drawBitmap(imageEraser, 0f, 0f, PAINT);
        PAINT.setAlpha(255);
    }

    /**
     * The image's on-screen rectangle in view coordinates, inset by the brush's on-screen radius
     * so a brush centered inside it stays on the image. Touch-downs outside it are rejected and
     * moves are clamped to it.
     */
    private Rect GetSZBoundsImage() {

        int _size = GetSZSizeEraser();
        return new Rect(-getScrollX() + _size,
                -getScrollY() + _size,
                -getScrollX() + SCALED_IMAGE_WIDTH - _size,
                -getScrollY() + SCALED_IMAGE_HEIGHT - _size);
    }

    /**
     * Half the eraser width in view pixels. For example, a 20 px eraser at SCALE_ZOOM 1.5 gives
     * 15.
     */
    private int GetSZSizeEraser() {
        int _sizeEraser = GetRoundInt(((size_eraser / 2f) * SCALE_ZOOM));
        return _sizeEraser;
    }

    /**
     * Builds the magnifier for OnShowTargetListener: a TARGET_SIZE square taken from imageBuffer
     * around the touch point, cut to a circle, then overlaid with the lens image and a brush-size
     * marker.
     */
    private Bitmap GetTargetImage() {
        PointF pixelImage = GetPixelImage((int) touch_x, (int) touch_y);
        float PX = pixelImage.x;
        float PY = pixelImage.y;

        // A region of TARGET_SIZE / SCALE_ZOOM image pixels centered on the touch maps onto
        // TARGET_SIZE output pixels, so the magnifier shows the image at the view's current scale.
        int ST_X = GetRoundInt(PX - (Constants.TARGET_RADIUS / SCALE_ZOOM));
        int ST_Y = GetRoundInt(PY - (Constants.TARGET_RADIUS / SCALE_ZOOM));
        int END_X = ST_X + GetRoundInt(Constants.TARGET_SIZE / SCALE_ZOOM);
        int END_Y = ST_Y + GetRoundInt(Constants.TARGET_SIZE / SCALE_ZOOM);
        Rect src = new Rect(0, 0, Constants.TARGET_SIZE, Constants.TARGET_SIZE);
        Rect dst = new Rect(ST_X, ST_Y, END_X, END_Y);
        Bitmap bufImage = Bitmap.createBitmap(Constants.TARGET_SIZE, Constants.TARGET_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bufImage);
        canvas.drawColor(colorView);
        // The rectangle named dst is the region read from the image, and src is the output area,
        // because drawBitmap takes the source rectangle first.
        canvas.drawBitmap(imageBuffer, dst, src, PAINT);

        // DST_IN keeps the magnified pixels only where imageOver's filled circle is opaque, which
        // trims the square to a disc.
        paintOver.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(imageOver, 0f, 0f, paintOver);


        canvas.drawBitmap(imageLinza, 0f, 0f, PAINT);

        int _size = sizeMagicMarker;

        if (mode == ERASER_MODE)
            _size = (int) ((size_eraser * SCALE_ZOOM) / 2f);
        // The marker is a black ring with a translucent white ring 2 px inside it, so it stays
        // visible on light and dark pixels. The paint is set back to black for the next call.
        canvas.drawCircle(Constants.TARGET_RADIUS, Constants.TARGET_RADIUS, _size, markerEraserPaint);
        markerEraserPaint.setColor(0xe0ffffff);
        canvas.drawCircle(Constants.TARGET_RADIUS, Constants.TARGET_RADIUS, _size - 2, markerEraserPaint);
        markerEraserPaint.setColor(Color.BLACK);

        // In magic mode, a thick ring shows the color of the source pixel under the finger, which
        // is the color the magic pass matches.
        if (mode == MAGIC_MODE) {
            int color = imageShot.getPixel((int) PX, (int) PY);
            paintMagic.setColor(color);
            canvas.drawCircle(Constants.TARGET_RADIUS, Constants.TARGET_RADIUS, 60, paintMagic);
        }

        return bufImage;
    }

    /**
     * Sizes the overlay, the magic mask and the composite to the new image, then refits it to the
     * view. History is kept, and CalcScaledImages replays it.
     */
    private void UpdateImageShot() {
        WIDTH_IMAGE = imageShot.getWidth();
        HEIGHT_IMAGE = imageShot.getHeight();

        this.imageEraser = Bitmap.createBitmap(imageShot.getWidth(), imageShot.getHeight(), Bitmap.Config.ARGB_8888);
        this.imageEraser.eraseColor(Color.TRANSPARENT);

        this.imagePixelCleaner = Bitmap.createBitmap(imageShot.getWidth(), imageShot.getHeight(), Bitmap.Config.ARGB_8888);
        this.imagePixelCleaner.eraseColor(Color.TRANSPARENT);

        this.imageBuffer = Bitmap.createBitmap(WIDTH_IMAGE, HEIGHT_IMAGE, Bitmap.Config.ARGB_8888);
        this.canvasBuffer = new Canvas(imageBuffer);
        CalcScaledImages();
    }

    /**
     * Returns the scroll offset that centers the image at the given zoom. A negative value moves
     * an image smaller than the view away from the left or top edge; for example, an 800 px wide
     * scaled image in a 1080 px view gives X = -140.
     */
    private PointF getCenterZoom(float _SCALE_ZOOM) {
        float _SCALE = SCALE * _SCALE_ZOOM;
        float _WIDTH = WIDTH_IMAGE * _SCALE;
        float _HEIGHT = HEIGHT_IMAGE * _SCALE;
        float _X = _WIDTH < WIDTH_VIEW ? -(WIDTH_VIEW - _WIDTH) / 2 : (_WIDTH - WIDTH_VIEW) / 2;
        float _Y = _HEIGHT < HEIGHT_VIEW ? -(HEIGHT_VIEW - _HEIGHT) / 2 : (_HEIGHT - HEIGHT_VIEW) / 2;
        return new PointF(_X, _Y);
    }

    /**
     * Rebuilds the composite before posting a redraw, because onDraw only scales imageBuffer.
     */
    private void invalidateView() {
        GetImageBuffer();
        postInvalidate();
    }

    public void ActionMagic() {
        DoActionMagic((int) this.touch_x, (int) this.touch_y);
    }

    /**
     * The fit scale is the smaller of the two ratios, so the whole image fits; a 2000x3000 image
     * in a 1080x1920 view gets min(0.54, 0.64) = 0.54. The image is centered only at zoom 1, so a
     * zoomed-in scroll position is kept.
     */
    public void CalcScaledImages() {
        this.SCALE = Math.min(this.WIDTH_VIEW / this.WIDTH_IMAGE, this.HEIGHT_VIEW / this.HEIGHT_IMAGE);
        updateBoundsZoom();
        if (this.ZOOM == 1f) scrollTo((int) getCenterZoom(this.ZOOM).x, (int) getCenterZoom(this.ZOOM).y);
        UpdateImageHistory();
        invalidateView();
    }

    /**
     * Drops every bitmap reference and the history. Methods that use these bitmaps, such as
     * GetImageBuffer, need them created again by RecreateImages or SetImageShot.
     */
    public void ClearData() {
        imageOver = null;
        imageTarget = null;
        imageTemp = null;

        imageShot = null;
        imageBuffer = null;
        imageLinza = null;
        imageEraser = null;
        imagePixelCleaner = null;
        history.clear();
    }

    public void ClearStack() {
        history.clear();
    }

    /**
     * Tells the listener that processing started, converts the view point to an image pixel and
     * starts CleanerTask on it. FinishMagicStick later sends false once the result is applied.
     */
    public void DoActionMagic(int touchX, int touchY) {
        if (this.mOnMagicStickListener != null) {
            this.mOnMagicStickListener.MagicStickProcess(true);
        }
        PointF pixelImage = GetPixelImage(touchX, touchY);
        new CleanerTask(GetThisView()).execute((int) pixelImage.x, (int) pixelImage.y);
    }

    /**
     * Long-press trigger for magic mode. The runnable reposts itself every 100 ms and adds 100 to
     * timer. If the finger holds still (TouchMove resets timer on moves over 3 px), the sixth run,
     * about 600 ms after touch-down, hides the magnifier and runs the magic at the current touch
     * point. TouchUp removes the pending runnable.
     */
    public void DoLongMagicClick() {
        runMagic = () -> {
            if (timer < 500) {
                handler.postDelayed(runMagic, 100);
                timer += 100;
            } else {
                timer = 0;
                handler.removeCallbacks(runMagic);
                if (mOnShowTargetListener != null) {
                    mOnShowTargetListener.ShowTarget(0, 0, null);
                }
                DoActionMagic((int) touch_x, (int) touch_y);
            }

        };
        timer = 0;
        handler.postDelayed(runMagic, 100);

    }

    /**
     * Starts imageEraser again from the touch-down snapshot and draws the whole active path in
     * image coordinates. It needs imageTemp, which TouchDown sets only in eraser mode.
     */
    public void DrawPathOnImageEraser() {
        this.imageEraser = this.imageTemp.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(this.imageEraser);
        canvas.drawPath(GetPathImageShot(), this.eraserPaint);
    }

    public boolean EmptyHistory() {
        return history.empty();
    }

    /**
     * Ends a stroke started by MoveAnimationEraser and clears animated, so the next call starts a
     * new stroke.
     */
    public void EndAnimationEraser() {
        TouchUp();
        animated = false;
    }

    public void FinishMagicStick() {
        if (this.mOnMagicStickListener != null) {
            this.mOnMagicStickListener.MagicStickProcess(false);
        }
        UpdateImageHistory();
        invalidateView();
    }

    /**
     * Returns the live composite, not a copy; later redraws overwrite it.
     */
    public Bitmap GetCleanerImage() {
        return imageBuffer;
    }

    /**
     * Returns the live stack, so any change the caller makes affects undo and replay.
     */
    public Stack<Pair<Pair<Path, Paint>, Bitmap>> GetHistory() {
        return history;
    }

    /**
     * Maps the active path from view to image coordinates by adding the scroll and dividing by
     * SCALE_ZOOM. As a side effect it sets eraserPaint's width, color and mode for the current
     * layer. For example, touch (340, 50) with scroll (-140, 0) at SCALE_ZOOM 0.5 maps to (400,
     * 100).
     */
    public Path GetPathImageShot() {

        Path _path = new Path(this.activePath);
        this.eraserPaint.setStrokeWidth(this.size_eraser);

        if (this.layer == 1) {
            this.eraserPaint.setColor(Color.TRANSPARENT);

            this.eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            this.eraserPaint.setColor(this.color_bg);

            this.eraserPaint.setXfermode(null);
        }


        MATRIX.reset();
        MATRIX.postTranslate(getScrollX(), getScrollY());
        MATRIX.postScale(1f / SCALE_ZOOM, 1f / SCALE_ZOOM);
        _path.transform(MATRIX);

        return _path;
    }

    /**
     * Inverse of onDraw's placement: adds the view's scroll to the touch point and divides by
     * SCALE_ZOOM to get image pixel coordinates.
     */
    public PointF GetPixelImage(int _touch_x, int _touch_y) {
        float PX = (_touch_x + getScrollX()) / SCALE_ZOOM;
        float PY = (_touch_y + getScrollY()) / SCALE_ZOOM;
        return new PointF(PX, PY);
    }

    public int GetRoundInt(float a) {
        return Math.round(a);
    }

    public CleanerView GetThisView() {
        return this;
    }

    /**
     * Lets code drive a stroke without touch events: the first call starts the stroke with
     * TouchDown, and every call extends it with TouchMove.
     */
    public void MoveAnimationEraser(int x, int y) {
        if (!animated) {
            animated = true;
            TouchDown(x, y);
        }
        TouchMove(x, y);
    }

    /**
     * Acts only while no image is set, creating 10x10 placeholders and the magnifier bitmaps. Once
     * imageShot exists it does nothing.
     */
    public void RecreateImages() {
        if (this.imageShot == null) {

            this.imageBuffer = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            this.canvasBuffer = new Canvas(this.imageBuffer);

            this.imageTarget = Bitmap.createBitmap(Constants.TARGET_SIZE, Constants.TARGET_SIZE, Bitmap.Config.ARGB_8888);
            this.imageTarget.eraseColor(Color.TRANSPARENT);
            this.imageLinza = Constants.GetImageLinza(context);

            this.imageShot = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            this.imageShot.eraseColor(Color.WHITE);

            this.imageEraser = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            this.imageEraser.eraseColor(Color.TRANSPARENT);

            this.imagePixelCleaner = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            this.imagePixelCleaner.eraseColor(Color.TRANSPARENT);

        }
    }

    void ResetTouchData() {
        COUNT_FINGER = 1;
        TOUCH_DOWN = false;
    }

    public void SetAnimatedColor() {
        SetColorBG(0xff32c8ff);
    }

    /**
     * Stores the background color used by strokes and magic fills, then replays history so earlier
     * strokes and masks take the new color.
     */
    public void SetColorBG(int _color_bg) {
        this.color_bg = _color_bg;
        this.eraserPaint.setColor(this.color_bg);
        this.eraserPaint.setXfermode(null);
        UpdateImageHistory();
        invalidateView();
    }

    /**
     * Stores the result of Constants.ConvertDPtoPX as the stroke width used in pixels.
     */
    public void SetEraserSize(int _size_eraser) {
        this.size_eraser = Constants.ConvertDPtoPX(context, _size_eraser);
    }

    /**
     * Copies the given entries into the view's own stack; the entry objects are shared. Nothing is
     * redrawn until the next UpdateImageHistory.
     */
    public void SetHistory(Stack<Pair<Pair<Path, Paint>, Bitmap>> stack) {
        history.clear();
        history.addAll(stack);
    }

    /**
     * Keeps a mutable ARGB_8888 copy of the given bitmap, then resizes the layers to it.
     */
    public void SetImageShot(Bitmap _imageShot) {
        RecreateImages();
        try {
            this.imageShot = _imageShot.copy(Bitmap.Config.ARGB_8888, true);
            UpdateImageShot();
        } catch (Exception e) {
        }
    }

    public void SetLayer(int _layer) {
        this.layer = _layer;
        this.invalidateView();
    }

    /**
     * A value of 1 draws the overlay at alpha 180 so the source shows through; any other value
     * makes the overlay opaque.
     */
    public void SetLayerTrans(int transp) {
        this.transparencyBg = transp == 1;
        GetImageBuffer();
        postInvalidate();
    }

    /**
     * Only stores the mode; onTouchEvent and the touch handlers read it on each event.
     */
    public void SetMode(int mode) {
        this.mode = mode;
    }


    public void SetOnMagicStickListener(OnMagicStickListener onMagicStickListener) {
        this.mOnMagicStickListener = onMagicStickListener;
    }

    public void SetOnShowTargetListener(OnShowTargetListener onShowTargetListener) {
        this.mOnShowTargetListener = onShowTargetListener;
    }

    void TouchDown(float x, float y) {
        // Snapshot that DrawPathOnImageEraser restores before each redraw of the stroke.
        if (mode == ERASER_MODE)
            this.imageTemp = this.imageEraser.copy(Bitmap.Config.ARGB_8888, true);

        // imageOver is a filled circle of TARGET_RADIUS that GetTargetImage uses as its circular
        // mask. PAINT's color is set back to colorView afterwards.
        imageOver = Bitmap.createBitmap(Constants.TARGET_SIZE, Constants.TARGET_SIZE, Bitmap.Config.ARGB_8888);
        imageOver.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(imageOver);
        PAINT.setColor(Color.RED);
        canvas.drawCircle(Constants.TARGET_RADIUS, Constants.TARGET_RADIUS, Constants.TARGET_RADIUS, PAINT);
        PAINT.setColor(colorView);

        TOUCH_DOWN = true;

        this.touch_x = x;
        this.touch_y = y;

        if (mode == ERASER_MODE) {
            this.activePath = new Path();
            this.activePath.moveTo(this.touch_x, this.touch_y);
            // The 0.1 px segment lets a tap with no movement leave a round dot, since a path made
            // only of moveTo draws nothing.
            this.activePath.lineTo(this.touch_x + 0.1f, this.touch_y + 0.1f);
            this.activePath.moveTo(this.touch_x, this.touch_y);
            DrawPathOnImageEraser();
        }
        GetImageBuffer();
        timer = 0;
        // The long-press timer starts only for real touches in magic mode, not for strokes driven
        // by MoveAnimationEraser.
        if (!animated && mode == MAGIC_MODE) DoLongMagicClick();
        if (this.mOnShowTargetListener != null) {
            this.mOnShowTargetListener.ShowTarget((int) this.touch_x, (int) this.touch_y, GetTargetImage());
        }
        postInvalidate();
    }

    void TouchMove(float x, float y) {

        if (TOUCH_DOWN) {
            // The point is clamped to the inset image bounds, so the brush never reaches past the
            // image edge.
            Rect szBounds = GetSZBoundsImage();
            x = x < szBounds.left ? szBounds.left : x;
            x = x > szBounds.right ? szBounds.right : x;
            y = y < szBounds.top ? szBounds.top : y;
            y = y > szBounds.bottom ? szBounds.bottom : y;

            float dx = Math.abs(x - this.touch_x);
            float dy = Math.abs(y - this.touch_y);
            int _size = (int) ((size_eraser * SCALE_ZOOM) / 2f);

            // Any move over 3 px restarts the long-press countdown.
            if (dx > 3f || dy > 3f) timer = 0;

            // The path advances only once the finger moves more than the brush's on-screen radius;
            // with a 15 px radius, a 10 px move only refreshes the magnifier. Each segment is a
            // quadratic curve with the previous point as control and the midpoint as end, which
            // smooths the stroke.
            if (dx > _size || dy > _size) {
                if (mode == ERASER_MODE)
                    this.activePath.quadTo(this.touch_x, this.touch_y, (x + this.touch_x) / 2f, (y + this.touch_y) / 2f);
                this.touch_x = x;
                this.touch_y = y;
                if (mode == ERASER_MODE)
                    DrawPathOnImageEraser();
            }
            GetImageBuffer();

            if (this.mOnShowTargetListener != null) {
                this.mOnShowTargetListener.ShowTarget((int) this.touch_x, (int) this.touch_y, GetTargetImage());
            }
            postInvalidate();
        }

    }

    /**
     * Ends a touch. In eraser mode it records the stroke in history with a paint matching the
     * layer: white, or transparent with CLEAR for layer 1. In magic mode it cancels the long-press
     * runnable. Both modes hide the magnifier.
     */
    void TouchUp() {
        timer = 0;
        TOUCH_DOWN = false;
        COUNT_FINGER = 1;
        if (mode == ERASER_MODE) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(this.size_eraser);
            paint.setColor(Color.WHITE);

            if (this.layer == 1) {
                paint.setColor(Color.TRANSPARENT);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            }

            this.imageTemp = null;
            this.imageOver = null;
            // The path is converted to image coordinates with the current scroll and zoom, so
            // later zoom changes do not move it.
            this.history.push(new Pair<>(new Pair<>(GetPathImageShot(), paint), this.imageTemp));
            if (this.mOnShowTargetListener != null) {
                this.mOnShowTargetListener.ShowTarget(0, 0, null);
            }

        }
        if (mode == MAGIC_MODE) {
            if (this.runMagic != null) handler.removeCallbacks(this.runMagic);
            this.imageOver = null;
            if (this.mOnShowTargetListener != null) {
                this.mOnShowTargetListener.ShowTarget(0, 0, null);
            }
        }

        invalidateView();
    }

    /**
     * Removes the newest stroke or magic entry and replays the rest. Stack.pop throws
     * EmptyStackException on an empty history; EmptyHistory lets callers check first.
     */
    public void Undo() {
        this.history.pop();
        UpdateImageHistory();
        invalidateView();
    }

    public void UpdateImageHistory() {
        boolean RECOLOR = false;
        this.imageEraser.eraseColor(Color.TRANSPARENT);
        this.imagePixelCleaner.eraseColor(Color.TRANSPARENT);
        // With an empty history, both layers stay cleared and nothing else is drawn.
        if (this.history == null || this.history.size() == 0) return;
        this.lastPixelClear = null;
        // Only the newest magic bitmap is needed, because CleanerTask merges the previous mask
        // into each new one.
        for (Pair<Pair<Path, Paint>, Bitmap> pair : this.history) {
            if (pair.second != null) {
                lastPixelClear = pair;
            }
        }
        if (this.lastPixelClear != null) {
            this.imagePixelCleaner = this.lastPixelClear.second.copy(Bitmap.Config.ARGB_8888, true);
            // A magic entry's paint records the color its mask was filled with. If the background
            // color has changed since, the paint is updated here and RecolorTask repaints the
            // mask. That task calls UpdatePath itself when done, so the replay is skipped here.
            if (lastPixelClear.first.second.getColor() != this.color_bg) {
                lastPixelClear.first.second.setColor(this.color_bg);
                RECOLOR = true;
                new RecolorTask(GetThisView()).execute(this.color_bg);
            }
        }
        if (!RECOLOR)
            UpdatePath();
    }

    /**
     * Draws the magic mask onto imageEraser, then replays every stroke from oldest to newest.
     */
    public void UpdatePath() {
        Canvas canvas = new Canvas(this.imageEraser);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawBitmap(this.imagePixelCleaner, 0, 0, paint);
        for (Pair<Pair<Path, Paint>, Bitmap> pair : this.history) {
            // Magic entries have a null path, and the mask drawn above already covers them.
            if (pair.first.first == null) continue;
            // Transparent paints are layer-1 CLEAR strokes that erase what lies below. Any other
            // stroke is redrawn in the current background color at its recorded width, so changing
            // the background color also recolors old strokes.
            if (pair.first.second.getColor() == Color.TRANSPARENT) {

                canvas.drawPath(pair.first.first, pair.first.second);
            } else {
                paint.setStrokeWidth(pair.first.second.getStrokeWidth());
                paint.setColor(this.color_bg);
                canvas.drawPath(pair.first.first, paint);
            }
        }

    }

    /**
     * The scroll bars measure the image at its current on-screen size.
     */
    @Override
    protected int computeHorizontalScrollRange() {
        return GetRoundInt(WIDTH_IMAGE * SCALE_ZOOM);
    }

    /**
     * Advances fling or spring-back scrolling once per frame, rebuilding and redrawing the
     * composite at each step.
     */
    @Override
    public void computeScroll() {
        if (!scroller.computeScrollOffset()) return;
        int dx = getScrollX();
        int dy = getScrollY();
        scrollTo(scroller.getCurrX(), scroller.getCurrY());
        if (dx != getScrollX() || dy != getScrollY()) onScrollChanged(getScrollX(), getScrollY(), dx, dy);
        invalidateView();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return GetRoundInt(HEIGHT_IMAGE * SCALE_ZOOM);
    }

    /**
     * View applies the scroll to the canvas, so drawing the composite at the origin scaled by
     * SCALE_ZOOM puts image pixel p at view position p * SCALE_ZOOM - scroll. GetPixelImage
     * inverts this mapping.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!LOCATED) return;
        canvas.drawColor(colorView);

        if (this.imageBuffer != null) {
            MATRIX.reset();
            MATRIX.postScale(SCALE_ZOOM, SCALE_ZOOM);
            canvas.drawBitmap(this.imageBuffer, MATRIX, PAINT);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.LOCATED = false;
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            // Stores the new view size, then refits the image to it and recenters it.
            this.WIDTH_VIEW = w;
            this.HEIGHT_VIEW = h;
            this.LOCATED = true;
            RecreateImages();
            CalcScaledImages();
        }

    }

    /**
     * Ignores all input while the double-tap zoom animation runs. In view mode events go to the
     * gesture detectors; in the drawing modes they go to TouchDown, TouchMove and TouchUp
     * directly.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (ANIMATION_ZOOM) return false;

        if (mode == VIEW_MODE) {
            GestureProcess(event);
            return true;
        }
        int action = event.getActionMasked();

        // A second finger stops drawing for the current gesture: TOUCH_DOWN is cleared, so later
        // moves are ignored until the next ACTION_DOWN.
        if (action == MotionEvent.ACTION_POINTER_DOWN)
            COUNT_FINGER += 1;
        if (COUNT_FINGER > 1) {
            TOUCH_DOWN = false;
            COUNT_FINGER = 1;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                float X = event.getX();
                float Y = event.getY();
                Rect szBounds = GetSZBoundsImage();
                // Returning false for a touch-down outside the inset image bounds makes Android
                // stop sending the rest of that gesture to this view.
                if (!szBounds.contains((int) X, (int) Y)) return false;
                TouchDown(X, Y);
                break;
            case MotionEvent.ACTION_MOVE:
                X = event.getX();
                Y = event.getY();
                TouchMove(X, Y);
                break;
            case MotionEvent.ACTION_UP:
                this.TouchUp();
                break;
        }

        return true;
    }

    void removeAnimation(){
        clearAnimation();
        handler.removeCallbacks(this.doubleTap);
        this.doubleTap = null;
    }

    /**
     * Must run after SCALE or ZOOM changes, because touch mapping, bounds and scroll ranges all
     * read SCALE_ZOOM and the scaled sizes.
     */
    public void updateBoundsZoom() {
        SCALE_ZOOM = SCALE * ZOOM;

        SCALED_IMAGE_WIDTH = GetRoundInt(WIDTH_IMAGE * SCALE_ZOOM);
        SCALED_IMAGE_HEIGHT = GetRoundInt(HEIGHT_IMAGE * SCALE_ZOOM);
    }

    /**
     * Runs the magic color match off the main thread. The weak reference lets the view be
     * collected while the task runs, and both phases stop if it is gone.
     */
    private static class CleanerTask extends AsyncTask<Integer, Void, Bitmap> {
        private WeakReference<CleanerView> reference;

        CleanerTask(CleanerView reference) {
            this.reference = new WeakReference<>(reference);
        }

        @Override
        protected Bitmap doInBackground(Integer... integers) {
            CleanerView view = reference.get();
            if (view == null) return null;
            Bitmap bitmap = view.imageShot;
            // The target color is read from the source image at the chosen image pixel.
            // Bitmap.getPixel rejects coordinates outside the bitmap.
            int targetPixel = bitmap.getPixel(integers[0], integers[1]);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] bitmapPixels = new int[width * height];
            bitmap.getPixels(bitmapPixels, 0, width, 0, 0, width, height);

            int targetA = Color.alpha(targetPixel);
            int targetR = Color.red(targetPixel);
            int targetG = Color.green(targetPixel);
            int targetB = Color.blue(targetPixel);
            // A pixel within the tolerance in all four channels becomes the background color;
            // every other pixel becomes transparent. For a target red of 100, reds from 81 to 119
            // match.
            for (int i = 0; i < height; i++)
                for (int j = 0; j < width; j++) {
                    int index = i * width + j;
                    int pixel = bitmapPixels[index];
                    int A = Color.alpha(pixel);
                    int R = Color.red(pixel);
                    int G = Color.green(pixel);
                    int B = Color.blue(pixel);
                    if ((targetA - COLOR_DISPERSION) < A && A < (targetA + COLOR_DISPERSION)) {
                        if ((targetR - COLOR_DISPERSION) < R && R < (targetR + COLOR_DISPERSION)) {
                            if ((targetG - COLOR_DISPERSION) < G && G < (targetG + COLOR_DISPERSION)) {
                                if ((targetB - COLOR_DISPERSION) < B && B < (targetB + COLOR_DISPERSION)) {
                                    bitmapPixels[index] = view.color_bg;
                                    continue;
                                }
                            }
                        }
                    }
                    bitmapPixels[index] = Color.TRANSPARENT;


                }
            Bitmap imageForCleaner = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            imageForCleaner.setPixels(bitmapPixels, 0, width, 0, 0, width, height);

            return imageForCleaner;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            CleanerView view = reference.get();
            if (view == null || bitmap == null) return;
            // The previous mask is drawn over the new one, so the pushed bitmap holds the union of
            // all magic passes so far.
            Canvas canvas = new Canvas(bitmap);
            Paint cleanerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            cleanerPaint.setFilterBitmap(true);
            canvas.drawBitmap(view.imagePixelCleaner, 0, 0, cleanerPaint);
            // The null path marks a magic entry, and the paint's color records which background
            // color filled the mask.
            Paint paint = new Paint();
            paint.setColor(view.color_bg);
            Pair<Path, Paint> pair = new Pair<>(null, paint);
            view.history.push(new Pair<>(pair, bitmap));

            view.FinishMagicStick();
        }
    }

    /**
     * Repaints the current magic mask in a new background color. It captures lastPixelClear when
     * created, to know which history entry it serves.
     */
    private static class RecolorTask extends AsyncTask<Integer, Void, Bitmap> {
        CleanerView reference;
        Pair<Pair<Path, Paint>, Bitmap> target;

        RecolorTask(CleanerView reference) {
            this.reference = reference;
            this.target = reference.lastPixelClear;
        }

        @Override
        protected Bitmap doInBackground(Integer... integers) {
            int color_bg = integers[0];
            Bitmap bitmap = reference.imagePixelCleaner;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] bitmapPixels = new int[width * height];
            bitmap.getPixels(bitmapPixels, 0, width, 0, 0, width, height);

            for (int i = 0; i < height; i++)
                for (int j = 0; j < width; j++) {
                    int index = i * width + j;
                    // Every pixel other than Color.TRANSPARENT takes the new color.
                    if (bitmapPixels[index] != Color.TRANSPARENT) bitmapPixels[index] = color_bg;
                }
            Bitmap imageForCleaner = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            imageForCleaner.setPixels(bitmapPixels, 0, width, 0, 0, width, height);

            return imageForCleaner;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The result is dropped if a later rebuild chose a different entry or the entry has
            // been undone, so a result for an old entry is not applied.
            if (reference.lastPixelClear != target || !reference.history.contains(target)) return;
            // Drawing onto the entry's own bitmap keeps the recolored mask in history for later
            // replays.
            Canvas canvas = new Canvas(target.second);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawBitmap(bitmap, 0, 0, paint);

            reference.imagePixelCleaner = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            reference.UpdatePath();
            reference.invalidateView();
        }
    }

    /**
     * Animates a double tap from the current zoom back to 1 over 400 ms with ease-in-out timing,
     * moving the scroll from where it started to the centered position.
     */
    private class DoubleTapZoom implements Runnable {
        boolean endRun = false;
        private long startTime;
        private float startZoom, endZoom;
        private PointF startTouch;
        private PointF endTouch;
        Matrix matrix;
        private AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        int sX, sY;

        DoubleTapZoom() {

            matrix = new Matrix();
            startTime = System.currentTimeMillis();
            startZoom = ZOOM;
            endZoom = 1f;
            startTouch = new PointF(CleanerView.this.getScrollX(), CleanerView.this.getScrollY());
            endTouch = getCenterZoom(1f);
            sX = getScrollX();
            sY = getScrollY();

        }

        @Override
        public void run() {
            if (endRun) {
                removeAnimation();
                return;
            }
            float t = interpolate();
            // The last frame sets zoom to exactly 1 with the centered scroll, re-enables touch
            // input and stops reposting.
            if (t >= 1f) {
                ANIMATION_ZOOM = false;
                ResetTouchData();
                ZOOM = 1f;
                CleanerView.this.updateBoundsZoom();
                PointF center = getCenterZoom(1f);
                CleanerView.this.scrollTo((int) center.x, (int) center.y);
                endRun = true;
                return;
            }
            // At fraction t the zoom is start + t * (1 - start); from zoom 3 at t 0.5 it is 2.
            // deltaPoint is -t times the scroll distance, so sX - deltaPoint moves the scroll a
            // fraction t of the way to the center.
            float deltaZoom = (t * (endZoom - startZoom) + startZoom);
            float deltaTouch = -t;
            PointF deltaPoint = new PointF(deltaTouch * (endTouch.x - startTouch.x),
                    deltaTouch * (endTouch.y - startTouch.y));
            matrix.reset();
            ZOOM = deltaZoom;

            matrix.postTranslate(deltaPoint.x, deltaPoint.y);
            CleanerView.this.updateBoundsZoom();

            CleanerView.this.scrollTo(sX - (int) deltaPoint.x, sY - (int) deltaPoint.y);
            postOnAnimation(this);
            CleanerView.this.invalidateView();
        }

        private float interpolate() {
            // Elapsed time over 400 ms, capped at 1, is the linear fraction passed to the
            // interpolator.
            float e = (float) (System.currentTimeMillis() - startTime) / (float) 400;
            e = Math.min(1f, e);
            return interpolator.getInterpolation(e);
        }
    }
}
