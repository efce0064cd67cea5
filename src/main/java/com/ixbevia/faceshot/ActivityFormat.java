/*
 * Edits the photo print formats kept in the format_bd table. A spinner lists them through a cursor
 * loader, and picking one copies its row into the text fields, spinners and the ImageFaceFormat
 * preview. A geometry edit reaches the preview when its field loses focus, and values the preview
 * adjusts are written back to the fields. The in-memory format, compared with the screen, decides
 * whether Save is enabled and whether a prompt appears before switching, adding, copying or
 * leaving. Backup, send and restore run in SaverFormat as one comma-separated line per format in
 * .ffs files. A running task is parked in SharedViewModel across recreation and relinked in
 * onCreate.
 */
package com.ixbevia.faceshot;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;

import com.ixbevia.faceshot.DataBases.DBFormat;
import com.ixbevia.faceshot.DataBases.DBHelper;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.FormatStructure;
import com.ixbevia.faceshot.ModifyData.MarkingStructure;
import com.ixbevia.faceshot.ModifyData.SortFile;
import com.ixbevia.faceshot.fragments.SharedViewModel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

/**
 * The activity is its own loader callback: the single loader with id 0 feeds db_adapter.
 */
public class ActivityFormat extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>
{

EditText editBottomMargin;

EditText editCorner;

EditText editCount;

EditText editFace;

EditText editFormat;

EditText editHead;

EditText editHeight;

EditText editTopMargin;

EditText editWidth;

/**
 * True from onCreate until the first onStop; onStart and onLoadFinished use it to tell a freshly
 * recreated instance from one that is only coming back from the background.
 */
boolean recreatedActivity;

/**
 * The preview holds the geometry that counts: saveData and changedDataFormat read width, margins,
 * face, head, corner and gray from its getDataMarking(), not from the text fields.
 */
ImageFaceFormat faceView;

/**
 * Values of the record last loaded or saved; changedDataFormat compares the screen against it, and
 * its id selects the row to update or delete.
 */
private FormatStructure format;

Spinner spinnerCorner;

Spinner spinnerFormat;

Spinner spinnerMarking;

Spinner spinnerPaper;

/**
 * Snapshot taken after each focus loss, used to copy values the preview changed back into their
 * fields.
 */
private MarkingStructure dataMarking;

CheckBox checkboxGray;

/**
 * Last field that gained focus; a cancelled spinner prompt gives focus back to it.
 */
View focusedView;

/**
 * Text a numeric field held when it gained focus, put back if the field loses focus holding
 * something that is not an integer.
 */
String old_value;

/**
 * Menu action (ACTION_HOME, ACTION_ADDRECORD or ACTION_COPYRECORD) that dialogAction carries out
 * once the ACTION_MENU prompt is answered yes or no.
 */
private int action_dialog;

/**
 * 0 when the restore dialog lists library backups, 1 when it offers a single file from the picker;
 * kept in the bundle together with uri.
 */
private int importFrom;

/**
 * Record actions, used as saveData states and in action_dialog; they are never compared with the
 * dialog ids below, so equal numbers do not collide.
 */
private static final int ACTION_ADDRECORD = 0;

private static final int ACTION_UPDATERECORD = 1;

private static final int ACTION_COPYRECORD = 2;

private static final int ACTION_HOME = 3;

/**
 * Dialog ids passed to showSaveDialog and back to dialogAction; only the dialog id is checked
 * against them, so sharing 2 with ACTION_COPYRECORD mixes nothing up.
 */
private static final int ACTION_DELETE = 2;

private static final int ACTION_SPINNER = 1;

private static final int ACTION_MENU = 0;

/**
 * Answers the save prompt passes to dialogAction: OK, No, or dismissal by back or a touch outside.
 */
private static final int RESULT_CANCEL = 2;

private static final int RESULT_NO = 0;

private static final int RESULT_YES = 1;

/**
 * Stored in the bundle as dialog_format so onStart can reopen the restore dialog after recreation.
 */
static final int DIALOG_NONE = 0;

static final int DIALOG_RESTORE = 1;

int active_dialog;

static final int RESTORE_BACKUP = 0;

static final int RESTORE_LIBRARY = 1;

/**
 * File path or content URI string of the chosen backup, handed to the task through
 * setRestoreFilename.
 */
String filename_restore;

/**
 * True when the replace radio button was checked, making the restore delete every row first; false
 * appends the restored rows.
 */
boolean type_restore;

SimpleCursorAdapter db_adapter;

DBFormat db_format;

private Uri uri;

/**
 * Set by changes to the table; finish() returns it to the caller as the updated extra, and the
 * bundle keeps it across recreation.
 */
boolean updated = false;

/**
 * Current backup, send or restore task; after recreation it is taken back from SharedViewModel.
 */
SaverFormat saver = null;

Dialog dialogRestore = null;

private SharedViewModel model;

/**
 * Cursor loader that bypasses the content resolver and runs DBFormat.getAllData() on the loader's
 * background thread.
 */
static class MyCursorLoader extends androidx.loader.content.CursorLoader
{

  DBFormat db;

  public MyCursorLoader(Context context, DBFormat db)
  {
    super(context);
    this.db = db;
  }

  @Override
  public Cursor loadInBackground()
  {
    return db.getAllData();
  }

}

/**
 * Background task behind backup, send and restore. The constructor opens the database, queries the
 * visible rows that backup and send write out and fixes the output file name; doInBackground does
 * the file and table work; onPostExecute or onCancelled close the cursor and helper and report to
 * the listener.
 */
static class SaverFormat extends AsyncTask<String, Integer, Boolean>
{

  static final int ACTION_BACKUP = 0;

  static final int ACTION_RESTORE = 1;

  static final int ACTION_SEND = 2;

  /**
   * Selects what doInBackground does and is also the success code handed to the listener.
   */
  int ActionType = 0;

  /**
   * Output file for backup and send; a restore leaves it null, which is how the listener tells a
   * failed restore from a failed write.
   */
  String filenameBackup;

  private DBHelper helperDB;

  private SQLiteDatabase dataBase = null;

  /**
   * Rows with hide = 0 in ascending _id order; only backup and send read it, but it is queried for
   * every action.
   */
  private Cursor cursor = null;

  /**
   * Activity used for paths, the content resolver and MediaStore calls; null between
   * UnlinkActivity and LinkActivity.
   */
  ActivityFormat parent;

  String filenameRestore;

  boolean restore;

  /**
   * True when filenameRestore is a content URI string from the file picker rather than a file
   * path.
   */
  boolean isImport;

  /**
   * Receives the action code on success, -1 when the file could not be read or written, and -100
   * when the task was cancelled.
   */
  public interface OnExecutedSaverListener
  {
    void ExecutedSaver(
        int ActionSaver,
        String filename);
  }

  OnExecutedSaverListener mExecutedSaverListener;

