// The project's stand-in for CameraX's image (see Camera): one YUV_420_888 frame of which the
// stand-in fills plane 0, the luminance.
package androidx.camera.core;

import java.nio.ByteBuffer;

public final class ImageProxy implements AutoCloseable {
    private final PlaneProxy[] planes;
    private final int width, height;
    private final ImageInfo info;
    private Runnable onClose;

    ImageProxy(PlaneProxy luminance, int width, int height, int rotation, Runnable onClose) {
        // Only the luminance plane exists here, so getPlanes has one entry where a CameraX
        // YUV_420_888 image has three.
        planes = new PlaneProxy[]{luminance};
        this.width = width;
        this.height = height;
        info = new ImageInfo(rotation);
        this.onClose = onClose;
    }

    public PlaneProxy[] getPlanes() { return planes; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public ImageInfo getImageInfo() { return info; }

    @Override
    public synchronized void close() {
        if (onClose != null) onClose.run();
        onClose = null;
    }

    public static final class PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride, pixelStride;

        PlaneProxy(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        public ByteBuffer getBuffer() { return buffer.duplicate(); }
        public int getRowStride() { return rowStride; }
        public int getPixelStride() { return pixelStride; }
    }

    public static final class ImageInfo {
        private final int rotation;

        ImageInfo(int rotation) { this.rotation = rotation; }

        public int getRotationDegrees() { return rotation; }
    }
}
