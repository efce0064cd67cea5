package com.ixbevia.faceshot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import com.ixbevia.faceshot.DataBases.DBShots;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.CorrectRecord;
import com.ixbevia.faceshot.ModifyData.ModifyMode;
import com.ixbevia.faceshot.fragments.FragmentEditor;
import com.ixbevia.faceshot.fragments.FragmentExportShot;
import com.ixbevia.faceshot.fragments.FragmentParamShot;
import com.ixbevia.faceshot.fragments.FragmentPrint;
import com.ixbevia.faceshot.fragments.FragmentResult;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    long DATE_SHOT;
    long ID_SHOT;
    public boolean savedImageGallery;
    FragmentExportShot dialogPrintPageExport;
    Bitmap imageDialogExport;
    float scale_image;
    int action_item = 0;
    boolean closeCleanerMode = false;
    boolean ACTIVE_DIALOGEXPORTPAGE = false;
    String filename_export;
    boolean action_sendshot;
    private FrameLayout adViewLayout = null;
    boolean ImageFromLibrary = false;
    Dialog dialogSIFL = null;
    int active_dialog = 0;
    private ModifyMode active_mode;
    private boolean default_image;
    private MenuItem itemPanelTransform;
    private MenuItem itemPanelModify;
    private MenuItem itemPanelRotate;
    private MenuItem itemCleanerBG;
    private MenuItem itemTuner;
    private Drawable defaultMenuIcon;
    private int action_save_file;
    private String mFaceShotPath;
    public DialogProgress progressModal = null;
    private FragmentResult fragment_result = null;
    private FragmentPrint fragment_print = null;
    private FragmentEditor fragment_editor = null;
    private FragmentParamShot fragment_param = null;
    private int active_page;
    FrameLayout container;
    private Context context;
    View layoutPageProcess;
    boolean portraitMode;
    CorrectRecord correctAfterSave = new CorrectRecord();
    private CorrectRecord correct_param;
    /**
     * Files saved so far in the current batch, compared against file_count.
     */
    private int saved_file_count = 0;
    private int file_count = 0;
    /**
     * Switching tools happens at once only when the open tool has no unsaved edits. Picking the
     * open tool again closes it and falls back to FORMAT_MODE. When edits exist, nothing changes
     * here; the switch is left to the DialogChangedImageFace callback.
     */
    private void changeStateItem(final ModifyMode active_mode){
        boolean change = false;
        ModifyMode save_mode = this.active_mode;
        if(getCheckedItem(save_mode)){
            change = changedData(save_mode);
            if(!change) {
                setCheckedItem(save_mode, false);
                hideToolsPanel(false);
                if(save_mode == active_mode) { //close tools panel
                    this.active_mode = ModifyMode.FORMAT_MODE;
                }
                else{
                    this.active_mode = active_mode;
                    setCheckedItem(this.active_mode, true);
                    showToolsPanel();
                }
            }
        }
        else {
            this.active_mode = active_mode;
            setCheckedItem(this.active_mode, true);
            showToolsPanel();
        }
        if(change) {
            final MainActivity activity = this;
            // this.active_mode is still the old tool here, because it is only reassigned when
            // there are no changes, so the dialog refers to the tool being left.
            final DialogChangedImageFace dialog = new DialogChangedImageFace(this.active_mode, context);
            dialog.setApplyChanges(changes -> activity._lambda$changeStateItem$18(active_mode, changes));
        }
    }
    /**
     * FORMAT_MODE and any unlisted mode never report changes.
     */
    private boolean changedData(ModifyMode active_mode){
        boolean result = false;
        if(active_mode == ModifyMode.TUNER_MODE)                 result = this.fragment_editor.changedFaceTuner();
        else if(active_mode == ModifyMode.CLEANER_MODE)          result = this.fragment_editor.isHistoryCleaner();
        else if(active_mode == ModifyMode.TRANSFORM_MODE)        result = this.fragment_editor.transformedImageFace();
        else if(active_mode == ModifyMode.MODIFY_MODE)           result = this.fragment_editor.changedImageFace();
        else if(active_mode == ModifyMode.ROTATE_MODE)           result = this.fragment_editor.rotatedImageFace();
        return result;
    }
    /**
     * The built-in default image never counts as changed. Otherwise a shot is changed if its
     * parameters differ from the last saved ones, or if no database row matches its id, format and
     * date.
     */
    private boolean changedResultShot(){
        if (default_image)
            return false;

        if (correct_param.changed || !correct_param.equals(correctAfterSave)) {
            return true;
        }
        DBShots db = new DBShots(this);
        db.open();
        boolean result = db.existRecord_Shot(ID_SHOT, fragment_param.getIdFormat(), DATE_SHOT);
        db.close();

        return !result;
    }
    private void incFileCount(){
        this.saved_file_count++;
    }
    /**
     * The action value is used as the new page index. It passes straight through unless the editor
     * page (0) has a tool open. An unchanged tool is closed without saving first, and a changed
     * one defers to the dialog callback.
     */
    private void checkDataChanging(final int action){
        boolean change = false;
        if(active_page != 0 || active_mode == ModifyMode.FORMAT_MODE){
            continueChangePage(action);
        }
        else{
            change = changedData(active_mode);
            if(!change) {
                setCheckedItem(active_mode, false);
                hideToolsPanel(false);
                active_mode = ModifyMode.FORMAT_MODE;
                continueChangePage(action);
            }
        }
        if(change) {
            final MainActivity activity = this;
            final DialogChangedImageFace dialog = new DialogChangedImageFace(active_mode, context);
            dialog.setApplyChanges(changes -> activity._lambda$checkDataChanging$10(action, changes));
        }
    }
    /**
     * Only library images ask where to save. The dialog cannot be cancelled by tapping outside, so
     * one button must be chosen. requireNonNull throws if the dialog has no window.
     */
    private void checkImageFromLibrary(){
        if(ImageFromLibrary){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.dlg_saveimageformlib_title));
            LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_savefromlib, null);
            final RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.radio_group_savefromlib);
            builder.setView(layout);
            final MainActivity activity = this;
            builder.setPositiveButton(getResources().getString(R.string.DD_ok),
                    (dialog, which) -> activity._lambda$checkImageFromLibrary$11(radioGroup, dialog, which));
            builder.setNegativeButton(getResources().getString(R.string.DES_btn_cancel),
                    (dialog, which) -> activity._lambda$checkImageFromLibrary$12(dialog, which));
            dialogSIFL = builder.create();
            Window window = dialogSIFL.getWindow();
            Objects.requireNonNull(window);
            window.setBackgroundDrawableResource(R.color.colorPanel);
            dialogSIFL.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            // Records which dialog is open.
            active_dialog = 1;
            dialogSIFL.setCancelable(false);
            dialogSIFL.show();
        }
        else
            saveShot();
    }
    /**
     * hidePage must run before active_page is overwritten, since it releases resources of the page
     * being left. adViewLayout is nulled after removal so it is not removed twice.
     */
    private void continueChangePage(int new_page){
        //hide current page
        hidePage(active_page);
        if (adViewLayout != null) {
            ((ViewGroup) adViewLayout.getParent()).removeView(adViewLayout);
            adViewLayout = null;
        }
        //change page
        this.active_page = new_page;
        ChangeDataPage();
    }
    /**
     * Page indices are 0 editor, 1 result and 2 print. Any other index only clears the container.
     */
    private void hidePage(int pageIdx) {
        switch (pageIdx) {
            case 0:
                this.fragment_editor.setActiveEditor(false);
                break;
            case 2:
                this.fragment_print.DestroyRecyclerViewShots();
                this.fragment_print.ClearImageStorage();
                break;
            case 1:
                this.fragment_result.clearBitmap();
                break;
        }
        this.container.removeAllViewsInLayout();
    }
    /**
     * While a tool is checked, the overflow icon becomes a close icon and the subtitle shows the
     * tool's title. Unchecking restores the saved icon and clears the subtitle.
     */
    private void checkedItemMenu(MenuItem item, boolean checked){
        item.setChecked(checked);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setVisibleModeIcon(!checked);

        CharSequence subtitle = null;
        if(checked) {
            toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_close));
            subtitle = item.getTitle();
        }
        else
            toolbar.setOverflowIcon(defaultMenuIcon);

        toolbar.setSubtitle(subtitle);
    }
    /**
     * Returns the first checked toolbar item, or null when none is checked.
     */
    private MenuItem getCheckedItem() {
        final MenuItem[] menuItem = {null};
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        for(int i=0; i<toolbar.getMenu().size(); ++i) {
            if(toolbar.getMenu().getItem(i).isChecked()) {
                menuItem[0] = toolbar.getMenu().getItem(i);
                break;
            }
        }
        return menuItem[0];
    }
    /**
     * FORMAT_MODE and any unlisted mode report unchecked.
     */
    private boolean getCheckedItem(ModifyMode active_mode){
        if (active_mode == ModifyMode.TUNER_MODE)
            return this.itemTuner.isChecked();
        else if (active_mode == ModifyMode.CLEANER_MODE)
            return this.itemCleanerBG.isChecked();
        else if (active_mode == ModifyMode.TRANSFORM_MODE)
            return this.itemPanelTransform.isChecked();
        else if (active_mode == ModifyMode.MODIFY_MODE)
            return this.itemPanelModify.isChecked();
        else if (active_mode == ModifyMode.ROTATE_MODE)
            return this.itemPanelRotate.isChecked();
        return false;
    }
    /**
     * In landscape only the button changes. INVISIBLE keeps the sheet's space in the layout.
     */
    private void hideBottomSheet(boolean forceHide){
        int visible = (forceHide  ? View.INVISIBLE : View.VISIBLE);
        if(portraitMode){
            final View sheetMainLayout = this.findViewById(R.id.fragmentParamShot);
            if (sheetMainLayout != null)
                sheetMainLayout.setVisibility(visible);
        }
        fabVisible(!forceHide);
    }
    private void hideFragmentParam(boolean forceHide){
        if(this.fragment_param == null)
            return;
        boolean visible = this.fragment_param.isVisible();
        fabVisible(!forceHide);
        try {
            if (forceHide) {
                if (!this.portraitMode) {
                    ((ScrollView) layoutPageProcess.findViewById(R.id.scroll_paramshot)).setVisibility(View.GONE);
                }
                // The landscape scroll view is toggled before this check, so it changes even when
                // no fragment transaction is committed.
                if(forceHide == visible) return;
                this.getSupportFragmentManager().beginTransaction().hide(this.fragment_param).commit();
            }
            else if (!forceHide) {
                if (!this.portraitMode) {
                    ((ScrollView) layoutPageProcess.findViewById(R.id.scroll_paramshot)).setVisibility(View.VISIBLE);
                }
                if(forceHide == visible) return;
                this.getSupportFragmentManager().beginTransaction().show(this.fragment_param).commit();
            }
        }catch (Exception ex){
        }
    }
    /**
     * Returns early until every file counted in file_count has been reported through incFileCount.
     * Once they all have, both counters are reset, even when progressModal is null, so the next
     * batch starts from zero.
     */
    private void hideProgressDialog(){
        if(saved_file_count < file_count)
            return;
        if(progressModal != null) {
            // Sending happens only for action 2, after a successful gallery save and when a send
            // was requested.
            if(action_save_file == 2 && savedImageGallery && action_sendshot)
                send_image_result(filename_export);
            ShowProgressModal(false);
            if(!savedImageGallery) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.title_DialogSaveError))
                        .setMessage(getResources().getString(R.string.message_DialogSaveError))
                        .setCancelable(true)
                        .setNegativeButton(getResources().getString(R.string.button_DialogBeforeImport),
                                (dialog, which) -> _lambda$hideProgressDialog$21(dialog, which));
                AlertDialog alert = builder.create();
                alert.getWindow().setBackgroundDrawableResource(R.color.colorPanel);
                alert.show();
            }
        }
        saved_file_count = 0;
        file_count = 0;
    }
    /**
     * With save set, the tool's edit is applied and the library image replaced. Rotate and
     * transform otherwise roll back their pending edit. Cleaner and tuner have no cancel step and
     * just hide their layer.
     */
    private void hideToolsPanel(boolean save){ //apply changes
        if (active_mode == ModifyMode.ROTATE_MODE) {
            if (save) {
                this.fragment_editor.addRotate();
                replaceLibraryImageFace();
            }
            else
                this.fragment_editor.cancelRotate();
            showRotatePanel(false);
        }
        if (active_mode == ModifyMode.MODIFY_MODE) {
            // In landscape the modify panel's removal resizes the editor, so the save is bracketed
            // by beginUpdateAfterResize and endUpdateAfterResize.
            if (!portraitMode) {
                this.fragment_editor.clearEditorView();
                this.fragment_editor.beginUpdateAfterResize();
            }
            showModifyPanel(false);
            if (save) {
                this.fragment_editor.saveModifyImageFace();
                replaceLibraryImageFace();
            }
            this.fragment_editor.disableTouch(false);
            this.fragment_editor.setModifyMode(false);
            if (!portraitMode) {
                this.fragment_editor.endUpdateAfterResize();
            }
        }
        if (active_mode == ModifyMode.TRANSFORM_MODE) {
            showTransformPanel(false);
            if (save) {
                this.fragment_editor.addTransform();
                replaceLibraryImageFace();
            }
            else
                this.fragment_editor.cancelTransform();
        }

        if (active_mode == ModifyMode.CLEANER_MODE) {
            if (save) {
                this.fragment_editor.AddCleaner();
                replaceLibraryImageFace();
            }
            HideCleanerBGLAyer(!closeCleanerMode);
        }
        if (active_mode == ModifyMode.TUNER_MODE) {
            if (save) {
                this.fragment_editor.AddTuner();
                replaceLibraryImageFace();
            }
            HideFaceTuner(!closeCleanerMode);
        }
    }
    /**
     * Epoch milliseconds; the locale does not change the value.
     */
    private long getNowDate() {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        return cal.getTimeInMillis();
    }
    /**
     * The choice is stored as 1 or 0 under pref3, and the dialog closes in both cases.
     */
    private void _lambda$ConfirmFromNavigation$15(CheckBox checkBox, Dialog dialog, View view){
        if(checkBox.isChecked()){
            saveAppAction("pref3",1);
            closeModifyMode();
        }
        else
            saveAppAction("pref3",0);
        dialog.dismiss();
    }
    private void fabVisible(boolean visible){
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setVisibility(visible ? View.VISIBLE : View.GONE );
    }
    /**
     * Temp files are removed before the activity finishes.
     */
    private void _lambda$CloseApp$28(DialogInterface dialog, int i){
        Constants.CleanTempFiles(context);
        finish();
    }
    /**
     * Marks the shot as the default image so changedResultShot reports no change. The image is
     * scaled to 768 pixels wide, e.g. 512x640 becomes 768x960 with scale_image 1.5.
     */
    private Bitmap getDefaultImgFace() {
        default_image = true;
        Bitmap empty_image = BitmapFactory.decodeResource(getResources(), R.drawable.face_clothes);
        scale_image = (float) 768 /empty_image.getWidth();
        return Bitmap.createScaledBitmap(empty_image,
                Math.round(empty_image.getWidth() * scale_image),
                Math.round(empty_image.getHeight() * scale_image), false);
    }
    private void deleteBitmapFile(String path) {
        File file = new File(path);
        if (file.exists())
            file.delete();
    }

    /**
     * createNewFile returns false instead of failing when the file already exists, so an existing
     * file at this path is reused. Its path is kept in mFaceShotPath.
     */
    private File createImageFile() throws IOException {
        File image = new File(Constants.FACESHOT_JPEG);
        image.createNewFile();
        mFaceShotPath = image.getAbsolutePath();

        return image;
    }

    private void dialogPermission(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getResources().getString(R.string.DLGPERMISSION_title);
        String message = getResources().getString(R.string.DLGPERMISSION_message);
        builder.setTitle(title);
        builder.setMessage(message);
        final MainActivity activity = this;
        builder.setPositiveButton(getResources().getString(R.string.DLGPERMISSION_buttonOK),
                (dialog, which) -> activity._lambda$dialogPermission$26(dialog, which));
        builder.setNegativeButton(getResources().getString(R.string.DLGPERMISSION_buttonCANCEL),
                (dialog, which) -> activity._lambda$dialogPermission$27(dialog, which));
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.getWindow().setBackgroundDrawableResource(R.color.colorPanel);
        alert.show();
    }

    /**
     * Flipped, transposed and undefined orientations all map to 0.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }
    /**
     * Accepts only files whose extension, as GetFileExt returns it, is exactly lowercase "png".
     */
    private static boolean _lambda$GetFileClothes$47(File f) {
        if (f.isDirectory()) return false;
        String fileExt=Constants.GetFileExt(f);
        return fileExt.equals("png");
    }
    private static boolean _lambda$GetFileClothes$46(File f) {
        return f.isDirectory();
    }
    private static void _lambda$ImportImageAlbum$30(DialogInterface dialog, int id){
        dialog.dismiss();
    }
    /**
     * Updates the shown size estimate whenever the quality value changes.
     */
    private void _lambda$PrintPageExportDialogShow$36(final Bitmap shot, final int progressValue){
        this.dialogPrintPageExport.setFileSize(Constants.GetSizeShotMemory(shot, progressValue));
    };
    private void _lambda$PrintPageExportDialogShow$33(){
        ACTIVE_DIALOGEXPORTPAGE = false;
    };
    private void _lambda$PrintPageExportDialogShow$34() {
        ACTIVE_DIALOGEXPORTPAGE = false;
    }
    /**
     * For action_item 2 (send), the old print page and any file with the same name are deleted
     * first, so the temp copy is always fresh. Other actions write to DCIM. The params are
     * filename, JPEG quality and a mode tag, in that order.
     */
    private void _lambda$PrintPageExportDialogShow$35(Bitmap shot, String filename, int progress){
        ACTIVE_DIALOGEXPORTPAGE = false;
        PrintPageGalerySaver temp = null;
        String[] params;

        if(action_item == 2){

            Constants.DeleteFile(Constants.GetFilenamePrintPage(context));
            filename = Constants.getDirectoryTemp(GetMainActivity())+ "" + filename + ".jpeg";
            Constants.DeleteFile(filename);
            temp = new PrintPageGalerySaver(GetMainActivity(), shot);
            params = new String[]{filename, String.valueOf(progress), "send"};
        }else{
            filename = Constants.GetExternalSDirectory() + "/" + Environment.DIRECTORY_DCIM + "/" + filename + ".jpeg";
            temp = new PrintPageGalerySaver(GetMainActivity(), shot);
            params = new String[]{filename, String.valueOf(progress), "export"};
        }

        // The callback interface is attached before execute so the task's results have a receiver.
        setPrintPageGaleryInterface(temp);
        temp.execute(params);
    };
    /**
     * Measures the export size by compressing to JPEG in memory at the given quality. Bytes are
     * rounded to KiB, e.g. 1536 bytes gives 2. Returns 0 when there is no export image.
     */
    private int getSizeFileExportShot(int progress){
        int Size = 0;

        if(imageDialogExport == null)
            return Size;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        this.imageDialogExport.compress(Bitmap.CompressFormat.JPEG, progress, stream);
        byte[] byteArray = stream.toByteArray();

        Size = Math.round((float) byteArray.length / 1024f);

        return Size;
    }
    /**
     * -5 is returned for a key never stored, which keeps it apart from the 0 and 1 written for
     * pref3.
     */
    private int getAppAction(String key){
        return getSharedPreferences("settings", MODE_PRIVATE).getInt(key, -5);
    }

}
