/*
 * Opens the app's SQLite database under Constants.DB_NAME at schema version 75. When the framework
 * finds no database file, it creates three tables: format_bd for print formats, library, and
 * shots. Every statement uses IF NOT EXISTS, so onCreate can also run against a file that already
 * holds some of these tables without failing.
 */
package com.ixbevia.faceshot.DataBases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixbevia.faceshot.ModifyData.Constants;

/**
 * The app database Constants.DB_NAME. Version 75 is the one SplashActivity checks and the asset
 * carries; onCreate makes the same tables as the asset when it could not be copied.
 */
public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context) {
        // Passing 75 makes SQLiteOpenHelper call onCreate for a new file and onUpgrade for a file
        // stored with a lower version; the null factory selects the default cursors.
        super(context, Constants.DB_NAME, null, 75);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS format_bd (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                + "width INTEGER, height INTEGER, marking INTEGER, topfield INTEGER, bottomfield INTEGER, "
                + "face INTEGER, head INTEGER, corner INTEGER, sizecorner INTEGER, gray INTEGER DEFAULT 0, "
                + "hide INTEGER DEFAULT 0, paper INTEGER DEFAULT 0, count INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE IF NOT EXISTS library (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, "
                + "info TEXT, printed INTEGER DEFAULT 0, shots_count INTEGER DEFAULT 0, date_shot INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS shots (_id INTEGER PRIMARY KEY AUTOINCREMENT, parent INTEGER, "
                + "id_format INTEGER, name_format TEXT, date INTEGER, paper INTEGER DEFAULT 0, "
                + "count INTEGER DEFAULT 1, printed INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
