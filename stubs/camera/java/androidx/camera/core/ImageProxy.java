// Stand-in for CameraX (androidx.camera): the device camera cannot run here. A capture reads
// the still image from the file that the system property "camera.image" names.
package androidx.camera.core;

import android.media.Image;

/** A captured image; closing it gives its frame back to the capture buffer. */
public interface ImageProxy extends AutoCloseable {
    Image getImage();

    @Override
    void close();
}
