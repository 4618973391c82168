// The project's stand-in for CameraX's preview use case (see Camera): it shows the camera's picture.
package androidx.camera.core;

import android.graphics.Bitmap;

public final class Preview extends UseCase {
    public interface SurfaceProvider {
        void show(Bitmap picture);
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {}

    public void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
    }

    @Override
    void start(Camera camera, Bitmap picture) {
        if (surfaceProvider != null) surfaceProvider.show(picture);
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
