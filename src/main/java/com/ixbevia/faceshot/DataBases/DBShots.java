/*
 * Keeps photos and their print jobs in two tables, with one library row per photo and one shots
 * row per format printed from it. Shots rows are matched by parent, id_format and date together.
 * Image files under the app's external Pictures/Shots directory are named from those same row
 * values, so deletes remove the files too. getDataLibrary and getDataShot each run whatever
 * command array was last given through setQueryLibrary or setQueryShot. The library reads are
 * filtered by the date and search fragments that getSelectLIB joins. open() must come first, and
 * close() also closes the two cursors kept in fields.
 */
package com.ixbevia.faceshot.DataBases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.RecordShot;

import java.io.File;
import java.util.ArrayList;

public class DBShots {
	Context mContext;
	private DBHelper mDBHelper;
	private SQLiteDatabase mDataBase = null;
	/**
	 * Element 0 names the command for getDataShot, and the later elements are its arguments as
	 * text.
	 */
	private String[] query_DB_shot = new String[] { "ALLDATA" };
	/**
	 * Command array for getDataLibrary, laid out the same way as query_DB_shot.
	 */
	private String[] query = new String[] { "ALLDATA" };
	/**
	 * Last cursors produced by the getData methods. close() closes them, and a library DELETE
	 * replaces both.
	 */
	Cursor cursor_library;
	Cursor cursor_shot;
	/**
	 * Absolute path ending in "/Shots/", so file names are appended with no separator.
	 */
	String DIRECTORY_SHOTS;
	/**
	 * Raw SQL where fragments. Null means the filter is off.
	 */
	private String LIB_SEARCH;
	private String LIB_DATE;

	public DBShots(Context context) {
		mContext = context;
		DIRECTORY_SHOTS = mContext.getExternalFilesDir(
				Environment.DIRECTORY_PICTURES).getAbsolutePath();
		DIRECTORY_SHOTS += "/Shots/";
	}

	/**
	 * Joins the two filters. For example, LIB_DATE "date BETWEEN 1 AND 5" and LIB_SEARCH "info
	 * LIKE 'a'" give "date BETWEEN 1 AND 5 AND info LIKE 'a'". When Constants.isEmpty reports the
	 * result empty, null is returned, so the query has no WHERE clause.
	 */
	private String getSelectLIB() {
		String sval = "";
		sval += (LIB_DATE != null) ? LIB_DATE : "";
		sval += ((LIB_DATE != null) && (LIB_SEARCH != null)) ? " AND " : "";
		sval += (LIB_SEARCH != null) ? LIB_SEARCH : "";

		return Constants.isEmpty(sval) ? null : sval;
	}

	public void ResetLibQuery() {
		LIB_DATE = null;
		LIB_SEARCH = null;
	}

	/**
	 * Returns the new row id from insert, which is -1 if the insert fails. shots_count and
	 * date_shot are left unset here.
	 */
	public long addRecord_library(long date, String info, int printed) {
		ContentValues values = new ContentValues();

		values.put("date", date); // Дата
		values.put("info", info); // Описание фото
		values.put("printed", printed); // отмечено "к печати". значения 0-нет;1-да;

		return mDataBase.insert("library", null, values);
	}

	public void addRecord_shot(long parent, int format_id, String format_name,
			long date, int count, int paper, int printed) {
		ContentValues values = new ContentValues();

		values.put("parent", parent); // id записи в таблице library
		values.put("id_format", format_id); // Идентефикатор вида формата
		values.put("name_format", format_name); // Название вида формата
		values.put("date", date); // Дата
		values.put("paper", paper); // Формат бумаги
		values.put("count", count); // Количество
		// The printed column is written only for 1. Any other value leaves it to the table
		// default.
		if (printed == 1)
			values.put("printed", "1");

		mDataBase.insert("shots", null, values);
	}

	/**
	 * Clears the printed flag on every row of both tables in one transaction, so either both
	 * tables reset or neither does.
	 */
	public void clearPrinted() {
		mDataBase.beginTransaction();
		ContentValues values = new ContentValues();

		try {
			values.put("printed", "0");
			mDataBase.update("library", values, null, null);

			values = new ContentValues();
			values.put("printed", "0");
			mDataBase.update("shots", values, null, null);

			mDataBase.setTransactionSuccessful();
		} finally {
			mDataBase.endTransaction();
		}
	}

