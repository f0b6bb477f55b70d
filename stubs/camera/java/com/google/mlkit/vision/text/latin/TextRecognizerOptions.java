// Stand-in for ML Kit (com.google.mlkit): its on-device recognisers cannot run on the JVM.
package com.google.mlkit.vision.text.latin;

/** Latin script, which is what the text recogniser reads (tesseract's "eng" data). */
public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
