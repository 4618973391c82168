/*
 * Runs CameraActivity in Robolectric the way a launcher would, and drives it from system
 * properties instead of asserting anything. The camera permission is granted unless deny is set.
 * After delay seconds, the button whose label equals tap is clicked once. The loop ends when the
 * activity finishes or limit seconds pass. Each round advances the main looper by the real time
 * that has passed, and redraws the window to the screenshot file after the hint changes. At the
 * end the result code and every extra are printed, plus the size, EXIF orientation and length of
 * any returned image.
 */
package dev.jallebex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (see README), not a test: CameraActivity under Robolectric as the host starts it, with
 * the host's part only. Settings: camera.picture, camera.rotation, deny, tap, delay, limit, screenshot.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityStart {
    /**
     * Starts true so that the first round of the loop saves a screenshot before any hint has
     * changed.
     */
    private boolean hintChanged = true;
    /**
     * The last hint printed. The watcher skips text equal to it, so setting the same hint again
     * neither prints a line nor forces a new screenshot.
     */
    private String shown = "";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The detector's native library is looked up in this folder. CameraActivityTest points it
        // at an empty folder to get the detector-unavailable hint and a manual-only shutter.
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        boolean deny = Boolean.getBoolean("deny");
        // Without the grant the activity asks for the camera, and the loop below answers every
        // request with a denial.
        if (!deny) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // CameraActivityTest asserts that the launch intent resolves to CameraActivity, so this
        // starts the same screen a launcher would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, launch).create();
        CameraActivity activity = controller.get();
        // The screen's views are found by position under the content frame: the hint is child 2,
        // and CameraActivityTest uses the same indexes.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TextView hint = (TextView) root.getChildAt(2);
        // The hint set during create is printed here because the watcher is attached after create
        // has run.
        System.out.println("hint: " + hint.getText().toString().replace("\n", " / "));
        hint.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) {
                if (shown.equals(text.toString())) return;
                shown = text.toString();
                System.out.println("hint: " + shown.replace("\n", " / "));
                hintChanged = true;
            }
        });
        // The watcher is attached before start, so hints set while the screen starts and binds the
        // camera are printed too.
        controller.start().postCreate(null).resume().visible();

        String tap = System.getProperty("tap", "");
        long started = System.currentTimeMillis(), last = started;
        // The defaults are a 3 s delay and a 60 s limit. For example, delay=5 sets tapAt to
        // started + 5000 ms.
        long tapAt = started + Long.getLong("delay", 3) * 1000, end = started + Long.getLong("limit", 60) * 1000;
        File screenshot = new File(System.getProperty("screenshot", "target/screen.png"));
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // A denial makes the activity finish, as CameraActivityTest shows, so the loop ends on
            // the next check instead of answering the same request again.
            if (deny && request != null) {
                System.out.println("permission asked: denied");
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[]{PackageManager.PERMISSION_DENIED});
            }
            // Clicks every button whose label equals tap. tap is then cleared even if nothing
            // matched, so only one attempt is made.
            if (!tap.isEmpty() && System.currentTimeMillis() >= tapAt) {
                for (int i = 0; i < root.getChildCount(); i++) {
                    View child = root.getChildAt(i);
                    if (child instanceof Button && tap.contentEquals(((Button) child).getText())) {
                        System.out.println("tap: " + tap);
                        child.performClick();
                    }
                }
                tap = "";
            }
            // The window is drawn only while the activity is still up. The flag is cleared every
            // round, so only a change made during the last round triggers a save.
            if (hintChanged && !activity.isFinishing()) save(activity.getWindow().getDecorView(), screenshot);
            hintChanged = false;
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            // The paused main looper's clock moves by the real elapsed time, so delayed posts run
            // at about real times while the loop sleeps 20 ms per round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        System.out.println("screenshot: " + screenshot);
        int code = shadowOf(activity).getResultCode();
        // An activity that is not finishing here means the loop stopped at the limit, so no result
        // was set.
        System.out.println(!activity.isFinishing() ? "result: none (time limit)"
                : "result: " + (code == Activity.RESULT_OK ? "RESULT_OK" : code == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : code));
        Intent result = shadowOf(activity).getResultIntent();
        Bundle extras = result == null ? null : result.getExtras();
        if (extras != null) for (String key : extras.keySet()) System.out.println("extra " + key + ": " + extras.get(key));
        String path = result == null ? null : result.getStringExtra(CameraActivity.EXTRA_IMAGE_PATH);
        if (path != null) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            // inJustDecodeBounds fills only outWidth and outHeight without decoding any pixels.
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, size);
            // Gives ORIENTATION_UNDEFINED when the file has no orientation tag.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            System.out.println("photo: " + size.outWidth + "x" + size.outHeight + " px, EXIF orientation " + orientation + ", " + new File(path).length() + " bytes");
        }
    }

    /**
     * Draws the view into an ARGB bitmap of its current size and writes it as PNG. The view must
     * already be laid out, since a zero width or height makes createBitmap throw.
     * ValueSliderExample reuses it for its panel.
     */
    static void save(View view, File file) throws Exception {
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        try (FileOutputStream output = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
