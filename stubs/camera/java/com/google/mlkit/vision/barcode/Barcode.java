// Stand-in for ML Kit (com.google.mlkit): its on-device recognisers cannot run on the JVM.
package com.google.mlkit.vision.barcode;

/** A barcode or QR code found in an image. */
public class Barcode {
    private final String displayValue;

    public Barcode(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
