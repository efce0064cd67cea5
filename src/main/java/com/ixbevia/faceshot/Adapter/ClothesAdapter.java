/*
 * Shows a collapsible, sectioned list of clothing images in a RecyclerView, with one section per
 * subdirectory of the clothes directory and one row per PNG file inside it. BDClothes holds the
 * sections and maps the flat adapter position (header, then that section's items, then the next
 * header) to headers and items. ReloadAdapter rebuilds that model from disk; the popup menus and
 * dialogs then move, delete and rename files and directories, update the model and send the
 * matching notify calls. fileNameEditorView holds the path of the image last opened in the editor,
 * and its item's beforePath keeps the path it was opened under. getFileNameEditorView uses that to
 * report whether the opened image was moved, renamed or deleted.
 */
package com.ixbevia.faceshot.Adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.ImageLoader;
import com.ixbevia.faceshot.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("ALL")
public class ClothesAdapter extends RecyclerView.Adapter<ClothesAdapter.ClothesViewHolder> {
    //----------------- Внутренние классы ------------------------
    public class ClothesInfo
    {
        /**
         * pathImage is where the file is now; beforePath starts equal to it and keeps the path the
         * editor knows after a move or a section rename, so getAfterPath can map the old path to
         * the new one.
         */
        private String pathImage;
        private String beforePath;
        private String name;

        public ClothesInfo(String PathImage)
        {
            pathImage = PathImage;
            beforePath = PathImage;
            name = new File(pathImage).getName();
            // Drops the extension only when the dot is not the first character, so "coat.png"
            // becomes "coat" but ".png" keeps its full name.
            int lastDot = name.lastIndexOf(".");
            if (lastDot > 0)
                name = name.substring(0, lastDot);
        }
    }
    /**
     * A section starts collapsed (hidden = true); collapsed sections still take their item
     * positions, and onBindViewHolder shows those rows as GONE.
     */
    public class ClothesSection
    {
        public String nameSection;
        public List<ClothesInfo> clothes;
        public boolean hidden = true;

        public ClothesSection(String Section)
        {
            nameSection = Section;
            clothes = new ArrayList<ClothesInfo>();
        }

        public void addClothes(String PathImage)
        {
            clothes.add(new ClothesInfo(PathImage));
        }
        /**
         * Clearing also collapses the section, because an empty section has nothing to expand.
         */
        public void clearClothes()
        {
            hidden = true;
            clothes.clear();
        }
    }
    // Flat list positions: each section header is followed by its clothes items
    public class BDClothes
    {
        /**
         * The flat position of a section's header is the sum of (1 + item count) over all sections
         * before it.
         */
        public List<ClothesSection> data;

        public BDClothes()
        {
            data = new ArrayList<ClothesSection>();
        }

        /**
         * Returns the index in data, not the flat position; matching is exact and case-sensitive,
         * and -1 means no section has that name.
         */
        private int getIndexByName(String SectionName)
        {
            for(int iRecord = 0; iRecord < data.size(); iRecord++)
            {
                if (data.get(iRecord).nameSection.equals(SectionName))
                {
                    return iRecord;
                }
            }
            return -1;
        }

        /**
         * Walks the sections adding one header plus the item count for each, so with sections A (2
         * items) and B (1 item), B's header is at 3.
         */
        private int getPositionSection(String SectionName)
        {
            int Offset = 0;
            for(ClothesSection sec : bd.data)
            {
                if (sec.nameSection.equals(SectionName))
                {
                    return Offset;
                }
                Offset+= 1 + sec.clothes.size();
            }
            return -1;
        }

        public void addSection(String SectionName)
        {
            ClothesSection cs = new ClothesSection(SectionName);
            data.add(cs);
        }
        public void clearBD()
        {
            for(ClothesSection sec : data)
            {
                sec.clothes.clear();
            }
            data.clear();
        }
        /**
         * Favorites is shown expanded as soon as it gets an item; other sections stay collapsed.
         * The result is section index plus the new item count, which is the item's flat position
         * when the section is at index 0: favorites at index 0 with 3 items returns 3 (header 0,
         * items 1 to 3).
         */
        public int addClothes(String nameSection, String pathImage)
        {
            int iRecord = getIndexByName(nameSection);
            if (iRecord != -1)
            {
                ClothesSection cs = data.get(iRecord);
                if (nameSection.equals("favorites")==true) cs.hidden = false;
                cs.addClothes(pathImage);
                return iRecord + cs.clothes.size();
            }
            return -1;
        }

