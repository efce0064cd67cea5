/*
 * A started service that unpacks downloaded files on a cached thread pool, one UnpackFileTask for
 * each start command. A name ending in ".dfs" is treated as a zip: its folders are first cleared
 * or moved aside, depending on the action, and then its files are extracted under the app data
 * directory. Any other file is read as comma-separated format records and inserted into the
 * "format_bd" table in one transaction. Each task reports progress with code 100 and a final
 * result with code 200 through the caller's PendingIntent, as "fileName,value". The service stops
 * itself once every task has stopped.
 */
package com.ixbevia.faceshot;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.ixbevia.faceshot.DataBases.DBHelper;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.FormatStructure;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ServiceUnpack extends Service {

    public ServiceUnpack() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients can only start the service.
        return null;
    }

    /**
     * onStartCommand adds to this list on the main thread while stop() scans it on worker threads,
     * so both lock the list; tasks are never removed, so stop() checks every task started during
     * this service's lifetime.
     */
    ArrayList<UnpackFileTask> tasks = new ArrayList<>();
    /**
     * A cached pool gives each start command its own thread when no idle thread is free, so
     * several files can unpack at the same time.
     */
    ExecutorService executorService = Executors.newCachedThreadPool();

    class UnpackFileTask implements Runnable
    {

        String resourceName;

        /**
         * Volatile because stop() may set it from another thread, such as onDestroy on the main
         * thread, while the unpack loop reads it on the worker thread.
         */
        public volatile boolean stopTask =  false;

        private SQLiteDatabase dataBase = null;
        private DBHelper helperDB;
        String fileName;
        Intent intent;
        PendingIntent pendingIntent;
        int startId;
        int action;
        Context context;
        int resourceType;

        /**
         * The file type comes only from the extension: "summer.dfs" gives resourceType 0 (zip),
         * and "formats.txt" gives 1 (format records).
         */
        public UnpackFileTask(String fileName, int action, int startId, PendingIntent pendingIntent) {

                this.fileName = fileName;
                this.intent = new Intent();
                this.pendingIntent = pendingIntent;
                this.startId = startId;
                this.action = action;
                this.context = ServiceUnpack.this;

                // fileName is appended with no separator added, so the download directory string
                // has to end with one.
                resourceName = Constants.getDownloadDirectory() + fileName;
                if (fileName.endsWith(".dfs"))
                {
                    resourceType = 0;
                }
                else
                {
                    resourceType = 1;
                }

        }

        /**
         * Succeeds only if a writable database is obtained; any error while opening is swallowed,
         * and the helper is closed and cleared so that the caller can simply give up.
         */
        private boolean openDB(){
            helperDB = new DBHelper(context);

            try {
                dataBase = helperDB.getWritableDatabase();
            } catch (Exception e) {
            }
            if (dataBase != null) {
                return true;
            }
            else {
                if (helperDB != null) {
                    helperDB.close();
                    helperDB = null;
                }
                return false;
            }
        }

        /**
         * Sends "fileName,prg" with result code 100, for example "summer.dfs,42", reusing the same
         * Intent and overwriting its extra each time; it returns false if sending throws, which
         * includes a null PendingIntent.
         */
        public boolean SetProgress(int prg)
        {
            try {
                String res = fileName+","+prg;
                intent.putExtra("SERVICE_RESULT", res);
                pendingIntent.send(ServiceUnpack.this, 100, intent);
            } catch (Exception e) {
            return false;
            }
            return true;
        }

        /**
         * Canonicalising resolves "..", so an entry such as "../x" under base "/data/app/"
         * resolves outside the base and throws; baseDir is concatenated directly, so it must end
         * with a separator.
         */
        private File resolveInside(String baseDir, String entryPath) throws IOException
        {
            File target = new File(baseDir + entryPath);
            String basePath = new File(baseDir).getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
                throw new IOException("Entry is outside of the target directory: " + entryPath);
            }
            return target;
        }

        private void closeQuietly(Closeable c)
        {
            if (c == null) return;
            try {
                c.close();
            } catch (IOException e) {
            }
        }

        /**
         * Final report with result code 200: "fileName,1" on success and "fileName,0" on failure;
         * a failed send is ignored.
         */
        public void SetSuccess(boolean param)
        {
            try {
                String res = fileName+","+((param)?"1":"0");
                intent.putExtra("SERVICE_RESULT", res);
                pendingIntent.send(ServiceUnpack.this, 200, intent);
            } catch (Exception e) {
            }
        }


        /**
         * Works in two passes. First, ZipFile reads the entry list to check every path, collect
         * the target folders and total the uncompressed size. Second, a ZipInputStream extracts
         * the file contents. It returns false on any error or when the task is stopped.
         */
        protected Boolean UnpackClothesResource() {
            String unpackPath = Constants.getDirectoryClothes(context);
            String dirData = Constants.getDirectoryAppData(context);

            ZipFile zipFile = null;

            long uncompressedSize = 0;
            File dirPath = new File(unpackPath);

            // The favorites folder is created only when the clothes folder itself was missing.
            if (!dirPath.exists()) {
                dirPath.mkdirs();
                dirPath = new File(unpackPath + "favorites");
                dirPath.mkdirs();
            }


            try {
                zipFile = new ZipFile(resourceName);

                Enumeration<? extends ZipEntry> entries = zipFile.entries();

                // directory of the previous entry, so each directory is listed once per run
                String filePath = "";
                String tempString;

                ArrayList<String> dirsList = new ArrayList<>();
                while (entries.hasMoreElements()) {
                    ZipEntry zEntry = entries.nextElement();
                    // Backslash separators are turned into the platform separator before the name
                    // is used as a path.
                    String entryName = zEntry.getName().replaceAll("\\\\", File.separator);

                    // For "clothes/hats/a.png" this gives "clothes/hats"; a name with no separator
                    // gives lastIndexOf -1, substring throws, and the catch below makes the whole
                    // unpack fail.
                    tempString = entryName.substring(0, entryName.lastIndexOf(File.separator));
                    // Every entry is checked before anything is written, so one escaping path
                    // stops the unpack with nothing extracted.
                    resolveInside(dirData, entryName);
                    // Folders come from the files' paths; a directory entry such as "clothes/"
                    // would list the folder itself.
                    if (zEntry.isDirectory()) continue;
                    // Only consecutive repeats are dropped, compared case-insensitively: "a/x.png"
                    // and then "a/y.png" add "a" once.
                    if (filePath.compareToIgnoreCase(tempString) != 0)
                    {
                        dirsList.add(dirData + tempString );
                        filePath  = tempString;
                    }
                    uncompressedSize += zEntry.getSize();
                }
                zipFile.close();

                // Parents sort before their subdirectories, so a parent is handled first.
                Collections.sort(dirsList);

                for (String itemDir : dirsList)
                {
                    dirPath = new File(itemDir);
                    // Action 0: when Constants.ClearDirectory returns true the folder is left as
                    // it is; otherwise it falls through and is created.
                    if (action==0)
                    {
                        if (Constants.ClearDirectory(itemDir)) continue;
                    }
                    else
                    {   if (action==1) {

                        // Action 1 looks for a free name by adding underscores: if "hats" and
                        // "hats_" both exist, the old folder is renamed to "hats__", which frees
                        // the original path for a new folder.
                        String tmp;
                        File chkFile = new File(itemDir);
                        tmp = itemDir;
                        boolean flag_renamed = false;
                        while (chkFile.exists()) {
                            tmp += "_";
                            chkFile = new File(tmp);
                            flag_renamed = true;
                        };

                        if (flag_renamed) {
                            dirPath.renameTo(chkFile);
                            dirPath = new File(itemDir);
                        }

                        // A subfolder whose parent was already moved aside no longer exists, so it
                        // reaches mkdirs and is recreated.
                        if (dirPath.exists()) continue;
                    }
                    else continue;
                    }
                    dirPath.mkdirs();
                }

            } catch (Exception e) {
                closeQuietly(zipFile);
                return false;
            }


            ZipInputStream is = null;
            FileOutputStream fout = null;
            try {

                is = new ZipInputStream(new BufferedInputStream(new FileInputStream(resourceName)));
                ZipEntry ze;
                int count;
                byte[] buffer = new byte[2048];
                // Bytes per percent: with 500000 bytes in total this is 5000, so after 125000
                // bytes written the progress is 25.
                final float indicatorGLevel = uncompressedSize / 100.0f;
                float indicatorLevel = 0.0f;

                // percent_finish starts at 0, so 0 is never sent from here and each later
                // percentage is sent only once, when it changes.
                int percent, percent_finish = 0;

                while ((ze = is.getNextEntry()) != null) {

                    String file = ze.getName().replaceAll("\\\\", File.separator);
                    File fmd;
                    try {
                        // The stream reads the local entry headers separately from the central
                        // directory checked above, so each name is checked again before it is
                        // used.
                        fmd = resolveInside(dirData, file);
                    } catch (IOException e) {
                        is.close();
                        return false;
                    }

                    // Folders are prepared in the first pass, so directory entries need no
                    // writing.
                    if (ze.isDirectory()) continue;

                    fout = new FileOutputStream(fmd);
                    while ((count = is.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                        indicatorLevel += count;
                        percent = Math.round(indicatorLevel / indicatorGLevel);
                        if (percent != percent_finish)
                        {
                            SetProgress(percent);
                            percent_finish = percent;
                        }
                    }
                    fout.flush();
                    fout.close();

                    // The stop flag is checked only between entries, so a stop takes effect after
                    // the current file is complete; stop() has already reported the result, so
                    // run's later stop(false) does nothing.
                    if (stopTask)
                    {
                        is.close();
                        return false;
                    }
                }

                is.close();
            } catch (Exception e) {
                closeQuietly(fout);
                closeQuietly(is);
                return false;
            }
            return true;
        }

        @Override
        public void run() {

            if (resourceType == 0)
            {
                if (!UnpackClothesResource())
                {
                    stop(false);
                }
                else
                {
                    // 100 is sent explicitly because rounding or skipped directory entries may
                    // leave the last reported percentage below it.
                    SetProgress(100);
                    stop(true);
                }
                return;
            }

            if (!openDB())
            {
                this.stop(false);
                return;
            }

            ArrayList<FormatStructure> formatItems = new ArrayList<>();

            // Sending 0 also checks that the PendingIntent works; if it fails, the task ends as
            // failed without reading the file.
            if (!SetProgress(0)) {
                helperDB.close();
                this.stop(false);
                return;
            }

            // progress covers two passes: reading the lines, then writing the records
            float counter = 0;

            // Starting at -1 makes the first computed percentage, even 0, get sent.
            int percent, percent_finish = -1;
            float indicatorGLevel = 0;

            BufferedReader bufferedReader = null;
            try {
                FileInputStream fileInputStream = new FileInputStream(resourceName);
                bufferedReader =
                        new BufferedReader(new InputStreamReader(fileInputStream));
                ArrayList<String> itemString = new ArrayList<>();
                FormatStructure itemFS;
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                        itemString.add(line);
                }

                // Each line counts once when parsed and each record once when inserted: 50 lines
                // give 100 steps, but if 10 lines are skipped the count ends at 90 and only the
                // final SetProgress(100) reaches 100.
                indicatorGLevel = 2 * itemString.size();


                for (String recordItem : itemString) {

                        // The counter advances before the length check, so skipped lines still
                        // count toward the progress.
                        percent = Math.round(100*(++counter) / indicatorGLevel);
                        String[] item = recordItem.split(",");
                        // A record needs twelve numeric fields and then a name, and the name may
                        // contain commas: "35,45,0,2,3,30,34,0,0,0,1,4,Visa, type A" gives the
                        // name "Visa, type A".
                        if (item==null || item.length< 13) continue;
                        StringBuilder str = new StringBuilder(item[12]);
                        for (int i=13;i<item.length;i++)
                        {
                            str.append(",").append(item[i]);
                        }

                    itemFS = new FormatStructure();
                    itemFS.setDefaultValue();
                    // A NumberFormatException from any field fails the whole import before the
                    // database is touched, so no partial list is written.
                    itemFS.width = Integer.parseInt(item[0]);
                    itemFS.height = Integer.parseInt(item[1]);
                    itemFS.type_marking = Integer.parseInt(item[2]);
                    itemFS.top_margin = Integer.parseInt(item[3]);
                    itemFS.bottom_margin = Integer.parseInt(item[4]);
                    itemFS.height_face = Integer.parseInt(item[5]);
                    itemFS.height_head = Integer.parseInt(item[6]);
                    itemFS.type_corner = Integer.parseInt(item[7]);
                    itemFS.size_corner = Integer.parseInt(item[8]);
                    // Any value other than exactly "0" counts as grayscale.
                    itemFS.gray = !item[9].equals("0");
                    itemFS.paper = Integer.parseInt(item[10]);
                    itemFS.count = Integer.parseInt(item[11]);
                    itemFS.name = str.toString();

                    formatItems.add(itemFS);

                        if (percent!=percent_finish)
                        {
                            SetProgress(percent);
                            percent_finish = percent;
                        }
                 }

                fileInputStream.close();
                bufferedReader.close();

                } catch (IOException | NumberFormatException e) {
                    closeQuietly(bufferedReader);
                    helperDB.close();
                    stop(false);
                    return;
                }


            try {

                // The delete for action 1 and all the inserts are committed together; if an
                // exception occurs before setTransactionSuccessful, endTransaction rolls
                // everything back and the old rows remain.
                dataBase.beginTransaction();

                if (action == 1) dataBase.delete("format_bd", null, null);

                ContentValues values;

                for (FormatStructure itemFs : formatItems) {
                    percent = Math.round(100 * (++counter) / indicatorGLevel);
                    values = new ContentValues();
                    values.put("name", itemFs.name);
                    values.put("bottomfield", itemFs.bottom_margin);
                    values.put("topfield", itemFs.top_margin);
                    values.put("face", itemFs.height_face);
                    values.put("head", itemFs.height_head);
                    values.put("width", itemFs.width);
                    values.put("height", itemFs.height);
                    values.put("corner", itemFs.type_corner);
                    values.put("sizecorner", itemFs.size_corner);
                    values.put("marking", itemFs.type_marking);
                    values.put("paper", itemFs.paper);
                    values.put("count", itemFs.count);
                    if (itemFs.gray) {
                        values.put("gray", 1);
                    } else {
                        values.put("gray", 0);
                    }
                    values.put("hide", 0);
                    dataBase.insert("format_bd", null, values);

                    if (percent != percent_finish) {
                        SetProgress(percent);
                        percent_finish = percent;
                    }
                }
                dataBase.setTransactionSuccessful();

                } finally {
                    dataBase.endTransaction();
                    helperDB.close();
                    SetProgress(100);
                }

            stop(true);

        }

        /**
         * Only the first call reports a result; the service is stopped once no task is still
         * running. Later calls are ignored. Setting stopTask also makes a running unpack stop
         * after its current entry.
         */
        public synchronized void stop(boolean res)
        {
            if (!stopTask) {
                stopTask = true;
                SetSuccess(res);
                // stopSelf(id) stops the service only when id is the latest start id, so the
                // largest startId among the tasks is used: with tasks 1 and 2, whichever finishes
                // last calls stopSelf(2).
                int lastId = startId;
                synchronized (tasks) {
                    for (UnpackFileTask item : tasks) {
                        if (!item.stopTask) return;
                        lastId = Math.max(lastId, item.startId);
                    }
                }
                ServiceUnpack.this.stopSelf(lastId);
            }
        }


    }






    /**
     * Tasks that have not finished yet are reported as failed here.
     */
    @Override
    public void onDestroy() {
        if (tasks!=null) {
            for (UnpackFileTask item : tasks) {
                item.stop(false);
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent carries nothing to unpack, so the start id is released at once.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The extra must look like "fileName,action", for example "summer.dfs,1"; a missing extra
        // or a non-numeric action throws here.
        String tmp = intent.getStringExtra("param");

        String params[] = tmp.split(",");

        PendingIntent pendingIntent = intent.getParcelableExtra("SERVICE_PENDINGINTENT");

        UnpackFileTask unpackTask = new UnpackFileTask(params[0], Integer.parseInt(params[1]), startId, pendingIntent);
        // The task is listed before it runs, so its own stop() sees itself in the list.
        synchronized (tasks) {
            tasks.add(unpackTask);
        }

        executorService.execute(unpackTask);

        // The default return lets the system restart the service with a null intent, which the
        // check above handles.
        return super.onStartCommand(intent, flags, startId);
    }

}
