/*
 * Runs a back-camera screen that previews, analyses frames and takes one high-quality JPEG of a
 * paper form. The analyser thread throttles frames to one per 350 ms, pairs a template detection
 * with brightness, contrast and edge statistics from the luma plane, and hands four pass/fail
 * checks to the UI thread. The UI thread then sets the overlay colour and hint, and it fires an
 * automatic capture after two good frames in a row. A capture focuses, saves to the cache, then on
 * the analysis executor turns the photo upright, crops it to a recent detected quad and shrinks
 * it. It returns the file path as the result; the volatile latestDetection fields carry the quad
 * from analysis to capture.
 */
package dev.jallebex.mobile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class CameraActivity extends ComponentActivity {
    /**
     * Key of the result extra holding the absolute path of the final JPEG, sent with RESULT_OK.
     */
    public static final String EXTRA_IMAGE_PATH = "image_path";
    private static final String TAG = "JallebexCamera";
    /**
     * Cap on the longer side of a photo cropped to a detected quad; MAX_FRAME_SIDE caps the full,
     * uncropped photo instead.
     */
    private static final int MAX_CROPPED_SIDE = 2000;
    private static final int MAX_FRAME_SIDE = 3000;
    /**
     * A detection older than this when the photo is saved is ignored, and the whole frame is kept.
     */
    private static final long DETECTION_VALID_MS = 2500L;

    private PreviewView previewView;
    private GuideOverlay overlay;
    private TextView hint;
    private Button shutter;
    private Camera camera;
    private ImageCapture imageCapture;
    private ExecutorService analysisExecutor;
    private TemplateGraphDetector templateDetector;
    /**
     * Eight floats, x,y per corner, which cropToQuad and mapToView treat as fractions of the
     * analysis frame before rotation.
     */
    private volatile float[] latestDetectionQuad;
    private volatile int latestDetectionRotation;
    private volatile long latestDetectionAt;
    private boolean cameraReady;
    /**
     * Set when a capture starts and cleared only when it fails; on success the activity finishes
     * instead.
     */
    private boolean captureInProgress;
    /**
     * Count of consecutive frames that passed every check, capped at 4.
     */
    private int goodFrameStreak;
    /**
     * Wall-clock time of the last analysed frame; read and written only on the analysis thread.
     */
    private long lastAnalysisAt;

    /**
     * Registered as a field initializer because an activity-result launcher must be registered
     * before the activity starts.
     */
    private final ActivityResultLauncher<String> permission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) startCamera();
                else finishWithMessage("Для съёмки нужен доступ к камере");
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before startCamera, because the analyser is bound to this executor.
        analysisExecutor = Executors.newSingleThreadExecutor();
        // The views must exist first, since startCamera takes previewView's surface provider.
        setContentView(buildContent());
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            permission.launch(Manifest.permission.CAMERA);
        }
    }

    private View buildContent() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        previewView = new PreviewView(this);
        previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        root.addView(previewView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        overlay = new GuideOverlay(this);
        root.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        hint = new TextView(this);
        hint.setText("Поместите весь бланк в рамку\nКнопка съёмки работает в любом масштабе");
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(16f);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(dp(18), dp(12), dp(18), dp(12));
        hint.setBackgroundColor(0xB3000000);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        hp.setMargins(dp(18), dp(38), dp(18), 0);
        root.addView(hint, hp);

        shutter = new Button(this);
        shutter.setText("Снять");
        shutter.setEnabled(false);
        shutter.setOnClickListener(v -> takePicture());
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(dp(148), dp(58), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        sp.bottomMargin = dp(34);
        root.addView(shutter, sp);

        Button cancel = new Button(this);
        cancel.setText("Назад");
        cancel.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(dp(92), dp(48), Gravity.BOTTOM | Gravity.LEFT);
        cp.setMargins(dp(18), 0, 0, dp(39));
        root.addView(cancel, cp);
        return root;
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so it may touch views and fields directly.
        future.addListener(() -> {
            try {
                ProcessCameraProvider provider = future.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                // This quality matches the quality used when prepareCapturedPhoto rewrites the
                // file.
                imageCapture = new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                        .setJpegQuality(92)
                        .build();
                // Keeping only the latest frame drops frames that arrive while one is still being
                // analysed.
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                analysis.setAnalyzer(analysisExecutor, this::analyzeFrame);
                // Clears earlier bindings so that binding the same use cases again does not
                // conflict.
                provider.unbindAll();
                camera = provider.bindToLifecycle(
                        this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture, analysis);
                cameraReady = true;
                // The shutter stays disabled until binding succeeds, so takePicture never runs
                // before imageCapture exists.
                shutter.setEnabled(true);
            } catch (Exception error) {
                finishWithMessage("Не удалось открыть камеру: " + error.getMessage());
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Reads plane 0, the luma plane of the default YUV analysis format, and samples a grid over
     * the middle of the frame. It combines the samples with the detector result into four flags
     * for updateQuality.
     */
    private void analyzeFrame(ImageProxy image) {
        try {
            long now = System.currentTimeMillis();
            // Throttled frames return here, but the finally block still closes them; an unclosed
            // image would stall delivery of new frames.
            if (now - lastAnalysisAt < 350L) return;
            lastAnalysisAt = now;
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            ByteBuffer data = plane.getBuffer();
            int width = image.getWidth();
            int height = image.getHeight();
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            // Built lazily on the analysis thread when the first frame is analysed.
            if (templateDetector == null) templateDetector = new TemplateGraphDetector(this);
            TemplateGraphDetector.Detection detection =
                    templateDetector.detect(data, width, height, rowStride, pixelStride);

            // The sampling step scales with resolution: 640x480 gives 480/180 = 2, and 1920x1080
            // gives 6, with 2 as the floor.
            int step = Math.max(2, Math.min(width, height) / 180);
            long sum = 0, sumSquares = 0, edgeSum = 0;
            int dark = 0, bright = 0, count = 0, edges = 0;
            int[] sectorDark = new int[9], sectorCount = new int[9];
            // The analysed window is the middle 80% of the width and the middle 60% of the height.
            int left = width / 10, right = width * 9 / 10;
            int top = height / 5, bottom = height * 4 / 5;
            // Ceiling division gives the number of sampled columns and rows; for example, a
            // 512-pixel span at step 2 gives 256 columns.
            int columns = Math.max(1, (right - left + step - 1) / step);
            int rows = Math.max(1, (bottom - top + step - 1) / step);
            long[] verticalEdges = new long[columns];
            long[] horizontalEdges = new long[rows];

            int yi = 0;
            for (int y = top; y < bottom; y += step) {
                int xi = 0;
                for (int x = left; x < right; x += step) {
                    // Masking with 0xff turns the signed byte into brightness 0..255.
                    int pixel = data.get(y * rowStride + x * pixelStride) & 0xff;
                    sum += pixel;
                    sumSquares += (long) pixel * pixel;
                    boolean isDark = pixel < 150;
                    if (isDark) dark++;
                    if (pixel > 180) bright++;
                    // Maps the sample into a 3x3 grid of sectors; with a 512-pixel span, x - left
                    // = 300 gives 900/512 = sector column 1.
                    int sx = Math.min(2, (x - left) * 3 / Math.max(1, right - left));
                    int sy = Math.min(2, (y - top) * 3 / Math.max(1, bottom - top));
                    int sector = sy * 3 + sx;
                    sectorCount[sector]++;
                    if (isDark) sectorDark[sector]++;
                    // Differences are taken only where both the right and the lower neighbour, one
                    // step away, fall inside the window.
                    if (x + step < right && y + step < bottom) {
                        int nextX = data.get(y * rowStride + (x + step) * pixelStride) & 0xff;
                        int nextY = data.get((y + step) * rowStride + x * pixelStride) & 0xff;
                        int horizontalEdge = Math.abs(pixel - nextX);
                        int verticalEdge = Math.abs(pixel - nextY);
                        edgeSum += horizontalEdge + verticalEdge;
                        // A column crossing a vertical line collects large left-right differences,
                        // so per-column sums peak at vertical lines; per-row sums do the same for
                        // horizontal lines.
                        verticalEdges[xi] += horizontalEdge;
                        horizontalEdges[yi] += verticalEdge;
                        edges += 2;
                    }
                    count++;
                    xi++;
                }
                yi++;
            }
            double mean = count == 0 ? 0 : (double) sum / count;
            // Variance is computed as the mean of squares minus the square of the mean.
            double variance = count == 0 ? 0 : (double) sumSquares / count - mean * mean;
            double darkRatio = count == 0 ? 0 : (double) dark / count;
            double brightRatio = count == 0 ? 0 : (double) bright / count;
            double edgeLevel = edges == 0 ? 0 : (double) edgeSum / edges;
            int activeSectors = 0;
            for (int i = 0; i < sectorDark.length; i++) {
                // A sector counts as active when more than 1.8% of its samples are dark.
                if (sectorCount[i] > 0 && sectorDark[i] > sectorCount[i] * 0.018) activeSectors++;
            }
            // Only rows - 1 rows add edge values to each column, so that count normalizes the
            // column sums to an average difference per sample.
            int visibleVertical = countEdgePeaks(verticalEdges, Math.max(1, rows - 1));
            int visibleHorizontal = countEdgePeaks(horizontalEdges, Math.max(1, columns - 1));
            boolean paper = mean > 110 && brightRatio > 0.30;
            boolean grid = visibleVertical >= 4 && visibleHorizontal >= 4;
            boolean template = detection != null || grid;
            boolean structure = template && paper;
            boolean lighting = mean > 85 && mean < 242;
            // With no detection this check passes; with one, the detected area fraction must
            // exceed 0.018.
            boolean graphFound = detection == null || detection.areaFraction > 0.018;
            boolean sizeOk = graphFound && darkRatio > 0.015 && darkRatio < 0.48
                    && activeSectors >= 4;
            boolean sharp = variance > 500 && edgeLevel > 4.5;
            int rotation = image.getImageInfo().getRotationDegrees();

            // The shared fields and views are changed only on the UI thread; the quad is cloned so
            // later detections cannot change the stored copy.
            runOnUiThread(() -> {
                if (detection != null) {
                    latestDetectionQuad = detection.quad.clone();
                    latestDetectionRotation = rotation;
                    latestDetectionAt = SystemClock.elapsedRealtime();
                }
                overlay.setDetection(detection == null ? null : detection.quad,
                        rotation, width, height);
                updateQuality(structure, lighting, sizeOk, sharp);
            });
        } catch (Throwable error) {
            Log.e(TAG, "Template detector failed", error);
            runOnUiThread(() -> {
                goodFrameStreak = 0;
                shutter.setEnabled(cameraReady);
                overlay.setDetection(null, 0, 1, 1);
                overlay.setQuality(GuideOverlay.QUALITY_BAD);
                hint.setText("Детектор шаблона недоступен\n" + error.getMessage());
            });
        } finally {
            image.close();
        }
    }

    /**
     * Divides each sum by positions, sets the threshold to the larger of 6 and 1.35 times the
     * mean, and counts values no neighbour within 4 exceeds. Candidates run from index 4 to length
     * - 5 and must lie at least 4 apart. For example, a mean of 10 gives a threshold of 13.5;
     * fewer than 9 values always return 0.
     */
    private static int countEdgePeaks(long[] values, int positions) {
        if (values.length < 9) return 0;
        double[] normalized = new double[values.length];
        double mean = 0;
        for (int i = 0; i < values.length; i++) {
            normalized[i] = (double) values[i] / positions;
            mean += normalized[i];
        }
        mean /= normalized.length;
        double threshold = Math.max(6.0, mean * 1.35);
        // Starting lastPeak at -5 lets the first candidate, at i = 4, pass the spacing test.
        int peaks = 0, lastPeak = -5;
        for (int i = 4; i < normalized.length - 4; i++) {
            if (normalized[i] < threshold || i - lastPeak < 4) continue;
            boolean localMaximum = true;
            for (int j = i - 4; j <= i + 4; j++) {
                if (normalized[j] > normalized[i]) {
                    localMaximum = false;
                    break;
                }
            }
            if (localMaximum) {
                peaks++;
                lastPeak = i;
            }
        }
        return peaks;
    }

    private void updateQuality(boolean structure, boolean lighting, boolean sizeOk, boolean sharp) {
        boolean ready = structure && lighting && sizeOk && sharp;
        // The cap at 4 keeps the counter bounded, and any failing frame resets it to 0.
        goodFrameStreak = ready ? Math.min(4, goodFrameStreak + 1) : 0;
        boolean stable = goodFrameStreak >= 2;
        // The shutter stays usable whatever the quality, so the user can always shoot manually.
        shutter.setEnabled(cameraReady && !captureInProgress);
        // The first failing check chooses the colour and hint: structure and lighting show red,
        // while size, sharpness and stability show amber.
        if (!structure) {
            overlay.setQuality(GuideOverlay.QUALITY_BAD);
            hint.setText("Наведите рамку на график\nМожно снять вручную");
        } else if (!lighting) {
            overlay.setQuality(GuideOverlay.QUALITY_BAD);
            hint.setText("График найден • плохое освещение\nУберите блики или добавьте света");
        } else if (!sizeOk) {
            overlay.setQuality(GuideOverlay.QUALITY_ALMOST);
            hint.setText("График найден частично\nДержите весь бланк внутри рамки");
        } else if (!sharp) {
            overlay.setQuality(GuideOverlay.QUALITY_ALMOST);
            hint.setText("Почти готово • не двигайтесь\nЖдём резкий кадр");
        } else if (!stable) {
            overlay.setQuality(GuideOverlay.QUALITY_ALMOST);
            hint.setText("Хороший масштаб • не двигайтесь");
        } else {
            overlay.setQuality(GuideOverlay.QUALITY_GOOD);
            hint.setText("График пойман • снимаю автоматически");
            // Automatic capture; captureInProgress stops later good frames from starting a second
            // one.
            if (!captureInProgress) takePicture();
        }
    }

    private void takePicture() {
        // Guards against a second capture from the shutter and the automatic path together.
        if (imageCapture == null || captureInProgress) return;
        captureInProgress = true;
        shutter.setEnabled(false);
        hint.setText("Фокусировка…\nДержите телефон неподвижно");
        // Focuses and meters at 50% across and 45% down the preview; capture runs once the focus
        // future completes, whether focusing succeeded or not.
        if (camera != null && previewView.getWidth() > 0 && previewView.getHeight() > 0) {
            MeteringPoint point = previewView.getMeteringPointFactory()
                    .createPoint(previewView.getWidth() * 0.50f, previewView.getHeight() * 0.45f);
            FocusMeteringAction action = new FocusMeteringAction.Builder(
                    point, FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE)
                    .setAutoCancelDuration(3, TimeUnit.SECONDS)
                    .build();
            ListenableFuture<?> focusing = camera.getCameraControl().startFocusAndMetering(action);
            focusing.addListener(this::captureFocusedPicture, ContextCompat.getMainExecutor(this));
        } else {
            // With no bound camera or a preview not yet laid out, the photo is taken without
            // focusing.
            captureFocusedPicture();
        }
    }

    private void captureFocusedPicture() {
        // The focus callback can arrive after the user has left the screen, so a finishing
        // activity skips the capture.
        if (imageCapture == null || isFinishing()) return;
        hint.setText("Снимаю в максимальном качестве…");
        try {
            File directory = new File(getCacheDir(), "captures");
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IllegalStateException("Нет каталога для снимка");
            }
            // createTempFile picks a unique name inside the captures folder of the app cache.
            File file = File.createTempFile("audiogram-", ".jpg", directory);
            ImageCapture.OutputFileOptions options =
                    new ImageCapture.OutputFileOptions.Builder(file).build();
            imageCapture.takePicture(options, ContextCompat.getMainExecutor(this),
                    new ImageCapture.OnImageSavedCallback() {
                        @Override
                        public void onImageSaved(ImageCapture.OutputFileResults results) {
                            // After back the screen is destroyed and its executor shut down, so
                            // nobody waits for the photo any more.
                            if (analysisExecutor.isShutdown()) return;
                            // The quad is used only if it was recorded at most 2.5 s before the
                            // photo was saved.
                            boolean hasDetection = latestDetectionQuad != null
                                    && SystemClock.elapsedRealtime() - latestDetectionAt <= DETECTION_VALID_MS;
                            float[] detection = hasDetection ? latestDetectionQuad.clone() : null;
                            int rotation = latestDetectionRotation;
                            // Decoding and rewriting run off the main thread; the result is set
                            // only after the file has been rewritten.
                            analysisExecutor.execute(() -> {
                                prepareCapturedPhoto(file, detection, rotation);
                                runOnUiThread(() -> {
                                    Intent data = new Intent().putExtra(EXTRA_IMAGE_PATH, file.getAbsolutePath());
                                    setResult(RESULT_OK, data);
                                    finish();
                                });
                            });
                        }

                        @Override
                        public void onError(ImageCaptureException error) {
                            // Resets the capture state so the user can try again.
                            captureInProgress = false;
                            shutter.setEnabled(true);
                            hint.setText("Не удалось сохранить фото: " + error.getMessage());
                        }
                    });
        } catch (Exception error) {
            captureInProgress = false;
            shutter.setEnabled(true);
            hint.setText("Ошибка снимка: " + error.getMessage());
        }
    }

    /**
     * Leaves the camera's file unchanged when decoding fails or when neither cropping nor scaling
     * applies. Otherwise it overwrites the file with the cropped and/or shrunk upright image.
     */
    private static void prepareCapturedPhoto(File file, float[] quad, int rotation) {
        Bitmap original = decodeUpright(file);
        if (original == null) return;
        Bitmap warped = null, cropped = null;
        try {
            warped = quad == null ? null : cropToQuad(original, quad, rotation);
            Bitmap source = warped == null ? original : warped;
            // The limit is 2000 after a crop and 3000 otherwise; for example, a 4000x3000 full
            // photo scales by 0.75 to 3000x2250.
            cropped = scaleDown(source, warped == null ? MAX_FRAME_SIDE : MAX_CROPPED_SIDE);
            Bitmap result = cropped == null ? source : cropped;
            // Skipping the rewrite avoids recompressing an unchanged photo.
            if (result == original) return;
            try (FileOutputStream output = new FileOutputStream(file, false)) {
                result.compress(Bitmap.CompressFormat.JPEG, 92, output);
            }
        } catch (Exception error) {
            Log.w(TAG, "Could not prepare captured graph; using full photo", error);
        } finally {
            // Identity checks make sure no bitmap is recycled twice.
            if (cropped != null && cropped != warped && cropped != original) cropped.recycle();
            if (warped != null && warped != original) warped.recycle();
            original.recycle();
        }
    }

    /**
     * ImageCapture may store the photo in sensor orientation with an EXIF tag that turns it
     * upright. The quad is rotated upright and a rewritten file has no tag, so the decoded photo is
     * turned upright as well.
     */
    private static Bitmap decodeUpright(File file) {
        Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (decoded == null) return null;
        int orientation;
        try {
            orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException error) {
            // If EXIF cannot be read, the photo is returned as decoded, without rotation.
            return decoded;
        }
        // Only the three plain rotations are handled; every other orientation value leaves the
        // bitmap as decoded.
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0) return decoded;
        Matrix upright = new Matrix();
        upright.setRotate(degrees);
        // The rotated copy replaces the decoded bitmap, which is recycled at once.
        Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), upright, true);
        decoded.recycle();
        return rotated;
    }

    /**
     * Turns each corner upright by the analysis rotation and takes their bounding box. It adds 15%
     * of its size on each side, scales to pixels and clamps to the bitmap. Example: at rotation
     * 90, (0.2, 0.3) becomes (0.7, 0.2). A box spanning 0.2..0.8 gains 0.09 on each side, giving
     * 330..2670 on a 3000-pixel side. It returns null for a quad that is not 8 floats or a crop
     * under 320x240, and the caller then keeps the full photo.
     */
    private static Bitmap cropToQuad(Bitmap source, float[] quad, int rotation) {
        if (quad.length != 8) return null;
        // Starting minimums at 1 and maximums at 0 relies on the corners lying in 0..1.
        float minX = 1, minY = 1, maxX = 0, maxY = 0;
        for (int i = 0; i < 4; i++) {
            float x = quad[i * 2], y = quad[i * 2 + 1], rx, ry;
            if (rotation == 90) {
                rx = 1f - y;
                ry = x;
            } else if (rotation == 270) {
                rx = y;
                ry = 1f - x;
            } else if (rotation == 180) {
                rx = 1f - x;
                ry = 1f - y;
            } else {
                rx = x;
                ry = y;
            }
            minX = Math.min(minX, rx);
            maxX = Math.max(maxX, rx);
            minY = Math.min(minY, ry);
            maxY = Math.max(maxY, ry);
        }
        // Keep a safety border around the bounding rectangle.
        float marginX = (maxX - minX) * 0.15f;
        float marginY = (maxY - minY) * 0.15f;
        int left = Math.max(0, Math.round((minX - marginX) * source.getWidth()));
        int top = Math.max(0, Math.round((minY - marginY) * source.getHeight()));
        int right = Math.min(source.getWidth(), Math.round((maxX + marginX) * source.getWidth()));
        int bottom = Math.min(source.getHeight(), Math.round((maxY + marginY) * source.getHeight()));
        if (right - left < 320 || bottom - top < 240) return null;
        return Bitmap.createBitmap(source, left, top, right - left, bottom - top);
    }

    /**
     * Returns null when the longer side is already within the limit; otherwise it keeps the aspect
     * ratio, with each side at least 1 pixel.
     */
    private static Bitmap scaleDown(Bitmap bitmap, int maxSide) {
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side <= maxSide) return null;
        float scale = maxSide / (float) side;
        return Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    private void finishWithMessage(String message) {
        // The caller receives RESULT_CANCELED with the message under the error extra.
        setResult(RESULT_CANCELED, new Intent().putExtra("error", message));
        finish();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts any running work, and onImageSaved checks isShutdown to skip its
        // processing.
        if (analysisExecutor != null) analysisExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Converts dp to pixels by display density; for example, at density 2.75, dp(18) = 49.5, which
     * rounds to 50.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Shades the screen outside a guide rectangle spanning 10–90% of the width and 30–65% of the
     * height. It draws a 7x6 grid inside it, colours the border by quality, and outlines the
     * detected quad in view coordinates.
     */
    private static final class GuideOverlay extends View {
        static final int QUALITY_BAD = 0;
        static final int QUALITY_ALMOST = 1;
        static final int QUALITY_GOOD = 2;
        private final Paint shade = new Paint();
        private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int quality = QUALITY_BAD;
        private float[] detectedQuad;
        private int imageRotation;
        private int imageWidth = 1;
        private int imageHeight = 1;

        GuideOverlay(Context context) {
            super(context);
            shade.setColor(0x72000000);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(6f);
            grid.setStyle(Paint.Style.STROKE);
            grid.setStrokeWidth(2f);
            grid.setColor(0x80FFFFFF);
        }

        void setQuality(int value) {
            // Redraws only when the quality changes, because this is called for every analysed
            // frame.
            if (quality != value) {
                quality = value;
                invalidate();
            }
        }

        void setDetection(float[] quad, int rotation, int width, int height) {
            // Cloned so the caller can reuse its array.
            detectedQuad = quad == null ? null : quad.clone();
            imageRotation = rotation;
            imageWidth = width;
            imageHeight = height;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float left = getWidth() * 0.10f, right = getWidth() * 0.90f;
            float top = getHeight() * 0.30f, bottom = getHeight() * 0.65f;
            RectF rect = new RectF(left, top, right, bottom);
            // Four rectangles shade everything around the guide, leaving the guide itself clear.
            canvas.drawRect(0, 0, getWidth(), top, shade);
            canvas.drawRect(0, bottom, getWidth(), getHeight(), shade);
            canvas.drawRect(0, top, left, bottom, shade);
            canvas.drawRect(right, top, getWidth(), bottom, shade);
            border.setColor(quality == QUALITY_GOOD ? 0xFF45D483 :
                    quality == QUALITY_ALMOST ? 0xFFFFC857 : 0xFFFF5A5F);
            canvas.drawRoundRect(rect, 18f, 18f, border);
            // Six vertical lines split the guide into 7 columns; five horizontal lines split it
            // into 6 rows.
            for (int i = 1; i < 7; i++) {
                float x = left + rect.width() * i / 7f;
                canvas.drawLine(x, top, x, bottom, grid);
            }
            for (int i = 1; i < 6; i++) {
                float y = top + rect.height() * i / 6f;
                canvas.drawLine(left, y, right, y, grid);
            }
            if (detectedQuad != null) {
                Path path = new Path();
                for (int i = 0; i < 4; i++) {
                    float[] point = mapToView(detectedQuad[i * 2], detectedQuad[i * 2 + 1]);
                    if (i == 0) path.moveTo(point[0], point[1]);
                    else path.lineTo(point[0], point[1]);
                }
                path.close();
                // The border paint is shared with the guide rectangle, so the thicker stroke is
                // restored after drawing the quad.
                border.setStrokeWidth(10f);
                canvas.drawPath(path, border);
                border.setStrokeWidth(6f);
            }
        }

        /**
         * Rotates the point as cropToQuad does and swaps the frame size at 90 and 270. It then
         * mirrors FILL_CENTER, scaling the frame to cover the view and centring it so the overflow
         * is cut equally. Example: a 1080x2340 view and a 640x480 frame at 90 gives a 480x640
         * source and scale max(2.25, 3.656). That draws 1755x2340 at offsetX -337.5, so rx 0.5
         * lands at x 540.
         */
        private float[] mapToView(float x, float y) {
            float rx = x, ry = y;
            int sourceWidth = imageWidth, sourceHeight = imageHeight;
            if (imageRotation == 90) {
                rx = 1f - y;
                ry = x;
                sourceWidth = imageHeight;
                sourceHeight = imageWidth;
            } else if (imageRotation == 270) {
                rx = y;
                ry = 1f - x;
                sourceWidth = imageHeight;
                sourceHeight = imageWidth;
            } else if (imageRotation == 180) {
                rx = 1f - x;
                ry = 1f - y;
            }
            float scale = Math.max(getWidth() / (float) sourceWidth, getHeight() / (float) sourceHeight);
            float drawnWidth = sourceWidth * scale;
            float drawnHeight = sourceHeight * scale;
            float offsetX = (getWidth() - drawnWidth) * .5f;
            float offsetY = (getHeight() - drawnHeight) * .5f;
            return new float[]{offsetX + rx * drawnWidth, offsetY + ry * drawnHeight};
        }
    }
}