        /**
         * Returns the index of the section whose item range holds Position, or -1 for a header or
         * out-of-range position. With A (2 items) and B (1 item), A's items are 1 to 2 and B's
         * item is 4, so position 4 gives 1 and position 3 (B's header) gives -1.
         */
        public int getParentPosition(int Position)
        {
            int Offset = 0;
            int currIndex = 0;
            for(ClothesSection sec : data)
            {
                int Next = Offset+1;

                int startPos = Next;
                int endPos = startPos + sec.clothes.size();

                if ((Position >= startPos) && (Position < endPos))
                {
                    return currIndex;
                }

                Offset+= 1 + sec.clothes.size();
                currIndex++;
            }
            return -1;
        }
        /**
         * Same walk as getParentPosition, but returns the section itself, or null for header
         * positions.
         */
        public ClothesSection getParent(int Position)
        {
            int Offset = 0;
            for(ClothesSection sec : data)
            {
                int Next = Offset+1;

                int startPos = Next;
                int endPos = startPos + sec.clothes.size();

                if ((Position >= startPos) && (Position < endPos))
                {
                    return sec;
                }

                Offset+= 1 + sec.clothes.size();
            }
            return null;
        }
        /**
         * Returns a section only when iPosition is exactly a header's flat position; item
         * positions give null.
         */
        public ClothesSection getSection(int iPosition)
        {
            int iRecord = 0;
            for(ClothesSection sec : data)
            {
                if (iRecord == iPosition)
                {
                    return sec;
                }
                iRecord+= 1 + sec.clothes.size();
            }
            return null;
        }
        /**
         * Swaps favorites with whatever is at index 0, so the old first section takes favorites'
         * old place. Several methods then read favorites at index 0 or position 0.
         */
        public void moveFavoritesToFirst()
        {
            for(int iRecord = 0; iRecord < data.size(); iRecord++)
            {
                if (data.get(iRecord).nameSection.equals("favorites"))
                {
                    Collections.swap(data, iRecord, 0);
                    return;
                }
            }
        }
        public int getCount()
        {
            int Count = data.size();
            for(ClothesSection sec : data)
            {
                Count+= sec.clothes.size();
            }
            return Count;
        }
        /**
         * Any position that is not an item, including one out of range, counts as a section
         * header.
         */
        public int getTypeData(int iPosition)
        {
            ClothesInfo clInfo = getClothesInfo(iPosition);
            if (clInfo != null) return TYPE_CLOTHES;
            return TYPE_SECTION;
        }
        /**
         * A header position removes the whole section along with its items. An item position
         * removes only that item and collapses the section when it empties. iPositionRecord counts
         * sections only, while iCounterRecord counts flat rows.
         */
        public void removeData(int iPosition)
        {
            int iCounterRecord = 0;
            int iPositionRecord = 0;
            for(ClothesSection sec : data)
            {
                if (iCounterRecord == iPosition)
                {
                    sec.clearClothes();
                    data.remove(iPositionRecord);
                    break;
                }
                iPositionRecord++;
                iCounterRecord++;
                int iRecord = 0;
                for(ClothesInfo cl : sec.clothes)
                {
                    if (iCounterRecord == iPosition)
                    {
                        sec.clothes.remove(iRecord);
                        if (sec.clothes.size() == 0) sec.hidden = true;
                        return;
                    }
                    iRecord++;
                    iCounterRecord++;
                }
            }
        }
        /**
         * The counter passes the header before each section's items, so item k (from 0) of a
         * section whose header is at h is found at h + 1 + k.
         */
        public ClothesInfo getClothesInfo(int iPosition)
        {
            int iCounterRecord = 0;
            for(ClothesSection sec : data)
            {
                iCounterRecord++;
                for(ClothesInfo cl : sec.clothes)
                {
                    if (iCounterRecord == iPosition)
                    {
                        return cl;
                    }
                    iCounterRecord++;
                }
            }
            return null;
        }

        /**
         * Maps the path an image was opened under to its current path; null when no item has that
         * beforePath.
         */
        public String getAfterPath(String BeforePath)
        {
            for(ClothesSection sec : data)
            {
                for(ClothesInfo cl : sec.clothes)
                {
                    if (cl.beforePath.equals(BeforePath))
                        return cl.pathImage;
                }
            }
            return null;
        }

        /**
         * Returns "*" for header positions, the same marker changedFileEditor treats as "no file
         * open".
         */
        public String getBeforePath(int iPosition)
        {
            ClothesInfo cl = getClothesInfo(iPosition);
            if (cl != null) return cl.beforePath;
            return "*";
        }
        public String getPathImg(int iPosition)
        {
            ClothesInfo cl = getClothesInfo(iPosition);
            if (cl != null) return cl.pathImage;
            return "*";
        }
        public void setBeforePath(String PathImg, String BeforePathImg)
        {
            for(ClothesSection sec : data)
            {
                for(ClothesInfo cl : sec.clothes)
                {
                    if (cl.pathImage.equals(PathImg))
                    {
                        cl.beforePath = BeforePathImg;
                        return;
                    }
                }
            }
        }
        /**
         * Does the same as setBeforePath, except that null arguments are ignored.
         */
        public void replaceBeforePath(String AfterPath, String PathToFind)
        {
            if (AfterPath == null) return;
            if (PathToFind == null) return;
            for(ClothesSection sec : data)
            {
                for(ClothesInfo cl : sec.clothes)
                {
                    if (cl.pathImage.equals(AfterPath))
                    {
                        cl.beforePath = PathToFind;
                        return;
                    }
                }
            }
        }

    }
    //------------------------------------------------------------

