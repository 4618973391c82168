// The project's stand-in for CameraX's focus and metering request (see Camera): a picture is
// always in focus, so the request carries nothing the stand-in reads.
package androidx.camera.core;

import java.util.concurrent.TimeUnit;

public final class FocusMeteringAction {
    public static final int FLAG_AF = 1, FLAG_AE = 2;

    private FocusMeteringAction() {}

    public static final class Builder {
        public Builder(MeteringPoint point, int flags) {}

        public Builder setAutoCancelDuration(long duration, TimeUnit unit) {
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction();
        }
    }
}
