// Stand-in for ML Kit (com.google.mlkit): its on-device recognisers cannot run on the JVM.
// Text is read by Tess4J with Debian's tesseract-ocr; the system property "tessdata" may name
// another tessdata folder.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

public class TextRecognition {

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return image -> Tasks.call(ForkJoinPool.commonPool(), () -> {
            // Like ML Kit's recogniser, an image under 32 x 32 pixels is refused.
            if (image.getBufferedImage().getWidth() < 32 || image.getBufferedImage().getHeight() < 32) {
                throw new IllegalArgumentException("InputImage width and height should be at least 32!");
            }
            Tesseract tesseract = new Tesseract();
            tesseract.setDatapath(System.getProperty("tessdata", "/usr/share/tesseract-ocr/5/tessdata"));
            tesseract.setLanguage("eng");
            StringBuilder all = new StringBuilder();
            List<Text.TextBlock> blocks = new ArrayList<>();
            for (Word block : tesseract.getWords(image.getBufferedImage(), ITessAPI.TessPageIteratorLevel.RIL_BLOCK)) {
                List<Text.Line> lines = new ArrayList<>();
                for (String line : block.getText().trim().split("\\n")) {
                    List<Text.Element> elements = new ArrayList<>();
                    for (String word : line.trim().split("\\s+")) {
                        if (!word.isEmpty()) {
                            elements.add(new Text.Element(word));
                        }
                    }
                    lines.add(new Text.Line(elements));
                }
                blocks.add(new Text.TextBlock(lines));
                all.append(block.getText().trim()).append('\n');
            }
            return new Text(all.toString().trim(), blocks);
        });
    }
}
