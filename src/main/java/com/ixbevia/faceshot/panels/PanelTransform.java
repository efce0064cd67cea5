/*
 * Controls the face transform panel: three checked buttons pick one of three transform values, and
 * a single track bar with a maximum of 50 edits whichever one is active. Each value is stored
 * separately, so switching buttons moves the bar to that button's saved value, and every bar
 * change sends all three values to the EditorView. setViewContainer must run first to bind the
 * views and listeners. showPanel zeroes all three values and selects the first button, while
 * hidePanel unchecks everything and disables the bar.
 */
package com.ixbevia.faceshot.panels;

import android.view.View;
import android.widget.TableRow;

import com.ixbevia.faceshot.CheckedButton;
import com.ixbevia.faceshot.EditorView;
import com.ixbevia.faceshot.R;
import com.ixbevia.faceshot.TrackBar;

public class PanelTransform {
    /**
     * Marks that no button is active; it matches none of the three switch cases.
     */
    static final byte BUTTON_TRANSFORM_NONE = 100;
    static final byte BUTTON_TRANSFORM = 0;
    static final byte BUTTON_TRANSFORM_HORZ = 1;
    static final byte BUTTON_TRANSFORM_VERT = 2;
    private byte activeButton = BUTTON_TRANSFORM_NONE;
    private int transform = 0, transform_horz = 0, transform_vert = 0;
    public TrackBar trackBar;
    public CheckedButton buttonTransform;
    public CheckedButton buttonTransform_vert;
    public CheckedButton buttonTransform_horz;
    private EditorView editorView;

    private void uncheckedButtons(){
        // Also sets activeButton to none, so the next setCheckedButton call never takes its early
        // return.
        buttonTransform.setChecked(false);
        buttonTransform_vert.setChecked(false);
        buttonTransform_horz.setChecked(false);
        trackBar.setEnabled(false);
        trackBar.reset();
        activeButton = BUTTON_TRANSFORM_NONE;
    }

    public void hidePanel(){
        uncheckedButtons();
    }

    public void setCheckedButton(final byte buttonID){
        // Reselecting the active button is ignored; this method checks only the new button, so
        // callers uncheck the others first.
        if (buttonID == activeButton){
            return;
        }
        activeButton = buttonID;
        trackBar.setEnabled(true);
        switch (activeButton){
            case BUTTON_TRANSFORM:
                buttonTransform.setChecked(true);
                trackBar.progress(transform);
                break;

            case BUTTON_TRANSFORM_HORZ:
                buttonTransform_horz.setChecked(true);
                trackBar.progress(transform_horz);
                break;

            case BUTTON_TRANSFORM_VERT:
                buttonTransform_vert.setChecked(true);
                trackBar.progress(transform_vert);
                break;

            default: return;
        }
    }

    public void setEditorView(EditorView view){
        this.editorView = view;
    }

    public void setValueTransform(final byte typeTransform, final int value){
        switch (typeTransform) {
            case BUTTON_TRANSFORM:
                transform = value;
                break;
            case BUTTON_TRANSFORM_HORZ:
                transform_horz = value;
                break;
            case BUTTON_TRANSFORM_VERT:
                transform_vert = value;
                break;
            default:
                return;
        }
        // The bar moves only when the changed value belongs to the active button; other values are
        // just stored.
        if (typeTransform == activeButton)
            trackBar.progress(value);
    }

    public void setViewContainer(final TableRow container){
        buttonTransform = (CheckedButton) container.findViewById(R.id.buttonTransform);
        buttonTransform_vert = (CheckedButton) container.findViewById(R.id.buttonTransform_vert);
        buttonTransform_horz = (CheckedButton) container.findViewById(R.id.buttonTransform_horz);
        trackBar = (TrackBar) container.findViewById(R.id.trackbarTransform);
        trackBar.setTrackMax(50);
        // Runs before the track listener is set, so the initial progress cannot reach the editor
        // through it.
        setCheckedButton(BUTTON_TRANSFORM);
        trackBar.setOnTrackChanged((progress, max) -> {
            // Writes the bar's progress into the active slot; with no button active no slot
            // changes, but all three values are still sent.
            switch (activeButton){
                case BUTTON_TRANSFORM: transform = trackBar.progress();
                    break;
                case BUTTON_TRANSFORM_HORZ: transform_horz = trackBar.progress();
                    break;
                case BUTTON_TRANSFORM_VERT: transform_vert = trackBar.progress();
                    break;
            }
            if (editorView!=null)
                editorView.transformFace(transform, transform_horz, transform_vert);
        });
        View.OnClickListener click = (view)->{
            byte typeButton;
            // Clears all buttons first; for example, tapping the already active button leaves
            // activeButton at none, so setCheckedButton checks it again and restores its saved
            // value on the bar.
            uncheckedButtons();
            switch (view.getId()){
                case R.id.buttonTransform:
                    typeButton = BUTTON_TRANSFORM;
                    break;
                case R.id.buttonTransform_horz:
                    typeButton = BUTTON_TRANSFORM_HORZ;
                    break;
                case R.id.buttonTransform_vert:
                    typeButton = BUTTON_TRANSFORM_VERT;
                    break;
                default:
                    return;
            }
            setCheckedButton(typeButton);
        };
        buttonTransform.setOnClickListener(click);
        buttonTransform_vert.setOnClickListener(click);
        buttonTransform_horz.setOnClickListener(click);
    }

    public void showPanel(){
        if (editorView!=null)
            editorView.setTransformMode();
        uncheckedButtons();
        transform = 0;
        transform_horz = 0;
        transform_vert = 0;
        setCheckedButton(BUTTON_TRANSFORM);
        trackBar.setEnabled(true);
    }
}
