// The project's stand-in for CameraX's camera provider (see androidx.camera.core.Camera): it binds
// use cases to the stand-in camera for a lifecycle.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImmediateFuture;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {
    private Camera camera;

    private ProcessCameraProvider() {}

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        // Each call makes a new provider, where CameraX returns one process-wide instance.
        return new ImmediateFuture<>(new ProcessCameraProvider());
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        // The selector is ignored here.
        Camera bound = Camera.open(useCases);
        camera = bound;
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) bound.close();
        });
        return bound;
    }

    public void unbindAll() {
        if (camera != null) camera.close();
        camera = null;
    }
}