  /**
   * The task cancels itself, so the listener later gets -100 instead of a result, when the
   * database cannot be opened or the visible-row query is empty.
   */
  public SaverFormat(
      ActivityFormat parent,
      int action)
  {
    this.parent = parent;
    isImport = false;

    if (openDB() == false)
    {
      this.cancel(false);
      return;
    }

    // hide = 0 leaves out rows flagged as hidden, so those never reach a backup or send file.
    cursor = dataBase.query("format_bd", null, "hide = 0",
        null, null, null, "_id");

    if (cursor == null)
    {
      this.cancel(false);
    }

    if (cursor.getCount() == 0)
    {
      this.cancel(false);
    }

    // Send always writes the same temp name and overwrites the previous send file; backup names
    // carry a time stamp instead.
    String DirPictures = parent.getExternalFilesDir(
        Environment.DIRECTORY_PICTURES).getAbsolutePath();
    String pathTemp = DirPictures + "/Temp/";
    String pathBackup = Constants.GetExternalSDirectory() + "/FaceShot/Backup/";
    ActionType = action;
    Calendar calendar = Calendar.getInstance(Locale.getDefault());
    int mYear = calendar.get(Calendar.YEAR);
    int mMonth = calendar.get(Calendar.MONTH);
    int mDay = calendar.get(Calendar.DAY_OF_MONTH);
    int mHour = calendar.get(Calendar.HOUR_OF_DAY);
    int mMinutes = calendar.get(Calendar.MINUTE);
    int mSeconds = calendar.get(Calendar.SECOND);
    // Calendar.MONTH is zero-based, hence the + 1; no field is zero-padded, so minute seven
    // appears as 7, and the stamp reads day_month_year_hour_minute_second.
    String sCurrentDate = mDay + "_" + (mMonth + 1) + "_" + mYear
        + "_" + mHour + "_" + mMinutes + "_" + mSeconds;

    if (action == ACTION_BACKUP)
    {
      filenameBackup = pathBackup + "backup_" + sCurrentDate + ".ffs";
    } else
    {
      if (action == ACTION_SEND)
      {
        filenameBackup = pathTemp + "formats.ffs";
      } else
      {
        // A restore has no output file, so filenameBackup stays null and is reported as null.
        return;
      }
    }
  }

  /**
   * Frees the cursor and helper before reporting -100, because onPostExecute does not run for a
   * cancelled task.
   */
  @Override
  protected void onCancelled()
  {
    super.onCancelled();
    if (cursor != null)
    {
      cursor.close();
    }
    if (helperDB != null)
    {
      helperDB.close();
    }
    if (mExecutedSaverListener != null)
    {
      mExecutedSaverListener.ExecutedSaver(-100, null);
    }
  }

  @Override
  protected void onPostExecute(Boolean resultCode)
  {
    super.onPostExecute(resultCode);
    if (cursor != null)
    {
      cursor.close();
    }
    if (helperDB != null)
    {
      helperDB.close();
    }
    // A task whose file could not be read or written reports -1 instead of its action.
    if (mExecutedSaverListener != null)
    {
      mExecutedSaverListener.ExecutedSaver(
          resultCode ? ActionType : -1,
          filenameBackup);
    }

  }

  /**
   * Returns true on success. Restore parses the whole file into memory before touching the table,
   * so a read error or bad number leaves the table unchanged; backup and send stream the
   * constructor's cursor to the file, one line per row.
   */
  @Override
  protected Boolean doInBackground(String... strings)
  {
    // The activity is kept for the whole run: onSaveInstanceState unlinks it even when the
    // activity only goes to the background and is never recreated.
    ActivityFormat activity = parent;
    if (ActionType == ACTION_RESTORE)
    {
      boolean RestoreResult = true;
      ArrayList<FormatStructure> ListFormat = new ArrayList<>();
      FormatStructure record;
      String[] parts;
      Uri uri = null;

      if (isImport)
      {
        uri = Uri.parse(filenameRestore);
      }

      // On Android Q and later a library backup is looked up through MediaStore by its bare file
      // name, and filenameRestore becomes what GetDataFileMediaStore returns.
      if (Constants.AndroidQ() && !isImport)
      {
        String filename = Constants.GetFileName(filenameRestore);
        filenameRestore = Constants.GetDataFileMediaStore(activity, filename);
      }

      try
      {
        InputStream flis;
        if (isImport)
        {
          flis = activity.getContentResolver().openInputStream(uri);
        } else
        {
          flis = new FileInputStream(filenameRestore);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(flis));
        String line;

        // Each line: 12 numeric fields followed by the name, which may itself contain commas
        while ((line = reader.readLine()) != null)
        {
          // split drops trailing empty strings, so a line whose name is empty yields only 12 parts
          // and is skipped, like any shorter line.
          parts = line.split(",");
          if (parts != null)
          {
            if (parts.length >= 13)
            {
              // Rejoins parts 12 onward: "35,45,1,2,3,30,32,0,0,0,1,4,Visa, child" splits into 14
              // parts and the name becomes "Visa, child" again.
              StringBuilder strName = new StringBuilder(parts[12]);
              for (int i = 13; i < parts.length; i++)
              {
                strName.append(",").append(parts[i]);
              }

              record = new FormatStructure();
              // Defaults first, so any field not set from the file keeps its default value.
              record.setDefaultValue();
              record.width = Integer.parseInt(parts[0]);
              record.height = Integer.parseInt(parts[1]);
              record.type_marking = Integer.parseInt(parts[2]);
              record.top_margin = Integer.parseInt(parts[3]);
              record.bottom_margin = Integer.parseInt(parts[4]);
              record.height_face = Integer.parseInt(parts[5]);
              record.height_head = Integer.parseInt(parts[6]);
              record.type_corner = Integer.parseInt(parts[7]);
              record.size_corner = Integer.parseInt(parts[8]);
              // Any text other than "0" counts as gray, including the "1" that backup writes.
              record.gray = !parts[9].equals("0");
              record.paper = Integer.parseInt(parts[10]);
              record.count = Integer.parseInt(parts[11]);
              record.name = strName.toString();

              ListFormat.add(record);
            }
          }
        }
        flis.close();
        reader.close();

        try
        {
          dataBase.beginTransaction();

          // Replace mode deletes every row, hidden ones included, because the delete has no where
          // clause.
          if (restore)
          {
            dataBase.delete("format_bd", null, null);
          }
          for (FormatStructure item : ListFormat)
          {
            ContentValues newValues = new ContentValues();

            newValues.put("name", item.name);
            newValues.put("bottomfield", item.bottom_margin);
            newValues.put("topfield", item.top_margin);
            newValues.put("face", item.height_face);
            newValues.put("head", item.height_head);
            newValues.put("width", item.width);
            newValues.put("height", item.height);
            newValues.put("corner", item.type_corner);
            newValues.put("sizecorner", item.size_corner);
            newValues.put("marking", item.type_marking);
            newValues.put("paper", item.paper);
            newValues.put("count", item.count);

            if (item.gray)
            {
              newValues.put("gray", 1);
            } else
            {
              newValues.put("gray", 0);
            }
            // Restored rows are always inserted visible.
            newValues.put("hide", 0);

            dataBase.insert("format_bd", null, newValues);
          }
          // Without this mark endTransaction rolls back, undoing the delete and all inserts
          // together.
          dataBase.setTransactionSuccessful();
        } finally
        {
          dataBase.endTransaction();
        }
      } catch (IOException | NumberFormatException ex)
      {
        RestoreResult = false;
      }
      return RestoreResult;
    } else
    {
      if (ActionType == ACTION_BACKUP
          || ActionType == ACTION_SEND)
      {
        boolean BackupResult = true;

        String fileName;
        Uri uri = null;
        // Only a backup on Android Q and later goes through a MediaStore URI; send always writes
        // its temp path directly.
        if (ActionType == ACTION_BACKUP
            && Constants.AndroidQ())
        {
          fileName = Constants.GetFileName(filenameBackup);
          uri = Constants.GetUriFileMediaStore(
              activity,
              fileName,
              ".ffs");
        }
        try
        {
          FileOutputStream flos;
          if (ActionType == ACTION_BACKUP
              && Constants.AndroidQ())
          {
            flos = (FileOutputStream) activity.getContentResolver().openOutputStream(uri);
          } else
          {
            flos = new FileOutputStream(filenameBackup, false);
          }

          if (flos != null)
          {
            String value;
            // The column order must match the indices the restore branch parses: width, height,
            // marking, topfield, bottomfield, face, head, corner, sizecorner, gray, paper, count,
            // and the name last so it may contain commas.
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
              value = cursor.getString(cursor.getColumnIndexOrThrow("width"));
              value += ",";
              value += cursor.getString(cursor.getColumnIndexOrThrow("height"));
              value += ",";
              value += cursor.getString(cursor.getColumnIndexOrThrow("marking"));
              value += ",";
              value += cursor.getString(cursor.getColumnIndexOrThrow("topfield"));
              value += ",";
              value += cursor.getString(cursor.getColumnIndexOrThrow("bottomfield"));
              value += ",";
              value += cursor.getString(cursor.getColumnIndexOrThrow("face"));
              value += ",";
              value += cursor.getString(cursor.getColumnIndexOrThrow("head"));
              value += ",";
              value += cursor.getString(cursor.getColumnIndexOrThrow("corner"));
              value += ",";
              value += cursor.getString(cursor.getColumnIndexOrThrow("sizecorner"));
              value += ",";
              value += cursor.getString(cursor.getColumnIndexOrThrow("gray"));
              value += ",";
              value += cursor.getString(cursor.getColumnIndexOrThrow("paper"));
              value += ",";
              value += cursor.getString(cursor.getColumnIndexOrThrow("count"));
              value += ",";
              value += cursor.getString(cursor.getColumnIndexOrThrow("name"));
              value += "\n";

              flos.write(value.getBytes());
              cursor.moveToNext();
            }

            flos.flush();
            flos.close();
            if (ActionType == ACTION_BACKUP
                && Constants.AndroidQ())
            {
              Constants.UpdateFileMediaStore(activity, uri);
            }
          }
        } catch (IOException ex)
        {
          BackupResult = false;
        }

        return BackupResult;
      } else
      {
        // Any other action does nothing and counts as success.
        return Boolean.TRUE;
      }
    }
  }

