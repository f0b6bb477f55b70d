// Stand-in for ML Kit (com.google.mlkit): its on-device recognisers cannot run on the JVM.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface BarcodeScanner {
    Task<List<Barcode>> process(InputImage image);

    /** Each call works on its own, so nothing is held between calls. */
    default void close() {
    }
}
