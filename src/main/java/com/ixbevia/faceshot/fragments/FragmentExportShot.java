/*
 * Shows a save-or-send dialog with a file name field, a JPEG-style quality seek bar kept at 30 or
 * more, a format label and a size label. The host fills it before showing, either with
 * setFormatName and setFileSize or with setAllData, and reads it back with getAllData. OK passes a
 * valid file name and the quality to OnExportShotListener. Cancel calls
 * OnCancelExportShotListener. Each seek bar move goes to OnChangeQualityListener. Every close path
 * reports through OnCloseDialogListener: false when a button closed the dialog, true when a pause
 * closed it.
 */
package com.ixbevia.faceshot.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.RecordDES;
import com.ixbevia.faceshot.R;

import java.util.Objects;

public class FragmentExportShot extends DialogFragment implements View.OnClickListener {
    public interface OnExportShotListener {
        void ExportShot(String fileName, int quality);
    }
    OnExportShotListener mExportShotListener;

    public interface OnChangeQualityListener {
        void ChangeQualityListener(int quality);
    }
    OnChangeQualityListener mChangeQualityListener;

    public interface OnCloseDialogListener {
        void CloseDialog(boolean ChangeFlag);
    }
    OnCloseDialogListener mCloseDialogListener;

    public interface OnCancelExportShotListener {
        void CancelExportShot();
    }
    OnCancelExportShotListener mCancelExportShotListener;

    /**
     * Set by closeDialog so that the onPause that follows a button close does not report
     * CloseDialog(true) again.
     */
    boolean action_dismiss = false;

    View rootView;
    TextView tvQuality;
    TextView tvSize;
    TextView tvFormat;
    EditText etFileName;
    SeekBar sbQuality;
    Button btnCancel;
    Button btnOK;

    /**
     * Default size and quality, shown until the host replaces them with setFileSize or setAllData.
     */
    int size = 0xa;
    int quality = 80;
    String file_size;
    String fileName;
    String formatName;
    boolean send_mode = false;

    /**
     * The format name also becomes the default file name placed in the edit field.
     */
    public void setFormatName(String str) {
        formatName = str;
        fileName = str;
    }

    /**
     * Keeps the number and its text form; the label is refreshed at once only if the view already
     * exists, otherwise onCreateView shows file_size.
     */
    public void setFileSize(int s) {
        file_size = String.valueOf(s);
        size = s;
        if (tvSize != null)
            tvSize.setText(file_size);
    }

    public int getQuality() {
        return sbQuality.getProgress();
    }

    public void setExportShotListener(OnExportShotListener onExportShotListener) {
        mExportShotListener = onExportShotListener;
    }

    public void setChangeQualityListener(OnChangeQualityListener onChangeQualityListener) {
        mChangeQualityListener = onChangeQualityListener;
    }

    public void setCloseDialogExportListener(OnCloseDialogListener onCloseDialogListener) {
        mCloseDialogListener = onCloseDialogListener;
    }

    public void setCancelExportShotListener(OnCancelExportShotListener onCancelExportShotListener) {
        mCancelExportShotListener = onCancelExportShotListener;
    }

    /**
     * Fills only fields; onCreateView copies them into the widgets, so this must run before the
     * view is created to take effect. Quality here is only a default that the "quality" argument
     * overrides.
     */
    public void setAllData(RecordDES mcdata) {
        fileName = mcdata.file_name;
        formatName = mcdata.format_name;
        size = mcdata.file_size;
        file_size = String.valueOf(size);
        quality = mcdata.quality;
    }

    /**
     * Reads the name, format and quality from the live widgets, so it needs a created view; size
     * comes from the stored field.
     */
    public RecordDES getAllData() {
        RecordDES data = new RecordDES();

        data.active = true;
        data.file_name = etFileName.getText().toString();
        data.file_size = size;
        data.format_name = tvFormat.getText().toString();
        data.quality = sbQuality.getProgress();
        return data;
    }

    /**
     * The flag is set before dismissing so that onPause sees a deliberate close.
     */
    private void closeDialog() {
        action_dismiss = true;
        if (mCloseDialogListener != null)
            mCloseDialogListener.CloseDialog(false);
        dismissAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonOKExport) {
            // An invalid name keeps the dialog open without any callback.
            String str = Constants.getStringEditView(etFileName);

            if (!Constants.ValidFilename(str))
                return;
            if (mExportShotListener != null)
                mExportShotListener.ExportShot(str, sbQuality.getProgress());

            closeDialog();
        }
        if (v.getId() == R.id.buttonCANCELExport) {
            if (mCancelExportShotListener != null)
                mCancelExportShotListener.CancelExportShot();

            closeDialog();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Objects.requireNonNull(dialog.getWindow()).getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawableResource(R.color.colorPanel);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int TypeDialog;

        // Type 1 hides the format row and fills the name from the "file_name" argument;
        // "action_type" true switches the title and button text to send mode.
        TypeDialog = getArguments().getInt("type_dialog", 0);
        send_mode = getArguments().getBoolean("action_type");

        String fn = getArguments().getString("file_name", "");
        String oktext = getContext().getResources().getString(R.string.DES_btn_save);

        String title = getContext().getResources().getString(R.string.DES_title);
        if (send_mode) {
            oktext = getContext().getResources().getString(R.string.DSS_btn_send);
            title = getContext().getResources().getString(R.string.DSS_title);
        }

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        rootView = inflater.inflate(R.layout.fragment_export_shot, null);

        TextView tvCaption = (TextView) rootView.findViewById(R.id.textViewExportCaption);
        tvCaption.setText(title);

        tvFormat = (TextView) rootView.findViewById(R.id.textNameFormat);
        TextView tv = (TextView) rootView.findViewById(R.id.textFormat);
        etFileName = (EditText) rootView.findViewById(R.id.editFileNameExport);
        tvQuality = (TextView) rootView.findViewById(R.id.textQualityValue);
        tvSize = (TextView) rootView.findViewById(R.id.textSizeValue);
        sbQuality = (SeekBar) rootView.findViewById(R.id.seekbarQuality);

        btnOK = (Button) rootView.findViewById(R.id.buttonOKExport);
        btnOK.setText(oktext);
        btnCancel = (Button) rootView.findViewById(R.id.buttonCANCELExport);

        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        sbQuality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values below 30 are raised to 30. If the user drags to 10, the bar is set back
                // to 30, and both the label and the listener get 30. The setProgress call may
                // itself report the change again.
                if (progress < 30) {
                    progress = 30;
                    seekBar.setProgress(progress);
                }
                tvQuality.setText(String.valueOf(progress));
                if (mChangeQualityListener != null)
                    mChangeQualityListener.ChangeQualityListener(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        tvFormat.setText(formatName);
        // The "quality" argument wins over the quality field, which is used only when the argument
        // is absent.
        int q = getArguments().getInt("quality", quality);

        sbQuality.setProgress(q);

        // Set before the TypeDialog check, so in type 1 the "file_name" argument overwrites this
        // value.
        etFileName.setText(fileName);
        tvSize.setText(file_size);

        if (TypeDialog == 1) {
            tvFormat.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
            etFileName.setText(fn);
        }
        return rootView;
    }

    /**
     * Any pause closes the dialog; the listener hears CloseDialog(true) only when no button has
     * already closed it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!action_dismiss) {
            if (mCloseDialogListener != null)
                mCloseDialogListener.CloseDialog(true);
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Refreshes file_size from size when the fragment attaches; the size label is updated only
        // if a view already exists.
        setFileSize(size);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is deliberately not saved.
    }
} // end_class
