/*
 * Collects the app's static helpers and process-wide fields. The lock state lives in the settings
 * preferences and is mirrored in APPPRO; lockApp and unlockApp update both, while lockedAppPref
 * only reads the stored value. Paths are built from app data, the external storage root and the
 * app's external Pictures folder, and backups are listed either from the Backup folder or, through
 * MediaStore, from Documents/FaceShot/. LOCALE_RU, FACESHOT_JPEG and TARGET_SIZE keep their
 * initial values until GetLocale, GetSavedNameImageFace and GetTargetSize run, so those calls must
 * come before the fields are read.
 */
package com.ixbevia.faceshot.ModifyData;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.ixbevia.faceshot.PrintPageData.ShotPrint;
import com.ixbevia.faceshot.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers and shared state of the app. All members are static.
 */
public final class Constants {

	private Constants() {
	}

	/* ---------- lock / purchase state ---------- */

	private static final String SETTINGS = "settings";
	/**
	 * Key of the lock state inside the settings file, the same file that getPreferences and
	 * savePreferences use.
	 */
	private static final String KEY_APP_STATE = "app_state";
	private static final int APP_LOCKED = 0;
	private static final int APP_PRO = 1;

	/** Cached lock state: APP_PRO (1) when bought, APP_LOCKED (0) otherwise. */
	public static int APPPRO = APP_LOCKED;

	/** The stored lock state; a fresh install is locked. */
	public static int lockedAppPref(Context context) {
		// Reads the stored state only; APPPRO keeps its value until lockApp or unlockApp runs.
		return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getInt(KEY_APP_STATE, APP_LOCKED);
	}

	public static void lockApp(Context context) {
		// commit writes synchronously, so the state is on disk before APPPRO changes and before
		// the method returns.
		context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit().putInt(KEY_APP_STATE, APP_LOCKED).commit();
		APPPRO = APP_LOCKED;
	}

	/** Called only after a completed purchase. */
	public static void unlockApp(Context context) {
		context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit().putInt(KEY_APP_STATE, APP_PRO).commit();
		APPPRO = APP_PRO;
	}

	public static boolean isBlocked() {
		// Anything but APP_PRO counts as blocked, so the app stays locked until APPPRO is set to
		// 1, which unlockApp does.
		return APPPRO != APP_PRO;
	}

	/* ---------- connectivity, platform, locale ---------- */

	public static boolean LOCALE_RU = false;