  @Override
  protected void onProgressUpdate(Integer... values)
  {
    super.onProgressUpdate(values);
  }

  public void setExecutedSaverListener(OnExecutedSaverListener listener)
  {
    mExecutedSaverListener = listener;
  }

  /**
   * Called while the activity is being torn down, so the task held by the view model keeps the old
   * instance only until doInBackground returns. restoreSaver links it to the new one.
   */
  public void UnlinkActivity()
  {
    parent = null;
  }

  public void LinkActivity(ActivityFormat parent)
  {
    this.parent = parent;
  }

  /**
   * from 1 marks filename as a content URI from the picker; any other value means a library backup
   * path.
   */
  public void setRestoreFilename(String filename, boolean type, int from)
  {
    filenameRestore = filename;
    restore = type;
    isImport = from == 1;
  }

  /**
   * Any exception from getWritableDatabase is treated like a null result: the helper is closed and
   * dropped, and false makes the constructor cancel the task.
   */
  private boolean openDB()
  {
    helperDB = new DBHelper(parent);

    try
    {
      dataBase = helperDB.getWritableDatabase();
    } catch (Exception ex)
    {
      dataBase = null;
    }

    if (dataBase == null)
    {
      if (helperDB != null)
      {
        helperDB.close();
        helperDB = null;
      }
      return false;
    } else
    {
      return true;
    }
  }

}

/**
 * Lets anonymous listeners, where this means the listener, pass the activity.
 */
public ActivityFormat GetActivity()
{
  return this;
}

/**
 * Enables Save exactly when the screen differs from format; item_save is null until
 * onCreateOptionsMenu has run, and then the menu is left alone.
 */
private void checkStatus_itemSave()
{
  if (changedDataFormat())
  {
    if (item_save == null)
    {
      return;
    }

    item_save.setEnabled(true);
  } else
  {
    if (item_save == null)
    {
      return;
    }

    item_save.setEnabled(false);
  }
}

/**
 * Starts a new task for one action. from reaches the task only for a restore (0 library, 1 picked
 * file) and is ignored otherwise; the progress bar stays visible until the listener hides it.
 */
private void addSaver(int ActionSaver, int from)
{
  saver = new SaverFormat(this, ActionSaver);

  if (ActionSaver == SaverFormat.ACTION_RESTORE)
  {
    saver.setRestoreFilename(filename_restore, type_restore, from);
  }

  ProgressBar progress = findViewById(R.id.progressbar_format);
  if (progress != null)
  {
    progress.setVisibility(View.VISIBLE);
  }

  setListenerSaver();
  saver.execute();
}

/**
 * A restore replaces the adapter cursor and selects the first format. -100 only hides the progress
 * bar; -1 also shows an error.
 */
private void setListenerSaver()
{
  if (saver != null)
  {
    saver.setExecutedSaverListener(new SaverFormat.OnExecutedSaverListener()
    {
      @Override
      public void ExecutedSaver(
          int ActionSaver,
          String filename)
      {
        ProgressBar progress = findViewById(R.id.progressbar_format);
        if (progress != null)
        {
          progress.setVisibility(View.INVISIBLE);
        }

        // -100: the saver was cancelled
        if (ActionSaver == -100)
        {
          return;
        }
        // -1: the file could not be read or written; a restore has no filename
        if (ActionSaver == -1)
        {
          Constants.showSnackError(ActivityFormat.this, getString(filename == null
              ? R.string.import_formats_error : R.string.message_DialogSaveError));
          return;
        }

        // Shares the written file as a stream, with a text line holding the current date and time,
        // through a chooser.
        if (ActionSaver == SaverFormat.ACTION_SEND)
        {
          String urifiles = getResources().getString(R.string.format_message_before)
              + " " + Constants.getCurrentDateTime() + ".";

          Intent sendIntent = new Intent(Intent.ACTION_SEND);
          sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          Uri uri = Constants.GetUriFile(GetActivity(), filename);
          sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
          sendIntent.putExtra(Intent.EXTRA_TEXT, urifiles);
          sendIntent.setType("text/plain");
          startActivity(Intent.createChooser(
              sendIntent,
              getResources().getString(R.string.action_sendresult)));
        }
        if (ActionSaver == SaverFormat.ACTION_RESTORE)
        {
          db_adapter.swapCursor(db_format.getAllData());
          db_adapter.notifyDataSetChanged();
          spinnerFormat.setSelection(0);
        }
      }
    });
  }
}

/**
 * Builds a yes/no prompt naming format.name: a save question for ACTION_MENU and ACTION_SPINNER, a
 * delete question for ACTION_DELETE. OK, No and cancellation all reach dialogAction with the same
 * dialogid.
 */
