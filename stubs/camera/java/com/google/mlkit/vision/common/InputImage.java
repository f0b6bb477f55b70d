// Stand-in for ML Kit (com.google.mlkit): its on-device recognisers cannot run on the JVM.
package com.google.mlkit.vision.common;

import android.media.Image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * An image to recognise. A captured still holds its compressed bytes in one plane; they are
 * decoded here. The rotation is not applied: the still stands for an upright picture.
 */
public class InputImage {
    private final BufferedImage image;

    private InputImage(BufferedImage image) {
        this.image = image;
    }

    public static InputImage fromMediaImage(Image mediaImage, int rotationDegrees) {
        ByteBuffer buffer = mediaImage.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) {
                throw new IllegalArgumentException("not an image");
            }
            return new InputImage(image);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public BufferedImage getBufferedImage() {
        return image;
    }
}
