/*
 * Checks ImageResult's colour correction both as drawn on screen and through getCorrectImage, and
 * checks that a new bitmap of unchanged size gets redrawn. Each test sets a 20x20 solid bitmap,
 * measures and lays the view out at 20x20, then draws it into a bitmap and reads pixel (5, 5).
 */
package com.ixbevia.faceshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageResultTest {

    /**
     * Draws into a bitmap of the measured size, so measure has to run before this.
     */
    private static int drawnPixel(ImageResult view) {
        Bitmap screen = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen.getPixel(5, 5);
    }

    @Test
    public void correctionChangesDrawnPixelsAndZeroLeavesThem() {
        ImageResult view = new ImageResult(RuntimeEnvironment.getApplication(), null);
        Bitmap shot = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.rgb(100, 120, 140));
        view.setBitmap(shot);
        view.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 20, 20);

        assertEquals(Color.rgb(100, 120, 140), drawnPixel(view));
        // With every control at zero, the corrected copy matches the source colour exactly.
        assertEquals(Color.rgb(100, 120, 140), view.getCorrectImage(shot).getPixel(5, 5));

        view.setBright(20); // +30 per channel
        assertEquals(Color.rgb(130, 150, 170), drawnPixel(view));
        // Brightness goes back to 0 so the red tone is checked on its own. 100 * 0.5 + 127.5 gives
        // 177.5, hence the tolerance of 1.
        view.setBright(0);
        view.setColorR(50); // red tone: 100 * 0.5 + 127.5
        assertEquals(177, Color.red(view.getCorrectImage(shot).getPixel(5, 5)), 1);
    }

    @Test
    public void aNewShotOfTheSameSizeIsRedrawn() {
        ImageResult view = new ImageResult(RuntimeEnvironment.getApplication(), null);
        Bitmap shot = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        view.setBitmap(shot);
        view.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 20, 20);
        drawnPixel(view);

        // The same bitmap object is changed in place and set again at the same size. isDirty shows
        // that the view still asks for a redraw.
        shot.eraseColor(Color.BLUE);
        view.setBitmap(shot);
        view.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 20, 20);
        assertTrue(view.isDirty());
        assertEquals(Color.BLUE, drawnPixel(view));
    }
}
