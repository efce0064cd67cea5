/*
 * Hosts the service screen: a background task backs up, restores, optimizes or clears the photo
 * library, and a list fetches, downloads and hands resource files to ServiceUnpack. The buttons
 * fill saver_data and call addSaver. That starts a Saver whose doInBackground reads args[0] as the
 * action code and reports back through doProgress and doFinish; the activity's action_type decides
 * which UI those two update. A running Saver is parked in SharedViewModel across recreation and
 * relinked in onCreate, while dialog state, the download list and active Firebase Storage
 * downloads travel in the saved Bundle. Downloads land in the download folder under a "_" prefix
 * and are renamed on success, and a "+" prefix marks files whose unpack was reported done.
 */
package com.ixbevia.faceshot;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.ixbevia.faceshot.Adapter.DownloadAdapter;
import com.ixbevia.faceshot.DataBases.DBHelper;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.ResourceData;
import com.ixbevia.faceshot.ModifyData.SortFile;
import com.ixbevia.faceshot.fragments.FragmentDateInterval;
import com.ixbevia.faceshot.fragments.SharedViewModel;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ActivityService extends AppCompatActivity {

    /**
     * onActivityResult compares the result code of each ServiceUnpack reply against these two
     * values: the first means a progress report for a file, the second the end of an unpack.
     */
    public static final int STATUS_PROGRESS = 100;
    public static final int STATUS_SUCCESS = 200;
    /**
     * Extra keys: SERVICE_RESULT carries the "filename,value" string that onActivityResult splits,
     * and SERVICE_PINTENT carries the PendingIntent that OpenDialogUnpackResource passes to
     * ServiceUnpack.
     */
    public static final String SERVICE_RESULT = "SERVICE_RESULT";
    public static final String SERVICE_PINTENT = "SERVICE_PENDINGINTENT";

    /**
     * Values held in active_dialog, saved in onSaveInstanceState and used by onStart to reopen
     * what was showing. DIALOG_UNPACK_FORMAT and DIALOG_UNPACK_CLOTHES share the value 4, so a
     * check against either matches the same state.
     */
    static final int DIALOG_NONE = 0, DIALOG_INTERVAL = 1,
                    DIALOG_RESTORE = 2, DIALOG_CLEAR = 3, DIALOG_UNPACK_FORMAT = 4, DIALOG_UNPACK_CLOTHES = 4;
    /**
     * True while the files.txt list request is in flight; the refresh and database buttons both
     * return at once while it is set.
     */
    boolean processUpdate = false;

    /**
     * Mirrors the action code handed to the Saver, where 3 is optimize and 4 is clear as well.
     * doProgress and doFinish pick their UI from it, and it is saved across recreation so a
     * relinked task still updates the right widgets.
     */
    int action_type = 1; //type 1 - backup, type 2 - restore
    /**
     * Which dialog is open, one of the DIALOG_ values; every dialog's buttons set it back to
     * DIALOG_NONE when they close it.
     */
    private int active_dialog = 0;
    /**
     * Cleared after the first onStart of this instance; onStart uses it to tell a fresh instance
     * from a return to a visible one.
     */
    private boolean firstStart = true;

    /**
     * Unpack dialog built by OpenDialogUnpackResource; onStart shows this same object again when
     * it still exists instead of building a new one.
     */
    Dialog dialogRestore = null;

    /**
     * Progress dialog for backup and restore, created lazily on the first progress value and
     * dismissed by doFinish or onDestroy.
     */
    Dialog dialogProgress = null;
    Dialog dialogRestoreBD = null;
    TextView progress_text;
    ProgressBar progressbar;

    /**
     * Whether the backup also archives the clothes files; set from the interval dialog before
     * saver_data is built.
     */
    boolean addClothes = true;
    /**
     * Set when an .ffs resource is reported unpacked; finish hands it to the caller as
     * CHANGED_FORMAT.
     */
    private boolean changedFormat;
    /**
     * Set when a restore ends with code 1; finish hands it to the caller as RESTORED_BD and it
     * survives recreation.
     */
    boolean restoredBD = false;
    /**
     * The task of the current action; a new one is built for every action because an AsyncTask
     * runs once.
     */
    private Saver saver = null;
    /**
     * Holds a running Saver across configuration changes; onSaveInstanceState stores it and
     * onCreate reads it back.
     */
    private SharedViewModel model;
    /**
     * Arguments for Saver.execute: element 0 is the action code as text, and backup and restore
     * append their parameters after it.
     */
    String[] saver_data;
    /**
     * Position chosen in the restore spinner; reset to -1 when the dialog opens and set by the
     * spinner's selection callback.
     */
    public int index;

    CheckBox checkbox_alarm, checkbox_page, checkbox_print;
    Button button_update;

    //Download Files

    private Runnable InetChecker;
    /**
     * Main-thread handler that runs InetChecker every 1000 ms while a download is under way.
     */
    private Handler handler = new Handler();
    /**
     * Root Firebase Storage reference, or the one rebuilt from the saved URL when downloads were
     * active at recreation; download files are resolved as its children.
     */
    StorageReference storageRef;
    /**
     * itemsDownloadSuccess records that the resource list was obtained, which lets onCreate reuse
     * the saved list. continueDownload is set while downloads begun before recreation are
     * followed; while set, the listeners DownloadFileStorage adds on this instance return early.
     */
    boolean itemsDownloadSuccess, continueDownload;
    ProgressBar progressbar_service;
    ListView list_download;
    /**
     * Items shown in the download list; saved as a parcelable list and rebuilt from scratch only
     * when no list had been obtained.
     */
    public ArrayList<ResourceData> items_download;
    public Context context;
    /**
     * Download folder from Constants, created in onCreate; partial downloads sit here under a "_"
     * prefix and unpacked ones under a "+" prefix.
     */
    public String dirDownload;
    /**
     * Name of the resource whose unpack dialog is open, saved so onStart can rebuild that dialog
     * after recreation.
     */
    private String fileDialogUnpack;

    /**
     * Both return this activity; dialog builders and the task's content queries use them as their
     * context.
     */
    public Context getContext() {
        return (Context) this;
    }

    public Context getParentContext() {
        return (Context) this;
    }


    /**
     * Runs one library action off the main thread. args[0] picks backup, restore, optimize or
     * clear, and the result code travels through onPostExecute or onCancelled to Stop and then to
     * the finish listener. Progress values go through onProgressUpdate to the progress listener.
     */
    private static class Saver extends AsyncTask<String, Integer, Integer> {
        OnFinishListener mFinishListener;
        OnProgressListener mProgessListener;

        /* type action */
        private static final int ACTION_BACKUP = 1;
        private static final int ACTION_RESTORE = 2;
        private static final int ACTION_OPTIMIZE = 3;
        private static final int ACTION_CLEAR = 4;

        /**
         * Opened by openDB at the start of doInBackground and closed by Stop when the task ends.
         */
        DBHelper helper = null;
        SQLiteDatabase database = null;

        /**
         * Kept as fields so backup and optimize can close them after their loops.
         */
        Cursor cursor_lib = null;
        Cursor cursor_shot = null;
        Cursor cursor_format = null;

        /**
         * Set from the main thread by Cancel; only the backup archive loop reads it, once per
         * 2048-byte chunk.
         */
        boolean cancel_process = false;

        int action_type = ACTION_BACKUP;
        long date_from, date_to;
        boolean add_clothes;
        /**
         * Activity that supplies context, preferences and the content resolver; Stop sets it to
         * null and link replaces it after recreation.
         */
        ActivityService parent;
        String dir_shots, dir_temp, dir_backup, dir_clothes, dir_download;

        /**
         * Resolves the working folders and creates each of them except the clothes folder. Clothes
         * live in the app data directory, read from ApplicationInfo on API 17 and later and built
         * from the package name below that; temp and shots live in the app's external pictures
         * folder, backup and download under the external FaceShot folder.
         */
        public Saver(ActivityService parent) {
            date_from = date_to = 0;
            add_clothes = true;
            this.parent = parent;
            dir_clothes = (android.os.Build.VERSION.SDK_INT>=17) ? this.parent.getApplicationInfo().dataDir + "/clothes/" : "/data/data/" + this.parent.getPackageName() + "/clothes/";
            dir_temp = this.parent.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Temp/";
            dir_backup = Constants.GetExternalSDirectory() + "/FaceShot/Backup/";
            dir_shots = this.parent.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Shots/";
            dir_download = Constants.GetExternalSDirectory() + "/FaceShot/Download/";
            CreateDirectory(dir_temp);
            CreateDirectory(dir_backup);
            CreateDirectory(dir_shots);
            CreateDirectory(dir_download);
        }

        /**
         * Deletes the plain files directly inside dir and leaves subfolders; a missing folder is a
         * no-op. Each file publishes 0, which only keeps the busy spinner shown while clear runs.
         */
        private void ClearDirectory(String dir)
        {
            File directory = new File(dir);
            if(!directory.exists())
                return;
            File[] arrays = directory.listFiles();
            for (File array : arrays) {
                publishProgress(0);
                if(array.exists())
                    if(!array.isDirectory())
                        array.delete();
            }
        }

        private void CreateDirectory(String name) {
            File dir = new File(name);
            if(!dir.exists())
                dir.mkdirs();
        }

        /**
         * Compares canonical paths, so ".." parts and links are resolved before the test. The
         * separator appended to the base keeps a sibling such as /a/shots2/x from passing as
         * inside /a/shots. E.g. base /a/shots and entry ../b.db resolve to /a/b.db, which fails.
         */
        private static boolean isInsideDirectory(String base, File file) throws IOException {
            String basePath = new File(base).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        }

        /**
         * Both callbacks run on the main thread, from onProgressUpdate and from Stop.
         */
        public interface OnProgressListener {
            void Progress(int percent);
        }

        public interface OnFinishListener {
            void Finish(int code);
        }

        public void setProgressListener(OnProgressListener listener) {
            mProgessListener = listener;
        }

        public void setFinishListener(OnFinishListener listener) {
            mFinishListener = listener;
        }

        /**
         * Ends the task: drops the activity link, closes the database helper, then reports the
         * code (0 error, 1 done, 2 cancelled) to the finish listener.
         */
        private void Stop(int code) {
            parent = null;
            if(helper != null)
                helper.close();
            if(mFinishListener != null)
                mFinishListener.Finish(code);
        }

        /**
         * The task survives activity recreation in SharedViewModel. parent keeps the previous
         * activity from unlink in onSaveInstanceState until link in the new onCreate.
         */
        public void link(ActivityService activity) { this.parent = activity; }
        public void unlink() { }

        /**
         * Opens the writable database through DBHelper with the activity as context; on a null
         * database it closes the helper and returns false, so doInBackground ends with code 0.
         */
        private boolean openDB() {
            helper = new DBHelper(parent);
            database = helper.getWritableDatabase();
            if(database == null) {
                if(helper != null)
                    helper.close();
                return false;
            }
            return true;
        }

        /**
         * Only sets the flag; the backup loop notices it at its next chunk and does the cleanup
         * itself.
         */
        public void Cancel() {
            cancel_process = true;
        }

        /**
         * Used by clear on Android Q and later, where backups are kept through MediaStore: each
         * file whose secondary_directory is FaceShot is deleted by its path, then the rows are
         * removed. Any exception, a null cursor included, ends the method quietly.
         */
        void ClearDataMediaStore()
        {
            try {
                ContentResolver resolver = parent.getContext().getContentResolver();
                Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"), null, "secondary_directory='FaceShot'", null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
                String path;

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                    Constants.DeleteFile(path);
                    cursor.moveToNext();
                }
                cursor.close();

                resolver.delete(MediaStore.Files.getContentUri("external"), "secondary_directory='FaceShot'", null);
            }
            catch (Exception e) { }
        }

        // 0 - error, 1 - finished, 2 - cancelled
        @Override
        protected Integer doInBackground(String... args) {
            // Without a database each action ends at once with code 0.
            if(!openDB())
                return 0;

            // args[0] is the action code: 1 backup, 2 restore, 3 optimize, 4 clear.
            action_type = Integer.valueOf(args[0]);

            if(action_type == ACTION_CLEAR)
            {
                // A 0 value only makes doProgress show the busy spinner for this action.
                publishProgress(0);

                /************** Backup *****************************/
                if(Constants.AndroidQ())
                {
                    ClearDataMediaStore();
                }
                else
                {
                    // Below Q, backups are plain files in dir_backup.
                    ClearDirectory(dir_backup);
                }

                /************** Download *****************************/
                ClearDirectory(dir_download);

                /************** Temp *****************************/
                ClearDirectory(dir_temp);

            }
            else if(action_type == ACTION_RESTORE)
            {
                String filename;
                File[] arrayFiles;
                long uploaded, total;
                String nameBackup;
                nameBackup = args[1];

                /*                  DELETE ALL FILES          */
                dir_clothes = (android.os.Build.VERSION.SDK_INT>=17) ? parent.getApplicationInfo().dataDir + "/" : "/data/data/" + parent.getPackageName() + "/";
                // dir_clothes now points at the data directory itself, so an entry named
                // clothes/abc/x.png lands in the clothes folder under it.
                ZipInputStream zis = null;
                FileOutputStream fout = null;
                try {
                    ZipFile zipFile;
                    if(Constants.AndroidQ())
                    {
                        // On Q and later the chosen backup name is turned into a readable path
                        // through MediaStore before the archive is opened.
                        nameBackup = Constants.GetDataFileMediaStore(parent, Constants.GetFileName(nameBackup));
                    }
                    zipFile = new ZipFile(nameBackup);

                    // A first pass over the archive's entries sums their uncompressed sizes to
                    // scale the percentage; the file is then reopened as a stream for extraction.
                    Enumeration e = zipFile.entries();
                    total=0;
                    while (e.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry) e.nextElement();
                        total += entry.getSize();
                    }
                    zipFile.close();

                    zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(nameBackup)));

                    ZipEntry ze;
                    uploaded = 0;
                    // Bytes per percent; e.g. entries totaling 5,000,000 bytes give 50,000, so
                    // after 1,000,000 bytes written the progress is 20.
                    float unitProgress = total / 100f;

                    // The clothes and shots folders are emptied only after the archive has opened
                    // and its sizes were read. Subfolders of the shots folder are left.
                    File dir = new File(dir_clothes + "clothes");
                    if(dir.exists()) {
                        File[] files = dir.listFiles();
                        for (File file : files) {
                            if(!file.isDirectory())
                                file.delete();
                            else {
                                File[] files_sub = file.listFiles();
                                for (File file_sub : files_sub) {
                                    if(!file_sub.isDirectory())
                                        file_sub.delete();
                                }
                            }
                        }
                    }
                    else
                        dir.mkdirs();

                    // Only plain files in the shots folder are removed before extraction.
                    File pathShots = new File(dir_shots);
                    arrayFiles = pathShots.listFiles();
                    for (File arrayFile : arrayFiles) {
                        if (!arrayFile.isDirectory())
                            arrayFile.delete();
                    }

                    // Each entry is routed by name: the four dump files go to dir_temp, names
                    // containing clothes/ go under the data directory with their folders created,
                    // and everything else goes flat into dir_shots. Entries whose canonical path
                    // leaves their target folder are skipped without being read.
                    while ((ze = zis.getNextEntry()) != null) {
                        byte[] buffer = new byte[2048];
                        int count;
                        filename = ze.getName();
                        File file;
                        if(filename.equals("library.db") || filename.equals("shots.db") || filename.equals("formats.db") || filename.equals("settings.txt"))
                            file = new File(dir_temp + filename);
                        else {
                            if (filename.indexOf("clothes/") != -1)
                            {
                                file = new File(dir_clothes + filename);
                                if(!isInsideDirectory(dir_clothes, file))
                                    continue;
                                String directoryFile = file.getParent();
                                File folder = new File(directoryFile);
                                if(!folder.exists())
                                    folder.mkdirs();
                            }
                            else
                            {
                                file = new File(dir_shots + filename);
                                if(!isInsideDirectory(dir_shots, file))
                                    continue;
                            }
                        }

                        // fout is declared outside the try so the finally block can close it when
                        // a write fails midway.
                        fout = new FileOutputStream(file);
                        while ((count = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                            uploaded += count;
                            // Rounded percent of all bytes extracted so far; onProgressUpdate
                            // reports values above 100 as 100.
                            publishProgress(Math.round(uploaded / unitProgress));
                        }
                        fout.flush();
                        fout.close();
                    }
                    zis.close();

                } catch (IOException e) {
                    // Any I/O failure while opening or extracting the archive ends the restore
                    // with code 0.
                    return 0;
                } finally {
                    try { if(fout != null) fout.close(); } catch (IOException ignored) {}
                    try { if(zis != null) zis.close(); } catch (IOException ignored) {}
                }

                // uploaded is reused from here on as a 1-based counter of library records for the
                // database phase.
                uploaded = 1;
                File dataLibrary, dataShots, settings, dataFormats;
                String str;
                float progress;
                BufferedReader b_reader;
                FileInputStream fStream;

                ArrayList<String> library_records = new ArrayList<>();
                ArrayList<String> shots_records = new ArrayList<>();
                ArrayList<String> formats_records = new ArrayList<>();

                // The dump names match those the backup writes to dir_temp and restore extracts
                // there.
                dataLibrary = new File(dir_temp +"library.db");
                dataShots = new File(dir_temp +"shots.db");
                dataFormats = new File(dir_temp + "formats.db");
                settings = new File(dir_temp + "settings.txt");

                // All three dumps are read fully into memory; a missing one returns 0 before any
                // table is touched.
                try {
                    //READ DB
                    fStream = new FileInputStream(dataLibrary);
                    b_reader = new BufferedReader(new InputStreamReader(fStream));
                    while ((str = b_reader.readLine()) != null)
                        library_records.add(str);
                    fStream.close();

                    fStream = new FileInputStream(dataShots);
                    b_reader = new BufferedReader(new InputStreamReader(fStream));
                    while ((str = b_reader.readLine()) != null)
                        shots_records.add(str);
                    fStream.close();

                    fStream = new FileInputStream(dataFormats);
                    b_reader = new BufferedReader(new InputStreamReader(fStream));
                    while ((str = b_reader.readLine()) != null)
                        formats_records.add(str);
                    fStream.close();
                } catch (IOException ex) {return 0;}

                //READ SETTINGS
                try {
                    // settings.txt holds one comma line in the order showDialogInterval writes it:
                    // page, print and alarm flags, then the five print-page values. E.g.
                    // "1,0,1,5,5,10,10,2" stores pref2=1, pref1=0, pref3=1, printpage_left=5 and
                    // so on through printpage_marker=2.
                    fStream = new FileInputStream(settings);
                    b_reader = new BufferedReader(new InputStreamReader(fStream));
                    if((str = b_reader.readLine()) != null)
                    {
                        String[] data = str.split(",");
                        Constants.savePreferences(parent, "pref2", Integer.parseInt(data[0]));
                        Constants.savePreferences(parent, "pref1", Integer.parseInt(data[1]));
                        Constants.savePreferences(parent, "pref3", Integer.parseInt(data[2]));

                        Constants.savePreferences(parent, "printpage_left", Integer.parseInt(data[3]));
                        Constants.savePreferences(parent, "printpage_right", Integer.parseInt(data[4]));
                        Constants.savePreferences(parent, "printpage_top", Integer.parseInt(data[5]));
                        Constants.savePreferences(parent, "printpage_bottom", Integer.parseInt(data[6]));
                        Constants.savePreferences(parent, "printpage_marker", Integer.parseInt(data[7]));
                    }
                    fStream.close();
                } catch (IOException e) {return 0;}

                // The dumps are removed once read, before the import below runs.
                dataLibrary.delete();
                dataShots.delete();
                dataFormats.delete();
                settings.delete();

                // Records per percent; e.g. 250 library lines give 2.5, so the hundredth record
                // publishes 40. An empty library dump ends with code 1 before any table is
                // cleared.
                progress = library_records.size() / 100f;
                if(progress == 0) {
                    return 1;
                }

                try {
                    // Formats, library and shots are replaced inside one transaction, so an
                    // exception anywhere rolls all three back and returns 0.
                    database.beginTransaction();
                    /* FORMATS */
                    database.delete("format_bd", null, null);

                    String[] data;
                    ContentDB content;
                    // A format line has twelve numeric fields and then the name; fields from index
                    // 12 on are joined with commas so a name containing commas survives. Lines for
                    // which getSplit returns null are skipped, and every restored format is
                    // written with hide 0.
                    for(String record : formats_records) {
                        data = Constants.getSplit(record, ",");
                        if(data != null) {
                            content = new ContentDB();
                            content.putInt("marking", data[0]);
                            content.putInt("width", data[1]);
                            content.putInt("height", data[2]);
                            content.putInt("topfield", data[3]);
                            content.putInt("bottomfield", data[4]);
                            content.putInt("face", data[5]);
                            content.putInt("head", data[6]);
                            content.putInt("corner", data[7]);
                            content.putInt("sizecorner", data[8]);
                            content.putInt("gray", data[9]);
                            content.putInt("count", data[10]);
                            content.putInt("paper", data[11]);
                            StringBuilder sb = new StringBuilder(data[12]);
                            for(int i=13;i<data.length;i++) {
                                sb.append(",");
                                sb.append(data[i]);
                            }
                            content.putString("name", sb.toString());
                            content.putInt("hide", "0");
                            database.insert("format_bd", null, content.getContent());
                        }
                    }

                    /* LIBRARY, SHOTS */
                    database.delete("library", null, null);
                    database.delete("shots", null, null);

                    String path, shots_parent;
                    String[] lib_data, shots_data;
                    StringBuilder sb, s_tail;
                    long new_id_lib;
                    // Library ids are reassigned by the insert, so the image files named after
                    // each old id are renamed to carry the new one.
                    for(String m : library_records) {
                        publishProgress(Math.round(uploaded / progress));
                        uploaded++;

                        // Line layout: old id, date, shots_count, date_shot, then info, whose own
                        // commas are rejoined from index 4 on; a line with four fields leaves info
                        // unset.
                        lib_data = Constants.getSplit(m, ",");
                        if(lib_data == null)
                            continue;

                        content = new ContentDB();
                        shots_parent = lib_data[0];
                        content.putLong("date", lib_data[1]);
                        content.putInt("shots_count", lib_data[2]);
                        content.putLong("date_shot", lib_data[3]);
                        if(lib_data.length > 4) {
                            sb = new StringBuilder(lib_data[4]);
                            for(int i=5;i<lib_data.length;i++) {
                                sb.append(",");
                                sb.append(lib_data[i]);
                            }
                            content.putString("info", sb.toString());
                        }

                        //GET LIB ID
                        new_id_lib = database.insert("library", null, content.getContent());

                        //RENAME PNG FILE
                        path = dir_shots + shots_parent + "_" + lib_data[1] + ".png";
                        // E.g. old id 7, new id 3 and date 1600 rename 7_1600.png to 3_1600.png;
                        // when the file is missing renameTo just returns false and the row stays.
                        File png = new File(path);
                        path = dir_shots + String.valueOf(new_id_lib) + "_" + lib_data[1] + ".png";
                        File n_png = new File(path);
                        png.renameTo(n_png);

                        //RENAME JPEG FILES
                        sb = new StringBuilder(shots_parent+",");
                        // Shot lines are matched by the "oldid," prefix, so parent 1 does not pick
                        // up lines of parent 12. Layout: parent, id_format, count, paper, date,
                        // then name_format rejoined from index 5. Each jpeg is renamed from
                        // oldid_format_date to newid_format_date.
                        for(String s_shots : shots_records) {
                            if(!s_shots.startsWith(sb.toString()))
                                continue;
                            shots_data = Constants.getSplit(s_shots, ",");
                            if(shots_data == null)
                                continue;

                            content = new ContentDB();
                            content.putInt("id_format", shots_data[1]);
                            content.putInt("parent", String.valueOf(new_id_lib));
                            content.putInt("count", shots_data[2]);
                            content.putInt("paper", shots_data[3]);
                            content.putLong("date", shots_data[4]);
                            s_tail = new StringBuilder(shots_data[5]);
                            for(int i=6;i<shots_data.length;i++) {
                                s_tail.append(",");
                                s_tail.append(shots_data[i]);
                            }
                            content.putString("name_format", s_tail.toString());
                            database.insert("shots", null, content.getContent());

                            path = dir_shots + shots_parent + "_" + shots_data[1] + "_" + shots_data[4] + ".jpeg";
                            File jpeg = new File(path);
                            path = dir_shots + String.valueOf(new_id_lib) + "_" + shots_data[1]+ "_" + shots_data[4] + ".jpeg";
                            File n_jpeg = new File(path);
                            jpeg.renameTo(n_jpeg);
                        }
                    }
                    // Marking success only here means an exception in any record leaves all three
                    // tables as they were.
                    database.setTransactionSuccessful();
                } catch (Exception ex) {return 0;}
                finally {database.endTransaction();}
            }
            else if(action_type == ACTION_OPTIMIZE)
            {
                publishProgress(0);
                // Clothes subfolders that contain no .png file are deleted whole before the
                // database pass.
                File format_dir = new File(Constants.getDirectoryClothes(parent));
                if(format_dir.exists())
                {
                    File[] formats = format_dir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.isDirectory();
                        }
                    });

                    for (File format : formats) {
                        String[] filename_format = format.list(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return name.endsWith(".png");
                            }
                        });
                        if(filename_format.length == 0) {
                            Constants.DeleteDirectory(format.getAbsolutePath());
                        }
                    }
                }

                RecordLib record_lib;
                RecordShot record_shot;
                String path, selection;

                try {
                    database.beginTransaction();

                    record_lib = new RecordLib();
                    record_shot = new RecordShot();

                    // Hidden formats are dropped first, inside the same transaction as the library
                    // and shot cleanup.
                    database.delete("format_bd", "hide = 1", null);
                    cursor_lib = database.query("library", null, null, null, null, null, "_id");
                    // checkedLibrary and checkedShots collect rows whose image file is missing.
                    // checkedLibraryInfo collects names of image files that do exist, and decides
                    // below which files in dir_shots are kept.
                    ArrayList<String> checkedLibrary = new ArrayList<>();
                    ArrayList<String> checkedShots = new ArrayList<>();
                    ArrayList<String> checkedLibraryInfo = new ArrayList<>();

                    if (cursor_lib != null) {
                        cursor_lib.moveToFirst();
                        while (!cursor_lib.isAfterLast()) {
                            publishProgress(0);

                            // Library images are named id_date.png, the same pattern backup and
                            // restore use.
                            record_lib.id = cursor_lib.getString(cursor_lib.getColumnIndexOrThrow("_id"));
                            record_lib.date = cursor_lib.getString(cursor_lib.getColumnIndexOrThrow("date"));

                            path = dir_shots + record_lib.id + "_" + record_lib.date + ".png";
                            File png = new File(path);
                            if(!png.exists()) {
                                checkedLibrary.add(record_lib.id);
                            }
                            else
                            {
                                checkedLibraryInfo.add(png.getName());
                            }

                            selection = "parent = " + record_lib.id;
                            cursor_shot = database.query("shots", null, selection, null, null, null, "parent");
                            if (cursor_shot != null) {
                                cursor_shot.moveToFirst();
                                while (!cursor_shot.isAfterLast()) {
                                    publishProgress(0);

                                    record_shot.id = cursor_shot.getString(cursor_shot.getColumnIndexOrThrow("id_format"));
                                    record_shot.date = cursor_shot.getString(cursor_shot.getColumnIndexOrThrow("date"));

                                    // Shot images are named parentid_formatid_date.jpeg.
                                    path = dir_shots + record_lib.id + "_" + record_shot.id + "_" + record_shot.date + ".jpeg";
                                    File jpeg = new File(path);
                                    if(!jpeg.exists()) {
                                        checkedShots.add(record_lib.id + "," + record_shot.id + "," + record_shot.date);
                                    }
                                    else
                                    {
                                        checkedLibraryInfo.add(jpeg.getName());
                                    }

                                    cursor_shot.moveToNext();
                                }
                                cursor_shot.close();
                            }

                            cursor_lib.moveToNext();
                        }
                        cursor_lib.close();
                    }

                    // Rows are deleted only after both cursors are closed, each library row by its
                    // _id.
                    for(String lib_id : checkedLibrary) {
                        publishProgress(0);

                        selection = "_id=" + lib_id;
                        database.delete("library", selection, null);
                    }

                    for(String shot_data : checkedShots) {
                        publishProgress(0);

                        String[] shot = shot_data.split(",");
                        // E.g. "12,3,1700" becomes parent=12 AND id_format=3 AND date=1700, the
                        // three values that name the missing jpeg.
                        selection = "parent=" + shot[0] + " AND id_format=" + shot[1] + " AND date=" + shot[2];
                        database.delete("shots", selection, null);
                    }
                /*    DIRECTORY ANALYZE   */
                    File dirShots = new File(dir_shots);
                    // Every entry of dir_shots whose name is not in checkedLibraryInfo is deleted;
                    // the match is an exact name compare by linear scan for each file.
                    String[] arrayDirShots = dirShots.list();
                    ArrayList<RecordFile> arrayFiles = new ArrayList<>();
                    for (String fileShots : arrayDirShots) {
                        publishProgress(0);

                        arrayFiles.add(new RecordFile(dir_shots + fileShots));
                    }
                    for (RecordFile rf : arrayFiles) {
                        String rf_name = rf.file.getName();
                        for (String cls : checkedLibraryInfo) {
                            publishProgress(0);
                            if(rf_name.equals(cls)) {
                                rf.found = true;
                                break;
                            }
                        }
                    }
                    for (RecordFile rf : arrayFiles)
                    {
                        if (!rf.found)
                        {
                            rf.file.delete();
                        }
                    }
                    arrayFiles.clear();
                    checkedLibraryInfo.clear();

                    database.setTransactionSuccessful();
                } finally {database.endTransaction();}
            }
            else if(action_type == ACTION_BACKUP)
            {
                float kProgress, progress = 0;
                long instead_uri = 0, total_size;
                String selection, path, backupSettings, backupLibrary, backupShots, backupFormats, backupPath;
                StringBuilder sb;
                RecordLib record_lib;
                RecordShot record_shot;
                RecordFormat record_format;
                ArrayList<String> files = new ArrayList<>();

                // Arguments: 1 from date, 2 to date, 3 "0" or "1" for clothes, 4 the settings
                // line. A from date of 0 selects every library row; otherwise rows dated from
                // through to, inclusive.
                date_from = Long.valueOf(args[1]);
                date_to = Long.valueOf(args[2]);
                add_clothes = (!args[3].equals("0"));

                if(date_from != 0)
                    selection = "date BETWEEN " + date_from + " AND " + date_to;
                else
                    selection = null;

                // A query that returns no rows ends with code 1 and writes no archive.
                cursor_lib = database.query("library", null, selection, null, null, null, "_id");
                if(cursor_lib == null)
                    return 0;
                else if(cursor_lib.getCount() == 0) {
                    cursor_lib.close();
                    return 1;
                }

                // dir_temp is emptied so old dumps are not archived by mistake.
                Constants.DeleteFilesDirectory(dir_temp);

                backupSettings = dir_temp + "settings.txt";
                Constants.DeleteFile(backupSettings);

                String recordSettings = args[4];
                // A failed settings write is ignored here; its path is still added to the archive
                // list below.
                try {
                    FileWriter fileSettings = new FileWriter(backupSettings, false);
                    fileSettings.write(recordSettings);
                    fileSettings.flush();
                    fileSettings.close();
                } catch (Exception ex) {
                }

                backupLibrary = dir_temp + "library.db";
                backupShots = dir_temp + "shots.db";
                backupFormats = dir_temp + "formats.db";

                //All files of clothes
                if(add_clothes) {
                    // Only files one level down, inside subfolders of the clothes folder, are
                    // collected; files lying directly in it are not. instead_uri accumulates their
                    // bytes for the progress total.
                    File dirClothes = new File(dir_clothes);
                    File[] arrayClothes = dirClothes.listFiles();
                    for (File arrayClothe : arrayClothes) {
                        if (arrayClothe.isDirectory()) {
                            File[] arrayFiles = arrayClothe.listFiles();

                            for (File arrayFile : arrayFiles) {
                                if (!arrayFile.isDirectory()) {
                                    files.add(arrayFile.getAbsolutePath());
                                    instead_uri += arrayFile.length();
                                }
                            }
                        }
                    }
                }

                record_lib = new RecordLib();
                record_shot = new RecordShot();

                try {
                    FileWriter libraryWriter = new FileWriter(backupLibrary, false);
                    FileWriter shotsWriter = new FileWriter(backupShots, false);
                    // The reads run inside a transaction that is marked successful without any
                    // writes.
                    database.beginTransaction();

                    /* LIBRARY, SHOTS */
                    cursor_lib.moveToFirst();
                    while (!cursor_lib.isAfterLast()) {
                        record_lib.id = cursor_lib.getString(cursor_lib.getColumnIndexOrThrow("_id"));
                        record_lib.date = cursor_lib.getString(cursor_lib.getColumnIndexOrThrow("date"));
                        record_lib.last_date = cursor_lib.getString(cursor_lib.getColumnIndexOrThrow("date_shot"));
                        record_lib.count = cursor_lib.getString(cursor_lib.getColumnIndexOrThrow("shots_count"));
                        record_lib.info = cursor_lib.getString(cursor_lib.getColumnIndexOrThrow("info"));
                        if (record_lib.info == null)
                            record_lib.info = "";
                        record_lib.info = record_lib.info.replace('\r', ' ').replace('\n', ' ');
                        if (record_lib.count == null)
                            record_lib.count = "";
                        if (record_lib.last_date == null)
                            record_lib.last_date = "";

                        // Line layout that restore reads back: id, date, count, date_shot, info.
                        // CR and LF in info become spaces so each record stays on one line, and a
                        // null count or date_shot becomes an empty field.
                        sb = new StringBuilder(record_lib.id + "," + record_lib.date + "," + record_lib.count + "," + record_lib.last_date + "," + record_lib.info + "\n");

                        path = dir_shots + record_lib.id + "_" + record_lib.date + ".png";
                        File png = new File(path);

                        // A library row is exported only when its png exists, and each of its
                        // shots only when the shot's jpeg exists; rows without images are left out
                        // of both dumps.
                        if (png.exists()) {
                            instead_uri += png.length();
                            files.add(path);
                            libraryWriter.write(sb.toString());
                            selection = "parent=" + record_lib.id;
                            cursor_shot = database.query("shots", null, selection, null, null, null, "parent");
                            if (cursor_shot != null && cursor_shot.getCount() > 0) {
                                cursor_shot.moveToFirst();
                                while (!cursor_shot.isAfterLast()) {
                                    record_shot.parent = cursor_shot.getString(cursor_shot.getColumnIndexOrThrow("parent"));
                                    record_shot.id = cursor_shot.getString(cursor_shot.getColumnIndexOrThrow("id_format"));
                                    record_shot.name = cursor_shot.getString(cursor_shot.getColumnIndexOrThrow("name_format"));
                                    record_shot.date = cursor_shot.getString(cursor_shot.getColumnIndexOrThrow("date"));
                                    record_shot.paper = cursor_shot.getString(cursor_shot.getColumnIndexOrThrow("paper"));
                                    record_shot.count = cursor_shot.getString(cursor_shot.getColumnIndexOrThrow("count"));
                                    if (record_shot.count == null)
                                        record_shot.count = "";
                                    if (record_shot.paper == null)
                                        record_shot.paper = "";

                                    path = dir_shots + record_shot.parent + "_" + record_shot.id + "_" + record_shot.date + ".jpeg";
                                    File jpeg = new File(path);
                                    if (jpeg.exists()) {
                                        instead_uri += jpeg.length();
                                        files.add(path);
                                        shotsWriter.write(record_shot.parent + "," + record_shot.id + "," + record_shot.count + "," + record_shot.paper + "," + record_shot.date + "," + record_shot.name + "\n");
                                    }
                                    cursor_shot.moveToNext();
                                }
                            }
                            if (cursor_shot != null)
                                cursor_shot.close();
                        }
                        cursor_lib.moveToNext();
                    }

                    /* FORMATS */
                    FileWriter formatsWriter = new FileWriter(backupFormats, false);
                    record_format = new RecordFormat();

                    // Only visible formats are exported, each as the thirteen fields restore reads
                    // back, with the name last.
                    cursor_format = database.query("format_bd", null, "hide = 0", null, null, null, "_id");
                    if (cursor_format != null) {
                        cursor_format.moveToFirst();
                        while (!cursor_format.isAfterLast()) {
                            record_format.type_marking = cursor_format.getString(cursor_format.getColumnIndexOrThrow("marking"));
                            record_format.width = cursor_format.getString(cursor_format.getColumnIndexOrThrow("width"));
                            record_format.height = cursor_format.getString(cursor_format.getColumnIndexOrThrow("height"));
                            record_format.top_margin = cursor_format.getString(cursor_format.getColumnIndexOrThrow("topfield"));
                            record_format.bottom_margin = cursor_format.getString(cursor_format.getColumnIndexOrThrow("bottomfield"));
                            record_format.height_face = cursor_format.getString(cursor_format.getColumnIndexOrThrow("face"));
                            record_format.height_head = cursor_format.getString(cursor_format.getColumnIndexOrThrow("head"));
                            record_format.type_corner = cursor_format.getString(cursor_format.getColumnIndexOrThrow("corner"));
                            record_format.size_corner = cursor_format.getString(cursor_format.getColumnIndexOrThrow("sizecorner"));
                            record_format.gray = cursor_format.getString(cursor_format.getColumnIndexOrThrow("gray"));
                            record_format.count = cursor_format.getString(cursor_format.getColumnIndexOrThrow("count"));
                            record_format.paper = cursor_format.getString(cursor_format.getColumnIndexOrThrow("paper"));
                            record_format.name = cursor_format.getString(cursor_format.getColumnIndexOrThrow("name"));
                            formatsWriter.write(record_format.type_marking + "," + record_format.width + "," + record_format.height + "," + record_format.top_margin + "," + record_format.bottom_margin + "," + record_format.height_face + "," + record_format.height_head + "," + record_format.type_corner + "," + record_format.size_corner + "," + record_format.gray + "," + record_format.count + "," + record_format.paper + "," + record_format.name + "\n");
                            cursor_format.moveToNext();
                        }
                    }
                    if (cursor_format != null)
                        cursor_format.close();
                    if (cursor_shot != null)
                        cursor_shot.close();
                    if (cursor_lib != null)
                        cursor_lib.close();

                    formatsWriter.flush();
                    formatsWriter.close();
                    libraryWriter.flush();
                    libraryWriter.close();
                    shotsWriter.flush();
                    shotsWriter.close();

                    // The dumps are archived after the images; total_size adds their sizes to the
                    // image and clothes bytes to set the progress scale.
                    files.add(backupFormats);
                    files.add(backupLibrary);
                    files.add(backupShots);
                    files.add(backupSettings);
                    total_size = instead_uri + Constants.GetFileSize(backupFormats) + Constants.GetFileSize(backupLibrary)
                            + Constants.GetFileSize(backupShots) + Constants.GetFileSize(backupSettings);
                    database.setTransactionSuccessful();
                } catch (Exception ex) {return 0;}
                finally {database.endTransaction();}

                // Bytes per percent; e.g. a total of 4,096,000 bytes gives 40,960, so each
                // 2048-byte chunk adds 0.05.
                kProgress = total_size / 100f;
                publishProgress(0);

                // Archive name built from backup_, a date string from Constants and the .bfs
                // extension that DialogRestore_Open lists.
                String fName = "backup_" + Constants.getDateForFileName() + ".bfs";
                Uri filePointer = null;
                if(Constants.AndroidQ())
                {
                    // On Q and later the archive is written through a MediaStore Uri from
                    // Constants; below Q it is a plain file in dir_backup.
                    filePointer = Constants.GetUriFileMediaStore(parent, fName, ".bfs");
                }

                backupPath = dir_backup + fName;

                byte[] buff = new byte[2048];
                ZipOutputStream stream = null;
                BufferedInputStream biStream = null;
                try {
                    if(Constants.AndroidQ())
                    {
                        OutputStream fout = parent.getContentResolver().openOutputStream(filePointer);
                        stream = new ZipOutputStream(fout);
                    }
                    else
                    {
                        File file = new File(backupPath);
                        FileOutputStream fout = new FileOutputStream(file);
                        stream = new ZipOutputStream(fout);
                    }

                    // Entries are stored without compression.
                    stream.setLevel(Deflater.NO_COMPRESSION);
                    ZipEntry ze;
                    for (int i = 0; i < files.size(); i++) {
                        File file = new File(files.get(i));
                        FileInputStream fstream = new FileInputStream(file);
                        biStream = new BufferedInputStream(fstream, 2048);
                        // Clothes files keep their path from clothes/ on, e.g.
                        // .../clothes/abc/x.png becomes clothes/abc/x.png, which restore routes
                        // back under the data directory; other files use their bare name.
                        if(files.get(i).indexOf("/clothes/") != -1)
                            ze = new ZipEntry(files.get(i).substring(files.get(i).indexOf("/clothes/")+1));
                        else
                            ze = new ZipEntry(file.getName());
                        ze.setCompressedSize(file.length());
                        stream.putNextEntry(ze);
                        int byteCount = 0;
                        while ((byteCount = biStream.read(buff, 0, 2048)) != -1) {
                            // Cancel is checked once per 2048-byte chunk. The entry and streams
                            // are closed, and the four dumps and the partial archive removed.
                            // cancel(false) makes onCancelled, not onPostExecute, deliver the code.
                            if (cancel_process) {
                                stream.closeEntry();
                                biStream.close();
                                stream.close();
                                Constants.DeleteFile(backupFormats);
                                Constants.DeleteFile(backupLibrary);
                                Constants.DeleteFile(backupShots);
                                Constants.DeleteFile(backupSettings);
                                if(Constants.AndroidQ())
                                    parent.getContentResolver().delete(filePointer, null, null);
                                else
                                    Constants.DeleteFile(backupPath);
                                cancel(false);
                                return 2;
                            }
                            stream.write(buff, 0, byteCount);
                            progress += byteCount / kProgress;
                            publishProgress(Math.round(progress));
                        }
                        stream.closeEntry();
                        biStream.close();
                    }
                    stream.close();

                    // On Q the MediaStore record is updated once the stream is closed; the temp
                    // dumps are then removed.
                    if(Constants.AndroidQ())
                    {
                        Constants.UpdateFileMediaStore(parent, filePointer);
                    }
                    Constants.DeleteFile(backupFormats);
                    Constants.DeleteFile(backupLibrary);
                    Constants.DeleteFile(backupShots);
                    Constants.DeleteFile(backupSettings);
                } catch (Exception e) {
                    // Any failure returns 0; the finally block closes whichever streams are still
                    // open.
                    return 0;
                } finally {
                    try { if(biStream != null) biStream.close(); } catch (IOException ignored) {}
                    try { if(stream != null) stream.close(); } catch (IOException ignored) {}
                }
            }
            return 1;
        }

        /**
         * A file in dir_shots and whether optimize found its name among the kept images.
         */
        class RecordFile {
            File file;
            boolean found;
            public RecordFile(String fname) {
                file = new File(fname);
                found = false;
            }
        }

        /**
         * Plain holders reused across rows, so each field is overwritten for every row read.
         */
        class RecordLib {
            public String id, date, last_date, info, count;
        }

        class RecordFormat {
            public String id, type_marking, width, height, top_margin, bottom_margin, height_face, type_corner, gray, count, paper, name, height_head, size_corner;
        }

        class RecordShot {
            public String id, parent, name, date, paper, count;
        }

        /**
         * Wraps ContentValues so that a null value or a number that fails to parse leaves the
         * column out instead of throwing; e.g. putInt("count", "x") adds nothing.
         */
        class ContentDB {
            ContentValues content;

            public ContentValues getContent() {
                return content;
            }

            public ContentDB() {
                content = new ContentValues();
            }

            public void putString(String key, String value) {
                try {
                    if (value != null)
                        content.put(key, value);
                }catch (Exception ex) {};
            }
            public void putLong(String key, String value) {
                try {
                    if (value != null)
                        content.put(key, Long.valueOf(value));
                }catch (Exception ex) {};
            }
            public void putInt(String key, String value) {
                try {
                    if (value != null)
                        content.put(key, Integer.valueOf(value));
                }catch (Exception ex) {};
            }
        }

        @Override
        protected void onPostExecute(Integer code) {
            super.onPostExecute(code);
            // Normal completion, including codes 0 and 1, reaches the activity through Stop.
            Stop(code);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Reached after cancel(false) in the backup loop, so a cancelled backup reports 2 here
            // rather than through onPostExecute.
            Stop(2);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            final int val = values[0];
            if(mProgessListener != null) {
                // Values above 100 are reported as 100.
                if(val <= 100)
                    mProgessListener.Progress(val);
                else
                    mProgessListener.Progress(100);
            }
        }
    }

    /**
     * Routes the task's callbacks to this activity's doFinish and doProgress; called for every new
     * task and again after relinking one that survived recreation.
     */
    private void set_interface_saver() {
        if(saver != null) {
            saver.setFinishListener(new Saver.OnFinishListener() {
                @Override
                public void Finish(int code) {
                    doFinish(code);
                }
            });
            saver.setProgressListener(new Saver.OnProgressListener() {
                @Override
                public void Progress(int percent) {
                    doProgress(percent);
                }
            });
        }
    }

    /**
     * Opens the date interval fragment in service mode with no preset range; its listener turns
     * the chosen range into backup arguments and starts the task.
     */
    private void showDialogInterval() {

        Bundle bundle = new Bundle();
        bundle.putLong("from_date", 0);
        bundle.putLong("to_date", 0);
        bundle.putBoolean("from_service", true);

        FragmentDateInterval fragment = new FragmentDateInterval();
        fragment.setArguments(bundle);
        fragment.setCancelable(false);
        fragment.setStyle(0, R.style.Dialog);
        fragment.setChangeDateListener((from, to, include_clothes) -> {
            // A from value of -100 starts nothing; the dialog is recorded as closed only when to
            // differs from -100, otherwise DIALOG_INTERVAL stays and onStart reopens it.
            if(from == -100)
            {
                if(to != -100)
                    active_dialog = DIALOG_NONE;
            }
            else {
                active_dialog = DIALOG_NONE;
                action_type = Saver.ACTION_BACKUP;
                addClothes = include_clothes;
                // saver_data for backup: code "1", from, to, clothes flag "0" or "1", settings
                // line.
                saver_data = new String[5];
                saver_data[0] = "1";
                saver_data[1] = String.valueOf(from);
                saver_data[2] = String.valueOf(to);
                saver_data[3] = "0";
                if(addClothes)
                    saver_data[3] = "1";

                // The settings line orders the page, print and alarm flags, then the five
                // print-page values; restore reads it back in this same order.
                saver_data[4] = Constants.BooleanToString(checkbox_page.isChecked()) + "," +
                                Constants.BooleanToString(checkbox_print.isChecked()) + "," +
                                Constants.BooleanToString(checkbox_alarm.isChecked()) + "," +
                                Constants.getPreferences(context, "printpage_left",  0) + "," +
                                Constants.getPreferences(context, "printpage_right",  0) + "," +
                                Constants.getPreferences(context, "printpage_top",  0) + "," +
                                Constants.getPreferences(context, "printpage_bottom",  0) + "," +
                                Constants.getPreferences(context, "printpage_marker",  0);

                addSaver();
            }
        });
        // Recorded before showing so onStart reopens it after the fragment closes on pause.
        active_dialog = DIALOG_INTERVAL;
        fragment.show(getSupportFragmentManager(), "DIALOG_DATE");
    }

    /**
     * Lists .bfs backups, from MediaStore on Q and later or from the backup folder below that, in
     * a spinner preselected to the last entry. Nothing opens when no list comes back.
     */
    private void DialogRestore_Open() {
        index = -1;

        SortFile[] fileSorts = null;
        if(Constants.AndroidQ())
        {
            String[] arrayFiles = Constants.GetFilesMediaStore(context, ".bfs");
            if(arrayFiles != null)
                fileSorts = Constants.GetSortFileMediaStore(context, arrayFiles);
        }
        else
            fileSorts = Constants.GetSortFileDir(context, ".bfs");

        if(fileSorts == null)
            return;
        ArrayList<String> arrayList = new ArrayList<>();
        for (SortFile fileSort : fileSorts) {
            arrayList.add(fileSort.item_name);
        }

        dialogRestoreBD = new Dialog(this, R.style.Dialog);
        dialogRestoreBD.setContentView(R.layout.dialog_restorelib);

        Button bOk =  dialogRestoreBD.findViewById(R.id.button_restorelibOK);
        Button bCancel = dialogRestoreBD.findViewById(R.id.button_restorelibCANCEL);

        final SortFile[] finalFileSorts = fileSorts;
        // The chosen backup's file_name becomes args[1] of the restore; the dialog is closed and
        // cleared before the task starts.
        bOk.setOnClickListener(v -> {
            action_type = Saver.ACTION_RESTORE;

            active_dialog = DIALOG_NONE;
            dialogRestoreBD.dismiss();
            dialogRestoreBD = null;

            saver_data = new String[2];
            saver_data[0] = "2";
            saver_data[1] = finalFileSorts[index].file_name;

            addSaver();
        });

        bCancel.setOnClickListener(v -> {
            active_dialog = DIALOG_NONE;
            dialogRestoreBD.dismiss();
            dialogRestoreBD = null;
        });

        Spinner spinner_restorelib = (Spinner)dialogRestoreBD.findViewById(R.id.spinner_restorelib);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, arrayList);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        spinner_restorelib.setAdapter(adapter);
        // Preselects the last entry; the selection callback then stores its position in index.
        spinner_restorelib.setSelection((arrayList.size()-1));
        spinner_restorelib.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                index = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        dialogRestoreBD.setTitle(getResources().getString(R.string.DLGRESTORELIB_caption_BD));
        dialogRestoreBD.setCancelable(false);
        Window window = dialogRestoreBD.getWindow();
        window.setBackgroundDrawableResource(R.color.colorPanel);
        window.getAttributes().windowAnimations = R.style.DialogAnimation;
        active_dialog = DIALOG_RESTORE;
        dialogRestoreBD.show();
    }

    /**
     * Asks for confirmation before clearing; only the positive button starts the clear task.
     */
    private void DialogClear_Open() {
        active_dialog = DIALOG_CLEAR;

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getParentContext());
        builder.setTitle(getResources().getString(R.string.ASERVICE_dialogclear_title))
                .setMessage(getResources().getString(R.string.ASERVICE_dialogclear_message))
                .setCancelable(false)
                .setNegativeButton(getResources().getString(R.string.DES_btn_cancel),
                        (dialog, id) -> {
                            active_dialog = DIALOG_NONE;
                            dialog.dismiss();
                        })
                .setPositiveButton(getResources().getString(R.string.DD_ok),
                        (dialog, id) -> {
                            active_dialog = DIALOG_NONE;
                            dialog.dismiss();
                            ClearBackup();
                        });
        Dialog alert = builder.create();
        Window window = alert.getWindow();
        window.setBackgroundDrawableResource(R.color.colorPanel);
        window.getAttributes().windowAnimations = R.style.DialogAnimation;
        alert.show();
    }

    /**
     * Clear needs no parameters beyond its code "4".
     */
    private void ClearBackup() {
        action_type = Saver.ACTION_CLEAR;
        saver_data = new String[1];
        saver_data[0] = "4";
        addSaver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ViewModel outlives the activity, so a task stored there by onSaveInstanceState is
        // picked up at the end of this method.
        model = new ViewModelProvider(this).get(SharedViewModel.class);
        changedFormat = false;
        setContentView(R.layout.activity_service);
        context = this;
        continueDownload = false;
        button_update = findViewById(R.id.button_updateformat);
        progressbar_service = findViewById(R.id.progressbar_service);
        itemsDownloadSuccess = false;
        list_download = findViewById(R.id.listview_service);
        items_download = new ArrayList<>();

        list_download.setOnItemClickListener((parent, view, position, id) -> checkTypeItem(position));

        // The download folder is created up front so listing and downloading can assume it exists.
        dirDownload = Constants.getDownloadDirectory();
        Constants.CreateDirectory(dirDownload);

        String refOld = null;

        // The saved list is reused only when it had been obtained; otherwise it is fetched again
        // below.
        if(savedInstanceState != null) {
            changedFormat = savedInstanceState.getBoolean("changed_format", false);
            itemsDownloadSuccess = savedInstanceState.getBoolean("download_success");
            if(itemsDownloadSuccess) {
                items_download = savedInstanceState.getParcelableArrayList("download_files");
                UpdateAdapter();
            }
            refOld = savedInstanceState.getString("storage_ref");
        }

        // A saved storage URL means downloads were running; listeners are attached to each
        // still-active task. Progress is bytes transferred times 100 over total, e.g. 512 of 2048
        // bytes gives 25.
        if(refOld != null) {
            storageRef = FirebaseStorage.getInstance().getReferenceFromUrl(refOld);
            List<FileDownloadTask> tasks = storageRef.getActiveDownloadTasks();
            continueDownload = true;
            if (tasks != null && tasks.size() > 0) {
                for (FileDownloadTask task : tasks) {
                    task.addOnSuccessListener(taskSnapshot -> InterfaceSuccess(task.getSnapshot().getStorage().getName()))
                            .addOnFailureListener(e -> InterfaceFailure(task.getSnapshot().getStorage().getName()))
                            .addOnProgressListener(snapshot -> {
                                long total = snapshot.getTotalByteCount();
                                float process = snapshot.getBytesTransferred() * 100.0f / total;
                                int progress = Math.round(process);
                                InterfaceProgress(snapshot.getStorage().getName(), progress);
                            })
                            .addOnCanceledListener(() -> InterfaceCancel(task.getSnapshot().getStorage().getName()));
                }
            }
        }
        else {
            storageRef = FirebaseStorage.getInstance().getReference();
        }

        if(!itemsDownloadSuccess)
            GetListDownloadFiles();
        else
            progressbar_service.setVisibility(View.GONE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Refresh: ignored while a list request runs or an unpack is active; otherwise empties the
        // list, cancels downloads and fetches the list again.
        button_update.setOnClickListener(v -> {
            if(processUpdate)
                return;

            if(CancelUnpackProcess(-1))
                return;

            DownloadAdapter adapter = getAdapter();
            if(adapter != null)
                adapter.ClearItems();

            CancelDownloadTasks();

            progressbar_service.setVisibility(View.VISIBLE);

            GetListDownloadFiles();
        });

        Button serviceBD =  findViewById(R.id.button_servicebd);
        checkbox_alarm = findViewById(R.id.checkbox_alarm);
        checkbox_page = findViewById(R.id.checkbox_page);
        checkbox_print = findViewById(R.id.checkbox_print);

        // Defaults: print on, alarm and page off; each change is saved to preferences at once.
        checkbox_print.setChecked(Constants.getPreferences(context, "pref1", 1) != 0);
        checkbox_alarm.setChecked(Constants.getPreferences(context, "pref3", 0) != 0);
        checkbox_page.setChecked(Constants.getPreferences(context, "pref2", 0) != 0);

        checkbox_print.setOnCheckedChangeListener((buttonView, isChecked) -> Constants.savePreferences(context, "pref1", (isChecked) ? 1 : 0));

        checkbox_page.setOnCheckedChangeListener((buttonView, isChecked) -> Constants.savePreferences(context, "pref2", (isChecked) ? 1 : 0));

        checkbox_alarm.setOnCheckedChangeListener((buttonView, isChecked) -> Constants.savePreferences(context, "pref3", (isChecked) ? 1 : 0));

        RadioGroup radiogroup = findViewById(R.id.radiogroup_servicebd);

        // The checked radio button picks the action; optimize starts at once, the others open a
        // dialog first.
        serviceBD.setOnClickListener(v -> {

            if(processUpdate)
                return;

            if(CancelUnpackProcess(-1))
                return;

            switch (radiogroup.getCheckedRadioButtonId()) {
                case R.id.radiobutton_backupbd:
                    showDialogInterval();
                    break;
                case R.id.radiobutton_restorebd:
                    DialogRestore_Open();
                    break;
                case R.id.radiobutton_clearbd:
                    DialogClear_Open();
                    break;
                case R.id.radiobutton_optimizebd:
                    active_dialog = DIALOG_NONE;
                    action_type = Saver.ACTION_OPTIMIZE;
                    saver_data = new String[1];
                    saver_data[0] = "3";
                    addSaver();
                    break;
            }
        });

        // Dialog state is restored here and acted on in onStart, which runs after onCreate.
        if(savedInstanceState != null) {
            action_type = savedInstanceState.getInt("action_service", 0);
            active_dialog = savedInstanceState.getInt("dialog_service", DIALOG_NONE);
            if(active_dialog == DIALOG_UNPACK_CLOTHES || active_dialog == DIALOG_UNPACK_FORMAT)
                fileDialogUnpack = savedInstanceState.getString("unpack_file");
            restoredBD = savedInstanceState.getBoolean("restored_bd", false);
        }

        // A task stored in the ViewModel is taken over and relinked if still running.
        if(model.getTask() != null) {
            saver = (Saver) model.getTask();
            restoreSaver();
        }
    }

    /**
     * Only a task still running is relinked and given this activity's listeners; a task that has
     * already finished is not.
     */
    private void restoreSaver() {
        if(saver != null) {
            if (saver.getStatus() == AsyncTask.Status.RUNNING) {
                saver.link(this);
                set_interface_saver();
            }
        }
    }

    /**
     * Builds a fresh task for the current saver_data and wires its callbacks before executing it.
     */
    private void addSaver() {
        saver = new Saver(this);
        set_interface_saver();
        saver.execute(saver_data);
    }

    /**
     * removeCallbacks is repeated because stopInetChecker returns early while a download is
     * active.
     */
    @Override
    protected void onDestroy() {
        if(dialogProgress != null)
            dialogProgress.dismiss();
        stopInetChecker();
        if(InetChecker != null)
            handler.removeCallbacks(InetChecker);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // The up arrow takes the same path as back, through CheckProcess.
        if (menuItem.getItemId() == android.R.id.home) {
            CheckProcess();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        CheckProcess();
    }

    /**
     * Every exit, closeActivity included, passes the restore and format flags back with result
     * code 0 and removes partial downloads.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("RESTORED_BD", restoredBD);
        intent.putExtra("CHANGED_FORMAT", changedFormat);
        setResult(0, intent);
        ClearTempDownloadResources();
        super.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A running task is parked in the ViewModel for the next instance.
        if(saver != null) {
            if (saver.getStatus() == AsyncTask.Status.RUNNING) {
                saver.unlink();
                model.setTask(saver);
            }
        }

        outState.putBoolean("changed_format", changedFormat);
        outState.putInt("action_service", action_type);
        outState.putInt("dialog_service", active_dialog);
        if(active_dialog == DIALOG_UNPACK_CLOTHES || active_dialog == DIALOG_UNPACK_FORMAT)
            outState.putString("unpack_file", fileDialogUnpack);
        outState.putBoolean("restored_bd", restoredBD);
        outState.putBoolean("download_success", itemsDownloadSuccess);
        outState.putParcelableArrayList("download_files", items_download);
        // The storage URL is saved only while downloads are active, which is what makes onCreate
        // reattach to them.
        if(storageRef != null) {
            List<FileDownloadTask> tasks = storageRef.getActiveDownloadTasks();
            if(tasks != null && tasks.size() > 0)
                outState.putString("storage_ref", storageRef.toString());
        }
    }

    /**
     * Reopens the dialog recorded in active_dialog; unpack dialogs reuse the existing object when
     * there is one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The interval dialog closes itself on pause, so it is reopened on every start. The
        // other dialogs are reopened only on the first start of this instance; on later starts
        // they are still showing.
        int reopen = (firstStart || active_dialog == DIALOG_INTERVAL) ? active_dialog : DIALOG_NONE;
        firstStart = false;
        switch(reopen) {
            case DIALOG_INTERVAL:
                showDialogInterval();
                break;
            case DIALOG_RESTORE:
                DialogRestore_Open();
                break;
            case DIALOG_CLEAR:
                DialogClear_Open();
                break;
            case DIALOG_UNPACK_FORMAT:
                if(dialogRestore != null)
                    dialogRestore.show();
                else
                    OpenDialogUnpackResource(fileDialogUnpack);
                break;
            default:
                break;
        }
    }

    /**
     * Text between the first and last underscore: "en_Base_Set_01022021.dfs" gives "Base_Set", and
     * "+en_Base_01022021.dfs" gives "Base".
     */
    public String getNameResource(String filename) {
        return filename.substring(filename.indexOf("_") + 1, filename.lastIndexOf("_"));
    }

    /**
     * Text between the last underscore and the last dot, e.g. "01022021" from
     * "en_Base_01022021.dfs".
     */
    public String getDateResource(String filename) {
        return filename.substring(filename.lastIndexOf("_") + 1, filename.lastIndexOf("."));
    }

    /**
     * The extension with its dot, e.g. ".dfs".
     */
    public String getExtResource(String filename) { return filename.substring(filename.lastIndexOf(".")); }

    public DownloadAdapter getAdapter() { return (DownloadAdapter)list_download.getAdapter(); }

    /**
     * Builds the download list. Offline, it falls back to local files when the folder exists;
     * online, it fetches files.txt and merges it with the local file names.
     */
    private void GetListDownloadFiles() {
        ClearTempDownloadResources();
        String dirDownloadLocal = Constants.getDownloadDirectory();
        File dirD = new File(dirDownloadLocal);
        File[] arrayLocal = dirD.exists() ? dirD.listFiles() : null;
        // Offline with a download folder present, even an empty one, counts as an obtained list.
        if(!Constants.isOnline(context, true)) {
            if(arrayLocal != null) {
                GetDownloadItemsOffline();
                ItemsDownloadComplete(true);
            } else {
                ItemsDownloadComplete(false);
            }
            progressbar_service.setVisibility(View.GONE);
            processUpdate = false;
            return;
        }
        String[] fileownloadLocal = null;
        if(arrayLocal != null && arrayLocal.length > 0) {
            fileownloadLocal = new String[arrayLocal.length];
            for(int i=0; i<arrayLocal.length; i++)
                fileownloadLocal[i] = arrayLocal[i].getName();
        }
        processUpdate = true;
        String[] finalFiledownloadLocal = fileownloadLocal;
        // files.txt holds one name per CRLF line; at most 1 MiB is fetched.
        storageRef.child("files.txt").getBytes(1024*1024).addOnSuccessListener(task -> {
            String[] resources = new String(task).split("\r\n");

            // Entries are picked by the device language prefix, e.g. "de_" for a German device.
            String localehead = Locale.getDefault().getLanguage().toLowerCase() + "_";
            ArrayList<String> select_resources = new ArrayList<>();
            boolean empty = false;
            for(String resource : resources) {
                if(resource.startsWith(localehead)) {
                    select_resources.add(resource);
                    if(resource.endsWith(".dfs"))
                        empty = true;
                }
            }
            // empty is set when a locale match ends in .dfs; when no such match exists, the .dfs
            // entries of the base language are added, ru_ or en_ by Constants.LOCALE_RU.
            if(select_resources.size() == 0 || !empty) {
                String headBase = Constants.LOCALE_RU ? "ru_" : "en_";
                for(String resource : resources) {
                    if(resource.startsWith(headBase) && resource.endsWith(".dfs"))
                        select_resources.add(resource);
                }
            }
            String[] downloadInet = null;
            if(select_resources.size() > 0) {
                downloadInet = new String[select_resources.size()];
                select_resources.toArray(downloadInet);
            }
            GetDownloadItemsInet(downloadInet, finalFiledownloadLocal);
            progressbar_service.setVisibility(View.GONE);
            ItemsDownloadComplete(true);
            processUpdate = false;
        }).addOnFailureListener(exception -> {
            progressbar_service.setVisibility(View.GONE);
            ItemsDownloadComplete(false);
            processUpdate = false;
        });
    }

    /**
     * Parses file names into ResourceParam. With unpack_success true (local names), a "+" prefix
     * means unpacked and no prefix means ready to unpack; with it false (remote names), both flags
     * are false. A null or empty array returns null.
     */
    private ArrayList<ResourceParam> GetResourcesParam(String[] resources, boolean unpack_success) {
        ArrayList<ResourceParam> array;
        if(resources != null && resources.length > 0) {
            array = new ArrayList<>();
            String head;
            for (String resource : resources) {
                ResourceParam rs = new ResourceParam();
                if (unpack_success) {
                    if (resource.startsWith("+")) {
                        rs.success = false;
                        rs.unpack = true;
                    } else {
                        rs.success = true;
                        rs.unpack = false;
                    }
                } else {
                    rs.success = false;
                    rs.unpack = false;
                }
                if (resource.endsWith(".dfs"))
                    rs.type = 0;
                else if (resource.endsWith(".ffs"))
                    rs.type = 1;

                // Names with neither .dfs nor .ffs keep type -1 and are dropped.
                if(rs.type == -1)
                    continue;
                rs.filename = resource.startsWith("+") ? resource.substring(1) : resource;

                // E.g. "+en_Base_01022021.dfs" gives head "Base_01022021", name "Base" and date
                // "01022021"; filename drops the "+".
                head = resource.substring(resource.indexOf("_") + 1, resource.lastIndexOf("."));
                rs.name = head.substring(0, head.lastIndexOf("_"));
                rs.date = head.substring(head.lastIndexOf("_") + 1);
                array.add(rs);
            }
        } else
            array = null;
        return array;
    }

    /**
     * type 0 is .dfs, 1 is .ffs and -1 unknown; success marks a file present and ready to unpack,
     * unpack one already unpacked.
     */
    public class ResourceParam {
        public int type;
        public boolean success, unpack;
        public String filename;
        public String name;
        public String date;

        public ResourceParam() {
            type = -1;
            success = true;
            unpack = false;
        }
    }

    /**
     * Prunes the download folder: files with an unknown extension or a "_" prefix are deleted, and
     * of several versions of one resource only the newest is kept.
     */
    private void OptimizeResources() {
        String dirDownloadLocal = Constants.getDownloadDirectory();
        String ext;
        String[] resources;
        resources = new File(dirDownloadLocal).list();
        ArrayList<ResourceParam> resourcesParams = new ArrayList<>();
        for (String resource : resources) {
            ResourceParam rs = new ResourceParam();
            rs.filename = resource;
            rs.name = getNameResource(resource);
            rs.date = getDateResource(resource);
            ext = getExtResource(resource);
            if(ext.equals(".dfs"))
                rs.type = 0;
            else if (ext.equals(".ffs"))
                rs.type = 0;
            if (rs.type == -1 || rs.filename.startsWith("_"))
                Constants.DeleteFile(dirDownloadLocal + resource);
            else
                resourcesParams.add(rs);
        }

        if(resourcesParams.size() > 0) {
            // newest version of each resource goes first, older ones are deleted
            Collections.sort(resourcesParams, (o1, o2) -> {
                // Dates are ddMMyyyy, e.g. "01062021" reads as day 1, month 6, year 2021; both
                // sides are built the same way, so only their order matters.
                String sframe1 = o1.date;
                int day1 = Integer.parseInt(sframe1.substring(0, 2));
                int month1 = Integer.parseInt(sframe1.substring(2, 4));
                int year1 = Integer.parseInt(sframe1.substring(4, 8));
                Calendar date1 = Calendar.getInstance();
                Calendar date2 = Calendar.getInstance();
                date1.clear();
                date2.clear();
                date2.set(year1, month1, day1);
                day1 = Integer.parseInt(o2.date.substring(0, 2));
                month1 = Integer.parseInt(o2.date.substring(2, 4));
                year1 = Integer.parseInt(o2.date.substring(4, 8));
                date1.set(year1, month1, day1);
                int byName = o1.name.compareTo(o2.name);
                return byName != 0 ? byName : date1.compareTo(date2);
            });
            // prevName starts as "." so the first entry is kept; later entries with the same name,
            // ignoring case, are older and deleted. Names are read between underscores, so
            // "+en_A_..." and "en_A_..." count as one resource.
            String prevName = ".";
            for (ResourceParam rp : resourcesParams)
                if(rp.name.equalsIgnoreCase(prevName))
                    Constants.DeleteFile(dirDownloadLocal + rp.filename);
                else
                    prevName = rp.name;
        }
    }

    /**
     * Deletes files named like filename, ignoring case, and every file with the same resource name
     * and extension, keeping filename itself. Since the name is read between the first and last
     * "_", a "+"-prefixed copy matches too.
     */
    public void deleteExistResource(String filename) {
        String name_resource = getNameResource(filename);
        String ext_resource = getExtResource(filename);
        File dirD = new File(dirDownload);
        if(dirD.exists()) {
            File[] files = dirD.listFiles((dir, name) -> {
                boolean result = name.equalsIgnoreCase(filename);
                if(!result) {
                    String name_file = getNameResource(name);
                    String ext_file = getExtResource(name);
                    result = name_file.equalsIgnoreCase(name_resource) && ext_file.equalsIgnoreCase(ext_resource);
                }
                return result;
            });
            // The filter matches ignoring case but the keep test is exact, so a file that differs
            // from filename only in case is deleted.
            if(files != null && files.length > 0) {
                for (File file : files)
                    if(file.exists() && !file.getName().equals(filename))
                        file.delete();
            }
        }
    }

    /**
     * Deletes every "_"-prefixed file in the download folder, the partial downloads, and returns
     * true when there were any.
     */
    private boolean ClearTempDownloadResources() {
        File dirS = new File(Constants.getDownloadDirectory());
        if(dirS.exists()) {
            File[] files = dirS.listFiles((dir, name) -> name.startsWith("_"));
            if(files != null && files.length > 0) {
                for(File file : files)
                    if(file.exists())
                        file.delete();
                return true;
            }
        }
        return false;
    }

    /**
     * Polls connectivity every second. Once offline, it clears the adapter's download items,
     * cancels the tasks and stops rescheduling; a second start while one is set is ignored.
     */
    public void startInetChecker() {
        if(InetChecker != null)
            return;
        InetChecker = () -> {
            if(!Constants.isOnline(context, true)) {
                DownloadAdapter adapter = getAdapter();
                if(adapter != null)
                    adapter.ClearDownloadItems();
                CancelDownloadTasks();
                itemsDownloadSuccess = true;
                return;
            }
            handler.postDelayed(InetChecker, 1000);
        };
        handler.postDelayed(InetChecker, 1000);
    }

    /**
     * Keeps the checker running while the adapter reports an active download.
     */
    public void stopInetChecker() {
        if(InetChecker != null) {
            DownloadAdapter adapter = getAdapter();
            if (adapter != null && adapter.getActiveDownloadProcess())
                return;
            handler.removeCallbacks(InetChecker);
            InetChecker = null;
        }
    }

    public void ItemsDownloadComplete(boolean download) {
        itemsDownloadSuccess = download;
    }

    /**
     * Ignores clicks on an item that is downloading or unpacking. An already unpacked item asks
     * first, then is marked ready and handled like a click.
     */
    public void checkTypeItem(int position) {
        DownloadAdapter adapter = getAdapter();
        if(adapter != null) {
            boolean process_unpack = adapter.getProcessUnpack(position);
            boolean process_download = adapter.getProcessDownload(position);
            boolean unpack = adapter.getUnpack(position);

            if(!process_unpack && !process_download) {

                if(unpack) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                    builder.setTitle(context.getResources().getString(R.string.dunpackagain_caption));
                    builder.setMessage(context.getResources().getString(R.string.dunpackagain_message));
                    builder.setPositiveButton(context.getResources().getString(R.string.dunpackagain_buttonok), (dialog, which) -> {
                        adapter.setSuccess(position, true);
                        clickItem(position);
                    });
                    builder.setNegativeButton(context.getResources().getString(R.string.dunpackagain_buttoncancel), (dialog, which) -> {});

                    Dialog alert = builder.create();
                    Window window = alert.getWindow();
                    window.setBackgroundDrawableResource(R.color.colorPanel);
                    window.getAttributes().windowAnimations = R.style.DialogAnimation;
                    alert.setCancelable(true);
                    alert.show();
                }
                else {
                    clickItem(position);
                }

            }
        }
    }

    /**
     * A ready item opens its unpack dialog; any other item starts downloading, but only when
     * online.
     */
    public void clickItem(int position) {
        DownloadAdapter adapter = getAdapter();
        if(adapter != null) {
            String resource = adapter.getFilename(position);
            if(adapter.getSuccess(position)) {
                OpenDialogUnpackResource(resource);
            } else {
                if(!Constants.isOnline(getContext(), true))
                    return;
                if(resource != null) {
                    adapter.setProcessDownload(position, true);
                    DownloadFileStorage(resource);
                }
            }
        }
    }

    /**
     * Cancels downloads and prunes old versions before finishing.
     */
    public void closeActivity() {
        CancelDownloadTasks();
        overridePendingTransition(0, R.anim.fade_in);
        OptimizeResources();
        finish();
    }

    /**
     * Builds items from local files after pruning: "+" names are unpacked with the prefix removed,
     * "_" names are not ready, and every other name is ready to unpack.
     */
    public void GetDownloadItemsOffline() {
        OptimizeResources();
        File dirDownload = new File(this.dirDownload);
        if(!dirDownload.exists())
            return;
        File[] dfsFiles = dirDownload.listFiles();
        if(dfsFiles != null && dfsFiles.length > 0) {
            for (File dfsFile : dfsFiles) {
                boolean unpack = true, success;
                String filename = dfsFile.getName();
                String letter = filename.substring(0, 1);
                if (letter.equals("+")) {
                    success = false;
                    filename = filename.substring(1);
                } else {
                    unpack = false;
                    success = !letter.equals("_");
                }
                ResourceData rd = new ResourceData(filename);
                rd.unpack = unpack;
                rd.success = success;
                items_download.add(rd);
            }
        }
        UpdateAdapter();
    }

    /**
     * Remote items take the state of a local file with the same type and name, ignoring case. A
     * matching date copies its flags; a different date marks the item for download. E.g. remote
     * en_A_02022021.dfs against local en_A_01012021.dfs gives both flags false.
     */
    public void GetDownloadItemsInet(String[] resources, String[] resources_exists) {
        if(resources != null && resources.length > 0) {
            ArrayList<ResourceParam> arrayExist = GetResourcesParam(resources_exists, true);
            ArrayList<ResourceParam> arrayInet = GetResourcesParam(resources, false);
            if(arrayExist != null) {
                for (ResourceParam resourceInet : arrayInet) {
                    for (ResourceParam resourceExist : arrayExist) {
                        if (resourceInet.type == resourceExist.type && resourceInet.name.equalsIgnoreCase(resourceExist.name)) {
                            if (resourceInet.date.equals(resourceExist.date)) {
                                resourceInet.success = resourceExist.success;
                                resourceInet.unpack = resourceExist.unpack;
                            } else {
                                resourceInet.success = false;
                                resourceInet.unpack = false;
                            }
                            break;
                        }
                    }
                }
            }

            for (ResourceParam resourceInet : arrayInet)
                items_download.add(new ResourceData(resourceInet.filename, resourceInet.name, resourceInet.type, resourceInet.success, resourceInet.unpack));
            UpdateAdapter();
        }
    }

    /**
     * Adapter updates go by file name; a null adapter leaves the event unshown.
     */
    public void InterfaceProgress(String filename, int progress) {
        DownloadAdapter adapter = getAdapter();
        if(adapter != null) {
            adapter.setProgressDownload(filename, Math.round(progress));
        }
    }

    public void InterfaceFailure(String filename) {
        DownloadAdapter adapter = getAdapter();
        if(adapter != null) {
            adapter.setSuccess(filename, false);
        }
    }

    /**
     * The partial "_" file of a cancelled download is removed.
     */
    public void InterfaceCancel(String filename) {
        DownloadAdapter adapter = getAdapter();
        if(adapter != null) {
            adapter.setCancel(filename);
        }
        Constants.DeleteFile(dirDownload + "_" + filename);
    }

    /**
     * The inet checker is stopped once no download remains active.
     */
    public void InterfaceSuccess(String filename) {
        continueDownload = false;
        DownloadAdapter adapter = getAdapter();
        if(adapter != null) {
            adapter.setSuccess(filename, true);
            if(!adapter.getActiveDownloadProcess())
                stopInetChecker();
        }
    }

    /**
     * Dates are read from file names before a new adapter is set; the inet checker starts when any
     * item is still downloading.
     */
    public void UpdateAdapter() {
        if(items_download == null || items_download.size() < 0)
            return;
        GetDateItems();
        DownloadAdapter adapter = new DownloadAdapter(this, items_download);
        list_download.setAdapter(adapter);
        for(ResourceData item : items_download) {
            if(item.process_download) {
                startInetChecker();
                break;
            }
        }
    }

    /**
     * Pauses then cancels each task still in progress and removes partial "_" files; the download
     * flags are cleared.
     */
    public void CancelDownloadTasks() {
        stopInetChecker();
        itemsDownloadSuccess = false;
        continueDownload = false;
        List<FileDownloadTask> tasks = storageRef.getActiveDownloadTasks();
        if(tasks != null && tasks.size() > 0) {
            for (FileDownloadTask task : tasks)
                if (task.isInProgress()) {
                    task.pause();
                    task.cancel();
                }
            storageRef.delete();
        }

        ClearTempDownloadResources();
    }


    /**
     * Downloads into "_"+filename and, on success, replaces any existing file of that name with it
     * and deletes other versions of the resource. The listeners return early while
     * continueDownload is set.
     */
    public void DownloadFileStorage(String filename) {
        DownloadAdapter adapter = getAdapter();
        if(adapter != null)
            adapter.setProcessDownload(filename, true);

        File localFile = new File(Constants.getDownloadDirectory() + "_" + filename);
        StorageReference fileRef = storageRef.child(filename);

        startInetChecker();

        fileRef.getFile(localFile)
                .addOnSuccessListener(taskSnapshot -> {
                    File resource = new File(Constants.getDownloadDirectory() + filename);
                    File tempResource = new File(Constants.getDownloadDirectory() + "_" + filename);
                    if(resource.exists())
                        resource.delete();
                    if(tempResource.exists())
                        tempResource.renameTo(resource);
                    deleteExistResource(filename);
                    if(continueDownload)
                        return;
                    InterfaceSuccess(filename);
                })
                .addOnFailureListener(e -> {
                    Constants.DeleteFile(Constants.getDownloadDirectory() + "_" + filename);
                    if(continueDownload)
                        return;
                    InterfaceFailure(filename);
                })
                .addOnProgressListener(snapshot -> {
                    if(continueDownload)
                        return;
                    long total = snapshot.getTotalByteCount();
                    float process = 100f * snapshot.getBytesTransferred() / total;
                    int progress = Math.round(process);
                    InterfaceProgress(filename, progress);
                })
                .addOnCanceledListener(() -> {
                    if(continueDownload)
                        return;
                    InterfaceCancel(filename);
                });
    }

    /**
     * With an unpack running, asks before leaving: the negative button stops ServiceUnpack and
     * closes, the positive one only dismisses. Without one, it closes at once.
     */
    public void CheckProcess() {
        DownloadAdapter adapter = getAdapter();
        if(adapter != null && adapter.getActiveUnpackProcess(-1)) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
            builder.setTitle(getResources().getString(R.string.dlg_closeservice_title))
                    .setMessage(getResources().getString(R.string.dlg_closeservice_message))
                    .setCancelable(false)
                    .setNegativeButton(getResources().getString(R.string.dlg_closeservice_buttonNO),
                            (dialog, id) -> {
                                dialog.dismiss();
                                stopService(new Intent(context, ServiceUnpack.class));
                                closeActivity();
                            })
                    .setPositiveButton(getResources().getString(R.string.dlg_closeservice_buttonYES),
                            (dialog, id) -> dialog.dismiss());
            Dialog alert = builder.create();
            Window window = alert.getWindow();
            window.setBackgroundDrawableResource(R.color.colorPanel);
            window.getAttributes().windowAnimations = R.style.DialogAnimation;
            alert.show();
        } else {
            closeActivity();
        }
    }

    /**
     * Returns true and shows a notice when the adapter reports an unpack active for position;
     * callers then drop their action.
     */
    public boolean CancelUnpackProcess(int position) {
        DownloadAdapter adapter = getAdapter();
        if(adapter == null || !adapter.getActiveUnpackProcess(position))
            return false;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.dlg_unpack_resource_title))
                .setMessage(getResources().getString(R.string.dlg_unpack_resource_message))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.format_dialog_button_nodelete),
                        (dialog, id) -> dialog.cancel());

        Dialog alert = builder.create();
        Window window = alert.getWindow();
        window.setBackgroundDrawableResource(R.color.colorPanel);
        window.getAttributes().windowAnimations = R.style.DialogAnimation;
        alert.show();
        return true;
    }

    /**
     * Opens the unpack dialog for a downloaded resource and, on OK, starts ServiceUnpack with
     * "filename,flag" and a PendingIntent whose request code is the item's position, so replies
     * come back through onActivityResult.
     */
    public void OpenDialogUnpackResource(String filename) {
        int type = -1;
        if(filename.endsWith(".dfs"))
            type = 0;
        else if(filename.endsWith(".ffs"))
            type = 1;
        // A .dfs file is refused while an unpack is active for position 0.
        if(type == 0 && CancelUnpackProcess(0))
            return;

        fileDialogUnpack = filename;

        type = -1;
        int position = -1;
        DownloadAdapter adapter = getAdapter();
        if(adapter != null) {
            type = adapter.getType(filename);
            position = adapter.getPosition(filename);
        }

        // Without an adapter, or with an unknown file, no dialog opens.
        if(type == -1)
            return;

        final int finalPosition = position;
        active_dialog = DIALOG_UNPACK_FORMAT;
        RadioButton radioReplace;
        RadioButton radioMerge;
        if(type == 1) {
            dialogRestore = new Dialog(context, R.style.Dialog);
            dialogRestore.setContentView(R.layout.dialog_restorelib);

            ((TextView) dialogRestore.findViewById(R.id.textview_message_restorelib)).setVisibility(View.GONE);
            ((Spinner) dialogRestore.findViewById(R.id.spinner_restorelib)).setVisibility(View.GONE);

            Button bOk = dialogRestore.findViewById(R.id.button_restorelibOK);
            Button bCancel = dialogRestore.findViewById(R.id.button_restorelibCANCEL);

            radioReplace = dialogRestore.findViewById(R.id.radio_replace);
            radioMerge = dialogRestore.findViewById(R.id.radio_merge);

            radioReplace.setText(getResources().getString(R.string.DLGRESTORELIB_textradioformat1));
            radioMerge.setText(getResources().getString(R.string.DLGRESTORELIB_textradioformat2));

            RadioGroup radioGroup = dialogRestore.findViewById(R.id.radiogroup_restorelib);
            radioGroup.setVisibility(View.VISIBLE);

            // For .ffs the flag is 1 when the replace option is checked, else 0, e.g.
            // "en_F_01012021.ffs,1".
            bOk.setOnClickListener(v -> {
                active_dialog = DIALOG_NONE;
                adapter.setProcessUnpack(filename, true);
                String resource2 = adapter.getFilename(filename);
                String param_string = resource2 + ",";
                if(radioReplace.isChecked())
                    param_string += "1";
                else
                    param_string += "0";
                Intent intent = new Intent(context, ServiceUnpack.class);
                PendingIntent pintent = createPendingResult(finalPosition, intent, 0);
                intent.putExtra("param", param_string).putExtra(SERVICE_PINTENT, pintent);
                startService(intent);
                dialogRestore.dismiss();
            });

            bCancel.setOnClickListener(v -> {
                active_dialog = DIALOG_NONE;
                dialogRestore.dismiss();
            });
        }
        else {
            dialogRestore = new Dialog(this, R.style.Dialog);
            dialogRestore.setContentView(R.layout.dialog_restorelib);

            radioReplace = dialogRestore.findViewById(R.id.radio_replace);
            radioReplace.setVisibility(View.GONE);
            radioMerge = dialogRestore.findViewById(R.id.radio_merge);
            radioMerge.setText(getResources().getString(R.string.DLGRESTORELIB_textradio2_replace));
            radioMerge.setChecked(true);
            RadioButton radioDifferent = dialogRestore.findViewById(R.id.radio_rename);

            radioDifferent.setVisibility(View.VISIBLE);
            RadioGroup radioGroup = dialogRestore.findViewById(R.id.radiogroup_restorelib);
            radioGroup.setVisibility(View.VISIBLE);
            ((Spinner) dialogRestore.findViewById(R.id.spinner_restorelib)).setVisibility(View.GONE);
            ((TextView) dialogRestore.findViewById(R.id.textview_message_restorelib)).setVisibility(View.GONE);

            Button bOk = dialogRestore.findViewById(R.id.button_restorelibOK);
            Button bCancel = dialogRestore.findViewById(R.id.button_restorelibCANCEL);

            // For .dfs the flag is 1 when the rename option is checked; merge is the default
            // choice.
            bOk.setOnClickListener(v -> {
                adapter.setProcessUnpack(filename, true);

                dialogRestore.dismiss();
                dialogRestore = null;
                active_dialog = DIALOG_NONE;

                String param = (radioDifferent.isChecked()) ? "1" : "0";
                String param_string = adapter.getFilename(filename) + "," + param;
                Intent intent = new Intent(context, ServiceUnpack.class);
                PendingIntent pintent = createPendingResult(finalPosition, intent, 0);
                intent.putExtra("param", param_string).putExtra(SERVICE_PINTENT, pintent);
                startService(intent);
            });

            bCancel.setOnClickListener(v -> {
                dialogRestore.dismiss();
                dialogRestore = null;
                active_dialog = DIALOG_NONE;
            });
        }
        // The title follows the type: format download for .ffs, clothes unpack for .dfs.
        dialogRestore.setTitle((type == 1) ? getResources().getString(R.string.DLGRESTORELIB_captionDownloadFormat) : getResources().getString(R.string.dialog_UnpackClothes_caption));
        dialogRestore.setCancelable(false);
        Window window = dialogRestore.getWindow();
        window.setBackgroundDrawableResource(R.color.colorPanel);
        window.getAttributes().windowAnimations = R.style.DialogAnimation;
        dialogRestore.show();
    }

    /**
     * Reads each item's ddMMyyyy date from its file name, e.g. "01022021" as 1 February 2021, into
     * a locale date; a name that fails to parse keeps its old date.
     */
    public void GetDateItems() {
        if(items_download != null && items_download.size() > 0) {
            String date;
            SimpleDateFormat dateFormat;
            for(ResourceData rd : items_download) {
                date = rd.file_name.substring(rd.file_name.lastIndexOf("_") + 1, rd.file_name.lastIndexOf("."));
                dateFormat = new SimpleDateFormat("ddMMyyyy");
                try {
                    rd.date = Constants.getLocaleDateFromLong(context, dateFormat.parse(date).getTime(), false);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Optimize and clear only show the busy spinner. Backup and restore build the progress dialog
     * on the first value, and only backup gets a cancel button, which sets the task's flag.
     */
    public void doProgress(int value) {
        if(action_type == Saver.ACTION_OPTIMIZE || action_type == Saver.ACTION_CLEAR) {
            if(progressbar_service != null && progressbar_service.getVisibility() == View.GONE)
                progressbar_service.setVisibility(View.VISIBLE);
        }
        else if(action_type == Saver.ACTION_BACKUP || action_type == Saver.ACTION_RESTORE) {
            if (dialogProgress == null) {
                dialogProgress = new Dialog(this, R.style.Dialog);
                dialogProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogProgress.setContentView(R.layout.dialog_progress);
                dialogProgress.setCancelable(false);

                progress_text = dialogProgress.findViewById(R.id.textview_progress);
                progress_text.setVisibility(View.VISIBLE);

                progressbar = (ProgressBar) dialogProgress.findViewById(R.id.progressbar_DP);
                progressbar.setVisibility(View.VISIBLE);
                ((ProgressBar) dialogProgress.findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);

                TextView dl = (TextView) dialogProgress.findViewById(R.id.message_DP);
                if (action_type == Saver.ACTION_BACKUP) {
                    dl.setText(getResources().getString(R.string.message_DP_backupdb));
                    dialogProgress.findViewById(R.id.layout_button_cancel).setVisibility(View.VISIBLE);
                    ((Button)dialogProgress.findViewById(R.id.DP_buttonCANCEL)).setOnClickListener(v -> {
                        if(saver != null)
                            saver.Cancel();
                    });
                }

                Window window = dialogProgress.getWindow();
                if (window != null) {
                    window.setBackgroundDrawableResource(R.color.colorPanel);
                    window.getAttributes().windowAnimations = R.style.DialogAnimation;
                }
                dialogProgress.show();
            }
            // Views are updated only when the value changes.
            if(value != progressbar.getProgress()) {
                progress_text.setText(String.valueOf(value));
                progressbar.setProgress(value);
            }
        }
    }

    /**
     * Shows the outcome of the task's action. A restore with code 1 sets restoredBD and the
     * checkboxes reread the restored preferences; clear also cancels downloads and empties the
     * list.
     */
    @SuppressWarnings("ConstantConditions")
    public void doFinish(int code) {
        String header = getResources().getString(R.string.ASERVICE_dialogfinish_title_backup);
        String message = getResources().getString(R.string.ASERVICE_dialogfinish_message_backup);

        if(action_type == Saver.ACTION_RESTORE) {
            resetUnpackFilesResource();
            header = getResources().getString(R.string.ASERVICE_dialogfinish_title_restore);
            if(code == 1)
                restoredBD = true;
        }

        if(action_type == Saver.ACTION_BACKUP || action_type == Saver.ACTION_RESTORE) {
            // Code 0 shows the failure message and code 2 the cancel message; code 1 keeps the
            // default.
            if (code == 0) {
                message = getResources().getString(R.string.ASERVICE_dialogfinish_message_backup_off);
            }
            if(code == 2) {
                message = getResources().getString(R.string.ASERVICE_dialogfinish_message_backup_cancel);
            }
            if(dialogProgress != null) {
                dialogProgress.dismiss();
                dialogProgress = null;
            }
            if(action_type == Saver.ACTION_RESTORE) {
                checkbox_print.setChecked(Constants.getPreferences(context, "pref1", 1) != 0);
                checkbox_alarm.setChecked(Constants.getPreferences(context, "pref3", 0) != 0);
                checkbox_page.setChecked(Constants.getPreferences(context, "pref2", 0) != 0);
            }
        } else if(action_type == Saver.ACTION_OPTIMIZE || action_type == Saver.ACTION_CLEAR) {
            header = getResources().getString(R.string.ASERVICE_dialogfinish_title_optimize);
            if(action_type == Saver.ACTION_CLEAR) {
                header = getResources().getString(R.string.ASERVICE_dialogclear_titlefinish);
                DownloadAdapter adapter = getAdapter();
                if(adapter != null) {
                    CancelDownloadTasks();
                    adapter.ClearDataItems();
                    itemsDownloadSuccess = true;
                }
            }
            if(progressbar_service != null && progressbar_service.getVisibility() == View.VISIBLE)
                progressbar_service.setVisibility(View.GONE);
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(header)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.format_dialog_button_nodelete),
                        (dialog, id) -> dialog.cancel());

        Dialog alert = builder.create();
        Window window = alert.getWindow();
        window.setBackgroundDrawableResource(R.color.colorPanel);
        window.getAttributes().windowAnimations = R.style.DialogAnimation;
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // SERVICE_RESULT is "filename,value". For STATUS_PROGRESS the value is a percent; for
            // STATUS_SUCCESS a value containing "1" means unpacked.
            String strData = data.getStringExtra(SERVICE_RESULT);
            String[] array = strData.split(",");
            DownloadAdapter adapter = getAdapter();
            if(resultCode == STATUS_PROGRESS) {
                if(adapter != null)
                    adapter.setProgressUnpack(array[0], Integer.parseInt(array[1]));
            } else if(resultCode == STATUS_SUCCESS) {
                if(adapter != null) {
                    // E.g. "en_F_01012021.ffs,1" deletes other versions, sets changedFormat, and
                    // renames the file to "+en_F_01012021.ffs".
                    boolean unpack = array[1].contains("1");
                    adapter.setUnpack(array[0], unpack);
                    if(unpack) {
                        deleteExistResource(array[0]);
                        if(getExtResource(array[0]).equalsIgnoreCase(".ffs"))
                            changedFormat = true;
                        File newFile = new File(Constants.getDownloadDirectory() + array[0]);
                        File oldFile = new File(Constants.getDownloadDirectory() + "+" + array[0]);
                        if(newFile.exists())
                            newFile.renameTo(oldFile);
                    }
                }
            }
    }

    /**
     * After a restore, the adapter's unpack flags are reset when Constants.resetUnpackFiles
     * reports true.
     */
    public void resetUnpackFilesResource() {
        if(Constants.resetUnpackFiles()) {
            DownloadAdapter adapter = getAdapter();
            if (adapter != null)
                adapter.resetUnpack();
        }
    }
}
