/*
 * Builds the colour picker's whole layout in code when the dialog is created: a preview strip,
 * four label-and-slider rows seeded from the initial colour's channels, and Cancel and OK buttons.
 * Every slider move recomputes the colour in updateColor and repaints the preview, and OK
 * recomputes once more before dismissing and handing the colour over. SetAlphaMode may be called
 * before or after onCreate, because it only touches the alpha row once that row exists and
 * onCreate applies the stored mode itself.
 */
package com.ixbevia.faceshot.colordialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixbevia.faceshot.R;

/**
 * Colour picker: one slider per channel (alpha, red, green, blue) over a preview swatch. OK hands
 * the ARGB colour to the listener; Cancel or Back closes without a call. With alpha mode off the
 * alpha slider is hidden and the colour handed over is opaque.
 */
public class ColorDialog extends Dialog {

    public interface OnColorSelectedListener {
        void ColorSelected(int color);
    }

    private final OnColorSelectedListener mListener;
    private int color;
    /**
     * Starts true, so the alpha row is shown unless SetAlphaMode(false) is called.
     */
    private boolean alphaMode = true;
    View preview;
    SeekBar[] bars = new SeekBar[4];
    /**
     * Index 0 is the alpha row; all four stay null until onCreate builds them.
     */
    private View[] rows = new View[4];
    Button buttonOK;

    public ColorDialog(Context context, int initialColor, OnColorSelectedListener listener) {
        super(context);
        this.color = initialColor;
        this.mListener = listener;
    }

    public void SetAlphaMode(boolean mode) {
        alphaMode = mode;
        // Before onCreate the row does not exist yet, so only the flag is kept and onCreate
        // applies it when it builds the rows.
        if (rows[0] != null)
            rows[0].setVisibility(mode ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctx = getContext();
        setTitle(R.string.colordialog_title);
        // 16 dp in pixels; at density 2.0 pad is 32, which makes the preview 96 px tall and each
        // label at least 64 px wide.
        int pad = Math.round(16 * ctx.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        preview = new View(ctx);
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pad * 3));

        // Read by index 0 to 3 alongside values, so the array must hold at least four names in
        // alpha, red, green, blue order.
        String[] names = ctx.getResources().getStringArray(R.array.colordialog_channels);
        int[] values = {Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < 4; i++) {
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView label = new TextView(ctx);
            label.setText(names[i]);
            label.setMinWidth(pad * 2);
            row.addView(label);
            SeekBar bar = new SeekBar(ctx);
            // 0 to 255 is one byte per channel, so a slider's progress goes straight into
            // Color.argb.
            bar.setMax(255);
            bar.setProgress(values[i]);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    updateColor();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Zero width with weight 1 gives the slider all the row width the label leaves.
            row.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            root.addView(row);
            bars[i] = bar;
            rows[i] = row;
        }
        // Applies a mode that SetAlphaMode stored before the rows existed.
        rows[0].setVisibility(alphaMode ? View.VISIBLE : View.GONE);

        LinearLayout buttons = new LinearLayout(ctx);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button buttonCancel = new Button(ctx);
        buttonCancel.setText(R.string.colordialog_cancel);
        // cancel() closes the dialog without calling the listener.
        buttonCancel.setOnClickListener(v -> cancel());
        buttonOK = new Button(ctx);
        buttonOK.setText(R.string.colordialog_ok);
        buttonOK.setOnClickListener(v -> {
            // Recomputes from the sliders so the listener gets what they show, even if the alpha
            // mode changed after the last slider move.
            updateColor();
            dismiss();
            if (mListener != null)
                mListener.ColorSelected(color);
        });
        buttons.addView(buttonCancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(buttonOK, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);

        setContentView(root);
        // Paints the preview once; with alpha mode off an initial 0x80FF0000 is already turned
        // into 0xFFFF0000 here.
        updateColor();
    }

    private void updateColor() {
        // bars[3] is the last slider stored, so this guard keeps updateColor from reading sliders
        // before all four exist.
        if (bars[3] == null) return;
        // The alpha slider's position is ignored when it is hidden: sliders at 128, 255, 0, 0 give
        // 0x80FF0000 in alpha mode and 0xFFFF0000 otherwise.
        int alpha = alphaMode ? bars[0].getProgress() : 255;
        color = Color.argb(alpha, bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
        preview.setBackgroundColor(color);
    }
}
