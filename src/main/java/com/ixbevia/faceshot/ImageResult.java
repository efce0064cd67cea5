/*
 * Image view that shows a photo resampled to the measured height and draws it through a sharpening
 * convolution and then a colour matrix built from the brightness, contrast, saturation and
 * per-channel tone fields. setBitmap stores the source and requests layout. onMeasure then resizes
 * from that source and sets created, after which each setter's invalidate makes onDraw redo both
 * the sharpening and the colour work on every pass. getCorrectImage applies the same two steps to
 * any bitmap at its own size. A double tap reports to the reset listener.
 */
package com.ixbevia.faceshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicConvolve3x3;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageResult extends AppCompatImageView {
    /**
     * Adjustment values: getColorMatrix reads the first six as percent-like units, and sharpness
     * picks a kernel in sharpenImage.
     */
    int brightness = 0, contrast = 0, saturation = 0, colorR = 0, colorG = 0, colorB = 0, sharpness = 0;
    Bitmap bitmap;
    /**
     * Bitmap last passed to setBitmap; onMeasure resizes from it whenever it is set, so repeated
     * layouts don't resample an already resized image.
     */
    private Bitmap source;
    Paint paint;
    private Context context;
    /**
     * False until onMeasure sees a non-zero height; before that the setters only store their
     * values.
     */
    boolean created = false;
    private final GestureDetector gestureDetector;
    OnResetParamListener mResetParamListener;

    public ImageResult(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        gestureDetector = new GestureDetector(context, new ImageResult.ImageGestureListener());
        // Every touch is consumed and forwarded, so the detector sees the full down and up
        // sequences it needs to recognise a double tap.
        setOnTouchListener((view, event) -> {
            gestureDetector.onTouchEvent(event);
            return true;
        });
    }

    /**
     * Builds three matrices and applies them with the tone first, then contrast and brightness,
     * then saturation, because postConcat places its argument after the existing matrix.
     */
    private ColorMatrix getColorMatrix() {
        // Brightness is a shift on the 0 to 255 channel scale, so 20 adds 30 to each of R, G and
        // B. Contrast 50 multiplies the channels by 1.5, and saturation -100 gives 0, a grey
        // image.
        int addValue = Math.round((float) brightness * 1.5f);
        float cntr = 1.0f + (float) contrast / 100;
        float sat = 1.0f + (float) saturation / 100;
        float R = (float)colorR/100;
        float G = (float)colorG/100;
        float B = (float)colorB/100;
        ColorMatrix contrastMatrix = new ColorMatrix();

        contrastMatrix.set(new float[]{
                cntr, 0, 0, 0, addValue,
                0, cntr, 0, 0, addValue,
                0, 0, cntr, 0, addValue,
                0, 0, 0, 1, 0.0f});

        ColorMatrix colorTone = new ColorMatrix();
        // Each channel moves toward full intensity by its fraction: colorR 20 gives R' = 0.8·R +
        // 51, and a negative value moves it the other way.
        colorTone.set(new float[]{1.0f-R,0,0,0, R*255.0f, 0,1.0f-G,0,0,G*255.0f,
                0, 0,1.0f-B,0, B*255.0f, 0, 0,0,1.0f,0
        });

        ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(sat);

        colorTone.postConcat(contrastMatrix);
        colorTone.postConcat(saturationMatrix);

        return colorTone;
    }

    /**
     * Keeps the aspect ratio: 1200×1600 at h 800 becomes 600×800, resampled without filtering.
     */
    private Bitmap getResizeBitmap(Bitmap bitmap, int h) {
        int bm_w = bitmap.getWidth();
        int bm_h = bitmap.getHeight();

        float width = (float) bm_w, height = (float) bm_h;

        float scale = (float) h / height;
        return Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), false);
    }

    /**
     * These weights sum to 1.01, so flat areas brighten slightly; the low and middle kernels each
     * sum to 1, which leaves flat areas unchanged.
     */
    private float[] getSharperMatrixHi() {
        return new float[] {-0.6f, -0.6f, -0.6f,
                -0.6f, 5.81f, -0.6f,
                -0.6f, -0.6f, -0.6f};
    }

    private float[] getSharperMatrixLow() {
        return new float[]{-0.15f, -0.15f, -0.15f,
                -0.15f, 2.2f, -0.15f,
                -0.15f, -0.15f, -0.15f
        };
    }

    private float[] getSharperMatrixMiddle() {
        return new float[] {
                0.0f, -1.0f, 0.0f,
                -1.0f, 5f, -1.0f,
                0.0f, -1.0f, 0.0f
        };
    }

    /**
     * Drops the source as well, so the next measure resizes the 1×1 placeholder instead.
     */
    public void clearBitmap() {
        bitmap = null;
        source = null;
        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Export path: the input is drawn at its own size on white, so transparent pixels come out
     * white, using the current adjustments. The shared paint keeps this colour filter afterwards.
     */
    public Bitmap getCorrectImage(Bitmap bitmap) {
        if (bitmap == null) return null;
        Bitmap res_bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new android.graphics.Canvas(res_bitmap);
        canvas.drawColor(Color.WHITE);
        paint.setColorFilter(new ColorMatrixColorFilter(getColorMatrix()));

        canvas.drawBitmap(sharpenImage(bitmap, sharpness), 0f, 0f, paint);
        return res_bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColorFilter(new ColorMatrixColorFilter(getColorMatrix()));

        // Sharpening runs on every draw and creates a RenderScript context each time.
        canvas.drawBitmap(sharpenImage(bitmap, sharpness), 0f, 0f, paint);
    }

    /**
     * Only the height spec is used. Each pass resamples the bitmap last set, and created becomes
     * true once a non-zero height arrives, which lets the setters redraw.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (bitmap == null)
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        if (h != 0) {
            bitmap = getResizeBitmap(source != null ? source : bitmap, h);
            created = true;
        }
        setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = Bitmap.createBitmap(bitmap);
        source = this.bitmap;
        // The measured size depends on the bitmap, so layout is requested as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    public void setBright(int val) {
        brightness = val;
        // Before the first measured layout the value is only stored, and the first draw picks it
        // up.
        if (!created) return;
        invalidate();
    }

    public void setColorB(int color) {
        colorB = color;
        if (!created) return;
        invalidate();
    }

    public void setColorG(int color) {
        colorG = color;
        if (!created) return;
        invalidate();
    }

    public void setColorR(int color) {
        colorR = color;
        if (!created) return;
        invalidate();
    }

    public void setContrast(int val) {
        contrast = val;
        if (!created) return;
        invalidate();
    }

    private class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap notifies the listener, if one is set, and returns the default result.
            if (mResetParamListener != null)
                mResetParamListener.ResetParam();

            return super.onDoubleTap(e);
        }
    }

    public interface OnResetParamListener {
        void ResetParam();
    }

    public void setResetParamListener(OnResetParamListener eventListener) {
        mResetParamListener = eventListener;
    }

    public void setSaturation(int val) {
        saturation = val;
        if (!created) return;
        invalidate();
    }

    public void setSharp(int val, boolean en) {
        sharpness = val;
        // With en false the value is stored but no redraw is requested.
        if (!en) return;
        if (!created) return;
        invalidate();
    }

    /**
     * typeMask 0 returns the input unchanged, 2 and 3 select the middle and high kernels, and any
     * other value selects the low kernel. A null or empty input returns the view's current bitmap.
     */
    public Bitmap sharpenImage(Bitmap bitmap, int typeMask) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0)
            return this.bitmap;
        if (typeMask == 0 )  return bitmap;

        float[] matrix;
        matrix = getSharperMatrixLow();
        if (typeMask == 2)   matrix = getSharperMatrixMiddle();
        if (typeMask == 3) matrix = getSharperMatrixHi();


        Bitmap bmpOut = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        RenderScript rs = RenderScript.create(context);


        Allocation allocationIn = Allocation.createFromBitmap(rs, bitmap);
        Allocation allocationOut = Allocation.createFromBitmap(rs, bmpOut);

        ScriptIntrinsicConvolve3x3 convolution;
        // U8_4 matches the four 8-bit channels of ARGB_8888, the format of bmpOut.
        convolution = ScriptIntrinsicConvolve3x3.create(rs, Element.U8_4(rs));

        convolution.setInput(allocationIn);
        convolution.setCoefficients(matrix);
        convolution.forEach(allocationOut);

        allocationOut.copyTo(bmpOut);
        // The context is destroyed after each call, so nothing persists between draws.
        rs.destroy();
        return bmpOut;
    }
}
