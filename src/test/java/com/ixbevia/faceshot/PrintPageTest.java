package com.ixbevia.faceshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.GallerySaver;
import com.ixbevia.faceshot.PrintPageData.PageParam;
import com.ixbevia.faceshot.PrintPageData.ShotPrint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintPageTest {

    @Test
    public void placesCopiesInsideMarginsWithoutOverlapAndDropsWhatHasNoRoom() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShotPrint shot = new ShotPrint();
        shot.parent = "3";
        shot.id_format = "7";
        shot.date = "1000";
        shot.count_page = 3;
        // A 45 x 60 mm shot at 300 dpi, stored encrypted as the library keeps it.
        String path = Constants.getDirectoryShots(app) + Constants.GetUID(shot) + ".jpeg";
        new File(path).getParentFile().mkdirs();
        Bitmap image = Bitmap.createBitmap(531, 709, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GRAY);
        GallerySaver.saveBitmapToJpg(image, path, 90);
        Constants.encryptFile(path);

        PrintPage page = new PrintPage(app, null);
        page.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 400, 600);
        PageParam param = new PageParam();
        param.left = param.right = param.top = param.bottom = 5;
        page.setPageParam(param);
        page.AddShotToPrintPage(shot);

        // 47 x 62 mm cells: one per row on the 90 mm wide area, two rows in 140 mm.
        assertEquals(2, page.getListShotPrint().size());
        assertEquals(app.getString(R.string.printpage_no_room), ShadowToast.getTextOfLatestToast());
        Rect a = page.cellRect(page.getListShotPrint().get(0).bounds);
        Rect b = page.cellRect(page.getListShotPrint().get(1).bounds);
        Rect area = new Rect(59, 59, page.PAGE_W - 59, page.PAGE_H - 59);
        assertTrue(area.contains(a) && area.contains(b));
        assertFalse(Rect.intersects(a, b));
        assertEquals(531 + 2 * page.BORDER, a.width(), 1);

        // Moving, relocating and turning a shot keep its cell's size (right and bottom hold it).
        Rect size = new Rect(page.getListShotPrint().get(0).bounds);
        page.selected = 0;
        page.startMoveShot_A();
        page.moveShot_A(0, 40);
        assertEquals(size.right, page.getListShotPrint().get(0).bounds.right);
        assertEquals(size.bottom, page.getListShotPrint().get(0).bounds.bottom);
        page.stopMoveShot_A();   // dropped on the other shot: back where it was
        param.left = param.right = 0;
        param.top = param.bottom = 15;
        page.setPageParam(param);   // the lower shot no longer fits: it moves beside the first
        assertEquals(new Rect(size.right, 0, size.right, size.bottom), page.getListShotPrint().get(1).bounds);
        page.ShotPrintRotate(90);   // turned, the first no longer fits there: it moves below
        assertEquals(new Rect(0, size.bottom, size.bottom, size.right), page.getListShotPrint().get(0).bounds);
    }
}
