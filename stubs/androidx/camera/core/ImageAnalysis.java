// The project's stand-in for CameraX's analysis use case (see Camera): while bound it hands the
// analyzer frames of the camera's picture, keeping only the latest.
package androidx.camera.core;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    private static final long FRAME_MS = 33;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;
    private Thread stream;

    private ImageAnalysis() {}

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    void start(Camera camera, Bitmap picture) {
        if (analyzer == null) return;
        Bitmap frame = camera.sensorView(picture);
        int rotation = camera.rotation, width = frame.getWidth(), height = frame.getHeight();
        int rowStride = (width + 63) / 64 * 64;
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer luminance = ByteBuffer.allocateDirect(rowStride * height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = pixels[y * width + x];
                int value = (299 * ((color >> 16) & 0xff) + 587 * ((color >> 8) & 0xff) + 114 * (color & 0xff)) / 1000;
                luminance.put(y * rowStride + x, (byte) value);
            }
        }
        ImageProxy.PlaneProxy plane = new ImageProxy.PlaneProxy(luminance, rowStride, 1);
        Executor target = executor;
        Analyzer receiver = analyzer;
        Semaphore free = new Semaphore(1);
        stream = new Thread(() -> {
            try {
                while (true) {
                    // A new frame comes only once the last one is closed.
                    free.acquire();
                    ImageProxy image = new ImageProxy(plane, width, height, rotation, free::release);
                    target.execute(() -> receiver.analyze(image));
                    Thread.sleep(FRAME_MS);
                }
            } catch (InterruptedException | RejectedExecutionException stopped) {
                // Unbound, or the analyzer's executor takes no more work.
            }
        }, "camera-frames");
        stream.setDaemon(true);
        stream.start();
    }

    @Override
    void stop() {
        if (stream != null) stream.interrupt();
        stream = null;
    }

    public static final class Builder {
        /**
         * The strategy is ignored in this stub. CameraX applies it. Here a new frame always waits
         * until the previous one is closed.
         */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
