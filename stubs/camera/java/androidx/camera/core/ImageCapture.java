// Stand-in for CameraX (androidx.camera): the device camera cannot run here. A capture reads
// the still image from the file that the system property "camera.image" names.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Still capture: like CameraX's in-memory capture, the image is one plane of compressed bytes,
 * and the camera's buffer holds two captured frames: a capture waits until a frame is free, that
 * is until an earlier image is closed.
 */
public final class ImageCapture extends UseCase {

    private static final Semaphore FRAMES = new Semaphore(2);

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    private ImageCapture() {
    }

    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        executor.execute(() -> {
            String file = System.getProperty("camera.image", "");
            try {
                ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(Paths.get(file)));
                Image image = new CompressedImage(bytes);
                FRAMES.acquireUninterruptibly();
                callback.onCaptureSuccess(new ImageProxy() {
                    private final AtomicBoolean open = new AtomicBoolean(true);

                    @Override
                    public Image getImage() {
                        return image;
                    }

                    @Override
                    public void close() {
                        if (open.getAndSet(false)) {
                            FRAMES.release();
                        }
                    }
                });
            } catch (IOException | RuntimeException e) {
                callback.onError(new ImageCaptureException(ImageCaptureException.ERROR_CAPTURE_FAILED,
                        "no image to capture at '" + file + "'", e));
            }
        });
    }

    public static final class Builder {
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }

    /** The image file's bytes as the single plane of a JPEG-format image. */
    private static final class CompressedImage extends Image {
        private final Plane[] planes;

        CompressedImage(ByteBuffer bytes) {
            planes = new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return bytes.duplicate();
                }
            }};
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return 0;
        }

        @Override
        public int getHeight() {
            return 0;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }
}
