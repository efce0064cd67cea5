/*
 * Robolectric test of TrackBar: a bar laid out 400 px wide inside a FrameLayout turns a touch
 * position into a signed value relative to its centre. It reports that value to the listener and
 * through progress(), and clamps values set directly against the current maximum.
 */
package com.ixbevia.faceshot;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackBarTest {

    /**
     * The bar is measured and laid out at 400 px wide so that touch positions map onto a known
     * line.
     */
    private TrackBar laidOut() {
        TrackBar bar = new TrackBar(RuntimeEnvironment.getApplication());
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(bar);
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 400, bar.getMeasuredHeight());
        return bar;
    }

    @Test
    public void dragMapsPositionToSignedValueAndProgressClamps() {
        TrackBar bar = laidOut();
        List<Integer> values = new ArrayList<>();
        bar.setOnTrackChanged((id, p) -> values.add(p));
        // Half the line (centre 200 to the right end) spans the maximum 90.
        float pxUnit = (400 - bar.DpToPx(bar.getContext(), 19) / 2 - 200) / 90f;
        long t = SystemClock.uptimeMillis();
        // A touch 30 units left of the centre at 200 must give -30, both to the listener and
        // through progress().
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200 - 30 * pxUnit, 5, 0));
        assertEquals(-30, (int) values.get(values.size() - 1));
        assertEquals(-30, bar.progress());

        bar.progress(500);
        // 500 is clamped to the default maximum of 90.
        assertEquals(90, bar.progress());
        bar.setTrackMax(5);
        // setTrackMax resets the progress to 0, and with a maximum of 5 the value -50 is clamped
        // to -10.
        assertEquals(0, bar.progress());
        bar.progress(-50);
        assertEquals(-10, bar.progress());
    }
}
