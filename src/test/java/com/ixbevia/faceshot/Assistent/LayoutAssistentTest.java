/*
 * Robolectric tests of the LayoutAssistent tour overlay, placed on a bare activity. The first test
 * queues text, pause and arrow steps split by nodes, then drains the main looper. Start and stop
 * callbacks record the step order, and each stop also records the overlay's texts at that moment.
 * The second test checks that the play, skip and stop buttons end up fully opaque after they slide
 * in.
 */
package com.ixbevia.faceshot.Assistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixbevia.faceshot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayoutAssistentTest {

    @Test
    public void stepsRunWhenTheLooperAdvancesShowTheirTextsAndReportTheirEnds() {
        // setup() takes the activity through create, start and resume, so the overlay is attached
        // to a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout page = new FrameLayout(activity);
        activity.setContentView(page);
        // The tour goes inside a FrameLayout, which gives its arrow text FrameLayout.LayoutParams;
        // the cast in the last assertion relies on that.
        LayoutAssistent tour = new LayoutAssistent(activity);
        page.addView(tour);
        TextView multiText = tour.findViewById(R.id.textMultiText);
        TextView arrowText = tour.findViewById(R.id.textAssistentText);
        List<String> started = new ArrayList<>();
        List<String> stopped = new ArrayList<>();
        // The method reference appends each started step's id, so the list keeps the start order.
        tour.setAnimationStart(started::add);
        // what the overlay shows when each step ends
        tour.setAnimationStop(id -> stopped.add(id + ":" + multiText.getText() + "|" + arrowText.getText()));

        // Its display time is the 1000 counted in the timing check below.
        tour.AddAnimationMultiText("TEXT", 1000, "Albums are kept here", 0, 0, 200, 100,
                LayoutAssistent.ALIGN_CENTER, true, true);
        tour.AddPause("PAUSE", 200);
        // Each AddNode closes the steps queued before it. The expected lists show node ids
        // numbered from NODE_0, each starting and stopping before the steps it closes.
        tour.AddNode();
        tour.AddAnimationArrowText("ARROW", "Tap here", 100, 300,
                LayoutAssistent.ARROW_ALIGN_LEFT, LayoutAssistent.ARROW_UP_LEFT);
        tour.AddNode();
        long begin = SystemClock.uptimeMillis();
        // Only NODE_0 starts inside StartAnimation; every later step waits for the looper, so
        // nothing has stopped yet.
        tour.StartAnimation();
        assertEquals(List.of("NODE_0"), started);
        assertTrue(stopped.isEmpty());

        // Once the looper is drained, every step has started and stopped in queue order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("NODE_0", "TEXT", "PAUSE", "NODE_1", "ARROW"), started);
        // The text set by the TEXT step stays on screen through the later stops, and the arrow
        // text is filled only by the ARROW step.
        assertEquals(List.of("NODE_0:|", "TEXT:Albums are kept here|", "PAUSE:Albums are kept here|",
                "NODE_1:Albums are kept here|", "ARROW:Albums are kept here|Tap here"), stopped);
        // the steps took their time: 250 + 1000 + 250 for the text, 200 pause, 250 + 1500 + 250 for the arrow
        assertTrue(SystemClock.uptimeMillis() - begin >= 3700);
        // The arrow step's x argument of 100 ends up as the arrow text's left margin.
        assertEquals(100, ((FrameLayout.LayoutParams) tour.arrowText.getLayoutParams()).leftMargin);
    }

    @Test
    public void playSkipStopButtonsShowWhenTheySlideIn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutAssistent tour = new LayoutAssistent(activity);
        activity.setContentView(tour);
        tour.setVisibleAnimateButtons(true);
        shadowOf(Looper.getMainLooper()).idle();
        for (ImageButton button : tour.buttons) {
            // Both the image alpha (0 to 255) and the view alpha (0 to 1) are checked, so either
            // kind of fade must finish fully visible.
            assertEquals(255, button.getImageAlpha());
            assertEquals(1f, button.getAlpha(), 0f);
        }
    }
}
