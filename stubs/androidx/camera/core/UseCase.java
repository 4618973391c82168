// The project's stand-in for CameraX's use case base class (see Camera).
package androidx.camera.core;

import android.graphics.Bitmap;

public abstract class UseCase {
    abstract void start(Camera camera, Bitmap picture);

    void stop() {}
}