private void showSaveDialog(int dialogid)
{
  String stAskTitle = getResources().getString(R.string.format_dialog_title);
  String stAskMessage = getResources().getString(R.string.format_dialog_message_start)
      + format.name
      + getResources().getString(R.string.format_dialog_message_end);

  if (dialogid == ACTION_DELETE)
  {
    stAskTitle = getResources().getString(R.string.format_dialog_title_delete);
    stAskMessage = getResources().getString(R.string.format_dialog_message_delete_start)
        + format.name
        + getResources().getString(R.string.format_dialog_message_delete_end);
  }

  AlertDialog.Builder builder = new AlertDialog.Builder(this);

  builder.setTitle(stAskTitle)
      .setMessage(stAskMessage)
      .setCancelable(true)
      .setPositiveButton(
          R.string.dialogButtonOK,
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(
                DialogInterface dialog,
                int which)
            {
              dialogAction(
                  RESULT_YES,
                  dialogid);
            }
          })
      .setNegativeButton(
          R.string.dialogButtonNo,
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(
                DialogInterface dialog,
                int which)
            {
              dialogAction(
                  RESULT_NO,
                  dialogid);
            }
          })
      .setOnCancelListener(
          new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              dialogAction(RESULT_CANCEL, dialogid);
            }
          });

  final AlertDialog dialog = builder.create();
  dialog.getWindow().setBackgroundDrawableResource(R.color.colorPanel);
  dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
  dialog.show();
}

/**
 * Finishes the step the prompt held back: id says which prompt was shown, and for ACTION_MENU the
 * pending menu action comes from action_dialog.
 */
public void dialogAction(
    int value,
    int id)
{
  if (id == ACTION_DELETE)
  {
    if (value == RESULT_YES)
    {
      delete_format();
    }
    return;
  }

  // The touch that raised this prompt was consumed, so yes and no open the list with performClick;
  // performClick does not go through the touch listener, so the prompt does not come back.
  if (id == ACTION_SPINNER)
  {
    if (value == RESULT_YES)
    {
      save_format();
      spinnerFormat.performClick();
    }
    if (value == RESULT_NO)
    {
      spinnerFormat.performClick();
    }
    // Cancel keeps the list closed and returns focus to the field being edited, or to width if no
    // field had focus yet.
    if (value == RESULT_CANCEL)
    {
      if (focusedView != null)
      {
        focusedView.requestFocus();
      } else
      {
        editWidth.requestFocus();
      }
    }
    return;
  }

  if (id == ACTION_MENU)
  {
    // The user stays on the screen, so clearing keyBackHome lets onStop save again if they later
    // leave another way.
    if (value == RESULT_CANCEL)
    {
      keyBackHome = false;
      return;
    }
    if (value == RESULT_YES)
    {
      save_format();
    }

    if (value == RESULT_YES || value == RESULT_NO)
    {
      // keyBackHome keeps onStop from saving: after yes the record is already saved, after no the
      // edits are meant to be dropped.
      if (action_dialog == ACTION_HOME)
      {
        keyBackHome = true;
        finish();
        overridePendingTransition(
            0,
            R.anim.fade_in);
        return;
      }

      if (action_dialog == ACTION_ADDRECORD)
      {
        add_format();
        return;
      }

      // After no, copy_format still reads the unsaved fields, so the copy carries the edits while
      // the original record keeps its stored values.
      if (action_dialog == ACTION_COPYRECORD)
      {
        copy_format();
      }
    }
  }
}

@Override
public androidx.loader.content.Loader<Cursor> onCreateLoader(
    int id,
    Bundle args)
{
  return new MyCursorLoader(this, db_format);
}

@Override
public void onLoadFinished(
    androidx.loader.content.Loader<Cursor> loader,
    Cursor data)
{
  // After recreation, keep the current cursor while a saver task is still running
  boolean state = true;
  if (recreatedActivity)
  {
    if (saver != null)
    {
      if (saver.getStatus() == AsyncTask.Status.RUNNING)
      {
        state = false;
      }
    }
  }

  if (state == false)
  {
    return;
  }
  db_adapter.swapCursor(data);
}

@Override
public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader)
{
  db_adapter.swapCursor(null);
}

/**
 * Writes the screen into the current record, reloads the list so a renamed entry shows its new
 * name, and disables Save until the next change.
 */
private void save_format()
{
  item_save.setEnabled(false);
  updated = true;
  saveData(ACTION_UPDATERECORD);
  db_adapter.swapCursor(db_format.getAllData());
  db_adapter.notifyDataSetChanged();
}

/**
 * Resets the fields to FormatStructure defaults, inserts a record with those values and selects
 * the last list entry; with 4 rows, getCount() - 1 gives position 3.
 */
private void add_format()
{
  format = new FormatStructure();
  format.setDefaultValue();

  editFormat.setText(format.name);
  editCount.setText(String.valueOf(format.count));
  editWidth.setText(String.valueOf(format.width));
  editHeight.setText(String.valueOf(format.height));
  editTopMargin.setText(String.valueOf(format.top_margin));
  editBottomMargin.setText(String.valueOf(format.bottom_margin));
  editHead.setText(String.valueOf(format.height_head));
  editFace.setText(String.valueOf(format.height_face));
  editCorner.setText(String.valueOf(format.size_corner));
  spinnerCorner.setSelection(format.type_corner);
  spinnerPaper.setSelection(format.paper);
  checkboxGray.setChecked(format.gray);
  spinnerMarking.setSelection(format.type_marking);

  db_format.add_record(format);
  db_adapter.swapCursor(db_format.getAllData());
  db_adapter.notifyDataSetChanged();
  int last = db_adapter.getCount() - 1;
  spinnerFormat.setSelection(last);
}

/**
 * Inserts a copy of the screen under a prefixed name and selects the last list entry.
 */
private void copy_format()
{
  saveData(ACTION_COPYRECORD);
  db_adapter.swapCursor(db_format.getAllData());
  db_adapter.notifyDataSetChanged();
  int last = db_adapter.getCount() - 1;
  spinnerFormat.setSelection(last);
}

/**
 * Deletes the row with format.id and reloads the list; onOptionsItemSelected shows no delete
 * prompt while getCount() is 1.
 */
private void delete_format()
{
  updated = true;
  db_format.delete_record(format.id);
  db_adapter.swapCursor(db_format.getAllData());
  db_adapter.notifyDataSetChanged();
}

/**
 * Builds a record from the name and count fields, the paper spinner and the preview's marking
 * data, then makes it the new format. ACTION_UPDATERECORD overwrites the row with format.id,
 * ACTION_COPYRECORD inserts a new row, and any other state only replaces format.
 */