    public ClothesAdapter(Context context, boolean create)
    {
        // Sizes are converted from dp to pixels. At density 2, the bounds are 120, the margin 20
        // and the font 40, giving a radius of (120 - 40) / 2 = 40. The division is done on ints
        // before the result is stored as a float.
        imgSection_boundsImgSection = Math.round(context.getResources().getDisplayMetrics().density * 60f);
        imgSection_marginImgSection = Math.round(context.getResources().getDisplayMetrics().density * 10f);
        imgSection_fontSizeSection = Math.round(context.getResources().getDisplayMetrics().density * 20f);
        imgSection_radiusSection = (imgSection_boundsImgSection - (imgSection_marginImgSection*2)) / 2;

        this.context = context;
        bd = new BDClothes();
        CLOTHES_PATH = Constants.getDirectoryClothes(context);
        // The first ReloadAdapter call does not fire the reload listener. With create true the
        // model stays empty until ReloadAdapter is called.
        initiate_adapter = true;
        if (!create)
            ReloadAdapter();
    }

    public interface OnClickItemListener {
        void onItemClick(String pathImage);
    }
    public interface OnReloadItemsListener {
        void ReloadItems();
    }

    static final int TYPE_CLOTHES = 0;
    static final int TYPE_SECTION = 1;

    private Context context;
    public  BDClothes bd;
    public  String CLOTHES_PATH;

    private Bitmap imgSection;
    private int imgSection_boundsImgSection;
    private int imgSection_marginImgSection;
    private int imgSection_fontSizeSection;
    private float imgSection_radiusSection;

    private OnClickItemListener mClickItemListener;
    /**
     * Called by ReloadAdapter on every reload except the first one after construction.
     */
    OnReloadItemsListener mOnReloadItemsListener;
    EditText editValue;
    /**
     * Name of the section being renamed. Together with active_dialog it lets checkDialog reopen
     * the rename dialog.
     */
    public String renamedSection = null;
    /**
     * Text to prefill in the rename dialog instead of the current name. A long press on a header
     * clears it.
     */
    public String newSectionName = null;
    public  int active_dialog = DIALOG_NONE;
    static final int DIALOG_NONE = 0;
    static final int DIALOG_RENAMED = 1;
    /**
     * Non-null while the rename dialog is open, which stops a second one from being created.
     */
    AlertDialog dialog_rename;
    /**
     * Both flags stay set until the owner resets them with the setters. getFileNameEditorView
     * reads them.
     */
    boolean section_deleted = false;
    boolean section_renamed = false;
    private boolean initiate_adapter;
    /**
     * Path of the image shown in the editor; "*" means none. The adapter sets it on thumbnail
     * clicks, and the owner sets it through setFileNameEditorView.
     */
    private String fileNameEditorView;

    //===================== ClothesViewHolder =========================================================

    public static class ClothesViewHolder extends RecyclerView.ViewHolder {
        /**
         * One layout serves both row types. Only the views for the given type are looked up, so
         * arrow is null on item holders and action is null on header holders.
         */
        public TextView title;
        public ImageView thumbnail;
        public ImageView arrow;
        public ImageView action;
        public RelativeLayout layout_section;
        public CardView layout_info;

        public void setSectionView(boolean Value)
        {
            if (Value)
            {
                layout_section.setVisibility(View.VISIBLE);
                layout_info.setVisibility(View.GONE);
            }
            else
            {
                layout_section.setVisibility(View.GONE);
                layout_info.setVisibility(View.VISIBLE);
            }
        }
        public ClothesViewHolder(View view, int iTypeData) {
            super(view);
            layout_section = (RelativeLayout) view.findViewById(R.id.layout_section);
            layout_info = (CardView) view.findViewById(R.id.layout_info);
            if (iTypeData == TYPE_SECTION) {
                title = (TextView) view.findViewById(R.id.title_section);
                thumbnail = (ImageView) view.findViewById(R.id.image_section);
                arrow = (ImageView) view.findViewById(R.id.arrow);
            }
            if (iTypeData == TYPE_CLOTHES){
                title = (TextView) view.findViewById(R.id.title_info);
                thumbnail = (ImageView) view.findViewById(R.id.image_info);
                action = (ImageView) view.findViewById(R.id.action);
            }
        }
    }
    //====================================================================================