	/**
	 * The cursors are closed only when a helper exists, which is true after any open() call.
	 */
	public void close() {
		if (mDBHelper != null) {
			if (cursor_library != null)
				cursor_library.close();
			if (cursor_shot != null)
				cursor_shot.close();
			mDBHelper.close();
		}
	}

	/**
	 * Checks the three-part key that identifies a shot.
	 */
	public boolean existRecord_Shot(long parent, long format_id, long date) {
		String where = "parent = " + parent + " AND id_format = " + format_id
				+ " AND date = " + date;
		Cursor cur = mDataBase.query("shots", null, where, null, null, null,
				"parent");
		boolean exists = cur.getCount() != 0;
		cur.close();
		return exists;
	}

	public boolean existRecord_library(long _id, long date) {
		String where = "_id = " + _id + " AND " + "date = " + date;
		Cursor cur = mDataBase.query("library", null, where, null, null,
				null, "_id");
		boolean exists = cur.getCount() != 0;
		cur.close();
		return exists;
	}

	public Cursor getAllLibrary() {
		return mDataBase.query("library", null, getSelectLIB(), null, null, null, "_id");
	}

	public Cursor getAllShots() {
		return mDataBase.query("shots", null, null, null, null, null, "parent");
	}

	/**
	 * Runs the stored command. For example, {"UPDATE_DATE", "100", "200"} sets LIB_DATE to "date
	 * BETWEEN 100 AND 200" and re-queries, keeping any search filter. An unknown command returns
	 * the previous cursor_library, which may be null.
	 */
	public Cursor getDataLibrary() {
		if (query == null)
			return null;

		String command = query[0]; // Доступна выборка записей в промежуток
									// дат: "UPDATE_DATE([command,
									// дата1, дата2])"

		// Получить все данные
		if (command.equals("ALLDATA"))
			cursor_library = mDataBase.query("library", null, getSelectLIB(), null, null, null, "_id");

		// Задать промежуток дат и вернуть данные b этом диапазоне
		if (command.equals("UPDATE_DATE")) {
			// A null bound at index 1 or 2 clears the date filter instead of setting it.
			if (query[1] == null || query[2] == null)
				LIB_DATE = null;
			else
				LIB_DATE = "date BETWEEN " + query[1] + " AND " + query[2];

			cursor_library = mDataBase.query("library", null, getSelectLIB(), null, null, null, "_id");
		}

		// Искать и вернуть соответствующие данные
		if (command.equals("FIND_DATA")) {
			if (query[1] == null)
				LIB_SEARCH = null;
			else
				LIB_SEARCH = "UPPER(info) LIKE '%" + query[1].replace("'", "''") + "%'";

			cursor_library = mDataBase.query("library", null, getSelectLIB(), null, null, null, "_id");
		}

		// Удалить указанные значения
		if (command.equals("DELETE")) {
			mDataBase.beginTransaction();
			try {
				// {"DELETE", "3", "7"} builds "IN(3, 7"; the ")" is added below, giving "_id IN(3,
				// 7)" and "parent IN(3, 7)".
				StringBuilder sBuilder = new StringBuilder("IN(");

				for (int i = 1; i < query.length; i++) {
					sBuilder.append(query[i]);
					if (i < query.length - 1) {
						sBuilder.append(", ");
					}
				}
				String where_for_library = "_id " + sBuilder + ")";
				String where_for_shots = "parent " + sBuilder + ")";
				// Получаем все записи, соответствующие удаляемым.
				cursor_library = mDataBase.query("library", null,
						where_for_library, null, null, null, "_id");
				cursor_shot = mDataBase.query("shots", null, where_for_shots,
						null, null, null, "parent");

				String date;
				String file_name;
				String parent;
				String format;

				ArrayList<String> list_del = new ArrayList<String>();

				// Записываем все файловые пути

				// 1) фотографии библиотеки
				cursor_library.moveToFirst();
				while (!cursor_library.isAfterLast()) {
					parent = String.valueOf(cursor_library.getInt(cursor_library
							.getColumnIndexOrThrow("_id")));
					date = String.valueOf(cursor_library.getLong(cursor_library
							.getColumnIndexOrThrow("date")));
					// A library image is named "<_id>_<date>.png", so id 3 with date 1700 gives
					// "3_1700.png".
					file_name = parent + "_" + date + ".png";

					list_del.add(DIRECTORY_SHOTS + file_name);
					cursor_library.moveToNext();
				}

				// 2) фотографии снимков
				cursor_shot.moveToFirst();
				while (!cursor_shot.isAfterLast()) {

					parent = String.valueOf(cursor_shot.getInt(cursor_shot
							.getColumnIndexOrThrow("parent")));
					date = String.valueOf(cursor_shot.getLong(cursor_shot
							.getColumnIndexOrThrow("date")));
					format = String.valueOf(cursor_shot.getInt(cursor_shot
							.getColumnIndexOrThrow("id_format")));

					// A shot image is named "<parent>_<id_format>_<date>.jpeg", for example
					// "3_2_1700.jpeg".
					file_name = parent + "_" + format + "_" + date + ".jpeg";

					list_del.add(DIRECTORY_SHOTS + file_name);
					cursor_shot.moveToNext();
				}

				// удаляем все файлы-фотографии.
				for (String path : list_del) {
					File f = new File(path);
					if (f.exists()) {
						f.delete();
					}
				}
				list_del.clear();

				// очищаем БД от данных записей
				mDataBase.delete("library", where_for_library, null);
				mDataBase.delete("shots", where_for_shots, null);
				cursor_library.close();
				cursor_shot.close();

				// выбираем новый список данных
				cursor_library = getAllLibrary();
				cursor_shot = getAllShots();

				mDataBase.setTransactionSuccessful();
			} finally {
				mDataBase.endTransaction();
			}
		}
		return cursor_library;
	}

