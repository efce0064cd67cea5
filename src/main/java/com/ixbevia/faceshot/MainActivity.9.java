package com.ixbevia.faceshot;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.n_2;

import com.ixbevia.faceshot.Assistent.LayoutAssistent;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.CorrectRecord;
import com.ixbevia.faceshot.ModifyData.ModifyMode;
import com.ixbevia.faceshot.ModifyData.RecordDES;
import com.ixbevia.faceshot.fragments.FragmentEditor;
import com.ixbevia.faceshot.fragments.FragmentExportShot;
import com.ixbevia.faceshot.fragments.FragmentParamShot;
import com.ixbevia.faceshot.fragments.FragmentPrint;
import com.ixbevia.faceshot.fragments.FragmentResult;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import java.io.File;
import java.io.IOException;

import o1.b_2;
import o1.f_2;
import o1.h_2;
import o1.k_2;

public class MainActivity extends androidx.appcompat.app.e_2
        implements NavigationView.c_2 {

    private Context context;

    FrameLayout container;
    DrawerLayout drawer;

    public int bottomsheet_state;

    /**
     * Return true when the fragment has handled the back press.
     */
    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    public DialogProgress progressModal = null;
    /**
     * At most one progress dialog exists. Showing it again, or hiding it when none is shown, does
     * nothing.
     */
    public void ShowProgressModal(boolean display)
    {
        if (display)
        {
            if (progressModal == null)
            {
                progressModal = new DialogProgress(this);
                progressModal.show();
            }
        }
        else
        {
            if (progressModal != null) {
                progressModal.dismiss();
                progressModal = null;
            }
        }
    }

    //Assistent
    LayoutAssistent assistent;
    int START_X_ANIM;
    int START_Y_ANIM;
    boolean ASSISTENT_ANIMATED = false;
    boolean OPENPROCESSPAGE_AFTERIMPORT = false;
    boolean ADDPRINT_AFTERSAVE = false;


    private int action_save_file;
    private String mFaceShotPath;

    boolean ImageFromLibrary = false;
    long ID_SHOT;
    long DATE_SHOT;
    long DATE_IMAGEFACE;
    int typeImportImageFace = 0;

    private boolean default_image;
    private int active_page;
    private ModifyMode active_mode;
    boolean action_sendshot;

    //image correction
    private CorrectRecord correct_param;

    RecordDES record_DES;

    //flag for set open library
    boolean libraryFromPagePrint;
    String DIRECTORY_SHOTS;

    private FrameLayout adViewLayout = null;


    boolean recreatedActivity;

    boolean importImageFace;
    Uri fileImportFromGallery;
    public boolean importProcessImage;

    private FragmentResult fragment_result = null;
    private FragmentPrint fragment_print = null;
    private FragmentEditor fragment_editor = null;
    private FragmentParamShot fragment_param = null;

    Bitmap imageDialogExport;

    public void UpdateSettings()
    {
        // Zero means off. pref2 defaults to off and pref1 defaults to on.
        OPENPROCESSPAGE_AFTERIMPORT = Constants.getPreferences(this, "pref2", 0) != 0;
        ADDPRINT_AFTERSAVE = Constants.getPreferences(this, "pref1", 1) != 0;
    }

    /**
     * Depth-first search for the overflow button. Only ImageView children are candidates: one
     * whose class simple name is "OverflowMenuButton", or one that is an ActionMenuView.a_2. The
     * first match returns at once. A null parent or a tree with no match gives null.
     */
    View findOverflowMenuButton(ViewGroup parent)
    {
        if (parent == null) return null;

        View result = null;

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (child instanceof ImageView) {
                if (result == null) {
                    String name = child.getClass().getSimpleName();
                    if (name.equals("OverflowMenuButton")) {
                        result = child;
                    }
                    else if (child instanceof ActionMenuView.a_2) {
                        result = child;
                    }
                }
            } else if (child instanceof ViewGroup) {
                result = findOverflowMenuButton((ViewGroup) child);
            }
            if (result != null) return result;
        }
        return result;
    }


    public void animationMoveBrush(boolean pipette_mode)
    {
        // The target is the centre of the container, moved down by the toolbar height.
        int destX = container.getWidth()/2;
        int destY = (container.getHeight()/2) + Constants.GetToolbarHeight(context);

        fragment_editor.StartAnimationPipetteBrush(pipette_mode);

        Path path = new Path();
        path.moveTo(-300, -300);
        path.lineTo(200, -150);
        path.lineTo(-150, 0);
        // The brush path ends at (30, 200) in pipette mode and at (100, 150) otherwise. The eraser
        // path uses the same four points as the non-pipette brush.
        if (pipette_mode)
            path.lineTo(30, 200);
        else
            path.lineTo(100, 150);

        int duration = 1500;

        assistent.AddPathAnimation("CHANGE_MOVE_BRUSH", duration, destX, destY, path, false);
    }

    public void animationMoveEraser(boolean magic_mode)
    {
        int destX, destY;
        Path path;

        if (magic_mode)
        {
            destX = container.getWidth()/2;

            path = new Path();
            path.moveTo(destX, Constants.ConvertDPtoPX(context, 40));
            path.lineTo(Constants.GetPixelsDP(context,75),
                    Constants.ConvertDPtoPX(context, 40));

            // Magic mode animates from START_X_ANIM/START_Y_ANIM. Its destX serves only as the
            // path start x.
            assistent.AddPathAnimation("CHANGE_MOVE_MAGIC", 1500, START_X_ANIM, START_Y_ANIM, path, false);
        }
        else
        {
            destX = container.getWidth()/2;
            destY = (container.getHeight()/2) + Constants.GetToolbarHeight(context);

            path = new Path();
            path.moveTo(-300, -300);
            path.lineTo(200, -150);
            path.lineTo(-150, 0);
            path.lineTo(100, 150);

            int duration = 1500;

            assistent.AddPathAnimation("CHANGE_MOVE_ERASER", duration, destX, destY, path, false);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This is cleared on every result. Only an immediate album import sets it back to true.
        ImageFromLibrary = false;

        boolean bChanged = false;
        boolean bSetupFormat = false;

        //PRINT SETUP
        if (requestCode == 140) {
            // A null intent counts as nothing changed. With neither flag set, the method returns
            // without showing the print panel.
            if (data != null) {
                bChanged = data.getBooleanExtra("RESTORED_BD", false);
                bSetupFormat = data.getBooleanExtra("CHANGED_FORMAT", false);
            }
            UpdateSettings();
            if (bChanged)
            {
                    fragment_param.updateSpinnerFormat();
                    fragment_print.updatePageParamFromPreferences();
                    fragment_print.DestroyRecyclerViewShots();
                    fragment_print.ClearPagePrint();
            } else if (bSetupFormat) {

                if (!bChanged )
                {
                    fragment_param.updateSpinnerFormat();
                }

            } else return;

            PanelShotPrint_SetVisible(true);
        }
        else if (requestCode == 130) {
            //Print page library
            final boolean bAddImage = libraryFromPagePrint;
            libraryFromPagePrint = false;

            if (resultCode == Activity.RESULT_OK && data != null) {
                typeImportImageFace = 2;

                // album_data holds the shot id at [0] and its date at [1]. For {"12", "345"} the
                // file is DIRECTORY_SHOTS + "12_345.png". Long.parseLong throws
                // NumberFormatException if either entry is not a decimal long.
                String[] listFiles = data.getStringArrayExtra("album_data");

                String filenameImport = DIRECTORY_SHOTS + listFiles[0] + "_" + listFiles[1] + ".png";
                long id_shot = Long.parseLong(listFiles[0]);
                long date_shot = Long.parseLong(listFiles[1]);
                Uri fileProvider = Constants.GetUriFile(this, filenameImport);

                // After the activity is recreated on page 1, the import is deferred: only the flag
                // and Uri are stored, and the page is left as it is.
                if (recreatedActivity && active_page == 1) {
                    importImageFace = true;
                    fileImportFromGallery = fileProvider;

                    return;
                } else {
                    ImportImageAlbum(fileProvider);
                    ImageFromLibrary = true;
                    ID_SHOT = id_shot;
                    // The shot date is now, while the face date keeps the date stored with the
                    // album file.
                    DATE_SHOT = getNowDate();
                    DATE_IMAGEFACE = date_shot;
                }

                // Switching to page 0 returns early, so the print page is not updated and the
                // panel is not shown here.
                if (OPENPROCESSPAGE_AFTERIMPORT && (active_page != 0)) {
                    checkDataChanging(0); return;
                }

            }
            if (fragment_print != null) {
                fragment_print.UpdatePrintPage();
            }
            PanelShotPrint_SetVisible(true);
            if (bAddImage) {
                if (fragment_print != null) {
                    fragment_print.UpdateAfterOpenLibrary();
                }
            }


        }
        else if (requestCode == 120) {
            if (resultCode == Activity.RESULT_OK) {
                typeImportImageFace = 1;

                // -1 is the id given to images taken from the gallery or camera. Only album
                // imports carry a parsed id.
                ID_SHOT = -1;
                DATE_SHOT = getNowDate();
                DATE_IMAGEFACE = getNowDate();

                if (recreatedActivity && active_page == 1) {
                    importImageFace = true;
                    fileImportFromGallery = data.getData();

                    return;
                } else {
                    ImportImageAlbum(data.getData());

                    if (OPENPROCESSPAGE_AFTERIMPORT && (active_page != 0)) {
                        checkDataChanging(0); return;
                    }
                }
            }
            PanelShotPrint_SetVisible(true);

        }
        else if (requestCode == 110) {
            boolean result = false;
            if (data != null)
                result = data.getBooleanExtra("updated", false);

            if (result || (bChanged))
            {
                fragment_param.updateSpinnerFormat();
            }
            PanelShotPrint_SetVisible(true);
        } else if (requestCode == 101) {
            String clothesFile = data.getStringExtra("PATH_CLOTHES");

            // A result naming the clothes already set in the editor changes nothing.
            if (clothesFile.equals(fragment_editor.getPathFileClothes())) return;

            boolean bDelete = clothesFile.startsWith("deleted");
            boolean bRenamed = clothesFile.startsWith("renamed_");

            // The "removed_" and "renamed_" prefixes are cut at the first underscore, so
            // "renamed_a_b.png" becomes "a_b.png". This check runs before the "deleted" check, and
            // its branch always returns.
            if ((clothesFile.startsWith("removed_")) || (bRenamed))
            {
                clothesFile = clothesFile.substring(clothesFile.indexOf("_") + 1);
                if (fragment_editor.emptyClothes()) {
                    fragment_editor.updateClothes(clothesFile);
                }
                fragment_editor.setPathFileClothes(clothesFile);
                return;
            }

            if (bDelete) {
                fragment_editor.deleteClothes();
                return;
            }

            if (resultCode == Activity.RESULT_OK) {
                fragment_editor.addClothes(clothesFile);
                // The "unlink" entry disables the clothes trackbar. Any other file enables it.
                fragment_editor.setEnabledTrackbarClothes(clothesFile.equals("unlink") ? false : true);
            }
        }
        else if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                importProcessImage = true;

                int rotation = 0;

                // Rotation stays 0 when the EXIF data cannot be read. A missing Orientation tag
                // defaults to 1.
                try {
                    androidx.exifinterface.media.a_2 exif = new androidx.exifinterface.media.a_2(mFaceShotPath);
                    rotation = exifToDegrees(exif.c("Orientation", 1));
                } catch (IOException e) {
                }

                default_image = false;

                correct_param.changed = true;
                ID_SHOT = -1;
                DATE_SHOT = getNowDate();
                DATE_IMAGEFACE = getNowDate();

                fragment_editor.loadImageFace(rotation, mFaceShotPath);
            }
        }
    }

    /**
     * Loads temp_shot.png from the app's pictures folder. A missing file or any decode failure
     * falls back to the default face.
     */
    public Bitmap getImageFace() {
        Bitmap bFace = null;
        try {
            File sd = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File image = new File(sd, "temp_shot.png");
            String pathDefault = image.getAbsolutePath();
            if (image.exists())
                bFace = BitmapFactory.decodeFile(pathDefault);
        } catch (Exception ex){}

        if (bFace == null) bFace = getDefaultImgFace();
        return bFace;
    }

    @Override
    public void onBackPressed() {
        // While an assistant animation runs, back only stops the animation.
        if (ASSISTENT_ANIMATED)
        {
            StopAnimationProcess();
            return;
        }
        if (drawer.C(Gravity.START)) {
            drawer.d(Gravity.LEFT);
        } else {

            // In cleaner or tuner mode, back first undoes one history step. It leaves the page
            // only once the history is empty.
            if ((active_page == 0) && (active_mode == ModifyMode.CLEANER_MODE)) {
                if (fragment_editor.isHistoryCleaner()) {
                    fragment_editor.UndoCleaner();
                    return;
                }
            }
            else if ((active_page == 0) && (active_mode == ModifyMode.TUNER_MODE)) {
                if (fragment_editor.isHistoryTuner()) {
                    fragment_editor.UndoTuner();
                    return;
                }
            }

            if ((Constants.portraitOrientation(this)) &&
                    (active_page == 0) && (active_mode == ModifyMode.FORMAT_MODE)) {

                // The stored state becomes collapsed even when the sheet is not expanded. Back is
                // consumed only if the sheet was expanded.
                bottomsheet_state = BottomSheetBehavior.STATE_COLLAPSED;

                BottomSheetBehavior behavior =
                        BottomSheetBehavior.c0(findViewById(R.id.fragmentParamShot));

                if (behavior != null)
                    if (behavior.e0() == BottomSheetBehavior.STATE_EXPANDED) {
                        behavior.v0(BottomSheetBehavior.STATE_COLLAPSED);
                        return;
                    }
            }

            n_2 fm = getSupportFragmentManager();
            OnBackPressedListener backFragment = null;
            // Only the first fragment implementing the listener is asked. Returning true consumes
            // the press.
            for (Fragment f : fm.s0()) {
                if (f instanceof OnBackPressedListener) {
                    backFragment = ((OnBackPressedListener) f);
                    break;
                }
            }
            if (backFragment != null) {
                if (backFragment.onBackPressed() == true)
                    return;
            }


            // Back steps one page down. On page 0 it closes the app.
            if (active_page != 0) {
                checkDataChanging(active_page - 1);
            } else {
                CloseApp();
            }
        }
    }


    String getCorrectionFileName()
    {
        String idFile = Constants.getDirectoryAppData(this) + "correction.dta";
        return idFile;

    }


    public void closeModifyMode()
    {
        // The current mode is unchecked before active_mode is reset, so the item that is unchecked
        // is the one that was active.
        setCheckedItem(active_mode, false);
        hideToolsPanel(false);
        active_mode = ModifyMode.FORMAT_MODE;
    }



    public void exportImageResult(boolean exported) {

        {
            //disable
            record_DES.active = false;

            action_save_file = 2;


            Bundle bundle = new Bundle();
            bundle.putBoolean("action_type", action_sendshot);
            bundle.putInt("app_state", Constants.APPPRO);

            FragmentExportShot dialogExportShot = new FragmentExportShot();
            dialogExportShot.setArguments(bundle);

            dialogExportShot.setStyle(0, R.style.Dialog);
            // The dialog cannot be dismissed by back or outside taps. It closes only through its
            // listeners.
            dialogExportShot.setCancelable(false);

            // Sharpness must be set before getCorrectResult reads it.
            fragment_result.setSharpness(correct_param.sharp);
            imageDialogExport = fragment_result.getCorrectResult(
                    fragment_editor.getImageResult(true));

            dialogExportShot.setFormatName(
                    fragment_param.getNameFormat());

            // An exported result passes the whole record. Otherwise the dialog shows the file size
            // estimated at quality 80.
            if (exported)
            {
                dialogExportShot.setAllData(record_DES);
            }
            else {
                dialogExportShot.setFileSize(getSizeFileExportShot(80));
            }

            dialogExportShot.setCloseDialogExportListener(
                    action -> _lambda$exportImageResult$22(dialogExportShot, action));

            dialogExportShot.setChangeQualityListener(
                    (quality) -> _lambda$exportImageResult$23(dialogExportShot, quality));

            dialogExportShot.setCancelExportShotListener(
                    () -> _lambda$exportImageResult$24());

            dialogExportShot.setExportShotListener(
                    (filepath, quality) -> _lambda$exportImageResult$25(filepath, quality));

                dialogExportShot.show(getSupportFragmentManager(), "DIALOG_EXPORT");
        }

    }

    public ViewGroup getAdView(){
        boolean onLine = Constants.isOnline(this, false);

        FrameLayout frameRoot = new FrameLayout(context);
        // Only the most recently built ad frame is kept.
        adViewLayout = frameRoot;

        // The root is 300x298 dp. The 300x250 message and ad leave 48 dp below for the 32 dp close
        // button and its 8 dp bottom margin.
        FrameLayout.LayoutParams layoutRoot =
                new FrameLayout.LayoutParams(
                        Constants.GetPixelsDP(context, 300), Constants.GetPixelsDP(context, 298 ));

        layoutRoot.gravity = Gravity.CENTER;
        frameRoot.setLayoutParams(layoutRoot);

        FrameLayout.LayoutParams layoutMessage =
                new FrameLayout.LayoutParams(
                        Constants.GetPixelsDP(context, 300), Constants.GetPixelsDP(context, 250 ));

        TextView errorMessage = new TextView(this);
        errorMessage.setBackgroundColor(0xe0777777);
        errorMessage.setText(getResources().getString(R.string.error_adv));
        errorMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        errorMessage.setGravity(Gravity.CENTER);
        errorMessage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        errorMessage.setLayoutParams(layoutMessage);
        errorMessage.setVisibility(View.INVISIBLE);

        frameRoot.addView(errorMessage);


        //BUTTON CLOSE
        ImageButton imgBtn = new ImageButton(context);
        // The close button stays hidden until the device is offline, the ad loads, or the ad
        // fails.
        imgBtn.setVisibility(View.INVISIBLE);

        if (!onLine)
        {
            errorMessage.setVisibility(View.VISIBLE);
            imgBtn.setVisibility(View.VISIBLE);
        }
        else
        {

                h_2 adView = new h_2(this);
                f_2 mAdSize = new f_2(300, 250);

                FrameLayout.LayoutParams adsParams =
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                adsParams.gravity = Gravity.TOP;

                adView.setAdSize(mAdSize);
                adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
                adView.b(new o1.e_2.a_2().c());
                adView.setAdListener(new b_2() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();

                        imgBtn.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(k_2 adError) {
                        super.onAdFailedToLoad(adError);
                        // On failure the error message shows over the ad area, the same as when
                        // the device is offline.
                        errorMessage.setVisibility(View.VISIBLE);
                        imgBtn.setVisibility(View.VISIBLE);
                    }
                });

                adView.setLayoutParams(adsParams);

                frameRoot.addView(adView);

        }

        imgBtn.setImageDrawable(d.a_2.d(context, R.drawable.ic_button_close));
        //set background
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        imgBtn.setBackgroundResource(outValue.resourceId);

        int pixels = Constants.GetPixelsDP(context, 32);
        FrameLayout.LayoutParams parc = new FrameLayout.LayoutParams(pixels, pixels);
        parc.gravity = Gravity.BOTTOM|Gravity.CENTER;
        parc.setMargins(0,0,0,Constants.GetPixelsDP(context, 8));

        imgBtn.setLayoutParams(parc);

        imgBtn.setOnClickListener((v) -> _lambda$getAdView$48(frameRoot, v));

        frameRoot.addView(imgBtn);

        return frameRoot;
    }

}
