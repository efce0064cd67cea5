/*
 * Robolectric test of CleanerView's eraser, run with native graphics so that bitmaps are really
 * drawn. A horizontal stroke across a red shot paints the blue background colour along its path
 * and adds one history entry. After switching to layer 1, the same stroke restores the shot's red.
 */
package com.ixbevia.faceshot;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CleanerViewTest {

    /**
     * The stroke goes down at x=40, moves from 60 to 160 in steps of 20 (six moves), and lifts at
     * 160, all on row y in view coordinates.
     */
    private static void stroke(CleanerView view, float y) {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, y, 0));
        for (int x = 60; x <= 160; x += 20)
            view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 160, y, 0));
    }

    @Test
    public void eraserPaintsBackgroundWhereItPassesAndClearLayerRestoresShot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View layer = LayoutInflater.from(activity).inflate(R.layout.cleanerbg_layer, null);
        CleanerView view = layer.findViewById(R.id.cleanerView);
        // The exact 200 by 200 measure and layout give the view its size; a 100 by 100 shot
        // therefore appears at the scale of 2 noted below.
        layer.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layer.layout(0, 0, 200, 200);

        Bitmap shot = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        view.SetImageShot(shot); // shown at scale 2
        view.SetColorBG(Color.BLUE);
        view.SetEraserSize(10);
        view.SetMode(CleanerView.ERASER_MODE);

        stroke(view, 100);
        // View y=100 maps to image y=50 and view x 40 to 160 maps to image x 20 to 80, so (50,50)
        // lies on the stroke. (50,20) is 30 image pixels above it and keeps the shot's red.
        assertEquals(Color.BLUE, view.GetCleanerImage().getPixel(50, 50));
        assertEquals(Color.RED, view.GetCleanerImage().getPixel(50, 20));
        // One down-to-up stroke is expected to add exactly one history entry.
        assertEquals(1, view.GetHistory().size());

        view.SetLayer(1); // the layer eraser clears painted background back to the shot
        stroke(view, 100);
        assertEquals(Color.RED, view.GetCleanerImage().getPixel(50, 50));
    }
}
