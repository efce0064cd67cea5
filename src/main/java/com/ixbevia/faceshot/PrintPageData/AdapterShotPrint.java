/*
 * Lists the shots flagged as printed in the SQLite database as a RecyclerView and lets the user
 * change per-page copy counts, unflag a shot, view its details or pass it to the print page. The
 * constructor opens the database, and LoadAdapterData then fills items_shot, which every other
 * method indexes by position. Count edits stay in memory and are read back through getCountPage.
 * Removals write the printed flag straight to the shots and library tables, and Destroy closes the
 * helper and stops further database work.
 */
package com.ixbevia.faceshot.PrintPageData;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevia.faceshot.DataBases.DBHelper;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.ImageLoader;
import com.ixbevia.faceshot.ModifyData.ImageNULL;
import com.ixbevia.faceshot.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterShotPrint
		extends
		RecyclerView.Adapter<AdapterShotPrint.ShotPrintHolder>
	{

	/**
	 * Receives the five strings built by getDataShotPrint when the info menu item is chosen.
	 */
	public interface OnShowShotPrintInfoListener {
		void ShowShotPrintInfo(String[] info);
	}

	/**
	 * Called by addShotToPrintPage after boundsItem and imageItem are updated, so the listener can
	 * read them through the getters.
	 */
	public interface OnAddShotToPageListener {
		void AddShotToPage(ShotPrint shot);
	}

	/**
	 * Called instead of notifyItemRemoved when RemoveItemFromPrint takes out the last item.
	 */
	public interface OnEmptyListAdapterListener {
		void EmptyAdapter();
	}

	/**
	 * onBindViewHolder toggles image_bgcount and image_bgcount_off to mark whether the page count
	 * differs from the stored count.
	 */
	public static class ShotPrintHolder
			extends
			RecyclerView.ViewHolder {
		ImageView image_bgcount;
		ImageView image_bgcount_off;
		public ImageView button_menu;
		public ImageView image_shot;
		TextView textview_count;

		public ShotPrintHolder(View itemView) {
			super(itemView);
			image_bgcount = itemView.findViewById(R.id.image_shotprint_count);
			image_bgcount_off = itemView.findViewById(R.id.image_shotprint_count_off);
			image_shot = itemView.findViewById(R.id.image_shotprint);
			textview_count = itemView.findViewById(R.id.textview_count_shotprint);
			button_menu = itemView.findViewById(R.id.action_shotprint);
		}

	}

	Cursor cursor_lib;
	Cursor cursor_shot;
	/**
	 * Holder whose menu button was clicked last. addShotToPrintPage reads its image, so it must be
	 * set before the add menu item runs.
	 */
	ShotPrintHolder holderShotPrint;
	SQLiteDatabase database;
	DBHelper dbhelper;
	Context context;
	PopupMenu popup;

	/**
	 * True only after openDB succeeds and until Destroy. LoadAdapterData and RemoveItemFromPrint
	 * do nothing while it is false.
	 */
	boolean database_open;

	private boolean modeAssistent = false;

	OnShowShotPrintInfoListener mOnShowShotPrintInfoListener;
	public void setOnShowShotPrintInfoListener(OnShowShotPrintInfoListener listener) {
		mOnShowShotPrintInfoListener = listener;
	}

	OnAddShotToPageListener mAddShotToPageListener;
	public void setAddShotToPageListener(OnAddShotToPageListener listener) {
		mAddShotToPageListener = listener;
	}

	OnEmptyListAdapterListener mEmptyListAdapterListener;
	public void setOnEmptyListAdapterListener(OnEmptyListAdapterListener listener) {
		mEmptyListAdapterListener = listener;
	}

	/**
	 * Filled by addShotToPrintPage; the 1x1 starting values keep the getters from returning null
	 * before the first add.
	 */
	public Rect boundsItem = new Rect(0, 0, 1, 1);
	public Bitmap imageItem = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

	/**
	 * One flag shared by all items: it is set on touch down and consumed by the next touch up, so
	 * each press changes a count at most once.
	 */
	protected boolean imageshot_touchdown = false;
	public ArrayList<ShotPrint> items_shot = new ArrayList<>();

	private final Bitmap imageNull;
	private final String DIRECTORY_SHOT;

	/**
	 * Opens the database immediately, so database_open is known before any load.
	 */
	public AdapterShotPrint(Context _context) {
		context = _context;
		database_open = openDB();
		imageNull = ImageNULL.getImageNull(_context);
		DIRECTORY_SHOT = _context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Shots/";
	}

	/**
	 * Any exception from the helper leaves the adapter marked closed instead of propagating.
	 */
	private boolean openDB() {
		boolean open;
		try {
			dbhelper = new DBHelper(context);
			database = dbhelper.getWritableDatabase();
			open = database != null;
		} catch (Exception ex) {
			open = false;
		}
		return open;
	}

	/**
	 * The menu acts on the position captured at bind time: it passes the shot to the page, unflags
	 * it, or describes it.
	 */
	private void showPopupMenu(View view, final int position) {
		popup = new PopupMenu(context, view);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.recyclerview_shotprint_menu, popup.getMenu());

		popup.setOnMenuItemClickListener(item -> {
			switch (item.getItemId()) {
				case R.id.shotprint_item_add:
					addShotToPrintPage(position);
					break;
				case R.id.shotprint_item_delete:
					RemoveItemFromPrint(position);
					break;
				case R.id.shotprint_item_info:
					if (mOnShowShotPrintInfoListener != null)
						mOnShowShotPrintInfoListener.ShowShotPrintInfo(getDataShotPrint(position));
					break;
			}
			return true;
		});
		popup.show();
	}

	/**
	 * After this, LoadAdapterData returns false and RemoveItemFromPrint returns at once.
	 */
	public void Destroy() {
		if (popup != null) popup.dismiss();
		database_open = false;
		items_shot.clear();
		dbhelper.close();
	}

	/**
	 * Returns false if the database is closed or any query fails. In both cases items_shot was
	 * cleared first, and a failure may leave it partly filled.
	 */
	public boolean LoadAdapterData(HashMap<String, Integer> map_count_pages) {
		items_shot.clear();
		if (!database_open) return false;

		boolean done = false;
		try {
			cursor_lib = database.query("library", null, "printed = 1", null, null, null, "_id");
			cursor_shot = database.query("shots", null, "printed = 1", null, null, null, "parent");
			cursor_lib.moveToFirst();

			// Maps each library _id to its info text, skipping null or empty info, so each shot
			// can take its parent's description.
			HashMap<String, String> map_lib = new HashMap<>();
			while (!cursor_lib.isAfterLast()) {
				String lib_id = cursor_lib.getString(cursor_lib.getColumnIndexOrThrow("_id"));
				String lib_info = cursor_lib.getString(cursor_lib.getColumnIndexOrThrow("info"));
				if (lib_info != null && !Constants.isEmpty(lib_info)) map_lib.put(lib_id, lib_info);

				cursor_lib.moveToNext();
			}
			cursor_lib.close();

			cursor_shot.moveToFirst();
			while (!cursor_shot.isAfterLast()) {
				ShotPrint data = new ShotPrint();

				data.parent = cursor_shot.getString(cursor_shot.getColumnIndexOrThrow("parent"));
				data.id_format = cursor_shot.getString(cursor_shot.getColumnIndexOrThrow("id_format"));
				data.name_format = cursor_shot.getString(cursor_shot.getColumnIndexOrThrow("name_format"));
				data.date = cursor_shot.getString(cursor_shot.getColumnIndexOrThrow("date"));
				if (map_lib.containsKey(data.parent)) data.description = map_lib.get(data.parent);

				data.paper = Constants.getIntegerColumn(cursor_shot.getString(cursor_shot.getColumnIndexOrThrow("paper")));
				data.count = Constants.getIntegerColumn(cursor_shot.getString(cursor_shot.getColumnIndexOrThrow("count")));
				// The page count starts at the stored count and is replaced below when the caller
				// passes a changed value.
				data.count_page = data.count;

				items_shot.add(data);
				cursor_shot.moveToNext();
			}
			cursor_shot.close();
			map_lib.clear();

			// getCountPage builds its keys as parent_id_format_date, so such a map restores counts
			// here only if Constants.GetUID yields the same string.
			if (map_count_pages != null)
				for (ShotPrint shot : items_shot) {
					String uid = Constants.GetUID(shot);
					if (map_count_pages.containsKey(uid)) shot.count_page = map_count_pages.get(uid);
				}

			done = true;
		}
		catch (Exception e) {
			done = false;
		}
		return done;
	}

	/**
	 * Clears printed on the shot row, then clears it on the parent library row once no printed
	 * shot of that parent remains, and finally drops the item from the list.
	 */
	public void RemoveItemFromPrint(int position) {
		if (!database_open) return;

		ShotPrint data = items_shot.get(position);
		String id = data.parent;
		String id_format = data.id_format;
		String date = data.date;
		String selection = "parent =" + id + " AND id_format =" + id_format + " AND date =" + date;

		ContentValues cv = new ContentValues();
		cv.put("printed", "0");

		database.update("shots", cv, selection, null);

		String string_where = "parent =" + id + " AND printed = 1";
		Cursor cursor = database.query("shots", null, string_where, null, null, null, null);
		boolean recorded = cursor.getCount() > 0;
		cursor.close();

		// Example: a parent with two printed shots keeps printed = 1 in library after the first
		// removal and loses it after the second.
		if (!recorded) {
			id = "_id =" + id;
			cv = new ContentValues();
			cv.put("printed", "0");
			database.update("library", cv, id, null);
		}

		items_shot.remove(position);
		// An empty list triggers only EmptyAdapter. Otherwise the later rows are rebound because
		// the positions they captured have shifted.
		if (items_shot.size() == 0) {
			if (mEmptyListAdapterListener != null) mEmptyListAdapterListener.EmptyAdapter();
		} else {
			notifyItemRemoved(position);
			notifyItemRangeChanged(position, items_shot.size());
		}
	}

	/**
	 * Takes the image from holderShotPrint, not from position, so it relies on the card whose menu
	 * was opened. boundsItem receives the image's screen x and y followed by its width and height.
	 */
	public void addShotToPrintPage(int position) {
		int[] coordinates = new int[2];
		holderShotPrint.image_shot.getLocationOnScreen(coordinates);

		boundsItem.set(coordinates[0], coordinates[1], holderShotPrint.image_shot.getWidth(), holderShotPrint.image_shot.getHeight());
		// Assumes the image view shows a BitmapDrawable; any other drawable type throws
		// ClassCastException.
		imageItem = ((BitmapDrawable) holderShotPrint.image_shot.getDrawable()).getBitmap();

		if (mAddShotToPageListener != null)
			mAddShotToPageListener.AddShotToPage(items_shot.get(position));
	}

	/**
	 * Example: count_page 10 with increase gives 11, clamped to 10; count_page 1 with decrease
	 * gives 0, raised to 1.
	 */
	public void changeCountShots(int position, boolean increase) {
		if (items_shot.size() == 0) return;

		int step = increase ? 1 : -1;
		int count = items_shot.get(position).count_page + step;
		if (count < 1) count = 1;
		if (count > 10) count = 10;
		items_shot.get(position).count_page = count;

		notifyItemChanged(position);
	}

	public Rect getBoundsItem() {
		return boundsItem;
	}

	/**
	 * Returns only shots whose page count differs from the stored count. For example, count 1 with
	 * count_page 3 gives one entry with value 3.
	 */
	public HashMap<String, Integer> getCountPage() {
		HashMap<String, Integer> pages = new HashMap<>();
		for (ShotPrint shot : items_shot) {
			if (shot.count != shot.count_page) pages.put(shot.parent + "_" + shot.id_format + "_" + shot.date, shot.count_page);
		}
		return pages;
	}

	public String[] getDataShotPrint(int position) {
		String[] info = new String[5];

		ShotPrint shot = items_shot.get(position);
		String filename = Constants.getDirectoryShots(context) + shot.parent + "_" + shot.id_format + "_" + shot.date + ".jpeg";
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		// Converts pixels to millimetres at 300 dpi: an image 2480 px wide gives 2480 × 25.4 / 300
		// ≈ 209.97, rounded to 210.
		String size = Math.round(options.outWidth * 25.4f / 300) + "x" + Math.round(options.outHeight * 25.4f / 300);

		info[0] = shot.name_format;
		info[1] = size;
		// shot.date must hold a decimal long, otherwise parseLong throws NumberFormatException.
		info[2] = Constants.getLocaleDateFromLong(context, Long.parseLong(shot.date),false);
		info[3] = String.valueOf(shot.paper);
		info[4] = shot.description;

		return info;
	}

	public Bitmap getImageItem() {
		return imageItem;
	}

	@Override
	public int getItemCount() {
		return items_shot.size();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onBindViewHolder(ShotPrintHolder holder, final int position) {
		ShotPrint data = items_shot.get(position);

		String filename = DIRECTORY_SHOT + Constants.GetUID(data) + ".jpeg";

		// If fetchImage throws, the placeholder from ImageNULL is shown instead.
		try {
			ImageLoader.fetchImage(filename, holder.image_shot, 200);
		} catch (Exception ex) {
			holder.image_shot.setImageBitmap(imageNull);
		}

		// The listener consumes every touch and uses the position captured at bind time. With
		// height 200, a release at y = 100 increases the count and one at y = 101 decreases it.
		holder.image_shot.setOnTouchListener((v, event) -> {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP) {     // Число копий на лист: верхняя половина увеличивает, нижняя уменьшает
				if (imageshot_touchdown) {
					imageshot_touchdown = false;
					boolean increase = event.getY() <= holder.image_shot.getHeight() / 2F;
					changeCountShots(position, increase);
				}
			} else if (action == MotionEvent.ACTION_DOWN) {
				imageshot_touchdown = true;
			}
			return true;
		});

		holder.textview_count.setText(String.valueOf(data.count_page));

		// Matching counts show the normal badge; a changed count switches to the alternate badge
		// and the accent text colour.
		if (data.count == data.count_page) {
			holder.image_bgcount.setVisibility(View.VISIBLE);
			holder.image_bgcount_off.setVisibility(View.INVISIBLE);
			holder.textview_count.setTextColor(ContextCompat.getColor(context, R.color.cardview_dark_background));
		} else {
			holder.image_bgcount.setVisibility(View.INVISIBLE);
			holder.image_bgcount_off.setVisibility(View.VISIBLE);
			holder.textview_count.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
		}

		// Records this holder for addShotToPrintPage before opening the menu.
		holder.button_menu.setOnClickListener(v -> {
			holderShotPrint = holder;
			if (!modeAssistent && items_shot.size() != 0) showPopupMenu(holder.button_menu, position);
		});
	}

	@Override
	public ShotPrintHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_shotprint, parent, false);
		return new ShotPrintHolder(view);
	}

	public void setAssistentMode(boolean modeAssistent) {
		this.modeAssistent = modeAssistent;
	}
}