private void saveData(int state)
{
  FormatStructure data = new FormatStructure();
  data.setDefaultValue();

  data.id = format.id;
  data.name = Constants.getStringEditView(editFormat);
  if (Constants.isEmpty(data.name))
  {
    data.name = getResources().getString(R.string.format_noname);
  }

  // Only zero and values above 10 are corrected: 0 becomes 1 and 15 becomes 10.
  data.count = Constants.getIntegerEditView(editCount);
  if (data.count == 0)
  {
    data.count = 1;
  }

  if (data.count > 10)
  {
    data.count = 10;
  }

  // A value still being typed is included only after its field has lost focus and passed it to
  // changeMarkingStructure.
  MarkingStructure dataMarking = faceView.getDataMarking();
  data.paper = spinnerPaper.getSelectedItemPosition();
  data.width = dataMarking.width;
  data.height = dataMarking.height;
  data.top_margin = dataMarking.top_margin;
  data.bottom_margin = dataMarking.bottom_margin;
  data.height_face = dataMarking.height_face;
  data.height_head = dataMarking.height_head;
  data.size_corner = dataMarking.size_corner;
  data.type_corner = dataMarking.corner;
  data.type_marking = dataMarking.type_marking;
  data.gray = dataMarking.gray;

  // A copy of "Visa" is named with the format_copyRecord string, a space and "Visa", and the name
  // field shows it at once.
  if (state == ACTION_COPYRECORD)
  {
    data.name = getResources().getString(R.string.format_copyRecord)
        + " " + data.name;
    format.name = data.name;
    editFormat.setText(data.name);
  }
  // From here format equals what is written, so changedDataFormat returns false until the next
  // edit.
  format = data;

  if (state == ACTION_COPYRECORD)
  {
    db_format.add_record(data);
  }

  if (state == ACTION_UPDATERECORD)
  {
    db_format.update_record(data);
  }
}

/**
 * Relinks a task taken from the view model only if it is still running: shows the progress bar
 * again and replaces the listener, whose old one belonged to the previous instance.
 */
private void restoreSaver()
{
  if (saver != null)
  {
    if (saver.getStatus() == AsyncTask.Status.RUNNING)
    {
      ProgressBar progress = findViewById(R.id.progressbar_format);
      if (progress != null)
      {
        progress.setVisibility(View.VISIBLE);
      }

      saver.LinkActivity(this);
      setListenerSaver();
    }
  }
}

@Override
protected void onActivityResult(
    int requestCode,
    int resultCode,
    Intent returnFile)
{
  super.onActivityResult(
      requestCode,
      resultCode,
      returnFile);

  // 1002: request code of the file picker started from the import menu item
  if (requestCode == 1002)
  {
    if (resultCode == android.app.Activity.RESULT_OK)
    {
      Uri filename = returnFile.getData();
      String name = Constants.getFileNameFromUri(filename, this);
      if (name != null)
      {
        // The check ignores case, so FORMATS.FFS is accepted; other names show the import error,
        // and a null name does nothing.
        if (name.toLowerCase().endsWith(".ffs"))
        {
          showDialogRestore(1, filename);
        } else
        {
          Constants.showSnackError(this, getString(R.string.import_formats_error));
        }
      }
    }
  }
}

// from: 0 - backups in the library, 1 - a file chosen by the user
private void showDialogRestore(
    int from,
    Uri filename)
{
  importFrom = from;
  uri = filename;

  SortFile[] listBackup = null;
  SortFile backup;
  if (importFrom == 1)
  {
    String name = Constants.getFileNameFromUri(filename, this);
    listBackup = new SortFile[1];
    backup = new SortFile();
    listBackup[0] = backup;
    // Cutting the extension needs a dot in name; callers only pass names already checked to end in
    // .ffs, so "my.formats.ffs" shows as "my.formats".
    backup.item_name = name.substring(0, name.lastIndexOf("."));
    backup.file_name = filename.toString();
  } else
  {
    Context context = getBaseContext();
    // On Android Q and later the library comes from MediaStore; earlier versions list .ffs files
    // from a directory.
    if (Constants.AndroidQ())
    {
      String[] files = Constants.GetFilesMediaStore(context, ".ffs");
      if (files != null)
      {
        listBackup = Constants.GetSortFileMediaStore(context, files);
      }
    } else
    {
      listBackup = Constants.GetSortFileDir(context, ".ffs");
    }
  }

  // With no list nothing opens.
  if (listBackup == null)
  {
    return;
  }

  dialogRestore = new Dialog(this, R.style.Dialog);
  dialogRestore.setContentView(R.layout.dialog_restorelib);

  Button okButton = dialogRestore.findViewById(R.id.button_restorelibOK);
  Button cancelButton = dialogRestore.findViewById(R.id.button_restorelibCANCEL);
  final RadioButton radioReplace = dialogRestore.findViewById(R.id.radio_replace);
  final RadioButton radioMmerge = dialogRestore.findViewById(R.id.radio_merge);
  radioReplace.setText(getResources().getString(R.string.DLGRESTORELIB_textradioformat1));
  radioMmerge.setText(getResources().getString(R.string.DLGRESTORELIB_textradioformat2));

  RadioGroup radioGroup = dialogRestore.findViewById(R.id.radiogroup_restorelib);
  radioGroup.setVisibility(View.VISIBLE);

  final SortFile[] finalListBackup = listBackup;
  final Spinner spinnerDialog = dialogRestore.findViewById(R.id.spinner_restorelib);
  // OK takes the entry at the spinner's position, so finalListBackup and the spinner adapter must
  // keep the same order; the names below are added at matching indices.
  okButton.setOnClickListener(view ->
  {
    updated = true;
    active_dialog = DIALOG_NONE;
    type_restore = radioReplace.isChecked();
    int i = spinnerDialog.getSelectedItemPosition();
    filename_restore = finalListBackup[i].file_name;
    addSaver(SaverFormat.ACTION_RESTORE, from);
    dialogRestore.dismiss();
  });

  cancelButton.setOnClickListener(view ->
  {
    active_dialog = DIALOG_NONE;
    dialogRestore.dismiss();
  });

  ArrayList<String> names = new ArrayList<>();
  int size = listBackup.length;
  for (int i = 0; i < size; i++)
  {
    names.add(i, listBackup[i].item_name);
  }

  ArrayAdapter<String> data = new ArrayAdapter(this, R.layout.spinner_item, names);
  data.setDropDownViewResource(R.layout.spinner_dropdown_item);

  spinnerDialog.setAdapter(data);
  // Preselects the last entry of the list.
  spinnerDialog.setSelection(spinnerDialog.getCount() - 1);

  // Marked open so onSaveInstanceState stores it and onStart reopens the dialog after recreation.
  active_dialog = DIALOG_RESTORE;
  if (importFrom == 1)
  {
    TextView textMessage = dialogRestore.findViewById(R.id.textview_message_restorelib);
    textMessage.setText(R.string.import_formats_file);
    dialogRestore.setTitle(getResources().getString(R.string.import_formats_title));
  } else
  {
    dialogRestore.setTitle(getResources().getString(R.string.DLGRESTORELIB_captionFormat));
  }

  // Not cancelable, so only the two buttons close it, and both reset active_dialog.
  dialogRestore.setCancelable(false);
  dialogRestore.getWindow().setBackgroundDrawableResource(R.color.colorPanel);
  dialogRestore.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

  dialogRestore.show();
}

/**
 * Save menu item; null until the options menu is created.
 */
MenuItem item_save;

/**
 * Save starts disabled; checkStatus_itemSave enables it once the screen differs from format.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu)
{
  getMenuInflater().inflate(R.menu.format_menu, menu);
  item_save = menu.findItem(R.id.action_saveRecord);
  item_save.setEnabled(false);
  return true;
}

@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
  return super.onPrepareOptionsMenu(menu);
}

/**
 * Always returns RESULT_OK with the updated flag, also when nothing changed.
 */
@Override
public void finish()
{
  Intent returnIntent = new Intent();
  returnIntent.putExtra("updated", updated);
  setResult(android.app.Activity.RESULT_OK, returnIntent);
  super.finish();
}

