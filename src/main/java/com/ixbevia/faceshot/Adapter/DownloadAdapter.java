/*
 * Backs a list of downloadable resources, drawing each row from the flags of one ResourceData:
 * process_download, process_unpack, unpack, success and progress. Callers find an item by position
 * or by a case-insensitive file name and change its flags through the setters. Every setter that
 * changes something then calls notifyDataSetInvalidated, so getView redraws the rows from the new
 * state. getView shows at most one status per row: a progress bar first, then an unpack icon, then
 * a success icon, and otherwise the download button. The list given to the constructor is also
 * handed to ArrayAdapter, so ClearItems empties the caller's own list.
 */
package com.ixbevia.faceshot.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.ResourceData;
import com.ixbevia.faceshot.R;

import java.io.File;
import java.util.List;

public class DownloadAdapter extends ArrayAdapter<ResourceData> {

    /**
     * Caches a row's child views in the row's tag, so findViewById runs once per inflated row and
     * not on every rebind.
     */
    static class ViewHolder {
        protected TextView textProgress;
        protected FrameLayout layoutProgress;
        protected ImageView imageSuccess;
        protected ImageView imageUnpack;
        protected TextView resourceName;
        protected TextView resourceType;
        protected ProgressBar progressDownload;
        protected ImageView buttonDownload;
    }

    Context context;
    /**
     * This is the same list object passed to super, and every lookup and getView read it directly.
     */
    List<ResourceData> items;

    public DownloadAdapter(Context context, List<ResourceData> items) {
        super(context, R.layout.item_download, items);
        this.context = context;
        this.items = items;
    }

    /**
     * The guard used before each scan: a null or empty list makes lookups return their not-found
     * value (null, -1 or false) without iterating.
     */
    private boolean itemsExist() {

        return (items != null && items.size() > 0);
    }

    /**
     * Puts every item back to its initial state, covering download and unpack flags, progress and
     * success alike.
     */
    public void ClearDataItems() {

        if (!itemsExist()) return;

        for (ResourceData item : items) {
            item.process_download = false;
            item.process_unpack = false;
            item.progress = 0;
            item.success = false;
            item.unpack = false;
        }

        DownloadAdapter.this.notifyDataSetInvalidated();
    }

    /**
     * Resets download state only on items that have not succeeded, so finished downloads keep
     * their flags. Unpack flags are not touched.
     */
    public void ClearDownloadItems() {

        if (!itemsExist()) return;

        for (ResourceData item : items) {

            if (!item.success) {
                item.process_download = false;
                item.progress = 0;
            }
        }

        DownloadAdapter.this.notifyDataSetInvalidated();
    }

    /**
     * Unlike the other methods this one has no itemsExist guard, so the list must not be null.
     */
    public void ClearItems() {

        items.clear();

        DownloadAdapter.this.notifyDataSetChanged();
    }

    public boolean getActiveDownloadProcess() {

        if (!itemsExist()) return false;

        for (ResourceData item : items) {

            if (item.process_download) return true;
        }

        return false;
    }

    /**
     * A type of -1 matches any item that is unpacking; any other value needs an exact match. For
     * example, type 0 gives true only if an item of type 0 has process_unpack set.
     */
    public boolean getActiveUnpackProcess(int type) {

        if (!itemsExist()) return false;

        for (ResourceData item : items) {

            if (item.process_unpack) {
                if (type == -1) return true;
                if (item.type == type) return true;
            }
        }

        return false;
    }

    public String getFilename(int position) {

        ResourceData item = getItem(position);
        if (item != null) return item.file_name;

        return null;
    }

    public String getFilename(String name) {

        ResourceData item = getItem(name);
        if (item != null) return item.file_name;

        return null;
    }

    @Override
    public ResourceData getItem(int position) {

        // A position at or past the end returns null instead of throwing.
        if (!itemsExist() || position >= items.size()) return null;

        return items.get(position);
    }

