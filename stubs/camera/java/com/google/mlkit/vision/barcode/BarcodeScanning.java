// Stand-in for ML Kit (com.google.mlkit): its on-device recognisers cannot run on the JVM.
// Barcodes and QR codes, every format, are read by ZXing.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Tasks;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

public class BarcodeScanning {

    public static BarcodeScanner getClient() {
        return image -> Tasks.call(ForkJoinPool.commonPool(), () -> {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image.getBufferedImage())));
            List<Barcode> barcodes = new ArrayList<>();
            try {
                for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader())
                        .decodeMultiple(bitmap, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE))) {
                    barcodes.add(new Barcode(result.getText()));
                }
            } catch (NotFoundException none) {
                // an image without codes gives an empty list
            }
            return barcodes;
        });
    }
}
