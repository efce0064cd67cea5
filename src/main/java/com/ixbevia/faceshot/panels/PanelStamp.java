/*
 * Drives the stamp tool's panel: two seek bars set stamp size and alpha, which are pushed to the
 * EditorView and shown in a text label and a white preview swatch. setViewContainer must be called
 * first to bind the views, reset the defaults to alpha 255 and size 5, and install the listeners.
 * showPanel and hidePanel switch the editor between stamp and scroll mode and show or hide the
 * container.
 */
package com.ixbevia.faceshot.panels;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixbevia.faceshot.EditorView;
import com.ixbevia.faceshot.ModifyData.ModifyMode;
import com.ixbevia.faceshot.R;

public class PanelStamp {
    private LinearLayout container;
    private EditorView editorView;
    private SeekBar seekbarAlpha, seekbarSize;
    private ImageView imageviewAlpha;
    private int alpha = 255;
    private int size = 5;
    private TextView textviewSize;

    /**
     * Builds the label as size, a newline, then alpha as a percentage: 0.39215687 is 100/255, so
     * alpha 255 shows 100 and alpha 128 rounds 50.2 to 50.
     */
    private String getTextStampValue(){
        final int percentAlpha = Math.round(0.39215687f * alpha);
        return size + "\n" + String.valueOf(percentAlpha) ;
    }

    /**
     * The editor gets the argument while the label reads the size field, which the only caller
     * sets to the same value first.
     */
    private void setSizeStamp(final int s){
        if(textviewSize!=null)
            textviewSize.setText(getTextStampValue());
        if(editorView!=null){
            editorView.setSizeStamp(s);
        }
    }

    private void setTransparentStamp(final int value){
        if(editorView!=null){
            editorView.setTransparentStamp(value);
        }
        if(textviewSize!=null){
            textviewSize.setText(getTextStampValue());
        }
    }

    private void setValueImageView(final int value){
        if(imageviewAlpha!=null){
            // Alpha is drawn over white, so the swatch goes from clear to opaque white as alpha
            // rises from 0 to 255.
            imageviewAlpha.setBackgroundColor(Color.argb(value, 255, 255, 255));
        }
    }

    public void hidePanel(){
        if(editorView!=null) {
            editorView.setBrushMode(ModifyMode.SCROLL_MODE);
            editorView.disableStampMode();
        }
        if(container!=null){
            container.setVisibility(View.GONE);
        }
    }

    public void setEditor(EditorView v){editorView = v;}

    public void setValueSeekBarAlpha(final int value){
        alpha = value;
        // Without a bound seek bar only the field changes; the label, swatch and editor stay as
        // they were.
        if(seekbarAlpha!=null){
            seekbarAlpha.setProgress(value);
            if(textviewSize!=null) {
                textviewSize.setText(getTextStampValue());
            }

            setValueImageView(value);
            if(editorView!=null){
                editorView.setTransparentStamp(value);
            }
        }

    }

    public void setValueSeekBarSize(final int value){
        size = value;
        if(seekbarSize!=null){
            seekbarSize.setProgress(value);
        }
        if(editorView!=null){
            editorView.setSizeStamp(value);
        }
        if (textviewSize!=null)
            textviewSize.setText(getTextStampValue());
    }

    public void setViewContainer(final LinearLayout layout){
        container = layout;
        seekbarSize = (SeekBar) layout.findViewById(R.id.seekbarSizeStamp);
        seekbarAlpha = (SeekBar) layout.findViewById(R.id.seekbarAlphaStamp);
        imageviewAlpha = (ImageView) layout.findViewById(R.id.imageviewTransparent);
        textviewSize = layout.findViewById(R.id.textSizeStamp);
        // Sets the defaults before the listeners exist, so these calls do not go through them.
        setValueSeekBarAlpha(255);
        setValueSeekBarSize(5);
        seekbarSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                size = seekBar.getProgress();
                // Progress below 5 is pushed back to 5; that setProgress fires this listener again
                // with 5, which then reaches setSizeStamp, so the editor never gets a size under 5
                // from here.
                if (size < 5){
                    size = 5;
                    seekBar.setProgress(5);
                }
                else{
                    setSizeStamp(size);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        seekbarAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                alpha = seekBar.getProgress();
                setValueImageView(alpha);
                setTransparentStamp(alpha);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    public void showPanel(){
        if(editorView!=null) {
            editorView.setBrushMode(ModifyMode.STAMP_MODE);
            editorView.setStampMode();
        }
        if(container!=null){
            container.setVisibility(View.VISIBLE);
        }
    }
}