	public static boolean isOnline(Context context, boolean showMessage) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getSystemService may give null, and getActiveNetworkInfo gives null when no network is
		// active; both cases count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		boolean online = info != null && info.isConnected();
		if (!online && showMessage)
			Toast.makeText(context, R.string.constants_offline, Toast.LENGTH_SHORT).show();
		return online;
	}

	public static boolean AndroidQ() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	public static boolean portraitOrientation(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public static void GetLocale(Context context) {
		// Only the language code is compared, so every Russian locale, whatever its country, sets
		// the flag.
		LOCALE_RU = "ru".equals(Locale.getDefault().getLanguage());
	}

	public static void Vibrate(Context context) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Devices without a vibrator are skipped; the pulse lasts 40 ms.
		if (v != null && v.hasVibrator()) v.vibrate(40);
	}

	/* ---------- paths ---------- */

	private static String externalDirectory;
	public static String FACESHOT_JPEG;

	public static String GetExternalSDirectory() {
		// The storage root is cached on first use; later calls return the cached path until
		// SetExternalSDirectory replaces it.
		if (externalDirectory == null)
			externalDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
		return externalDirectory;
	}

	public static void SetExternalSDirectory(Context context) {
		externalDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static String getDirectoryAppData(Context context) {
		// App-data paths end with a slash, so callers can append file names directly.
		return context.getApplicationInfo().dataDir + "/";
	}

	public static String getDirectoryClothes(Context context) {
		return context.getApplicationInfo().dataDir + "/clothes/";
	}

	private static String picturesDir(Context context) {
		// Shots, Temp, the print page and FACESHOT_JPEG all live under the app's own external
		// Pictures folder.
		return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
	}

	public static String getDirectoryShots(Context context) {
		return picturesDir(context) + "/Shots/";
	}

	public static String getDirectoryTemp(Context context) {
		return picturesDir(context) + "/Temp/";
	}

	public static String getDirectoryBackup() {
		// Backup and Download sit under FaceShot/ at the storage root, outside the app's own
		// folders.
		return GetExternalSDirectory() + "/FaceShot/Backup/";
	}

	public static String getDownloadDirectory() {
		return GetExternalSDirectory() + "/FaceShot/Download/";
	}

	public static String GetFilenamePrintPage(Context context) {
		return picturesDir(context) + "/print_page.jpeg";
	}

	public static void GetSavedNameImageFace(Context context) {
		FACESHOT_JPEG = picturesDir(context) + "/faceshot.jpeg";
	}

	/* ---------- files ---------- */

	public static void CreateDirectory(String path) {
		File dir = new File(path);
		if (!dir.exists()) dir.mkdirs();
	}

	private static void deleteTree(File f) {
		// listFiles gives null for a plain file or an unreadable folder, which ends the recursion
		// there. Children are deleted first because File.delete fails on a non-empty folder.
		File[] list = f.listFiles();
		if (list != null)
			for (File c : list) deleteTree(c);
		f.delete();
	}

	public static void DeleteDirectory(String path) {
		deleteTree(new File(path));
	}

	public static void DeleteFile(String path) {
		if (path == null) return;
		File f = new File(path);
		if (f.exists()) f.delete();
	}

	public static void DeleteFilesDirectory(String dir) {
		// Only plain files at the top level are removed; subfolders and their contents stay.
		File[] list = new File(dir).listFiles();
		if (list == null) return;
		for (File f : list)
			if (f.isFile()) f.delete();
	}

	/** Empties dir with its subfolders, keeping dir; false when dir is not a folder. */
	public static boolean ClearDirectory(String dir) {
		File[] list = new File(dir).listFiles();
		if (list == null) return false;
		// The result only tells whether dir could be listed; a delete that fails inside deleteTree
		// still leaves the result true.
		for (File f : list) deleteTree(f);
		return true;
	}

	public static boolean DirectoryEmpty(File dir) {
		String[] list = dir.list();
		// A path that is not a folder, or cannot be read, counts as empty.
		return list == null || list.length == 0;
	}

	public static boolean ExistsFile(String path) {
		return new File(path).exists();
	}

	public static long GetFileSize(String path) {
		return new File(path).length();
	}

	public static String GetFileName(String path) {
		if (path.startsWith("content:")) path = Uri.decode(path);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** Extension in lower case without the dot ("png"). */
	public static String GetFileExt(File file) {
		String ext = getFileExt(file.getName());
		// Strips the leading dot that getFileExt returns; an empty result stays empty.
		return ext.isEmpty() ? ext : ext.substring(1);
	}

	/** Extension in lower case with the dot (".dfs"). */
	public static String getFileExt(String name) {
		int slash = name.lastIndexOf('/');
		int dot = name.lastIndexOf('.');
		// Comparing with the last slash ignores dots in folder names. For dir.v2/file the dot at 3
		// lies before the slash at 6, so there is no extension. A name with no dot and no slash
		// gives -1 <= -1 and also returns empty.
		if (dot <= slash) return "";
		// Locale.ROOT keeps the lower-casing independent of the device language.
		return name.substring(dot).toLowerCase(Locale.ROOT);
	}

	public static File getRenameFile(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// With dot > 0, a name that starts with a dot, such as .nomedia, has no extension, so it
		// becomes .nomedia_1.
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		File renamed;
		int i = 1;
		// Tries base_1, base_2 and so on until a name is free; for example, photo.jpg with
		// photo_1.jpg taken yields photo_2.jpg. The file is only named here, not created.
		do {
			renamed = new File(file.getParentFile(), base + "_" + i + ext);
			i++;
		} while (renamed.exists());
		return renamed;
	}

	public static boolean ValidFilename(String name) {
		if (isEmpty(name)) return false;
		for (char c : name.toCharArray())
			if ("/\\:*?\"<>|".indexOf(c) >= 0 || c < 32) return false;
		return true;
	}

	public static void CleanTempFiles(Context context) {
		ClearDirectory(getDirectoryTemp(context));
	}

	/** Renames every "+name" (unpacked) download back to "name"; true when any was renamed. */
	public static boolean resetUnpackFiles() {
		File[] list = new File(getDownloadDirectory()).listFiles();
		boolean changed = false;
		if (list == null) return false;
		// A failed renameTo leaves that entry as it is and does not set changed.
		for (File f : list)
			if (f.getName().startsWith("+")
					&& f.renameTo(new File(f.getParentFile(), f.getName().substring(1))))
				changed = true;
		return changed;
	}

	private static final int CRYPT_LENGTH = 1024;

	/** XOR of the file's first CRYPT_LENGTH bytes with a fixed key: applying it twice restores the file. */
	public static void encryptFile(String path) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(path, "rw")) {
			// Only the head of the file is read and rewritten in place; a file shorter than
			// CRYPT_LENGTH is transformed whole, and everything past the head is left untouched.
			int len = (int) Math.min(raf.length(), CRYPT_LENGTH);
			byte[] head = new byte[len];
			raf.readFully(head);
			cryptBytes(head, len);
			// Seeking back to 0 makes the transformed bytes replace the ones just read, rather
			// than the bytes that follow them.
			raf.seek(0);
			raf.write(head);
		}
	}

	/** The transform of encryptFile applied in memory to the first bytes of data. */
	static void cryptBytes(byte[] data, int length) {
		// The length is clamped to the array, the requested length and CRYPT_LENGTH, so the result
		// matches encryptFile only when data starts at the file's first byte.
		int len = Math.min(Math.min(length, data.length), CRYPT_LENGTH);
		for (int i = 0; i < len; i++)
			data[i] ^= (byte) (0x5A + i * 31);
	}

	public static String getFileNameFromUri(Uri uri, Context context) {
		// file: URIs carry the name in their path; all other URIs ask the content resolver for
		// DISPLAY_NAME.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getLastPathSegment();
		try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (c != null && c.moveToFirst()) return c.getString(0);
		} catch (Exception ignored) {
		}
		// Reached when the query fails, finds no row or throws, so the caller gets null.
		return null;
	}

	public static Uri GetUriFile(Context context, String path) {
		// The authority must equal the one declared for the app's FileProvider, and the file must
		// lie in a path that provider exposes; otherwise getUriForFile throws
		// IllegalArgumentException.
		return FileProvider.getUriForFile(context, "com.ixbevia.faceshot.provider", new File(path));
	}

	/* ---------- MediaStore (Android Q and later) ---------- */

	private static final String MEDIA_FOLDER = Environment.DIRECTORY_DOCUMENTS + "/FaceShot/";

	private static Uri mediaFiles() {
		// The Files collection of the external volume also covers non-media files such as backups.
		return MediaStore.Files.getContentUri("external");
	}

	public static String[] GetFilesMediaStore(Context context, String ext) {
		ArrayList<String> names = new ArrayList<>();
		// The leading wildcard in LIKE selects names that end in ext, searched only within
		// Documents/FaceShot/.
		try (Cursor c = context.getContentResolver().query(mediaFiles(),
				new String[]{MediaStore.MediaColumns.DISPLAY_NAME},
				MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?",
				new String[]{MEDIA_FOLDER, "%" + ext}, null)) {
			while (c != null && c.moveToNext()) names.add(c.getString(0));
		}
		// Gives null, not an empty array, when nothing matches, the same convention GetSortFileDir
		// follows.
		return names.isEmpty() ? null : names.toArray(new String[0]);
	}

	public static SortFile[] GetSortFileMediaStore(Context context, String[] files) {
		SortFile[] result = new SortFile[files.length];
		for (int i = 0; i < files.length; i++) {
			SortFile sf = new SortFile();
			sf.file_name = files[i];
			try (Cursor c = context.getContentResolver().query(mediaFiles(),
					new String[]{MediaStore.MediaColumns.DATE_MODIFIED},
					MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
					new String[]{MEDIA_FOLDER, files[i]}, null)) {
				// DATE_MODIFIED is in seconds, so it is multiplied to milliseconds to match
				// File.lastModified in GetSortFileDir.
				if (c != null && c.moveToFirst()) sf.date = c.getLong(0) * 1000L;
			}
			sf.item_name = getLocaleDateFromLong(context, sf.date, true);
			result[i] = sf;
		}
		sortOldestFirst(result);
		return result;
	}

	public static SortFile[] GetSortFileDir(Context context, String ext) {
		File[] list = new File(getDirectoryBackup()).listFiles();
		// Gives null when the Backup folder is missing or unreadable, and also when it holds no
		// file ending in ext.
		if (list == null) return null;
		ArrayList<SortFile> found = new ArrayList<>();
		for (File f : list) {
			// endsWith is case-sensitive, so ext must match the stored case; subfolders are
			// skipped.
			if (!f.isFile() || !f.getName().endsWith(ext)) continue;
			SortFile sf = new SortFile();
			sf.file_name = f.getAbsolutePath();
			sf.date = f.lastModified();
			sf.item_name = getLocaleDateFromLong(context, sf.date, true);
			found.add(sf);
		}
		if (found.isEmpty()) return null;
		SortFile[] result = found.toArray(new SortFile[0]);
		sortOldestFirst(result);
		return result;
	}

	// The restore dialogs preselect the last entry, so the newest backup comes last.
	private static void sortOldestFirst(SortFile[] files) {
		// Long.compare avoids the overflow that subtracting dates could cause, and Arrays.sort on
		// objects is stable, so equal dates keep their listing order.
		Arrays.sort(files, (a, b) -> Long.compare(a.date, b.date));
	}

	public static String GetDataFileMediaStore(Context context, String displayName) {
		try (Cursor c = context.getContentResolver().query(mediaFiles(),
				new String[]{MediaStore.MediaColumns.DATA},
				MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
				new String[]{MEDIA_FOLDER, displayName}, null)) {
			// DATA holds a file system path; the result is null when the name is not found.
			if (c != null && c.moveToFirst()) return c.getString(0);
		}
		return null;
	}

	/** A new pending file in Documents/FaceShot/; publish it with UpdateFileMediaStore. */
	public static Uri GetUriFileMediaStore(Context context, String displayName, String ext) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, MEDIA_FOLDER);
		// IS_PENDING 1 keeps the entry invisible to other apps until the flag is cleared.
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		// insert gives null when the provider cannot create the row.
		return context.getContentResolver().insert(mediaFiles(), values);
	}

	public static void UpdateFileMediaStore(Context context, Uri uri) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.IS_PENDING, 0);
		context.getContentResolver().update(uri, values, null, null);
	}

	/* ---------- preferences ---------- */

	public static int getPreferences(Context context, String key, int def) {
		// The settings file also holds the lock state, so the key app_state would read or
		// overwrite that state.
		return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getInt(key, def);
	}

	public static void savePreferences(Context context, String key, int value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		// commit blocks until the value is written.
		editor.commit();
	}

	/* ---------- database and format data ---------- */

	/** File name of the database and of the asset copied on first start; version 75. */
	public static final String DB_NAME = "faceshot.db";

	public static FormatStructure defaultFormat;

	static {
		defaultFormat = new FormatStructure();
		// Filled when the class loads, so defaultFormat holds defaults even before
		// getDefaultFormat runs.
		defaultFormat.setDefaultValue();
	}

	/** Resets defaultFormat without opening the database (called before the database is checked). */
	public static void getDefaultFormat(Context context) {
		// The replacement is filled completely before it is assigned, so readers never see a
		// format whose defaults are still being set.
		FormatStructure format = new FormatStructure();
		format.setDefaultValue();
		defaultFormat = format;
	}

	public static int getIntegerColumn(String value) {
		// Null, blank or non-numeric text gives 0; for example, " 42 " gives 42 and "4.2" gives 0.
		if (value == null) return 0;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean Boolean_ValueOf(String value) {
		// Accepts "1" or "true" in any case, ignoring surrounding spaces; everything else, null
		// included, is false.
		return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
	}

	public static String BooleanToString(boolean value) {
		return value ? "1" : "0";
	}

	/** Fields of a dump line, trailing empty ones kept; null for an empty line. */
	public static String[] getSplit(String line, String sep) {
		if (line == null || line.trim().isEmpty()) return null;
		// Pattern.quote makes sep literal, so "|" splits on that character instead of acting as a
		// regex. With limit -1, "a|b||" gives four fields.
		return line.split(java.util.regex.Pattern.quote(sep), -1);
	}

	public static String GetUID(ShotPrint shot) {
		// Joins parent, id_format and date with underscores; for example, 3, 7 and a date of 1000
		// give 3_7_1000.
		return shot.parent + "_" + shot.id_format + "_" + shot.date;
	}

	/* ---------- text, dates, simple UI ---------- */

	public static String getLocaleDateFromLong(Context context, long millis, boolean withTime) {
		Date date = new Date(millis);
		// Both formats follow the device locale, and the time part follows its 12- or 24-hour
		// setting.
		String text = android.text.format.DateFormat.getDateFormat(context).format(date);
		if (withTime) text += " " + android.text.format.DateFormat.getTimeFormat(context).format(date);
		return text;
	}

	public static String getCurrentDateTime() {
		return java.text.DateFormat.getDateTimeInstance().format(new Date());
	}

	public static String getDateForFileName() {
		// Fields have no zero padding, Locale.US keeps ASCII digits, and underscores keep the
		// result usable as a file name.
		return new SimpleDateFormat("d_M_yyyy_H_m_s", Locale.US).format(new Date());
	}

	public static boolean isEmpty(String text) {
		return text == null || text.trim().isEmpty();
	}

	public static String getStringEditView(View view) {
		return ((EditText) view).getText().toString();
	}

	/** 0 for empty or unparsable text. */
	public static int getIntegerEditView(View view) {
		return getIntegerColumn(getStringEditView(view));
	}

	public static void showSnackError(Activity activity, String message) {
		Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
		snackbar.setTextColor(Color.rgb(255, 138, 128));
		snackbar.show();
	}

	/* ---------- screen metrics, drawing, print geometry ---------- */

	public static int TARGET_SIZE = 200;
	public static int TARGET_RADIUS = 100;

	public static int GetPixelsDP(Context context, int dp) {
		// Multiplies dp by the display density and rounds; for example, 56 dp at density 2.75
		// gives 154 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int ConvertDPtoPX(Context context, int dp) {
		return GetPixelsDP(context, dp);
	}

	public static int GetToolbarHeight(Context context) {
		TypedValue tv = new TypedValue();
		// Uses the theme's action bar size when it is defined, otherwise 56 dp.
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
		return GetPixelsDP(context, 56);
	}

	public static int GetStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// Looks up the framework dimen by name; when it is missing (id 0), the height falls back
		// to 24 dp.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : GetPixelsDP(context, 24);
	}

	public static int GetScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int GetScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** Sizes the magnifier from the density; the radius stays above the 60 px circle drawn in it. */
	public static void GetTargetSize(Context context) {
		// At density 1, 60 dp gives 60 px, raised to 64, so TARGET_SIZE is 128; at density 3 the
		// radius is 180 and the size 360.
		TARGET_RADIUS = Math.max(GetPixelsDP(context, 60), 64);
		TARGET_SIZE = TARGET_RADIUS * 2;
	}

	/** A new lens overlay bitmap (ring and cross hair) of TARGET_SIZE per call. */
	public static Bitmap GetImageLinza(Context context) {
		Bitmap bitmap = Bitmap.createBitmap(TARGET_SIZE, TARGET_SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = GetPaint();
		paint.setStyle(Paint.Style.STROKE);
		// The stroke is at least 2 px, and the circle radius is reduced by the stroke, so the ring
		// stays inside the bitmap.
		float stroke = Math.max(2, GetPixelsDP(context, 2));
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.WHITE);
		float r = TARGET_RADIUS;
		canvas.drawCircle(r, r, r - stroke, paint);
		paint.setColor(Color.DKGRAY);
		paint.setStrokeWidth(1);
		// Each arm of the cross reaches a sixth of the radius from the centre; for example, radius
		// 100 draws lines from 83.3 to 116.7.
		float cross = r / 6;
		canvas.drawLine(r - cross, r, r + cross, r, paint);
		canvas.drawLine(r, r - cross, r, r + cross, paint);
		return bitmap;
	}

	/** A new Paint per call. */
	public static Paint GetPaint() {
		return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	}

	/** An endless pulse down to alpha percent and back; stopped by clearAnimation(). */
	public static Animation GetAnimationButtonSelected(int alpha) {
		Animation animation = new AlphaAnimation(1f, alpha / 100f);
		// Each half-cycle lasts 500 ms, and REVERSE with INFINITE fades down and back again until
		// cleared; for example, alpha 30 dims to 0.3.
		animation.setDuration(500);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Animation.INFINITE);
		return animation;
	}

	/** count points spread evenly along path, from its start to its end. */
	public static PointF[] GetPointFromPath(Path path, int count) {
		PathMeasure measure = new PathMeasure(path, false);
		float length = measure.getLength();
		PointF[] points = new PointF[count];
		float[] pos = new float[2];
		for (int i = 0; i < count; i++) {
			// Distances are length * i / (count - 1), so the first point lies at 0 and the last at
			// the path's end; for example, count 3 on length 90 gives 0, 45 and 90. With count 1
			// the single point is the start, and count 0 returns an empty array.
			measure.getPosTan(count > 1 ? length * i / (count - 1) : 0, pos, null);
			points[i] = new PointF(pos[0], pos[1]);
		}
		return points;
	}

	/** Pixels per mm at 300 dpi. */
	public static float ConvertPrintPageMMtoPX(float mm) {
		// Uses 25.4 mm per inch; for example, 35 mm gives 413.4 px.
		return mm * 300f / 25.4f;
	}

	/** JPEG size at quality, in KB. */
	public static int GetSizeShotMemory(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// The bitmap is compressed into memory only to measure it; for example, 2560 bytes is 2.5
		// KB, which rounds to 3.
		return Math.round(out.size() / 1024f);
	}
}
