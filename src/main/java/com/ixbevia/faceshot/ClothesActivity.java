/*
 * Lets the user browse the clothes catalog in a grid, pick an item or unlink the current one, and
 * back up, restore, import or send catalog folders as .dfs zip archives. onCreate builds a grid
 * around ClothesAdapter, restores dialog and adapter state from the saved bundle, and reattaches a
 * still-running Saver task kept in SharedViewModel. Menu actions open the backup or restore
 * dialogs. Their buttons start Saver, an AsyncTask that zips or unzips files on a background
 * thread. Saver reports progress and completion through listeners into progress_action and
 * doFinish. finish hands the chosen path, or "unlink", back to the caller as the activity result.
 */
package com.ixbevia.faceshot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevia.faceshot.Adapter.ClothesAdapter;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.SortFile;
import com.ixbevia.faceshot.fragments.SharedViewModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Keeps dialog, action and import state in fields so that onSaveInstanceState can write them and
 * onCreate and onStart can rebuild the same dialog after a configuration change.
 */
public class ClothesActivity extends androidx.appcompat.app.AppCompatActivity {

    public RecyclerView recyclerView;

    public Dialog dialogBackup;

    private ClothesAdapter adapter;
    /**
     * True from onCreate until the next onStop. Because of this, onStart reopens a saved dialog
     * only on the first start after creation, not when the activity returns from the background
     * with its dialogs still alive.
     */
    private boolean recreate = false;
    /**
     * Set when the user taps a catalog item; finish then reports RESULT_OK.
     */
    private boolean selectedItem;
    /**
     * Grid span count: 3 in portrait and 4 in landscape. It is fixed once in onCreate and read by
     * the span lookup through getColumnsCount.
     */
    private int countColumns;

    private SharedViewModel model;
    /**
     * Path passed in under "pathFileClothes", or "*" when the intent carries no extras; it seeds
     * the adapter's current file name.
     */
    private String pathEditorView;
    /**
     * Set to true when the adapter reports a reload and cleared by an item click. While true,
     * finish returns "unlink" instead of a path, together with RESULT_OK.
     */
    private boolean unlink_clothes;

    // constants for dialogs
    final static int DIALOG_NONE = 0;
    final static int DIALOG_BACKUP = 1;
    final static int DIALOG_RESTORE = 2;

    /**
     * Holds DIALOG_NONE, DIALOG_BACKUP or DIALOG_RESTORE for whichever dialog is open. It is saved
     * as "dialog_clothes" so onStart can reopen that dialog after recreation.
     */
    private int active_dialog;

    // constants for processes
    final static int ACTION_NONE = 0;
    final static int ACTION_BACKUP = 1;
    final static int ACTION_RESTORE = 2;
    final static int ACTION_SEND = 3;
    /**
     * Current ACTION_ constant. It picks the progress message and whether Cancel is offered, and
     * doFinish reads it before resetting it to ACTION_NONE.
     */
    private int action;

    // for restore
    private Uri uri;

    // constants for import
    final static int RESTORE_BACKUP = 0;
    final static int RESTORE_CATALOG = 1;
    /**
     * Source for the restore dialog: RESTORE_BACKUP lists stored .dfs backups, while
     * RESTORE_CATALOG offers the single file at uri.
     */
    private int importFrom;

    // dialog and process for import
    Dialog dialogRestore;
    Dialog dialogProgress;
    /**
     * The archive task in flight, or null. It survives recreation by being parked in
     * SharedViewModel.
     */
    Saver saver;
    TextView progress_text;
    ProgressBar progressbar;


    @Override
    protected void onStart() {
        super.onStart();

        // Reopens the dialog that was showing when state was saved. The restore dialog relies on
        // importFrom and uri, already read back in onCreate, to rebuild the same file list.
        if (recreate) {
            switch (active_dialog) {
                case DIALOG_RESTORE:
                    if (importFrom == RESTORE_BACKUP) showDialogRestore(RESTORE_BACKUP, null);
                    else showDialogRestore(RESTORE_CATALOG, uri);
                    break;

                case DIALOG_BACKUP:
                    showDialogBackup(action);
                    break;

                case ACTION_SEND:
                    showDialogBackup(action);
                    break;
            }
        }

        adapter.checkDialog();
    }