	/**
	 * {"ALLDATA", parent} returns that parent's shots ordered by date. {"DELETE", parent,
	 * id_format, date} removes one shot, lowers the parent's shots_count by one, and then returns
	 * the remaining shots.
	 */
	public Cursor getDataShot() {
		if (query_DB_shot == null)
			return null;

		String command = query_DB_shot[0];

		String selection;

		// Получить все данные
		if (command.equals("ALLDATA")) {
			selection = "parent=" + query_DB_shot[1];
			cursor_shot = mDataBase.query("shots", null, selection, null, null,
					null, "date");
		}

		// Удалить указанные значения
		if (command.equals("DELETE")) {
			selection = "parent=" + query_DB_shot[1] + " AND id_format="
					+ query_DB_shot[2] + " AND date=" + query_DB_shot[3];
			mDataBase.delete("shots", selection, null);

			// From here on, selection targets the parent library row by its _id.
			selection = "_id = " + query_DB_shot[1];
			Cursor cur = mDataBase.query("library", null, selection, null,
					null, null, "_id");
			if (cur != null) {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					int count_shots = cur.getInt(cur
							.getColumnIndexOrThrow("shots_count"));
					count_shots--;
					ContentValues values = new ContentValues();
					values.put("shots_count", count_shots);
					mDataBase.update("library", values, selection, null);
				}
				cur.close();
			}

			selection = "parent=" + query_DB_shot[1];
			cursor_shot = mDataBase.query("shots", null, selection, null, null,
					null, "date");
		}
		return cursor_shot;
	}

	public String getIntervalLibrary() {
		return LIB_DATE;
	}

	public String getSearchLibrary() {
		return LIB_SEARCH;
	}

	/**
	 * Clears both filters. The database is opened once and reused on later calls until closed. Returns false if
	 * opening throws.
	 */
	public boolean open() {
		// Reopening always drops both filters.
		LIB_SEARCH = null;
		LIB_DATE = null;

		if (mDBHelper == null)
			mDBHelper = new DBHelper(mContext);
		try {
			if (mDataBase == null || !mDataBase.isOpen()) {
				mDataBase = mDBHelper.getWritableDatabase();
			}
			return mDataBase != null;
		} catch (Exception e) {
			return false;
		}
	}

	public void resetFilterLib() {
		LIB_SEARCH = null;
		LIB_DATE = null;
	}

	/**
	 * Inserts or updates a shot keyed by parent, id_format and date. date_shot is used only to
	 * find the parent library row, whose date must equal it.
	 */
	public void save_shot(long parent, int format_id, String format_name,
			long date, long date_shot, int count, int paper, int printed) {
		String selection = "parent = " + parent + " AND id_format = "
				+ format_id + " AND date = " + date;

		Cursor cur_shot = mDataBase.query("shots", null, selection, null, null,
				null, "parent");
		boolean new_rec = cur_shot.getCount() == 0;
		cur_shot.close();
		// Если записи не было
		if (new_rec) {
			addRecord_shot(parent, format_id, format_name, date, count, paper,
					printed);

			// проверяем, есть ли запись в библиотеке, если да то увеличиваем
			// количество снимков.
			selection = "_id = " + parent + " AND date = " + date_shot;
			Cursor cur_lib = mDataBase.query("library", null, selection, null,
					null, null, "_id");

			if (cur_lib.getCount() > 0) {
				cur_lib.moveToFirst();
				ContentValues values = new ContentValues();
				values.put("date_shot", date);

				int count_shots = 0;
				try {
					// If the column is missing, getColumnIndex gives -1 and getInt throws. The
					// catch then counts from 0, so the stored value becomes 1.
					count_shots = cur_lib.getInt(cur_lib
							.getColumnIndex("shots_count"));
				} catch (Exception e) {
					count_shots = 0;
				}
				values.put("shots_count", ++count_shots);
				if (printed == 1)
					values.put("printed", 1);

				mDataBase.update("library", values, selection, null);
			}
			cur_lib.close();
		} else {
			// An existing shot is rewritten in place and the library counter is left unchanged.
			updateRecord_shot(parent, format_id, format_name, date, count,
					paper, printed);
		}
	}

	/**
	 * The fragment is stored as given and applies from the next getSelectLIB call.
	 */
	public void setIntervalLibrary(String interval) {
		LIB_DATE = interval;
	}

	public void setQueryLibrary(String[] query) {
		this.query = query;
	}

	public void setQueryShot(String[] query) {
		query_DB_shot = query;
	}

	public void setSearchLibrary(String search) {
		LIB_SEARCH = search;
	}

	/**
	 * Only the info column changes, and an id with no row is ignored.
	 */
	public void updateDescription(long _id, String description) {
		String where = "_id=" + _id;
		Cursor cur = mDataBase.query("library", null, where, null, null,
				null, "_id");
		if (cur.getCount() > 0) {
			cur.moveToFirst();
			ContentValues values = new ContentValues();
			values.put("info", description);
			mDataBase.update("library", values, where, null);
		}
		cur.close();
	}

	/**
	 * Writes each shot's printed flag as "1" or "0" in one transaction. The library row named by
	 * the first element's parent is then marked printed when any shot in the list is printed.
	 */
	public void updatePrintedShot(ArrayList<RecordShot> shots) {
		mDataBase.beginTransaction();
		String selection;
		boolean addToPrinted = false;
		Cursor cursor = null;
		try {
			for (RecordShot rec : shots) {
				if (rec.printed) {
					addToPrinted = true;
				}
				selection = "parent=" + rec.parent + " AND id_format="
						+ rec.format_id + " AND date=" + rec.date;

				cursor = mDataBase.query("shots", null, selection, null, null,
						null, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();

						ContentValues values = new ContentValues();
						values.put("printed", rec.printed ? "1" : "0");

						mDataBase.update("shots", values, selection, null);
					}
					cursor.close();
				}
			}
			// An empty list leaves the library row untouched.
			if (shots.size() > 0) {				
				selection = "_id=" + shots.get(0).parent;

				ContentValues values = new ContentValues();
				values.put("printed", addToPrinted);
				mDataBase.update("library", values, selection, null);
			}
			
			mDataBase.setTransactionSuccessful();
		} finally {
			mDataBase.endTransaction();
		}

		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * All columns are rewritten for the matching shot. printed is written only for 1, so passing 0
	 * never clears a printed flag already set.
	 */
	public void updateRecord_shot(long parent, int format_id,
			String format_name, long date, int count, int paper, int printed) {
		String where = "parent=" + parent + " and id_format=" + format_id
				+ " and date=" + date;

		ContentValues values = new ContentValues();

		values.put("parent", parent); // id записи в таблице library
		values.put("id_format", format_id); // Идентефикатор вида формата
		values.put("name_format", format_name); // Название вида формата
		values.put("date", date); // Дата
		values.put("paper", paper); // Формат бумаги
		values.put("count", count); // Количество
		if (printed == 1)
			values.put("printed", "1");

		mDataBase.update("shots", values, where, null);
	}
}
