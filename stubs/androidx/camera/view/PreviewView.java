// The project's stand-in for CameraX's preview view (see androidx.camera.core.Camera): it shows
// the camera's picture.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;

public final class PreviewView extends View {
    public enum ScaleType { FILL_CENTER }

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap shown;

    public PreviewView(Context context) {
        super(context);
    }

    /** FILL_CENTER, the one scale type: the picture covers the view and is cut evenly on both sides. */
    public void setScaleType(ScaleType type) {
        invalidate();
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return picture -> {
            shown = picture;
            invalidate();
        };
    }

    public MeteringPointFactory getMeteringPointFactory() {
        return new MeteringPointFactory();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shown == null) return;
        float scale = Math.max(getWidth() / (float) shown.getWidth(), getHeight() / (float) shown.getHeight());
        float width = shown.getWidth() * scale, height = shown.getHeight() * scale;
        float left = (getWidth() - width) / 2f, top = (getHeight() - height) / 2f;
        canvas.drawBitmap(shown, null, new RectF(left, top, left + width, top + height), paint);
    }

    public final class MeteringPointFactory {
        public MeteringPoint createPoint(float x, float y) {
            // This divides by the view's size and ignores the FILL_CENTER crop, which CameraX's
            // factory maps back to the camera frame.
            return new MeteringPoint(x / getWidth(), y / getHeight());
        }
    }
}
