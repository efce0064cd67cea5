/*
 * Stands in for the MediaStore provider in tests by registering under its authority through
 * Robolectric. An insert keeps a copy of the values as a row, adds a file path and a modification
 * time, and registers an output stream for the returned item URI, so the app's writes to that URI
 * land in a file under the cache folder. Queries filter those rows by relative path and by display
 * name, matching exactly or by suffix. Updates merge new values into the row that the URI's id
 * selects, and deletes change nothing.
 */
package com.ixbevia.faceshot;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's MediaStore (authority "media") in tests: rows in memory, files in a folder under
 * the app's cache dir, written through the resolver's output streams. Answers the
 * "relative_path=? AND _display_name LIKE|= ?" queries the app makes.
 */
public class MediaStoreHost extends ContentProvider {

    /**
     * Row i holds item id i + 1, because ids come from the list size and no row is ever removed.
     */
    final List<ContentValues> rows = new ArrayList<>();
    /** Runs after each insert, while the app is still writing the new file. */
    Runnable afterInsert = () -> { };
    private File dir;

    /**
     * Creates the provider and binds it to the media authority, so resolver calls made in the test
     * reach it.
     */
    public static MediaStoreHost install() {
        return Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mediastore");
        // Succeeds whether the folder was just made or already existed.
        return dir.mkdirs() || dir.isDirectory();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Ids start at 1: the third insert gets id 3, and update subtracts 1 to find index 2.
        long id = rows.size() + 1;
        // Files are named only by display name, so inserts with the same name share one file.
        File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // Adding the id keeps later inserts newer within the same second: at 1000 s, ids 1 and 2
        // give 1001 and 1002.
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000 + id);
        rows.add(row);
        Uri item = ContentUris.withAppendedId(uri, id);
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // Runs before the item URI is returned.
        afterInsert.run();
        return item;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            // Only the presence of LIKE is read from the selection; args[0] is the relative path
            // and args[1] the name pattern.
            boolean like = selection.contains("LIKE");
            if (!args[0].equals(row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))) continue;
            // For LIKE the pattern's first character is dropped and the rest must end the name, so
            // "%_1000.jpeg" matches "3_1000.jpeg".
            if (like ? !name.endsWith(args[1].substring(1)) : !name.equals(args[1])) continue;
            Object[] values = new Object[projection.length];
            // Columns that a row lacks come back as null.
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Reports one changed row without checking the id or the selection.
        rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