    @Override
    protected void onStop() {
        // Cleared so that a later onStart, after the activity returns from the background, does
        // not build a second copy of a dialog that is still showing.
        recreate = false;
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model outlives recreation, which is how a running Saver reaches the new
        // activity instance.
        model = new ViewModelProvider(this).get(SharedViewModel.class);

        // for restore
        dialogRestore = null;
        dialogProgress = null;
        saver = null;

        importFrom = RESTORE_BACKUP;
        uri = null;

        // create favorites catalog for clothes
        File favorites = new File(Constants.getDirectoryClothes(this) + "favorites");
        // Makes sure the favorites folder exists before the adapter or the backup dialog list the
        // clothes directory.
        if (!favorites.exists()) favorites.mkdirs();

        recreate = true;
        unlink_clothes = false;

        // get default path for EditorView
        pathEditorView = "*";
        Bundle extras = getIntent().getExtras();
        // When any extras are present, the "pathFileClothes" key must be among them, because its
        // value is converted with toString.
        if (extras != null)
            pathEditorView = extras.get("pathFileClothes").toString();

        setContentView(R.layout.activity_clothes);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // restore from bundle
        active_dialog = DIALOG_NONE;
        action = ACTION_NONE;
        if (savedInstanceState != null) {
            // A missing key yields 0, which maps to ACTION_NONE and DIALOG_NONE.
            action = savedInstanceState.getInt("action_clothes", 0);
            active_dialog = savedInstanceState.getInt("dialog_clothes", 0);

            importFrom = savedInstanceState.getInt("action_from", RESTORE_BACKUP);
            // The uri string is saved only for RESTORE_CATALOG, which matches the condition in
            // onSaveInstanceState.
            if (importFrom == RESTORE_CATALOG) uri = Uri.parse(savedInstanceState.getString("action_uri"));
        }

        recyclerView = findViewById(R.id.recycler_view);

        // A task found here was parked by the previous instance's onSaveInstanceState.
        // restoreSaver relinks it only if it is still running.
        if (model.getTask() != null) {
            saver = (Saver)model.getTask();
            restoreSaver();
        }

        // create adapter for clothes
        adapter = new ClothesAdapter(this, (saver != null && action == ACTION_RESTORE));
        // A reload means the current item link no longer applies, so finish will return "unlink".
        adapter.setOnReloatItemsListener(() -> unlink_clothes = true);

        adapter.setFileNameEditorView(pathEditorView);  // set default path for EditorView

        // restore from bundle
        if (savedInstanceState != null) {
            adapter.active_dialog = savedInstanceState.getInt("dialog_adapter", 0);

            String BeforePath = savedInstanceState.getString("path_clothes_before");
            String AfterPath = savedInstanceState.getString("path_clothes_after");

            unlink_clothes = savedInstanceState.getBoolean("unlink_clothes", false);

            // Puts back the before and after paths in the same pairing that onSaveInstanceState
            // wrote, after first making the before path the current file name.
            adapter.setFileNameEditorView(BeforePath);

            adapter.updateBeforePath( AfterPath, BeforePath);

            adapter.setDeletedSection(savedInstanceState.getBoolean("deleted_section", false));
            adapter.setRenamedSection(savedInstanceState.getBoolean("renamed_section", false));
            adapter.renamedSection = savedInstanceState.getString("renamed_section_value", null);
            adapter.newSectionName = savedInstanceState.getString("new_section_value", null);
        }

        // adapter on click event
        adapter.addOnClickItemListener( path -> {
            unlink_clothes = false;
            selectedItem = true;
            pathEditorView = path;

            finish();
        });

        countColumns = 3;

        // get orientation
        int orientation = getResources().getConfiguration().orientation;
        // Example: in landscape there are 4 columns, so a section header spans 4 cells and four
        // items fit on each row below it.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) countColumns = 4;

        // View type 1 marks a section header, which takes the whole row; every other view type
        // takes one cell.
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // get columns count, relative orientation
                int count = getColumnsCount();
                // span for section
                if (adapter.getItemViewType(position) == 1)
                    return count;
                // span for items
                else return 1;
            }
        };

        // set layoutmanager
        GridLayoutManager layoutManager = new GridLayoutManager(this, countColumns);
        layoutManager.setSpanSizeLookup(spanSizeLookup);
        recyclerView.setLayoutManager(layoutManager);

        // set Adapter
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void finish() {
        // RESULT_OK is set only when an item was chosen or the catalog was unlinked. Leaving by Up
        // or Back without either returns RESULT_CANCELED, but the PATH_CLOTHES extra is still
        // attached.
        int resultCode = RESULT_CANCELED;
        if (selectedItem || unlink_clothes) resultCode = RESULT_OK;

        Intent intent = new Intent();
        intent.putExtra("PATH_CLOTHES", unlink_clothes ? "unlink" : adapter.getFileNameEditorView());
        setResult(resultCode, intent);

        super.finish();
    }

    public int getColumnsCount() { return countColumns; }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.clothes_menu, menu);
        return true;
    }


    /**
     * Every branch falls through to return true, so menu ids not listed here are also reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_clothes_backup:
                showDialogBackup(ACTION_BACKUP);
                break;

            case R.id.action_clothes_restore:
                showDialogRestore(RESTORE_BACKUP, null);
                break;

            case R.id.action_clothes_import:
                importCatalog();
                break;

            case R.id.action_clothes_send:
                showDialogBackup(ACTION_SEND);
                break;

            case android.R.id.home:
                finish();   // close activity
                overridePendingTransition(0, R.anim.fade_in);
                break;

        }
        return true;
    }

    @Override
    protected void onDestroy() {
        if (dialogProgress != null) {
            dialogProgress.dismiss();
            dialogProgress = null;
        }

        if (dialogRestore != null) {
            dialogRestore.dismiss();
            dialogRestore = null;
        }

        if (dialogBackup != null) {
            dialogBackup.dismiss();
            dialogBackup = null;
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A running task is detached from this instance so it keeps no reference to the activity
        // being torn down. It is then stored in the view model for the next onCreate to pick up.
        if (saver != null && saver.getStatus() == AsyncTask.Status.RUNNING) {
            saver.unlink();
            model.setTask(saver);
        }

        outState.putInt("action_from", importFrom);
        // The uri is saved only for catalog imports; onCreate parses it back under the same
        // condition.
        if (importFrom == RESTORE_CATALOG) outState.putString("action_uri", uri.toString());

        outState.putBoolean("deleted_section",  adapter.isDeletedSection());
        outState.putBoolean("renamed_section", adapter.isRenamedSection());
        String BeforePath = adapter.getBeforePath();
        String AfterPath = adapter.getAfterPath(BeforePath);

        outState.putString("path_clothes_before", BeforePath);
        outState.putString("path_clothes_after", AfterPath);

        outState.putBoolean("unlink_clothes", unlink_clothes);

        outState.putInt("action_clothes", action);
        outState.putInt("dialog_clothes", active_dialog);
        outState.putInt("dialog_adapter", adapter.active_dialog);

        // for renamed section
        outState.putString("renamed_section_value", adapter.renamedSection);
        // Saves the text currently typed into the adapter's new-section field, which onCreate
        // restores into newSectionName.
        outState.putString("new_section_value", adapter.getEditValue());

    }

    void importCatalog() {
        // Asks any document provider for an openable, local file of any type. The .dfs extension
        // is checked when the result comes back under request code 1002.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        startActivityForResult(intent, 1002);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // choose clothes catalog
        if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                Uri uri = resultData.getData();

                String filename = Constants.getFileNameFromUri(uri, this);
                if (filename != null) {
                    // Only names ending in .dfs, in any letter case, open the import dialog. Other
                    // names show an error snackbar, and a null name is ignored without a message.
                    if (filename.toLowerCase().endsWith(".dfs")) {
                        showDialogRestore(RESTORE_CATALOG, uri);
                        Log.i("FACESHOT", "CHOOSE CLOTHES CATALOG");
                    }
                    else Constants.showSnackError(this, getString(R.string.import_catalog_error));
                }
            }
        }
    }

    // methods for process restore or backup
    //**********************************************************************************************
    public void progress_action(int current) {
        // The dialog is built lazily on a task's first progress report and torn down by doFinish,
        // so each task gets a fresh dialog that matches the current action.
        if (dialogProgress == null) {
            dialogProgress = new Dialog(this, R.style.Dialog );
            dialogProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogProgress.setContentView(R.layout.dialog_progress);
            dialogProgress.setCancelable(false);

            progress_text = dialogProgress.findViewById(R.id.textview_progress);
            progress_text.setVisibility(View.VISIBLE);
            progressbar = dialogProgress.findViewById(R.id.progressbar_DP);
            progressbar.setVisibility(View.VISIBLE);
            ((ProgressBar)dialogProgress.findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);

            TextView message = dialogProgress.findViewById(R.id.message_DP);
            String text = "";
            switch (action) {
                case ACTION_BACKUP:
                    text = getResources().getString(R.string.message_DP_backupclothes);
                    break;
                case ACTION_RESTORE:
                    text = getResources().getString(R.string.message_DP_restoreclothes);
                    break;
                case ACTION_SEND:
                    text = getResources().getString(R.string.message_DP_sendclothes);
                    break;
            }
            message.setText(text);

            // Only backup and send show Cancel. Saver checks its cancel flag only inside the
            // archive-writing loop, so a restore would ignore the button.
            if (action == ACTION_BACKUP || action == ACTION_SEND) {
                dialogProgress.findViewById(R.id.layout_button_cancel).setVisibility(View.VISIBLE);

                final Button buttonCancel = dialogProgress.findViewById(R.id.DP_buttonCANCEL);
                View.OnClickListener cancelOnClickListener = v -> {
                    if (saver != null) saver.Cancel();
                };
                buttonCancel.setOnClickListener(cancelOnClickListener);
            }

            Window window = dialogProgress.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(R.color.colorPanel);
                window.getAttributes().windowAnimations = R.style.DialogAnimation;
            }

            dialogProgress.show();
        }

        // update only when progress changed
        if (current != progressbar.getProgress()) {
            // Example: repeated reports of 37 update the views only once; values arrive already
            // clamped to 100 by Saver.onProgressUpdate.
            progress_text.setText(String.valueOf(current));
            progressbar.setProgress(current);
        }
    }

    public void doFinish(boolean result) {
        // reload adapter data after restore
        boolean restore_adapter = (action == ACTION_RESTORE);
        boolean send_catalog = false;
        if (action == ACTION_SEND) {
            send_catalog = true;
        }

        action = ACTION_NONE;

        // hide dialog
        if (dialogProgress != null) {
            dialogProgress.dismiss();
            dialogProgress = null;
        }

        // After a restore, the adapter rereads the catalog from disk so that it shows the
        // extracted files.
        if (restore_adapter) adapter.ReloadAdapter();

        // Sharing happens only when the task succeeded. The shared file is the temp clothes.dfs
        // that Saver writes for ACTION_SEND.
        if (send_catalog && result) {
            String filename = Constants.getDirectoryTemp(this) + "clothes.dfs";

            String textBody = getResources().getString(R.string.message_before_clothes_send) + " " +
                    Constants.getCurrentDateTime() + ". " + getResources().getString(R.string.DSS_message_after);

            Intent sendintent = new Intent(Intent.ACTION_SEND);
            sendintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendintent.putExtra(Intent.EXTRA_STREAM, Constants.GetUriFile(this, filename) );
            sendintent.putExtra(Intent.EXTRA_TEXT, textBody);
            // Typed as application/zip because Saver writes the .dfs file with ZipOutputStream.
            sendintent.setType("application/zip");

            startActivity(Intent.createChooser(sendintent, getResources().getString(R.string.action_sendresult)));
        }

    }

    /**
     * Listeners are attached before execute, so progress and completion from the new task reach
     * this activity.
     */
    private void addSaver(int action,  String[] arguments) {
        saver = new Saver(this, action);
        setInterfaceSaver();
        saver.execute(arguments);
    }

    /**
     * Only a task that is still RUNNING is relinked and given listeners bound to this instance; a
     * task in any other state is left untouched.
     */
    private void restoreSaver() {
        if (saver != null && saver.getStatus() == AsyncTask.Status.RUNNING) {
            saver.link(this);
            setInterfaceSaver();
        }
    }

    /**
     * Both lambdas capture this activity instance, which is why restoreSaver sets them again after
     * recreation.
     */
    private void setInterfaceSaver() {
        saver.setProgressListener( current -> progress_action(current));

        saver.setFinishListener( result -> doFinish(result));
    }
    //**********************************************************************************************



    // show dialog for backup clothes catalog
    private void showDialogBackup(int backup_action) {
        // Nothing happens if the clothes directory does not exist.
        File dir = new File( Constants.getDirectoryClothes(this) );
        if (!dir.exists()) return;  // catalogs clothes not exists

        ArrayList<File> dirArray = new ArrayList<>();
        // find created catalogs
        File[] fs = dir.listFiles();
        ArrayList<String> arrayList = new ArrayList<>();
        File f;
        String str;
        final String FAVORITES_NAME = getResources().getString(R.string.favorites_clothes);
        // dirArray and arrayList are filled in step, so a spinner position indexes the matching
        // directory in dirArray.
        for (File value : fs) {
            f = value;
            if (f.isDirectory() && !Constants.DirectoryEmpty(f)) {
                dirArray.add(f);

                // get name
                str = f.getName().toUpperCase();
                // The favorites folder is shown under its localized name; all other folders appear
                // as their upper-cased folder name.
                if (str.equals("FAVORITES"))
                    str = FAVORITES_NAME;
                arrayList.add(str);
            }
        }

        // catalog are not found
        if (dirArray.size() == 0) return;

        action = backup_action;
        active_dialog = DIALOG_BACKUP;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, arrayList);

        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.dlg_clothesrestore_title));

        View view = getLayoutInflater().inflate(R.layout.dialog_clothes_restore, null, false);

        final Spinner spinner = view.findViewById(R.id.spinner_clothes_backup);
        spinner.setAdapter(adapter);

        CheckBox checkBox = view.findViewById(R.id.checkbox_clothes_backup);
        // Checking the box disables the spinner, because "ALL" then backs up every folder
        // regardless of the selection.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> spinner.setEnabled(!isChecked) );

        // for message clothes catalog send
        if (action == ACTION_SEND) checkBox.setText(getResources().getString(R.string.dlg_clothesend_checkbox));

        builder.setView(view);

        builder.setCancelable(false);

        builder.setPositiveButton(getResources().getString(R.string.DLGRESTORELIB_buttonOK),
                (dialog, id) -> {
                    active_dialog = DIALOG_NONE;
                    dialogBackup.dismiss();
                    if (checkBox.isChecked()) {
                        // "ALL" is the value that Saver.doInBackground checks to collect files
                        // from every non-empty subfolder.
                        addSaver(backup_action, new String[]{"ALL"});
                    }
                    else {
                        String arg = dirArray.get(spinner.getSelectedItemPosition()).getAbsolutePath();
                        addSaver(backup_action, new String[]{arg});
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.DLGSEARCH_buttonCANCEL),
                (dialog, id) -> {
                    active_dialog = DIALOG_NONE;
                    dialogBackup.dismiss();
                });

        dialogBackup = builder.create();

        Window window = dialogBackup.getWindow();
        window.setBackgroundDrawableResource(R.color.colorPanel);
        window.getAttributes().windowAnimations = R.style.DialogAnimation;

        dialogBackup.show();
    }

    private void showDialogRestore(int import_from, Uri ext_uri) {
        // uri and importFrom are stored first so that onSaveInstanceState can persist them and
        // onStart can call this method again with the same source.
        uri  = ext_uri;
        importFrom = import_from;
        String filename = null;

        if (importFrom == RESTORE_CATALOG) filename = Constants.getFileNameFromUri(uri, this);

        Context baseContext = getBaseContext();

        SortFile[] sortFile = null;
        if (importFrom == RESTORE_CATALOG) {
            sortFile = new SortFile[1];
            sortFile[0] = new SortFile();
            // The display name is the file name without its extension; for example, summer.dfs is
            // listed as summer.
            sortFile[0].item_name = filename.substring(0, filename.lastIndexOf("."));
            // file_name holds the uri string. Saver parses it back into a Uri because flag_import
            // is "1" for this source.
            sortFile[0].file_name = uri.toString();
        }
        else {
            // On Android Q and later, stored backups are found through MediaStore; on earlier
            // versions they are found by listing a directory. Both paths filter for .dfs.
            if (Constants.AndroidQ()) {
                String[] filenames = Constants.GetFilesMediaStore(baseContext, ".dfs");
                if (filenames != null) sortFile = Constants.GetSortFileMediaStore(baseContext, filenames);
            } else {
                sortFile = Constants.GetSortFileDir(baseContext, ".dfs");
            }
        }

        // create dialog
        if (sortFile == null) return;
        dialogRestore = new Dialog(this, R.style.Dialog );
        dialogRestore.setContentView(R.layout.dialog_restorelib);

        // The radio with id radio_merge is relabelled as replace and maps to restore option 1, and
        // radio_rename maps to option 2. If neither is checked, the option is 0, which clears the
        // catalog before extraction.
        final RadioButton radioRename = dialogRestore.findViewById(R.id.radio_merge);
        radioRename.setText(getResources().getString(R.string.DLGRESTORELIB_textradio2_replace));

        final RadioButton radioAdd = dialogRestore.findViewById(R.id.radio_rename);
        radioAdd.setVisibility(View.VISIBLE);

        dialogRestore.findViewById(R.id.radiogroup_restorelib).setVisibility(View.VISIBLE);

        final Spinner spinner = dialogRestore.findViewById(R.id.spinner_restorelib);

        // if import catalog from file
        if (importFrom == RESTORE_CATALOG) {
            ((TextView)dialogRestore.findViewById(R.id.textview_message_restorelib)).setText(R.string.import_catalog_file);
        }

        final Button buttonOK = dialogRestore.findViewById(R.id.button_restorelibOK);
        final Button buttonCancel = dialogRestore.findViewById(R.id.button_restorelibCANCEL);

        final SortFile[] sort_file = sortFile;
        View.OnClickListener okOnClickListener = v -> {
            action = ACTION_RESTORE;
            dialogRestore.dismiss();
            dialogRestore = null;
            active_dialog = DIALOG_NONE;

            // Example: with radio_rename checked, flag_restore is "2", and Saver renames any file
            // that clashes with an existing one through Constants.getRenameFile.
            String flag_restore = "0";
            if (radioRename.isChecked()) flag_restore = "1"; // replace
            else
            if (radioAdd.isChecked()) flag_restore = "2";    // rename

           String flag_import = "0";
            if (import_from == RESTORE_CATALOG) flag_import = "1";

            // Arguments follow the order Saver.doInBackground expects: the source path or uri
            // string, the restore option, then the import flag.
            addSaver(ACTION_RESTORE, new String[]
                    { sort_file[spinner.getSelectedItemPosition()].file_name,
                            flag_restore,
                            flag_import
                    } );
        };
        buttonOK.setOnClickListener(okOnClickListener);

        View.OnClickListener cancelOnClickListener = v -> {
            dialogRestore.dismiss();
            dialogRestore = null;
            active_dialog = DIALOG_NONE;
        };
        buttonCancel.setOnClickListener(cancelOnClickListener);

        // fill spinner
        ArrayList<String> _list = new ArrayList<>();

        for (SortFile file : sortFile) _list.add(file.item_name);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, _list);

        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // set select last item
        spinner.setSelection(_list.size() - 1);

        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //do nothing
            }
        };
        spinner.setOnItemSelectedListener(itemSelectedListener);

        if (importFrom == RESTORE_CATALOG)
            dialogRestore.setTitle(getResources().getString(R.string.import_catalog_title));
        else
            dialogRestore.setTitle(getResources().getString(R.string.DLGRESTORELIB_caption_BD));

        dialogRestore.setCancelable(false);

        Window window = dialogRestore.getWindow();
        window.setBackgroundDrawableResource(R.color.colorPanel);
        window.getAttributes().windowAnimations = R.style.DialogAnimation;

        // Set only after the dialog is fully built, so an early return above never leaves onStart
        // reopening a dialog that was never shown.
        active_dialog = DIALOG_RESTORE;

        dialogRestore.show();
    }

    /**
     * Runs a single backup, send or restore job on a background thread. parent is cleared by
     * unlink during recreation and reset by link. Results reach the current activity only through
     * the two listeners.
     */
    private static class Saver extends AsyncTask<String, Integer, Boolean> {
        ClothesActivity parent;
        /**
         * Set by Cancel on the UI thread and checked once per buffer inside the backup write loop.
         */
        private boolean cancel_process;

        // for progress
        public interface OnProgressListener {
            void Progress(int progress);
        }
        OnProgressListener mProgessListener;

        // for set UI on main thread
        public interface OnFinishListener {
            void Finish(boolean result);
        }
        OnFinishListener mFinishListener;

        int action;
        /**
         * Resolved in the constructor while the activity is attached, so the background work does
         * not need parent to find the clothes folder.
         */
        String dir_clothes;

        public Saver(ClothesActivity parent, int action) {
            this.parent = parent;
            this.action = action;
            dir_clothes = Constants.getDirectoryClothes(parent);

            cancel_process = false;
        }

        /**
         * parent is dropped before the listener is notified, so a finished task holds no activity
         * reference even if it stays in the view model.
         */
        private void finishProcess(boolean result) {
            parent = null;
            if (mFinishListener != null) {
                mFinishListener.Finish(result);
            }
        }

        public void Cancel() {
            cancel_process = true;
        }

        @Override
        protected Boolean doInBackground(String... arg) {
            // Restore arguments: arg[0] is a file path or uri string; arg[1] is the option (0
            // clear, 1 replace, 2 rename); arg[2] is "1" when arg[0] is a uri.
            if (action == ACTION_RESTORE) {
                boolean from_dir = true;
                Uri uri = null;
                if (arg.length == 3) {
                    if (arg[2].equals("1")) {
                        from_dir = false;
                        uri = Uri.parse(arg[0]);
                    }
                }

                int restore_option = Integer.parseInt(arg[1]);

                String dir;
                // Entry names are resolved against the app data directory. API 17 and later read
                // it from ApplicationInfo; older versions build it from the package name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    dir = parent.getApplicationInfo().dataDir + "/";
                } else {
                    dir = "/data/data/" + parent.getPackageName() + "/";
                }

                // clear clothes catalog
                File dir_cl = new File(dir_clothes);
                // Option 0 empties the catalog and recreates the favorites folder, so the
                // archive's contents replace the whole catalog.
                if (restore_option == 0) {
                    if (dir_cl.exists()) {
                        Constants.ClearDirectory(dir_clothes);
                    } else
                        dir_cl.mkdirs();
                    new File(dir_clothes + "favorites").mkdir();
                }

                // On Android Q, a backup chosen from the MediaStore list is resolved by its file
                // name into a path that ZipFile can open.
                if (from_dir && Constants.AndroidQ()) arg[0] = Constants.GetDataFileMediaStore(parent, Constants.GetFileName(arg[0]));

                final int BUFFER = 2048;
                float length_one_percent = 0.0F;

                // get uncompressed size
                long compressedsize = 0;
                boolean disposition = false;
                // For a file, the total is the sum of the entries' getSize values. Example:
                // entries of 120000 and 80000 bytes give 200000, so one percent equals 2000 bytes.
                if (from_dir) {
                    try {
                        ZipFile check_zip = new ZipFile(arg[0]);
                        Enumeration<? extends ZipEntry> e = check_zip.entries();
                        while (e.hasMoreElements()) {
                            ZipEntry ze = e.nextElement();
                            compressedsize += ze.getSize();
                        }
                        check_zip.close();

                        length_one_percent = compressedsize / 100F;  // size for one percent
                        disposition = true;
                    } catch (Exception ex) {
                        // An archive that cannot be opened as a zip fails the restore before any
                        // entry is written.
                        return Boolean.FALSE;
                    }
                }

                InputStream istream;
                try {
                    // A uri cannot be opened as a ZipFile, so available() on a separate stream
                    // serves as the total. Any overshoot past 100 percent this causes is clamped
                    // in onProgressUpdate.
                    if (!disposition) {
                        InputStream inputStream = parent.getContentResolver().openInputStream(uri);
                        compressedsize = inputStream.available();
                        length_one_percent = compressedsize / 100F;  // size for one percent
                        inputStream.close();
                    }
                    if (from_dir) istream = new FileInputStream(arg[0]);
                    else istream = parent.getContentResolver().openInputStream(uri);
                    ZipInputStream zstream = new ZipInputStream(new BufferedInputStream(istream));
                    try {

                    // entries must stay inside the clothes directory
                    String dataDirPath = new File(dir_clothes).getCanonicalPath() + File.separator;

                    ZipEntry entry;
                    float percent = 0.0F;
                    while ((entry = zstream.getNextEntry()) != null) {
                        // Backslashes in entry names are turned into the platform separator, so
                        // names written with backslashes map onto folders.
                        String name = entry.getName().replaceAll("\\\\", File.separator);
                        File fileDisk = new File(dir + name);   // dir - data/data.
                        // Each entry is resolved against the data directory and skipped unless its
                        // canonical path falls under dir_clothes. For example, an entry named
                        // clothes/favorites/shirt.png is kept only if that resolved path lands
                        // inside the clothes folder.
                        if (!fileDisk.getCanonicalPath().startsWith(dataDirPath)) continue;
                        // Folders are made from the files' paths below.
                        if (entry.isDirectory()) continue;
                        // The clash check below runs only when the folder already existed, because
                        // a freshly created folder cannot contain a clashing file.
                        File dirFile = new File(fileDisk.getParent());
                        if (!dirFile.exists()) dirFile.mkdirs();
                        else {

                            // With option 0, an existing file is not handled here and is simply
                            // overwritten by the FileOutputStream below.
                            if (fileDisk.exists()) {
                                if (restore_option == 2) { // rename
                                    fileDisk = Constants.getRenameFile(fileDisk);
                                } else if (restore_option == 1) { // replace
                                        fileDisk.delete();
                                    }
                            }
                        }

                        FileOutputStream ostream = new FileOutputStream(fileDisk);
                        try {
                        int count;
                        byte[] data = new byte[BUFFER];

                        while ((count = zstream.read(data)) != -1) {
                            ostream.write(data, 0, count);
                            // Example: at 2000 bytes per percent, a full 2048-byte read adds 1.024
                            // to percent, and the rounded running total is published after every
                            // read.
                            percent += ((float) count / length_one_percent);
                            publishProgress( Math.round(percent) );
                        }
                        ostream.flush();
                        ostream.close();
                        } finally {
                            ostream.close();
                        }
                    }
                    zstream.close();
                    } finally {
                        zstream.close();
                    }
                } catch (Exception e) {
                    return Boolean.FALSE;
                }

            } else {
                // Backup and send share this archive writer; they differ only in where the archive
                // is written and how a cancelled archive is removed.
                if (action == ACTION_BACKUP || action == ACTION_SEND) {
                    File[] fList;
                    ClothesActivity activity = parent;

                    // Collects one folder level only: the plain files directly inside each
                    // non-empty subfolder, not anything deeper.
                    if (arg[0].equals("ALL")) {
                        File directory = new File( dir_clothes);
                        File[] dirs = directory.listFiles(File::isDirectory);
                        ArrayList<File> dfsFiles = new ArrayList<>();
                        for (File dir : dirs)
                            if (!Constants.DirectoryEmpty(dir)) {
                                File[] dfs = dir.listFiles(pathname -> !pathname.isDirectory());
                                if (dfs != null) Collections.addAll(dfsFiles, dfs);
                            }

                        File[] dfs = new File[dfsFiles.size()];
                        for(int i = 0; i < dfsFiles.size(); i++) dfs[i] = dfsFiles.get(i);
                        fList = dfs;
                    } else fList = new File(arg[0]).listFiles(pathname -> !pathname.isDirectory());

                    // Having nothing to archive counts as success, and no archive file is created.
                    if (fList == null || fList.length == 0) return Boolean.TRUE;

                    // create backup file
                    String zip_filename = "backup_" + Constants.getDateForFileName() + ".dfs";
                    String filename = Constants.getDirectoryBackup() + zip_filename;
                    Uri uri = null;
                    if (action == ACTION_BACKUP && Constants.AndroidQ()) {
                        uri = Constants.GetUriFileMediaStore(activity,zip_filename, ".dfs");
                    }
                    // for action send
                    if (action == ACTION_SEND) filename = Constants.getDirectoryTemp(activity) + "clothes.dfs";

                    long in_size = 0;
                    // get size for files
                    for (File file : fList) in_size += file.length();
                    // Progress is measured against total input bytes. Example: three files of
                    // 50000 bytes give 1500 bytes per percent.
                    float length_one_percent = in_size / 100F;  // size for one percent
                    float percent = 0.0F;
                    publishProgress(0);

                    final int BUFFER = 2048;

                    try {
                        ZipOutputStream out;
                        if (action == ACTION_BACKUP && Constants.AndroidQ()) {
                            OutputStream outputStream = activity.getContentResolver().openOutputStream(uri);
                            out = new ZipOutputStream(outputStream);
                        }
                        else {
                            OutputStream streamDir = new FileOutputStream(new File(filename));
                            out = new ZipOutputStream(streamDir);
                        }
                        try {
                        ZipEntry entry;
                        FileInputStream streamIn;
                        BufferedInputStream entryStream;
                        // Entries are stored at level NO_COMPRESSION, so the archive ends up
                        // roughly the size of its input.
                        out.setLevel(Deflater.NO_COMPRESSION);
                        int count;
                        byte[] buffer = new byte[BUFFER];
                        for (File file : fList) {
                            streamIn = new FileInputStream(file);
                            entryStream = new BufferedInputStream(streamIn, BUFFER);
                            try {

                            // Entry names keep the path from the clothes folder down, so
                            // .../clothes/favorites/shirt.png becomes clothes/favorites/shirt.png,
                            // which restore resolves against the data directory. A file without
                            // such a path keeps only its bare name.
                            int pos = file.getAbsolutePath().indexOf("/clothes/");
                            if (pos != -1) {
                                String path_in_catalog = file.getAbsolutePath().substring(pos + 1);
                                entry = new ZipEntry(path_in_catalog);
                            }
                            else
                                entry = new ZipEntry(file.getName());

                            entry.setCompressedSize(file.length());

                            out.putNextEntry(entry);

                            while ((count = entryStream.read(buffer, 0, BUFFER)) != -1) {
                                // Cancelling mid-file closes the streams, deletes the partial
                                // archive, and calls cancel(false), so onCancelled rather than
                                // onPostExecute reports the failure.
                                if (cancel_process) {  // cancel archive
                                    out.closeEntry();
                                    entryStream.close();

                                    out.close();
                                    if (action == ACTION_BACKUP && Constants.AndroidQ()) activity.getContentResolver().delete(uri, null, null);
                                    else Constants.DeleteFile(filename);

                                    cancel(false);
                                    return Boolean.FALSE;
                                }

                                out.write(buffer, 0, count);
                                percent += ((float) count / length_one_percent);
                                publishProgress(Math.round(percent));
                            }

                            out.closeEntry();
                            entryStream.close();
                            } finally {
                                entryStream.close();
                            }
                        }
                        out.close();
                        } finally {
                            out.close();
                        }
                        // MediaStore is updated only after the zip stream has been closed, so the
                        // entry it publishes is complete.
                        if (action == ACTION_BACKUP && Constants.AndroidQ()) Constants.UpdateFileMediaStore(activity, uri);
                    } catch (Exception e) {
                        return Boolean.FALSE;
                    }
                }
            }

            return Boolean.TRUE;
        }


        /**
         * Called by restoreSaver with the new activity after recreation.
         */
        public void link(ClothesActivity activity) { parent = activity; }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task reports false through the same finishProcess path as a normal
            // finish.
            finishProcess(false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            finishProcess(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            super.onProgressUpdate(values);
            if (mProgessListener != null) {
                int progress = values[0];
                // Clamped because the byte totals are estimates that can fall short of the bytes
                // actually read, as with available() on a uri.
                if (progress > 100) progress = 100;
                mProgessListener.Progress(progress );
            }
        }

        public void setProgressListener(OnProgressListener listener) {
            mProgessListener = listener;
        }

        public void setFinishListener(OnFinishListener listener) {
            mFinishListener = listener;
        }

        /**
         * Called from onSaveInstanceState so the detached task keeps no reference to the old
         * activity while it waits in the view model.
         */
        public void unlink(){
            parent = null;
        }

    }
}
