/*
 * Shows album rows from a database Cursor as cards in a RecyclerView, each with a PNG thumbnail,
 * created and updated dates, shot count, printed marker and description, and hands user actions to
 * host listeners instead of changing data itself. Touches pass through a GestureDetector: a tap
 * opens the album's shots, a double tap opens its image, and a long press toggles a multi-select
 * mode in which taps add or remove cards from selected_position, which is keyed by adapter
 * position. Printed state lives in printed_position, keyed by album _id; it is seeded from the
 * cursor's printed column and then overridden locally. The popup menu sends delete, description,
 * import, export and send to listeners, and delete first records the affected positions in
 * item_index and sets SWAP_DELETE. The host then passes a fresh cursor to swapCursor, which
 * chooses its notifications from the swap action set beforehand.
 */
package com.ixbevia.faceshot.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.ImageLoader;
import com.ixbevia.faceshot.ModifyData.ImageNULL;
import com.ixbevia.faceshot.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.LibraryHolder> {

    /**
     * Selection keyed by adapter position, not by album _id, so it only stays correct while row
     * order is unchanged; a key with value false still counts in size() and keySet().
     */
    Map<Integer, Boolean> selected_position = new HashMap<> ();
    /**
     * Printed state keyed by album _id. A key with value false deliberately overrides a cursor row
     * whose printed column is true, because onBindViewHolder only seeds keys that are absent.
     */
    Map<Integer, Boolean> printed_position = new HashMap<> ();
    static final int MODE_NONE   = 0, MODE_SELECT = 1;
    /**
     * True once every row is selected; export and send then pass the sentinel {-100} instead of a
     * list of ids.
     */
    boolean selected_all         = false;
    /**
     * Tells swapCursor which RecyclerView notifications to send for the next cursor; SWAP_UPDATE,
     * SWAP_DELETE and the full-refresh group each take a different path.
     */
    static final int
            SWAP_ALL    = 0,
            SWAP_DELETE = 1,
            SWAP_DATE   = 2,
            SWAP_FIND   = 3,
            SWAP_RESTORE = 4,
            SWAP_IMPORT = 5,
            SWAP_UPDATE = 6;
    /**
     * Ascending adapter positions of the rows last passed to a listener by getIdItem; swapCursor
     * reads it under SWAP_DELETE to animate their removal.
     */
    int[] item_index;

    /**
     * Not reset after a swap, so the host must call setSwapAction before each swapCursor whose
     * notifications should differ from the last one.
     */
    int swap_action  = SWAP_ALL;
    int mode  = MODE_NONE;

    Context mContext;
    String DIRECTORY_SHOTS;
    Cursor mCursor;

    /**
     * Holds an album _id, not a position; showShotsAlbum sets it and ChangedPrinted and
     * SWAP_UPDATE later use it.
     */
    int index_OpenAlbum;
    Bitmap imageNull;
    public LibraryAdapter (Context mContext, Cursor mCursor)
    {
        this.mContext   = mContext;
        this.mCursor    = mCursor;
        // Thumbnails are read from <app pictures dir>/Shots/<_id>_<date>.png; FileAlbumExist
        // builds the same path.
        DIRECTORY_SHOTS = mContext.getExternalFilesDir (Environment.DIRECTORY_PICTURES).getAbsolutePath () + "/Shots/";
        // Placeholder bitmap for cards whose thumbnail file is missing.
        imageNull       = ImageNULL.getImageNull (mContext);
    }

    //**********************************************************************************************************************
    //interface onChangeSelectedModeListener:
    //**********************************************************************************************************************
    public interface onChangeSelectedModeListener
    {
        /**
         * Called with true when a long press enters select mode and with false from clear_selected
         * when the mode ends.
         */
        void ChangeSelectedMode (boolean SELECT);
    }
    onChangeSelectedModeListener mChangeSelectedModeListener;
    public void setOnChangeSelectedModeListener (onChangeSelectedModeListener ChangeSelectedModeListener)
    {
        this.mChangeSelectedModeListener = ChangeSelectedModeListener;
    }

    //**********************************************************************************************************************
    //interface onOpenAlbumListener:
    //**********************************************************************************************************************
    public interface onOpenAlbumListener
    {
        /**
         * Receives {_id, date} as strings, and only for albums whose shots_count is not 0.
         */
        void OpenAlbum (String[] strings);
    }
    onOpenAlbumListener mOpenAlbumListener;
    public void setOnOpenlbumListener (onOpenAlbumListener OpenAlbumListener)
    {
        this.mOpenAlbumListener = OpenAlbumListener;
    }

    //**********************************************************************************************************************
    //interface onOpenImageAlbumListener
    //**********************************************************************************************************************
    public interface onOpenImageAlbumListener
    {
        /**
         * Receives the same {_id, date} pair, and only after a double tap on an album whose
         * thumbnail PNG exists.
         */
        void OpenImageAlbum (String[] keys);
    }
    onOpenImageAlbumListener mOpenImageAlbumListener;
    public void setOnOpenImageAlbumListener (onOpenImageAlbumListener OpenImageAlbumListener)
    {
        this.mOpenImageAlbumListener = OpenImageAlbumListener;
    }

    //**********************************************************************************************************************
    //interface OnDeleteItemListener:
    //**********************************************************************************************************************
    public interface OnDeleteItemListener
    {
        /**
         * Receives album _id values, never adapter positions, and is never called with an empty
         * list.
         */
        void DeleteItems (ArrayList<Integer> id);
    }
    OnDeleteItemListener mDeleteItemListener;
    public void setOnDeleteItemListener (OnDeleteItemListener DeleteItemListener)
    {
        this.mDeleteItemListener = DeleteItemListener;
    }

    //**********************************************************************************************************************
    //interface onDescriptionAlbumListener:
    //**********************************************************************************************************************
    public interface onDescriptionAlbumListener
    {
        /**
         * Receives the album's info trimmed, or "" when the column is null, together with its _id.
         */
        void DescriptionAlbum (String description, long id);
    }
    onDescriptionAlbumListener mDescriptionAlbumListener;
    public void setOnDescriptionAlbumListener (onDescriptionAlbumListener DescriptionAlbumListener)
    {
        this.mDescriptionAlbumListener = DescriptionAlbumListener;
    }

    //**********************************************************************************************************************
    //interface onImportAlbumListener:
    //**********************************************************************************************************************
    public interface onImportAlbumListener
    {
        void ImportAlbum ();
    }
    onImportAlbumListener mImportAlbumListener;
    public void setOnImportAlbumListener (onImportAlbumListener ImportAlbumListener)
    {
        this.mImportAlbumListener = ImportAlbumListener;
    }

    //**********************************************************************************************************************
    //interface onExportAlbumListener:
    //**********************************************************************************************************************
    public interface onExportAlbumListener
    {
        /**
         * id_items is {-100} when every row is selected, and otherwise holds the _id of the tapped
         * row or of each selected row.
         */
        void ExportAlbum (int[] id_items);
    }
    onExportAlbumListener mExportAlbumListener;
    public void setOnExportUnitListener (onExportAlbumListener mExportAlbumListener)
    {
        this.mExportAlbumListener = mExportAlbumListener;
    }

    //**********************************************************************************************************************
    //interface onSendAlbumListener:
    //**********************************************************************************************************************
    public interface onSendAlbumListener
    {
        /**
         * description is the first non-empty info found in cursor order among the sent albums,
         * trimmed, or "" when none has one.
         */
        void SendAlbum (int[] id_items, String description);
    }
    onSendAlbumListener mSendAlbumListener;
    public void setOnSendAlbumListener (onSendAlbumListener mSendAlbumListener)
    {
        this.mSendAlbumListener = mSendAlbumListener;
    }

    @Override
    public LibraryHolder onCreateViewHolder (ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from (parent.getContext ()).inflate (R.layout.cardview_library, parent, false);
        return new LibraryHolder (v);
    }

    @Override
    public void onBindViewHolder (final LibraryHolder holder, final int position)
    {
        // Every cursor read below depends on this move, because the gesture, menu and other
        // helpers move the shared cursor.
        mCursor.moveToPosition (position);

        boolean  printed;
        printed = Constants.Boolean_ValueOf (mCursor.getString (mCursor.getColumnIndexOrThrow ("printed")));

        int _id   = mCursor.getInt (mCursor.getColumnIndexOrThrow ("_id"));
        // Only an absent key is seeded. Example: after clearPrinted stores false for _id 12, a row
        // with printed true still shows as not printed, because the key already exists.
        if (!printed_position.containsKey (_id) && printed)
            printed_position.put (_id, true);
        boolean  is_printed = (printed_position.containsKey (_id) && printed_position.get (_id));

        int shots_count = mCursor.getInt (mCursor.getColumnIndexOrThrow("shots_count"));
        //--------------------------------------------------------------------------------------------------------------------------
        //load Image:
        //--------------------------------------------------------------------------------------------------------------------------
        String NAME = String.valueOf (mCursor.getInt (mCursor.getColumnIndexOrThrow("_id"))),
                DATE = String.valueOf (mCursor.getLong (mCursor.getColumnIndexOrThrow("date")));

        // Same naming as FileAlbumExist, e.g. _id 5 and date 1700 give ".../Shots/5_1700.png".
        String outPutfile = DIRECTORY_SHOTS + NAME + "_" + DATE + ".png";
        boolean image_notexist;
        image_notexist = true;
        if (new File (outPutfile).exists ())
        {
            ImageLoader.fetchImage (outPutfile, holder.image, 400);
            image_notexist = false;
        }
        else
            holder.image.setImageBitmap (imageNull);

        // gray out albums without shots:
        if (!image_notexist)
            holder.image.setColorFilter (shots_count == 0 ? 0xFF808080 : 0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);

        //--------------------------------------------------------------------------------------------------------------------------
        //текст об дате создания:
        //--------------------------------------------------------------------------------------------------------------------------
        long getDate = mCursor.getLong (mCursor.getColumnIndexOrThrow("date"));
        String datetime = Constants.getLocaleDateFromLong (mContext, getDate, false);
        holder.tv_created.setText (datetime);
        //--------------------------------------------------------------------------------------------------------------------------
        //set visible image selected:
        //--------------------------------------------------------------------------------------------------------------------------
        int visible = selected_position.containsKey (position) && selected_position.get (position) ? View.VISIBLE : View.INVISIBLE;
        holder.image_selected.setVisibility (visible);
        //--------------------------------------------------------------------------------------------------------------------------
        //текст об дате обновления:
        //--------------------------------------------------------------------------------------------------------------------------
        getDate = mCursor.getLong (mCursor.getColumnIndexOrThrow("date_shot"));
        datetime = Constants.getLocaleDateFromLong (mContext, getDate, false);
        holder.tv_updated.setText (datetime);
        //--------------------------------------------------------------------------------------------------------------------------
        //количество шоттов:
        //--------------------------------------------------------------------------------------------------------------------------
        if (shots_count != 0)
        {
            // Cards with shots show the count and one of two markers: printed_on with a dark count
            // colour, or printed_off with the accent colour.
            holder.tv_count.setVisibility (View.VISIBLE);
            //--
            if (is_printed)
            {
                holder.image_printed_off.setVisibility (View.INVISIBLE);
                holder.image_printed_on.setVisibility (View.VISIBLE);
                holder.tv_count.setTextColor (ContextCompat.getColor (mContext, R.color.cardview_dark_background));
            }
            else
            {
                holder.image_printed_off.setVisibility (View.VISIBLE);
                holder.image_printed_on.setVisibility (View.INVISIBLE);
                holder.tv_count.setTextColor (ContextCompat.getColor (mContext, R.color.colorAccent));
            }
            holder.tv_count.setText (String.valueOf (shots_count));
        }
        else
        {
            // Empty albums hide both markers and the count.
            holder.image_printed_off.setVisibility (View.INVISIBLE);
            holder.image_printed_on.setVisibility (View.INVISIBLE);
            holder.tv_count.setVisibility (View.INVISIBLE);
        }
        //--------------------------------------------------------------------------------------------------------------------------
        //описание:
        //--------------------------------------------------------------------------------------------------------------------------
        String info = mCursor.getString (mCursor.getColumnIndexOrThrow ("info"));
        // A null or empty info shows the ALIBCV_noinfo string instead.
        if (info == null || Constants.isEmpty (info))
            info = mContext.getResources ().getString (R.string.ALIBCV_noinfo);

        holder.tv_description.setText (info);
        //--------------------------------------------------------------------------------------------------------------------------
        //popup menu:
        //--------------------------------------------------------------------------------------------------------------------------
        holder.image_menu.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                // position is the value captured at bind time; the listeners are rebuilt on every
                // bind, so each one refers to the position of its latest bind.
                showPopupMenu (holder.image_menu, position);
            }
        });
        //--------------------------------------------------------------------------------------------------------------------------
        //клики/долгий клик/смайпинг:
        //--------------------------------------------------------------------------------------------------------------------------
        final GestureDetector gestureDetector = new GestureDetector (mContext, new GestureDetector.SimpleOnGestureListener ()
        {
            // Set when a tap in select mode removes the last selected card; the
            // onSingleTapConfirmed that follows the same tap then returns early instead of opening
            // the album, since the mode is already back to MODE_NONE.
            boolean click_item = false;
            @Override
            public void onLongPress (MotionEvent e)
            {
                super.onLongPress (e);
                //--
                if (getMode () == MODE_NONE)
                {
                    holder.image_selected.setVisibility (View.VISIBLE);
                    setMode (MODE_SELECT);
                    //--
                    selected_position.put (position, true);
                    // With a single row, this first long press already selects everything, so
                    // selected_all becomes true.
                    if (selected_position.size () == getItemCount())
                        selected_all = true;
                    if (mChangeSelectedModeListener != null)
                        mChangeSelectedModeListener.ChangeSelectedMode (true);
                }
                else
                {
                    // Each key is set to false and redrawn before clear_selected empties the map,
                    // so that bound cards hide their marks; only existing keys are replaced, so
                    // iterating keySet stays valid.
                    for (Integer key : selected_position.keySet ())
                    {
                        selected_position.put (key, false);
                        notifyItemChanged (key);
                    }
                    clear_selected ();
                }
            }

            @Override
            public boolean onDoubleTapEvent (MotionEvent e)
            {
                super.onDoubleTapEvent (e);
                // Acts only on ACTION_UP of the second tap, so one double tap opens the image once
                // rather than for each event of the gesture.
                if (mOpenImageAlbumListener != null && e.getActionMasked() == MotionEvent.ACTION_UP)
                {
                    mCursor.moveToPosition (position);
                    String[] keys = {String.valueOf (mCursor.getInt (mCursor.getColumnIndexOrThrow ("_id"))),
                            String.valueOf (mCursor.getLong (mCursor.getColumnIndexOrThrow ("date")))};
                    // Nothing opens when the thumbnail PNG is missing.
                    if (FileAlbumExist (keys [0], keys [1]))
                        mOpenImageAlbumListener.OpenImageAlbum (keys);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed (MotionEvent e)
            {
                // Consumes the flag left by onSingleTapUp, so the next tap behaves normally.
                if (click_item)
                {
                    click_item = false;
                    return true;
                }
                super.onSingleTapConfirmed (e);
                // In select mode a confirmed tap does nothing here, because onSingleTapUp already
                // toggled the card. Otherwise any stale selection is dropped and showShotsAlbum
                // opens the album; it returns early when shots_count is 0.
                if (getMode () == MODE_NONE)
                {
                    selected_all = false;
                    selected_position.clear ();
                    showShotsAlbum (position);
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp (MotionEvent e)
            {
                super.onSingleTapConfirmed (e);
                //--
                if (getMode () == MODE_SELECT)
                {
                    if (selected_position.containsKey (position ))
                    {
                        holder.image_selected.setVisibility (View.INVISIBLE);
                        selected_position.remove (position);
                        selected_all = false;
                        // Removing the last selected card leaves select mode and tells the
                        // listener.
                        if (selected_position.size () == 0)
                        {
                            clear_selected ();
                            click_item = true;
                        }
                    }
                    else
                    {
                        selected_position.put (position, true);
                        if (getItemCount() == selected_position.size())
                            selected_all = true;
                        holder.image_selected.setVisibility (View.VISIBLE);
                    }
                }
                return true;
            }
        });
        //--
        holder.itemView.setOnTouchListener (new View.OnTouchListener ()
        {
            @Override
            public boolean onTouch (View v, MotionEvent event)
            {
                // Every event goes to the detector and is consumed, so the item view gets no
                // ordinary click or long-click handling.
                gestureDetector.onTouchEvent (event);
                return true;
            }
        });
    }

    @Override
    public int getItemCount ()
    {
        // A null cursor counts as an empty list.
        return (mCursor == null) ? 0 : mCursor.getCount ();
    }

    public int getCountShot (int position)
    {
        // Returns 0 for a null cursor or a position moveToPosition rejects.
        if (mCursor != null && mCursor.moveToPosition (position))
            return mCursor.getInt (mCursor.getColumnIndexOrThrow ("shots_count"));
        //--
        return 0;
    }

    /**
     * Returns adapter positions marked true, in HashMap order, which is not sorted;
     * setSelectedItems takes the same form back.
     */
    public ArrayList<Integer> getSelectedItems  ()
    {
        ArrayList<Integer> spos = new ArrayList<> ();
        for (Map.Entry<Integer, Boolean> entry : selected_position.entrySet())
        {
            if (entry.getValue ())
                spos.add (entry.getKey ());
        }
        return spos;
    }

    /**
     * Returns album ids, not positions, whose printed flag is locally true.
     */
    public ArrayList<Integer> getPrintedItems  ()
    {
        ArrayList<Integer> spos = new ArrayList<> ();
        for (Map.Entry<Integer, Boolean> entry : printed_position.entrySet())
        {
            if (entry.getValue ())
                spos.add (entry.getKey ());
        }
        return spos;
    }

    /**
     * True if any album is currently marked printed in local state.
     */
    public boolean printedShot ()
    {
        for (Map.Entry<Integer, Boolean> entry : printed_position.entrySet())
        {
            if (entry.getValue ())
                return true;
        }
        return false;
    }

    /**
     * Removing every key lets the next bind seed printed state from the cursor again, unlike
     * clearPrinted, which keeps keys with value false.
     */
    public void clear_printed ()
    {
        printed_position.clear ();
    }

    /**
     * Replaces local printed state with the given album ids, all marked true; nothing is redrawn
     * here.
     */
    public void setPrintedItems  (ArrayList<Integer> positions)
    {
        printed_position.clear ();
        for (int i = 0; i < positions.size(); i++)
            printed_position.put (positions.get (i), true);
    }

    /**
     * Restores a selection of adapter positions and enters MODE_SELECT when it is non-empty,
     * without calling the mode listener or recomputing selected_all.
     */
    public void setSelectedItems  (ArrayList<Integer> positions)
    {
        selected_position.clear ();
        for (int i = 0; i < positions.size(); i++)
            selected_position.put (positions.get (i), true);
        //* save mode select */
        if (positions.size () > 0)
            mode = MODE_SELECT;
    }

    public void setIndexOpenAlbum (int index)
    {
        index_OpenAlbum = index;
    }

    public void clear_selected ()
    {
        selected_all = false;
        selected_position.clear ();
        setMode (MODE_NONE);
        if (mChangeSelectedModeListener != null)
            mChangeSelectedModeListener.ChangeSelectedMode (false);
    }

    protected int getMode ()
    {
        return mode;
    }

    protected void setMode (int valueMode)
    {
        this.mode = valueMode;
    }

    /**
     * Changes the printed flag of the album in index_OpenAlbum. An absent key is only stored when
     * PRINTED is true, so marking an unknown album as not printed leaves it to the cursor value on
     * the next bind.
     */
    public void ChangedPrinted (boolean PRINTED)
    {
        if (printed_position.containsKey (index_OpenAlbum))
        {
            if (printed_position.get (index_OpenAlbum) != PRINTED)
                printed_position.put (index_OpenAlbum, PRINTED);
        }
        else  if (PRINTED)
            printed_position.put (index_OpenAlbum, true);

        //visible printed to current position:
        int position = getPositionFromID (index_OpenAlbum);
        if (position != AdapterView.INVALID_POSITION)
            notifyItemChanged (position);
    }

    /**
     * Sets every known album to false and redraws it; the keys stay so that a cursor row with
     * printed true does not switch the marker back on.
     */
    public void clearPrinted ()
    {
        for (Integer key : printed_position.keySet ())
        {
            printed_position.put (key, false);
            //--
            int position = getPositionFromID (key);
            if (position != AdapterView.INVALID_POSITION)
                notifyItemChanged (position);
        }
    }

    /**
     * Linear scan from the first row, leaving the cursor moved; returns
     * AdapterView.INVALID_POSITION (-1) when no row has that _id.
     */
    private int getPositionFromID (int ID)
    {
        int result = AdapterView.INVALID_POSITION;
        mCursor.moveToFirst ();
        int index = 0;
        while (!mCursor.isAfterLast ())
        {
            if (ID == mCursor.getInt (mCursor.getColumnIndexOrThrow("_id")))
            {
                result = index;
                break;
            }
            index++;
            mCursor.moveToNext ();
        }
        return result;
    }

    /**
     * Toggles select-all. When not everything is selected, it marks positions 0 to count-1,
     * redraws all rows and returns true; otherwise it clears the selection, leaves select mode and
     * returns false.
     */
    public boolean changeSelectedItem ()
    {
        if (!selected_all)
        {
            selected_all = true;
            selected_position.clear ();
            for (int i = 0; i < getItemCount(); i++)
                selected_position.put (i, true);
            notifyItemRangeChanged (0, getItemCount());
            //--
            return true;
        }
        clearSelectItems ();
        //--
        return false;
    }

    public void clearSelectItems ()
    {
        // Redraws every row after clearing, so that no card keeps a stale selection mark.
        clear_selected ();
        notifyItemRangeChanged (0, getItemCount());
    }

    private void showPopupMenu (View view, final int position)
    {
        PopupMenu popup = new PopupMenu (mContext, view);
        popup.getMenuInflater ().inflate (R.menu.recyclerview_library_menu, popup.getMenu ());
        MenuItem item_send   = popup.getMenu().findItem (R.id.ALIB_item_send);
        MenuItem item_export = popup.getMenu().findItem (R.id.ALIB_item_export);
        mCursor.moveToPosition (position);
        String [] keys = {String.valueOf (mCursor.getInt (mCursor.getColumnIndexOrThrow ("_id"))),
                String.valueOf (mCursor.getLong (mCursor.getColumnIndexOrThrow ("date")))};
        boolean EXIST;
        // Export and send are disabled for albums without a thumbnail PNG; delete, description and
        // import stay available.
        EXIST = FileAlbumExist (keys [0], keys [1]);
        item_export.setEnabled (EXIST);
        item_send.setEnabled (EXIST);
        //--
        popup.setOnMenuItemClickListener (item ->
        {
            //--
            switch (item.getItemId ())
            {
                case R.id.ALIB_item_delete:
                    DialogDelete_open (position);
                    break;

                case R.id.ALIB_item_description:

                    if (mDescriptionAlbumListener != null)
                    {
                        mCursor.moveToPosition (position);
                        String description = mCursor.getString (mCursor.getColumnIndexOrThrow ("info"));
                        // A null info column becomes "", and other text is trimmed before it
                        // reaches the listener.
                        if (description != null)
                            description = description.trim ();
                        else
                            description = "";
                        long mID = mCursor.getLong (mCursor.getColumnIndexOrThrow ("_id"));
                        mDescriptionAlbumListener.DescriptionAlbum (description, mID);
                    }
                    break;

                case R.id.ALIB_item_import:
                    if (mImportAlbumListener != null)
                        mImportAlbumListener.ImportAlbum ();
                    break;

                case R.id.ALIB_item_export:
                {
                    if (mExportAlbumListener != null)
                    {
                        ArrayList<Integer> mExportID = getIdItem (position);
                        // Starts as the {-100} sentinel meaning all albums, and is replaced by
                        // concrete ids unless every row is selected.
                        int [] id_items = {-100};
                        if (!selected_all)
                        {
                            id_items = new int[mExportID.size()];
                            for (int i = 0; i < mExportID.size(); i++)
                                id_items[i] = mExportID.get(i);
                        }
                        //--
                        mExportAlbumListener.ExportAlbum (id_items);
                    }
                    break;
                }
                case R.id.ALIB_item_send:
                {
                    if (mSendAlbumListener != null)
                    {
                        // getIdItem also sets item_index and removes these ids from
                        // printed_position, just as it does for delete.
                        ArrayList<Integer> mExportID = getIdItem (position);
                        int [] id_items = {-100};
                        if (!selected_all)
                        {
                            id_items = new int[mExportID.size()];
                            for (int i = 0; i < mExportID.size(); i++)
                                id_items[i] = mExportID.get(i);
                        }
                        //--
                        // first non-empty description among the sent albums:
                        String description = "";
                        boolean finded = false;
                        // Walks the rows in cursor order and stops at the first non-empty info.
                        // Example: ids {7, 3} with rows ordered 3 (info "") then 7 (info "Trip ")
                        // give "Trip".
                        mCursor.moveToFirst ();
                        while (!mCursor.isAfterLast ())
                        {
                            int _id = mCursor.getInt (mCursor.getColumnIndexOrThrow ("_id"));
                            // With the sentinel, every row is a candidate; otherwise only rows
                            // whose _id appears in id_items are.
                            if (id_items[0] == -100)
                            {
                                String info = mCursor.getString (mCursor.getColumnIndexOrThrow ("info"));
                                finded = !Constants.isEmpty (info);
                                if (finded)
                                {
                                    description = info.trim ();
                                    break;
                                }
                            }
                            else
                            {
                                for (int k : id_items)
                                {
                                    if (_id == k)
                                    {
                                        String info = mCursor.getString (mCursor.getColumnIndexOrThrow ("info"));
                                        finded = !Constants.isEmpty (info);
                                        if (finded)
                                        {
                                            description = info.trim ();
                                            break;
                                        }
                                    }
                                }
                                // Stops the outer row loop once the inner id loop has found a
                                // description.
                                if (finded)
                                    break;
                            }
                            mCursor.moveToNext ();
                        }
                        mSendAlbumListener.SendAlbum (id_items, description);
                    }
                    break;
                }
            }
            return true;
        });
        popup.show ();
    }

    public Cursor swapCursor (Cursor cursor)
    {
        // Returns null for the same cursor, so the caller must not close it; otherwise it returns
        // the previous cursor for the caller to handle.
        if (mCursor == cursor)
            return null;
        //--
        Cursor temp = mCursor;
        this.mCursor = cursor;
        if (cursor != null)
        {
            // Redraws only the album last opened through showShotsAlbum.
            if (swap_action == SWAP_UPDATE)
                notifyItemChanged (getPositionFromID (index_OpenAlbum));

            if (swap_action == SWAP_ALL || swap_action == SWAP_FIND || swap_action == SWAP_DATE)
                notifyDataSetChanged ();

            if (swap_action == SWAP_RESTORE || swap_action == SWAP_IMPORT)
                notifyDataSetChanged ();

            if (swap_action == SWAP_DELETE)
            {
                // Removes from the highest position down so earlier removals do not shift later
                // ones; e.g. item_index {2, 5} removes 5 and then 2. The array must have been
                // filled by getIdItem, which deleteItem calls.
                for (int i = item_index.length - 1; i >= 0; i--)
                    notifyItemRemoved (item_index [i]);
                //--
                int ITEM_COUNT = getItemCount ();
                // Rows from the first removed position onward are rebound so their captured
                // positions match the new order; an empty result uses a full refresh instead.
                if (ITEM_COUNT > 0)
                    notifyItemRangeChanged (item_index[0], ITEM_COUNT);
                else notifyDataSetChanged ();
            }
        }
        return temp;
    }

    /**
     * Must be called before swapCursor, using one of the SWAP_ constants.
     */
    public void setSwapAction (int action)
    {
        swap_action = action;
    }

    /**
     * Looks up each card's child views once, so binding does not call findViewById again.
     */
    public static class LibraryHolder extends RecyclerView.ViewHolder
    {
        public TextView tv_description, tv_count, tv_created, tv_updated;
        public ImageView image, image_menu;
        ImageView image_selected;
        ImageView image_printed_off;
        ImageView image_printed_on;

        public LibraryHolder (View itemView)
        {
            super(itemView);
            image       = itemView.findViewById (R.id.image_lib);
            image_menu  = itemView.findViewById (R.id.action_lib);
            tv_count       = itemView.findViewById (R.id.textview_count);
            tv_created     = itemView.findViewById (R.id.textview_created_data);
            tv_updated     = itemView.findViewById (R.id.textview_updated_data);
            tv_description = itemView.findViewById (R.id.textview_description_data);
            image_selected   = itemView.findViewById (R.id.image_selected);
            image_printed_off = itemView.findViewById (R.id.image_oval);
            image_printed_on = itemView.findViewById (R.id.image_printed);
        }
    }

    /**
     * Replaces the cursor without any notification; the caller has to refresh the views itself.
     */
    public void updateCursorData (Cursor SET)
    {
        if (mCursor != SET)
            mCursor = SET;
    }

    /**
     * Redraws the row whose _id matches, found by a linear scan; it does nothing for a null or
     * empty cursor or an unknown id.
     */
    public void updateItemById (long ID)
    {
        if (mCursor == null || mCursor.getCount () <= 0)
            return;
        //--
        mCursor.moveToFirst ();
        int index = 0;
        while (!mCursor.isAfterLast ())
        {
            long _id = mCursor.getLong (mCursor.getColumnIndexOrThrow ("_id"));
            if (_id == ID)
            {
                notifyItemChanged (index);
                return;
            }
            mCursor.moveToNext ();
            index++;
        }
    }

    /**
     * Albums with no shots do not open. Otherwise index_OpenAlbum records the _id, so later
     * ChangedPrinted and SWAP_UPDATE calls target this album.
     */
    public void showShotsAlbum (int position)
    {
        mCursor.moveToPosition (position);
        int  shots_count = mCursor.getInt (mCursor.getColumnIndexOrThrow("shots_count"));
        if (shots_count == 0)
            return;
        //--
        index_OpenAlbum = mCursor.getInt (mCursor.getColumnIndexOrThrow ("_id"));
        //opening albums:
        String [] keys = {String.valueOf (mCursor.getInt (mCursor.getColumnIndexOrThrow ("_id"))),
                String.valueOf (mCursor.getLong (mCursor.getColumnIndexOrThrow ("date")))};
        if (mOpenAlbumListener != null)
            mOpenAlbumListener.OpenAlbum (keys);
    }

    private void DialogDelete_open (final int position)
    {
        String DLG_caption = mContext.getResources ().getString (R.string.ALIB_DLG_DELETE_caption);
        String DLG_message = mContext.getResources ().getString (R.string.ALIB_DLG_DELETE_message);

        // In select mode with more than one selected card, the message shows how many, e.g. "...
        // (3)?".
        if (getMode () == MODE_SELECT  && selected_position.size() > 1)
            DLG_message =  mContext.getResources ().getString (R.string.ALIB_DLG_DELETE_message1) + " (" + selected_position.size() + ")?";

        AlertDialog.Builder builder = new AlertDialog.Builder (mContext);

        builder.setTitle (DLG_caption);
        builder.setMessage (DLG_message);
        builder.setCancelable (true);

        // Confirming deletes the tapped row, or every selected row when in select mode; cancelling
        // does nothing.
        builder.setPositiveButton (R.string.ALIB_DLG_DELETE_buttonOK, (dialog, id) ->
                deleteItem (position));
        builder.setNegativeButton (R.string.ALIB_DLG_DELETE_buttonNO, (dialog, id) ->
        {});
        //--
        AlertDialog mDialog = builder.create ();
        mDialog.getWindow ().setBackgroundDrawableResource (R.color.colorPanel);
        mDialog.getWindow ().getAttributes ().windowAnimations = R.style.DialogAnimation;
        //--
        mDialog.show ();
    }

    public void deleteItem (int position)
    {
        // SWAP_DELETE is set before the listener runs, so the swapCursor the host makes afterwards
        // animates removals.
        swap_action = SWAP_DELETE;
        // Must run before clear_selected, because it reads the mode and selection that
        // clear_selected resets.
        ArrayList<Integer> mExportID = getIdItem (position);
        //--
        if (mExportID.size () > 0 && mDeleteItemListener != null)
            mDeleteItemListener.DeleteItems (mExportID);
        //--
        clear_selected ();
    }

    /**
     * Checks for the same <_id>_<date>.png thumbnail that onBindViewHolder loads.
     */
    private boolean FileAlbumExist (String NAME, String DATE)
    {
        String mPathImage = DIRECTORY_SHOTS  + NAME + "_" + DATE + ".png";
        return new File (mPathImage).exists ();
    }

    /**
     * Collects album ids for an action: the tapped row outside select mode, otherwise every key in
     * selected_position, including keys with value false. Each id is removed from
     * printed_position, and the matching positions are stored in ascending order in item_index for
     * swapCursor.
     */
    private ArrayList<Integer> getIdItem (int position)
    {
        ArrayList<Integer> mArrayListPosition = new ArrayList<> ();
        ArrayList<Integer> mArrayListItemID   = new ArrayList<> ();
        if (getMode () == MODE_NONE )
        {
            mCursor.moveToPosition (position);
            int _id   = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
            //--
            printed_position.remove (_id);
            mArrayListItemID.add (_id);
            //--
            item_index = new int[1];
            item_index [0] = position;
        }
        else if (getMode () == MODE_SELECT)
        {
            for (Integer pos : selected_position.keySet ())
            {
                mCursor.moveToPosition (pos);
                int _id = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
                //--
                printed_position.remove (_id);
                mArrayListPosition.add (pos);
                mArrayListItemID.add (_id);
            }
            // Sorting keeps item_index ascending, which swapCursor's reverse loop relies on; the
            // ids keep HashMap order.
            Collections.sort (mArrayListPosition, (pos1, pos2) ->
                    Long.compare (pos1, pos2));

            item_index = new int[mArrayListPosition.size ()];
            for (int i = 0; i < mArrayListPosition.size (); i++)
                item_index [i] = mArrayListPosition.get (i);
        }
        return mArrayListItemID;
    }

}
