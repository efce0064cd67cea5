/*
 * Shows a photo in a pinch-zoomable, scrollable view and lets the user erase parts of a retouched
 * copy to reveal the photo beneath. The original (imageShot), a layer holding the filtered image
 * with erased strokes cut out (imageEraser), and their white-backed blend (imageBuffer) all share
 * image-pixel size; onDraw paints the blend scaled by SCALE_ZOOM and offset by the view's scroll.
 * In VIEW_MODE touches drive zoom, scroll, fling and a double-tap reset animation. In ERASER_MODE
 * touches build a path in screen coordinates, convert it to image coordinates, clear it out of the
 * eraser layer, and push it onto a history stack that is replayed on undo or relayout. A listener
 * receives a round magnifier bitmap while a finger is down.
 */
package com.ixbevia.faceshot.FaceTuner;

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
import android.util.AttributeSet;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import com.ixbevia.faceshot.ModifyData.Constants;

import java.util.Stack;

public class FaceTunerView extends View {

    /**
     * Values for mode: VIEW_MODE routes touches to the gesture detectors; any other value makes
     * touches draw, and only ERASER_MODE actually erases.
     */
    public static final int VIEW_MODE = 0;
    public static final int ERASER_MODE = 1;
    /**
     * Pixel size of imageShot; it stays 0 until an image is set through SetImageShot or
     * updateImageTuner.
     */
    public int WIDTH_IMAGE, HEIGHT_IMAGE;
    float WIDTH_VIEW, HEIGHT_VIEW;
    public Bitmap imageShot;
    /**
     * imageEraser and imageBuffer are recreated at imageShot's size, so image coordinates carry
     * across all three.
     */
    Bitmap imageBuffer, imageTuner, imageEraser, imageLinza, imageTarget, imageOver;
    /**
     * Each entry is one finished stroke in image coordinates, paired with its CLEAR paint; strokes
     * are replayed in push order.
     */
    Stack<Pair<Path, Paint>> history = new Stack<>();
    Paint eraserPaint, markerEraserPaint, paintOver;
    Path activePath;
    int COUNT_FINGER = 1;
    /**
     * TOUCH_DOWN marks a live stroke, LOCATED marks that the view size is known, and
     * ANIMATION_ZOOM blocks all touches while the double-tap animation runs.
     */
    boolean TOUCH_DOWN = false, LOCATED = false, ANIMATION_ZOOM = false;
    DoubleTapZoom doubleTap;
    float touch_x, touch_y;
    BilateralFilter bf;
    Matrix MATRIX = new Matrix();
    Canvas canvasBuffer;
    int mode = VIEW_MODE;
    /**
     * size_eraser is the brush width in image pixels, so on screen it appears size_eraser *
     * SCALE_ZOOM wide. transparency is an alpha from 0 to 255.
     */
    int size_eraser = 5, transparency = 255, colorView, SCALED_IMAGE_WIDTH, SCALED_IMAGE_HEIGHT;
    /**
     * SCALE fits the whole image into the view, ZOOM is the user zoom (1 to 5), and SCALE_ZOOM is
     * their product, the one factor used for drawing and coordinate mapping.
     */
    float SCALE, ZOOM, SCALE_ZOOM;
    final Scroller scroller;
    ScaleGestureDetector scaleDetector;
    Context context;
    GestureDetector gestureDetector;
    Paint PAINT;
    OnProgressFaceTunerListener mOnProgressFaceTunerListener;
    OnShowTargetListener mOnShowTargetListener;

    /**
     * Receives the touch position in view coordinates and the magnifier bitmap, or (0, 0, null)
     * when an eraser stroke ends.
     */
    public interface OnShowTargetListener {
        void ShowTarget(int left, int top, Bitmap bitmap);
    }

    /**
     * Receives each progress count from the filter; a count of 1000 is treated as completion.
     */
    public interface OnProgressFaceTunerListener {
        void ProgressFaceTuner(int count);
    }

    public FaceTunerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        RecreateImages();

