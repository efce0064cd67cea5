/*
 * Shows saved shots from a database Cursor in a RecyclerView. getItem reads each row into six
 * strings (parent, id_format, date, name_format, count, paper), and the first three form both the
 * image file name and the key of a print-selection map. swapCursor rebuilds that map from the
 * cursor's "printed" column, unless setSelectedItems supplied it just before, and tapping a row
 * toggles its printed flag. Each row's popup menu either exports or sends the shot through a
 * listener, but only when its image file exists, or deletes it after a confirm dialog. deleteItem
 * saves the row's position, and a later swapCursor in SWAP_DELETE mode uses it to animate the
 * removal, so callers set the swap type before swapping.
 */
package com.ixbevia.faceshot.Adapter;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.ImageLoader;
import com.ixbevia.faceshot.ModifyData.ImageNULL;
import com.ixbevia.faceshot.ModifyData.RecordShot;
import com.ixbevia.faceshot.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShotAdapter extends RecyclerView.Adapter<ShotAdapter.ShotHolder> {

    // ---------------------------- data ------------------------------------------------------------------

    static final int ACTION_EXPORT = 0;
    /**
     * ACTION_EXPORT and ACTION_SEND reach the export listener as the seventh parameter.
     */
    static final int ACTION_SEND = 1;

    /**
     * Selects how swapCursor notifies: SWAP_ALLDATA does a full refresh, and SWAP_DELETE removes
     * one row at delete_position.
     */
    static final int SWAP_ALLDATA = 1;
    static final int SWAP_DELETE = 2;

    /**
     * Placeholder image for rows whose image file is missing.
     */
    Bitmap imageNull;
    /**
     * Shot images sit in this directory and are named parent_id_date.jpeg.
     */
    String DIRECTORY_SHOTS;

    /**
     * Set by setSelectedItems so that the next SWAP_ALLDATA swap keeps the caller's selection
     * rather than rebuilding it from the cursor. That swap then clears the flag.
     */
    boolean selectedUpdate = false;
    int swap_type = SWAP_ALLDATA;
    /**
     * The last menu action chosen, read by exportItem.
     */
    int action_shot;
    /**
     * Set by deleteItem and read by swapCursor in SWAP_DELETE mode.
     */
    int delete_position;

    /**
     * Keys have the form parent_idformat_date, and each value holds the record together with its
     * printed flag.
     */
    HashMap<String, RecordShot> selected_items = new HashMap<>();

    Context mContext;
    Cursor mCursor;

    onDeleteShotListener mDeleteShotListener;
    onExportShotListener mExportShotListener;

    // ---------------------------- public methods ---------------------------------------------------------------

    // Конструктор
    public ShotAdapter(Context context) {

        mContext = context;
        mCursor = null;
        imageNull = ImageNULL.getImageNull(context);
        DIRECTORY_SHOTS = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()+ "/Shots/";
    }

    // -----------------------------------------------------------------

    public void clearItems() {

        // The row count drops to 0, and all selections are lost.
        mCursor = null;
        selected_items.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns every tracked record, including those with printed false. The order follows HashMap
     * iteration and is unspecified.
     */
    public ArrayList<RecordShot> getChangedItems() {

        ArrayList<RecordShot> data = new ArrayList<>();

        for (Map.Entry<String,RecordShot> item : selected_items.entrySet()) {

            data.add(item.getValue());
        }

        return data;
    }

    /**
     * Moves the shared cursor to the given position, so a cursor must be set and the position must
     * be valid. Every value comes back as a string, and callers parse the numbers again.
     */
    public String[] getItem(int position) {

        String[] item = new String[6];

        mCursor.moveToPosition(position);
        item[0] = String.valueOf(mCursor.getInt(mCursor.getColumnIndexOrThrow("parent")));
        item[1] = String.valueOf(mCursor.getInt(mCursor.getColumnIndexOrThrow("id_format")));
        item[2] = String.valueOf(mCursor.getLong(mCursor.getColumnIndexOrThrow("date")));
        item[3] = mCursor.getString(mCursor.getColumnIndexOrThrow("name_format"));
        item[4] = mCursor.getString(mCursor.getColumnIndexOrThrow("count"));
        item[5] = mCursor.getString(mCursor.getColumnIndexOrThrow("paper"));

        return item;
    }

    @Override
    public int getItemCount() {

        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public void onBindViewHolder(ShotHolder holder, int position) {

        String[] item = getItem(position);
        // The key is the three values joined with "_", e.g. 3, 12, 500 gives "3_12_500". It
        // must stay in step with the key built in setSelectedItems.
        String item_id = item[0] + "_" + item[1] + "_" + item[2];

        // For the key 3_12_500 this resolves to DIRECTORY_SHOTS plus "3_12_500.jpeg".
        String filename = DIRECTORY_SHOTS + item[0] + "_" + item[1] + "_" + item[2] + ".jpeg";
        File file = new File(filename);
        if (file.exists()) {
            ImageLoader.fetchImage(filename, holder.image_shot, 400);
        }
        else {

            holder.image_shot.setImageBitmap(imageNull);
        }
        // The oval and print overlays appear only for keys that are tracked and marked printed.
        if (selected_items.containsKey(item_id) && selected_items.get(item_id).printed) {

            holder.image_oval.setVisibility(View.VISIBLE);
            holder.image_print.setVisibility(View.VISIBLE);
        }
        else  {

            holder.image_oval.setVisibility(View.INVISIBLE);
            holder.image_print.setVisibility(View.INVISIBLE);
        }
        // The date column holds a long, which Constants turns into the displayed text.
        String date = Constants.getLocaleDateFromLong(mContext, Long.parseLong(item[2]), false);
        holder.tv_created.setText(date);
        holder.tv_format.setText(item[3]);
        // Both listeners capture the position at bind time. That is why a delete swap rebinds the
        // rows that follow it.
        holder.image_menu.setOnClickListener(v -> showPopupMenu(holder.image_menu, position));
        holder.itemView.setOnClickListener(v -> selectShotForPrint(position));
    }

    @Override
    public ShotHolder onCreateViewHolder(ViewGroup parent, int i) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_shot, parent, false);
        return new ShotHolder(view);
    }

    /**
     * Toggles a shot's print mark. A known key reuses its record, and an unknown key builds a
     * fresh record from the cursor row.
     */
    public void selectShotForPrint(int position) {

        String[] item = getItem(position);
        String item_id = item[0] + "_" + item[1] + "_" + item[2];
        RecordShot new_data;

        if (selected_items.containsKey(item_id)) {

            new_data = selected_items.get(item_id);
        }
        else {

            new_data = new RecordShot();
            new_data.parent = Integer.parseInt(item[0]);
            new_data.format_id = Integer.parseInt(item[1]);
            new_data.date = Long.parseLong(item[2]);
            new_data.format_name = item[3];
            new_data.count = Integer.parseInt(item[4]);
            new_data.paper = Integer.parseInt(item[5]);
        }
        // An unknown key becomes true. A tracked key flips: true becomes false and false becomes
        // true.
        new_data.printed = (!selected_items.containsKey(item_id) || !selected_items.get(item_id).printed);
        selected_items.put(item_id, new_data);
        notifyItemChanged(position);
    }

    public void setOnDeleteShotListener(onDeleteShotListener deleteShotListener) {

        mDeleteShotListener = deleteShotListener;
    }

    public void setOnExportShotListener(onExportShotListener exportShotListener) {

        mExportShotListener = exportShotListener;
    }

    /**
     * Replaces the whole selection with the caller's records and marks it so the next full swap
     * does not overwrite it.
     */
    public void setSelectedItems(ArrayList<RecordShot> data) {

        selectedUpdate = true;
        selected_items.clear();

        // Builds the keys exactly as getItem-based callers do, so later lookups find these
        // records.
        for (RecordShot new_data : data) {
            // String concatenation here gives the same key as item[0] + "_" + item[1] + "_" + item[2]
            // from getItem.
            String item_id = String.valueOf(new_data.parent) + "_" + new_data.format_id + "_" + new_data.date;
            selected_items.put(item_id, new_data);
        }

        notifyDataSetChanged();
    }

    /**
     * Must be called before swapCursor, because the mode decides which notifications run.
     */
    public void setSwapType(int type) {

        swap_type = type;
    }

    /**
     * Returns the previous cursor to the caller, or null when the same cursor is passed in, in
     * which case nothing is notified. A null cursor is stored but triggers no notification.
     */
    public Cursor swapCursor(Cursor cursor) {

        if (mCursor == cursor) return null;

        Cursor temp = mCursor;
        mCursor = cursor;

        if (cursor != null) {

            if (swap_type == SWAP_ALLDATA) {

                if (selectedUpdate) {

                    selectedUpdate = false;
                    notifyDataSetChanged();
                }
                else {

                    selected_items.clear();
                    if (mCursor != null && mCursor.getCount() > 0) {

                        for (int i=0; i < mCursor.getCount(); i++) {

                            // getItem moves the cursor to i, so "printed" is read from the same
                            // row. This is why it must be called before the read.
                            String[] item = getItem(i);
                            String printed = mCursor.getString(mCursor.getColumnIndexOrThrow("printed"));
                            String item_id = item[0] + "_" + item[1] + "_" + item[2];

                            RecordShot new_data = new RecordShot();
                            new_data.parent = Integer.parseInt(item[0]);
                            new_data.format_id = Integer.parseInt(item[1]);
                            new_data.date = Long.parseLong(item[2]);
                            new_data.format_name = item[3];
                            new_data.count = Integer.parseInt(item[4]);
                            new_data.paper = Integer.parseInt(item[5]);
                            // Any non-null value other than "0" counts as printed.
                            new_data.printed = (printed != null && !printed.equals("0"));
                            selected_items.put(item_id, new_data);
                        }
                    }

                    notifyDataSetChanged();
                }
            }
            // Animates the removal at delete_position and rebinds the following rows so the
            // positions in their click listeners are current again.
            if (swap_type == SWAP_DELETE) {

                notifyItemRemoved(delete_position);
                notifyItemRangeChanged(delete_position, getItemCount());
            }
        }

        return temp;
    }

    // ---------------------------- public callback ------------------------------------------------------------

    public interface onDeleteShotListener {
        /**
         * Receives parent, id_format and date as strings.
         */
        void DeleteShot(String[] item);
    }

    public interface onExportShotListener {
        /**
         * Receives the six getItem fields followed by the action code.
         */
        void ExportShot(String[] item);
    }

    // ---------------------------- shot holder class ---------------------------------------------------------------

    public class ShotHolder extends RecyclerView.ViewHolder {

        public ImageView image_shot;
        ImageView image_oval;
        ImageView image_print;
        ImageView image_menu;
        TextView tv_created;
        TextView tv_format;

        /**
         * Looks up the card's child views once, and binding then reuses them.
         */
        public ShotHolder(final View itemView) {
            super(itemView);
            image_shot = (ImageView) itemView.findViewById(R.id.image_shot);
            image_menu = (ImageView) itemView.findViewById(R.id.action_shot);
            tv_format = (TextView) itemView.findViewById(R.id.textview_shot_format_data);
            tv_created = (TextView) itemView.findViewById(R.id.textview_shot_created_data);
            image_oval = (ImageView) itemView.findViewById(R.id.image_shot_oval);
            image_print = (ImageView) itemView.findViewById(R.id.image_shot_print);

        }
    }

    // ------------------------------- private methods -------------------------------------------------------------

    private void OpenDialogDelete(int position) {

        // Asks for confirmation, quoting the format name in the message. Confirming calls
        // deleteItem, and the negative button just closes the dialog.
        String[] item = getItem(position);
        String headline = mContext.getResources().getString(R.string.ALIB_DLG_DELETE_SHOT_caption);
        String message = mContext.getResources().getString(R.string.ALIB_DLG_DELETE_SHOT_message) + " \"" + item[3] + "\"?";

        AlertDialog.Builder delete = new AlertDialog.Builder(mContext);
        delete.setTitle(headline);
        delete.setMessage(message);
        delete.setCancelable(true);
        delete.setPositiveButton(R.string.ALIB_DLG_DELETE_buttonOK, (dialog, which) -> deleteItem(position));
        delete.setNegativeButton(R.string.ALIB_DLG_DELETE_buttonNO, null);
        Dialog dlg = delete.create();
        // Background and animation are set on the created window before it is shown.
        dlg.getWindow().setBackgroundDrawableResource(R.color.colorPanel);
        dlg.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dlg.show();
    }

    /**
     * Does not change the list itself. The row disappears only when the caller swaps in a new
     * cursor while in SWAP_DELETE mode.
     */
    private void deleteItem(int position) {

        String[] item = getItem(position);
        String item_id = item[0] + "_" + item[1] + "_" + item[2];

        RecordShot data = selected_items.get(item_id);
        // The record stays in the map but stops being marked printed, so getChangedItems reports
        // the deleted shot as not printed.
        if (selected_items.containsKey(item_id) && data.printed) data.printed = false;

        if (mDeleteShotListener != null) {
            mDeleteShotListener.DeleteShot(new String[]{item[0], item[1], item[2]});
        }

        String filename = DIRECTORY_SHOTS + item[0] + "_" + item[1] + "_" + item[2] + ".jpeg";
        File file = new File(filename);
        // The image file is deleted after the listener has been told.
        if (file.exists()) file.delete();
        delete_position = position;
    }

    /**
     * Does nothing, silently, when no listener is set or the image file is missing.
     */
    private void exportItem(int position) {

        if (mExportShotListener != null) {

            String[] item = getItem(position);
            String[] parameters = new String[7];
            // Copies the six fields into slots 0 to 5 and puts the action code in slot 6.
            System.arraycopy(item, 0, parameters, 0, 6);
            parameters[6] = String.valueOf(action_shot);

            String path = DIRECTORY_SHOTS + item[0] + "_" + item[1] + "_" + item[2] + ".jpeg";
            File file = new File(path);

            if (file.exists()) {

                mExportShotListener.ExportShot(parameters);
            }
        }
    }

    private void showPopupMenu(View v, int position) {

        PopupMenu popupMenu = new PopupMenu(mContext, v);
        popupMenu.getMenuInflater().inflate(R.menu.recyclerview_shot_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> {

            switch (item.getItemId()) {
                // action_shot is set before exportItem runs, because exportItem reads it.
                case R.id.ALIB_SHOT_item_export:
                    action_shot = ACTION_EXPORT;
                    exportItem(position);
                    break;
                case R.id.ALIB_SHOT_item_send:
                    action_shot = ACTION_SEND;
                    exportItem(position);
                    break;
                case R.id.ALIB_SHOT_item_delete:
                    OpenDialogDelete(position);
                    break;
            }
            // Returns true for every menu item, consuming the click.
            return true;
        });
        popupMenu.show();
    }
}
