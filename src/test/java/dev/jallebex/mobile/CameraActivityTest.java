/*
 * Tests CameraActivity in Robolectric through its views and its activity result. The screen is
 * started from the launch intent, and its views are read by position under the content root:
 * preview 0, hint 2, shutter 3, back 4. Each test writes a picture to a temporary file, names it
 * in the camera.picture property that the camera reads when it opens, then taps or waits. Finally
 * it checks the result code, the error extra or the returned photo. Analysis frames come from
 * another thread, so waits poll while idling the main looper. Every hint text is recorded, so
 * short-lived messages can still be asserted.
 */
package dev.jallebex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /**
     * Holds each test's pictures and is emptied after the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Every hint text in the order it was set, duplicates included. waitFor conditions search it.
     */
    private final List<String> hints = new ArrayList<>();
    /**
     * Every controller open created, so destroy can close each screen. A test that destroys one
     * itself removes it from here first.
     */
    private final List<ActivityController<CameraActivity>> opened = new ArrayList<>();
    private Application app;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        // The same native folder the detector test uses.
        // aDetectorThatCannotLoadLeavesTheManualShutter replaces it with an empty one.
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
    }

    /** As the host does, each screen is destroyed, which stops its camera and analysis. */
    @After
    public void destroy() {
        for (ActivityController<CameraActivity> controller : opened) controller.pause().stop().destroy();
        // Only the rotation test sets this, and clearing it keeps later tests at rotation 0.
        System.clearProperty("camera.rotation");
    }

    @Test
    public void opensFullScreenAndEndsWhenTheCameraIsDenied() {
        CameraActivity activity = open(false);
        ViewGroup root = root(activity);
        assertEquals(Color.BLACK, ((ColorDrawable) root.getBackground()).getColor());
        assertTrue(root.getChildAt(0) instanceof PreviewView);
        assertEquals("Поместите весь бланк в рамку\nКнопка съёмки работает в любом масштабе", hint(activity));
        assertEquals("Снять", shutter(activity).getText().toString());
        assertFalse(shutter(activity).isEnabled());
        assertEquals("Назад", back(activity).getText().toString());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // A denial must end the screen as canceled, with the message in the error extra.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertCanceledWith(activity, "Для съёмки нужен доступ к камере");
    }

    @Test
    public void boundCameraEnablesTheShutterUnderTheShadedGuideFrame() throws Exception {
        camera(plain(640, 480, Color.WHITE));
        CameraActivity activity = open(true);
        assertTrue(shutter(activity).isEnabled());
        Bitmap screen = screenshot(activity);
        int width = screen.getWidth(), height = screen.getHeight();
        // The middle of the screen at 40 % of the height shows the white picture unchanged. At 10
        // % of the height a red value under 200 shows the shade over the white outside the frame.
        // At 30 % the guide line has the colour that aPictureWithoutTheFormAsksToAimInRed checks
        // again.
        assertEquals(Color.WHITE, screen.getPixel(width / 2 + 3, height * 40 / 100));
        assertTrue(Color.red(screen.getPixel(width / 2, height / 10)) < 200);
        assertEquals(0xFFFF5A5F, screen.getPixel(width / 2, Math.round(height * 0.30f)));
    }

    @Test
    public void aTapCapturesWhateverTheFrameShows() throws Exception {
        camera(plain(640, 480, Color.GRAY));
        CameraActivity activity = open(true);
        shutter(activity).performClick();
        // A plain grey 640x480 picture comes back at its full size, uncropped and unscaled.
        Bitmap photo = returnedPhoto(activity);
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
    }

    @Test
    public void backCancels() throws Exception {
        camera(plain(640, 480, Color.GRAY));
        CameraActivity activity = open(true);
        back(activity).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void backWhileThePhotoIsSavedEndsWithoutACrash() throws Exception {
        camera(plain(640, 480, Color.GRAY));
        CameraActivity activity = open(true);
        shutter(activity).performClick();
        while (!hints.contains("Снимаю в максимальном качестве…")) shadowOf(Looper.getMainLooper()).runOneTask();
        back(activity).performClick();
        // Removed from opened so destroy does not tear it down a second time. The idle after it
        // runs whatever the capture posted afterwards.
        opened.remove(0).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aCameraThatCannotOpenEndsTheScreen() throws Exception {
        // The file does not exist, so the camera throws when it opens and the screen ends with an
        // error extra.
        camera(new File(folder.getRoot(), "missing.png"));
        CameraActivity activity = open(true);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("error").startsWith("Не удалось открыть камеру: "));
    }

    @Test
    public void aPhotoThatCannotBeSavedLeavesTheShutterUsable() throws Exception {
        File picture = plain(640, 480, Color.GRAY);
        camera(picture);
        CameraActivity activity = open(true);
        // Deleting the picture after the camera is bound makes the capture fail at the save step.
        assertTrue(picture.delete());
        shutter(activity).performClick();
        waitFor(() -> hints.stream().anyMatch(hint -> hint.startsWith("Не удалось сохранить фото: ")));
        assertTrue(shutter(activity).isEnabled());

        File captures = new File(activity.getCacheDir(), "captures");
        // Relies on the failed save having left the captures folder, since listFiles gives null
        // for a missing folder. Replacing the folder with a plain file makes the next capture fail
        // with the other hint.
        for (File failed : captures.listFiles()) assertTrue(failed.delete());
        assertTrue(captures.delete() && captures.createNewFile());
        shutter(activity).performClick();
        waitFor(() -> hints.stream().anyMatch(hint -> hint.startsWith("Ошибка снимка: ")));
        assertTrue(shutter(activity).isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPictureWithoutTheFormAsksToAimInRed() throws Exception {
        camera(plain(640, 480, Color.GRAY));
        CameraActivity activity = open(true);
        waitFor(() -> hints.contains("Наведите рамку на график\nМожно снять вручную"));
        Bitmap screen = screenshot(activity);
        // Flat grey holds no form, so after the aim hint the guide line must still be this red.
        assertEquals(0xFFFF5A5F, screen.getPixel(screen.getWidth() / 2, Math.round(screen.getHeight() * 0.30f)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theDetectedFormIsCapturedByItselfAndCroppedToTheGraph() throws Exception {
        // The template is drawn into a 1440x1120 rectangle, twice the 720x560 square the detector
        // test maps from. The graph corners (96,100) to (621,496) then span 525x396, or 1050x792
        // here.
        camera(save(form()));
        Bitmap photo = returnedPhoto(open(true));
        // The graph's box is 1050x792 at scale 2; the crop adds 15 % on each side.
        assertEquals(1365, photo.getWidth(), 40);
        assertEquals(1030, photo.getHeight(), 40);
    }

    /** A portrait phone: the sensor sees the form upright, the user sees it turned by 90°. */
    @Test
    public void aPhotoFromARotatedCameraIsCroppedUpright() throws Exception {
        Bitmap form = form();
        Matrix turn = new Matrix();
        turn.setRotate(90);
        camera(save(Bitmap.createBitmap(form, 0, 0, form.getWidth(), form.getHeight(), turn, false)));
        // Set before open, because the camera reads the rotation when it opens. It is turned back
        // by 90° to give the upright picture.
        System.setProperty("camera.rotation", "90");
        Bitmap photo = returnedPhoto(open(true));
        assertEquals(1030, photo.getWidth(), 40);
        assertEquals(1365, photo.getHeight(), 40);
    }

    @Test
    public void gridPaperThatIsNotTheFormIsCapturedOnlyScaled() throws Exception {
        Bitmap picture = Bitmap.createBitmap(3200, 2400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(232, 230, 225));
        Paint line = new Paint();
        line.setColor(Color.rgb(40, 40, 40));
        line.setStrokeWidth(4);
        for (int i = 50; i < 3200; i += 100) canvas.drawLine(i, 0, i, 2400, line);
        for (int i = 50; i < 2400; i += 100) canvas.drawLine(0, i, 3200, i, line);
        camera(save(picture));
        Bitmap photo = returnedPhoto(open(true));
        // Without a detected form, the 3200x2400 picture is scaled by 0.9375 and comes back as
        // 3000x2250, keeping 4:3.
        assertEquals(3000, photo.getWidth());
        assertEquals(2250, photo.getHeight());
    }

    @Test
    public void aDetectorThatCannotLoadLeavesTheManualShutter() throws Exception {
        app.getApplicationInfo().nativeLibraryDir = folder.newFolder("lib").getAbsolutePath();
        camera(plain(640, 480, Color.GRAY));
        CameraActivity activity = open(true);
        // With no native library the hint starts with the detector-unavailable line, yet the
        // shutter still returns the whole 640-wide picture.
        waitFor(() -> hints.stream().anyMatch(hint -> hint.startsWith("Детектор шаблона недоступен\nНет файла ")));
        shutter(activity).performClick();
        assertEquals(640, returnedPhoto(activity).getWidth());
    }

    private CameraActivity open(boolean granted) {
        // Without the grant, the activity asks for the permission, and the test answers it itself.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(CameraActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, launch).create();
        opened.add(controller);
        // Every hint the screen shows, however soon the next frame replaces it.
        ((TextView) root(controller.get()).getChildAt(2)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) { hints.add(text.toString()); }
        });
        // The watcher is added between create and start, so hints from start onward are recorded
        // but the one set in create is not.
        return controller.start().postCreate(null).resume().visible().get();
    }

    private Bitmap form() throws Exception {
        Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(120, 110, 100));
        Paint paper = new Paint(Paint.FILTER_BITMAP_FLAG);
        // The multiplier 0xE8E8E8 darkens each channel to about 91 %, so the white template paper
        // turns light grey on the brownish background. FILTER_BITMAP_FLAG smooths the doubled
        // scale.
        paper.setColorFilter(new LightingColorFilter(0xE8E8E8, 0));
        try (InputStream stream = app.getAssets().open("fixed_audiogram_v1.png")) {
            canvas.drawBitmap(BitmapFactory.decodeStream(stream), null, new RectF(80, 40, 1520, 1160), paper);
        }
        return picture;
    }

    private File plain(int width, int height, int color) throws Exception {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        return save(picture);
    }

    /**
     * Writes the bitmap losslessly as PNG to a new temporary file, which the camera decodes when
     * it opens.
     */
    private File save(Bitmap picture) throws Exception {
        File file = folder.newFile();
        try (FileOutputStream output = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return file;
    }

    private static void camera(File picture) {
        System.setProperty("camera.picture", picture.getAbsolutePath());
    }

    private static ViewGroup root(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String hint(Activity activity) {
        return ((TextView) root(activity).getChildAt(2)).getText().toString();
    }

    private static Button shutter(Activity activity) {
        return (Button) root(activity).getChildAt(3);
    }

    private static Button back(Activity activity) {
        return (Button) root(activity).getChildAt(4);
    }

    private static Bitmap screenshot(Activity activity) {
        ViewGroup root = root(activity);
        // Only the activity's root view is drawn, not the window decor, so pixel positions are
        // relative to the root.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        return screen;
    }

    private static Bitmap returnedPhoto(Activity activity) throws InterruptedException {
        // The screen finishes only after the photo is saved on another thread, so this polls
        // instead of idling once.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File photo = new File(shadowOf(activity).getResultIntent().getStringExtra(CameraActivity.EXTRA_IMAGE_PATH));
        // The photo must lie directly in the cache's captures folder.
        assertEquals(new File(activity.getCacheDir(), "captures"), photo.getParentFile());
        return BitmapFactory.decodeFile(photo.getPath());
    }

    private static void assertCanceledWith(Activity activity, String error) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(error, shadowOf(activity).getResultIntent().getStringExtra("error"));
    }

    /**
     * Idles the main looper, then checks the condition, then sleeps 20 ms so the background frame
     * thread can post more work. The test fails with "timed out" after 30 s.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
