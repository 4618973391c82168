// The project's stand-in for CameraX and the camera: CameraX is not served here and there is no
// camera device. This camera sees one picture file, named by the system property camera.picture,
// and reports the rotation in camera.rotation (0 by default).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.google.common.util.concurrent.ListenableFuture;

public final class Camera {
    final String picture;
    final int rotation;
    private final UseCase[] useCases;
    private final CameraControl control = new CameraControl();

    private Camera(String picture, int rotation, UseCase[] useCases) {
        this.picture = picture;
        this.rotation = rotation;
        this.useCases = useCases;
    }

    /** Opens the camera and starts the use cases on it; fails when the picture can't be read. */
    public static Camera open(UseCase... useCases) {
        Camera camera = new Camera(System.getProperty("camera.picture"), Integer.getInteger("camera.rotation", 0), useCases);
        Bitmap picture = camera.read();
        if (picture == null) throw new IllegalStateException("камера не видит картинку " + camera.picture);
        for (UseCase useCase : useCases) useCase.start(camera, picture);
        return camera;
    }

    /** The picture the camera sees now, upright as the user sees it, or null when it can't be read. */
    Bitmap read() {
        return picture == null || picture.isEmpty() ? null : BitmapFactory.decodeFile(picture);
    }

    /**
     * The picture as the sensor sees it: turned back by the rotation the camera reports, so that
     * turning it clockwise by that rotation gives the upright picture.
     */
    Bitmap sensorView(Bitmap picture) {
        Matrix sensor = new Matrix();
        sensor.setRotate(-rotation);
        return Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), sensor, false);
    }

    public void close() {
        for (UseCase useCase : useCases) useCase.stop();
    }

    public CameraControl getCameraControl() {
        return control;
    }

    public static final class CameraControl {
        /** A picture is always in focus, so focusing completes at once. */
        public ListenableFuture<Void> startFocusAndMetering(FocusMeteringAction action) {
            return new ImmediateFuture<>(null);
        }
    }
}
