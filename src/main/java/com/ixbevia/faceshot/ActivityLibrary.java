/*
 * Runs the album library screen. It shows a grid of albums from DBShots through a cursor loader
 * and can switch to a grid of the shots inside one album and back. The field type_loader picks
 * which loader restartLoader runs and which adapter onLoadFinished feeds, while the query and
 * query_shot arrays carry the filter commands that DBShots reads. Backup, restore, album export,
 * import and send run in the SaverDB_LIB background task, which writes or reads zip archives
 * holding two comma-separated index files plus image files, reports percent progress, and asks the
 * screen to reload when the database changed. A scripted tutorial overlay replays menu and dialog
 * actions by animation key, and open dialogs, filters, selections and a running task are carried
 * across recreation.
 */
package com.ixbevia.faceshot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ixbevia.faceshot.Adapter.LibraryAdapter;
import com.ixbevia.faceshot.Adapter.ShotAdapter;
import com.ixbevia.faceshot.Assistent.LayoutAssistent;
import com.ixbevia.faceshot.DataBases.DBHelper;
import com.ixbevia.faceshot.DataBases.DBShots;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.GallerySaver;
import com.ixbevia.faceshot.ModifyData.RecordShot;
import com.ixbevia.faceshot.ModifyData.SortFile;
import com.ixbevia.faceshot.fragments.FragmentDateInterval;
import com.ixbevia.faceshot.fragments.FragmentExportShot;
import com.ixbevia.faceshot.fragments.SharedViewModel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Acts as its own loader callback. The loader id passed to restartLoader is type_loader, so the
 * library and shot grids share one LoaderManager, and onLoadFinished tells their cursors apart by
 * the current type_loader.
 */
