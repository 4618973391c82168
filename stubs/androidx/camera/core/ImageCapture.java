// The project's stand-in for CameraX's capture use case (see Camera): it writes the camera's
// picture as a JPEG the way the sensor sees it, with an EXIF orientation tag that turns it upright.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    private final int jpegQuality;
    private Camera camera;

    private ImageCapture(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    @Override
    void start(Camera camera, Bitmap picture) {
        this.camera = camera;
    }

    @Override
    void stop() {
        camera = null;
    }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        Camera bound = camera;
        try {
            // Unlike CameraX, which captures and saves on a background thread, this stub reads and
            // writes the picture on the calling thread, and only the callback goes through the
            // executor.
            Bitmap picture = bound == null ? null : bound.read();
            if (picture == null) throw new IOException("камера не дала снимок");
            Bitmap frame = bound.sensorView(picture);
            try (FileOutputStream output = new FileOutputStream(options.file)) {
                if (!frame.compress(Bitmap.CompressFormat.JPEG, jpegQuality, output)) throw new IOException("JPEG не записан");
            }
            ExifInterface exif = new ExifInterface(options.file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(bound.rotation == 90 ? ExifInterface.ORIENTATION_ROTATE_90
                    : bound.rotation == 180 ? ExifInterface.ORIENTATION_ROTATE_180
                    : bound.rotation == 270 ? ExifInterface.ORIENTATION_ROTATE_270 : ExifInterface.ORIENTATION_NORMAL));
            exif.saveAttributes();
            executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
        } catch (IOException error) {
            executor.execute(() -> callback.onError(new ImageCaptureException(error.getMessage(), error)));
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults results);

        void onError(ImageCaptureException error);
    }

    /**
     * Empty here; CameraX's results also give the saved Uri.
     */
    public static final class OutputFileResults {}

    public static final class OutputFileOptions {
        final File file;

        private OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class Builder {
        private int jpegQuality = 95;

        public Builder setCaptureMode(int mode) {
            // The mode is ignored in this stub.
            return this;
        }

        public Builder setJpegQuality(int quality) {
            jpegQuality = quality;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(jpegQuality);
        }
    }
}