/**
 * Set when the user leaves through home or back or answers the leave prompt, so onStop skips its
 * save; only a cancelled ACTION_MENU prompt clears it.
 */
private boolean keyBackHome = false;

/**
 * Saves the screen into the record whenever the activity stops for another reason, such as
 * switching apps or recreation. Clearing recreatedActivity keeps onStart from opening a second
 * restore dialog when the same instance returns.
 */
@Override
protected void onStop()
{
  super.onStop();
  recreatedActivity = false;
  if (keyBackHome == false)
  {
    saveData(ACTION_UPDATERECORD);
  }
}

@Override
public boolean onOptionsItemSelected(MenuItem item)
{
  switch (item.getItemId())
  {
    case android.R.id.home:
      // Home, add and copy each ask first when the screen has unsaved changes, remembering the
      // action in action_dialog.
      if (changedDataFormat())
      {
        action_dialog = ACTION_HOME;
        showSaveDialog(ACTION_MENU);
      } else
      {
        keyBackHome = true;
        finish();
        overridePendingTransition(
            0,
            R.anim.fade_in);
      }
      return true;

    case R.id.action_addRecord:
      if (changedDataFormat())
      {
        action_dialog = ACTION_ADDRECORD;
        showSaveDialog(ACTION_MENU);
      } else
      {
        updated = true;
        add_format();
      }
      break;

    case R.id.action_copyRecord:
      if (changedDataFormat())
      {
        action_dialog = ACTION_COPYRECORD;
        showSaveDialog(ACTION_MENU);
      } else
      {
        updated = true;
        copy_format();
      }
      break;

    case R.id.action_delRecord:
      // With one record left, deletion is refused with an information dialog instead of the delete
      // prompt.
      long count = db_format.getCount();
      if (count == 1)
      {
        String stAskTitle = getResources().getString(R.string.format_dialog_title_delete);
        String stAskMessage = getResources().getString(R.string.format_dialog_message_nodelete);
        String stAskButton = getResources().getString(R.string.format_dialog_button_nodelete);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(stAskTitle)
            .setMessage(stAskMessage)
            .setCancelable(false)
            .setNegativeButton(stAskButton,
                new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(
                      DialogInterface dialog,
                      int id)
                  {
                    dialog.cancel();
                  }
                });
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.color.colorPanel);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
      } else
      {
        showSaveDialog(ACTION_DELETE);
      }
      return true;

    case R.id.action_saveRecord:
      save_format();
      return true;

    case R.id.action_format_backup:
      addSaver(SaverFormat.ACTION_BACKUP, 0);
      return true;

    case R.id.action_format_send:
      // from is ignored for send.
      addSaver(SaverFormat.ACTION_SEND, -1);
      return true;

    case R.id.action_format_restore:
      showDialogRestore(0, null);
      return true;

    case R.id.action_format_import:
      // The picker offers every type; the .ffs name is checked in onActivityResult under request
      // code 1002.
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("*/*");
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
      startActivityForResult(intent, 1002);
      return true;

    default:
      return super.onOptionsItemSelected(item);
  }
  // Reached after the add and copy cases break out of the switch.
  return true;
}

@Override
public void onBackPressed()
{
  // Same rule as the home button: ask when changed, otherwise leave without the onStop save.
  if (changedDataFormat())
  {
    action_dialog = ACTION_HOME;
    showSaveDialog(ACTION_MENU);
  } else
  {
    keyBackHome = true;
    finish();
    super.onBackPressed();
  }
}

/**
 * Returns false only when the name field, paper spinner and count field equal format and every
 * geometry value and the gray flag in the preview's marking data equal it too; any single
 * difference returns true.
 */
private boolean changedDataFormat()
{
  MarkingStructure dataMarking = faceView.getDataMarking();

  if (format.name.equals(Constants.getStringEditView(editFormat)))
  {
    if (spinnerPaper.getSelectedItemPosition() == format.paper)
    {
      if (format.count == Constants.getIntegerEditView(editCount))
      {
        if (format.type_marking == dataMarking.type_marking && format.width == dataMarking.width)
        {
          if (format.height == dataMarking.height
              && format.top_margin == dataMarking.top_margin
              && format.bottom_margin == dataMarking.bottom_margin)
          {
            if (format.height_face == dataMarking.height_face
                && format.height_head == dataMarking.height_head)
            {
              if (format.size_corner == dataMarking.size_corner
                  && format.type_corner == dataMarking.corner)
              {
                if (format.gray == dataMarking.gray)
                {
                  return false;
                }
              }
            }
          }
        }
      }
    }
  }

  return true;
}

/**
 * Reloads the list from the database each time the activity comes to the foreground, besides the
 * loader.
 */
@Override
protected void onResume()
{
  super.onResume();
  db_adapter.swapCursor(db_format.getAllData());
  db_adapter.notifyDataSetChanged();
}

/**
 * Runs after onStart with the widget values Android restored. It rebuilds the marking from those
 * fields, loads the preview with it and copies them into format with id 0, so the restored screen
 * counts as unchanged.
 */
@Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
{
  super.onRestoreInstanceState(savedInstanceState);
  faceView.noDraw(true);
  MarkingStructure shot = null;

  editWidth.requestFocus();
  shot = new MarkingStructure(
      spinnerMarking.getSelectedItemPosition(),
      Constants.getIntegerEditView(editWidth),
      Constants.getIntegerEditView(editHeight),
      Constants.getIntegerEditView(editTopMargin),
      Constants.getIntegerEditView(editBottomMargin),
      Constants.getIntegerEditView(editFace),
      Constants.getIntegerEditView(editHead),
      spinnerCorner.getSelectedItemPosition(),
      Constants.getIntegerEditView(editCorner),
      checkboxGray.isChecked());

  format.id = 0;
  format.name = Constants.getStringEditView(editFormat);
  format.count = Constants.getIntegerEditView(editCount);
  format.paper = spinnerPaper.getSelectedItemPosition();
  format.type_marking = shot.type_marking;
  format.width = shot.width;
  format.height = shot.height;
  format.top_margin = shot.top_margin;
  format.bottom_margin = shot.bottom_margin;
  format.height_face = shot.height_face;
  format.height_head = shot.height_head;
  format.size_corner = shot.size_corner;
  format.type_corner = shot.corner;

  format.gray = shot.gray;
  faceView.setDataMarking(shot);
  faceView.update();
}

