/*
 * Unit tests of ValueSliderView's value rules. setValue rounds to the nearest multiple of the step
 * and clamps to −10..120, and null is allowed. A drag moves one step per 30 dp, stops at each end,
 * and reports only actual changes to the listener.
 */
package dev.jallebex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ValueSliderViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ValueSliderView slider = new ValueSliderView(app, Color.RED, 5, "Правое ухо");

    @Test
    public void setValueSnapsToTheStepAndClamps() {
        // 37 is nearer 35 and 38 is nearer 40, so each snaps to the nearest multiple of 5.
        slider.setValue(37);
        assertEquals(Integer.valueOf(35), slider.getValue());
        slider.setValue(38);
        assertEquals(Integer.valueOf(40), slider.getValue());
        slider.setValue(200);
        assertEquals(Integer.valueOf(120), slider.getValue());
        // setValue clamps below at −10 and never gives null for a number, unlike a drag.
        slider.setValue(-40);
        assertEquals(Integer.valueOf(-10), slider.getValue());
        slider.setValue(null);
        assertNull(slider.getValue());
    }

    @Test
    public void dragMovesAStepPer30dpStopsAtBothEndsAndReportsOnlyChanges() {
        List<Integer> received = new ArrayList<>();
        slider.setOnValueChange(received::add);
        slider.setValue(0);
        int step = ValueSliderView.px(app, 30);
        slider.beginDragFromScreen(0);
        slider.dragFromScreen(step);
        // A third of a step more than one step leaves 5, so nothing is reported.
        slider.dragFromScreen(step + step / 3);
        // −100 steps goes below −10 to null. −101 leaves null, so nothing is reported.
        slider.dragFromScreen(-100 * step);
        slider.dragFromScreen(-101 * step);
        // The slider stops at the end instead of counting the overshoot, so moving back one step
        // gives −10 at once. The jump to +100 steps reaches 120 in a single report.
        slider.dragFromScreen(-100 * step);
        slider.dragFromScreen(100 * step);
        slider.dragFromScreen(101 * step);
        assertEquals(Arrays.asList(5, null, -10, 120), received);
    }
}
