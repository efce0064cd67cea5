/*
 * Presents an image-correction panel with one sharpness spinner and six track bars for brightness,
 * contrast, saturation and the red, green and blue color channels. Each user change goes through
 * setChangeParamListener's callback as a pair of a PARAM_ constant and the new value.
 * getCorrectParam and setCorrectParam copy all seven values to and from a CorrectRecord. reset
 * zeroes all seven controls. All widget fields are bound in onCreateView, so the getters, setters,
 * reset and ScrollToStart must only be called after the view has been created.
 */
package com.ixbevia.faceshot.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.ixbevia.faceshot.ModifyData.CorrectRecord;
import com.ixbevia.faceshot.R;
import com.ixbevia.faceshot.TrackBar;

public class FragmentCorrection extends Fragment {
    final static int PARAM_SHARPNESS = 0;
    final static int PARAM_BRIGHTNESS = 1;
    final static int PARAM_CONTRAST = 2;
    final static int PARAM_SATURATION = 3;
    final static int PARAM_COLORR = 4;
    final static int PARAM_COLORG = 5;
    final static int PARAM_COLORB = 6;

    /**
     * Last spinner position reported to the listener; it starts at 0 so that the spinner's initial
     * selection of position 0 produces no callback.
     */
    int selectedIndex = 0;

    public interface OnChangeParamResultListener {
        void ChangeParamResult(int EffectIndex, int Value);
    }
    OnChangeParamResultListener mChangeParamListener;

    Spinner spinnerSharp;
    TrackBar trackColor1, trackColor2, trackColor3, trackBrightness, trackContrast, trackSaturation;
    ScrollView scrollView;

    /**
     * Looks the bar up through the host activity rather than the fragment's own root view, so it
     * finds the bar only once this fragment's view is part of the activity's hierarchy.
     */
    public View GetTrackBarBrightness() {
        return getActivity().findViewById(R.id.trackBrightness);
    }

    public void ScrollToStart() {
        scrollView.scrollTo(0,0);
    }

    /**
     * Builds the record from the live widget state rather than from stored fields: the spinner
     * position becomes sharp, and each bar's progress fills the matching field.
     */
    public CorrectRecord getCorrectParam() {
        CorrectRecord rec = new CorrectRecord();

        rec.sharp = spinnerSharp.getSelectedItemPosition();
        rec.bright = trackBrightness.progress();
        rec.contrast = trackContrast.progress();
        rec.saturation = trackSaturation.progress();
        rec.color_r = trackColor1.progress();
        rec.color_g = trackColor2.progress();
        rec.color_b = trackColor3.progress();

        return rec;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_correction, container, false);

        scrollView = (ScrollView) rootView.findViewById(R.id.scrollViewCorrect);

        spinnerSharp = (Spinner) rootView.findViewById(R.id.spinnerSharpness);
        spinnerSharp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // A change is reported only when it differs from the last reported position; if
                // the user moves from 0 to 2, the listener gets (PARAM_SHARPNESS, 2), and a later
                // setSelection(2) is then silent. With no listener set, selectedIndex is not
                // updated either.
                if ((mChangeParamListener != null) && (selectedIndex != position)) {
                    selectedIndex = position;
                    mChangeParamListener.ChangeParamResult(PARAM_SHARPNESS, position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        trackBrightness = (TrackBar) rootView.findViewById(R.id.trackBrightness);
        trackContrast = (TrackBar) rootView.findViewById(R.id.trackContrast);
        trackSaturation = (TrackBar) rootView.findViewById(R.id.trackSaturation);
        trackColor1 = (TrackBar) rootView.findViewById(R.id.trackColor1);
        trackColor2 = (TrackBar) rootView.findViewById(R.id.trackColor2);
        trackColor3 = (TrackBar) rootView.findViewById(R.id.trackColor3);

        // One handler is shared by all six bars; it tells them apart by the view id of the bar and
        // forwards the progress under the matching PARAM_ constant. Ids not listed are ignored.
        TrackBar.OnTrackChanged mOnTrackChanged = (int id, int progress) -> {
            switch (id) {
                case R.id.trackBrightness:
                    if (mChangeParamListener != null)
                        mChangeParamListener.ChangeParamResult(PARAM_BRIGHTNESS, progress);
                    break;
                case R.id.trackContrast:
                    if (mChangeParamListener != null)
                        mChangeParamListener.ChangeParamResult(PARAM_CONTRAST, progress);
                    break;
                case R.id.trackSaturation:
                    if (mChangeParamListener != null)
                        mChangeParamListener.ChangeParamResult(PARAM_SATURATION, progress);
                    break;
                case R.id.trackColor1:
                    if (mChangeParamListener != null)
                        mChangeParamListener.ChangeParamResult(PARAM_COLORR, progress);
                    break;
                case R.id.trackColor2:
                    if (mChangeParamListener != null)
                        mChangeParamListener.ChangeParamResult(PARAM_COLORG, progress);
                    break;
                case R.id.trackColor3:
                    if (mChangeParamListener != null)
                        mChangeParamListener.ChangeParamResult(PARAM_COLORB, progress);
                    break;
            }
        };

        // Every bar gets the same maximum of 100, so values in a CorrectRecord written from these
        // bars fall in the 0 to 100 progress range TrackBar reports.
        trackColor1.setTrackMax(100);
        trackColor2.setTrackMax(100);
        trackColor3.setTrackMax(100);
        trackBrightness.setTrackMax(100);
        trackContrast.setTrackMax(100);
        trackSaturation.setTrackMax(100);

        trackBrightness.setOnTrackChanged(mOnTrackChanged);
        trackContrast.setOnTrackChanged(mOnTrackChanged);
        trackSaturation.setOnTrackChanged(mOnTrackChanged);
        trackColor1.setOnTrackChanged(mOnTrackChanged);
        trackColor2.setOnTrackChanged(mOnTrackChanged);
        trackColor3.setOnTrackChanged(mOnTrackChanged);

        return rootView;
    }

    /**
     * The spinner is reset last; when its previous position was not 0, selecting 0 fires
     * onItemSelected and the listener receives (PARAM_SHARPNESS, 0).
     */
    public void reset() {
        trackColor1.progress(0);
        trackColor2.progress(0);
        trackColor3.progress(0);
        trackBrightness.progress(0);
        trackContrast.progress(0);
        trackSaturation.progress(0);
        spinnerSharp.setSelection(0);
    }

    public void setChangeParamListener(OnChangeParamResultListener onChangeParamResultListener) {
        mChangeParamListener = onChangeParamResultListener;
    }

    /**
     * Values are pushed straight into the widgets with no range check; the sharp value must be a
     * valid spinner position for the adapter in the layout.
     */
    public void setCorrectParam(CorrectRecord param) {
        spinnerSharp.setSelection(param.sharp);
        trackBrightness.progress(param.bright);
        trackContrast.progress(param.contrast);
        trackSaturation.progress(param.saturation);
        trackColor1.progress(param.color_r);
        trackColor2.progress(param.color_g);
        trackColor3.progress(param.color_b);
    }
}