    //============================== Private =============================================

    private boolean DeleteDataBD(int iPosition)
    {
        // The parent section must be found before removal, while the position still maps to it.
        // This method expects an item position: a header gives -1 here and data.get would then
        // throw.
        int SectionPosition = bd.getParentPosition(iPosition);

        bd.removeData(iPosition);
        notifyItemRemoved(iPosition);

        ClothesSection sec = bd.data.get(SectionPosition);
        int CountInSection = sec.clothes.size();
        if (CountInSection == 0)
        {
            if (sec.nameSection.compareToIgnoreCase("favorites") != 0)
            {
                // An emptied ordinary section is deleted from disk and from the model. Its header
                // sat right before the only item, so it is notified at iPosition - 1. The return
                // value true tells deleteItem to start refreshing one row earlier.
                Constants.DeleteDirectory(Constants.getDirectoryClothes(context) + sec.nameSection);
                bd.data.remove(SectionPosition);
                notifyItemRemoved(iPosition-1);
                return true;
            }
            else
                sec.hidden = true;
            {
                // Favorites is never removed, only collapsed; position 0 is its header because
                // moveFavoritesToFirst put it first.
                notifyItemChanged(0);
            }
        }

        return false;
    }

    /**
     * True when the editor's file lies directly in that section's directory. With the clothes
     * directory "/c/" and the file "/c/shirts/a.png", the section "shirts" matches "/c/shirts".
     */
    private boolean changedFileEditor(String NameSection){
        if (fileNameEditorView.equals("*") == true) return false;
        String DirSection = Constants.getDirectoryClothes(context)+NameSection;
        int indexDiv = fileNameEditorView.lastIndexOf(File.separator);
        String DirFileNameEditing = fileNameEditorView.substring(0, indexDiv);
        if (DirSection.equals(DirFileNameEditing) == true) return true;
        return false;
    }
    private void showPopupMenu(View view, int iPosition) {
        // inflate menu
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.recyclerview_clothes_menu, popup.getMenu());

        ClothesSection sec = bd.getParent(iPosition);
        // In the favorites section the first menu entry is disabled.
        if (sec != null) if (sec.nameSection.equals("favorites") == true)
            popup.getMenu().getItem(0).setEnabled(false);

        popup.setOnMenuItemClickListener((MenuItem menuItem) -> {
            switch (menuItem.getItemId()) {
                case R.id.action_add_favourite:
                    copyToFavorites(iPosition);
                    return true;
                case R.id.action_remove:
                    boolean success = false;
                    ClothesInfo clInfo = bd.getClothesInfo(iPosition);
                    if (clInfo != null) {
                        success = true;
                        // An item whose original path is open in the editor cannot be deleted; a
                        // message is shown and the file is left as it is.
                        if (fileNameEditorView.equals(clInfo.beforePath) == true) {
                            String strTextMessage = "Одежда " + clInfo.name + " используется.\n" +
                                    "Удаление невозможно.";
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                                    .setMessage(strTextMessage)
                                    .setTitle("Удаление")
                                    .setPositiveButton("OK", null);
                            alertDialog.create().show();
                            success = false;
                        }
                    }
                    if (success) {
                        File NewNameFile = new File(clInfo.pathImage);
                        if (NewNameFile.exists()) {
                            // The file is deleted before the model row so the list never shows a
                            // row for a missing file. deleteItem then updates the model and the
                            // notifications.
                            NewNameFile.delete();
                        }
                        deleteItem(iPosition);
                    }
                    return true;
                default:
            }
            return false;
        });

