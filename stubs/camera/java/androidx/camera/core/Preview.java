// Stand-in for CameraX (androidx.camera): the device camera cannot run here. A capture reads
// the still image from the file that the system property "camera.image" names.
package androidx.camera.core;

/** Preview frames: nothing is drawn, as there is no live camera. */
public final class Preview extends UseCase {

    public interface SurfaceProvider {
    }

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
