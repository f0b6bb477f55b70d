// Stand-in for CameraX (androidx.camera): the device camera cannot run here. A capture reads
// the still image from the file that the system property "camera.image" names.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public static final int ERROR_CAPTURE_FAILED = 2;

    public ImageCaptureException(int imageCaptureError, String message, Throwable cause) {
        super(message, cause);
    }
}
