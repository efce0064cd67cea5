/*
 * Runs FaceTunerView's smoothing on a small noisy two-level image under Robolectric and checks
 * both the result and the progress callbacks. The view is inflated from its layer layout, given
 * the image, and started with setRetouchImage(null). Its results reach the test through the main
 * looper, so the test sleeps and idles the looper in turns. One test checks that the noise drops
 * while the step edge stays sharp; the other checks that cancelling right after the start leaves
 * no callbacks and no image.
 */
package com.ixbevia.faceshot.FaceTuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.ixbevia.faceshot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BilateralFilterTest {

    // Left half grey 90, right half grey 200, both with +-10 noise.
    private static Bitmap noisyStep() {
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same noise on every run. nextInt(21) - 10 spans -10..10, so the
        // left half lies in 80..100 and the right half in 190..210.
        Random rnd = new Random(1);
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 40; x++) {
                int v = (x < 20 ? 90 : 200) + rnd.nextInt(21) - 10;
                b.setPixel(x, y, Color.rgb(v, v, v));
            }
        return b;
    }

    /**
     * Returns the standard deviation of the red channel over columns x0..x1-1, as the square root
     * of the mean of squares minus the squared mean. For uniform noise over -10..10 it is about 6.
     */
    private static double spread(Bitmap b, int x0, int x1) {
        double sum = 0, sq = 0;
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = x0; x < x1; x++) {
                int v = Color.red(b.getPixel(x, y));
                sum += v;
                sq += v * v;
                n++;
            }
        return Math.sqrt(sq / n - (sum / n) * (sum / n));
    }

    private static FaceTunerView tuner(Bitmap shot) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View layer = LayoutInflater.from(activity).inflate(R.layout.facetuner_layer, null);
        // The layer is measured and laid out at 200x100 before the view gets its image.
        layer.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layer.layout(0, 0, 200, 100);
        FaceTunerView view = layer.findViewById(R.id.faceTunerView);
        view.SetImageShot(shot);
        return view;
    }

    @Test
    public void tunerSmoothsNoiseKeepsEdgeThenReportsFinished() throws Exception {
        Bitmap source = noisyStep();
        FaceTunerView view = tuner(source);
        List<Integer> progress = new ArrayList<>();
        view.SetOnProgressFaceTunerListener(count -> {
            assertTrue(count < 1000 || view.GetImageTuner() != null); // image first, then 1000
            progress.add(count);
        });
        view.setRetouchImage(null); // as FragmentEditor starts the filter
        // Runs up to 500 rounds of a 10 ms sleep plus a looper idle, about five seconds in all. It
        // stops as soon as 1000 has been reported.
        for (int i = 0; i < 500 && !progress.contains(1000); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        Bitmap result = view.GetImageTuner();
        assertNotNull(result);
        assertEquals(1000, (int) progress.get(progress.size() - 1));
        // Columns 0..17 stay clear of the step at x 20. Their spread must fall below half of the
        // source's spread.
        assertTrue(spread(result, 0, 18) < spread(source, 0, 18) / 2);
        // The step stays sharp: the pixels next to it keep their side's level.
        assertEquals(90, Color.red(result.getPixel(19, 10)), 8);
        assertEquals(200, Color.red(result.getPixel(20, 10)), 8);
    }

    @Test
    public void cancelStopsAllCallbacks() throws Exception {
        FaceTunerView view = tuner(noisyStep());
        List<Integer> progress = new ArrayList<>();
        view.SetOnProgressFaceTunerListener(progress::add);
        view.setRetouchImage(null);
        // Cancelled straight after the start. The 300 ms wait and the idle give any posted
        // callback time to arrive before the test checks that none did.
        view.CancelTune();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(progress.isEmpty());
        assertNull(view.GetImageTuner());
    }
}
