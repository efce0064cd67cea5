/*
 * Saves an 800 x 600 red JPEG, encrypts it as the library does, and asks fetchImage to show it at
 * width 200. The test then pumps the main looper until the image view gets a drawable, and checks
 * its size and colour.
 */
package com.ixbevia.faceshot.ModifyData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    @Test
    public void fetchImageShowsAnEncryptedShot() throws Exception {
        File f = File.createTempFile("1_2_1000", ".jpeg");
        Bitmap shot = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        GallerySaver.saveBitmapToJpg(shot, f.getPath(), 90);
        Constants.encryptFile(f.getPath()); // as the library stores shots

        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageLoader.fetchImage(f.getPath(), view, 200);
        // Polls up to 200 times, 20 ms apart, idling the main looper so a posted result can reach
        // the view.
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(view.getDrawable());
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth()); // subsampled 800 -> 200
        // Pixel (100, 75) is the centre of the 200 x 150 result, and the tolerance of 8 allows for
        // JPEG loss.
        assertEquals(255, Color.red(shown.getPixel(100, 75)), 8);
    }
}
