package com.ixbevia.faceshot.ModifyData;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes JPEG files and puts them into the device gallery.
 */
public class GallerySaver {

	/** A plain JPEG file at path; true on success. */
	public static boolean saveBitmapToJpg(Bitmap bitmap, String path, int quality) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A JPEG in the public gallery. path is ".../DCIM/<name>.jpeg"; from Android Q on, the file is
	 * written through MediaStore under DCIM with that name, replacing an older one of the same name.
	 */
	public static boolean saveBitmapToGalery(Context context, Bitmap bitmap, String path, int quality) {
		if (!Constants.AndroidQ())
			return saveBitmapToJpg(bitmap, path, quality);

		ContentResolver resolver = context.getContentResolver();
		Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String name = new File(path).getName();
		String folder = Environment.DIRECTORY_DCIM + "/";
		resolver.delete(collection, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
				+ MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{name, folder});

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		Uri uri = resolver.insert(collection, values);
		if (uri == null) return false;
		boolean saved;
		try (OutputStream out = resolver.openOutputStream(uri)) {
			saved = out != null && bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			saved = false;
		}
		if (!saved) {
			resolver.delete(uri, null, null);
			return false;
		}
		values.clear();
		values.put(MediaStore.MediaColumns.IS_PENDING, 0);
		resolver.update(uri, values, null, null);
		return true;
	}

	/** Media-scans path so that the gallery shows the file, or drops it when it is gone. */
	public static void Refresh(Context context, String path) {
		MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
	}
}
