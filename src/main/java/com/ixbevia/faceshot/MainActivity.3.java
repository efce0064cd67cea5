package com.ixbevia.faceshot;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevia.faceshot.Assistent.LayoutAssistent;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.PrintPageData.AdapterShotPrint;
import com.ixbevia.faceshot.fragments.FragmentCorrection;
import com.ixbevia.faceshot.fragments.FragmentEditor;
import com.ixbevia.faceshot.fragments.FragmentPrint;
import com.google.android.material.navigation.NavigationView;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    LayoutAssistent assistent;
    private Context context;
    private MenuItem itemPanelTransform;

    private int prevBrightness;
    private boolean savedStampData = false;
    
    boolean initHolder = false;
    ImageView imageHolder;
    
    public ImageView holderButtonMenu;


    FrameLayout container;

    private FragmentCorrection fragment_correct = null;
    private FragmentPrint fragment_print = null;
    private FragmentEditor fragment_editor = null;


    // Called while a helper step moves; changeX/changeY are the offsets of the helper cursor.
    private void onHelperStepStarted(String stepHelper, int changeX, int changeY) {


        int mToolbarHeight = 0;
        if (stepHelper.contains("CHANGE_MARKER_"))
        {
            String markerIndex = stepHelper.substring(stepHelper.lastIndexOf("_") + 1);

            // Marker 3 follows the horizontal offset and every other marker the vertical one. The
            // index is the text after the last underscore, so "CHANGE_MARKER_3" gives 3, and a
            // non-numeric suffix throws NumberFormatException.
            if (Integer.parseInt(markerIndex) == 3)
            {
                 fragment_editor.AnimateMoveMarker(Integer.parseInt(markerIndex), changeX);
            }
            else
                fragment_editor.AnimateMoveMarker(Integer.parseInt(markerIndex), changeY);
            return;
        }
        if (stepHelper.contains("CHANGE_SELECT_POLYGON"))
        {
            int centerX = container.getWidth() / 2;
            // This origin is 150dp above the container's bottom, not its centre. The toolbar
            // height is subtracted when the point is passed on.
            int centerY = (container.getHeight() - Constants.GetPixelsDP(context , 150));

            fragment_editor.AnimateSelectBox(centerX + changeX,  centerY + changeY - Constants.GetToolbarHeight(context));
            return;
        }
        // A step name with no matching case is ignored.
        switch (stepHelper)
        {
            case "CHANGE_QUALITY":
                SeekBar seekBar = (SeekBar) assistent.GetViewDialogExport("seekbar");
                int dp20 = Constants.GetPixelsDP(context, 16);
                // Pixels per progress unit over the track minus 16dp of padding. For example, a
                // 1016px bar with 16px padding gives 10px per unit, so a 200px offset becomes 20
                // and quality 70.
                float result = (seekBar.getWidth() - dp20) / 100.0F;

                changeX = Math.round(changeX / result);

                // +50 makes a zero cursor offset mean the midpoint. The finish handler resets the
                // bar to the same 50.
                assistent.SetQuality(changeX + 50);
                break;
            case "CHANGE_TRACKBAR_TRANSFORM":
                TrackBar trackBar = (TrackBar)fragment_editor.getView("trackbarTransform");
                int oddPadding = Constants.GetPixelsDP(context, 16);
                float delimitrize = (trackBar.getWidth() - oddPadding) / 100.0F;
                changeX = Math.round(changeX / delimitrize);

                trackBar.progress(changeX);
                break;
            case "CHANGE_TRACKBAR_CLOTHES":
                TrackBar trackBarClothes = (TrackBar) fragment_editor.GetTrackbarSizeClothes();
                int dp20Clothes = Constants.GetPixelsDP(context , 16);
                float result2 = (trackBarClothes.getWidth() - dp20Clothes) / 100.0F;
                changeX = Math.round(changeX / result2);

                trackBarClothes.progress(changeX);
                break;
            case "CHANGE_TRACKBAR_ROTATE":
                trackBar = (TrackBar)fragment_editor.getView("trackbarRotate");
                // Rotation has no padding and spreads 200 units over the full width. An 800px bar
                // gives 4px per unit, so an offset of 100 becomes 25.
                float dimen2 = (trackBar.getWidth() / 200.0F);
                changeX = Math.round(changeX / dimen2);

                trackBar.progress(changeX);
                break;

            case "CHANGE_BRIGHTNESS":
                trackBar = (TrackBar) fragment_correct.GetTrackBarBrightness();
                float dimen = (trackBar.getWidth() / 200.0F);
                changeX = Math.round(changeX / dimen);

                trackBar.progress(changeX);
                break;

            case "CHANGE_MOVE_SELECTBOX":
                int xOld = container.getWidth() / 2;
                int yOld = (container.getHeight() / 2);
                changeX += xOld;
                changeY += yOld;
                fragment_editor.AnimateMoveSelected(changeX, changeY);
                break;

            case "CHANGE_SELECT_BOX":
                mToolbarHeight = Constants.GetToolbarHeight(context);
                int mCenterX = container.getWidth() / 2;
                int mCenterY = (container.getHeight() / 2);
                fragment_editor.AnimateSelectBox(mCenterX + changeX,  mCenterY + changeY - mToolbarHeight);
                break;

            case "CHANGE_MOVE_BRUSH":
                int x = container.getWidth() / 2;
                int y = container.getHeight() / 2;
                Point mPoint = new Point(Math.round(x + changeX), Math.round(y + changeY));
                fragment_editor.MoveAnimationPipetteBrush(mPoint);
                break;

            case "CHANGE_MOVE_CLOTHES":
                fragment_editor.MoveAnimationClothes(changeX, changeY);
                break;

            case "CHANGE_SHOT_POSITION":
                fragment_print.moveShot(changeX, changeY);
                break;
            case "CHANGE_MOVE_TRANSFORM":
                // The vertical offset is negated, unlike every other step here.
                PointF mFinishPointF = new PointF(changeX, -changeY);
                fragment_editor.MoveTransform(mFinishPointF);
                break;

            case "CHANGE_MOVE_ERASER":
                x = container.getWidth() / 2;
                y = container.getHeight() / 2;
                fragment_editor.MoveAnimationEraser(Math.round(x + changeX), Math.round(y + changeY));
                break;

            case "CHANGE_MOVE_STAMP_0":
                int halfScreenX = container.getWidth() / 2;
                // Stamp step 0 sits 70dp above the centre and step 1 sits 20dp above it. Both also
                // lift by the toolbar height.
                int halfScreenY = container.getHeight() / 2 - Constants.GetPixelsDP(context, 70) - Constants.GetToolbarHeight(context);
                fragment_editor.MoveAnimateStamp(halfScreenX + changeX, halfScreenY + changeY, 1);
                break;
            case "CHANGE_MOVE_STAMP_1":
                halfScreenX = container.getWidth() / 2;
                halfScreenY = container.getHeight() / 2 - Constants.GetPixelsDP(context, 20) - Constants.GetToolbarHeight(context);
                fragment_editor.MoveAnimateStamp(halfScreenX + changeX, halfScreenY + changeY, 1);
                break;

            case "CHANGE_MOVE_MAGIC":
                // The offsets go through uncentred, moved down by 56dp.
                fragment_editor.MoveAnimationEraser(changeX, changeY + Constants.ConvertDPtoPX(context, 56));
                break;
        }
    }

    // Called when a helper step ends; changeX == -5000 marks a special end of the step.
    private void onHelperStepFinished(String stepHelper, int changeX, int changeY) {

        if (stepHelper.contains("CHANGE_MARKER_"))
        {
            OpenBottomSheet(false);
            fragment_editor.restoreMarkersData();
            return;
        }
        if (stepHelper.contains("CHANGE_SELECT_POLYGON"))
        {
            // -5000 is a sentinel meaning the step ended without a real drop, so the partial
            // selection is discarded instead of adding a point.
            if (changeX == -5000)
            {
                ClearSelectionData();
            }
            else {
                // Suffix 2 closes the polygon. This must use the same origin as the start handler,
                // or the added point lands away from where the cursor was animated.
                int num = Integer.parseInt(stepHelper.substring(stepHelper.lastIndexOf("_") + 1));

                int centerX = container.getWidth() / 2;
                int centerY = (container.getHeight() - Constants.GetPixelsDP(context, 150));

                boolean isFinish = num == 2;
                fragment_editor.AddSelectPolygonPoint(centerX + changeX, centerY + changeY - Constants.GetToolbarHeight(context), isFinish);
            }

            return;
        }
        if (stepHelper.contains("CHANGE_MOVE_STAMP_"))
        {
            if (changeX == -5000) {
                // The flag is cleared before the saved stamp state is restored. Without the
                // sentinel, the finish leaves the stamp untouched.
                savedStampData = false;
                fragment_editor.RestoreStampData();
                fragment_editor.EndAnimateStamp();
            }
            return;
        }

        switch (stepHelper)
        {
            case "CHANGE_QUALITY":
                SeekBar seekBar = (SeekBar) assistent.GetViewDialogExport("seekbar");
                    seekBar.setProgress(50);
                assistent.Resume();
                    break;

            case "CHANGE_TRACKBAR_CLOTHES":
                TrackBar trackBar = fragment_editor.getClothesTrackBar();
                trackBar.reset();
                trackBar.setEnabled(false);
                      break;

            case "CHANGE_TRACKBAR_ROTATE":
                trackBar = (TrackBar)fragment_editor.getView("trackbarRotate");
                trackBar.progress(0);
                break;

            case "CHANGE_BRIGHTNESS":
                trackBar = (TrackBar)fragment_correct.GetTrackBarBrightness();
                // The bar returns to prevBrightness, not to zero as rotation and transform do.
                trackBar.progress(prevBrightness);
                break;
            case "CHANGE_TRACKBAR_TRANSFORM":
                trackBar = (TrackBar)fragment_editor.getView("trackbarTransform");
                trackBar.progress(0);
                fragment_editor.EndAnimationTransform();

                // The options handler runs only on the sentinel and only while the transform item
                // is still checked.
                if (changeX == -5000 && itemPanelTransform != null)
                {
                    if (itemPanelTransform.isChecked())
                    {
                        onOptionsItemSelected_(itemPanelTransform);
                    }
                }
                break;

            case "CHANGE_MOVE_BRUSH":
                fragment_editor.EndAnimationPippetteBrush();
                fragment_editor.DisablePipetteBrushButton();
                break;

            case "CHANGE_MOVE_ERASER":
            case "CHANGE_MOVE_MAGIC":
                fragment_editor.EndAnimationEraser();
                break;
            case "CHANGE_MOVE_TRANSFORM":

                fragment_editor.EndAnimationTransform();

                if (changeX == -5000 && itemPanelTransform != null)
                {
                    if (itemPanelTransform.isChecked())
                    {
                        onOptionsItemSelected_(itemPanelTransform);
                    }
                }
                break;
            case "CHANGE_MOVE_SELECTBOX":
                fragment_editor.EndMoveSelected();
                break;
            case "CHANGE_MOVE_CLOTHES":
                // A zero offset puts the clothes back where the animation started.
                fragment_editor.MoveAnimationClothes(0,0);
                break;
            case "CHANGE_SHOT_POSITION":
                fragment_print.stopMoveShot();
                assistent.Resume();
                break;
            case "CHANGE_SELECT_BOX":
                if (changeX == -5000)
                {
                    ClearSelectionData();
                }
                else
                    fragment_editor.EndSelect();
                break;
        }
    }

    // Points the helper cursor at the menu button of the first print item, once it is laid out.
    private void onHelperHolderReady(RecyclerView view) {
        // The holder is null until position 0 is laid out. In that case nothing is moved and
        // initHolder stays false, so the call must be repeated later.
        if (view.findViewHolderForAdapterPosition(0) != null) {
            // The cast requires the item at position 0 to be bound as a ShotPrintHolder.
            AdapterShotPrint.ShotPrintHolder holder = (AdapterShotPrint.ShotPrintHolder) view.findViewHolderForAdapterPosition(0);
            imageHolder = holder.image_shot;
            holderButtonMenu = holder.button_menu;
            assistent.moveAnimateCursorView(500, holderButtonMenu);
            initHolder = true;
        }
    }
}
