package com.ixbevia.faceshot.FaceTuner;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

/**
 * Edge-preserving smoothing for the face tuner. Each output pixel is the average of its
 * neighbours, weighted by a Gaussian of their distance (sigmaSpatial, in pixels) times a Gaussian
 * of their colour difference (sigmaRange, in tens of colour levels: 2.1 means 21 of 255), so flat
 * skin is smoothed while edges keep their contrast. The window reaches 2 * sigmaSpatial in each
 * direction and is sampled on a grid of at most 17 x 17 points.
 *
 * bruteForce() works on a background thread. Progress (0..100) and the result are delivered on
 * the main thread: first the filtered bitmap, then PROGRESS_FINISHED. After Cancel() no call is made.
 */
public class BilateralFilter {

    public interface OnFaceTunerListener {
        void FaceTuner(Bitmap image);
    }

    public interface OnProgressTunerListener {
        void ProgressTuner(int count);
    }

    public static final int PROGRESS_FINISHED = 1000;
    private static final double RANGE_UNIT = 10.0;

    private final double sigmaSpatial, sigmaRange;
    private final int width, height;
    private final int[] source;
    private volatile boolean cancelled = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnFaceTunerListener mFaceTunerListener;
    private OnProgressTunerListener mProgressListener;

    public BilateralFilter(double sigmaSpatial, double sigmaRange, Bitmap bitmap) {
        this.sigmaSpatial = sigmaSpatial;
        this.sigmaRange = sigmaRange;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // The pixels are copied now, so the caller may change or drop the bitmap while the filter runs.
        source = new int[width * height];
        bitmap.getPixels(source, 0, width, 0, 0, width, height);
    }

    public void SetOnFaceTunerListener(OnFaceTunerListener listener) {
        mFaceTunerListener = listener;
    }

    public void SetOnProgressTunerListener(OnProgressTunerListener listener) {
        mProgressListener = listener;
    }

    public void bruteForce() {
        Thread thread = new Thread(() -> {
            int[] result = filter();
            if (result == null) return;
            Bitmap image = Bitmap.createBitmap(result, width, height, Bitmap.Config.ARGB_8888);
            handler.post(() -> {
                if (cancelled) return;
                if (mFaceTunerListener != null) mFaceTunerListener.FaceTuner(image);
                if (mProgressListener != null) mProgressListener.ProgressTuner(PROGRESS_FINISHED);
            });
        }, "BilateralFilter");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public void Cancel() {
        cancelled = true;
    }

    /**
     * Returns the filtered pixels, or null once cancelled.
     */
    int[] filter() {
        int radius = (int) Math.ceil(2 * sigmaSpatial);
        int step = Math.max(1, radius / 8);
        int n = radius / step;
        int size = 2 * n + 1;
        float[] spatial = new float[size * size];
        for (int j = -n; j <= n; j++)
            for (int i = -n; i <= n; i++) {
                double d2 = (double) (i * step) * (i * step) + (double) (j * step) * (j * step);
                spatial[(j + n) * size + i + n] = (float) Math.exp(-d2 / (2 * sigmaSpatial * sigmaSpatial));
            }
        // Range weights by squared RGB distance.
        double sr = sigmaRange * RANGE_UNIT;
        float[] range = new float[3 * 255 * 255 + 1];
        for (int d2 = 0; d2 < range.length; d2++)
            range[d2] = (float) Math.exp(-d2 / (2 * sr * sr));

        int[] out = new int[width * height];
        int lastPercent = -1;
        for (int y = 0; y < height; y++) {
            if (cancelled) return null;
            for (int x = 0; x < width; x++) {
                int c = source[y * width + x];
                int r0 = (c >> 16) & 0xFF, g0 = (c >> 8) & 0xFF, b0 = c & 0xFF;
                float sw = 0, sR = 0, sG = 0, sB = 0;
                for (int j = -n; j <= n; j++) {
                    int yy = y + j * step;
                    if (yy < 0 || yy >= height) continue;
                    int row = yy * width;
                    int krow = (j + n) * size + n;
                    for (int i = -n; i <= n; i++) {
                        int xx = x + i * step;
                        if (xx < 0 || xx >= width) continue;
                        int p = source[row + xx];
                        int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                        int dr = r - r0, dg = g - g0, db = b - b0;
                        float w = spatial[krow + i] * range[dr * dr + dg * dg + db * db];
                        sw += w;
                        sR += w * r;
                        sG += w * g;
                        sB += w * b;
                    }
                }
                out[y * width + x] = Color.argb(Color.alpha(c), Math.round(sR / sw), Math.round(sG / sw), Math.round(sB / sw));
            }
            int percent = (y + 1) * 100 / height;
            if (percent != lastPercent && percent < 100) {
                lastPercent = percent;
                final int p = percent;
                handler.post(() -> {
                    if (!cancelled && mProgressListener != null) mProgressListener.ProgressTuner(p);
                });
            }
        }
        return out;
    }
}
