// The project's stand-in for CameraX's metering point (see Camera): a point in 0..1 of the preview.
package androidx.camera.core;

public final class MeteringPoint {
    final float x, y;

    public MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
