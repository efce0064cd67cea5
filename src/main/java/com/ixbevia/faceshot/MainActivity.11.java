package com.ixbevia.faceshot;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import androidx.drawerlayout.widget.DrawerLayout;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.CorrectRecord;
import com.ixbevia.faceshot.ModifyData.GallerySaver;
import com.ixbevia.faceshot.ModifyData.ModifyMode;
import com.ixbevia.faceshot.ModifyData.RecordDES;
import com.ixbevia.faceshot.fragments.FragmentCorrection;
import com.ixbevia.faceshot.fragments.FragmentEditor;
import com.ixbevia.faceshot.fragments.FragmentPrint;
import com.ixbevia.faceshot.fragments.SaveFragment;
import com.ixbevia.faceshot.fragments.SharedViewModel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Stack;

public class MainActivity extends androidx.appcompat.app.e_2
        implements NavigationView.c_2 {

    public int bottomsheet_state;

    private CorrectRecord correct_param;
    int action_item = 0;

    boolean action_sendshot;


    DrawerLayout drawer;

    private boolean performRestore = false;

    RecordDES record_DES;
    private SharedViewModel model;

    private String mFaceShotPath;   // PERCORSO DEL FILE SUL DISCO DEL TELEFONO

    // DEFINIZIONE MENU DI PROCESS
    private MenuItem itemPanelRotate;
    private MenuItem itemPanelTransform;
    private MenuItem itemPanelModify;
    private MenuItem itemCleanerBG;
    private MenuItem itemTuner;

    private MenuItem itemSave_Result;
    private MenuItem itemSend_Result;
    private MenuItem itemExport_Result;
    private MenuItem itemResult_SaveCorrection;

    private MenuItem itemParam_Print;
    private MenuItem itemExport_Print;
    private MenuItem itemSend_Print;
    private MenuItem itemPrint_Print;
    private MenuItem itemClear_Print;

    boolean closeCleanerMode = false;

    boolean CLICKITEMMENU_ANIMATION = false;
    boolean ASSISTENT_ANIMATED = false;
    boolean ACTIVE_DIALOGEXPORTPAGE = false;

    boolean ImageFromLibrary = false;

    int active_dialog = 0;



    private ModifyMode active_mode; // PANNELLO ATTIVO

    private int active_page;        // PAGINA ATTIVA
    private boolean default_image;

    private FragmentCorrection fragment_correct = null;
    private FragmentPrint fragment_print = null;
    private FragmentEditor fragment_editor = null;

    PrintPageSaver printPageSaver;

    long DATE_IMAGEFACE;
    long DATE_SHOT;
    long ID_SHOT;

    private boolean action_stop;
    public boolean importProcessImage;
    boolean libraryFromPagePrint;
    boolean recreatedActivity;

    SaveFragment saveFragment;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // PAGINA DI PRINT
        if (active_page == 2 && fragment_print != null)
        {
            int selpanel = fragment_print.getActivePanel();

            if (itemParam_Print != null)
                itemParam_Print.setChecked(
                        selpanel == 1 );

            // Export, send and clear are available only when the print page has shots. Printing
            // also needs r0.a_2.h() to be true.
            if (!fragment_print.EmptyPrintPage())
            {
                itemExport_Print.setEnabled(true);
                itemSend_Print.setEnabled(true);
                itemClear_Print.setVisible(true);

                itemPrint_Print.setEnabled(
                        r0.a_2.h());
            }
            else
            {
                itemExport_Print.setEnabled(false);
                itemSend_Print.setEnabled(false);
                itemPrint_Print.setEnabled(false);
                itemClear_Print.setVisible(false);
            }
        }

        // PAGINA DI PROCESS
        if (active_page == 0)
        {
            if (active_mode==ModifyMode.TUNER_MODE && itemTuner!=null)
            {
                checkedItemMenu(itemTuner,true);
            }
            else
                if (active_mode==ModifyMode.CLEANER_MODE && itemCleanerBG!=null)
                {
                    checkedItemMenu(itemCleanerBG,true);
                }
                else
                    if (active_mode==ModifyMode.ROTATE_MODE && itemPanelRotate!=null)
                    {
                        checkedItemMenu(itemPanelRotate,true);
                    }
                    else
                        if (active_mode==ModifyMode.TRANSFORM_MODE && itemPanelTransform!=null)
                        {
                            checkedItemMenu(itemPanelTransform,true);
                        }
                        else
                            if (active_mode==ModifyMode.MODIFY_MODE && itemPanelModify!=null)
                            {
                                checkedItemMenu(itemPanelModify,true);
                            }
        }

        // GESTIONE ITEM RESULT
        if (active_page == 1)
        {
            File files = new File(getCorrectionFileName());
            boolean file_exist = files.exists();

            itemResult_SaveCorrection.setEnabled(file_exist);

            // Sul default image non si puo'
            // eseguire il salvataggio
            if (default_image)
            {
                itemSave_Result.setEnabled(false);
                itemExport_Result.setEnabled(false);
                itemSend_Result.setEnabled(false);

                return true;
            }

            // Verifico se l'immagine in uscita e'
            // stata modificata.
            if (itemSave_Result != null)
            {
                // Se immagine di default.
                if (default_image)
                    itemSave_Result.setEnabled(false);
                else
                {
                    itemExport_Result.setEnabled(true);
                    itemSend_Result.setEnabled(true);

                    // Controllo se l'immagine già esiste
                    // nel database.
                    if (newRecordLibrary(ID_SHOT, DATE_IMAGEFACE)
                            == 1)
                    {
                        correct_param.changed = true;
                        itemSave_Result.setEnabled(true);
                    }
                    else
                    {
                        // In modalita' result devo verificare se effettivamente
                        // l'immagine è stata modificata.
                        boolean changed = changedResultShot();
                        itemSave_Result.setEnabled(changed);
                    }
                }
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        // The progress modal is hidden on every pause, so it never stays over another activity.
        ShowProgressModal(false);

        // GESTIONE ANIMAZIONE
        if (ASSISTENT_ANIMATED)
            StopAnimationProcess();

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The flag is reset on every selection. It is set again only when the page changes while
        // the cleaner or tuner is active.
        closeCleanerMode = false;
        // While the assistant animation runs, menu clicks are swallowed unless
        // CLICKITEMMENU_ANIMATION allows them.
        if (ASSISTENT_ANIMATED && !CLICKITEMMENU_ANIMATION)
            return true;
        
        boolean check_bottomsheet = false;

        int new_page = -1;

        switch (item.getItemId())
        {
            case R.id.action_process:
                new_page = 0;
                break;

            case R.id.action_result:
                new_page = 1;
                break;

            case R.id.action_print:
                new_page = 2;
                break;


            case R.id.action_result_loadparam:
                {
                    final String fullname = getCorrectionFileName();
                    File files = new File(fullname);
                    if (files.exists())
                    {
                        try
                        {
                            FileInputStream is = new FileInputStream(files);
                            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                            String currentLine = reader.readLine();

                            is.close();

                            if (currentLine != null)
                            {
                                String[] values = currentLine.split(",");

                                CorrectRecord record = new CorrectRecord();

                                // Fields are read by position, in the same order
                                // action_result_saveparam writes them: sharp, bright, contrast,
                                // saturation, color_r, color_b, color_g. For example, the line
                                // "10,0,5,0,255,0,128" gives sharp 10, contrast 5, color_r 255,
                                // color_b 0 and color_g 128. Only the first line of the file is
                                // read.
                                record.sharp = Integer.parseInt(values[0]);
                                record.bright = Integer.parseInt(values[1]);
                                record.contrast = Integer.parseInt(values[2]);
                                record.saturation = Integer.parseInt(values[3]);

                                record.color_r = Integer.parseInt(values[4]);
                                record.color_b = Integer.parseInt(values[5]);
                                record.color_g = Integer.parseInt(values[6]);

                                if (fragment_correct !=null)
                                    fragment_correct.setCorrectParam(record);
                            }
                        }
                        catch (IOException e)
                        {
                            // Errore di lettura del file parametri: ignorato
                        }
                    }
                }
                break;

            case R.id.action_result_saveparam:
                if (fragment_correct !=null)
                {
                    CorrectRecord record = fragment_correct.getCorrectParam();

                    StringBuilder builder = new StringBuilder();

                    // The field order here must match the order action_result_loadparam reads.
                    // Note that blue comes before green. The file is overwritten, not appended, so
                    // it always holds a single line.
                    builder.append(record.sharp).append(",");
                    builder.append(record.bright).append(",");
                    builder.append(record.contrast).append(",");
                    builder.append(record.saturation).append(",");

                    builder.append(record.color_r).append(",");
                    builder.append(record.color_b).append(",");
                    builder.append(record.color_g);

                    final String fullname = getCorrectionFileName();
                    try
                    {
                        FileWriter writer = new FileWriter(fullname,false);
                        writer.write(builder.toString());

                        writer.flush();
                        writer.close();
                    }
                    catch (IOException e)
                    {
                        // Errore di scrittura dei parametri di correzione: ignorato
                    }
                }
                break;

            // ACTION PANEL RESULT
            case R.id.action_result_save:
                {
                    // Non e' consentito salvare
                    // l'immagine di default.
                    if (!default_image)
                        checkImageFromLibrary();
                }
                break;

            case R.id.action_result_send:
            {
                if (!default_image)
                {
                    action_sendshot = true;
                    SendImageResult();
                }
            }
            break;

            case R.id.action_result_export:
                if (!default_image)
                {
                    action_sendshot = false;
                    exportImageResult(false);
                }
                break;

            // PANEL ACTION PRINT
            case R.id.action_clear_print:
                {
                    if (fragment_print==null)
                        break;

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    String title = getResources().getString(R.string.DLG_CLEARPRINT_title);
                    String message = getResources().getString(R.string.DLG_CLEARPRINT_message);

                    builder.setTitle(title);
                    builder.setMessage(message);

                    builder.setPositiveButton(getResources().getString(R.string.DLG_CLEARPRINT_buttonOK),
                            (dialog, which) -> _lambda$onOptionsItemSelected$13(dialog, which));

                    builder.setNegativeButton(getResources().getString(R.string.DLG_CLEARPRINT_buttonCANCEL),
                            (dialog, which) -> _lambda$onOptionsItemSelected$14(dialog, which));

                    builder.setCancelable(true);
                    AlertDialog alert = builder.create();
                    alert.getWindow().setBackgroundDrawableResource(R.color.colorPanel);
                    alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

                    alert.show();
                }
                break;


            case R.id.action_param_print:
                {
                    ShowPanelParamPrintPage();
                }
                break;


            case R.id.action_send_print:
                {
                    if (fragment_print ==null)
                        break;

                    ACTIVE_DIALOGEXPORTPAGE = true;
                    // action_item records the page action: 1 export, 2 send, 3 print. It is saved
                    // under "action_dialogsendpage" in onSaveInstanceState.
                    action_item = 2;

                    printPageSaver=new PrintPageSaver(this,
                            fragment_print.getShotsPrintPage());
                    setPrintPageInterface(printPageSaver);
                    printPageSaver.execute();
                }
                break;

            case R.id.action_export_print:
                {
                    if (fragment_print ==null)
                        break;

                    action_item = 1;

                    ACTIVE_DIALOGEXPORTPAGE = true;

                    PrintPageSaver saver=new PrintPageSaver(this,
                            fragment_print.getShotsPrintPage());
                    setPrintPageInterface(saver);
                    saver.execute();
                }
                break;

            case R.id.action_print_print:
                {
                    if (fragment_print ==null)
                        break;

                    action_item = 3;

                    printPageSaver=new PrintPageSaver(this,
                            fragment_print.getShotsPrintPage());
                    setPrintPageInterface(printPageSaver);
                    printPageSaver.execute();
                }
                break;

            // PANEL ACTION PROCESS
            case R.id.action_modify:
                changeStateItem(ModifyMode.MODIFY_MODE);
                break;

            case R.id.item_cleaner:
                changeStateItem(ModifyMode.CLEANER_MODE);
                break;

            case R.id.item_tuner:
                changeStateItem(ModifyMode.TUNER_MODE);
                break;

            case R.id.action_transform:
                changeStateItem(ModifyMode.TRANSFORM_MODE);
                // The sheet opens only if the item ends up checked after changeStateItem.
                // Otherwise the check below may restore it.
                if (itemPanelTransform.isChecked())
                    OpenBottomSheet(false);
                check_bottomsheet = true;
                break;

            case R.id.action_rotate:
                changeStateItem(ModifyMode.ROTATE_MODE);
                if (itemPanelRotate.isChecked())
                    OpenBottomSheet(false);
                check_bottomsheet = true;
                break;


        }


        // Choosing the current page again does nothing. Leaving cleaner or tuner mode sets
        // closeCleanerMode before checkDataChanging runs. This branch returns early, so the
        // bottom-sheet check below is skipped.
        if (new_page!=-1 && new_page!=active_page) {

            ModifyMode mode =
                    active_mode;

            if (mode==ModifyMode.CLEANER_MODE || mode==ModifyMode.TUNER_MODE)
                closeCleanerMode=true;

            checkDataChanging(new_page);

            return super.onOptionsItemSelected(item);
        }

        // CONTROLLO SU ITEMMENU CHECKED:
        // SE NE' TRANSFORM NE' ROTATE SONO ATTIVI
        // RIPRISTINO LA BOTTOMSHEET
        if (check_bottomsheet)
            if (!itemPanelTransform.isChecked() &&
                    !itemPanelRotate.isChecked())
                {
                    RestoreBottomSheetState();
                }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty grantResults array counts as a denial, just like an explicit refusal.
        if (requestCode == 140 &&
                (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED))
            dialogPermission();

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume()
    {
        fragment_editor.setOrientation(Constants.portraitOrientation(this));

        // A restore runs only after onStop has set performRestore, and only when no image import
        // is in progress. Both flags are cleared afterwards, so a later resume without a stop does
        // not restore again.
        if (!importProcessImage && performRestore)
            restoreDataEditor();

        super.onResume();

        performRestore = false;
        importProcessImage = false;

        // Ripristino dei dati del CLEANER
        if (active_mode==ModifyMode.CLEANER_MODE)
        {
            // After a stop, the cleaner history saved in onStop is pushed back to the editor. An
            // empty stack is skipped, so the editor keeps whatever it already has.
            fragment_editor.SetOnClearHistory(() -> _lambda$onResume$19());

            if (saveFragment != null) {
                Stack<Pair<Pair<Path, Paint>, Bitmap>> stock = saveFragment.GetEraserData();
                if (stock != null && stock.size() > 0) {
                    fragment_editor.SetHistoryEraser(stock);
                }
            }

            fragment_editor.SetImageCleaner();
        }

        // Ripristino dei dati del TUNER
        if (active_mode==ModifyMode.TUNER_MODE)
        {
            fragment_editor.SetOnClearHistoryTuner(() -> _lambda$onResume$20());

            if (saveFragment != null) {
                Stack<Pair<Path, Paint>> stock = saveFragment.GetStackTuner();
                fragment_editor.SetHistoryTuner(stock, saveFragment.GetImageFaceTuner());
            }

            fragment_editor.SetImageTuner();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Il task di salvataggio in corso viene passato al ViewModel
        if (printPageSaver != null && printPageSaver.getStatus() == AsyncTask.Status.RUNNING)
        {
            printPageSaver.unlink();
            model.setTask(printPageSaver);
        }

        // The panel code is built as: ROTATE 1, TRANSFORM 2, MODIFY 3, CLEANER 4, TUNER 5, and any
        // other mode 0. The later checks override the ternary, so each mode gets exactly one code.
        int active_panel = active_mode == ModifyMode.ROTATE_MODE ? 1 : 0;
        if (active_mode == ModifyMode.TRANSFORM_MODE)
            active_panel = 2;
        if (active_mode == ModifyMode.MODIFY_MODE)
            active_panel = 3;
        if (active_mode == ModifyMode.CLEANER_MODE)
            active_panel = 4;
        if (active_mode == ModifyMode.TUNER_MODE)
            active_panel = 5;

        int sheet_state = bottomsheet_state;
        try
        {
            BottomSheetBehavior bottomsheet =
                    BottomSheetBehavior.c0(findViewById(R.id.fragmentParamShot));
            if (bottomsheet != null)
                sheet_state = bottomsheet.e0();
        }
        catch (Exception e)
        {
            // Si mantiene lo stato memorizzato
        }

        bundle.putInt("bottomsheet_state", sheet_state);
        bundle.putBoolean("library_printpage", libraryFromPagePrint);
        bundle.putBoolean("active_dialogexportpage", ACTIVE_DIALOGEXPORTPAGE);
        bundle.putInt("action_dialogsendpage", action_item);
        bundle.putBoolean("image_from_lib", ImageFromLibrary);
        bundle.putInt("active_dialog", active_dialog);
        bundle.putString("file_camera", mFaceShotPath);
        bundle.putInt("active_panel", active_panel);
        bundle.putInt("active_page", active_page);
        bundle.putBoolean("default_image", default_image);
        bundle.putLong("id_shot", ID_SHOT);

        // type_dialog is 1 for send and 0 for export.
        if (action_sendshot)
            record_DES.type_dialog = 1;
        else
            record_DES.type_dialog = 0;

        bundle.putParcelable("data_DES", record_DES);
        bundle.putLong("date_shot", DATE_SHOT);
        bundle.putLong("date_imageface", DATE_IMAGEFACE);

        if (fragment_editor != null)
        {
            bundle.putParcelable("marker_structure", fragment_editor.getMarkers());
            bundle.putParcelable("param_shot", fragment_editor.getParams());
            bundle.putParcelable("rotate_structure", fragment_editor.getRotateParams());
            bundle.putParcelable("data_modify", fragment_editor.getDataModify());
        }

        if (fragment_correct != null)
        {
            // The changed flag is recomputed on every save, so the restored value matches the
            // current image.
            correct_param.changed = changedResultShot();
            bundle.putParcelable("correct_data", correct_param);
        }
    }

    public void openLibrary()
    {
        boolean can_proceed = true;

        // In FORMAT_MODE the drawer is left as it is and no confirmation is asked; the library
        // opens directly.
        if (active_mode!=ModifyMode.FORMAT_MODE) {
            drawer.d(Gravity.LEFT);
            can_proceed = ConfirmFromNavigation(R.id.nav_directory);
        }

        if (can_proceed)
        {
            Intent intent = new Intent(MainActivity.this, ActivityLibrary.class)
                    .addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            overridePendingTransition(R.anim.fade_out, 0);
            // The print page data is cleared before the library activity starts.
            ClearDataPagePrint();

            startActivityForResult(intent,
                    130);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        requestPermission();

        // The export dialog is shown again if it was active when the state was saved.
        if (ACTIVE_DIALOGEXPORTPAGE)
            PrintPageExportDialogShow();

        // After a recreation, the dialog code restored from "active_dialog" reopens its flow: 1
        // reopens the save check and 2 reopens the replace flow. Any other value does nothing.
        if (recreatedActivity) {
            switch (active_dialog)
            {
                case 1:
                    checkImageFromLibrary();
                    break;

                case 2:
                    replaceLibraryImageFace();
                    break;
            }
        }
    }


    @Override
    protected void onStop() {

        performRestore = true;

        if (active_mode==ModifyMode.CLEANER_MODE)
        {
            if (saveFragment != null && fragment_editor != null) {
                // The eraser history is copied into saveFragment before CleanerClearData runs.
                // Clearing first would leave nothing to restore in onResume. An empty or null
                // history is not copied, so a history stored earlier is kept.
                Stack<Pair<Pair<Path, Paint>, Bitmap>> stock = fragment_editor.GetHistoryEraser();
                if (stock != null && stock.size() > 0) {
                    saveFragment.SetEraserData(stock);
                }
            }

            fragment_editor.CleanerClearData();
        }

        // Gestione del TUNER
        if (active_mode==ModifyMode.TUNER_MODE)
        {
            // The same rule applies to the tuner: its stack and image are stored before
            // TunerClearData. The image is stored even when the stack is empty.
            if (saveFragment != null && fragment_editor != null) {
                Stack<Pair<Path, Paint>> stock = fragment_editor.GetHistoryTuner();
                if (stock != null && stock.size() > 0) {
                    saveFragment.SetStackTuner(stock);
                }

                Bitmap tuned_image = fragment_editor.GetImageFaceTuner();
                saveFragment.SetImageFaceTuner(tuned_image);
            }

            fragment_editor.TunerClearData();
        }

        // Si gestisce il salvataggio dell'immagine.
        Bitmap faceshot =
                fragment_editor.getImageFace();
        saveImageFace(faceshot);

        ClearImageData();

        recreatedActivity = false;

        super.onStop();

        action_stop = true;
    }


    // Salvo l'immagine della face in un file temporaneo.
    public boolean saveImageFace(Bitmap b)
    {
        // A null bitmap writes nothing and returns false. Any exception also returns false, and
        // the previous temp_shot.png may already be deleted by then.
        if (b == null)
            return false;

        try
        {
            File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File file = new File(dir,"temp_shot.png");

            if (file.exists())
                file.delete();

            FileOutputStream output = new FileOutputStream(file);

            // PNG is lossless, so the quality value 0 is ignored.
            b.compress(Bitmap.CompressFormat.PNG,0,output);

            output.close();

            return true;
        }
        catch (Exception e)
        {
            // Errore nel salvataggio dell'immagine face
        }

        return false;
    }

    public void refreshGallery(String filepath)
    {
        GallerySaver.Refresh(this, filepath);
    }

    public void saveAppAction(String parameter_key, int parameter_value)
    {
        SharedPreferences.Editor editor = getSharedPreferences("settings", 0).edit();
        editor.putInt(parameter_key, parameter_value);
        // commit writes the preference synchronously on the calling thread.
        editor.commit();
    }


}
