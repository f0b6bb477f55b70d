/*
 * Exercises the OCR scan screen opened from the detail screen of event EV-300, whose six assets
 * are loaded before each test. capture writes a generated image to a temporary PNG, points the
 * camera.image system property at it, presses one of three read buttons and waits for a new toast
 * with that button enabled. text draws large black words on white, and code renders a QR or Code
 * 128 symbol with ZXing. The tests check that a read tag marks its row found by hand and reaches
 * the platform, that unknown content changes nothing, that failures leave every button enabled,
 * and that the accelerometer sets the rotation field.
 */
package com.brimevex.beaconscanner;

import static com.brimevex.beaconscanner.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.brimevex.beaconscanner.adapter.AssetsAdapter;
import com.brimevex.beaconscanner.dao.AssetDao;
import com.brimevex.beaconscanner.dto.Asset;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class OcrScanActivityTest {

    /**
     * JUnit creates and deletes this folder around each test, so captured images never carry over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private AgendaDetailActivity detail;
    private OcrScanActivity scan;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        TestSupport.loggedIn(TestSupport.AUDITOR, TestSupport.AUDITOR_PASS, "");
        // Both permissions are granted up front so the screen's permission checks pass without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // An accelerometer is added so the scan screen can register a listener on it, which the
        // orientation test drives.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        Intent intent = new Intent(app, AgendaDetailActivity_.class).putExtra("event", TestSupport.event("EV-300", 300, "Test bench"));
        detail = Robolectric.buildActivity(AgendaDetailActivity_.class, intent).setup().get();
        // Exactly six rows must be loaded, because the tests look rows up by tag in this list.
        waitFor("the assets", () -> rows().size() == 6);
        // The menu callback is invoked directly with a fake item instead of opening the options
        // menu.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.ocrScan));
        Intent ocr = shadowOf(detail).getNextStartedActivity();
        assertEquals(OcrScanActivity_.class.getName(), ocr.getComponent().getClassName());
        scan = Robolectric.buildActivity(OcrScanActivity_.class, ocr).setup().get();
    }

    private java.util.List<Asset> rows() {
        return ((AssetsAdapter) ((RecyclerView) detail.findViewById(R.id.recyclerViewAssets)).getAdapter()).getData();
    }

    private Asset row(String tag) {
        for (Asset asset : rows()) {
            if (asset.getTagNumber().equals(tag)) {
                return asset;
            }
        }
        // An unknown tag fails the test, naming the tag.
        throw new AssertionError("no row " + tag);
    }

    /** Points the camera at the image and presses the button, then waits for the scan's result. */
    private void capture(BufferedImage image, int button) throws Exception {
        File file = folder.newFile();
        ImageIO.write(image, "png", file);
        // The capture is expected to read the image from this path, so it is set before the click.
        System.setProperty("camera.image", file.getPath());
        // Toasts are compared by identity: a new toast object, together with the button enabled
        // again, marks the end of this scan.
        Toast before = ShadowToast.getLatestToast();
        scan.findViewById(button).performClick();
        waitFor("the scan", () -> ShadowToast.getLatestToast() != before && scan.findViewById(button).isEnabled());
    }

    private static BufferedImage text(String words) {
        // A 640x200 white canvas with 64-point bold sans-serif text drawn from x 40 at baseline y
        // 120.
        BufferedImage image = new BufferedImage(640, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 200);
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
        g.drawString(words, 40, 120);
        g.dispose();
        return image;
    }

    private static BufferedImage code(String content, BarcodeFormat format) throws Exception {
        // QR symbols are drawn at 300x300 and Code 128 at 400x120.
        return MatrixToImageWriter.toBufferedImage(format == BarcodeFormat.QR_CODE
                ? new QRCodeWriter().encode(content, format, 300, 300)
                : new Code128Writer().encode(content, format, 400, 120));
    }

    private static boolean foundByHand(Asset asset) {
        // Both flags are required; a row found any other way does not count.
        return asset.isAssetFound() && asset.getManuallyFound();
    }

    @Test
    public void aTagReadAsTextQrOrBarcodeMarksItsAssetFoundByHandOnThePlatform() throws Exception {
        capture(text("TX5307"), R.id.bText);
        assertTrue(foundByHand(row("TX5307")));
        capture(code("QR3002", BarcodeFormat.QR_CODE), R.id.bQr);
        assertTrue(foundByHand(row("QR3002")));
        capture(code("BC3003", BarcodeFormat.CODE_128), R.id.bBarCode);
        assertTrue(foundByHand(row("BC3003")));

        // Uploads end later; the test waits until A-3003 is stored locally with no pending changes
        // before reading the platform's copy of A-3001.
        waitFor("the platform's answers", () -> AssetDao.findByAssetNumber("A-3003") != null && !AssetDao.findByAssetNumber("A-3003").getPendingChanges());
        JsonNode onPlatform = TestSupport.platformEntity("Brimevex_Asset", "A-3001");
        assertTrue(onPlatform.get("ASSET_FOUND").asBoolean());
        assertTrue(onPlatform.get("manually_found").asBoolean());
    }

    @Test
    public void anImageWithNoKnownTagChangesNothing() throws Exception {
        // The state before is captured so that only a change made by these scans fails the test.
        String before = foundTags();
        capture(text("NO TAG 123"), R.id.bText);
        capture(code("ZZ0000", BarcodeFormat.QR_CODE), R.id.bQr);
        assertEquals(before, foundTags());
        // NM6642 is a loaded row that neither image names, so it must stay not found.
        assertFalse(row("NM6642").isAssetFound());
    }

    @Test
    public void aFailedCaptureOrRecognitionGivesEveryButtonBack() throws Exception {
        // This path names a file that was never written, so the capture itself must fail.
        System.setProperty("camera.image", new File(folder.getRoot(), "missing.png").getPath());
        scan.findViewById(R.id.bBarCode).performClick();
        waitFor("the buttons after the capture", this::everyButtonEnabled);

        File tooSmall = folder.newFile();
        // A blank 16x16 image is captured, but it gives recognition nothing to read.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", tooSmall);
        System.setProperty("camera.image", tooSmall.getPath());
        scan.findViewById(R.id.bText).performClick();
        waitFor("the buttons after the recognition", this::everyButtonEnabled);
        // After both failures, a normal scan must still run to completion.
        capture(code("QR3002", BarcodeFormat.QR_CODE), R.id.bQr);
        assertTrue(everyButtonEnabled());
    }

    private boolean everyButtonEnabled() {
        return scan.findViewById(R.id.bText).isEnabled() && scan.findViewById(R.id.bBarCode).isEnabled()
                && scan.findViewById(R.id.bQr).isEnabled();
    }

    /** The platform keeps what earlier tests found, so only a change counts. */
    private String foundTags() {
        StringBuilder found = new StringBuilder();
        for (Asset asset : rows()) {
            // Each row adds its tag directly followed by its found flag, e.g. "NM6642false ".
            found.append(asset.getTagNumber()).append(asset.isAssetFound()).append(' ');
        }
        return found.toString();
    }

    @Test
    public void theDeviceOrientationSetsTheRecognitionRotation() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Gravity along x only, the device lying on its side, must give a rotation of 180.
        SensorEvent turnedLeft = SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{9.8f, 0f, 0f}).build();
        shadowOf(sensors).sendSensorEventToListeners(turnedLeft);

        // The field is read by reflection with setAccessible, so the test does not depend on its
        // access level.
        Field rotation = OcrScanActivity.class.getDeclaredField("cameraOrientation");
        rotation.setAccessible(true);
        assertEquals(180, rotation.getInt(scan));
    }
}