        paintOver = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintOver.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);

        markerEraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerEraserPaint.setStyle(Paint.Style.STROKE);
        markerEraserPaint.setStrokeWidth(1);
        markerEraserPaint.setColor(Color.BLACK);


        // The view's background must be a plain colour drawable for this cast; the colour then
        // fills the empty areas around the image and the magnifier.
        colorView = ((ColorDrawable) getBackground()).getColor();
        SCALE = 1f;
        ZOOM = 1f;
        SCALE_ZOOM = 1f;

        setScrollbarFadingEnabled(true);
        scroller = new Scroller(context);
        setHorizontalScrollBarEnabled(true);
        setVerticalScrollBarEnabled(true);


        // PAINT is shared by drawing calls that briefly change its colour or alpha and then
        // restore it.
        PAINT = Constants.GetPaint();
        PAINT.setStyle(Paint.Style.FILL);


        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the zoom to the range 1 to 5, so the image can never shrink below the
                // fit-to-view size.
                float scale = ZOOM * detector.getScaleFactor();
                if (scale > 5) {
                    scale = 5f;
                } else if (scale < 1) {
                    scale = 1;
                }
                if (scale != ZOOM) {
                    float factor = scale / ZOOM;
                    ZOOM = scale;
                    updateBoundsZoom();
                    // Keeps the image point under the pinch focus fixed: with focus x 100, scroll
                    // 0 and zoom going from 1 to 2, newX = (100 + 0) * 2 - 100 = 100.
                    int newX = (int) (((detector.getFocusX()) + getScrollX()) * factor - detector.getFocusX());
                    int newY = (int) (((detector.getFocusY()) + getScrollY()) * factor - detector.getFocusY());
                    scrollTo(newX, newY);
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

            // Reacts to the second tap's lift only, and only when zoomed in, starting the animated
            // return to zoom 1; ResetTouchData drops any half-finished stroke state.
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    if (ZOOM > 1 && !ANIMATION_ZOOM) {
                        ANIMATION_ZOOM = true;
                        ResetTouchData();
                        doubleTap = new DoubleTapZoom();
                        postOnAnimation(doubleTap);
                    }
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (ANIMATION_ZOOM) {
                    return true;
                }
                int startX = getScrollX();
                int startY = getScrollY();

                float maxX = WIDTH_IMAGE * SCALE_ZOOM;
                float maxY = HEIGHT_IMAGE * SCALE_ZOOM;

                // no fling while the image is scrolled out of its bounds
                if (startX < 0 || startX > maxX || startY < 0 || startY > maxY) {
                    return false;
                }

                // Fling limits keep the scroll between 0 and the scaled image size minus the view
                // size, so the image edge never leaves the view edge.
                scroller.fling(
                        startX,
                        startY,
                        -(int) velocityX,
                        -(int) velocityY,
                        0,
                        GetRoundInt(maxX - WIDTH_VIEW),
                        0,
                        GetRoundInt(maxY - HEIGHT_VIEW));
                awakenScrollBars(scroller.getDuration());

                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drag scrolling applies only in VIEW_MODE; in other modes the same motion draws a
                // stroke.
                if (mode != VIEW_MODE) {
                    return true;
                }
                scrollBy((int) distanceX, (int) distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                super.onSingleTapConfirmed(e);
                return true;
            }
        });

    }

    /**
     * Animates from the current zoom and scroll back to zoom 1 with the image centred, running one
     * step per animation frame over 400 ms.
     */
    private class DoubleTapZoom implements Runnable {

        boolean endRun = false;
        Matrix matrix = new Matrix();
        private AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        /**
         * Every field below is captured when the runnable is created, so the start and end of the
         * animation are fixed at the double tap.
         */
        private long startTime = System.currentTimeMillis();
        private float startZoom = ZOOM;
        private float endZoom = 1.0f;
        private PointF startTouch = new PointF(getScrollX(), getScrollY());
        private PointF endTouch = getCenterZoom(endZoom);
        int sX = getScrollX(), sY = getScrollY();

        /**
         * Returns eased progress from 0 to 1: the elapsed fraction of 400 ms, capped at 1 and
         * shaped by the accelerate-decelerate curve.
         */
        private float interpolate() {
            long currentTime = System.currentTimeMillis();
            float elapsed = (currentTime - startTime) / 400f;
            elapsed = Math.min(1f, elapsed);
            return interpolator.getInterpolation(elapsed);
        }

        @Override
        public void run() {
            if (endRun) {
                removeAnimation();
                return;
            }

            float t = interpolate();
            // At the end it snaps exactly to zoom 1 and the centred scroll, so rounding from the
            // frames in between does not remain. It also clears ANIMATION_ZOOM so touches are
            // accepted again.
            if (t >= 1) {
                ANIMATION_ZOOM = false;
                ResetTouchData();
                ZOOM = 1;
                updateBoundsZoom();
                PointF pt = getCenterZoom(1);
                scrollTo((int) pt.x, (int) pt.y);

                endRun = true;

            } else {

                // Zoom moves linearly in t from startZoom to 1; at t = 0.5 a zoom of 3 becomes 2.
                float currentZoom = startZoom + (endZoom - startZoom) * t;

                PointF currentTouch = new PointF(
                        -t * (endTouch.x - startTouch.x),
                        -t * (endTouch.y - startTouch.y));
                matrix.reset();
                ZOOM = currentZoom;
                matrix.postTranslate(currentTouch.x, currentTouch.y);

                updateBoundsZoom();
                // Since currentTouch is -t times the distance, this yields sX + t * (endTouch.x -
                // sX), a straight glide from the start scroll to the centred scroll.
                scrollTo(sX - (int) currentTouch.x, sY - (int) currentTouch.y);

                postOnAnimation(this);
                invalidateView();

            }
        }
    }

    /**
     * Returns the scroll offset that centres the image at the given zoom. A negative offset shifts
     * the image right or down when it is smaller than the view.
     */
    private PointF getCenterZoom(float tempZoom) {

        float scale = (this.SCALE * tempZoom);
        float Xs = WIDTH_IMAGE * scale;
        float Ys = HEIGHT_IMAGE * scale;

        // Example: a view 1080 wide and an image 540 wide after scaling give dx = -270, so the
        // image is drawn from x 270 to 810.
        float dx = Xs < WIDTH_VIEW ? -(WIDTH_VIEW - Xs) : Xs - WIDTH_VIEW;
        dx /= 2;
        float dy = Ys < HEIGHT_VIEW ? -(HEIGHT_VIEW - Ys) / 2 : (Ys - HEIGHT_VIEW) / 2;

        return new PointF(dx, dy);
    }

    /**
     * Scroll ranges match the scaled image size, which lets the built-in scrollbars size their
     * thumbs.
     */
    @Override
    protected int computeVerticalScrollRange() {
        return GetRoundInt(HEIGHT_IMAGE * SCALE_ZOOM);
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return GetRoundInt(WIDTH_IMAGE * SCALE_ZOOM);
    }

    /**
     * Advances the fling or snap-back started by the Scroller, one frame per draw pass, until the
     * Scroller reports it is finished.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int oldX = getScrollX();
            int oldY = getScrollY();
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();

            scrollTo(x, y);
            if (oldX != getScrollX() || oldY != getScrollY()) {
                onScrollChanged(getScrollX(), getScrollY(), oldX, oldY);
            }
            invalidateView();
        }
    }

    void removeAnimation() {
        clearAnimation();
        doubleTap = null;
    }

    public int GetRoundInt(float value) {
        return Math.round(value);
    }

    /**
     * Must run after any change to SCALE or ZOOM. Example: image width 2000, SCALE 0.54 and ZOOM 2
     * give SCALE_ZOOM 1.08 and a scaled width of 2160.
     */
    public void updateBoundsZoom() {
        this.SCALE_ZOOM = SCALE * ZOOM;
        this.SCALED_IMAGE_WIDTH = GetRoundInt(WIDTH_IMAGE * SCALE_ZOOM);
        this.SCALED_IMAGE_HEIGHT = GetRoundInt(HEIGHT_IMAGE * SCALE_ZOOM);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until onSizeChanged has stored the view size.
        if (!LOCATED) {
            return;
        }

        canvas.drawColor(colorView);

        if (imageBuffer != null) {
            // Only the scale is applied here; the View's own drawing has already shifted the
            // canvas by the scroll offset.
            MATRIX.reset();
            MATRIX.postScale(SCALE_ZOOM, SCALE_ZOOM);
            canvas.drawBitmap(imageBuffer, MATRIX, PAINT);
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // LOCATED is cleared first and set again only after the new dimensions are stored and the
        // fit scale recomputed.
        LOCATED = false;
        super.onSizeChanged(w, h, oldw, oldh);
        if (w == oldw && h == oldh) {
            return;
        }
        WIDTH_VIEW = w;
        HEIGHT_VIEW = h;
        LOCATED = true;
        RecreateImages();
        CalcScaledImages();


    }

    /**
     * Rebuilds the blended buffer before requesting a redraw, so onDraw always paints the current
     * layers.
     */
    private void invalidateView() {
        GetImageBuffer();
        postInvalidate();
    }


    /* SHOT SZ */
    public void SetImageShot(Bitmap imageShot2) {
        // RecreateImages runs first so that placeholder bitmaps exist if earlier data was cleared.
        // Any exception, such as a null bitmap, is swallowed and leaves the previous image in
        // place.
        RecreateImages();
        try {
            // Copies the input onto an opaque white ARGB_8888 bitmap, so transparent pixels in the
            // source become white.
            this.imageShot = Bitmap.createBitmap(imageShot2.getWidth(), imageShot2.getHeight(), Bitmap.Config.ARGB_8888);
            this.imageShot.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(this.imageShot);
            canvas.drawBitmap(imageShot2, 0, 0, Constants.GetPaint());
            UpdateImageShot();
        } catch (Exception ignored) {
        }
    }

    /**
     * Acts only while imageShot is null. It creates 10×10 placeholders so drawing and touch code
     * have bitmaps before a real image arrives.
     */
    public void RecreateImages() {
        if (imageShot == null) {
            imageBuffer = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            canvasBuffer = new Canvas(imageBuffer);

            imageTarget = Bitmap.createBitmap(Constants.TARGET_SIZE, Constants.TARGET_SIZE, Bitmap.Config.ARGB_8888);
            imageTarget.eraseColor(Color.TRANSPARENT);
            imageLinza = Constants.GetImageLinza(context);

            imageShot = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            imageShot.eraseColor(Color.WHITE);

            imageEraser = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            imageEraser.eraseColor(Color.TRANSPARENT);
        }
    }

    public void CalcScaledImages() {
        // Fit scale is the smaller of the two ratios: a 1080×1920 view and a 2000×3000 image give
        // 0.54 and 0.64, so SCALE is 0.54.
        float scale1 = WIDTH_VIEW / WIDTH_IMAGE;
        float scale2 = HEIGHT_VIEW / HEIGHT_IMAGE;

        this.SCALE = scale1 < scale2 ? scale1 : scale2;
        updateBoundsZoom();

        // The image is recentred only at zoom 1; at other zooms the scroll position is kept.
        if (ZOOM == 1) {
            PointF pt = getCenterZoom(ZOOM);
            scrollTo((int) pt.x, (int) pt.y);
        }
        UpdateImageHistory();
        invalidateView();
    }

    /**
     * Resizes the eraser layer and the buffer to the image and lays out again. The eraser layer
     * starts empty and is refilled from imageTuner and history by CalcScaledImages.
     */
    private void UpdateImageShot() {
        WIDTH_IMAGE = imageShot.getWidth();
        HEIGHT_IMAGE = imageShot.getHeight();
        imageEraser = Bitmap.createBitmap(imageShot.getWidth(), imageShot.getHeight(), Bitmap.Config.ARGB_8888);
        imageEraser.eraseColor(Color.TRANSPARENT);

        imageBuffer = Bitmap.createBitmap(WIDTH_IMAGE, HEIGHT_IMAGE, Bitmap.Config.ARGB_8888);
        canvasBuffer = new Canvas(imageBuffer);
        CalcScaledImages();
    }



    /* TOUCH EVENT */

    private boolean GestureProcess(MotionEvent ev) {
        // Scaled image size in screen pixels, used below to decide whether to centre or clamp when
        // the finger lifts.
        float X = WIDTH_IMAGE * SCALE_ZOOM;
        float Y = HEIGHT_IMAGE * SCALE_ZOOM;
        int action = ev.getActionMasked();

        if (mode == VIEW_MODE) {
            this.scaleDetector.onTouchEvent(ev);
        }

        this.gestureDetector.onTouchEvent(ev);
        switch (action & 0x000000ff) {
            case MotionEvent.ACTION_DOWN: {
                // A new touch stops any running fling or snap-back so the finger takes control at
                // once.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                break;
            }
            case MotionEvent.ACTION_UP: {

                int oldX = getScrollX(), oldY = getScrollY(), newX = oldX, newY = oldY;

                // On lift, an axis where the image fits in the view is centred; otherwise the
                // scroll is clamped to 0 to X - WIDTH_VIEW. With X = 2160, a 1080 view and oldX =
                // 1200, newX becomes 1080.
                if (X <= WIDTH_VIEW) {
                    PointF pt = getCenterZoom(ZOOM);
                    newX = Math.round(pt.x);
                } else {
                    if (oldX < 0) {
                        newX = 0;
                    } else if (oldX > (X - WIDTH_VIEW)) {
                        newX = Math.round(X - WIDTH_VIEW);
                    }
                }
                if (Y <= HEIGHT_VIEW) {
                    PointF pt = getCenterZoom(ZOOM);
                    newY = Math.round(pt.y);
                } else {
                    if ((oldY < 0)) {
                        newY = 0;
                    } else if (oldY > (Y - HEIGHT_VIEW)) {
                        newY = Math.round(Y - HEIGHT_VIEW);
                    }
                }
                if (newX != getScrollX() || newY != getScrollY()) {
                    scroller.startScroll(getScrollX(), getScrollY(), newX - getScrollX(), newY - getScrollY());
                    awakenScrollBars(scroller.getDuration());
                }
                break;
            }
        }
        return true;
    }

    /**
     * Returns the finger count and stroke flag to their idle state.
     */
    void ResetTouchData() {
        COUNT_FINGER = 1;
        TOUCH_DOWN = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Returning false during the double-tap animation refuses the whole gesture, so no zoom,
        // scroll or stroke can start mid-animation.
        if (ANIMATION_ZOOM) {
            return false;
        }
        if (mode == VIEW_MODE) {
            GestureProcess(ev);
            return true;
        }

        int action = ev.getActionMasked();
        switch (action) {
            // A second finger falls through to break with the count raised; the check below then
            // cancels the stroke, so later moves are ignored until the next ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_DOWN:
                COUNT_FINGER++;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                break;
        }
        if (COUNT_FINGER > 1) {
            TOUCH_DOWN = false;
            COUNT_FINGER = 1;
        }

        float touchX = ev.getX();
        float touchY = ev.getY();

        switch (action) {

            case MotionEvent.ACTION_DOWN:

                // A stroke may start only inside the image, inset by the brush radius; returning
                // false here makes the view skip the rest of this gesture.
                if (!GetSZBoundsImage().contains((int) touchX, (int) touchY)) {
                    return false;
                }

                TouchDown(touchX, touchY);

                return true;

            case MotionEvent.ACTION_MOVE:
                TouchMove(touchX, touchY);
                break;

            case MotionEvent.ACTION_UP:
                TouchUp();
                break;
        }

        return true;
    }

    /**
     * Screen-space rectangle of the scaled image under the current scroll, inset on every side by
     * the on-screen brush radius.
     */
    private Rect GetSZBoundsImage() {
        int RADIUS = GetSZSizeEraser();
        return new Rect(-getScrollX() + RADIUS, -getScrollY() + RADIUS, -getScrollX() + SCALED_IMAGE_WIDTH - RADIUS, -getScrollY() + SCALED_IMAGE_HEIGHT - RADIUS);
    }

    /**
     * On-screen brush radius: a width of 40 at SCALE_ZOOM 0.5 gives 10.
     */
    private int GetSZSizeEraser(){
        return GetRoundInt(size_eraser / 2f * SCALE_ZOOM);
    }

    void TouchDown(float x, float y) {
        // Builds a red disc the size of the magnifier; GetTargetImage uses it as a circular mask.
        // PAINT's colour is set back right after.
        imageOver = Bitmap.createBitmap(Constants.TARGET_SIZE, Constants.TARGET_SIZE, Bitmap.Config.ARGB_8888);
        imageOver.eraseColor(Color.TRANSPARENT);

        Canvas tmp = new Canvas(imageOver);
        PAINT.setColor(Color.RED);
        tmp.drawCircle(Constants.TARGET_RADIUS, Constants.TARGET_RADIUS, Constants.TARGET_RADIUS, PAINT);
        PAINT.setColor(colorView);


        TOUCH_DOWN = true;
        touch_x = x;
        touch_y = y;
        if (mode == ERASER_MODE) {
            activePath = new Path();

            // The 0.1-pixel segment gives a tap without movement a visible round-capped dot. The
            // moveTo then returns the pen so the next quadTo starts from the touch point.
            activePath.moveTo(touch_x, touch_y);
            activePath.lineTo(touch_x + 0.1f, touch_y + 0.1f);
            activePath.moveTo(touch_x, touch_y);
            DrawPathOnImageEraser();
        }
        GetImageBuffer();
        if (mOnShowTargetListener != null) {
            mOnShowTargetListener.ShowTarget((int) touch_x, (int) touch_y, GetTargetImage());
        }
        postInvalidate();
    }

    void TouchMove(float X, float Y) {
        if (!TOUCH_DOWN) {
            return;
        }
        Rect bounds = GetSZBoundsImage();

        // Clamps the finger to the inset image bounds, so the brush circle never reaches past the
        // image edge.
        if (X < bounds.left) {
            X = bounds.left;
        }
        if (X > bounds.right) {
            X = bounds.right;
        }
        if (Y < bounds.top) {
            Y = bounds.top;
        }
        if (Y > bounds.bottom) {
            Y = bounds.bottom;
        }

        float dx = Math.abs(X - touch_x);
        float dy = Math.abs(Y - touch_y);

        // Moves no larger than the on-screen brush radius on both axes are ignored. With width 40
        // at SCALE_ZOOM 0.5 the tolerance is 10 screen pixels.
        float TOUCH_TOLERANCE = (int) ((size_eraser * SCALE_ZOOM) / 2);
        if (dx > TOUCH_TOLERANCE || dy > TOUCH_TOLERANCE) {
            if (mode == ERASER_MODE) {
                // The previous point serves as the control point and the midpoint as the end,
                // giving smooth curves between sampled touches.
                activePath.quadTo(touch_x, touch_y, (X + touch_x) / 2, (Y + touch_y) / 2);
            }
            touch_x = X;
            touch_y = Y;
            if (mode == ERASER_MODE) {
                // The whole path so far is redrawn onto the eraser layer; CLEAR makes repeated
                // passes over the same pixels harmless.
                DrawPathOnImageEraser();
            }
        }
        GetImageBuffer();

        if (mOnShowTargetListener != null) {
            mOnShowTargetListener.ShowTarget((int) touch_x, (int) touch_y, GetTargetImage());
        }
        postInvalidate();
    }

    /**
     * Ends the stroke and, in eraser mode, records it in image coordinates with its own CLEAR
     * paint at the current brush width, so the replay in UpdatePath reproduces it.
     */
    void TouchUp() {
        TOUCH_DOWN = false;
        COUNT_FINGER = 1;
        if (mode == ERASER_MODE) {
            Paint paint = Constants.GetPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(size_eraser);
            paint.setColor(Color.TRANSPARENT);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            imageOver = null;
            history.push(new Pair<>(GetPathImageShot(), paint));

            if (mOnShowTargetListener != null) {
                mOnShowTargetListener.ShowTarget(0, 0, null);
            }
        }
        invalidateView();
    }

    /**
     * Maps view coordinates to image pixels: x 100 with scroll 200 at SCALE_ZOOM 2 gives 150.
     */
    public PointF GetPixelImage(int x, int y) {
        return new PointF((x + getScrollX()) / SCALE_ZOOM, (y + getScrollY()) / SCALE_ZOOM);
    }

    /* TARGET */
    private Bitmap GetTargetImage() {
        PointF pt = GetPixelImage((int) touch_x, (int) touch_y);
        float x = pt.x;
        float y = pt.y;

        // The source square spans TARGET_SIZE screen pixels around the touch, converted to image
        // pixels, so the magnifier shows the area under the finger at its on-screen scale.
        int tmp_x = GetRoundInt(x - Constants.TARGET_RADIUS / SCALE_ZOOM);
        int tmp_y = GetRoundInt(y - Constants.TARGET_RADIUS / SCALE_ZOOM);

        int x2 = tmp_x + GetRoundInt(Constants.TARGET_SIZE / SCALE_ZOOM);
        int y2 = tmp_y + GetRoundInt(Constants.TARGET_SIZE / SCALE_ZOOM);

        Rect dst = new Rect(0, 0, Constants.TARGET_SIZE, Constants.TARGET_SIZE);
        Rect src = new Rect(tmp_x, tmp_y, x2, y2);


        Bitmap bitmap = Bitmap.createBitmap(Constants.TARGET_SIZE, Constants.TARGET_SIZE, Bitmap.Config.ARGB_8888);
        Canvas tmp = new Canvas(bitmap);
        // The background colour fills any part of the square that lies beyond the image edge.
        tmp.drawColor(colorView);
        tmp.drawBitmap(imageBuffer, src, dst, PAINT);
        // DST_IN keeps the copied pixels only where the red disc is opaque, cutting the square
        // down to a circle.
        paintOver.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        tmp.drawBitmap(imageOver, 0, 0, paintOver);
        tmp.drawBitmap(imageLinza, 0, 0, PAINT);
        // Two rings show the brush size: black at the brush radius and near-white 2 pixels inside
        // it. The paint is set back to black for the next call.
        int RADIUS = (int) (size_eraser * SCALE_ZOOM / 2);
        tmp.drawCircle(Constants.TARGET_RADIUS, Constants.TARGET_RADIUS, RADIUS, markerEraserPaint);
        markerEraserPaint.setColor(0xE0FFFFFF);
        tmp.drawCircle(Constants.TARGET_RADIUS, Constants.TARGET_RADIUS, RADIUS - 2, markerEraserPaint);
        markerEraserPaint.setColor(Color.BLACK);


        return bitmap;
    }

    /* ERASER */
    public Path GetPathImageShot() {
        // Copies the active path and converts it to image pixels by translating by the scroll
        // first and then scaling by 1/SCALE_ZOOM, the same mapping as GetPixelImage. Scroll and
        // zoom do not change in eraser mode, so the mapping holds for the whole stroke.
        Path tmp = new Path(activePath);
        eraserPaint.setStrokeWidth(size_eraser);
        eraserPaint.setColor(Color.TRANSPARENT);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        MATRIX.reset();
        MATRIX.postTranslate(getScrollX(), getScrollY());
        MATRIX.postScale(1f / SCALE_ZOOM, 1f / SCALE_ZOOM);
        tmp.transform(MATRIX);
        return tmp;
    }

    public void DrawPathOnImageEraser() {
        // Clearing pixels in the eraser layer lets the original image show through in the blended
        // buffer.
        new Canvas(imageEraser).drawPath(GetPathImageShot(), eraserPaint);
    }

    public void SetEraserSize(int size) {
        // The size arrives in dp and is stored in pixels, then applied as the stroke width in
        // image pixels.
        this.size_eraser = Constants.ConvertDPtoPX(context, size);
    }



    /*History*/

    public void SetHistory(Stack<Pair<Path, Paint>> hstr) {
        // Replaces the contents of this view's stack with the given entries. The eraser layer is
        // rebuilt only on the next UpdateImageHistory.
        history.clear();
        history.addAll(hstr);
    }

    /**
     * Returns the live stack, so changes made by the caller affect undo and replay.
     */
    public Stack<Pair<Path, Paint>> GetHistory() {
        return history;
    }





    /*TUNER*/

    private void GetImageBuffer() {
        // Blends the layers: white, then the original, then the retouched layer at the chosen
        // alpha, so transparency 128 shows about half of the retouch.
        canvasBuffer.drawColor(Color.WHITE);
        canvasBuffer.drawBitmap(imageShot, 0, 0, PAINT);
        PAINT.setAlpha(transparency);
        canvasBuffer.drawBitmap(imageEraser, 0, 0, PAINT);
        PAINT.setAlpha(255);
    }

    public Bitmap GetTunerImage() {
        return imageBuffer;
    }

    public void setTransparencyTuner(int t) {
        // Maps a 0–100 value to alpha: 50 × 2.55 = 127.5, which rounds to 128.
        transparency = Math.round(t * 2.55f);
        invalidateView();
    }

    /**
     * True only when a retouched image exists and is visible at some opacity.
     */
    public boolean Changed() {
        return imageTuner != null && transparency != 0;
    }

    public void updateImageTuner(Bitmap img) {
        if (img != null) {
            // Stores a mutable copy and then rebuilds the layers, which redraws the new image with
            // all recorded strokes cut out.
            imageTuner = img.copy(Bitmap.Config.ARGB_8888, true);
            UpdateImageShot();
        }
    }

    /**
     * A null image starts the filter on the current photo; a non-null image is used directly as
     * the retouched result.
     */
    public void setRetouchImage(Bitmap img) {
        if (img == null) {
            retouchImage();
        } else {
            updateImageTuner(img);
        }
    }

    public Bitmap GetImageTuner() {
        return imageTuner;
    }

    public void SetMode(int tmpmode) {
        this.mode = tmpmode;
    }

    public void retouchImage() {
        // Only one filter runs at a time; bf is cleared when progress reaches 1000, or by
        // CancelTune, ClearTunerData or RemoveBF.
        if (bf != null) return;
        bf = new BilateralFilter(19.0, 2.1, imageShot);
        bf.SetOnFaceTunerListener(img -> {
            updateImageTuner(img);
        });
        bf.SetOnProgressTunerListener(count -> {
            // A count of 1000 releases the filter reference so a later retouchImage call can start
            // a new run.
            if (count == 1000) {
                RemoveBF();
            }
            if (mOnProgressFaceTunerListener != null) {
                mOnProgressFaceTunerListener.ProgressFaceTuner(count);
            }
        });
        bf.bruteForce();
    }

    /**
     * Cancels any running filter and drops the bitmaps and strokes. imageShot becomes null, so the
     * next RecreateImages call builds placeholders again.
     */
    public void ClearTunerData() {
        if (bf != null) {
            bf.Cancel();
            bf = null;
        }

        imageOver = null;
        imageTarget = null;
        imageShot = null;
        imageBuffer = null;
        imageLinza = null;
        imageEraser = null;
        history.clear();
    }

    public void CancelTune() {
        if (bf != null) {
            bf.Cancel();
        }
        bf = null;
    }

    public void UpdateImageHistory() {
        UpdatePath();
    }

    /**
     * Rebuilds the eraser layer from scratch. Without a retouched image it stays fully
     * transparent, so only the original shows.
     */
    public void UpdatePath() {
        imageEraser.eraseColor(Color.TRANSPARENT);
        if (imageTuner != null) {
            Canvas canvas = new Canvas(imageEraser);
            Paint paint = Constants.GetPaint();
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawBitmap(imageTuner, 0, 0, paint);


            // Each stroke's own CLEAR paint erases it from the freshly drawn retouched image, in
            // the order the strokes were made.
            for (Pair<Path, Paint> p : history) {
                canvas.drawPath(p.first, p.second);

            }
        }
    }

    public void SetOnProgressFaceTunerListener(OnProgressFaceTunerListener progressTuner) {
        this.mOnProgressFaceTunerListener = progressTuner;
    }

    public void RemoveBF() {
        bf = null;
    }

    public boolean EmptyHistory() {
        return history.empty();
    }

    /**
     * Pops the newest stroke and rebuilds. An empty stack throws EmptyStackException, so callers
     * check EmptyHistory first.
     */
    public void Undo() {
        history.pop();
        UpdateImageHistory();
        invalidateView();
    }
    /**
     * The listener is called on each eraser touch with the magnifier bitmap and once at stroke end
     * with a null bitmap.
     */
    public void SetOnShowTargetListener(OnShowTargetListener listener){
        mOnShowTargetListener = listener;
    }
}
