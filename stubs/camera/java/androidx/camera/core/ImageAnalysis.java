// Stand-in for CameraX (androidx.camera): the device camera cannot run here. A capture reads
// the still image from the file that the system property "camera.image" names.
package androidx.camera.core;

/** Frame analysis: bound but never fed, as there is no live camera. */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    private ImageAnalysis() {
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
