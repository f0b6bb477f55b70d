// Stand-in for CameraX (androidx.camera): the device camera cannot run here. A capture reads
// the still image from the file that the system property "camera.image" names.
package androidx.camera.core;

/** There is one camera here, so the selector only records the lens asked for. */
public final class CameraSelector {
    public static final int LENS_FACING_BACK = 1;

    private CameraSelector() {
    }

    public static final class Builder {
        public Builder requireLensFacing(int lensFacing) {
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector();
        }
    }
}