public class ActivityLibrary extends androidx.appcompat.app.AppCompatActivity implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Holds a still-running SaverDB_LIB across recreation. onSaveInstanceState stores the task
	 * here, and onCreate takes it back and relinks it.
	 */
	private SharedViewModel	model;

	/**
	 * These ids serve both as loader ids and as the values of type_loader. LibraryCursorLoader
	 * picks the DBShots query by them, so they must stay distinct.
	 */
	final static int        LOADER_LIBRARY = 0;
	final static int        LOADER_SHOTS = 1;
	/**
	 * Scratch directory under the app's pictures directory. Restore extracts its two index files
	 * here, send writes its archive here, and the restore/import dialog creates or empties it
	 * before listing archives.
	 */
	private String	DIRECTORY_TEMP;
	MenuItem                item_interval, item_found, item_selectall, item_backup, item_restore, item_reset, item_assistent;
	RecyclerView            rv_library, rv_shot;
	ShotAdapter             adapter_shot;
	LibraryAdapter          adapter_lib;
	Context                 context;
	/**
	 * resultSaveGallery is written by FileSaver before the modal is closed. runAssistent is true
	 * while the tutorial overlay is attached. shotAddPrint records whether the tutorial has marked
	 * the first shot for print, so closing the album can toggle it back.
	 */
	boolean                 resultSaveGallery, runAssistent = false, visibleItemmSelectall, shotAddPrint = false, ASSISTENT_PAUSED = false;
	ProgressBar             progressbar;
	TextView                progress_text;
	Button                  progress_button;
	String                  FileNameSend;
	/**
	 * At most one modal spinner exists: ShowProgressModal creates it only when this is null and
	 * sets it back to null after dismissing it.
	 */
	DialogProgress progressModal = null;
	/**
	 * Latest background task. AddSaver_Lib replaces it for each new operation, and onCreate takes
	 * it from the view model after recreation.
	 */
	SaverDB_LIB             saver_lib = null;
	/**
	 * Set just before a shot is deleted, so the next shot cursor can close the album when the
	 * deletion left it empty. onLoadFinished clears it after that check.
	 */
	private boolean   action_sendshot, process_DeleteShotFromOpenAlbum = false;
	AlertDialog             dialogFound = null;
	Dialog                  dialogRestoreLib = null, dialogProgress = null;
	TextView                DLGRECTORE_textInfo = null;
	ScrollView              DLGRECTORE_scrollview = null;
	/**
	 * Album ids handed over by the adapter's send callback. They are kept until the description
	 * dialog is confirmed and actionSendAlbum turns them into task parameters.
	 */
	private int[]           id_album;
	private DBShots         db_shots = null;
	EditText                changedDescriptionText; // поле EditText в диалоге для смены сообщения
	String                  storeDescription; // Запоминаем сообщение для возвращения
	long                    storeId; // Запоминаем Id сообщения для возвращения
	/**
	 * Saved in the instance bundle so that onStart can reopen the same dialog after recreation.
	 * Each dialog sets it when shown and clears it when closed.
	 */
	private int             selectedDialog = 0;  // какой диалог был открыт
	/**
	 * Current search text, or null when no search is active. onPrepareOptionsMenu checks the
	 * search item only while this is non-null.
	 */
	private String str_search = null;
	/**
	 * query and query_shot are command arrays for DBShots: the first element names the command
	 * ("ALLDATA", "FIND_DATA", "UPDATE_DATE", "DELETE") and the rest are its arguments.
	 * paramExport and dataOpenAlbum are kept so the export dialog and the open album can be
	 * rebuilt after recreation.
	 */
	String[] paramExport, dataOpenAlbum, query, query_shot;
	/**
	 * recreatedActivity is true from onCreate until the first onStop; it gates reopening dialogs
	 * in onStart and how loads behave while a task survives recreation. needOpenAlbum asks the
	 * first library load to reopen the album that was open.
	 */
	boolean                 recreatedActivity,needOpenAlbum;
	private String DIRECTORY_ALBUM,DIRECTORY_BACKUP;
	private String DIRECTORY_SHOTS;
	/**
	 * Album archives use this extension, while full backups use ".cfs"; the restore dialog lists
	 * files by whichever one matches its mode.
	 */
	final static String     EXT_ALBUM = ".afs";
	/**
	 * These codes are stored in selectedDialog and written to the saved bundle, so their values
	 * must stay stable between one instance and the next.
	 */
	final static int DIALOG_NONE = 0,
	          DIALOG_INTERVAL = 1,
	          DIALOG_SEARCH = 2,
	          DIALOG_RESTORE = 3,
	          DIALOG_EXPORT = 4,
	          DIALOG_SEND = 5,
	          DIALOG_IMPORT = 6,
	          DIALOG_CHANGE_INFO = 7;
	/**
	 * Codes kept in action_lib. showDialogProgress picks its layout and message from them, and
	 * SaverDB_LIB declares its own ACTION_IMPORT with the same value 4.
	 */
	final static int ACTION_NONE = 0,
	          ACTION_BACKUP = 1,
	          ACTION_RESTORE = 2,
	          ACTION_EXPORT = 3,
	          ACTION_IMPORT = 4,
	          ACTION_SEND = 5;
	/**
	 * Interval bounds, where 0 means unset. onPrepareOptionsMenu treats the interval as active
	 * when either bound is non-zero.
	 */
	public long             dateFrom = 0L, dateTo = 0L;
	Bitmap                  imageShot;
	LayoutAssistent assistent;
	/**
	 * Number taken from the last "NODE_" animation key reached, or -1 before the first one. The
	 * skip button passes it to NextNode.
	 */
	int indexAnimationNode;
	
	/**
	 * Grid width: 2 columns in portrait and 3 in landscape, as onCreate sets it.
	 */
	int countColumn = 2;
	/**
	 * Views of the first album and the first shot, taken 50 ms after a post so the RecyclerView
	 * has bound them. The tutorial aims its cursor and arrows at their child views, and both stay
	 * null until captured.
	 */
	LibraryAdapter.LibraryHolder holderLibShot = null;
	ShotAdapter.ShotHolder holderShot = null;
	/**
	 * Which grid is on screen, LOADER_LIBRARY or LOADER_SHOTS. It also serves as the loader id in
	 * updateLoader.
	 */
	private int type_loader = 0;
	/**
	 * Current long operation. hideDialogProgress resets it to ACTION_NONE, and it is saved with
	 * the instance state.
	 */
	int                     action_lib;
	
	/**
	 * Shows the progress dialog first, which reads action_lib, so callers must set action_lib
	 * before calling. It then creates a fresh task and routes each of its callbacks back into this
	 * activity. Callers run execute on saver_lib right after, so this must come before.
	 */
	private void AddSaver_Lib() {
		
		showDialogProgress();
		saver_lib = new SaverDB_LIB(this);
		// The task keeps its own copy of the mode. It reads this copy to treat an import as a
		// non-replacing restore, and reports it through getActionLib after recreation.
		saver_lib.setActionLib(action_lib);
		
		saver_lib.setOnSwapAdapterListener(actionAdapter -> adapter_lib.setSwapAction(actionAdapter));
		saver_lib.setOnSendAlbumListener(fileNameZip -> sendAlbum(fileNameZip));
		saver_lib.setOnReloadAllDataListener(() -> loadAllDataDB());
		saver_lib.setOnHideProgressListener(() -> hideDialogProgress());
		saver_lib.setOnChangeProgressListener(progress -> progressDP(progress));
		
	}
	
	/**
	 * With true, shows the modal spinner while FileSaver works. With false, hides it; then it
	 * either reports a failed save, or on a successful send opens a share chooser. A successful
	 * export to the gallery shows nothing more.
	 */
	private void DialogProgressSetVisible(boolean visible) {
		if (visible) { // рисуем таймер
			ShowProgressModal(true);
		} else { // убираем таймер
			ShowProgressModal(false);
			// resultSaveGallery holds FileSaver's result, which FileSaver sets before calling here
			// with false.
			if (!resultSaveGallery) {
				AlertDialog alertDialog;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.title_DialogSaveError))
				       .setMessage(getResources().getString(R.string.message_DialogSaveError))
				       .setCancelable(true)
				       .setNegativeButton(
						       getResources().getString(R.string.button_DialogBeforeImport),
						       (dialog, id) -> dialog.dismiss());
				alertDialog = builder.create();
				alertDialog.getWindow().setBackgroundDrawableResource(R.color.colorPanel);
				alertDialog.show();
			} else {
				if (action_sendshot) {
					// Показываем список приложений в которых можно опубликовать данные
					String dataSend;
					// Strips the directory and then the ".jpeg" suffix that exportShot appended.
					// For example, "/x/Temp/shot1.jpeg" gives "shot1", which goes into the share
					// text.
					String name = new File(FileNameSend).getName();
					String s = name.substring(0, name.lastIndexOf(".jpeg"));
					
					dataSend = getResources().getString(R.string.DSS_message_before) + " " +
							s + ". " +
							getResources().getString(R.string.DSS_message_after);
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// помещаем uri как поток для отправки
					sendIntent.putExtra(Intent.EXTRA_STREAM, Constants.GetUriFile(this, FileNameSend));
					// сопроводительный текст
					sendIntent.putExtra(Intent.EXTRA_TEXT, dataSend);
					// The stream is always a JPEG, because FileSaver wrote it with
					// saveBitmapToJpg.
					sendIntent.setType("image/jpeg");
					startActivity(Intent.createChooser(
							sendIntent, getResources().getString(R.string.action_sendresult)));
					
				}
			}
		}
	}
	
	/**
	 * Builds the task parameters for sending albums: "SEND", then the ids or "ALL", then an
	 * optional "_InF_" item carrying the description in the last slot. For example, ids {3,7} with
	 * description "Trip" give ["SEND","3","7","_InF_Trip"], and with no description
	 * ["SEND","3","7"].
	 */
	private void actionSendAlbum(String description) {
		String[] paramSave;
		boolean descriptionPresent;
		
		// A null description, meaning the dialog text was empty, leaves out the last slot, so the
		// task finds no "_InF_" item.
		descriptionPresent = description != null;
		int len;
		if (descriptionPresent) {
			len = 2;
		} else {
			len = 1;
		}
		
		// action_lib was set to ACTION_SEND by the adapter's send listener, so the progress dialog
		// shows the send message and a cancel button.
		AddSaver_Lib();
		
		paramSave = new String[id_album.length + len];
		paramSave[0] = "SEND";
		// -100 in the first slot stands for all albums. "ALL" then takes the place of the ids.
		if (id_album[0] != -100) {
			for (int i = 0; i < id_album.length; i++) paramSave[i + 1] = String.valueOf(id_album[i]);
		} else paramSave[1] = "ALL";
		if (descriptionPresent) paramSave[paramSave.length - 1] = "_InF_" + description;
		
		saver_lib.execute(paramSave);
	}
	
	/**
	 * Returns from the shot grid to the library. It slides the shot grid out, resets the library
	 * query to all data with swap action 6, and restarts the library loader. The slide-out
	 * animation saves print marks and clears the shot adapter when it ends.
	 */
	private void closeAlbum() {
		type_loader = LOADER_LIBRARY;
		AlbumRVSetVisibility(false);
		query = new String[1];
		query[0] = "ALLDATA";
		adapter_lib.setSwapAction(6);
		setQueryLibrary();
		updateLoader();
	}
	
	/**
	 * Acts only while the shot grid is shown. If the tutorial marked the first shot, the same
	 * selectShotForPrint(0) call it used to mark it runs again before the album closes.
	 */
	private void closeShotsAlbum() {
		if (type_loader == LOADER_SHOTS) {
			if (shotAddPrint) adapter_shot.selectShotForPrint(0);
			shotAddPrint = false;
			closeAlbum();
		}
		
	}
	
	private void dialogRestoreLib_hide() {
		if (dialogRestoreLib != null) dialogRestoreLib.dismiss();
	}
	
	/**
	 * Lists the archives to choose from: ".cfs" backups for restore, or album archives for import.
	 * On Android Q and later it goes through MediaStore, otherwise through a directory scan.
	 * Choosing an entry in import mode reads that archive's "_read_me.txt" in the background and
	 * shows it. OK hands the chosen file to restoreLIB, and the replace choice is used only in
	 * restore mode.
	 */
	private void dialogRestoreLib_show(int type_dialog) {
		String extFiles;
		SortFile[] sortFile = null;
		TextView messageRestoreLib;
		RadioButton radiobuttonMerge;
		Spinner spinner;
		
		if (type_dialog == ACTION_RESTORE) extFiles = ".cfs";
		else extFiles = EXT_ALBUM;
		
		if (Constants.AndroidQ()) {
			String[] files = Constants.GetFilesMediaStore(context, extFiles);
			if (files != null) sortFile = Constants.GetSortFileMediaStore(context, files);
		} else sortFile = Constants.GetSortFileDir(context, extFiles);
		
		// With no matching archive, no dialog opens and selectedDialog keeps its previous value.
		if (sortFile == null) return; // нет резервных копий "FaceShot"
		// A final copy, so the spinner and OK listeners can index into it.
		final SortFile[] files = sortFile; // только на чтение
		
		// The temp directory is created or emptied here, so the restore pass starts without
		// leftover index files from an earlier run.
		File directory = new File(DIRECTORY_TEMP);
		if (!directory.exists()) directory.mkdir(); // создаем директорию под резервную копию
		else Constants.ClearDirectory(DIRECTORY_TEMP); // попутно очищаем
		
		dialogRestoreLib = new Dialog(this, R.style.Dialog);
		dialogRestoreLib.setContentView(R.layout.dialog_restorelib);
		DLGRECTORE_textInfo = dialogRestoreLib.findViewById(R.id.text_restorelib);
		DLGRECTORE_scrollview = dialogRestoreLib.findViewById(R.id.scrollview_restorelib);
		Button buttonOK = dialogRestoreLib.findViewById(R.id.button_restorelibOK);
		Button buttonCANCEL = dialogRestoreLib.findViewById(R.id.button_restorelibCANCEL);
		messageRestoreLib = dialogRestoreLib.findViewById(R.id.textview_message_restorelib);
		// Its checked state travels to restoreLIB as merge and becomes "TRUE" in the task
		// parameters. SaverDB_LIB reads "TRUE" as replace mode, which empties both tables before
		// inserting.
		radiobuttonMerge = dialogRestoreLib.findViewById(R.id.radio_replace);
		
		if (type_dialog == ACTION_IMPORT) {
			messageRestoreLib.setText(getResources().getString(R.string.DLGRESTORELIB_textdatealbum));
		}
		// Only restore shows the radio group; import always adds to the library.
		if (type_dialog == ACTION_RESTORE) {
			RadioGroup radiogroupRestoreLib = dialogRestoreLib.findViewById(R.id.radiogroup_restorelib);
			radiogroupRestoreLib.setVisibility(View.VISIBLE);
		}
		
		spinner = dialogRestoreLib.findViewById(R.id.spinner_restorelib);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(
					AdapterView<?> parent, View v, int position, long id) {
				
				// Starts a new extraction for each selection. The archive path is resolved through
				// MediaStore on Android Q and later. The text view is filled by whichever task
				// finishes, if the dialog still exists.
				if (type_dialog == ACTION_IMPORT) {
					new ExtractorTextZIP().execute(Constants.AndroidQ() ?
							                               Constants.GetDataFileMediaStore(context, Constants.GetFileName(files[position].file_name))
							                               : files[position].file_name, "_read_me.txt");
				} else {
					// In restore mode any read-me area left visible is hidden when the selection
					// changes.
					if (DLGRECTORE_scrollview.getVisibility() == View.VISIBLE) {
						DLGRECTORE_scrollview.setVisibility(View.GONE);
					}
				}
			}
			
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		buttonOK.setOnClickListener(view -> {
			selectedDialog = DIALOG_NONE;
			dialogRestoreLib_hide();
			// The spinner list is built from files in the same order, so the selected position
			// indexes straight into files.
			int idx = spinner.getSelectedItemPosition(); // находим фактический индекс в массиве файлов
			String file_name = files[idx].file_name;
			if (type_dialog == ACTION_IMPORT) {
				restoreLIB(file_name, false);
			}
			if (type_dialog == ACTION_RESTORE) {
				restoreLIB(file_name, radiobuttonMerge.isChecked());
			}
		});
		
		buttonCANCEL.setOnClickListener(view -> {
			selectedDialog = DIALOG_NONE;
			dialogRestoreLib_hide();
		});
		
		// Заполняем spinner элементами из массива
		ArrayList<String> list = new ArrayList<String>();
		for (SortFile f : files) list.add(f.item_name);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, list);
		spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);
		
		// Preselects the last entry of the list.
		int sz = list.size() - 1;
		spinner.setSelection(sz);
		// Заголовок
		if (type_dialog == ACTION_RESTORE) dialogRestoreLib.setTitle(getResources().getString(R.string.DLGRESTORELIB_caption));
		if (type_dialog == ACTION_IMPORT)
			dialogRestoreLib.setTitle(getResources().getString(R.string.DLGRESTORELIB_captionImport));
		// Not cancelable, so only OK or CANCEL closes it, and each of them clears selectedDialog.
		dialogRestoreLib.setCancelable(false);
		dialogRestoreLib.getWindow().setBackgroundDrawableResource(R.color.colorPanel);
		dialogRestoreLib.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		selectedDialog = DIALOG_RESTORE;
		// Recorded so that onStart can reopen the same dialog in the right mode after recreation.
		if (type_dialog == ACTION_IMPORT) selectedDialog = DIALOG_IMPORT;
		dialogRestoreLib.show();
	}
	
	/**
	 * Starts a search. The text is uppercased before it reaches DBShots, so "trip" is queried as
	 * "TRIP", and null clears the search. The parameter shadows the field, so the field keeps the
	 * user's own casing for the search dialog. Selection and printed marks are cleared because the
	 * set of listed albums changes.
	 */
	private void find_DbLib(String str_search) {
		str_search = str_search == null ? null : str_search.toUpperCase();
		adapter_lib.setSwapAction(3);
		query = new String[2];
		query[0] = "FIND_DATA";
		query[1] = str_search;
		adapter_lib.clear_selected();
		adapter_lib.clear_printed();
		setQueryLibrary();
		updateLoader();
	}
	
	private int getSizeImageShot(Bitmap bitmap, int percentExport) {
		return Constants.GetSizeShotMemory(bitmap, percentExport);
	}
	
	/**
	 * Resets action_lib only when a dialog existed, so hiding with no dialog leaves the current
	 * action in place.
	 */
	private void hideDialogProgress() {
		if (dialogProgress != null) {
			dialogProgress.dismiss();
			action_lib = ACTION_NONE;
		}
	}
	
	/**
	 * Used on error paths. It skips null and ignores a failing close, so cleanup of the other
	 * streams still goes ahead.
	 */
	private static void closeQuietly(java.io.Closeable stream) {
		if (stream == null) return;
		try {
			stream.close();
		} catch (IOException ignored) {
		}
	}
	
	/**
	 * Search dialog. OK trims the text and treats an empty result as no search. It runs the search
	 * only when the text actually changed; TextUtils.equals handles null on either side. For
	 * example, an old value of "trip" and a new input of " trip " trim to equal strings, so
	 * nothing reloads. The neutral button clears the search and reloads only if a search was
	 * active.
	 */
	private void openDialogSearch() {
		AlertDialog.Builder builder;
		LayoutInflater inflater;
		View dialogView;
		EditText edit;
		
		builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.DLGSEARCH_caption));
		builder.setMessage(getResources().getString(R.string.DLGSEARCH_message));
		
		inflater = getLayoutInflater();
		dialogView = inflater.inflate(R.layout.edittext_dialog, null, false);
		edit = dialogView.findViewById(R.id.edittext_dialog);
		// Prefills the last search so it can be edited or confirmed.
		if (str_search != null) edit.setText(str_search);
		builder.setView(dialogView);
		builder.setCancelable(false);
		builder.setPositiveButton(
				getResources().getString(R.string.DLGSEARCH_buttonOK),
				(dialog, id) -> {
					selectedDialog = DIALOG_NONE;
					String old_search = str_search;
					str_search = Constants.getStringEditView(edit);
					// A null from the edit text leaves str_search null without touching the menu
					// check.
					if (str_search != null) {
						str_search = str_search.trim();
						if (Constants.isEmpty(str_search)) {
							item_found.setChecked(false);
							str_search = null;
						} else item_found.setChecked(true);
					}
					if (!TextUtils.equals(old_search, str_search)) find_DbLib(str_search);
				});
		builder.setNeutralButton(
				getResources().getString(R.string.DLGSEARCH_buttonRESET),
				(dialog, id) -> {
					selectedDialog = DIALOG_NONE;
					String str_search_old = str_search;
					item_found.setChecked(false);
					str_search = null;
					if (str_search_old != null) find_DbLib(null);
				});
		
		builder.setNegativeButton(
				getResources().getString(R.string.DLGSEARCH_buttonCANCEL),
				(dialog, id) -> selectedDialog = DIALOG_NONE);
		
		dialogFound = builder.create();
		dialogFound.getWindow().setBackgroundDrawableResource(R.color.colorPanel);
		dialogFound.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		selectedDialog = DIALOG_SEARCH;
		dialogFound.show();
	}
	
	/**
	 * Runs when the shot grid closes. It collects the shots whose print mark changed and tells the
	 * library adapter whether any of them ended up printed. It then writes every changed row to
	 * DBShots, including rows that were unmarked.
	 */
	private void orderPrintedShot() {
		ArrayList<RecordShot> changed_data = adapter_shot.getChangedItems();
		boolean realPrint = false;
		for (RecordShot data : changed_data)
			if (data.printed) {
				realPrint = true;
				break;
			}
		adapter_lib.ChangedPrinted(realPrint);
		db_shots.updatePrintedShot(changed_data);
	}
	
	/**
	 * Handles both restore and import; for import, action_lib is already ACTION_IMPORT, which
	 * makes the task ignore the merge flag. Search and interval are cleared here because the task
	 * ends by reloading all data. The parameters take the form ["RESTORE", path, "TRUE" or
	 * "FALSE"].
	 */
	private void restoreLIB(String file_name, boolean merge) {
		String toMerge;
		if (merge) toMerge = "TRUE";
		else toMerge = "FALSE";
		// показываем процесс
		AddSaver_Lib();
		str_search = null;
		dateFrom = 0;
		dateTo = 0;
		adapter_lib.clear_selected();
		adapter_lib.clear_printed();
		String[] paramSave = new String[3];
		paramSave[0] = "RESTORE";
		paramSave[1] = file_name;
		paramSave[2] = toMerge;
		saver_lib.execute(paramSave);
	}
	
	/**
	 * After recreation a still-running task holds callbacks that point at the old instance. This
	 * shows a fresh progress dialog, laid out by the action_lib that onCreate restored, and
	 * rebinds the parent and every listener to this instance. A finished or pending task is left
	 * alone.
	 */
	private void restoreSaverLib() {
		if (saver_lib != null)
			if (saver_lib.getStatus() == AsyncTask.Status.RUNNING) { // task еще выполняется
				showDialogProgress();
				saver_lib.linkActivity(getParentActivity());
				saver_lib.setOnSwapAdapterListener(actionAdapter -> adapter_lib.setSwapAction(actionAdapter));
				saver_lib.setOnSendAlbumListener(fileNameZip -> sendAlbum(fileNameZip));
				saver_lib.setOnReloadAllDataListener(() -> loadAllDataDB());
				saver_lib.setOnHideProgressListener(() -> hideDialogProgress());
				saver_lib.setOnChangeProgressListener(progress -> progressDP(progress));
			}
	}
	
	private void sendAlbum(String fileNameZip) {
		String dataSend;
		dataSend = getResources().getString(R.string.DSS_message_before_album) + " " +
				Constants.getCurrentDateTime() + ". " +
				getResources().getString(R.string.DSS_message_after);
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// помещаем uri как поток для отправки
		sendIntent.putExtra(Intent.EXTRA_STREAM, Constants.GetUriFile(this, fileNameZip));
		sendIntent.putExtra(Intent.EXTRA_TEXT, dataSend);
		sendIntent.setType("application/*");
		startActivity(Intent.createChooser(
				sendIntent, getResources().getString(R.string.action_sendresult)));
	}
	
	/**
	 * Builds and starts the tutorial overlay. It first leaves selection mode, captures the first
	 * album view 50 ms later, and counts the first album's shots to choose the ending. It then
	 * registers button and touch handlers, builds imitation menus, popups and dialogs, and fills a
	 * step queue. Each step's key is handed to the start and stop callbacks below, which move the
	 * cursor, show arrows or drive the imitation widgets.
	 */
	private void showAssistent() {
		if (item_selectall.isVisible()) adapter_lib.clearSelectItems();
		
		rv_library.postDelayed(
				() -> {
					// The view may not be bound yet, so the holder is taken only when the
					// RecyclerView returns one.
					if (rv_library.findViewHolderForAdapterPosition(0) != null) holderLibShot = (LibraryAdapter.LibraryHolder) rv_library.findViewHolderForAdapterPosition(0);
				}, 50);
		
		int countShot = adapter_lib.getCountShot(0);
		
		
		RelativeLayout layout_app = findViewById(R.id.layout_main);
		assistent = new LayoutAssistent(this);
		
		// The overlay is sized to the main layout as measured now. Cursor and hand coordinates
		// later in the script are computed from these same numbers.
		int width = layout_app.getWidth();
		int height = layout_app.getHeight();
		assistent.SetBounds(width, height);
		
		// Mode 0 resumes after a pause, mode 2 stops the tutorial, and mode 1 skips. A skip closes
		// any open shot grid and imitation dialogs, unchecks the two filter items, and jumps past
		// the section whose node was reached last.
		assistent.setOnClickAssistentButtonListener(mode -> {
			if (mode == 0) {
				ASSISTENT_PAUSED = false;
				assistent.Resume();
			} else if (mode == 2) {
				stopAssistent();
			} else if (mode == 1) {
				// Пропускаем
				ASSISTENT_PAUSED = false;
				// Закрываем список печатаемых фотографий
				closeShotsAlbum();
				// Закрываем диалоги библиотеки
				assistent.HideDialogLibrary();
				// Сбрасываем пометки меню
				assistent.CheckedMenuItem(0, false);
				assistent.CheckedMenuItem(1, false);
				assistent.NextNode(indexAnimationNode);
			}
		});
		
		assistent.setOnClickDialogListener(() -> setPauseAssistent());
		
		// Consumes every touch on the overlay and pauses the script. Disallowing interception
		// keeps a parent view from taking the gesture.
		assistent.setOnTouchListener((v, event) -> {
			assistent.requestDisallowInterceptTouchEvent(true);
			setPauseAssistent();
			return true;
		});
		
		assistent.createPopupMenu();
		assistent.HideMenuItems();
		// Menu item indexes 0 to 4 (search, interval, backup, restore, reset) are the same numbers
		// later passed to getMenuItemPositionY, SelectMenuItem and DeselectMenuItem.
		assistent.addMenuItem(0, getResources().getString(R.string.ALIB_found), true);
		assistent.addMenuItem(1, getResources().getString(R.string.ALIB_interval), true);
		
		assistent.addMenuItem(2, getResources().getString(R.string.ALIB_backup), false);
		assistent.addMenuItem(3, getResources().getString(R.string.ALIB_restore), false);
		assistent.addMenuItem(4, getResources().getString(R.string.ALIB_resetprinted), false);
		assistent.forceLayoutMenu();
		
		assistent.createPopupRecyclerView();
		// Popup indexes 0 to 3 (export, import, send, delete) match the numbers used with
		// GetItemPopupRecyclerView and SelectItemPopupRecyclerView below.
		assistent.addItemPopupRecyclerView(0, getResources().getString(R.string.ALIB_export));
		assistent.addItemPopupRecyclerView(1, getResources().getString(R.string.ALIB_import));
		assistent.addItemPopupRecyclerView(2, getResources().getString(R.string.ALIB_send));
		assistent.addItemPopupRecyclerView(3, getResources().getString(R.string.ALIB_delete));
		
		assistent.AddDialogInterval();
		assistent.AddDialogSearch();
		assistent.AddDialogRestoreCatalog();
		assistent.AddDialogImportAlbum();
		
		layout_app.addView(assistent);
		indexAnimationNode = -1;
		
		// Начало шага анимации: перемещение курсора и подсказки стрелками
		assistent.setAnimationStart(animkey -> {
					if (animkey.contains("NODE_")) {
						indexAnimationNode =
								Integer.parseInt(animkey.substring(animkey.lastIndexOf("_") + 1));
						assistent.popupRecyclerView_Close();
						return;
					}
					switch (animkey) {
						case "MOVETO_BUTTONTO_INTERVAL":
							// Cursor moves take 500 as their first argument throughout this
							// switch.
							assistent.moveAnimateCursorView(500, assistent.getViewDialogInterval("button_to"));
							break;
						case "OPEN_DIALOGIMPORT_ALBUM":
							assistent.DialogImportAlbum_SetVisibility(View.VISIBLE);
							break;
						case "SHOWHINT_EDIT_SEARCH": { // Подсказка у строки поиска
							View view = assistent.getViewDialogSearch("edit");
							int x = assistent.GetViewLocationAbsoluteX(view);
							// The arrow's y is the value returned for the view plus half its
							// height. For a view reported at 400 and 60 pixels tall, that gives
							// 430.
							int y = assistent.GetViewLocationAbsoluteY(view, true) + view.getHeight() / 2;
							assistent.animateArrowText(getResources().getString(R.string.arrowtext_library5), x, y, 0, 0);
							break;
						}
						case "MOVETO_ITEMEXPORT_ALBUM":
							assistent.moveAnimateCursorView(500, assistent.GetItemPopupRecyclerView(0));
							break;
						case "MOVETO_ITEMDELETE_ALBUM":
							assistent.moveAnimateCursorView(500, assistent.GetItemPopupRecyclerView(3));
							assistent.GetCursorX();
							assistent.GetCursorY();
							break;
						// Marking and unmarking both call selectShotForPrint(0). shotAddPrint
						// tracks which of the two was done last, so closing the album can undo a
						// mark still in place.
						case "SELECT_SHOT_PRINT": // Ставим пометку фотографии на печать
							shotAddPrint = true;
							adapter_shot.selectShotForPrint(0);
							break;
						case "MOVETO_HOLDER_ALBUM":
							assistent.moveAnimateCursorView(500, holderLibShot.image);
							break;
						case "MOVETO_BUTTONFROM_INTERVAL":
							assistent.moveAnimateCursorView(500, assistent.getViewDialogInterval("button_from"));
							break;
						case "MOVETO_ITEMBACKUP_MENU":
							assistent.moveAnimateCursorXY(500, assistent.getMenuItemPositionX(), assistent.getMenuItemPositionY(2));
							break;
						case "MOVETO_ITEMSEND_ALBUM":
							assistent.moveAnimateCursorView(500, assistent.GetItemPopupRecyclerView(2));
							break;
						case "MOVETO_COUNT_ALBUM":
							assistent.moveAnimateCursorView(500, holderLibShot.tv_count);
							break;
						case "MOVETO_DATETO_INTERVAL":
							assistent.moveAnimateCursorView(500, assistent.getViewDialogInterval("date_to"));
							break;
						case "SHOW_DATEIMPORT_ALBUM": { // Подсказка у даты импортируемого альбома
							View view = assistent.getDialogImportAlbum("spinnerDate");
							int x = assistent.GetViewLocationAbsoluteX(view);
							int y = assistent.GetViewLocationAbsoluteY(view, true) + view.getHeight() / 2;
							assistent.animateArrowText(getResources().getString(R.string.arrowtext_library4), x, y, 1, 0);
							break;
						}
						case "MOVETO_ITEMRESTORE_MENU":
							assistent.moveAnimateCursorXY(500, assistent.getMenuItemPositionX(), assistent.getMenuItemPositionY(3));
							break;
						case "SHOW_DATECREATED_ALBUM": { // Подсказка у даты создания альбома
							int x = assistent.GetViewLocationAbsoluteX(holderLibShot.tv_created);
							int y = assistent.GetViewLocationAbsoluteY(holderLibShot.tv_created, true)
									+ holderLibShot.tv_created.getHeight() / 2;
							assistent.animateArrowText(getResources().getString(R.string.arrowtext_library0), x, y, 0, 0);
							break;
						}
						case "SHOWHINT_BUTTONOK_RESTORE": { // Подсказка у кнопки "ОК" восстановления
							View view = assistent.getViewDialogRestoreCatalog("button_ok");
							int x = assistent.GetViewLocationAbsoluteX(view);
							int y = assistent.GetViewLocationAbsoluteY(view, true) + view.getHeight() / 2;
							assistent.animateArrowText(getResources().getString(R.string.arrowtext_library9), x, y, 2, 1);
							break;
						}
						case "SHOWHINT_BUTTONOK_SEARCH": { // Подсказка у кнопки "ОК" поиска
							View view = assistent.getViewDialogSearch("button_ok");
							int x = assistent.GetViewLocationAbsoluteX(view);
							int y = assistent.GetViewLocationAbsoluteY(view, true) + view.getHeight() / 2;
							assistent.animateArrowText(getResources().getString(R.string.arrowtext_library6), x, y, 2, 1);
							break;
						}
						case "SET_DATETO_INTERVAL": { // Выбор даты окончания интервала
							// Only the text of the imitation dialog changes, to today plus five
							// days; no interval is applied to the library.
							Calendar calendar = Calendar.getInstance(Locale.getDefault());
							calendar.add(Calendar.DAY_OF_MONTH, 5);
							TextView textview = (TextView) assistent.getViewDialogInterval("date_to");
							textview.setText(Constants.getLocaleDateFromLong(context, calendar.getTimeInMillis(), false));
							break;
						}
						case "SHOWHINT_SPINNER_RESTORE": { // Подсказка у списка резервных копий
							View view = assistent.getViewDialogRestoreCatalog("spinner");
							int x = assistent.GetViewLocationAbsoluteX(view);
							int y = assistent.GetViewLocationAbsoluteY(view, true) + view.getHeight() / 2;
							assistent.animateArrowText(getResources().getString(R.string.arrowtext_library8), x, y, 0, 0);
							break;
						}
						case "MOVETO_BUTTONRESET_SEARCH":
							assistent.moveAnimateCursorView(500, assistent.getViewDialogSearch("button_reset"));
							break;
						case "MOVETO_INFO_ALBUM":
							assistent.moveAnimateCursorView(500, holderLibShot.tv_description);
							break;
						case "MOVETO_DATEIMPORT_ALBUM":
							assistent.moveAnimateCursorView(500, assistent.getDialogImportAlbum("spinnerDate"));
							break;
						case "MOVETO_MENU_ALBUM":
							assistent.moveAnimateCursorView(500, holderLibShot.image_menu);
							break;
						case "MOVETO_DATECREATED_ALBUM":
							assistent.moveAnimateCursorView(500, holderLibShot.tv_created);
							break;
						case "MOVETO_EDIT_SEARCH":
							assistent.moveAnimateCursorView(500, assistent.getViewDialogSearch("edit"));
							break;
						case "SHOW_DATEUPDATE_ALBUM": { // Подсказка у даты изменения альбома
							int x = assistent.GetViewLocationAbsoluteX(holderLibShot.tv_updated);
							int y = assistent.GetViewLocationAbsoluteY(holderLibShot.tv_updated, true)
									+ holderLibShot.tv_created.getHeight() / 2;
							assistent.animateArrowText(getResources().getString(R.string.arrowtext_library1), x, y, 0, 0);
							break;
						}
						case "MOVETO_DATEFROM_INTERVAL":
							assistent.moveAnimateCursorView(500, assistent.getViewDialogInterval("date_from"));
							break;
						case "CLICK_CURSOR":  // Клик курсора
							assistent.clickAnimateCursor(100);
							break;
						case "MOVETO_ITEMCLEAR_MENU":
							assistent.moveAnimateCursorXY(500, assistent.getMenuItemPositionX(), assistent.getMenuItemPositionY(4));
							break;
						case "SHOW_COUNT_ALBUM": { // Подсказка у количества фотографий альбома
							int x = assistent.GetViewLocationAbsoluteX(holderLibShot.tv_count);
							int y = assistent.GetViewLocationAbsoluteY(holderLibShot.tv_count, true)
									+ holderLibShot.tv_created.getHeight() / 2;
							assistent.animateArrowText(getResources().getString(R.string.arrowtext_library3), x, y, 0, 0);
							break;
						}
						case "MOVETO_ITEMINTERVAL_MENU":
							assistent.moveAnimateCursorXY(500, assistent.getMenuItemPositionX(), assistent.getMenuItemPositionY(1));
							break;
						case "MOVETO_HOLDER_SHOT":
							assistent.moveAnimateCursorView(500, holderShot.image_shot);
							break;
						case "DESELECT_SHOT_PRINT": // Убираем пометку фотографии на печать
							shotAddPrint = false;
							adapter_shot.selectShotForPrint(0);
							break;
						case "SHOWHINT_BUTTONRESET_SEARCH": { // Подсказка у кнопки сброса поиска
							View view = assistent.getViewDialogSearch("button_reset");
							int x = assistent.GetViewLocationAbsoluteX(view);
							int y = assistent.GetViewLocationAbsoluteY(view, true) + view.getHeight() / 2;
							assistent.animateArrowText(getResources().getString(R.string.arrowtext_library7), x, y, 0, 0);
							break;
						}
						case "MOVETO_DATEUPDATE_ALBUM":
							assistent.moveAnimateCursorView(500, holderLibShot.tv_updated);
							break;
						case "MOVETO_BUTTONIMPORT_ALBUM":
							assistent.moveAnimateCursorView(500, assistent.getDialogImportAlbum("buttonContinue"));
							break;
						case "SHOW_INFO_ALBUM": { // Подсказка у описания альбома
							int x = assistent.GetViewLocationAbsoluteX(holderLibShot.tv_description);
							int y = assistent.GetViewLocationAbsoluteY(holderLibShot.tv_description, true)
									+ holderLibShot.tv_created.getHeight() / 2;
							assistent.animateArrowText(getResources().getString(R.string.arrowtext_library2), x, y, 0, 0);
							break;
						}
						case "MOVETO_ITEMIMPORT_ALBUM":
							assistent.moveAnimateCursorView(500, assistent.GetItemPopupRecyclerView(1));
							break;
						case "MOVETO_BUTTONDESCRIPTION_ALBUM":
							assistent.moveAnimateCursorView(500, assistent.GetButtonContinueDescription());
							break;
						case "MOVETO_BUTTONRESET_INTERVAL":
							assistent.CheckedMenuItem(1, false);
							assistent.moveAnimateCursorView(500, assistent.getViewDialogInterval("button_reset"));
							break;
						case "MOVETO_BUTTONUPDATE_INTERVAL":
							assistent.moveAnimateCursorView(500, assistent.getViewDialogInterval("button_update"));
							break;
						case "MOVETO_BUTTONOK_SEARCH":
							assistent.moveAnimateCursorView(500, assistent.getViewDialogSearch("button_ok"));
							break;
						case "MOVETO_ITEMSEARCH_MENU":
							assistent.moveAnimateCursorXY(500, assistent.getMenuItemPositionX(), assistent.getMenuItemPositionY(0));
							break;
						case "MOVETO_RADIOBUTTON_MERGE_RESTORE":
							assistent.moveAnimateCursorView(500, assistent.getViewDialogRestoreCatalog("radiobutton_merge"));
							break;
						case "MOVETO_SPINNER_RESTORE":
							assistent.moveAnimateCursorView(500, assistent.getViewDialogRestoreCatalog("spinner"));
							break;
						case "SET_DATEFROM_INTERVAL": { // Выбор даты начала интервала
							// Shows today minus five days in the imitation dialog's start field;
							// the real filter is not touched.
							Calendar calendar = Calendar.getInstance(Locale.getDefault());
							calendar.add(Calendar.DAY_OF_MONTH, -5);
							TextView textview = (TextView) assistent.getViewDialogInterval("date_from");
							textview.setText(Constants.getLocaleDateFromLong(context, calendar.getTimeInMillis(), false));
							break;
						}
						case "MOVETO_MAIN_MENU": { // Курсор на кнопку главного меню
							// Aims at the overflow button. x is 40 dp left of the right edge, and
							// y is half the status bar height plus 12 dp. At density 3 on a
							// 1080-pixel-wide layout, x is 1080 − 120 = 960.
							int x = width - Constants.GetPixelsDP(context, 40);
							int y = Constants.GetStatusBarHeight(context) / 2 + Constants.GetPixelsDP(context, 12);
							assistent.moveAnimateCursorXY(500, x, y);
							break;
						}
						case "MOVETO_BUTTONOK_RESTORE":
							assistent.moveAnimateCursorView(500, assistent.getViewDialogRestoreCatalog("button_ok"));
							break;
						case "MOVETO_TEXTDESCRIPTION_ALBUM":
							assistent.moveAnimateCursorView(500, assistent.GetTextDescription());
							break;
					}
				}
		);
		
		// Окончание шага анимации: действия с меню и диалогами
		assistent.setAnimationStop(animkey -> {
					switch (animkey) {
						case "SELECT_ITEMCLEAR_MENU": // Помечаем пункт меню
							assistent.SelectMenuItem(4, false);
							break;
						case "SELECT_ITEMSEARCH_MENU":
							assistent.SelectMenuItem(0, true);
							break;
						case "CLICK_ITEMBACKUP_MENU": // Закрываем меню
							assistent.popupMenuSetVisible(false);
							assistent.DeselectMenuItem(2);
							break;
						case "CLOSE_DIALOGDESCRIPTION_ALBUM": // Закрыть диалог описания
							assistent.DialogDescription_SetVisibility(View.INVISIBLE);
							break;
						case "GET_HOLDER_SHOT": // Берем холдер фотографии из RecycleView
							// The shot grid was just opened by OPEN_ALBUM_SHOTS, so the first shot
							// view is taken 50 ms later, once it can be bound.
							rv_shot.postDelayed(
									() -> {
										if (rv_shot.findViewHolderForAdapterPosition(0) != null) holderShot = (ShotAdapter.ShotHolder) rv_shot.findViewHolderForAdapterPosition(0);
									}, 50);
							break;
						case "MOVETO_ITEMEXPORT_ALBUM": // Выбор пункта экспортировать меню альбома
							assistent.SelectItemPopupRecyclerView(0);
							break;
						case "MOVETO_ITEMDELETE_ALBUM": // Выбор пункта удалить меню альбома
							assistent.SelectItemPopupRecyclerView(3);
							break;
						case "SET_TEXTDESCRIPTION_ALBUM": // Ввести текст в диалог описания
							assistent.SetDescriptionText(getResources().getString(R.string.text_description_album));
							break;
						case "SELECT_ITEMINTERVAL_MENU":
							assistent.SelectMenuItem(1, true);
							break;
						case "CLOSE_DIALOGIMPORT_ALBUM": // закрываем диалог импорта
							assistent.DialogImportAlbum_SetVisibility(View.INVISIBLE);
							break;
						case "OPEN_ALBUM_SHOTS":
							adapter_lib.showShotsAlbum(0);
							break;
						case "CLICK_ITEMRESTORE_MENU": // Закрыть меню
							assistent.popupMenuSetVisible(false);
							assistent.DeselectMenuItem(3);
							// показываем диалог восстановления
							assistent.dialogRestoreCatalog_SetVisible(View.VISIBLE);
							break;
						case "SETTEXT_EDIT_SEARCH": // Ввод строки поиска закончен
							assistent.setTextSearch(getResources().getString(R.string.multitext_description2));
							break;
						case "CLICK_ITEMCLEAR_MENU": // Закрытие меню
							assistent.popupMenuSetVisible(false);
							assistent.DeselectMenuItem(4);
							break;
						case "MOVETO_ITEMSEND_ALBUM": // Выбор пункта отправить меню альбома
							assistent.SelectItemPopupRecyclerView(2);
							break;
						case "CLOSE_DIALOG_INTERVAL": { // Выбран период
							assistent.dialogInterval_SetVisible(View.INVISIBLE);
							View button = assistent.getViewDialogInterval("button_update");
							button.setBackgroundColor(Color.TRANSPARENT);
							break;
						}
						case "CLOSE_DIALOG_SEARCH": { // Закрытие диалога поиска
							assistent.dialogSearch_SetVisible(View.INVISIBLE);
							View button = assistent.getViewDialogSearch("button_ok");
							button.setBackgroundColor(Color.TRANSPARENT);
							break;
						}
						// The group is cleared first, so that only the merge button shows as
						// checked.
						case "SELECT_RADIOBUTTON_MERGE_RESTORE": { // Зажимаем кнопку слияния
							RadioGroup radiogroup = (RadioGroup) assistent.getViewDialogRestoreCatalog("radiogroup");
							radiogroup.clearCheck();
							RadioButton radiobutton = (RadioButton) assistent.getViewDialogRestoreCatalog("radiobutton_merge");
							radiobutton.setChecked(true);
							break;
						}
						case "SELECT_ITEMBACKUP_MENU": // помечаем пункт меню на выполнение
							assistent.SelectMenuItem(2, false);
							break;
						case "SHOWHINT_BUTTONOK_RESTORE": { // Мерцаем кнопкой "ОК" при восстановлении альбома
							View button = assistent.getViewDialogRestoreCatalog("button_ok");
							button.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.album_title));
							break;
						}
						case "SHOWHINT_BUTTONOK_SEARCH": { // Мерцаем кнопкой "ОК" при поиске
							View button = assistent.getViewDialogSearch("button_ok");
							button.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.album_title));
							break;
						}
						case "STOP_ANIMATION_PROCESS": // прекращаем анимацию
							stopAssistent();
							break;
						case "SHOWDIALOG_DESCRIPTION_ALBUM": // Показываем диалог описания
							assistent.setDescriptionMessage(getResources().getString(R.string.DD_message_album));
							assistent.DialogDescription_SetVisibility(View.VISIBLE);
							break;
						case "SELECT_ITEMRESTORE_MENU": // Выбор меню восстановления
							assistent.SelectMenuItem(3, false);
							break;
						case "SHOW_DIALOGIMPORT_ALBUM": // Показать диалоговое окно импорта альбома
							assistent.DialogImportAlbum_SetVisibility(View.VISIBLE);
							break;
						// Falls through with no break: it clears the menu highlights and then
						// opens the imitation menu exactly as OPEN_CATALOG_MENU does.
						case "CLICK_MAIN_MENU": // снимаем пометки и открываем главное меню
							assistent.UnselectMenuItems();
						case "OPEN_CATALOG_MENU":
							assistent.popupMenuSetVisible(true);
							break;
						case "CLICK_ITEMSEARCH_MENU": // Нажата меню "Найти альбомы"
							assistent.popupMenuSetVisible(false);
							assistent.DeselectMenuItem(0);
							assistent.dialogSearch_SetVisible(View.VISIBLE);
							break;
						case "CLOSE_DIALOG_RESTORE": // закрыть диалог восстановления
							assistent.dialogRestoreCatalog_SetVisible(View.INVISIBLE);
							break;
						// Along with flashing the reset button, it empties the imitation search
						// text and unchecks the imitation search item, so the state shown matches
						// a reset.
						case "SHOWHINT_BUTTONRESET_SEARCH": { // Мерцаем кнопкой "Сбросить" при поиске
							assistent.setTextSearch("");
							View button = assistent.getViewDialogSearch("button_reset");
							button.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.album_title));
							assistent.CheckedMenuItem(0, false);
							break;
						}
						case "MOVETO_BUTTONIMPORT_ALBUM": { // Мерцаем кнопкой импорта альбома
							View button = assistent.getDialogImportAlbum("buttonContinue");
							button.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.album_title));
							break;
						}
						case "CLICK_ITEMINTERVAL_MENU": // Нажата прямоугольная область
							assistent.popupMenuSetVisible(false);
							assistent.DeselectMenuItem(1);
							assistent.dialogInterval_SetVisible(View.VISIBLE);
							break;
						case "MOVETO_ITEMIMPORT_ALBUM": // Выбор пункта импорт меню альбома
							assistent.SelectItemPopupRecyclerView(1);
							break;
						case "MOVETO_BUTTONDESCRIPTION_ALBUM": { // мерцаем кнопкой "Продолжить" в диалоге описания
							View button = assistent.GetButtonContinueDescription();
							button.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.album_title));
							break;
						}
						case "CLOSE_MENU_ALBUM": // закрыть меню альбома
							assistent.popupRecyclerView_Close();
							break;
						case "MOVETO_BUTTONRESET_INTERVAL": { // Мерцаем кнопкой сброса интервала
							View button = assistent.getViewDialogInterval("button_reset");
							button.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.album_title));
							break;
						}
						case "MOVETO_BUTTONUPDATE_INTERVAL": { // Мерцаем кнопкой обновления интервала
							View button = assistent.getViewDialogInterval("button_update");
							button.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.album_title));
							break;
						}
						// Opens the album popup at the settings icon's position and clears the
						// highlight left from the previous pass through this popup.
						case "OPEN_MENU_ALBUM": { // Нажали на кнопку настроек в холдере
							View image = holderLibShot.image_menu;
							int x = assistent.GetViewLocationAbsoluteX(image);
							int y = assistent.GetViewLocationAbsoluteY(image, false);
							assistent.DeselectItemPopupRecyclerView();
							assistent.popupRecyclerView_Show(x, y);
							break;
						}
					}
				}
		);
		
		assistent.setCursorHand_SetVisibility(View.INVISIBLE); // прячем изображение курсора
		//////////////////////////////////// Начинаем водить стрелками и диалогами
		// Показываем заголовок
		assistent.AddAnimationShapeZoomScreen("none", 500,
		                                      getResources().getString(R.string.ALIB_caption),
		                                      -1);
		assistent.AddPause("none", 200);
		// Даты стрелками
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library1),
		                                0, 0, 210, 100, 1, true, false);
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library2),
		                                0, 0, 210, 100, 1, false, false);
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library3),
		                                0, 0, 230, 120, 1, false, true);
		assistent.AddPause("MOVETO_DATECREATED_ALBUM", 500);
		assistent.AddPause("SHOW_DATECREATED_ALBUM", 2000);
		assistent.AddPause("MOVETO_DATEUPDATE_ALBUM", 500);
		assistent.AddPause("SHOW_DATEUPDATE_ALBUM", 2000);
		assistent.AddPause("MOVETO_INFO_ALBUM", 500);
		assistent.AddPause("SHOW_INFO_ALBUM", 2000);
		// Параметры альбома
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library4),
		                                0, 0, 210, 100, 1, true, true);
		assistent.AddPause("MOVETO_COUNT_ALBUM", 500);
		assistent.AddPause("SHOW_COUNT_ALBUM", 2000);
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library5),
		                                0, 0, 220, 110, 1, true, true);
		assistent.AddPause("none", 300);
		// по нажатии на холдер будет открывать альбом
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library34),
		                                0,
		                                0,
		                                200,
		                                100,
		                                1,
		                                true,
		                                true);
		assistent.AddPause("MOVETO_HOLDER_ALBUM", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("none", 200);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("none", 500);
		// AddNode closes a section; the skip button jumps from the section recorded in
		// indexAnimationNode to the next one.
		assistent.AddNode();
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library6),
		                                0, 0, 210, 100, 1, true, true);
		// открываем меню
		assistent.AddPause("MOVETO_MENU_ALBUM", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("OPEN_MENU_ALBUM", 700);
		assistent.AddPause("none", 300);
		assistent.AddPause("MOVETO_ITEMEXPORT_ALBUM", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("CLOSE_MENU_ALBUM", 500);
		// экспорт фотографий по одной
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library7),
		                                0, 0, 210, 100, 1, true, false);
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library8),
		                                0, 0, 210, 100, 1, false, false);
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library9),
		                                0, 0, 210, 100, 1, false, false);
		assistent.AddAnimationMultiText("none",
		                                7000,
		                                getResources().getString(R.string.multitext_library10),
		                                0,
		                                0,
		                                250,
		                                120,
		                                1,
		                                false,
		                                false);
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library11),
		                                0,
		                                0,
		                                210,
		                                110,
		                                1,
		                                false,
		                                true);
		assistent.AddPause("MOVETO_MENU_ALBUM", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("OPEN_MENU_ALBUM", 700);
		assistent.AddPause("none", 300);
		// по нажатии на меню возникнет диалог импорта альбомов
		assistent.AddPause("MOVETO_ITEMIMPORT_ALBUM", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("CLOSE_MENU_ALBUM", 500);
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library13),
		                                0, 0, 190, 100, 1, true, false);
		assistent.AddAnimationMultiText("SHOW_DIALOGIMPORT_ALBUM",
		                                getResources().getString(R.string.multitext_library14),
		                                0,
		                                0,
		                                190,
		                                110,
		                                1,
		                                false,
		                                true);
		assistent.AddPause("none", 700);
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library15),
		                                0, 0,
		                                220,
		                                120,
		                                5,
		                                true,
		                                false);
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library16),
		                                0,
		                                0,
		                                220,
		                                120,
		                                5,
		                                false,
		                                true);
		assistent.AddPause("MOVETO_DATEIMPORT_ALBUM", 500);
		assistent.AddPause("SHOW_DATEIMPORT_ALBUM", 2000);
		
		// нажимаем продолжить
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("MOVETO_BUTTONIMPORT_ALBUM", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		// закрываем диалог
		assistent.AddPause("CLOSE_DIALOGIMPORT_ALBUM", 700);
		// снова открываем меню альбома
		assistent.AddPause("MOVETO_MENU_ALBUM", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("OPEN_MENU_ALBUM", 700);
		assistent.AddPause("none", 300);
		assistent.AddPause("MOVETO_ITEMSEND_ALBUM", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("CLOSE_MENU_ALBUM", 500);
		// Отправляем альбом
		assistent.AddAnimationMultiText("none", getResources().getString(R.string.multitext_library17), 0, 0, 200, 100, 1, true,
				false);
		assistent.AddAnimationMultiText("SHOWDIALOG_DESCRIPTION_ALBUM", getResources().getString(R.string.multitext_library18), 0, 0, 200, 110, 1, false, true);
		assistent.AddPause("none", 500);
		// вводим текст
		assistent.AddPause("MOVETO_TEXTDESCRIPTION_ALBUM", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("SET_TEXTDESCRIPTION_ALBUM", 300);
		// отправляем приложению
		assistent.AddPause("none", 500);
		assistent.AddPause("MOVETO_BUTTONDESCRIPTION_ALBUM", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		// закрываем диалог
		assistent.AddPause("CLOSE_DIALOGDESCRIPTION_ALBUM", 700);
		// Удаляем альбом
		assistent.AddPause("MOVETO_MENU_ALBUM", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("OPEN_MENU_ALBUM", 700);
		assistent.AddPause("none", 300);
		assistent.AddPause("MOVETO_ITEMDELETE_ALBUM", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("CLOSE_MENU_ALBUM", 500);
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library12),
		                                0, 0, 190, 110, 1, true, true);
		assistent.AddPause("none", 50);
		assistent.AddNode();
		// водим курсорчик на заголовок Программы и нажимаем на стрелочку рядом
		int x_curs0 = width / 2;
		int y_curs0 = height / 2;
		int x_tgt0 = width - Constants.GetPixelsDP(context, 24);
		int y_tgt0 = Constants.GetStatusBarHeight(context) / 2 + Constants.GetPixelsDP(context, 12);
		assistent.AddAnimationHand("none", 500, x_curs0, y_curs0,
		                           x_tgt0 - Constants.GetPixelsDP(context, 14), y_tgt0, false);
		
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library19),
		                                0, 0, 190, 100, 1, true, true);
		assistent.AddAnimationClickPoint("OPEN_CATALOG_MENU",100,x_tgt0,y_tgt0);
		// Menu positions are read while the script is built, and the numbers are copied into the
		// click steps. The click lands 16 dp to the right of the item's x.
		int x0 = assistent.getMenuItemPositionX();
		int y0 = assistent.getMenuItemPositionY(1);
		
		assistent.AddPause("none", 700);
		assistent.AddAnimationHand("none", 500, 0, 0, x0, y0, true);
		assistent.AddPause("none", 700);
		assistent.AddAnimationClickPoint("SELECT_ITEMINTERVAL_MENU",100,x0+Constants.GetPixelsDP(context,16),y0);
		assistent.AddPause("CLICK_ITEMINTERVAL_MENU", 1500);
		// Даем время ввести интервал
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library20),
		                                0, 0, 190, 100, 5, true, true);
		assistent.AddPause("MOVETO_DATEFROM_INTERVAL", 500);
		assistent.AddPause("none", 300);
		assistent.AddPause("MOVETO_BUTTONFROM_INTERVAL", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("SET_DATEFROM_INTERVAL", 700);
		assistent.AddPause("MOVETO_DATETO_INTERVAL", 500);
		assistent.AddPause("none", 300);
		assistent.AddPause("MOVETO_BUTTONTO_INTERVAL", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("SET_DATETO_INTERVAL", 700);
		assistent.AddPause("MOVETO_BUTTONUPDATE_INTERVAL", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("CLOSE_DIALOG_INTERVAL", 700);
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library21),
		                                0, 0, 200, 90, 1, true, true);
		// Открываем главное меню
		assistent.AddPause("MOVETO_MAIN_MENU", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("none", 500);
		assistent.AddPause("CLICK_MAIN_MENU", 50);
		// Сбрасываем интервал
		assistent.AddPause("none", 700);
		assistent.AddPause("MOVETO_ITEMINTERVAL_MENU", 500);
		assistent.AddPause("none", 700);
		
		// Read again for the interval item, because x0 and y0 are reused for each menu click in
		// the script.
		x0 = assistent.getMenuItemPositionX();
		y0 = assistent.getMenuItemPositionY(1);
		assistent.AddAnimationClickPoint("SELECT_ITEMINTERVAL_MENU",100,x0+Constants.GetPixelsDP(context,16),y0);
		assistent.AddPause("CLICK_ITEMINTERVAL_MENU", 1500);
		assistent.AddPause("MOVETO_BUTTONRESET_INTERVAL", 500);
		assistent.AddPause("none", 300);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("none", 500);
		assistent.AddPause("CLOSE_DIALOG_INTERVAL", 700);
		
		assistent.AddPause("none", 50);
		assistent.AddNode();
		// Ищем меню НАЙТИ
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library22),
		                                0, 0, 220, 110, 1, true, true);
		// Открываем главное меню
		assistent.AddPause("MOVETO_MAIN_MENU", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("none", 500);
		assistent.AddPause("CLICK_MAIN_MENU", 50);
		// показываем диалог
		assistent.AddPause("none", 700);
		assistent.AddPause("MOVETO_ITEMSEARCH_MENU", 500);
		assistent.AddPause("none", 700);
		x0 = assistent.getMenuItemPositionX();
		y0 = assistent.getMenuItemPositionY(0);
		assistent.AddAnimationClickPoint("SELECT_ITEMSEARCH_MENU",100,x0+Constants.GetPixelsDP(context,16),y0);
		assistent.AddPause("CLICK_ITEMSEARCH_MENU", 1500);
		// Даем время ввести поиск и нажать на кнопку ОК
		assistent.AddPause("MOVETO_EDIT_SEARCH", 500);
		assistent.AddPause("SHOWHINT_EDIT_SEARCH", 2000);
		assistent.AddPause("SETTEXT_EDIT_SEARCH", 250);
		assistent.AddPause("MOVETO_BUTTONOK_SEARCH", 500);
		assistent.AddPause("SHOWHINT_BUTTONOK_SEARCH", 2000);
		assistent.AddPause("none", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("CLOSE_DIALOG_SEARCH", 700);
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library23),
		                                0, 0, 200, 90, 1, true, true);
		
		// Открываем главное меню
		assistent.AddPause("MOVETO_MAIN_MENU", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("none", 500);
		assistent.AddPause("CLICK_MAIN_MENU", 50);
		// показываем диалог
		assistent.AddPause("none", 700);
		assistent.AddPause("MOVETO_ITEMSEARCH_MENU", 500);
		assistent.AddPause("none", 700);
		x0 = assistent.getMenuItemPositionX();
		y0 = assistent.getMenuItemPositionY(0);
		assistent.AddAnimationClickPoint("SELECT_ITEMSEARCH_MENU",100,x0+Constants.GetPixelsDP(context,16),y0);
		assistent.AddPause("CLICK_ITEMSEARCH_MENU", 1500);
		assistent.AddPause("MOVETO_BUTTONRESET_SEARCH", 500);
		assistent.AddPause("SHOWHINT_BUTTONRESET_SEARCH", 2000);
		assistent.AddPause("none", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("CLOSE_DIALOG_SEARCH", 700);
		assistent.AddPause("none", 50);
		assistent.AddNode();
		
		// обмен информации
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library24),
		                                0, 0, 210, 110, 1, true, false);
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library25),
		                                0, 0, 210, 110, 1, false, true);
		// Открываем главное меню
		assistent.AddPause("MOVETO_MAIN_MENU", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("none", 500);
		assistent.AddPause("CLICK_MAIN_MENU", 50);
		// будет про резервные копии
		assistent.AddPause("none", 700);
		assistent.AddPause("MOVETO_ITEMBACKUP_MENU", 500);
		assistent.AddPause("none", 700);
		x0 = assistent.getMenuItemPositionX();
		y0 = assistent.getMenuItemPositionY(2);
		assistent.AddAnimationClickPoint("SELECT_ITEMBACKUP_MENU",100,x0+Constants.GetPixelsDP(context,16),y0);
		assistent.AddPause("CLICK_ITEMBACKUP_MENU", 1500);
		assistent.AddPause("none", 50);
		assistent.AddNode();
		
		// Восстановление резервной копии
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library26),
		                                0, 0, 220, 110, 1, true, false);
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library27),
		                                0, 0, 210, 110, 1, false, true);
		// Открываем главное меню
		assistent.AddPause("MOVETO_MAIN_MENU", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("none", 500);
		assistent.AddPause("CLICK_MAIN_MENU", 50);
		// будет про резервные копии
		assistent.AddPause("none", 700);
		assistent.AddPause("MOVETO_ITEMRESTORE_MENU", 500);
		assistent.AddPause("none", 700);
		x0 = assistent.getMenuItemPositionX();
		y0 = assistent.getMenuItemPositionY(3);
		assistent.AddAnimationClickPoint("SELECT_ITEMRESTORE_MENU",100,x0+Constants.GetPixelsDP(context,16),y0);
		assistent.AddPause("CLICK_ITEMRESTORE_MENU", 1500);
		
		assistent.AddPause("none", 700);
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library28),
		                                0, 0, 220, 110, 5, true, true);
		assistent.AddPause("MOVETO_SPINNER_RESTORE", 500);
		assistent.AddPause("SHOWHINT_SPINNER_RESTORE", 2000);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library29),
		                                0, 0, 200, 80, 5, true, true);
		assistent.AddPause("MOVETO_RADIOBUTTON_MERGE_RESTORE", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("SELECT_RADIOBUTTON_MERGE_RESTORE", 300);
		
		assistent.AddPause("MOVETO_BUTTONOK_RESTORE", 500);
		assistent.AddPause("SHOWHINT_BUTTONOK_RESTORE", 2000);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("CLOSE_DIALOG_RESTORE", 700);
		
		assistent.AddPause("none", 50);
		assistent.AddNode();
		// Сброс отметок печати
		assistent.AddAnimationMultiText("none",
		                                getResources().getString(R.string.multitext_library30),
		                                0, 0, 210, 110, 1, true, true);
		assistent.AddPause("MOVETO_MAIN_MENU", 500);
		assistent.AddPause("CLICK_CURSOR", 100);
		assistent.AddPause("none", 500);
		assistent.AddPause("CLICK_MAIN_MENU", 50);
		
		assistent.AddPause("none", 700);
		assistent.AddPause("MOVETO_ITEMCLEAR_MENU", 500);
		assistent.AddPause("none", 700);
		x0 = assistent.getMenuItemPositionX();
		y0 = assistent.getMenuItemPositionY(4);
		assistent.AddAnimationClickPoint("SELECT_ITEMCLEAR_MENU",100,x0+Constants.GetPixelsDP(context,16),y0);
		assistent.AddPause("CLICK_ITEMCLEAR_MENU", 1500);
		assistent.AddPause("none", 50);
		assistent.AddNode();
		/////////////////////////////////////////////////// ПЕЧАТАЕМЫЕ ФОТОГРАФИИ
		// Описание печатаемых фотографий, по возможности отсюда. А нет ничего, то об этом скажем
		if (countShot > 0) {
			assistent.AddAnimationMultiText("none",
			                                getResources().getString(R.string.multitext_library31),
			                                0, 0, 200, 90, 1, true, true);
			assistent.AddPause("MOVETO_HOLDER_ALBUM", 500);
			assistent.AddPause("none", 300);
			assistent.AddPause("CLICK_CURSOR", 100);
			assistent.AddPause("OPEN_ALBUM_SHOTS", 700);
			assistent.AddPause("GET_HOLDER_SHOT", 1500);
			assistent.AddAnimationMultiText("none", getResources().getString(R.string.multitext_library33), 0, 0, 200, 90, 1, true, true);
			assistent.AddPause("CLICK_CURSOR", 100);
			assistent.AddPause("SELECT_SHOT_PRINT", 1500); // выбираем фотографию для печати
			assistent.AddPause("CLICK_CURSOR", 100);
			assistent.AddPause("DESELECT_SHOT_PRINT", 1500);
			
			assistent.AddPause("none", 700);
		} else {
			// Сообщаем об отсутствии
			assistent.AddAnimationMultiText("none",
			                                getResources().getString(R.string.multitext_library32),
			                                0, 0, 200, 110, 1, true, true);
			assistent.AddPause("none", 50);
		}
		
		assistent.AddNode();
		
		// The last step hides the hand, and its key STOP_ANIMATION_PROCESS removes the overlay
		// through stopAssistent.
		assistent.AddAnimationHideHand("STOP_ANIMATION_PROCESS", 150);
		assistent.AddPause("none", 50);
		assistent.AddNode();
		indexAnimationNode = -1;
		// Set before starting, so that back or pause can stop the tutorial from its very first
		// step.
		runAssistent = true;
		
		assistent.StartAnimation();
	}
	
	/**
	 * Asks for the text sent with the album archive, prefilled with the album's description. Send
	 * treats empty text as no description, and it starts the send only while action_lib is still
	 * ACTION_SEND. Cancel resets action_lib.
	 */
	private void showDescription(String dataAlbum) {
		TextView textView;
		Button send, cancel;
		EditText editTextEx;
		String message;
		
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_description);
		dialog.setTitle(getResources().getString(R.string.DSS_title));
		textView = dialog.findViewById(R.id.textMessage);
		send = dialog.findViewById(R.id.button_DD_ok);
		send.setText(R.string.DD_send);
		cancel = dialog.findViewById(R.id.button_DD_CANCEL);
		cancel.setVisibility(View.VISIBLE);
		
		message = getResources().getString(R.string.DD_message_album);
		textView.setText(message);
		
		editTextEx = dialog.findViewById(R.id.edit_DD);
		editTextEx.setText(dataAlbum);
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// сохраняем и закрываем диалог
				dialog.dismiss();
				// Сохраняем сообщение
				String messageT = Constants.getStringEditView(editTextEx);
				if (Constants.isEmpty(messageT)) messageT = null;
				if (action_lib == ACTION_SEND) {
					actionSendAlbum(messageT);
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				action_lib = ACTION_NONE;
			}
		});
		dialog.getWindow().setBackgroundDrawableResource(R.color.colorPanel);
		dialog.show();
	}
	
	/**
	 * Opens the interval picker with the current bounds. A fromDate of -100 means nothing is
	 * applied: selectedDialog is cleared only when toDate is not -100 as well. Any other pair is
	 * applied only when it differs from the current bounds, after selection and printed marks are
	 * cleared.
	 */
	private void showDialogInterval() {
		Bundle args = new Bundle();
		args.putLong("from_date", dateFrom);
		args.putLong("to_date", dateTo);
		
		FragmentDateInterval frag_date_interval = new FragmentDateInterval();
		frag_date_interval.setArguments(args);
		frag_date_interval.setCancelable(false);
		frag_date_interval.setStyle(0, R.style.Dialog);
		
		frag_date_interval.setChangeDateListener((fromDate, toDate, visible) -> {
			if (fromDate == -100) {
				if (toDate != -100) {
					selectedDialog = DIALOG_NONE;
				}
			} else
				// Убираем пометки
				if (dateFrom != fromDate || dateTo != toDate) {
					adapter_lib.clear_selected();
					adapter_lib.clear_printed();
					updateDate(fromDate, toDate);
				}
		});
		selectedDialog = DIALOG_INTERVAL;
		frag_date_interval.show(getSupportFragmentManager(), "DIALOG_DATE");
	}
	
	/**
	 * Builds the progress dialog from action_lib. Restore and import show a percent text and a
	 * determinate bar with no cancel button. Backup, export and send also get a cancel button.
	 * ACTION_NONE, used when deleting, keeps the layout as inflated, and onLoadFinished hides it
	 * once the library cursor arrives.
	 */
	private void showDialogProgress() {
		dialogProgress = new Dialog(this, R.style.Dialog);
		dialogProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogProgress.setContentView(R.layout.dialog_progress);
		dialogProgress.setCancelable(false);
		if (action_lib == ACTION_RESTORE || action_lib == ACTION_IMPORT) {
			progress_text = dialogProgress.findViewById(R.id.textview_progress);
			progress_text.setVisibility(View.VISIBLE);
			progressbar = dialogProgress.findViewById(R.id.progressbar_DP);
			progressbar.setVisibility(View.VISIBLE);
			dialogProgress.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
			// Устанавливаем сообщение в зависимости от действия
			TextView message_progress = dialogProgress.findViewById(R.id.message_DP);
			if (action_lib == ACTION_RESTORE)
				message_progress.setText(getResources().getString(R.string.message_DP_restorelib));
			if (action_lib == ACTION_IMPORT)
				message_progress.setText(getResources().getString(R.string.message_DP_importlib));
		}
		
		if ((action_lib == ACTION_BACKUP) || (action_lib == ACTION_EXPORT) || (action_lib == ACTION_SEND)) {
			dialogProgress.findViewById(R.id.layout_button_cancel).setVisibility(View.VISIBLE);
			progress_text = dialogProgress.findViewById(R.id.textview_progress);
			progress_text.setVisibility(View.VISIBLE);
			progressbar = dialogProgress.findViewById(R.id.progressbar_DP);
			progressbar.setVisibility(View.VISIBLE);
			dialogProgress.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
			progress_button = dialogProgress.findViewById(R.id.DP_buttonCANCEL);
			progress_button.setOnClickListener(view -> {
				if (saver_lib != null) {
					// Only raises the task's flag. The zipping loop checks it before each write,
					// deletes its partial files and cancels the task, while the restore pass never
					// checks it.
					saver_lib.Cancel(true);
				}
			});
			progress_button.setVisibility(View.VISIBLE);
			// Устанавливаем сообщение в зависимости от действия
			TextView message_progress = dialogProgress.findViewById(R.id.message_DP);
			if (action_lib == ACTION_BACKUP)
				message_progress.setText(getResources().getString(R.string.message_DP_backuplib));
			if (action_lib == ACTION_EXPORT)
				message_progress.setText(getResources().getString(R.string.message_DP_exportlib));
			if (action_lib == ACTION_SEND)
				message_progress.setText(getResources().getString(R.string.message_DP_sendlib));
		}
		Window window = dialogProgress.getWindow();
		if (window != null) {
			window.setBackgroundDrawableResource(R.color.colorPanel);
			window.getAttributes().windowAnimations = R.style.DialogAnimation;
		}
		dialogProgress.show();
	}
	
	/**
	 * Clears the flag first, then closes the imitation dialogs and any shot grid (undoing a
	 * tutorial print mark), stops the animations and detaches the overlay.
	 */
	private void stopAssistent() {
		runAssistent = false;
		assistent.HideDialogLibrary();
		closeShotsAlbum();
		assistent.StopAnimations();
		((RelativeLayout) findViewById(R.id.layout_main)).removeView(assistent);
		ASSISTENT_PAUSED = false;
	}
	
	/**
	 * Slides the shot grid in from the left, or out to the left, over 250 ms. For a grid 1080
	 * pixels wide, it moves from −1080 to 0 when opening. Visibility and menu items change only
	 * when the animation ends. On closing, it also shows the library again, stores the print marks
	 * and empties the shot adapter.
	 */
	public void AlbumRVSetVisibility(final boolean flag) {
		TranslateAnimation animation;
		final Toolbar toolbar;
		final int visible;
		
		toolbar = findViewById(R.id.toolbar);
		visible = flag ? View.VISIBLE:View.INVISIBLE;
		if (flag) {
			animation = new TranslateAnimation(-rv_shot.getWidth(), 0, 0, 0);
			toolbar.setTitle(getResources().getString(R.string.ALIB_caption_album));
		} else
			animation = new TranslateAnimation(0, -rv_shot.getWidth(), 0, 0);
		
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// отъезжаем
				showMenuActivity();
				rv_shot.setVisibility(visible);
				if (visible == View.INVISIBLE) {
					toolbar.setTitle(getResources().getString(R.string.ALIB_caption));
					rv_library.setVisibility(View.VISIBLE);
					// Проверяем, были ли напечатаны фотографии
					orderPrintedShot();
					adapter_shot.clearItems();
				}
			}
		});
		animation.setDuration(250);
		rv_shot.startAnimation(animation);
	}
	
	/**
	 * Shows the modal spinner and runs FileSaver with the chosen file name and quality. The flag
	 * "1" means a plain JPEG for sharing, and "0" means a save to the gallery.
	 */
	public void ExportShotFromAlbum(String fileName, int percentExport) {
		DialogProgressSetVisible(true);
		FileSaver fileSaver = new FileSaver();
		String flagSend = "0";
		if (action_sendshot) flagSend = "1";
		fileSaver.execute(fileName, String.valueOf(percentExport), flagSend); // отправляем на сохранение
	}
	
	/**
	 * Idempotent both ways: showing twice keeps one dialog, and hiding with no dialog does
	 * nothing.
	 */
	public void ShowProgressModal(boolean flag) {
		if (flag) {
			if (progressModal == null) {
				progressModal = new DialogProgress(this);
				progressModal.show();
			}
		} else {
			if (progressModal != null) {
				progressModal.dismiss();
				progressModal = null;
			}
		}
		
	}
	
	/**
	 * The action is set before AddSaver_Lib, so the progress dialog carries the backup message and
	 * a cancel button.
	 */
	public void backupLIB() {
		action_lib = ACTION_BACKUP;
		AddSaver_Lib();
		String[] paramSave = new String[1];
		paramSave[0] = "BACKUP";
		saver_lib.execute(paramSave);
	}
	
	/**
	 * Edits an album's description. The text and id are kept in fields so the dialog can be
	 * rebuilt after recreation. OK writes only when the trimmed text changed, or always when
	 * recreated. After recreation the stored text is the edited one, so comparing against it could
	 * not detect a change. After writing, the adapter gets a fresh library cursor and redraws that
	 * album.
	 */
	public void changeDescription(String dataMessage, long id, boolean recreated) {
		String description;
		
		Button buttonOk, buttonCancel;
		TextView textView;
		storeDescription = dataMessage;
		storeId = id;
		if (dataMessage != null) description = dataMessage.trim();
		else description = "";
		
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_description);
		dialog.setTitle(getResources().getString(R.string.DD_title));
		changedDescriptionText = dialog.findViewById(R.id.edit_DD);
		// Only an existing description is prefilled, along with the "change" wording; otherwise
		// the layout's default text stays.
		if (!Constants.isEmpty(description)) {
			changedDescriptionText.setText(description);
			textView = dialog.findViewById(R.id.textMessage);
			textView.setText(getResources().getString(R.string.DD_change_message));
		}
		buttonOk = dialog.findViewById(R.id.button_DD_ok);
		buttonCancel = dialog.findViewById(R.id.button_DD_CANCEL);
		buttonCancel.setVisibility(View.VISIBLE);
		buttonOk.setOnClickListener(view -> {
			// закрываем диалог и обновляем данные в базе
			dialog.dismiss();
			selectedDialog = DIALOG_NONE;
			String newDescription = getDescription();
			if (recreated || !newDescription.equals(description)) {
				db_shots.updateDescription(id, newDescription);
				adapter_lib.updateCursorData(db_shots.getAllLibrary());
				adapter_lib.updateItemById(id);
			}
		});
		buttonCancel.setOnClickListener(view -> {
			selectedDialog = DIALOG_NONE;
			dialog.dismiss();
		});
		dialog.getWindow().setBackgroundDrawableResource(R.color.colorPanel);
		selectedDialog = DIALOG_CHANGE_INFO;
		dialog.show();
	}
	
	/**
	 * Exports or shares one shot. The file name is built from the first three arguments, so
	 * ["12","3","5",...] opens ".../Shots/12_3_5.jpeg". If the first decode gives no bitmap, it
	 * calls Constants.encryptFile, decodes again and calls encryptFile once more. Any exception
	 * leaves without a dialog.
	 */
	public void exportShot(String[] args) {
		String fileName = DIRECTORY_SHOTS + args[0] + "_" +
				args[1] + "_" + args[2] + ".jpeg";
		try {
			imageShot = BitmapFactory.decodeFile(fileName);
			if (imageShot == null) {
				Constants.encryptFile(fileName);
				imageShot = BitmapFactory.decodeFile(fileName);
				Constants.encryptFile(fileName);
			}
		} catch (Exception e) {
			return;
		}
		paramExport = args;
		Bundle dataFragment = new Bundle();
		dataFragment.putBoolean("action_type", action_sendshot);
		dataFragment.putInt("app_state",Constants.APPPRO);
		FragmentExportShot frag_dialog_export = new FragmentExportShot();
		frag_dialog_export.setArguments(dataFragment);
		frag_dialog_export.setStyle(0, R.style.Dialog);
		frag_dialog_export.setCancelable(false);
		frag_dialog_export.setFormatName(args[3]);
		// The initial size estimate uses 80 percent quality; the quality listener recomputes it
		// for each change.
		frag_dialog_export.setFileSize(getSizeImageShot(imageShot, 80));
		
		frag_dialog_export.setExportShotListener((file_name, percent) -> {
			String fileName1;
			// Sharing writes to the temp directory, and exporting writes to DCIM on external
			// storage. Both add ".jpeg", which DialogProgressSetVisible strips again for the share
			// text.
			if (action_sendshot) {
				fileName1 = Constants.getDirectoryTemp(context) + file_name + ".jpeg";
			} else {
				fileName1 = Constants.GetExternalSDirectory() + "/" + Environment.DIRECTORY_DCIM + "/" +
						file_name + ".jpeg";
			}
			FileNameSend = fileName1;
			ExportShotFromAlbum(fileName1, percent);
		});
		frag_dialog_export.setChangeQualityListener(percentExport -> frag_dialog_export.setFileSize(getSizeImageShot(imageShot, percentExport)));
		
		frag_dialog_export.setCloseDialogExportListener(cancel -> {
			if (!cancel) selectedDialog = DIALOG_NONE;
		});
		// Recorded together with paramExport, so onStart can rebuild the same dialog after
		// recreation.
		selectedDialog = action_sendshot ? DIALOG_SEND:DIALOG_EXPORT;
		frag_dialog_export.show(getSupportFragmentManager(), "DIALOG_EXPORT");
	}
	
	
	/**
	 * Returns the trimmed text of the description dialog, or "" when that dialog was never built.
	 * onSaveInstanceState saves it.
	 */
	public String getDescription() {
		if (changedDescriptionText != null) {
			return changedDescriptionText.getText().toString().trim();
		}
		return "";
	}
	
	/**
	 * Lets restoreSaverLib hand this instance to the task from inside its lambdas.
	 */
	public ActivityLibrary getParentActivity() {
		return this;
	}
	
	/**
	 * Shows every album again; the task calls it after a restore or import. The search and
	 * interval fields and the DBShots library query are always reset. Menu checks, selection,
	 * filters and swap action 0 are reset only once the activity has passed its first onStop.
	 */
	public void loadAllDataDB() {
		str_search = null;
		dateFrom = 0;
		dateTo = 0;
		db_shots.ResetLibQuery();
		query = new String[1];
		query[0] = "ALLDATA";
		
		// не нужно, когда это событие происходит при восстановлении из потока
		if (!recreatedActivity) {
			item_found.setChecked(false);
			item_interval.setChecked(false);
			adapter_lib.clear_selected();
			db_shots.resetFilterLib();
			adapter_lib.setSwapAction(0);
		}
		setQueryLibrary();
		updateLoader();
	}
	
	/**
	 * Back stops the tutorial first, then closes an open album, and only from the library grid
	 * leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (runAssistent) {
			stopAssistent();
			return;
		}
		if (type_loader == LOADER_SHOTS) closeAlbum();
		else super.onBackPressed();
	}
	
	/**
	 * Order matters here. Directories and the database come first, then the adapters. Saved state
	 * is restored next, including action_lib before a surviving task shows its progress dialog.
	 * Listeners are then wired, the task is relinked, and only after that does the library loader
	 * start.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int typeLoader;
		ArrayList<Integer> selectId;
		ArrayList<RecordShot> printedShots;
		
		action_lib = ACTION_NONE; // устанавливаем ожидание
		// Stays true until the first onStop, so dialogs and data that follow recreation are
		// treated as restored state.
		recreatedActivity = true;
		super.onCreate(savedInstanceState);
		
		model = new ViewModelProvider(this).get(SharedViewModel.class);
		// определяем приложение
		Constants.APPPRO = Constants.lockedAppPref(this);
		
		setContentView(R.layout.activity_library);
		
		context = this;
		DIRECTORY_TEMP = this.getExternalFilesDir(
				Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Temp/"; // для временных файлов
		DIRECTORY_BACKUP = Constants.GetExternalSDirectory() + "/FaceShot/Backup/";
		DIRECTORY_SHOTS = this.getExternalFilesDir(
				Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Shots/";
		// Album archives and backups share one directory; both are created right away, so later
		// scans and writes find them in place.
		DIRECTORY_ALBUM = DIRECTORY_BACKUP;
		
		// каталог под резервные копии  создаем всегда сразу
		File file = new File(DIRECTORY_ALBUM);
		if (!file.exists()) file.mkdirs();
		
		file = new File(DIRECTORY_BACKUP);
		if (!file.exists()) file.mkdirs();
		
		file = new File(DIRECTORY_TEMP);
		if (!file.exists()) file.mkdirs();
		
		setSupportActionBar(findViewById(R.id.toolbar));
		// устанавливаем кнопку возврата
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// задаем заголовок
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		rv_library = findViewById(R.id.rv_library);
		rv_shot = findViewById(R.id.rv_shot);
		
		((SimpleItemAnimator) rv_library.getItemAnimator()).setSupportsChangeAnimations(false);
		((SimpleItemAnimator) rv_shot.getItemAnimator()).setSupportsChangeAnimations(false);
		
		db_shots = new DBShots(this);
		
		query = new String[1];
		query[0] = "ALLDATA";
		// The library query must be set before the loader starts, since the loader's first load
		// reads it.
		setQueryLibrary();
		db_shots.open();
		
		type_loader = LOADER_LIBRARY;
		needOpenAlbum = false;
		adapter_lib = new LibraryAdapter(this, null);
		adapter_shot = new ShotAdapter(this);
		
		visibleItemmSelectall = false;
		// восстанавливаем сохраненное состояние
		if (savedInstanceState != null) {
			// The saved text has the form "id,description" and is split at the first comma, so the
			// description may contain commas. For example, "42,Trip, summer" gives id 42 and the
			// description "Trip, summer".
			selectedDialog = savedInstanceState.getInt("active_dialog_lib", 0);
			if (selectedDialog == DIALOG_CHANGE_INFO) {
				// извлекаем данные для диалога: "id,описание"
				String dataMessage = savedInstanceState.getString("data_description");
				int indexDelimiter = dataMessage.indexOf(",");
				storeId = Integer.parseInt(dataMessage.substring(0, indexDelimiter));
				storeDescription = dataMessage.substring(indexDelimiter + 1);
			}
			action_lib = savedInstanceState.getInt("action_lib", 0);
			if (selectedDialog == DIALOG_EXPORT || selectedDialog == DIALOG_SEND)
				paramExport = savedInstanceState.getStringArray("param_export_lib");
			// An open restore or import dialog implies its action, so the progress dialog shown
			// after OK gets the right layout.
			if (selectedDialog == DIALOG_RESTORE) action_lib = ACTION_RESTORE;
			if (selectedDialog == DIALOG_IMPORT) action_lib = ACTION_IMPORT;
			
			// The DBShots filters are restored before the first load, so the library grid comes
			// back with the same filter.
			db_shots.setIntervalLibrary(savedInstanceState.getString("interval_query_lib", null));
			db_shots.setSearchLibrary(savedInstanceState.getString("search_query_lib", null));
			typeLoader = savedInstanceState.getInt("type_loader_lib", 0);
			// The shot grid is reopened only after the first library cursor arrives, in
			// onLoadFinished.
			if (typeLoader == LOADER_SHOTS) needOpenAlbum = true;
			
			if (needOpenAlbum) {
				dataOpenAlbum = savedInstanceState.getStringArray("open_album_lib");
				adapter_lib.setIndexOpenAlbum(Integer.parseInt(dataOpenAlbum[0]));
			}
			dateFrom = savedInstanceState.getLong("date_from_lib");
			dateTo = savedInstanceState.getLong("date_to_lib");
			str_search = savedInstanceState.getString("search_lib", null);
			
			// Print marks are restored only in shot mode, and selections only in library mode.
			// This mirrors what onSaveInstanceState writes.
			if (typeLoader == LOADER_SHOTS) {
				// Помечаем фотографии для печати
				printedShots = savedInstanceState.getParcelableArrayList("list_print_shots");
				if (printedShots != null) adapter_shot.setSelectedItems(printedShots);
				
				// Читаем список ранее напечатанных фотографий
				selectId = savedInstanceState.getIntegerArrayList("list_printed_lib");
				if (selectId != null) adapter_lib.setPrintedItems(selectId);
				
			} else {
				// Читаем ранее выделенные сообщения и выбираем их кроме всего прочего
				selectId = savedInstanceState.getIntegerArrayList("list_selected_lib");
				if (selectId != null) {
					adapter_lib.setSelectedItems(selectId);
					if (selectId.size() > 0) visibleItemmSelectall = true;
				}
			}
		}
		
		countColumn = 2;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			countColumn = 3;
		
		// Recycle View
		RecyclerView.LayoutManager itemManager = new GridLayoutManager(this, countColumn);
		rv_library.setLayoutManager(itemManager);
		rv_library.setAdapter(adapter_lib);
		
		itemManager = new GridLayoutManager(this, countColumn);
		rv_shot.setLayoutManager(itemManager);
		rv_shot.setAdapter(adapter_shot);
		
		adapter_shot.setOnExportShotListener(data -> {
			// The seventh item is "0" for an export to the gallery; any other value means a share.
			action_sendshot = !data[6].equals("0"); // или отправка или экспорт фотографии
			exportShot(data);
		});
		
		// Deletes one shot through the shot query: "DELETE" followed by its three key values, with
		// swap type 2. The flag lets onLoadFinished close the album once the deletion empties it.
		adapter_shot.setOnDeleteShotListener(data_shot -> {
			process_DeleteShotFromOpenAlbum = true; // помечаем удаление фотографии из открытого альбома
			adapter_shot.setSwapType(2);
			query_shot = new String[4];
			query_shot[0] = "DELETE";
			query_shot[1] = data_shot[0];
			query_shot[2] = data_shot[1];
			query_shot[3] = data_shot[2];
			db_shots.setQueryShot(query_shot);
			updateLoader();
		});
		
		// Когда изменяем описание альбома
		adapter_lib.setOnDescriptionAlbumListener((description, id) -> changeDescription(description, id, false));
		
		// Открываем фотографии альбома
		adapter_lib.setOnOpenlbumListener(dataAlbum -> openAlbum(dataAlbum));
		
		// Передаем данные в EditShot
		adapter_lib.setOnOpenImageAlbumListener(dataAlbum -> openImageAlbum(dataAlbum));
		
		// Импорт альбома
		adapter_lib.setOnImportAlbumListener(() -> {
			action_lib = ACTION_IMPORT;
			dialogRestoreLib_show(ACTION_IMPORT);
		});
		
		// Отправка альбома другим приложениям
		adapter_lib.setOnSendAlbumListener((id_album_, description_album) -> {
			action_lib = ACTION_SEND;
			id_album = id_album_;
			showDescription(description_album);
		});
		
		// Экспорт альбома либо фотографии
		adapter_lib.setOnExportUnitListener(id_album -> {
			action_lib = ACTION_EXPORT;
			AddSaver_Lib();
			
			String[] paramSave = new String[id_album.length + 1];
			paramSave[0] = "EXPORT";
			if (id_album[0] != -100) for (int i = 0; i < id_album.length; i++)
				paramSave[i + 1] = String.valueOf(id_album[i]);
			else paramSave[1] = "ALL";
			
			saver_lib.execute(paramSave);
			
		});
		
		// Entering selection mode vibrates and shows the select-all item; leaving it hides the
		// item.
		adapter_lib.setOnChangeSelectedModeListener(mode -> {
			if (mode) {
				Constants.Vibrate(context);
				item_selectall.setVisible(true);
			} else item_selectall.setVisible(false);
		});
		
		// Удаление в фоновом режиме
		adapter_lib.setOnDeleteItemListener(data -> {
			action_lib = ACTION_NONE;
			showDialogProgress();
			query = new String[data.size() + 1];
			query[0] = "DELETE";
			for (int i = 0; i < data.size(); i++) {
				query[i + 1] = String.valueOf(data.get(i));
			}
			
			if (type_loader == LOADER_LIBRARY) setQueryLibrary();
			updateLoader();
		});
		
		// A task saved by the previous instance is picked up and, if still running, relinked along
		// with its dialog.
		if (model.getTask() != null) {
			saver_lib = (SaverDB_LIB) model.getTask();
			restoreSaverLib();
		}
		
		// Id 0 is LOADER_LIBRARY, matching the type_loader set above.
		androidx.loader.app.LoaderManager.getInstance(this).initLoader(0, null, this);
	}
	
	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The id tells the loader which DBShots query to run in the background.
		return new LibraryCursorLoader(this, db_shots, id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.library_menu, menu);
		
		item_interval = menu.findItem(R.id.ALIB_action_interval);
		item_found = menu.findItem(R.id.ALIB_action_found);
		
		item_selectall = menu.findItem(R.id.ALIB_action_select);
		if (visibleItemmSelectall) item_selectall.setVisible(true);
		
		item_backup = menu.findItem(R.id.ALIB_action_backup);
		item_restore = menu.findItem(R.id.ALIB_action_restore);
		item_reset = menu.findItem(R.id.ALIB_action_reset);
		item_assistent = menu.findItem(R.id.ALIB_action_assistent);
		
		// The tutorial item is hidden when the screen is not in portrait.
		if (!Constants.portraitOrientation(context)) {
			item_assistent.setVisible(false);
		}
		
		return true;
	}
	
	/**
	 * Dismisses any open dialogs and destroys both loaders before the database is closed, so no
	 * load runs against a closed DBShots.
	 */
	@Override
	protected void onDestroy() {
		// Возможно, диалог открыт уже
		if (dialogFound != null) dialogFound.dismiss();
		if (dialogRestoreLib != null) dialogRestoreLib.dismiss();
		
		androidx.loader.app.LoaderManager.getInstance(this).destroyLoader(LOADER_LIBRARY);
		androidx.loader.app.LoaderManager.getInstance(this).destroyLoader(LOADER_SHOTS);
		db_shots.close();
		super.onDestroy();
	}
	
	/**
	 * In library mode, after recreation with a task alive, a still-running backup, export or send
	 * keeps its progress dialog while the cursor is shown. A restore or import that has not
	 * finished drops the cursor altogether, because the task reloads when it ends. Otherwise the
	 * cursor is shown, the progress dialog hidden, and a pending album reopened. In shot mode,
	 * cursors from the library loader id are ignored.
	 */
	@Override
	public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {
		boolean showProgress, runTask;
		
		if (type_loader == LOADER_LIBRARY) {
			
			// Пока вращается процесс, то перерисовка не нужна
			showProgress = false;
			runTask = true;
			if (recreatedActivity) {
				if (saver_lib != null) {
					if (saver_lib.getActionLib() == ACTION_BACKUP ||
					    saver_lib.getActionLib() == ACTION_EXPORT ||
					    saver_lib.getActionLib() == ACTION_SEND) { // долгие операции
						if (saver_lib.getStatus() != AsyncTask.Status.FINISHED) {
							showProgress = true;
						}
					} else {
						if (saver_lib.getStatus() != AsyncTask.Status.FINISHED) runTask = false;
					}
					if (!runTask) return;
				}
			}
			adapter_lib.swapCursor(cursor);
			if (!showProgress) hideDialogProgress();
			if (needOpenAlbum) {
				needOpenAlbum = false;
				openAlbum(dataOpenAlbum);
			}
		} else if (type_loader == LOADER_SHOTS) {
			if (loader.getId() != LOADER_SHOTS) return;
			adapter_shot.swapCursor(cursor);
			// При удалении фотографии
			if (process_DeleteShotFromOpenAlbum)
				if (adapter_shot.getItemCount() == 0) closeAlbum(); // закрываем альбом
			process_DeleteShotFromOpenAlbum = false; // восстанавливаем исходное значение
		}
		
	}
	
	@Override
	public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
		// Only the library adapter releases its cursor here.
		adapter_lib.swapCursor(null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case android.R.id.home: {
				if (type_loader == LOADER_SHOTS) closeAlbum();
				else if (type_loader == LOADER_LIBRARY) {
					finish();
					// Runs after finish, so the fade animation applies to leaving this screen.
					overridePendingTransition(0, R.anim.fade_in); // анимация перехода
				}
			
			}
			
			break;
			case R.id.ALIB_action_backup: {
				backupLIB();
			}
			break;
			
			case R.id.ALIB_action_restore: {
				action_lib = ACTION_RESTORE;
				dialogRestoreLib_show(ACTION_RESTORE);
			}
			break;
			
			case R.id.ALIB_action_found: {
				openDialogSearch();
			}
			break;
			
			case R.id.ALIB_action_interval: {
				showDialogInterval();
			}
			break;
			
			case R.id.ALIB_action_reset: {
				// Print marks are cleared both in the database and in the adapter, which drives
				// the reset item's visibility in onPrepareOptionsMenu.
				db_shots.clearPrinted();
				adapter_lib.clearPrinted();
			}
			break;
			
			case R.id.ALIB_action_select: {
				// The adapter returns false when selection ends, and the item is then hidden.
				if (!adapter_lib.changeSelectedItem()) item_selectall.setVisible(false);
			}
			break;
			
			case R.id.ALIB_action_assistent: {
				showAssistent();
			}
			break;
			
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Leaving the screen stops the tutorial, and the modal spinner is dismissed after the
	 * superclass call.
	 */
	@Override
	protected void onPause() {
		if (runAssistent) {
			stopAssistent();
		}
		super.onPause();
		ShowProgressModal(false);
	}
	
	/**
	 * Only library mode adjusts items. The search and interval items stay enabled while active,
	 * even if no album is listed, so they can still be cleared. For example, a search with no hits
	 * gives count 0: search stays enabled, backup is disabled, and the tutorial item is hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (type_loader == LOADER_LIBRARY) { // режим библиотеки
			boolean checked_found, checked_interval, clear_printed, allitems;
			int count;
			
			checked_found = str_search != null;
			checked_interval = dateFrom != 0 || dateTo != 0;
			item_found.setChecked(checked_found);
			item_interval.setChecked(checked_interval);
			clear_printed = adapter_lib.printedShot();
			item_reset.setVisible(clear_printed);
			
			count = adapter_lib.getItemCount();
			if (item_assistent != null) item_assistent.setVisible(count != 0);
			
			allitems = count != 0;
			item_backup.setEnabled(allitems);
			if (checked_interval) item_interval.setEnabled(true);
			else item_interval.setEnabled(allitems);
			
			if (checked_found) item_found.setEnabled(true);
			else item_found.setEnabled(allitems);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * A running task is unlinked, kept in the view model, and its dialog dismissed, since the new
	 * instance shows its own. The dialog code, action, filters, dates, search and current grid are
	 * then saved, with print marks in shot mode or selections in library mode.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		String intervalQuery, searchQuery, dataMessage;
		ArrayList<RecordShot> printedShots;
		ArrayList<Integer> selectedPrint, selectedId;
		
		super.onSaveInstanceState(outState);
		
		if (saver_lib != null) {
			if (saver_lib.getStatus() == AsyncTask.Status.RUNNING) {
				saver_lib.unlinkActivity();
				model.setTask(saver_lib);
				if (dialogProgress != null) dialogProgress.dismiss();
			}
		}
		
		// Получаем данные условий запросов
		intervalQuery = db_shots.getIntervalLibrary();
		searchQuery = db_shots.getSearchLibrary();
		
		outState.putInt("action_lib", action_lib);
		outState.putInt("active_dialog_lib", selectedDialog);
		
		if (selectedDialog == DIALOG_CHANGE_INFO) {
			// Uses the "id,text" form that onCreate splits at the first comma.
			dataMessage = storeId + "," + getDescription();
			outState.putString("data_description", dataMessage);
		}
		if (selectedDialog == DIALOG_EXPORT || selectedDialog == DIALOG_SEND)
			outState.putStringArray("param_export_lib", paramExport);
		
		// Only non-empty filter strings are saved; onCreate reads an absent key as null.
		if (intervalQuery != null) if (!Constants.isEmpty(intervalQuery)) outState.putString(
				"interval_query_lib",
				intervalQuery);
		
		if (searchQuery != null) if (!Constants.isEmpty(searchQuery)) outState.putString(
				"search_query_lib",
				searchQuery);
		
		outState.putInt("type_loader_lib", type_loader);
		if (type_loader == LOADER_SHOTS) outState.putStringArray("open_album_lib",
		                                                         dataOpenAlbum);
		
		outState.putLong("date_from_lib", dateFrom);
		outState.putLong("date_to_lib", dateTo);
		
		if (str_search != null) outState.putString("search_lib", str_search);
		
		if (type_loader == LOADER_SHOTS) {
			// Добавляем данные выбранных фотографий
			printedShots = adapter_shot.getChangedItems();
			if (printedShots.size() > 0) outState.putParcelableArrayList("list_print_shots", printedShots);
			
			// различаем типы LOADER для печатаемых фотографий
			selectedPrint = adapter_lib.getPrintedItems();
			if (selectedPrint.size() > 0) outState.putIntegerArrayList("list_printed_lib",
			                                                           selectedPrint);
		}
		
		if (type_loader == LOADER_LIBRARY) {
			// Добавляем список помеченных к обработке строк
			selectedId = adapter_lib.getSelectedItems();
			if (selectedId.size() > 0) outState.putIntegerArrayList("list_selected_lib", selectedId);
		}
	}
	
	/**
	 * Interval, export and send dialogs are rebuilt on every start. Search, restore, import and
	 * description dialogs are rebuilt only on the first start after onCreate.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		switch (selectedDialog) {
			case DIALOG_INTERVAL: {
				showDialogInterval();
			}
			break;
			case DIALOG_EXPORT: {
				action_sendshot = false;
				exportShot(paramExport);
			}
			break;
			case DIALOG_SEND: {
				action_sendshot = true;
				exportShot(paramExport);
			}
			break;
		}
		
		if (recreatedActivity) {
			switch (selectedDialog) {
				case DIALOG_SEARCH:
					openDialogSearch();
					break;
				case DIALOG_RESTORE:
					dialogRestoreLib_show(ACTION_RESTORE);
					break;
				case DIALOG_IMPORT:
					dialogRestoreLib_show(ACTION_IMPORT);
					break;
				case DIALOG_CHANGE_INFO:
					changeDescription(storeDescription, storeId, true);
					break;
			}
		}
	}
	
	/**
	 * After this, later starts of the same instance no longer reopen dialogs, and loadAllDataDB
	 * resets the menu and filters in full.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		recreatedActivity = false;
	}
	
	/**
	 * Switches to the shot grid of the album given by data[0] and data[1]. Copies of both are kept
	 * for the saved state, the shot query is set to all its shots with swap type 1, and the loader
	 * restarts under the shots id.
	 */
	public void openAlbum(String[] data) {
		type_loader = LOADER_SHOTS;
		
		AlbumRVSetVisibility(true);
		rv_library.setVisibility(View.INVISIBLE);
		adapter_shot.setSwapType(1);
		
		query_shot = new String[3];
		query_shot[0] = "ALLDATA";
		query_shot[1] = data[0];
		query_shot[2] = data[1];
		dataOpenAlbum = new String[2]; // сохраняем на всякий случай
		dataOpenAlbum[0] = data[0];
		dataOpenAlbum[1] = data[1];
		
		db_shots.setQueryShot(query_shot);
		updateLoader();
	}
	
	/**
	 * Hands the album data back to the caller with RESULT_OK and closes this screen.
	 */
	public void openImageAlbum(String[] data) {
		Intent intent = new Intent();
		intent.putExtra("album_data", data);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Values above 100 are capped, so 104 is shown as 100. Any exception from the views is
	 * ignored, so a late update after the dialog was dismissed does no harm.
	 */
	public void progressDP(int progress) {
		if (progress > 100) progress = 100;
		try {
			if (progressbar != null && progressbar.getVisibility()
					== View.VISIBLE) progressbar.setProgress(progress);
			if (progress_text != null) progress_text.setText(String.valueOf(progress));
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Pausing twice has no further effect; the flag is cleared by resume, skip or stop.
	 */
	public void setPauseAssistent() {
		if (!ASSISTENT_PAUSED) {
			ASSISTENT_PAUSED = true;
			assistent.Pause();
			assistent.setVisibleAnimateButtons(true);
		}
	}
	
	/**
	 * Hands the current query array to DBShots; the next loader restart reads it.
	 */
	public void setQueryLibrary() {
		db_shots.setQueryLibrary(query);
	}
	
	/**
	 * Called when the slide animation ends. Library mode shows the filter, backup, restore and
	 * tutorial items. Shot mode hides them together with the reset item, and onPrepareOptionsMenu
	 * decides the reset item in library mode.
	 */
	public void showMenuActivity() {
		if (type_loader == LOADER_LIBRARY) {
			item_interval.setVisible(true);
			item_found.setVisible(true);
			item_backup.setVisible(true);
			item_restore.setVisible(true);
			item_assistent.setVisible(true);
		} else if (type_loader == LOADER_SHOTS) {
			item_reset.setVisible(false);
			item_interval.setVisible(false);
			item_found.setVisible(false);
			item_backup.setVisible(false); // убрали
			item_restore.setVisible(false); // убрали
			item_assistent.setVisible(false);
		}
	}
	
	/**
	 * Applies an interval. A start not after the stop stores both bounds and queries by them, so
	 * (100, 500) filters the library to that range. A zero in either bound turns the query into a
	 * reset with null bounds. If neither branch applies, as with (500, 100), nothing reloads.
	 */
	public void updateDate(long dateStart, long dateStop) {
		boolean update;
		
		update = false;
		// проверяем на компатибельность
		if (dateStart <= dateStop) {
			dateFrom = dateStart;
			dateTo = dateStop;
			query = new String[3];
			query[0] = "UPDATE_DATE";
			query[1] = String.valueOf(dateStart);
			query[2] = String.valueOf(dateStop);
			update = true;
		}
		
		// сброс времени
		if (dateStart == 0 || dateStop == 0) {
			query = new String[3];
			query[0] = "UPDATE_DATE";
			query[1] = null;
			query[2] = null;
			update = true;
		}
		
		if (update) {
			adapter_lib.setSwapAction(2);
			setQueryLibrary();
			updateLoader();
		}
	}
	
	/**
	 * Restarts under the current grid's id, so onCreateLoader builds a fresh loader that reads the
	 * query set just before.
	 */
	public void updateLoader() {
		androidx.loader.app.LoaderManager.getInstance(this).restartLoader(type_loader, null, this);
	}
	
	/**
	 * Reads the text of one named entry from a zip archive in the background and shows it in the
	 * restore/import dialog. It returns null when the file is missing, the entry is absent or
	 * reading fails. Each chunk is decoded with the platform's default charset.
	 */
	class ExtractorTextZIP extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... strings) {
			String zipfile_name = strings[0];
			String filename = strings[1];
			File nameFile = new File(zipfile_name);
			if (!nameFile.exists()) return null;
			ZipInputStream zin = null;
			byte[] buffer = new byte[2048];
			byte[] bufferTrained;
			
			StringBuilder stringBuilder;
			
			try {
				zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfile_name)));
				ZipEntry ze = null;
				String fname;
				int count;
				
				stringBuilder = null;
				while ((ze = zin.getNextEntry()) != null) {
					fname = ze.getName();
					if (fname.equals(filename)) {
						stringBuilder = new StringBuilder();
						while ((count = zin.read(buffer)) != -1) {
							String writeString;
							
							// A short read is copied into an array of exactly that length, so no
							// bytes from an earlier read are decoded. For example, 300 bytes read
							// give a 300-byte array.
							if (count < 2048) {
								bufferTrained = new byte[count];
								if (count >= 0) System.arraycopy(buffer, 0, bufferTrained, 0, count);
								writeString = new String(bufferTrained);
							} else writeString = new String(buffer);
							
							stringBuilder.append(writeString);
						}
						// Stops at the first matching entry; the rest of the archive is not
						// scanned.
						break;
					}
				}
				zin.close();
			} catch (Exception e) {
				closeQuietly(zin);
				return null;
			}
			
			// файла с описанием в архиве может не быть
			return stringBuilder != null ? stringBuilder.toString() : null;
		}
		
		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// The result is shown only if the dialog and its views still exist when the task ends.
			if ((dialogRestoreLib != null) && (DLGRECTORE_textInfo != null) && (DLGRECTORE_scrollview
					                       != null)) {
				if (s != null) {
					SetVisibleText(View.VISIBLE);
					DLGRECTORE_textInfo.setText(s);
				} else SetVisibleText(View.INVISIBLE);
			}
		}
		
		private void SetVisibleText(final int visible) {
			if (DLGRECTORE_scrollview.getVisibility() != visible)
				DLGRECTORE_scrollview.setVisibility(visible);
		}
	}
	
	/**
	 * A static class holding an explicit parent that is relinked after recreation. It restores or
	 * imports an archive into the database and shot files, or writes the database and files into a
	 * backup, album or send archive. The table and column names must match the database schema.
	 */
	static class SaverDB_LIB extends android.os.AsyncTask<String, Integer, Boolean> {
		private final static String TABLE_LIBRARY = "library";
		private final static String TABLE_SHOTS = "shots";
		private final static String COLUMN_LIBRARY_DATE = "date";
		private final static String COLUMN_LIBRARY_SHOTS_COUNT = "shots_count";
		private final static String COLUMN_LIBRARY_DATE_SHOT = "date_shot";
		private final static String COLUMN_LIBRARY_INFO = "info";
		private final static String COLUMN_SHOT_PARENT = "parent";
		private final static String COLUMN_SHOT_IDFORMAT = "id_format";
		private final static String COLUMN_SHOT_NAMEFORMAT = "name_format";
		private final static String COLUMN_SHOT_DATE = "date";
		/**
		 * Same value as the activity's ACTION_IMPORT, which setActionLib passes in.
		 */
		private final static int ACTION_IMPORT = 4;
		Context context;
		int action_lib;
		OnSwapAdapterListener mSwapAdapterListener;
		OnSendAlbumListener mSendAlbumListener;
		OnReloadAllDataListener mReloadAllDataListener;
		OnHideProgessListener mHideProgressListener;
		OnChangeProgessListener mChangeProgressListener;
		ActivityLibrary parent;
		String resultFileZip;
		boolean needSend, cancel_progress, needUpdateDB;
		private String DIRECTORY_TEMP, DIRECTORY_BACKUP, DIRECTORY_ALBUM, DIRECTORY_SHOTS;
		private DBHelper dbHelper;
		private SQLiteDatabase dataBase = null;
		String datefilename;
		
		/**
		 * Uses the same directory rules as the activity. The mode defaults to restore until
		 * setActionLib runs. The date text for archive names is taken once, at creation.
		 */
		public SaverDB_LIB(ActivityLibrary destination) {
			parent = destination;
			context = parent.context;
			DIRECTORY_TEMP = parent.getExternalFilesDir(
					Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Temp/"; // для временных файлов
			DIRECTORY_BACKUP = Constants.GetExternalSDirectory() + "/FaceShot/Backup/";
			DIRECTORY_SHOTS = parent.getExternalFilesDir(
					Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Shots/";
			DIRECTORY_ALBUM = DIRECTORY_BACKUP;
			action_lib = ACTION_RESTORE; // устанавливаем параметры диалога
			datefilename = Constants.getDateForFileName();
			cancel_progress = false;
		}
		
		private void delete_File(String nameFile) {
			File file = new File(nameFile);
			if (file.exists()) file.delete();
		}
		
		/**
		 * Returns null when the index lies past the end. For a four-field line, index 4 gives
		 * null.
		 */
		private String getColumnValue(String[] data, int index) {
			if (index + 1 > data.length) return null;
			return data[index];
		}
		
		/**
		 * Compares canonical paths with a trailing separator, so a sibling such as ".../Shots_x"
		 * does not count. An entry name that resolves outside the shots directory is rejected.
		 */
		private boolean isInsideDirectory(File file, String directory) throws IOException {
			String base = new File(directory).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		
		private boolean openDB() {
			dbHelper = new DBHelper(parent);
			dataBase = dbHelper.getWritableDatabase();
			return dataBase != null;
		}
		
		private void setSwapAdapter(int action) {
			if (mSwapAdapterListener != null) mSwapAdapterListener.SwapAdapter(action);
		}
		
		public void Cancel(boolean cancel) {
			this.cancel_progress = cancel;
		}
		
		/**
		 * param[0] chooses the job. An import runs the restore pass even though its first
		 * parameter is "RESTORE", because action_lib marks it. Restore and import share the
		 * unpacking branch, and BACKUP, EXPORT and SEND share the packing branch.
		 */
		@Override
		protected Boolean doInBackground(String... param) {
			String fileName, libName, shotsName, idRecord;
			boolean success = true;
			byte[] buffer;
			ContentValues cv;
			
			boolean imported = false;
			String albumOrBackup, prefix;
			int count;
			long sizeExport = 0;
			
			// If the database cannot be opened, the task ends here without touching any file.
			if (!openDB()) return false; // возвращаем ошибку при попытке открытия БД
			
			needUpdateDB = false;
			
			if (action_lib == ACTION_IMPORT) {
				setSwapAdapter(5);
				imported = true;
			}
			
			// Распаковка
			if ((param[0].equals("RESTORE")) || (imported)) {
				// определяем, сливаем или заменяем
				boolean replace = !param[2].equals("FALSE");
				if (imported) replace = false;
				fileName = param[1];
				ZipInputStream zin = null;
				File file, libraryFile, shotsFile, shotsDir[];
				ZipFile zipFile;
				long sizeShots, sizeEXIF, sizeRead, sizeAdded, sizeLibrary;
				ZipEntry zipEntry;
				Enumeration<? extends ZipEntry> enumFiles;
				float progress;
				ArrayList<File> fileList;
				FileOutputStream fileOutputStream = null;
				
				if (param[0].equals("RESTORE") && !imported) {
					if (replace) setSwapAdapter(0);
					else setSwapAdapter(4);
				}
				
				try {
					// Получаем суммарный размер файлов в каталоге фотографий
					shotsDir = new File(DIRECTORY_SHOTS).listFiles();
					sizeShots = 0;
					for (File f : shotsDir) {
						sizeShots += f.length();
					}
					
					if (Constants.AndroidQ()) {
						// получаем File из Uri
						fileName = Constants.GetDataFileMediaStore(parent, Constants.GetFileName(fileName));
					}
					
					// Суммарный размер содержимого архива
					zipFile = new ZipFile(fileName);
					sizeEXIF = 0;
					enumFiles = zipFile.entries();
					while (enumFiles.hasMoreElements()) {
						zipEntry = enumFiles.nextElement();
						sizeEXIF += zipEntry.getSize();
					}
					zipFile.close();
					
					zin = new ZipInputStream(new BufferedInputStream(
							new FileInputStream(fileName)));
					
					// Bytes per percent. For 5,000,000 bytes this is 50,000, so 1,000,000 bytes
					// read report 20.
					progress = sizeEXIF / 100.0f;
					
					buffer = new byte[2048];
					fileList = new ArrayList<>();
					sizeRead = 0;
					while ((zipEntry = zin.getNextEntry()) != null) {
						String fname = zipEntry.getName();
						// БД сливаем в каталог Temp
						if (fname.equals("library.db") || fname.equals("shots.db"))
							file = new File(DIRECTORY_TEMP + fname);
						else {
							// Фотографии пишем с префиксом "_" до переименования под новые id
							file = new File(DIRECTORY_SHOTS + "_" + fname);
							if (!isInsideDirectory(file, DIRECTORY_SHOTS)) continue;
							fileList.add(file); // накапливаем список файлов
						}
						fileOutputStream = new FileOutputStream(file);
						while ((count = zin.read(buffer)) != -1) {
							fileOutputStream.write(buffer, 0, count);
							sizeRead += count;
							publishProgress(Math.round(sizeRead / progress));
						}
						fileOutputStream.flush();
						fileOutputStream.close();
					}
					zin.close();
					// Подсчитываем суммарный размер файлов которые добавляются
					sizeAdded = 0;
					for (File f : fileList) {
						sizeAdded += f.length();
					}
					
					libraryFile = new File(DIRECTORY_TEMP + "library.db");
					shotsFile = new File(DIRECTORY_TEMP + "shots.db");
					// The index files count toward the second phase's total as well.
					sizeAdded += libraryFile.length() + shotsFile.length();
					
					// The second phase measures progress again. Replace mode adds the size of the
					// deleted files. For example, 2,000,000 bytes added plus 3,000,000 deleted
					// gives 50,000 bytes per percent, and the deletions alone move the bar by 60.
					if (replace) // добавляем размер удаляемых файлов
						progress = (float) (sizeAdded + sizeShots) / 100.0f;
					else progress = sizeAdded / 100.0f;
					
					sizeLibrary = 0;
					
					ArrayList<String> libraryArray = new ArrayList<>();
					ArrayList<String> shotsArray = new ArrayList<>();
					ArrayList<File> renamedFiles = new ArrayList<>();
					FileInputStream fileInputStream;
					boolean readSuccess = true;
					
					// читаем файлы оглавлений
					try {
						String line;
						fileInputStream = new FileInputStream(libraryFile);
						BufferedReader buffreader = new BufferedReader(new InputStreamReader(
								fileInputStream));
						while ((line = buffreader.readLine()) != null)
							libraryArray.add(line);
						fileInputStream.close();
						
						fileInputStream = new FileInputStream(shotsFile);
						buffreader = new BufferedReader(new InputStreamReader(fileInputStream));
						while ((line = buffreader.readLine()) != null) shotsArray.add(line);
						fileInputStream.close();
						
						// Удаляем эти файлы
						libraryFile.delete();
						shotsFile.delete();
					} catch (IOException ex) {
						readSuccess = false;
					}
					
					// Rows are inserted only when both indexes were read and have at least one
					// line; otherwise success is simply the read result.
					if (readSuccess && libraryArray.size() > 0 && shotsArray.size() > 0) {
						boolean restoreSuccess = false;
						try {
							// Inserts, renames and the replace-mode table wipe share one
							// transaction. Any exception skips setTransactionSuccessful, and
							// endTransaction then rolls the rows back.
							dataBase.beginTransaction();
							if (replace) {
								// удаляем
								dataBase.delete(TABLE_LIBRARY, null, null);
								dataBase.delete(TABLE_SHOTS, null, null);
							}
							String parent_id, parentIdFiles, oldId, result;
							String[] elements;
							for (int i = 0; i < libraryArray.size(); i++) {
								// A library line reads "oldId,date,shots_count,date_shot,info".
								// For "12,100,3,200,Trip, summer", the shot-file prefix is "_12_"
								// and the new row takes date 100, count 3, date_shot 200 and info
								// "Trip, summer".
								elements = libraryArray.get(i).split(",");
								
								// Добавляем данные альбома
								cv = new ContentValues();
								parentIdFiles = "_" + getColumnValue(elements, 0) + "_";
								// date
								cv.put(COLUMN_LIBRARY_DATE, Long.valueOf(getColumnValue(elements, 1)));
								// shots_count
								result = getColumnValue(elements, 2);
								if (result != null) cv.put(COLUMN_LIBRARY_SHOTS_COUNT,
								                           Long.valueOf(result));
								// date_shot
								result = getColumnValue(elements, 3);
								if (result != null)
									cv.put(COLUMN_LIBRARY_DATE_SHOT, Long.valueOf(result));
								// info: the description may hold commas, so it is everything after the fourth comma
								result = getColumnValue(elements, 4);
								if (result != null) cv.put(COLUMN_LIBRARY_INFO, libraryArray.get(i).split(",", 5)[4]);
								// The database assigns a new id to the album; its shots and files
								// are moved under that id below.
								parent_id = String.valueOf(dataBase.insert(TABLE_LIBRARY,
								                                           null,
								                                           cv));
								
								oldId = getColumnValue(elements, 0);
								// SHOTS добавляем
								int j = 0;
								// Takes every shot line whose parent is the old id. The trailing
								// comma keeps "12," from matching a line for album 120. Each
								// matched line is removed, so later albums scan fewer lines and no
								// line is inserted twice. For "12,2,,1,300,A,B", count is left
								// out, paper is 1, date is 300 and the format name is "A,B".
								while (j <= shotsArray.size() - 1) {
									String shotLine = shotsArray.get(j);
									if (shotLine.startsWith(oldId + ",")) {
										String[] shotFields = shotLine.split(",");
										cv = new ContentValues();
										cv.put(COLUMN_SHOT_PARENT, Long.valueOf(parent_id));
										cv.put(COLUMN_SHOT_IDFORMAT,
										       Integer.parseInt(shotFields[1]));
										if (shotFields[2].length() > 0)
											cv.put("count", Integer.parseInt(shotFields[2]));
										
										if (shotFields[3].length() > 0)
											cv.put("paper", Integer.parseInt(shotFields[3]));
										
										cv.put(COLUMN_SHOT_DATE, Long.valueOf(shotFields[4]));
										// могут быть запятые
										StringBuilder nameFormat = new StringBuilder(shotFields[5]);
										for (int m = 6; m < shotFields.length; m++)
											nameFormat.append(",").append(shotFields[m]);
										cv.put(COLUMN_SHOT_NAMEFORMAT, nameFormat.toString());
										dataBase.insert(TABLE_SHOTS, null, cv);
										// удаляем из списка
										shotsArray.remove(j);
									} else j++;
								}
								
								// Переименовываем файлы фотографий под новый id альбома
								parent_id = parent_id + "_";
								File[] extractedFiles = new File(DIRECTORY_SHOTS).listFiles();
								if (extractedFiles != null)
									if (extractedFiles.length > 0) for (File fs : extractedFiles) {
										if (fs.getName().startsWith(parentIdFiles)) {
											file = new File(DIRECTORY_SHOTS + fs.getName().replaceFirst(parentIdFiles,
											                                                            parent_id));
											fs.renameTo(file);
											renamedFiles.add(file);
											// The renames carry progress from 0; in replace mode
											// the deletions after the commit carry it on to 100.
											sizeLibrary += file.length();
											publishProgress(Math.round(sizeLibrary
													                           / progress));
										}
									}
							}
							dataBase.setTransactionSuccessful();
							restoreSuccess = true;
						} catch (Exception ex) {
						} finally {
							dataBase.endTransaction();
						}
						success = restoreSuccess;
						// shotsDir was listed before extraction, so replace mode deletes only the
						// files that were there before, and only once the new rows are committed.
						// The newly extracted files are not in that list and survive, as does one
						// that a rename has just written over (left by an earlier failed restore
						// under an id that the rollback freed).
						if (replace && restoreSuccess) {
							for (File f : shotsDir) {
								sizeLibrary += f.length();
								if (f.exists() && !renamedFiles.contains(f)) f.delete();
								publishProgress(Math.round(sizeLibrary / progress));
							}
						}
					} else success = readSuccess;
					// Set even when inserting failed, so onPostExecute still reloads the library.
					needUpdateDB = true;
				} catch (Exception ex) {
					closeQuietly(fileOutputStream);
					closeQuietly(zin);
					success = false;
				}
			}
			
			needSend = false;
			resultFileZip = null;
			// Запаковка
			if (param[0].equals("BACKUP") || param[0].equals("EXPORT") || param[0].equals(
					"SEND")) {
				boolean need_export, all_albums, zipSuccess;
				float progress, progressZip;
				String readmeName;
				
				String descriptionAlbum = null;
				count = param.length;
				
				albumOrBackup = param[0];
				// A send packs like an export into the temp directory. A last parameter starting
				// with "_InF_" becomes the read-me text and is taken out of the id range by
				// decrementing count. For example, ["SEND","3","_InF_Trip"] gives the description
				// "Trip" and checks only id "3".
				if (albumOrBackup.equals("SEND")) {
					needSend = true;
					// заглядываем в последний параметр
					if (param[count - 1].startsWith("_InF_")) {
						descriptionAlbum = param[count - 1].replace("_InF_", "");
						count--;
						if (Constants.isEmpty(descriptionAlbum))
							descriptionAlbum = null;
					}
					
					albumOrBackup = "EXPORT";
				}
				
				// A backup includes every album and needs its directory; if the directory cannot
				// be made, the task cancels itself.
				if (albumOrBackup.equals("BACKUP")) {
					// проверяем директорию под резервные копии
					File file = new File(DIRECTORY_BACKUP);
					if (!file.exists()) { // произошла ошибка
						if (!file.mkdirs()) {
							cancel(false);
							return false;
						}
					}
					need_export = false;
					all_albums = true;
				} else if (!param[1].equals("ALL")) {
					need_export = true;
					all_albums = false;
				} else {
					need_export = true;
					all_albums = true;
				}
				
				// Albums are read in _id order, and shots in parent order.
				Cursor cursor_lib = dataBase.query(TABLE_LIBRARY, null, null, null, null, null, "_id");
				if (cursor_lib == null) return false;
				
				Cursor cursor_shotes = dataBase.query(TABLE_SHOTS, null, null, null, null, null, COLUMN_SHOT_PARENT);
				
				// формируем файлы для добавления
				readmeName = DIRECTORY_TEMP + "_read_me.txt";
				libName = DIRECTORY_TEMP + "library.db";
				shotsName = DIRECTORY_TEMP + "shots.db";
				ArrayList<File> fileList = new ArrayList<>();
				
				// параметры режима и тип
				prefix = datefilename;
				Uri uri = null;
				// On Android Q and later a backup or export is written through a MediaStore uri; a send
				// (uri stays null) goes to the temp file. fileName is still built because it is used
				// for the cleanup deletes.
				if (need_export) {
					if (needSend) {
						// Архив для отправки другому приложению
						fileName = DIRECTORY_TEMP + "album" + EXT_ALBUM;
						resultFileZip = fileName;
					} else {
						fileName = "album_" + prefix + EXT_ALBUM;
						if (Constants.AndroidQ()) {
							uri = Constants.GetUriFileMediaStore(parent, fileName, EXT_ALBUM);
						}
						fileName = DIRECTORY_ALBUM + fileName;
					}
				} else { // BACKUP
					fileName = "backup_" + prefix + ".cfs";
					if (Constants.AndroidQ()) {
						uri = Constants.GetUriFileMediaStore(parent, fileName, ".cfs");
					}
					fileName = DIRECTORY_BACKUP + fileName;
				}
				
				zipSuccess = false;
				FileWriter fileWriter = null;
				OutputStream outputStream = null;
				ZipOutputStream zout = null;
				BufferedInputStream origin = null;
				try {
					fileWriter = new FileWriter(libName, false);
					cursor_lib.moveToFirst();
					
					boolean check;
					// Writes one index line per included album, in the same order that the restore
					// pass parses. Line breaks in the description become spaces, so each album
					// stays on one line. The album's image file is queued by id and date, so id 12
					// with date 100 gives "12_100.png".
					while (!cursor_lib.isAfterLast()) {
						idRecord =
								cursor_lib.getString(cursor_lib.getColumnIndexOrThrow("_id"));
						
						check = true; // включить все альбомы
						if (need_export && !all_albums) {
							// включаем только запрошенные альбомы
							check = false;
							for (int i = 1; i < count; i++) {
								if (idRecord.equals(param[i])) {
									check = true;
									break;
								}
							}
						}
						
						if (check) {
							String date, text_info, shots_count, date_shot;
							date =
									cursor_lib.getString(cursor_lib.getColumnIndexOrThrow(COLUMN_LIBRARY_DATE));
							text_info =
									cursor_lib.getString(cursor_lib.getColumnIndexOrThrow(COLUMN_LIBRARY_INFO));
							shots_count =
									cursor_lib.getString(cursor_lib.getColumnIndexOrThrow(COLUMN_LIBRARY_SHOTS_COUNT));
							date_shot =
									cursor_lib.getString(cursor_lib.getColumnIndexOrThrow(COLUMN_LIBRARY_DATE_SHOT));
							if (text_info == null) text_info = "";
							text_info = text_info.replace('\r', ' ').replace('\n', ' ');
							if (shots_count == null) shots_count = "";
							if (date_shot == null) date_shot = "";
							
							fileList.add(new File(DIRECTORY_SHOTS + idRecord + "_" + date + ".png"));
							sizeExport += fileList.get(fileList.size() - 1).length();
							// Вносим в файл
							fileWriter.write(idRecord + "," + date + "," +
									shots_count + "," + date_shot + "," + text_info + "\n");
						}
						cursor_lib.moveToNext();
					}
					fileWriter.flush();
					fileWriter.close();
					cursor_lib.close();
					
					fileWriter = new FileWriter(shotsName, false);
					cursor_shotes.moveToFirst();
					while (!cursor_shotes.isAfterLast()) {
						String parent_id =
								cursor_shotes.getString(cursor_shotes.getColumnIndexOrThrow(COLUMN_SHOT_PARENT));
						
						check = true;
						if (need_export && !all_albums) {
							check = false;
							for (int i = 1; i < count; i++) {
								if (parent_id.equals(param[i])) {
									check = true;
									break;
								}
							}
						}
						
						if (check) {
							String data_paper, count_shots, data_id_format, date;
							data_paper =
									cursor_shotes.getString(cursor_shotes.getColumnIndexOrThrow("paper"));
							count_shots =
									cursor_shotes.getString(cursor_shotes.getColumnIndexOrThrow("count"));
							if (data_paper == null) data_paper = "";
							if (count_shots == null) count_shots = "";
							data_id_format =
									cursor_shotes.getString(cursor_shotes.getColumnIndexOrThrow(COLUMN_SHOT_IDFORMAT));
							date =
									cursor_shotes.getString(cursor_shotes.getColumnIndexOrThrow(COLUMN_SHOT_DATE));
							// Shot files follow the parent_format_date.jpeg pattern that
							// exportShot also opens.
							fileList.add(new File(DIRECTORY_SHOTS + parent_id + "_" + data_id_format + "_"
									+ date + ".jpeg"));
							sizeExport += fileList.get(fileList.size() - 1).length();
							fileWriter.write(parent_id + "," + data_id_format + "," + count_shots + "," +
									data_paper + "," + date + "," +
									cursor_shotes.getString(cursor_shotes.getColumnIndexOrThrow(COLUMN_SHOT_NAMEFORMAT)) +
									"\n");
						}
						cursor_shotes.moveToNext();
					}
					fileWriter.flush();
					fileWriter.close();
					cursor_shotes.close();
					
					// The database is no longer read once both indexes are written, so the helper
					// is closed before zipping.
					if (dbHelper != null) dbHelper.close();
					
					if (descriptionAlbum != null) {
						fileWriter = new FileWriter(readmeName, false);
						fileWriter.write(descriptionAlbum);
						fileWriter.flush();
						fileWriter.close();
					}
					
					fileList.add(new File(libName)); // library.db
					fileList.add(new File(shotsName));
					// Подсчитываем размер
					long sizeZIP = sizeExport + fileList.get(fileList.size() - 2).length()
							+ fileList.get(fileList.size() - 1).length();
					
					if (descriptionAlbum != null) { // файл с описанием альбома
						fileWriter = new FileWriter(readmeName, false);
						fileWriter.write(descriptionAlbum);
						fileWriter.flush();
						fileWriter.close();
						fileList.add(new File(readmeName));
						sizeZIP += fileList.get(fileList.size() - 1).length();
					}
					
					// Bytes per percent for the zip pass. For 200,000 bytes that is 2,000, so each
					// full 2,048-byte chunk adds 1.024 to progressZip before rounding.
					progress = sizeZIP / 100.0f;
					progressZip = 0;
					if (mChangeProgressListener != null)
						mChangeProgressListener.ChangeProgress(0);
					
					buffer = new byte[2048]; // по всему буфер один
					
					if (Constants.AndroidQ() && uri != null) {
						outputStream = context.getContentResolver().openOutputStream(uri);
						zout = new ZipOutputStream(outputStream);
					} else {
						outputStream = new FileOutputStream(new File(fileName));
						zout = new ZipOutputStream(outputStream);
					}
					// Level 0 stores entries without compression.
					zout.setLevel(0); // без сжатия
					ZipEntry entry;
					FileInputStream fileInputStream;
					int read;
					
					// Наполняем архив
					for (File f : fileList) {
						fileInputStream = new FileInputStream(f);
						origin = new BufferedInputStream(fileInputStream, 2048);
						entry = new ZipEntry(f.getName());
						entry.setCompressedSize(f.length());
						zout.putNextEntry(entry);
						while ((read = origin.read(buffer, 0, 2048)) != -1) {
							// Checked before each chunk is written. On cancel it closes the
							// archive, deletes the index files and the target path, and cancels
							// itself, so onCancelled runs instead of onPostExecute.
							if (cancel_progress) {
								zout.closeEntry();
								origin.close();
								zout.close();
								delete_File(libName);
								delete_File(shotsName);
								delete_File(fileName);
								cancel(false);
								return false;
							}
							zout.write(buffer, 0, read);
							progressZip += read / progress;
							publishProgress(Math.round(progressZip));
						}
						zout.closeEntry();
						origin.close();
					}
					zout.close();
					// On Android Q and later the MediaStore entry is updated once the archive is
					// complete.
					if (Constants.AndroidQ() && uri != null) Constants.UpdateFileMediaStore(context, uri);
					delete_File(libName);
					delete_File(shotsName);
					delete_File(readmeName);
					zipSuccess = true;
				} catch (Exception exception) {
					closeQuietly(fileWriter);
					closeQuietly(origin);
					closeQuietly(zout);
					closeQuietly(outputStream);
					cursor_lib.close();
					if (cursor_shotes != null) cursor_shotes.close();
				}
				
				if (!zipSuccess) {
					// удаляем незавершенные файлы
					delete_File(libName);
					delete_File(shotsName);
					delete_File(fileName);
					success = false;
				}
			}
			return success;
		}
		
		/**
		 * onLoadFinished reads it after recreation to decide whether to keep the progress dialog.
		 */
		public int getActionLib() {
			return action_lib;
		}
		
		// Запоминаем
		public void linkActivity(ActivityLibrary destination) {
			parent = destination;
		}
		
		/**
		 * Reached when the task cancels itself, after a user cancel or a backup directory that
		 * could not be made. It only closes the database and hides the progress dialog, so nothing
		 * is sent or reloaded.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (dbHelper != null) dbHelper.close();
			if (mHideProgressListener != null) mHideProgressListener.HideProgress();
		}
		
		/**
		 * Closes the database, hands a send archive to the share chooser, reloads the library
		 * after any restore pass, and finally hides the progress dialog.
		 */
		@Override
		protected void onPostExecute(Boolean aBoolean) {
			if (dbHelper != null) dbHelper.close();
			if (needSend) if (mSendAlbumListener != null)
				mSendAlbumListener.SendAlbum(resultFileZip);
			if (needUpdateDB) if (mReloadAllDataListener != null)
				mReloadAllDataListener.ReloadAllData();
			
			if (mHideProgressListener != null) mHideProgressListener.HideProgress();
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			if (mChangeProgressListener != null) mChangeProgressListener.ChangeProgress(progress[0]);
		}
		
		public void setActionLib(int action_lib_) {
			action_lib = action_lib_;
		}
		
		public void setOnChangeProgressListener(OnChangeProgessListener listener) {
			this.mChangeProgressListener = listener;
		}
		
		public void setOnHideProgressListener(OnHideProgessListener listener) {
			this.mHideProgressListener = listener;
		}
		
		public void setOnReloadAllDataListener(OnReloadAllDataListener listener) {
			this.mReloadAllDataListener = listener;
		}
		
		public void setOnSendAlbumListener(OnSendAlbumListener listener) {
			this.mSendAlbumListener = listener;
		}
		
		public void setOnSwapAdapterListener(OnSwapAdapterListener listener) {
			this.mSwapAdapterListener = listener;
		}
		
		/**
		 * Cleared while the activity is being recreated; linkActivity sets the new one.
		 */
		public void unlinkActivity() {
			parent = null;
		}
		
		public interface OnHideProgessListener {
			void HideProgress();
		}
		
		public interface OnChangeProgessListener {
			void ChangeProgress(int percent);
		}
		
		public interface OnSendAlbumListener {
			void SendAlbum(String fileName);
		}
		
		public interface OnSwapAdapterListener {
			void SwapAdapter(int action);
		}
		
		public interface OnReloadAllDataListener {
			void ReloadAllData();
		}
	}
	
	/**
	 * Writes imageShot with the requested quality. "1" in the third argument writes a plain JPEG
	 * to the given path, and any other value saves it to the gallery and refreshes the gallery
	 * index. The result is stored before the modal is closed, because closing it reads the result.
	 */
	class FileSaver extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... fileNames) {
			String fileName = fileNames[0];
			int percent = Integer.parseInt(fileNames[1]);
			boolean notAction = fileNames[2].equals("1");
			
			try {
				if (notAction) {
					GallerySaver.saveBitmapToJpg(imageShot, fileName, percent);
				} else {
					GallerySaver.saveBitmapToGalery(context, imageShot, fileName, percent);
					GallerySaver.Refresh(context, fileName);
				}
			} catch (Exception ex) {
				return false;
			}
			return true;
		}
		
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			resultSaveGallery = result; // устанавливаем статус сохранения файла
			DialogProgressSetVisible(false); // закрываем диалог
		}
	}
	
	/**
	 * Runs the DBShots query chosen by the loader id: the library for LOADER_LIBRARY and the shots
	 * for LOADER_SHOTS, each using the query set before the restart. Any other id gives null.
	 */
	static class LibraryCursorLoader extends androidx.loader.content.CursorLoader {
		DBShots db;
		int id_loader;
		
		public LibraryCursorLoader(Context context, DBShots shots, int id_) {
			super(context);
			db = shots;
			id_loader = id_;
		}
		
		@Override
		public Cursor loadInBackground() {
			Cursor cursor;
			
			cursor = null;
			
			if (id_loader == LOADER_LIBRARY) {
				cursor = db.getDataLibrary();
			}
			if (id_loader == LOADER_SHOTS) {
				cursor = db.getDataShot();
			}
			
			return cursor;
		}
	}
}