        // show menu
        popup.show();
    }
    /**
     * Moves an image into favorites by copying it, removing the old row, adding a favorites row,
     * and then deleting the source file.
     */
    private void copyToFavorites(int iPosition)
    {
        ClothesInfo cl = bd.getClothesInfo(iPosition);
        if (cl == null) return;

        String srcPathImg = cl.pathImage;
        String beforePath = cl.pathImage;
        String nameImg = new File(srcPathImg).getName();
        nameImg = nameImg.replace(".png", "");
        String destPathImg = Constants.getDirectoryClothes(context)+"favorites/"+nameImg;
        // Appends "_" until the name is free. If "coat.png" and "coat_.png" both exist, the target
        // becomes "coat__.png".
        while (true){
            if ((new File(destPathImg+".png")).exists())
                destPathImg = destPathImg + "_"; else break;
        }
        destPathImg += ".png";

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcPathImg);
            out = new FileOutputStream(destPathImg);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            out.flush();
            out.close();
            out = null;

            in.close();
            in = null;

            // The old row is removed first because removing it may also remove its now-empty
            // section, which shifts positions before the new favorites row is added.
            DeleteDataBD(iPosition);

            // Reads whether favorites was empty, which assumes favorites is at index 0. This must
            // be read before addClothes, because addClothes unhides favorites.
            boolean FavoritesSectionWithNoContent = bd.data.get(0).hidden;
            int PositionFirstSection = 0;
            int iPositionNew = ClothesAdapter.this.bd.addClothes("favorites", destPathImg);
            // Keeps the source path as beforePath so getAfterPath and getFileNameEditorView can
            // follow an editor file that was moved into favorites.
            bd.setBeforePath(destPathImg, beforePath);
            notifyItemInserted(iPositionNew);

            // When favorites had been empty its header changes too, so every row from 0 is
            // refreshed; otherwise only the rows from the new item onward are refreshed.
            if (FavoritesSectionWithNoContent)
            {
                bd.data.get(PositionFirstSection).hidden = false;
                notifyItemRangeChanged(0, ClothesAdapter.this.getItemCount());
            }
            else
                notifyItemRangeChanged(iPositionNew, ClothesAdapter.this.getItemCount());

            File fileImgSource = new File(srcPathImg);
            if (fileImgSource.exists()) {
                fileImgSource.delete();
            }
        }  catch (IOException e) {
        }
    }

    private void showSectionMenu(View view, int iPosition) {
        ClothesSection sec = bd.getSection(iPosition);
        // Favorites cannot be renamed or deleted, so no menu is shown for its header.
        if (sec.nameSection.equals("favorites"))
            return;

        // inflate menu
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.sectionclothes_menu, popup.getMenu());

        popup.setOnMenuItemClickListener((MenuItem menuItem) -> {
            switch (menuItem.getItemId()) {
                case R.id.item_section_rename:
                    openDialogRenameSection(iPosition);
                    return true;
                case R.id.item_section_delete:
                    ClothesSection section = bd.getSection(iPosition);
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle(context.getResources().getString(R.string.dd_caption));
                    String Message = context.getResources().getString(R.string.dd_message) + " " + section.nameSection.toUpperCase() + "?";
                    alertDialog.setMessage(Message);
                    alertDialog.setPositiveButton(context.getResources().getString(R.string.dd_buttonok), (dialog, id) -> {
                        // The section object is taken when the menu item is clicked, so the
                        // confirmation deletes the section the user saw.
                        deleteSection(section, iPosition);
                    });
                    alertDialog.setNegativeButton(context.getResources().getString(R.string.dd_buttoncancel), (dialog, id) -> {
                    });
                    AlertDialog alert11 = alertDialog.create();
                    alert11.getWindow().setBackgroundDrawableResource(R.color.colorPanel);
                    alert11.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;     //style id
                    alert11.setCancelable(false);
                    alert11.show();
                    return true;
                default:
            }
            return true;
        });

        // show menu
        popup.show();
    }
    //=====================================================================================

    public void setOnReloatItemsListener(OnReloadItemsListener mOnReloadItemsListener)
    {
        this.mOnReloadItemsListener = mOnReloadItemsListener;
    }
    public void addOnClickItemListener(OnClickItemListener mClickItemListener)
    {
        this.mClickItemListener = mClickItemListener;
    }

    /**
     * Rebuilds the whole model from the file system, so any changes made only in memory, such as
     * expanded sections, are lost.
     */
    public void ReloadAdapter()
    {
        bd.clearBD();

        File cldir = new File(CLOTHES_PATH);
        for (final File album_dir : cldir.listFiles()) {
            // Only subdirectories become sections; loose files in the root are skipped.
            if (!album_dir.isDirectory()) {
                continue;
            }

            File[] sections_files = new File(album_dir.getPath() + "/").listFiles(
                    new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".png");
                        }
                    }
            );

            // listFiles returns null only when the directory cannot be read. An empty directory
            // still becomes a section with no items.
            if (sections_files == null) {
                continue;
            }

            String NameSection = album_dir.getName();
            bd.addSection(NameSection);
            for (File current_file : sections_files) {
                if (!current_file.isDirectory()) {
                    bd.addClothes(NameSection,current_file.getPath());
                }
            }
        }

        // listFiles order is unspecified, so only favorites has a fixed place (first); the other
        // sections keep whatever order the file system gave.
        bd.moveFavoritesToFirst();

        if (initiate_adapter == false)
        {
            if (mOnReloadItemsListener != null) mOnReloadItemsListener.ReloadItems();
        }

        notifyDataSetChanged();

        // Cleared after the first run, so later reloads do notify mOnReloadItemsListener.
        initiate_adapter = false;
    }

    @Override
    public ClothesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_clothes, parent, false);

        return new ClothesViewHolder(itemView, viewType);
    }

    /**
     * iPosition is captured by the click and gesture handlers, which therefore act on the flat
     * position at bind time.
     */
    @Override
    public void onBindViewHolder(final ClothesViewHolder holder, final int iPosition) {
        ClothesInfo clInfo = bd.getClothesInfo(iPosition);
        if (clInfo != null) {
            ClothesSection sec = bd.getParent(iPosition);
            // Items in a collapsed section stay in the item count but are bound with both layouts
            // GONE, so they take no space.
            if ((sec != null) && (sec.hidden)) {
                holder.layout_info.setVisibility(View.GONE);
                holder.layout_section.setVisibility(View.GONE);
            } else {
                holder.title.setText(clInfo.name);

                ImageLoader.fetchImage(clInfo.pathImage, holder.thumbnail, 200);

                holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mClickItemListener != null) {
                            String beforePath = bd.getBeforePath(iPosition);
                            String pathImg = bd.getPathImg(iPosition);
                            // Clicking another image makes its current path the editor file.
                            // Clicking the image already open under its original path leaves
                            // fileNameEditorView as it was.
                            if (beforePath.equals(fileNameEditorView) == false) {
                                fileNameEditorView = pathImg;
                            }
                            if (mClickItemListener != null) mClickItemListener.onItemClick(pathImg);
                        }
                    }
                });

                holder.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPopupMenu(holder.action, iPosition);
                    }
                });

                holder.setSectionView(false);
            }
        } else {
            // Header rows draw a round badge with the first letter of the displayed name. For
            // favorites that name is the localized string, drawn on a filled accent circle; other
            // sections get an outlined circle.
            ClothesSection section = bd.getSection(iPosition);
            String nameSection = section.nameSection.toUpperCase();
            if (nameSection.equals("FAVORITES")) {
                nameSection = context.getResources().getString(R.string.favorites_clothes);
            }
            holder.title.setText(nameSection);

            // A new bitmap is made on every bind, so a recycled holder never keeps another
            // section's badge.
            imgSection = Bitmap.createBitmap(imgSection_boundsImgSection, imgSection_boundsImgSection, Bitmap.Config.ARGB_8888);
            imgSection.eraseColor(Color.TRANSPARENT);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.color_text_clothesinfo));
            paint.setStrokeWidth(3f);
            paint.setTextSize(imgSection_fontSizeSection);

            boolean filledStyle = false;
            Canvas canvas = new Canvas(imgSection);
            if (section.nameSection.equals("favorites")) {
                filledStyle = true;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorAccent));
                canvas.drawCircle((float) imgSection_boundsImgSection / 2f, (float) imgSection_boundsImgSection / 2f, imgSection_radiusSection, paint);
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.color_text_clothesinfo));
            paint.setStrokeWidth(3f);
            if (filledStyle == false) {
                canvas.drawCircle((float) imgSection_boundsImgSection / 2f, (float) imgSection_boundsImgSection / 2f, imgSection_radiusSection, paint);
            }

            String strGet = nameSection.substring(0, 1).toUpperCase();
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(imgSection_fontSizeSection);
            Rect textBounds = new Rect();
            paint.getTextBounds(strGet, 0, strGet.length(), textBounds);
            // The letter is centred on its measured bounds. With bounds 120 and a text height of
            // 30, the baseline is at 120 - (120 - 30) / 2 = 75, so the glyph spans 45 to 75.
            float xText = (imgSection_boundsImgSection - textBounds.width()) / 2;
            float yText = imgSection_boundsImgSection - (imgSection_boundsImgSection - textBounds.height()) / 2; // Final y-position of text
            if (filledStyle == true)
                paint.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.album_title));
            canvas.drawText(strGet, xText, yText, paint);

            holder.thumbnail.setImageBitmap(imgSection);

            // The arrow shows the collapsed or expanded state and is updated whenever the header
            // is rebound.
            if (section.hidden)
                holder.arrow.setImageResource(R.drawable.ic_bottomsheet_less);
            else
                holder.arrow.setImageResource(R.drawable.ic_bottomsheet_more);

            GestureDetector GestureDetectorContact = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    super.onSingleTapConfirmed(e);
                    checkHideSection(iPosition);
                    return true;
                }

                // Clearing newSectionName makes a rename opened from a long press start from the
                // current section name.
                public void onLongPress(MotionEvent e) {
                    super.onLongPress(e);
                    newSectionName = null;
                    showSectionMenu(holder.layout_section, iPosition);
                }
            });
            holder.title.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    GestureDetectorContact.onTouchEvent(event);
                    // Returning false lets the row keep handling the touch after the gesture
                    // detector has seen it.
                    return false;
                }
            });

            holder.setSectionView(true);
        }
    }

    @Override
    public int getItemCount() {
        return bd.getCount();
    }
    @Override
    public int getItemViewType(int iPosition) {
        return bd.getTypeData(iPosition);
    }

    public String getAfterPath(String BeforePath)
    {
        return bd.getAfterPath(BeforePath);
    }
    public String getEditValue()
    {
        if (editValue!=null)
        return editValue.getText().toString();
        else
        return null;
    }
    /**
     * Reopens the rename dialog when the state says one was active, for example after the owner
     * recreates its views. newSectionName keeps any text typed earlier.
     */
    public void checkDialog()
    {
        if ((active_dialog == DIALOG_RENAMED) && (renamedSection != null))
        {
            createDialogRenameSection(renamedSection);
        }
    }
    /**
     * Only headers of non-empty sections toggle. The refreshed range covers the header and all its
     * items: a header at 3 with 2 items refreshes positions 3 to 5.
     */
    public void checkHideSection(int iPosition)
    {
        ClothesSection sec = bd.getSection(iPosition);
        if (sec.clothes.size() > 0) {
            sec.hidden = (sec.hidden) ? false : true;
            notifyItemRangeChanged(iPosition, 1+sec.clothes.size());
        }
    }

    /**
     * The name is matched ignoring case, but the stored casing is used. The context must be an
     * Activity for the layout inflater cast.
     */
    public void createDialogRenameSection(String nSection)
    {
        if (dialog_rename != null) return;

        String nameSection = null;
        for (ClothesSection Sect : bd.data) {
            if (Sect.nameSection.equalsIgnoreCase(nSection)) {
                nameSection = Sect.nameSection;
                break;
            }
        }

        if (nameSection == null)
            return;

        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        View viewDialog = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_inputtext, null, false);
        builder1.setView(viewDialog);
        TextView message = (TextView) viewDialog.findViewById(R.id.di_message);
        Button di_buttonOK = (Button) viewDialog.findViewById(R.id.di_buttonOK);
        Button di_buttonCancel = (Button) viewDialog.findViewById(R.id.di_buttonCancel);
        editValue = (EditText) viewDialog.findViewById(R.id.di_edittext);
        if (newSectionName != null)
            editValue.setText(newSectionName);
        else
            editValue.setText(nameSection);
        message.setText(R.string.DLG_RENAMESECTION_message);
        dialog_rename = builder1.create();
        dialog_rename.setTitle(R.string.DLG_RENAMESECTION_caption);
        dialog_rename.getWindow().setBackgroundDrawableResource(R.color.colorPanel);
        dialog_rename.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog_rename.setCancelable(false);
        di_buttonCancel.setOnClickListener((v) -> {
            dialog_rename.dismiss();
            renamedSection = null;
            active_dialog = DIALOG_NONE;
            dialog_rename = null;
        });

        di_buttonOK.setOnClickListener((v) -> {
            // The dialog stays open until renameSection accepts the name, so a rejected name can
            // be edited and tried again.
            if (renameSection(getEditValue())) {
                renamedSection = null;
                dialog_rename.dismiss();
                active_dialog = DIALOG_NONE;
                dialog_rename = null;
            }
        });

        // Set before show so checkDialog can restore the dialog if the owner asks.
        active_dialog = DIALOG_RENAMED;
        dialog_rename.show();
    }
    /**
     * Refreshes every row from the removed position onward, starting one row earlier when the
     * whole section was removed with its last item.
     */
    public void deleteItem(int iPosition)
    {
        int NewPosition = iPosition;
        boolean DeletedEmptySection = DeleteDataBD(iPosition);

        if (DeletedEmptySection == true)
            NewPosition = iPosition -1;

        notifyItemRangeChanged(NewPosition, getItemCount());
    }

    /**
     * Deletes the section directory and model entry, first renaming matching download files as
     * described below.
     */
    void deleteSection(ClothesSection sec, int iPosition)
    {
        String NameSection = sec.nameSection;

        // Once set, section_deleted stays true across later deletes until setDeletedSection resets
        // it.
        if (section_deleted == false)
            section_deleted = changedFileEditor(NameSection);

        // The removed range is the header plus all its items.
        int CountClothes = sec.clothes.size() + 1;
        String DirSection = Constants.getDirectoryClothes(context) + NameSection + "/";

        String DirDest = Constants.getDownloadDirectory();
        File dirDest = new File(DirDest);
        // Download files ending in ".dfs" whose names start with "+" and contain "_<section>_" get
        // the "+" removed. Any file already at the new name is deleted first, so "+x_shirts_1.dfs"
        // replaces "x_shirts_1.dfs".
        String SectionId = "_" + NameSection + "_";
        if (dirDest.exists()) {
            for (File file : dirDest.listFiles()) {
                String ext = Constants.getFileExt(file.getName());
                if (ext.equals(".dfs") == false) continue;
                if (file.getName().startsWith("+") == true) {
                    if (file.getName().contains(SectionId)) {
                        String NewName = DirDest + file.getName().substring(1, file.getName().length());
                        Constants.DeleteFile(NewName);
                        File NewNameFile = new File(NewName);
                        file.renameTo(NewNameFile);
                    }
                }
            }
        }

        Constants.DeleteDirectory(DirSection);
        bd.removeData(iPosition);
        notifyItemRangeRemoved(iPosition,CountClothes);
        notifyItemRangeChanged(iPosition, getItemCount());
    }

    public void openDialogRenameSection(int iPositionSection)
    {
        ClothesSection sec = bd.getSection(iPositionSection);
        renamedSection = sec.nameSection;
        createDialogRenameSection(renamedSection);
    }

    /**
     * Returns true only when the directory was renamed and the model updated. It returns false if
     * the trimmed name already exists exactly, if renamedSection matches no section, or if the
     * name is empty, differs from the old one only in case, is favorites or its localized name, or
     * fails ValidFilename.
     */
    public boolean renameSection(String nSection)
    {
        nSection = nSection.trim();

        if (bd.getIndexByName(nSection) != -1) return false;

        ClothesSection sec = null;
        int iPositionSection = -1;
        for(ClothesSection Sect : bd.data) {
            if (Sect.nameSection.equalsIgnoreCase(renamedSection)) {
                // The flat header position is computed before the name changes, because it is
                // found by name.
                iPositionSection = bd.getPositionSection(Sect.nameSection);
                sec = Sect;
                break;
            }
        }

        if (sec == null) return false;

        String OldName = sec.nameSection;

        if (Constants.isEmpty(nSection)) return false;

        if (OldName.equalsIgnoreCase(nSection)) {
            return false;
        }

        if ((nSection.equalsIgnoreCase("favorites")) || (nSection.equalsIgnoreCase(context.getResources().getString(R.string.favorites_clothes))))
        {
            return false;
        }
        else
        {
            if (Constants.ValidFilename( nSection ))
            {
                String RootDirectory = Constants.getDirectoryClothes(context);
                File dir = new File(RootDirectory+OldName);
                File newName = new File(RootDirectory+nSection);
                dir.renameTo( newName );

                // Only pathImage is moved to the new directory; beforePath keeps the old path so
                // the editor's file can still be mapped with getAfterPath.
                RootDirectory = RootDirectory+nSection+"/";
                for(ClothesInfo cs : sec.clothes)
                {
                    int iDiv = cs.pathImage.lastIndexOf(File.separator);
                    String name = cs.pathImage.substring(iDiv+1);
                    cs.pathImage = RootDirectory + name;
                }

                // Must run while sec.nameSection still holds the old name, since changedFileEditor
                // builds the directory from it.
                if (section_renamed == false)
                    section_renamed = changedFileEditor(sec.nameSection);

                sec.nameSection = nSection;
                notifyItemChanged(iPositionSection);
                return true;
            }
            else
                return false;
        }

    }

    /**
     * Reports what happened to the editor's file. It returns "deleted" after a section delete, and
     * "renamed_" plus the new path after its section was renamed. After a move it returns
     * "removed_" plus the new path: "/c/shirts/a.png" moved to favorites gives
     * "removed_/c/favorites/a.png". Otherwise the stored path is returned unchanged.
     */
    public String getFileNameEditorView() {
        if (section_deleted)
            return "deleted";

        String str = bd.getAfterPath(fileNameEditorView);
        if (str != null)
        {
            if (section_renamed)
                return "renamed_"+str;
            if (fileNameEditorView.equals(str) == false) return "removed_"+str;
        }
        return fileNameEditorView;
    }

    public boolean isRenamedSection() {
        return section_renamed;
    }

    public boolean isDeletedSection() {
        return section_deleted;
    }

    public void setRenamedSection(boolean renamedSection) {
        this.section_renamed = renamedSection;
    }

    public void setDeletedSection(boolean deletedSection) {
        this.section_deleted = deletedSection;
    }

    /**
     * Sets the original path of the item now at pathImage; null arguments are ignored.
     */
    public void updateBeforePath(String pathImage,String beforePath)
    {
        bd.replaceBeforePath(pathImage, beforePath);
    }

    public void setFileNameEditorView(String FileNameEditorView) {
        this.fileNameEditorView = FileNameEditorView;
    }

    /**
     * Returns the stored editor path as it is, with none of the mapping done by
     * getFileNameEditorView.
     */
    public String getBeforePath() {
        return fileNameEditorView;
    }
}