@Override
protected void onCreate(Bundle savedInstanceState)
{
  importFrom = 0;
  uri = null;
  // Bundle values are read first, then the default format, views and listeners, the database and
  // adapter, a running task from the view model, and finally the loader.
  super.onCreate(savedInstanceState);

  model = new ViewModelProvider(this)
      .get(SharedViewModel.class);
  setContentView(R.layout.activity_format);
  recreatedActivity = true;
  active_dialog = DIALOG_NONE;

  if (savedInstanceState != null)
  {
    active_dialog = savedInstanceState.getInt("dialog_format", DIALOG_NONE);
    updated = savedInstanceState.getBoolean("updated_bd", false);
    importFrom = savedInstanceState.getInt("action_from", 0);
    if (importFrom == 1)
    {
      // The picked file's URI is kept so onStart can rebuild the single-entry restore dialog.
      uri = Uri.parse(savedInstanceState.getString("action_uri"));
    }
  }

  format = new FormatStructure();
  format.setDefaultValue();

  faceView = findViewById(R.id.imageFormat);
  editFormat = findViewById(R.id.edit_name);
  editWidth = findViewById(R.id.edit_width);
  editCorner = findViewById(R.id.edit_sizecorner);
  editHeight = findViewById(R.id.edit_height);
  editHead = findViewById(R.id.edit_head);
  editFace = findViewById(R.id.edit_face);
  editTopMargin = findViewById(R.id.edit_topfield);
  editBottomMargin = findViewById(R.id.edit_bottomfield);
  checkboxGray = findViewById(R.id.checkbox_gray);
  editCount = findViewById(R.id.edit_count);

  checkboxGray.setOnClickListener(
      v ->
      {
        CheckBox box = (CheckBox) v;

        faceView.setGray(box.isChecked());
        checkStatus_itemSave();
      });

  // One listener serves all four spinners and tells them apart by view id.
  AdapterView.OnItemSelectedListener listenerSpinner = new AdapterView.OnItemSelectedListener()
  {
    @Override
    public void onItemSelected(
        AdapterView<?> parent,
        View view,
        int position,
        long id)
    {
      switch (parent.getId())
      {
        case R.id.spinner_marking:
          editWidth.requestFocus();
          editHead.setEnabled(true);
          editFace.setEnabled(true);
          editTopMargin.setEnabled(true);
          editBottomMargin.setEnabled(true);

          // Marking type 0 has no face height field; every other type has no bottom margin or head
          // height field.
          if (position == 0)
          {
            editFace.setEnabled(false);
          } else
          {
            editBottomMargin.setEnabled(false);
            editHead.setEnabled(false);
          }
          faceView.setTypeMarking(position);
          break;
        case R.id.spinner_corner:
          faceView.setTypeCorner(position);

          boolean state;
          // Corner type 0 disables the corner size field.
          if (position == 0)
          {
            state = false;
          } else
          {
            state = true;
          }
          editCorner.setEnabled(state);
          break;
        case R.id.spinner_format:
          // Loads the selected record into format, the fields and the preview; Save is disabled
          // because the screen now equals format, and the case returns before
          // checkStatus_itemSave.
          @SuppressLint("Recycle") Cursor cur = db_adapter.getCursor();

          faceView.noDraw(true);
          editWidth.requestFocus();

          // gray is stored as an int; any non-zero value checks the box.
          state = false;
          if (cur.getInt(cur.getColumnIndexOrThrow("gray")) != 0)
          {
            state = true;
          }

          MarkingStructure shot = new MarkingStructure(
              cur.getInt(cur.getColumnIndexOrThrow("marking")),
              cur.getInt(cur.getColumnIndexOrThrow("width")),
              cur.getInt(cur.getColumnIndexOrThrow("height")),
              cur.getInt(cur.getColumnIndexOrThrow("topfield")),
              cur.getInt(cur.getColumnIndexOrThrow("bottomfield")),
              cur.getInt(cur.getColumnIndexOrThrow("face")),
              cur.getInt(cur.getColumnIndexOrThrow("head")),
              cur.getInt(cur.getColumnIndexOrThrow("corner")),
              cur.getInt(cur.getColumnIndexOrThrow("sizecorner")),
              state);

          format.id = cur.getInt(cur.getColumnIndexOrThrow("_id"));
          format.name = cur.getString(cur.getColumnIndexOrThrow("name"));
          format.paper = cur.getInt(cur.getColumnIndexOrThrow("paper"));
          format.count = cur.getInt(cur.getColumnIndexOrThrow("count"));
          format.width = shot.width;
          format.height = shot.height;
          format.top_margin = shot.top_margin;
          format.bottom_margin = shot.bottom_margin;
          format.height_face = shot.height_face;
          format.height_head = shot.height_head;
          format.size_corner = shot.size_corner;
          format.type_corner = shot.corner;
          format.type_marking = shot.type_marking;
          format.gray = shot.gray;

          editFormat.setText(format.name);
          editCount.setText(String.valueOf(format.count));
          editWidth.setText(String.valueOf(shot.width));
          editHeight.setText(String.valueOf(shot.height));
          editTopMargin.setText(String.valueOf(shot.top_margin));
          editBottomMargin.setText(String.valueOf(shot.bottom_margin));
          editHead.setText(String.valueOf(shot.height_head));
          editFace.setText(String.valueOf(shot.height_face));
          editCorner.setText(String.valueOf(shot.size_corner));
          checkboxGray.setChecked(state);
          spinnerMarking.setSelection(shot.type_marking);
          spinnerCorner.setSelection(shot.corner);
          spinnerPaper.setSelection(format.paper);

          faceView.setDataMarking(shot);
          faceView.update();
          item_save.setEnabled(false);
          return;
        // Paper has no preview effect; it only updates the Save state.
        case R.id.spinner_paper:
          break;
        default:
          return;
      }
      checkStatus_itemSave();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
  };

  spinnerPaper = findViewById(R.id.spinner_paper);
  spinnerPaper.setOnItemSelectedListener(listenerSpinner);
  spinnerMarking = findViewById(R.id.spinner_marking);
  spinnerMarking.setOnItemSelectedListener(listenerSpinner);
  // Set to 1 here and later overwritten with format.type_marking.
  spinnerMarking.setSelection(1);

  spinnerFormat = findViewById(R.id.spinner_format);
  spinnerFormat.setOnItemSelectedListener(listenerSpinner);

  spinnerCorner = findViewById(R.id.spinner_corner);
  spinnerCorner.setOnItemSelectedListener(listenerSpinner);

  Toolbar toolbar = findViewById(R.id.toolbarFormat);
  setSupportActionBar(toolbar);
  androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
  Objects.requireNonNull(actionBar).setDisplayShowHomeEnabled(true);
  getSupportActionBar().setDisplayHomeAsUpEnabled(true);

  // Shared by all nine fields. Gaining focus remembers the field and highlights its element in the
  // preview; losing focus passes the number to the preview through changeMarkingStructure, redraws
  // it and copies back any values the preview changed.
  View.OnFocusChangeListener oclBtnOk = (v, hasFocus) ->
  {
    EditText currentEdit = (EditText) v;

    // Numeric fields: remember the value on focus, restore it if the new one is not a number
    if (currentEdit.getId() != R.id.edit_name)
    {
      if (hasFocus)
      {
        old_value = Constants.getStringEditView(v);
      } else
      {
        try
        {
          // Text such as 12a, or an empty field, restores old_value and returns before the preview
          // is touched.
          int result = Integer.valueOf(Constants.getStringEditView(v));
        } catch (Exception ex)
        {
          currentEdit.setText(old_value);
          return;
        }
      }
    }

    // Width is the default element, used for fields without their own case, such as name, count,
    // height or corner size.
    MarkingStructure.ElementMarking type = MarkingStructure.ElementMarking.ELEMENT_WIDTH;
    int markId = v.getId();

    if (hasFocus)
    {
      focusedView = v;

      switch (markId)
      {
        case R.id.edit_face:
          type = MarkingStructure.ElementMarking.ELEMENT_HEIGHTFACE;
          break;

        case R.id.edit_head:
          type = MarkingStructure.ElementMarking.ELEMENT_HEIGHTHEAD;
          break;

        case R.id.edit_topfield:
          type = MarkingStructure.ElementMarking.ELEMENT_TOPMARGIN;
          break;

        case R.id.edit_bottomfield:
          type = MarkingStructure.ElementMarking.ELEMENT_BOTTOMMARGIN;
          break;

        default:
          break;
      }
    } else
    {
      faceView.noDraw(true);

      switch (markId)
      {
        case R.id.edit_name:
          if (Constants.isEmpty(Constants.getStringEditView(editFormat)))
          {
            editFormat.setText(getResources().getString(R.string.format_noname));
          }
          break;

        case R.id.edit_width:
          type = MarkingStructure.ElementMarking.ELEMENT_WIDTH;
          faceView.changeMarkingStructure(
              type,
              Constants.getIntegerEditView(editWidth));
          break;

        case R.id.edit_height:
          faceView.changeMarkingStructure(
              MarkingStructure.ElementMarking.ELEMENT_HEIGHT,
              Constants.getIntegerEditView(editHeight));
          break;

        case R.id.edit_face:
          faceView.changeMarkingStructure(
              MarkingStructure.ElementMarking.ELEMENT_HEIGHTFACE,
              Constants.getIntegerEditView(editFace));
          break;

        case R.id.edit_head:
          faceView.changeMarkingStructure(
              MarkingStructure.ElementMarking.ELEMENT_HEIGHTHEAD,
              Constants.getIntegerEditView(editHead));
          break;

        case R.id.edit_topfield:
          faceView.changeMarkingStructure(
              MarkingStructure.ElementMarking.ELEMENT_TOPMARGIN,
              Constants.getIntegerEditView(editTopMargin));
          break;

        case R.id.edit_bottomfield:
          faceView.changeMarkingStructure(
              MarkingStructure.ElementMarking.ELEMENT_BOTTOMMARGIN,
              Constants.getIntegerEditView(editBottomMargin));
          break;

        case R.id.edit_sizecorner:
          faceView.changeMarkingStructure(
              MarkingStructure.ElementMarking.ELEMENT_CORNER,
              Constants.getIntegerEditView(editCorner));
          break;

        // Only the field text is corrected here: 0 becomes 1 and 25 becomes 10; saveData clamps
        // again when writing.
        case R.id.edit_count:
          int count = Constants.getIntegerEditView(editCount);
          if (count == 0)
          {
            editCount.setText("1");
          }
          if (count > 10)
          {
            editCount.setText("10");
          }
          break;
      }

      checkStatus_itemSave();
      faceView.update();

      dataMarking = faceView.getDataMarking();

      // Show values the view had to adjust
      if (dataMarking.changedElements.size() > 0)
      {
        for (MarkingStructure.ElementMarking typeElement : dataMarking.changedElements)
        {
          switch (typeElement)
          {
            case ELEMENT_WIDTH:
              editWidth.setText(String.valueOf(dataMarking.width));
              break;

            case ELEMENT_HEIGHT:
              editHeight.setText(String.valueOf(dataMarking.height));
              break;

            case ELEMENT_TOPMARGIN:
              editTopMargin.setText(String.valueOf(dataMarking.top_margin));
              break;

            case ELEMENT_BOTTOMMARGIN:
              editBottomMargin.setText(String.valueOf(dataMarking.bottom_margin));
              break;

            case ELEMENT_HEIGHTFACE:
              editFace.setText(String.valueOf(dataMarking.height_face));
              break;

            case ELEMENT_HEIGHTHEAD:
              editHead.setText(String.valueOf(dataMarking.height_head));
              break;

            case ELEMENT_CORNER:
              editCorner.setText(String.valueOf(dataMarking.size_corner));
              break;

            default:
              break;
          }
        }
      }
    }
    // On focus loss type is still ELEMENT_WIDTH, because only the gain branch picks a specific
    // element.
    faceView.allocateArea(type);
  };

  editFormat.setOnFocusChangeListener(oclBtnOk);
  editWidth.setOnFocusChangeListener(oclBtnOk);
  editHeight.setOnFocusChangeListener(oclBtnOk);
  editHead.setOnFocusChangeListener(oclBtnOk);
  editFace.setOnFocusChangeListener(oclBtnOk);
  editTopMargin.setOnFocusChangeListener(oclBtnOk);
  editBottomMargin.setOnFocusChangeListener(oclBtnOk);
  editCorner.setOnFocusChangeListener(oclBtnOk);
  editCount.setOnFocusChangeListener(oclBtnOk);

  db_format = new DBFormat(this);
  db_format.open();
  // Each spinner row shows the name column; the cursor stays null until onLoadFinished or onResume
  // supplies one.
  String[] from = new String[]
      {
          "name"
      };
  int[] to = new int[]
      {
          R.id.textSpinner
      };
  db_adapter = new SimpleCursorAdapter(this, R.layout.spinner_item, null, from, to, 0);
  db_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
  spinnerFormat.setAdapter(db_adapter);

  // A task parked by the previous instance is reattached before the loader starts.
  if (model.getTask() != null)
  {
    saver = (SaverFormat) model.getTask();
    restoreSaver();
  }

  LoaderManager.getInstance(this).initLoader(
      0,
      null,
      this);

  // The fields show defaults until a record is selected from the list.
  editFormat.setText(format.name);
  editWidth.setText(String.valueOf(format.width));
  editHeight.setText(String.valueOf(format.height));
  editTopMargin.setText(String.valueOf(format.top_margin));
  editBottomMargin.setText(String.valueOf(format.bottom_margin));
  editHead.setText(String.valueOf(format.height_head));
  editFace.setText(String.valueOf(format.height_face));
  editCorner.setText(String.valueOf(format.size_corner));
  spinnerCorner.setSelection(format.type_corner);
  spinnerPaper.setSelection(format.paper);
  checkboxGray.setChecked(format.gray);
  spinnerMarking.setSelection(format.type_marking);

  // Ask to save pending changes before the format list is opened
  spinnerFormat.setOnTouchListener((v, MotionEvent) ->
  {
    if (MotionEvent.getAction() == MotionEvent.ACTION_DOWN)
    {
      if (changedDataFormat())
      {
        showSaveDialog(ACTION_SPINNER);
        return true;
      }
    }
    return false;
  });
}

/**
 * After recreation with the restore dialog open, reopens it from the same source: the library list
 * or the saved picked-file URI.
 */
@Override
protected void onStart()
{
  super.onStart();

  if (active_dialog == DIALOG_RESTORE && recreatedActivity)
  {
    if (importFrom == 0)
    {
      showDialogRestore(0, null);
    } else
    {
      showDialogRestore(1, uri);
    }
  }
}

@Override
protected void onDestroy()
{
  super.onDestroy();
  // Closes the DBFormat opened in onCreate.
  db_format.close();
}

@Override
protected void onSaveInstanceState(Bundle outState)
{
  // Parks a running task in SharedViewModel for the next instance to relink in onCreate; the URI
  // is saved only when the restore dialog came from a picked file.
  super.onSaveInstanceState(outState);
  if (saver != null)
  {
    if (saver.getStatus() == AsyncTask.Status.RUNNING)
    {
      saver.UnlinkActivity();
      model.setTask(saver);
    }
  }
  outState.putInt("action_from", importFrom);
  if (importFrom == 1)
  {
    outState.putString("action_uri", uri.toString());
  }
  outState.putInt("dialog_format", active_dialog);
  outState.putBoolean("updated_bd", updated);
}

}