    /**
     * The match ignores case, and the first matching item wins when file names repeat.
     */
    public ResourceData getItem(String filename) {

        if (!itemsExist()) return null;

        for (ResourceData item : items) {

            if (item.file_name.equalsIgnoreCase(filename)) return item;
        }

        return null;
    }

    /**
     * Returns the index of the first case-insensitive match, or -1 if none matches.
     */
    public int getPosition(String filename) {

        if (!itemsExist()) return -1;

        for (int position = 0; position < items.size(); position++) {

            if (items.get(position).file_name.equalsIgnoreCase(filename)) return position;
        }

        return -1;
    }

    public boolean getProcessDownload(int position) {

        ResourceData item = getItem(position);
        if (item != null) return item.process_download;

        return false;
    }

    public boolean getProcessUnpack(int position) {

        ResourceData item = getItem(position);
        if (item != null) return item.process_unpack;

        return false;
    }

    public boolean getSuccess(int position) {

        ResourceData item = getItem(position);
        if (item != null) return item.success;

        return false;
    }

    /**
     * Returns -1 when no item matches, which keeps it apart from a real type 0.
     */
    public int getType(String filename) {

        ResourceData item = getItem(filename);
        if (item != null) return item.type;

        return -1;
    }

    public boolean getUnpack(int position) {

        ResourceData item = getItem(position);
        if (item != null) return item.unpack;

        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder view;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_download, parent, false);
            view = new ViewHolder();
            view.textProgress = (TextView) convertView.findViewById(R.id.progressValue);
            view.layoutProgress = (FrameLayout) convertView.findViewById(R.id.layoutProgress);
            view.imageSuccess = (ImageView) convertView.findViewById(R.id.imageSuccess);
            view.imageUnpack = (ImageView) convertView.findViewById(R.id.imageUnpack);
            view.resourceName = (TextView) convertView.findViewById(R.id.nameResource);
            view.resourceType = (TextView) convertView.findViewById(R.id.typeResource);
            view.progressDownload = (ProgressBar) convertView.findViewById(R.id.progressDownload);
            view.buttonDownload = (ImageView) convertView.findViewById(R.id.buttonDownload);
            convertView.setTag(view);
        }
        else {
            view = (ViewHolder) convertView.getTag();
        }

        // The download button carries its row's ResourceData as its tag, so a click on the button
        // can tell which item it belongs to.
        view.buttonDownload.setTag(items.get(position));

        boolean hideDownloadButton = false;
        view = (ViewHolder) convertView.getTag();
        view.resourceName.setText(items.get(position).name);
        String date = items.get(position).date;

        // Type 0 shows the clothes label, and any other type shows the formats label.
        String type = (items.get(position).type == 0) ?
                context.getResources().getString(R.string.resource_clothes) :
                context.getResources().getString(R.string.resource_formats);
        // The date is added after " | " only when it is non-null, giving the type label, then " |
        // ", then the date.
        type += (date != null ? " | " + date : "");
        view.resourceType.setText(type);
        // Every indicator is hidden first, because a recycled row may still show the visibility it
        // had for an earlier item.
        view.imageSuccess.setVisibility(View.INVISIBLE);
        view.imageUnpack.setVisibility(View.INVISIBLE);
        view.layoutProgress.setVisibility(View.INVISIBLE);
        // Download and unpack share the one progress field and bar. This branch wins over the
        // unpack and success icons.
        if (items.get(position).process_download || items.get(position).process_unpack) {
            view.layoutProgress.setVisibility(View.VISIBLE);
            view.textProgress.setText(String.valueOf(items.get(position).progress));
            view.progressDownload.setProgress(items.get(position).progress);
            hideDownloadButton = true;
        }
        else if (items.get(position).unpack) {
            view.imageUnpack.setVisibility(View.VISIBLE);
            hideDownloadButton = true;
        }
        else if (items.get(position).success) {
            view.imageSuccess.setVisibility(View.VISIBLE);
            hideDownloadButton = true;
        }
        // The button shows only when none of the three indicators is shown.
        view.buttonDownload.setVisibility(hideDownloadButton ? View.INVISIBLE : View.VISIBLE);

        return convertView;
    }

    /**
     * Turns every item waiting to unpack into a finished success. It notifies only if at least one
     * item changed.
     */
    public void resetUnpack() {

        if (!itemsExist()) return;

        boolean reset = false;
        for (ResourceData item : items) {

            if (item.unpack) {
                item.unpack = false;
                item.success = true;
                reset = true;
            }
        }

        if (reset) DownloadAdapter.this.notifyDataSetInvalidated();
    }

    /**
     * Fully resets one file's item, for example after it is cancelled.
     */
    public void setCancel(String filename) {

        ResourceData item = getItem(filename);
        if (item != null) {
            item.process_unpack = false;
            item.process_download = false;
            item.progress = 0;
            item.success = false;
            item.unpack = false;
            DownloadAdapter.this.notifyDataSetInvalidated();
        }
    }

    /**
     * This variant notifies only when the value really changes. The file-name variant below always
     * notifies.
     */
    public void setProcessDownload(int position, boolean process_download) {

        ResourceData item = getItem(position);
        if (item != null && item.process_download != process_download) {
            item.process_download = process_download;
            DownloadAdapter.this.notifyDataSetInvalidated();
        }
    }

    public void setProcessDownload(String filename, boolean process_download) {

        ResourceData item = getItem(filename);
        if (item != null) {
            item.process_download = process_download;
            DownloadAdapter.this.notifyDataSetInvalidated();
        }
    }

    public void setProcessUnpack(String filename, boolean process_unpack) {

        ResourceData item = getItem(filename);
        if (item != null && item.process_unpack != process_unpack) {
            item.process_unpack = process_unpack;
            DownloadAdapter.this.notifyDataSetInvalidated();
        }
    }

    /**
     * Progress is stored only while a download is active, and it is capped at 100: 120 becomes
     * 100, while a negative value passes through unchanged.
     */
    public void setProgressDownload(String filename, int progress) {

        ResourceData item = getItem(filename);
        if (item != null) {
            if (item.process_download) {
                item.progress = (progress > 100 ? 100 : progress);
                DownloadAdapter.this.notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Also sets process_unpack, so the first progress report by itself puts the row into the
     * unpack state.
     */
    public void setProgressUnpack(String filename, int progress) {

        ResourceData item = getItem(filename);
        if (item != null) {
            item.process_unpack = true;
            item.progress = (progress > 100 ? 100 : progress);
            DownloadAdapter.this.notifyDataSetInvalidated();
        }
    }

    /**
     * Ends the download. If it succeeded while unpack is set, the file named by the download
     * directory string plus "+" plus file_name replaces the file at the directory string plus
     * file_name. Any existing target is deleted before the rename, and both unpack flags are then
     * cleared.
     */
    public void setSuccess(int position, boolean success) {

        ResourceData item = getItem(position);
        if (item != null) {
            item.process_download = false;
            item.progress = 0;
            item.success = success;

            if (success && item.unpack) {
                File from = new File(Constants.getDownloadDirectory() + "+" + item.file_name);
                File to = new File(Constants.getDownloadDirectory() + item.file_name);
                if (to.exists()) to.delete();
                if (from.exists()) from.renameTo(to);
                item.unpack = false;
                item.process_unpack = false;
            }
            DownloadAdapter.this.notifyDataSetInvalidated();
        }
    }

    /**
     * Unlike the position variant, this one leaves unpack flags and files alone.
     */
    public void setSuccess(String filename, boolean success) {

        ResourceData item = getItem(filename);
        if (item != null) {
            item.process_download = false;
            item.progress = 0;
            item.success = success;
            DownloadAdapter.this.notifyDataSetInvalidated();
        }
    }

    /**
     * Ends any unpack progress and sets the unpack flag. The row then shows the unpack icon unless
     * a download is running.
     */
    public void setUnpack(String filename, boolean unpack) {

        ResourceData item = getItem(filename);
        if (item != null) {
            item.process_unpack = false;
            item.progress = 0;
            item.unpack = unpack;
            DownloadAdapter.this.notifyDataSetInvalidated();
        }
    }
}
