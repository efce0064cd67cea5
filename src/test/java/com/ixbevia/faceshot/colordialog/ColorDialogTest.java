/*
 * Robolectric test that ColorDialog's OK hands back the colour made from its red, green and blue
 * bars and closes the dialog. With alpha mode off, the alpha bar's row is hidden and the result is
 * opaque even though the start colour was transparent.
 */
package com.ixbevia.faceshot.colordialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorDialogTest {

    @Test
    public void okHandsThePickedColourAndWithoutAlphaModeItIsOpaque() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] picked = {0};
        // As the cleaner opens it: a transparent start colour, alpha mode off.
        ColorDialog dialog = new ColorDialog(activity, 0x00FFFFFF, color -> picked[0] = color);
        dialog.SetAlphaMode(false);
        dialog.show();
        // The alpha bar's row is hidden when alpha mode is off.
        assertEquals(View.GONE, ((View) dialog.bars[0].getParent()).getVisibility());
        dialog.bars[1].setProgress(0x12);
        dialog.bars[2].setProgress(0x34);
        dialog.bars[3].setProgress(0x56);
        dialog.buttonOK.performClick();
        // Red 0x12, green 0x34 and blue 0x56 come back with alpha forced to FF, although the start
        // colour had alpha 00.
        assertEquals(0xFF123456, picked[0]);
        assertFalse(dialog.isShowing());
    }
}
