/*
 * A launch screen that prepares the app's folders, makes sure the bundled database is present at
 * version 75, then runs the billing check before opening MainActivity. When the database is
 * missing, unreadable or at another version, it is copied from assets on a background AsyncTask.
 * When that copy completes, default format data is written and billing is checked. A
 * SharedViewModel keeps a running copy task across activity recreation: onPostCreate unlinks and
 * stores it, and the next onCreate links it again instead of starting another copy. A successful
 * billing check unlocks the app and a failed one locks it; either way MainActivity starts and the
 * splash screen finishes.
 */
package com.ixbevia.faceshot;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.ixbevia.faceshot.DataBases.DBFormat;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.billing.BillingV3;
import com.ixbevia.faceshot.fragments.SharedViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SplashActivity  extends androidx.appcompat.app.AppCompatActivity {

    DB_Application appDB;
    String DB_PATH;
    String CLOTHES_PATH;
    CopierAssetsFile copier;
    private SharedViewModel model;


    /**
     * The listener captures this activity instance, so a recreated activity must call this again
     * to receive the copy's completion.
     */
    private void SetInterfaceCopier() {

        copier.link(SplashActivity.this);

        copier.setOnCompleteListener(() -> {

                    DBFormat formatDB = new DBFormat(getBaseContext());
                    formatDB.open();
                    formatDB.setDefaultData();
                    formatDB.close();
                    checkBilling();

                }
        );

    }

    /**
     * The current lock state is loaded into Constants.APPPRO first; the billing result then
     * arrives through one of the two listeners.
     */
    private void checkBilling()
    {
            getStatusApp();
            BillingV3 billingV3 = new BillingV3(SplashActivity.this);
            billingV3.setOnPurchaseCompeteListener(()->startApp(true));
            billingV3.setOnPurchaseErrorListener(()->startApp(false));

    }

    private void startApp(Boolean unlock)
    {
        if (unlock) Constants.unlockApp(getBaseContext());
               else Constants.lockApp(getBaseContext());
        StartAppActivity();
    }


    /**
     * Used only to inspect the database file; its version is 75, and onCreate and onUpgrade do
     * nothing.
     */
    private static class DB_Application extends SQLiteOpenHelper {
        String DB_FILE;
        Context context;

        final int DB_ERROR = 0;
        final int DB_COMPLETE = 1;
        final int DB_UPGRADE = 3;
        int toDevice;


        public DB_Application(Context context, String DB_FILE) {
            super(context, Constants.DB_NAME, null, 75);
            this.context = context;
            this.DB_FILE = DB_FILE;
        }

        /**
         * Returns DB_COMPLETE when the file opens read-only at version 75, DB_UPGRADE for any
         * other version (74 gives 3), and DB_ERROR when it cannot be opened, in which case the
         * database is also deleted.
         */
        public int checkDB() {
            try {
                toDevice = DB_COMPLETE;
                SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_FILE, null, SQLiteDatabase.OPEN_READONLY);
                if (db.getVersion()!=75) {toDevice = DB_UPGRADE;}
                db.close();
                super.close();
            } catch (SQLiteException e) {
                context.deleteDatabase(Constants.DB_NAME);
                toDevice = DB_ERROR;
            }
            return toDevice;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            return;
        }
    }

    /**
     * The copier receives the clothes path, the databases folder and the asset name; only the last
     * two are used, and the listener is attached before execute.
     */
    public void CopyAssetsFile() {
        copier = new CopierAssetsFile();

        String filePath[] = new String[3];
        filePath[0] = CLOTHES_PATH;
        filePath[1] = DB_PATH;
        filePath[2] = Constants.DB_NAME;

        SetInterfaceCopier();

        copier.execute(filePath);
    }

    public void StartAppActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("parentsplash", true);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        // Finishing removes the splash screen, so Back does not return to it.
        finish();
    }

    public void getStatusApp()
    {
        Constants.APPPRO = Constants.lockedAppPref(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        model = new ViewModelProvider(this).get(SharedViewModel.class);

        Constants.CleanTempFiles(this);
        Constants.getDefaultFormat(this);

        // Only a copy that is still running is linked again; a finished one falls through and the
        // checks below run again.
        if(model.getTask()!=null)
        {
            copier  = (CopierAssetsFile) model.getTask();
            if (copier.getStatus() == AsyncTask.Status.RUNNING)
            {
                SetInterfaceCopier ();
                return;
            }
        }

        // Trailing slashes are needed because file names are appended to these paths directly.
        DB_PATH = this.getApplicationInfo().dataDir + "/databases/";
        CLOTHES_PATH = this.getApplicationInfo().dataDir + "/clothes/";

        String dirsList[] = new String[3];
        dirsList[0] = CLOTHES_PATH;
        dirsList[1] = CLOTHES_PATH + "favorites/";
        dirsList[2] = DB_PATH;

        File dirPath;

        for (String item : dirsList)
        {
            dirPath = new File(item);
            if (!dirPath.exists()) {
                dirPath.mkdirs();
            }
        }

        appDB = new DB_Application(this, DB_PATH + Constants.DB_NAME);

        // Both DB_UPGRADE and DB_ERROR lead to a fresh copy from assets.
        if (appDB.checkDB() == appDB.DB_COMPLETE) {
            checkBilling();
        } else {
            Constants.resetUnpackFiles();
            CopyAssetsFile();
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (copier!=null) //save task
        {
            if(copier.getStatus() == AsyncTask.Status.RUNNING) {
                // Unlinking first means the stored task no longer holds this activity once it is
                // destroyed.
                copier.unlink();
                model.setTask(copier);
            }
        }



    }

    /**
     * Static, so it holds no hidden reference to an activity; it uses the application context for
     * assets and deletion because that context outlives any activity.
     */
    private static class CopierAssetsFile extends AsyncTask<String, Void, Boolean> {
        OnCompleteListener mOnCompleteListener;
        SplashActivity parent;
        Context appContext;

        public interface OnCompleteListener {
            void Complete();
        }
        public void setOnCompleteListener(OnCompleteListener l) {
            mOnCompleteListener = l;
        }


        public void link(SplashActivity activity)
        {
            parent = activity;
            appContext = activity.getApplicationContext();
        }

        public void unlink()
        {
            parent = null;
        }


        /**
         * Any existing target is deleted, then the asset is streamed in 2048-byte chunks; any
         * exception returns false.
         */
        private boolean CopyAssetsFile(String fileName, String filePath) {
            OutputStream fileOut;
            InputStream fileInput;
            byte[] buffer;
            int size;

            try {
                buffer = new byte[2048];
                File fout = new File(filePath);
                if (fout.exists()) fout.delete();
                fileInput = appContext.getAssets().open(fileName);
                fileOut = new FileOutputStream(filePath);
                while ((size = fileInput.read(buffer)) > 0) {
                    fileOut.write(buffer, 0, size);
                }
                fileOut.flush();
                fileOut.close();
                fileInput.close();
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            String filePath = strings[1];

            try {
                File fmd = new File(filePath);
                if (!fmd.exists()) fmd.mkdirs();
                // The target is folder plus name, for example the databases path followed by
                // Constants.DB_NAME.
                if (!CopyAssetsFile(strings[2], strings[1] + strings[2])) return false;
                } catch (Exception e) {
                     return false;
                }

                return true;
            }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // A partial copy is removed, so that DBHelper makes the tables afresh.
            if (!aBoolean) appContext.deleteDatabase(Constants.DB_NAME);
            // Called on the main thread whether the copy succeeded or not, so after a failure
            // setup still goes on to default data and billing.
            if (mOnCompleteListener != null) mOnCompleteListener.Complete();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        }
}
