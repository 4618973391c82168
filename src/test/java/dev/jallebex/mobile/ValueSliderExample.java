/*
 * Shows ValueSliderView on a bare activity with no assertions. The value is set to 37, the finger
 * is dragged down past 120 and back up past нет in multiples of a 30 dp step, and each value the
 * listener reports is printed. Finally the value is set to 25 and the panel is saved as a PNG
 * through CameraActivityStart.save.
 */
package dev.jallebex.mobile;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** The example of ValueSliderView (see README), not a test: a slider on a screen, set and dragged. */
@RunWith(RobolectricTestRunner.class)
public class ValueSliderExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ValueSliderView slider = new ValueSliderView(activity, Color.rgb(214, 69, 65), 5, "Правое ухо");
        // The panel is placed so that its thumb sits where the finger comes down.
        int fingerY = 240;
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(
                ValueSliderView.panelWidth(activity), ValueSliderView.panelHeight(activity));
        place.leftMargin = 40;
        // Subtracting centerOffset from the finger's y puts the thumb's centre under the finger.
        place.topMargin = fingerY - ValueSliderView.centerOffset(activity);
        FrameLayout screen = new FrameLayout(activity);
        screen.addView(slider, place);
        activity.setContentView(screen);
        slider.setOnValueChange(value -> System.out.println("listener: " + (value == null ? "нет" : value + " дБ")));

        // The value snaps to the step of 5, so 37 gives 35, as ValueSliderViewTest checks.
        slider.setValue(37);
        System.out.println("setValue(37): " + slider.getValue() + " дБ");
        int step = ValueSliderView.px(activity, 30);
        slider.beginDragFromScreen(fingerY);
        System.out.println("drag down, 4 steps at a time, past 120:");
        // Finger positions 4, 8 … 24 steps below the start raise the value by 5 per step from 35.
        // It stops at 120 after 17 steps, so the last positions report nothing new.
        for (int steps = 4; steps <= 24; steps += 4) slider.dragFromScreen(fingerY + steps * step);
        System.out.println("drag up, 8 steps at a time, past нет:");
        // Positions from 16 down to −24 steps move the value back down past −10 to нет, the null
        // value printed by the listener.
        for (int steps = 16; steps >= -24; steps -= 8) slider.dragFromScreen(fingerY + steps * step);
        slider.setValue(25);
        // Runs any pending redraw before the panel is drawn into the picture.
        shadowOf(Looper.getMainLooper()).idle();
        File picture = new File(System.getProperty("screenshot", "target/slider.png"));
        CameraActivityStart.save(slider, picture);
        System.out.println("setValue(25), panel saved: " + picture);
    }
}
