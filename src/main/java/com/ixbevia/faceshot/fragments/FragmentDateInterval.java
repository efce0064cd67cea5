/*
 * Shows a dialog for picking a start and end date. The range is reported to an
 * OnChangeDateListener as two millisecond timestamps plus a clothes flag. Initial dates come from
 * the "from_date" and "to_date" arguments, or default to the whole of the current day. Each end of
 * the range opens a DatePickerDialog that stores that end normalised to start or end of day. With
 * the "from_service" argument, the dialog changes its caption and OK text, hides reset and shows
 * an extra checkbox row. Several paths send the listener -100 in place of a date: cancel, the
 * fall-through after update and reset, and onPause.
 */
package com.ixbevia.faceshot.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FragmentDateInterval extends DialogFragment implements View.OnClickListener {
    static final int BEGIN_DAY = 0;
    static final int END_DAY = 1;

    /**
     * Range ends in epoch milliseconds; datefrom is kept at 00:00:00.000 and dateto at
     * 23:59:59.999 of their days, and 0 is used for both by the reset and the checked service
     * checkbox.
     */
    long datefrom, dateto;
    TextView text_from, text_to;
    /**
     * Stays true unless the service checkbox row is visible when update is pressed, in which case
     * it takes the state of checkbox_clothes.
     */
    boolean add_clothes = true;
    TableRow tablerow;
    CheckBox checkbox, checkbox_clothes;
    Button button_update, button_reset;

    public interface OnChangeDateListener {
        void ChangeDate(long dateFrom, long dateto, boolean add_clothes);
    }
    OnChangeDateListener mChangeDateListener;

    /**
     * Sets year, month and day on a Calendar holding the current time and then pins the time of
     * day: BEGIN_DAY gives the first millisecond of the day, END_DAY the last. The month uses
     * Calendar's zero-based numbering, which is what DatePickerDialog supplies. Any other flag
     * keeps the current time of day.
     */
    public static Date getDate(int flag, int y, int m, int d) {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, y);
        calendar.set(Calendar.MONTH, m);
        calendar.set(Calendar.DAY_OF_MONTH, d);
        if (flag == BEGIN_DAY) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
        if (flag == END_DAY) {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
        }

        return calendar.getTime();
    }

    /**
     * Same time-of-day pinning as getDate, but applied to today's date in the default locale.
     */
    private long getDateNoTime(int flag) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());

        if (flag == BEGIN_DAY) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
        if (flag == END_DAY) {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
        }
        return calendar.getTimeInMillis();
    }

    private void callDateDialog(int flag) {
        // The flag captured here decides which end of the range the picked date replaces; each end
        // updates both its timestamp and its label.
        DatePickerDialog.OnDateSetListener mDateSetListener = (view, year, month, dayOfMonth) -> {
                if (flag == BEGIN_DAY) {
                    datefrom = getDate(BEGIN_DAY, year, month, dayOfMonth).getTime();
                    text_from.setText(Constants.getLocaleDateFromLong(getContext(), datefrom, false));
                }
                if (flag == END_DAY) {
                    dateto = getDate(END_DAY, year, month, dayOfMonth).getTime();
                    text_to.setText(Constants.getLocaleDateFromLong(getContext(), dateto, false));
                }
        };

        // The picker always opens on today's date, not on the currently selected end of the range.
        Calendar c = Calendar.getInstance(Locale.getDefault());
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), mDateSetListener, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Reports -100 as the start to the listener instead of a real timestamp, then closes the
     * dialog.
     */
    private void dismiss_dialog() {
        if (mChangeDateListener != null)
            mChangeDateListener.ChangeDate(-100, 0, false);
        dismiss();
    }

    @Override
    public void onClick(View v) {

        // The update and reset cases have no break, so control falls through into the cancel case.
        // Each of the three buttons therefore ends in dismiss_dialog, and its -100 notification
        // comes after any ChangeDate that update or reset already sent.
        switch (v.getId()) {
            case R.id.FDDI_button_datefrom:
            case R.id.FDDI_text_datefrom_value:
                {
                    callDateDialog(BEGIN_DAY);
                    return;
                }
            case R.id.FDDI_button_dateto:
            case R.id.FDDI_text_dateto_value:
                {
                    callDateDialog(END_DAY);
                    return;
                }
            case R.id.FDDI_button_update: {
                // The row is only made visible in service mode; there, a checked checkbox sends 0
                // for both ends instead of the picked dates.
                if (tablerow.getVisibility() == View.VISIBLE) {
                    if (checkbox.isChecked()) {
                        datefrom = 0;
                        dateto = 0;
                    }
                    add_clothes = checkbox_clothes.isChecked();
                }
                if (mChangeDateListener != null)
                    mChangeDateListener.ChangeDate(datefrom, dateto, add_clothes);
            }
            case R.id.FDDI_button_reset: {
                // This id check stops update from also running the reset logic when it falls
                // through into this case.
                if (v.getId() == R.id.FDDI_button_reset) {
                    datefrom = 0;
                    dateto = 0;
                    if (mChangeDateListener != null)
                        mChangeDateListener.ChangeDate(datefrom, dateto, add_clothes);
                }
            }
            case R.id.FDDI_button_cancel: {
                dismiss_dialog();
            }

        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = new Dialog(getActivity(), R.style.Dialog);
        WindowManager.LayoutParams wmlp = d.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.DialogAnimation;
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The arguments bundle must be set by the caller; a missing date key reads as 0.
        Bundle bundle = getArguments();
        long datef = bundle.getLong("from_date");
        long datet = bundle.getLong("to_date");
        boolean from_service = bundle.getBoolean("from_service", false);

        // Both dates must be non-zero to be used; if either one is 0, the range becomes today from
        // start to end of day.
        if ((datef != 0) && (datet != 0)) {
            datefrom = datef;
            dateto = datet;
        } else {
            datefrom = getDateNoTime(BEGIN_DAY);
            dateto = getDateNoTime(END_DAY);
        }

        String SS_caption = getContext().getResources().getString(R.string.FDDI_caption);
        if (from_service)
            SS_caption = getContext().getResources().getString(R.string.FDDI_caption_service);

        getDialog().setTitle(SS_caption);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.colorPanel);

        View rootView = inflater.inflate(R.layout.fragment_ddi, null);

        text_from = (TextView) rootView.findViewById(R.id.FDDI_text_datefrom_value);
        text_to = (TextView) rootView.findViewById(R.id.FDDI_text_dateto_value);
        checkbox = (CheckBox) rootView.findViewById(R.id.FDDI_checkbox);
        checkbox_clothes = (CheckBox) rootView.findViewById(R.id.FDDI_checkbox_clothes);
        tablerow = (TableRow) rootView.findViewById(R.id.FDDI_layout_chackbox);

        text_from.setText(Constants.getLocaleDateFromLong(getContext(), datefrom, false));
        text_to.setText(Constants.getLocaleDateFromLong(getContext(), dateto, false));

        final ImageButton button_dfrom = (ImageButton) rootView.findViewById(R.id.FDDI_button_datefrom);
        final ImageButton button_dto = (ImageButton) rootView.findViewById(R.id.FDDI_button_dateto);
        button_update = (Button) rootView.findViewById(R.id.FDDI_button_update);
        button_reset = (Button) rootView.findViewById(R.id.FDDI_button_reset);
        final Button button_cancel = (Button) rootView.findViewById(R.id.FDDI_button_cancel);

        button_dfrom.setOnClickListener(this);
        button_dto.setOnClickListener(this);
        button_update.setOnClickListener(this);
        button_reset.setOnClickListener(this);
        button_cancel.setOnClickListener(this);
        text_from.setOnClickListener(this);
        text_to.setOnClickListener(this);

        // Service mode hides reset, relabels update as OK and shows the checkbox row that the
        // update handler reads.
        if (from_service) {
            button_reset.setVisibility(View.GONE);
            button_update.setText(getContext().getResources().getString(R.string.DD_ok));
            tablerow.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * The dialog does not survive a pause: the listener receives -100 for both dates and the
     * dialog is dismissed, allowing state loss because this can happen after state is saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mChangeDateListener != null)
            mChangeDateListener.ChangeDate(-100, -100, false);
        dismissAllowingStateLoss();
    }

    public void setChangeDateListener(OnChangeDateListener onChangeDateListener) {
        mChangeDateListener = onChangeDateListener;
    }
}
