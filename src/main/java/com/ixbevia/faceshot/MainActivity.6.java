package com.ixbevia.faceshot;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ixbevia.faceshot.Assistent.LayoutAssistent;
import com.ixbevia.faceshot.DataBases.DBShots;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.CorrectRecord;
import com.ixbevia.faceshot.ModifyData.GallerySaver;
import com.ixbevia.faceshot.ModifyData.ModifyMode;
import com.ixbevia.faceshot.ModifyData.RecordDES;
import com.ixbevia.faceshot.fragments.FragmentCorrection;
import com.ixbevia.faceshot.fragments.FragmentEditor;
import com.ixbevia.faceshot.fragments.FragmentExportShot;
import com.ixbevia.faceshot.fragments.FragmentParamShot;
import com.ixbevia.faceshot.fragments.FragmentPrint;
import com.ixbevia.faceshot.fragments.FragmentResult;
import com.ixbevia.faceshot.fragments.SaveFragment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public class MainActivity extends androidx.appcompat.app.e_2
        implements NavigationView.c_2 {

    DrawerLayout drawer;
    String DIRECTORY_SHOTS;
    long ID_SHOT, DATE_SHOT, DATE_IMAGEFACE;
    RecordDES record_DES;
    LayoutAssistent assistent;
    int dialogExport_quality;
    SaveFragment saveFragment;
    Bitmap imageDialogExport;
    public int bottomsheet_state;
    private MenuItem itemPanelRotate, itemPanelModify, itemTuner, itemCleanerBG, itemPanelTransform;
    private int active_page, action_save_file, prevBrightness;
    private ModifyMode active_mode;
    private Context context;
    private Uri photoURI;
    private boolean action_stop;
    private FrameLayout adViewLayout = null;
    boolean initHolder = false,
            action_sendshot, libraryFromPagePrint;
    int indexAnimationNode = -1;
    private boolean ASSISTENT_PAUSED = false;
    boolean CLICKITEMMENU_ANIMATION = false;
    int action_item = 0;
    boolean ACTIVE_DIALOGEXPORTPAGE = false,
            ADDPRINT_AFTERSAVE = false;
    public boolean savedImageGallery;

    boolean ImageFromLibrary = false;
    Dialog dialogSIFL = null;
    int active_dialog = 0;
    private FragmentResult fragment_result = null;
    private FragmentCorrection fragment_correct = null;
    private FragmentPrint fragment_print = null;
    private FragmentEditor fragment_editor = null;
    private FragmentParamShot fragment_param = null;
    private CorrectRecord correct_param;
    CorrectRecord correctAfterSave = new CorrectRecord();
    PrintPageSaver printPageSaver;
    private int saved_file_count = 0, file_count = 0;

    ////////////////////
    ///Методы
    ////////////////////

    private static void onExportDone() {
    }

    private void onExportGallery(String path, int idt) {
        ExportShotToGallery(path);
    }

    private void onAdCloseClick(FrameLayout adV, View x) {
        ViewGroup parent = (ViewGroup) adV.getParent();
        parent.removeView(adV);
        removeAdvLayer();
    }

    private static void onProgressDialogOk(DialogInterface d, int w) {
        d.dismiss();
    }

    private void onLibraryMenuClick() {
        libraryFromPagePrint = true;
        openLibrary();
    }

    private void onPrintParamClick() {
        ShowPanelParamPrintPage();
    }

    private void onResetClick() {
        fragment_correct.reset();
    }

    private void onResultParamChanged(int p, int v) {
        fragment_result.changeParamImage(p, v);
        // Reads the correction values after the result fragment has applied the change.
        correct_param.setData(fragment_correct.getCorrectParam());
    }

    private void onChangedFlag() {
        correct_param.changed = true;
    }

    private void onEditorParamChanged(ParamShotStructure params) {
        // Only a real change of parameters marks the shot as changed, so resending the same values
        // does not trigger a save.
        if (!ParamShotStructure.equals(fragment_editor.getParams(), params)) {
            fragment_editor.setDataShot(params);
            correct_param.changed = true;
        }
    }

    private void onBottomSheetToggle() {
        BottomSheetBehavior b = BottomSheetBehavior.c0(
                (View) findViewById(R.id.fragmentParamShot));

        //Состояния панели: 3 - развёрнута, 4 - свёрнута
        if (b != null) {
            // States: 3 expanded, 4 collapsed; bottomsheet_state keeps the value last requested.
            if (b.e0() == 3) {
                b.v0(4);
                bottomsheet_state = 4;
            }
            if (b.e0() == 4) {
                b.v0(3);
                bottomsheet_state = 3;
            }
        }
    }

    private void onSaveFullClick(View v) {
        saveFullImage();
    }

    private void onDrawerOpenClick(View v) {
        drawer.K(Gravity.LEFT);
    }

    private void onToolbarNavClick(Toolbar toolbar, View x) {
        boolean isClose = true;
        // On page 0 with a tool open, the navigation button hands the checked tool item back to
        // onOptionsItemSelected instead of going to toolbar.O().
        if (active_page == 0) {
            if (active_mode != ModifyMode.FORMAT_MODE) {
                MenuItem item = getCheckedItem();
                if (item != null) {
                    isClose = false;
                    onOptionsItemSelected(item);
                }
            }
        }
        if (isClose) {
            toolbar.O();
        }
    }

    private void onClearPrintConfirm(DialogInterface d, int w) {
        d.dismiss();
        fragment_print.ClearPagePrint();
    }

    private static void onDialogDismiss(DialogInterface d, int w) {
        d.dismiss();
    }

    private void onClearStackClick() {
        saveFragment.ClearStack();
    }

    private void onClearTunerClick() {
        saveFragment.ClearStackTuner();
        saveFragment.RemoveImageTuner();
    }

    private void onGaleryStarted() {
        ShowProgressModal(true);
    }

    private void onGaleryResult(String path) {
        ShowProgressModal(false);

        if (action_item == 2) {
            // "0" is the path given when no file was produced; nothing is sent then, while the
            // progress modal is already hidden above.
            if (path.equals("0")) {
                return;
            }

            if (!Constants.ExistsFile(path)) {
                return;
            }

            String body = getResources().getString(R.string.PAGEPRINT__message_before) +
                    " " + Constants.getCurrentDateTime() + ". " +
                    getResources().getString(R.string.DSS_message_after);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_STREAM, Constants.GetUriFile(GetMainActivity(), path));
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.setType("application/*");
            startActivity(Intent.createChooser(intent, getResources()
                    .getString(R.string.action_sendresult)));
        }
    }

    private void onPrintStarted() {
        ShowProgressModal(true);
    }

    private void onPrintResult(Boolean result) {
        ShowProgressModal(false);

        // A failed print render also clears ACTIVE_DIALOGEXPORTPAGE so the export dialog can be
        // opened again.
        if (!result) {
            ACTIVE_DIALOGEXPORTPAGE = false;
            return;
        }

        // Action 3 prints directly; any other action opens the export dialog.
        if (action_item == 3) {
            PRINT();
        } else {
            PrintPageExportDialogShow();
        }
    }

    private void onDescriptionSaveClick(EditText desc, Dialog dialog, View v) {
        saveShotAfterDialog(Constants.getStringEditView(desc), true);
        dialog.dismiss();
    }

    //Проверка наличия записи в библиотеке
    private int newRecordLibrary(long id, long date) {
        int result = -1;

        DBShots dbShots = new DBShots(this);

        if (dbShots.open()) {
            result = dbShots.existRecord_library(id, date) ? 0 : 1;
        }

        // close runs even when open failed.
        dbShots.close();

        return result;
    }

    private void onOptionsItemSelected_(MenuItem item) {
        // The flag is true only while this call runs, so the handler can tell a menu click from
        // other calls.
        CLICKITEMMENU_ANIMATION = true;
        onOptionsItemSelected(item);
        CLICKITEMMENU_ANIMATION = false;
    }

    //Удаляет видОк рекламного модуля
    private void removeAdvLayer() {
        adViewLayout = null;
    }

    //Если в результате сохранения изображения лица выяснилось
    //Что изображение уже сохранялось ранее
    private void replaceLibraryImageFace() {
        // Builds the same name as the face PNG written by saveShotAfterDialog,
        // "<ID_SHOT>_<DATE_IMAGEFACE>.png", so finding it means this face was saved before.
        String path = DIRECTORY_SHOTS + ID_SHOT + "_" + DATE_IMAGEFACE + ".png";
        //Если найден файл изображения лица
        if (Constants.ExistsFile(path)) {
            // Marks the replace dialog as open; both buttons set it back to 0, and
            // setCancelable(false) below leaves the buttons as the only way to close it, so the
            // flag is always cleared.
            active_dialog = 2;

            //Строим диалоговое событие замены файла изображения в библиотеке
            AlertDialog.Builder B = new AlertDialog.Builder(context);

            B.setTitle(context.getResources().getString(R.string.dlg_replacecatalog_title));
            B.setMessage(context.getResources().getString(R.string.dlg_replacecatalog_message));

            B.setPositiveButton(context.getResources()
                            .getString(R.string.dlg_replacecatalog_button_yes),
                    (dialogInterface, i) -> {
                        //Заменяем файл
                        saveImportedImage(path);
                        active_dialog = 0;
                    });

            B.setNegativeButton(context.getResources()
                            .getString(R.string.dlg_replacecatalog_button_no),
                    (dialogInterface, j) -> {
                        active_dialog = 0;
                    });

            AlertDialog D = B.create();

            // requireNonNull throws NullPointerException if the dialog has no window yet.
            Objects.requireNonNull(D.getWindow()).setBackgroundDrawableResource(R.color.colorPanel);
            D.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            D.setCancelable(false);
            D.show();
        }
    }

    //Запрос разрешений на доступ ко внешней памяти
    private void requestPermission() {

        // Permissions are requested whenever either one is missing, always both together.
        int r_perm = androidx.core.content.a_2
                .a(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int w_perm = androidx.core.content.a_2
                .a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (r_perm != PackageManager.PERMISSION_GRANTED ||
                w_perm != PackageManager.PERMISSION_GRANTED) {

            // 140 is the request code that comes back with the permission result.
            androidx.core.app.a_2.n(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    140);

        }
    }

    //Восстановление данных редактора изображения
    private void restoreDataEditor() {
        // Restores only once per stop: the flag is cleared first, so a repeated call does nothing
        // until action_stop is set again.
        if (!action_stop) return;
        action_stop = false;

        //Установка изображения лица
        fragment_editor.setImageFace(getImageFace());
        //Восстановление сохранённых изображений редактора
        fragment_editor.restoreSaveImages();

        //Если активна страница результата
        if (active_page == 1) {
            //если фрагмент результата создан
            if (fragment_result != null)
                fragment_result.setResultImage(fragment_editor.getImageResult(false));
        }

        //Если активна страница печати
        if (active_page == 2) {
            //если фрагмент печати создан
            if (fragment_print != null)
                //то обновляем изображение страницы
                fragment_print.RestoreBitmapPrintPage();
        }

        //Продолжаем экспорт изображения результата
        if (record_DES.active) exportImageResult(true);
    }

    //Восстановление состояния AsyncTask класса PrintPageSaver
    private void restorePrintPageSaver() {
        if (printPageSaver != null) {
            // Only a task still running is relinked to this activity instance; a finished one is
            // left alone.
            if (printPageSaver.getStatus() == AsyncTask.Status.RUNNING) {
                printPageSaver.link(this);
                setPrintPageInterface(printPageSaver);
            }
        }
    }

    //Съёмка фотографии камерой с записью в файл
    private void saveFullImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (intent.resolveActivity(getPackageManager()) != null) {
            File file = null;

            try {
                file = createImageFile();
            } catch (IOException ignore) {
            }

            if (file != null) {
                // The authority string must match the FileProvider declared for the app, or the
                // URI cannot be built.
                photoURI = FileProvider.e(this,
                        "com.ixbevia.faceshot.provider", file);
                // With EXTRA_OUTPUT the camera writes the photo to this URI instead of returning
                // it, so the URI is kept in photoURI.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(intent, 100);
            }
        }
    }

    //Сохранение изображения лица (0) или результата (1) в файл
    private boolean saveResultBitmap(int code, String path) {

        FileOutputStream outputStream;
        Bitmap img = null;
        File file = new File(path);

        //Перезаписываем файл
        deleteBitmapFile(path);

        if (action_save_file == 2)
            refreshGallery(path);

        try {

            outputStream = new FileOutputStream(file);

            if (code == 0) {
                img = fragment_editor.getImageFace();
            }

            if (code == 1) {
                img = fragment_result.getCorrectResult(
                        fragment_editor.getImageResult(true));
            }

            if (img != null) {
                // PNG is lossless, so the quality value 0 has no effect on it.
                if (code == 0)
                    img.compress(Bitmap.CompressFormat.PNG, 0, outputStream);

                if (code == 1) {
                    //Режим экспорта результата
                    if (action_save_file == 2) {
                        // In export mode GallerySaver writes by path with the quality chosen in
                        // the export dialog, not through outputStream.
                        if (action_sendshot)
                            savedImageGallery = GallerySaver.saveBitmapToJpg(img, path, dialogExport_quality);
                        else {
                            savedImageGallery = GallerySaver.saveBitmapToGalery(
                                    context, img, path, dialogExport_quality);
                        }
                    } else {
                        // Library results are written as JPEG at full quality and then encrypted
                        // in place, so the encryption must come after compress.
                        savedImageGallery = img.compress(Bitmap.CompressFormat.JPEG,
                                100, outputStream);
                        Constants.encryptFile(path);
                    }
                }
            }

            outputStream.close();

        } catch (IOException e) {
            // On IOException the dialog is not hidden here; SaveData.onPostExecute still hides it.
            return false;
        }

        hideProgressDialog();

        return true;
    }

    //Сохранение результата
    private boolean saveShot() {
        //Получаем признак наличия записи библиотеки о данном снимке
        int result = newRecordLibrary(ID_SHOT, DATE_IMAGEFACE);

        //нет подключения к БД
        if (result == -1)
            return false;

        // newRecordLibrary gives -1 when the database did not open, 0 when a record for this id
        // and date exists and 1 when none does, so only a new record asks for a description.
        boolean descriptionShot = result != 0;

        //Массив данных о снимке не изменился
        if (!changedResultShot())
            return true;

        // The snapshot in correctAfterSave is taken before saving starts, and the changed flag is
        // cleared so the same data is not saved twice.
        correct_param.setData(fragment_correct.getCorrectParam());
        correctAfterSave.setData(correct_param);
        correct_param.changed = false;

        // A new record goes through the description dialog, which ends in
        // saveShotAfterDialog(description, true); an existing record keeps its ID_SHOT and is
        // saved without a new library row.
        if (descriptionShot)
            showDescriptionImage(null);
        else
            saveShotAfterDialog(null, false);

        return true;
    }

    private void saveShotAfterDialog(String description, boolean isRecord) {
        correct_param.changed = false;
        // Both counters restart here; file_count grows by one for each SaveData task queued below,
        // and incFileCount runs once per finished task.
        saved_file_count = 0;
        file_count = 0;

        //Установка признака дейстия - запись результата
        action_save_file = 1;
        //Отображение окна ожидания записи файла
        showProgressDialog();

        String path_result;
        int id_format = fragment_param.getIdFormat();
        String name_format = fragment_param.getNameFormat();
        int countFileResult = fragment_param.getCountShotFormat();
        int format = fragment_param.getPaperFormat();
        int addPrint = (ADDPRINT_AFTERSAVE) ? 1 : 0;

        //Открываем базу данных
        DBShots dbShots = new DBShots(this);
        dbShots.open();

        //если идёт запись файла изображения
        if (isRecord) {
            //Формируем запись в БД для файла изображения
            ID_SHOT = dbShots.addRecord_library(DATE_IMAGEFACE, description, addPrint);
        }

        //Путь к файлу результата
        path_result = DIRECTORY_SHOTS + ID_SHOT + "_" + id_format + "_" + DATE_SHOT + ".jpeg";
        //Запись информации о снимке
        dbShots.save_shot(ID_SHOT, id_format, name_format, DATE_SHOT, DATE_IMAGEFACE,
                countFileResult, format, addPrint);
        //Закрытие базы данных
        dbShots.close();

        //если идёт запись файла изображения
        if (isRecord) {
            //Путь для файлу изображения формата PNG
            String path_picture = DIRECTORY_SHOTS + ID_SHOT + "_" + DATE_IMAGEFACE + ".png";
            //Параметры для записи файла изображения в очередь AsyncTask
            String[] args = new String[]{path_picture, "0"};
            //Добавление в очередь
            new MainActivity.SaveData().execute(args);
            //Увеличиваем количество записываемых файлов
            file_count++;
        }

        //Параметры для записи файла результата в очередь AsyncTask
        String[] args = new String[]{path_result, "1"};
        //Добавление в очередь
        new MainActivity.SaveData().execute(args);
        //Увеличиваем количество записываемых файлов
        file_count++;
    }

    //Отправка изображения результата
    private void send_image_result(String path) {
        File f = new File(path);
        String N = f.getName();
        // The name must contain ".jpeg", otherwise lastIndexOf gives -1 and substring throws;
        // "12_3_1700000000000.jpeg" becomes "12_3_1700000000000".
        String name = N.substring(0, N.lastIndexOf(".jpeg"));

        String body = getResources().getString(R.string.DSS_message_before) +
                " " + name + ". " + getResources().getString(R.string.DSS_message_after);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_STREAM, Constants.GetUriFile(this, path));
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.setType("image/jpeg");
        startActivity(Intent.createChooser(intent, getResources()
                .getString(R.string.action_sendresult)));
    }

    //установка фалага состояния для пункта меню
    private void setCheckedItem(ModifyMode target, boolean active) {
        // FORMAT_MODE and any unlisted mode fall back to the rotate item.
        MenuItem item = itemPanelRotate;

        if (target == ModifyMode.TUNER_MODE)
            item = itemTuner;
        else if (target == ModifyMode.CLEANER_MODE)
            item = itemCleanerBG;
        else if (target == ModifyMode.ROTATE_MODE)
            item = itemPanelRotate;
        else if (target == ModifyMode.MODIFY_MODE)
            item = itemPanelModify;
        else if (target == ModifyMode.TRANSFORM_MODE)
            item = itemPanelTransform;

        checkedItemMenu(item, active);
    }

    private class SaveData extends AsyncTask<String, Void, Boolean> {
        int type = 0;

        @Override
        protected Boolean doInBackground(String... params) {
            String path = params[0];
            // params are {path, type}, type "0" for the face image and "1" for the result, as
            // queued by saveShotAfterDialog.
            type = Integer.parseInt(params[1]);
            return saveResultBitmap(type, path);   // type: 0 - изображение лица, 1 - результат
        }

        @Override
        protected void onPostExecute(Boolean result) {
            incFileCount();
            hideProgressDialog();
        }
    }

    //Обработчик нажатия кнопки помощника
    private void onHelperAction(int action_type) {
        //Если нажатие ответа для пользователя
        if (action_type == 0) {
            //Возобновляем анимацию узла
            ASSISTENT_PAUSED = false;
            assistent.Resume();

            //если нажатие на завершение подсказок
        } else if (action_type == 2) {
            //конец узла показа подсказок
            StopAnimationProcess();
        }
        //если нажатие далее
        else if (action_type == 1) {
            //если данный узел последний
            if (indexAnimationNode + 1 > assistent.size() - 1) return;

            ASSISTENT_PAUSED = false;

            boolean next = true;

            if (active_page == 0)
                next = true;
            else if (active_page == 1) {
                //Переходим со страницы корректировки
                ((TrackBar) fragment_correct.GetTrackBarBrightness())
                        .progress(prevBrightness);
            } else if (active_page == 2) {
                // On the print page node 1 is held until initHolder is set; animation resumes on
                // the same node.
                if (indexAnimationNode == 1) {
                    if (!initHolder) {
                        //Остаёмся на текущем узле
                        next = false;
                        //Продолжаем анимацию
                        ASSISTENT_PAUSED = false;
                        assistent.Resume();
                    }
                }
            }

            if (next) {
                //Останавливаем анимацию текущего узла
                assistent.StopPathAnimation();
                CancelAnimation(false);

                //Переходим к следующему узлу
                assistent.NextNode(indexAnimationNode);
            }
        }
    }

    //Обработка события тача экрана для помощника
    private boolean onHelperTouch(View view, MotionEvent motionEvent) {
        assistent.requestDisallowInterceptTouchEvent(true);
        setPauseAssistent();
        return true;
    }

    //Изменение состояния режимов на странице результатов
    private void onChangeStateItemResult(ModifyMode mode, byte actionResult) {
        //Восстанавливаем панель свойств
        RestoreBottomSheetState();

        //Если манипуляции закончены (1) или отдено (0)
        if (actionResult == 0 || actionResult == 1) {
            boolean changedDataResult = (actionResult != 0);
            //Скрываем панель инструментов
            hideToolsPanel(changedDataResult);
            setCheckedItem(active_mode, false);

            //если была модификация результата
            if (changedDataResult)
                correct_param.changed = true;

            //Если активный инструмент другой
            if (active_mode != mode) {
                //Установка активного инструмента
                active_mode = mode;
                setCheckedItem(mode, true);
                //Открытие панели активного инструмента
                showToolsPanel();
            } else {
                //Иначе устанавливаем режим форматов
                active_mode = ModifyMode.FORMAT_MODE;
            }
        }
    }

    //Принятие решения об изменении набора данных снимка для новой страницы
    private void onCheckDataChangingResult(int new_page, byte actionResult) {
        // The page changes only after the active tool has been closed with 0 or 1; other values
        // keep the current page.
        if (actionResult == 0 || actionResult == 1) {
            boolean changedData = (actionResult != 0);

            if (changedData)
                correct_param.changed = true;

            hideToolsPanel(changedData);
            setCheckedItem(active_mode, false);
            active_mode = ModifyMode.FORMAT_MODE;
            continueChangePage(new_page);
        }
    }

    //Результат действия при добавлении файла изображения из библиотеки
    private void onImageFromLibraryAdd(RadioGroup catalog, DialogInterface dialogInterface, int i) {
        ImageFromLibrary = false;
        boolean agreed = true;

        // Without a radio group the image is treated as added to the existing record.
        if (catalog != null) {
            agreed = (catalog.getCheckedRadioButtonId() == R.id.radiobutton_savefromlib_add);
        }

        active_dialog = 0;
        dialogSIFL.dismiss();

        // A new face date makes newRecordLibrary find no record, so saveShot creates a separate
        // library entry.
        if (!agreed)
            DATE_IMAGEFACE = getNowDate();

        //Запускаем процедуру записи изображение и параметров в БД
        saveShot();
    }

    private void onImageFromLibraryCancel(DialogInterface dialogInterface, int i) {
        active_dialog = 0;
        dialogSIFL.dismiss();
    }

    //Выбор действий при обнаружении отказа в разрешении внешней памяти.
    private void onPermissionRetry(DialogInterface dI, int i) {
        dI.dismiss();
        requestPermission();
    }

    private void onPermissionExit(DialogInterface dI, int i) {
        dI.dismiss();
        finish();
    }

    //При завершении задачи сохранения настроечных параметров Диалоговым окном
    // - Сохранения результата
    private void onExportResultShot(FragmentExportShot des, boolean saved) {
        // Saved settings replace the whole record; otherwise only the active flag is cleared, and
        // quality is taken in both cases.
        if (saved)
            record_DES = des.getAllData();
        else
            record_DES.active = false;

        //Установка качества изображения.
        dialogExport_quality = des.getQuality();
        //Сброс отображаемого изображения Сохранения результата.
        imageDialogExport = null;
    }

    //Передача в диалог примерного размера сохраняемого файла изображения.
    private void onExportFileSize(FragmentExportShot des, int size) {
        des.setFileSize(getSizeFileExportShot(size));
    }


}
