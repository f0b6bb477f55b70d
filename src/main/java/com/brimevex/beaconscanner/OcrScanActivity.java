/*
 * Captures a still frame from the back camera when a button is pressed, runs on-device text
 * recognition or barcode scanning on it, and compares each recognised string with the asset list
 * from the launching intent. When a string matches an asset not yet found, the activity plays a
 * sound, marks the asset found, sends a PUT with the current location to the asset service, and
 * broadcasts the updated asset. takePicture disables the buttons, and the capture callback hands
 * the frame to ocrScan or bcScan. Their completion runnable then closes the frame, rebinds the
 * camera and re-enables the buttons. cameraOrientation is kept current by the orientation listener
 * and sets the rotation given to both recognisers.
 */
package com.brimevex.beaconscanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.brimevex.beaconscanner.dao.AssetDao;
import com.brimevex.beaconscanner.dto.Asset;
import com.brimevex.beaconscanner.dto.Event;
import com.brimevex.beaconscanner.service.BeaconScanningService;
import com.brimevex.beaconscanner.util.RequestQueueSingleton;
import com.brimevex.beaconscanner.util.SensorOrientationChangeNotifier;
import com.brimevex.beaconscanner.util.Utility;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields are package-private and are not assigned in this class. They must be set before
 * onResume, which uses the buttons at once.
 */
public class OcrScanActivity extends AppCompatActivity implements SensorOrientationChangeNotifier.Listener {
    private static final String TAG = "OcrScanActivity";
    PreviewView previewView;
    FloatingActionButton bText;
    FloatingActionButton bBarCode;
    FloatingActionButton bQr;
    FloatingActionButton bClose;
    private ProcessCameraProvider cameraProvider;
    private ImageCapture imageCapture;
    /**
     * Capture callbacks run on this one worker thread, and onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final TextRecognizer ocrRecog = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    private final BarcodeScanner scanner = BarcodeScanning.getClient();
    private final MediaActionSound mediaActionSound = new MediaActionSound();
    /**
     * Rotation in degrees passed to InputImage. 90 is the value the orientation mapping gives for
     * a device orientation of 0, so it applies until the first orientation event arrives.
     */
    private int cameraOrientation = 90;
    /**
     * True while a capture is in progress and the three scan buttons are disabled. toggle flips
     * it.
     */
    private boolean disabled;
    private Event event;
    /**
     * Null if the intent had no "assets" extra. isAsset reads it through getAssetList, which
     * replaces null with an empty list.
     */
    private List<Asset> assets;
    private ApplicationPreferences ap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_scan);
        event = getIntent().getParcelableExtra("event");
        assets = getIntent().getParcelableArrayListExtra("assets");
        Log.d(TAG, "onCreate: " + ((this.assets != null) ? this.assets.size() : "=zero"));
        ap = ApplicationPreferences.getInstance(this);
        // Without camera permission, the request is made only when the explanation dialog is
        // dismissed. That happens either through OK, whose null listener just closes the dialog,
        // or by cancelling. 189 is the request code.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle("This Feature needs Camera Access");
            builder.setMessage("Please grant camera access so this app can detect text, barcodes and QR codes.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(dialog -> requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    189));
            builder.show();
        }
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);

        // The provider future completes asynchronously. Its listener runs on the main executor, so
        // the lifecycle binding in bindPreview happens on the main thread.
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                bindPreview();
            } catch (ExecutionException | InterruptedException e) {
                Log.e(TAG, "startCamera: ", e);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. bindPreview unbinds everything first, so repeated resumes leave
        // one set of use cases bound.
        startCamera();
        SensorOrientationChangeNotifier.getInstance(this).addListener(this);
        bText.setOnClickListener(v -> takePicture(true));
        // The barcode and QR buttons both take the barcode path. The scanner client is built
        // without format options, so it reports any barcode format.
        bBarCode.setOnClickListener(v -> takePicture(false));
        bQr.setOnClickListener(v -> takePicture(false));
        bClose.setOnClickListener(v -> finish());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SensorOrientationChangeNotifier.getInstance(this).remove(this);
        executor.shutdown();
        // Releases the two ML Kit clients and the sound player, which were all created together
        // with the activity.
        ocrRecog.close();
        scanner.close();
        mediaActionSound.release();
    }

    /**
     * Builds new Preview, ImageAnalysis and ImageCapture use cases and binds them to the back
     * camera for this activity's lifecycle. It runs at camera start and again after each scan, so
     * imageCapture is replaced each time and its target rotation follows the display rotation at
     * that moment.
     */
    void bindPreview() {
        Preview preview = new Preview.Builder()
                .build();

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        // KEEP_ONLY_LATEST drops older frames if analysis falls behind. No analyzer is attached to
        // this use case here.
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        imageCapture =
                new ImageCapture.Builder()
                        .setTargetRotation(getWindowManager().getDefaultDisplay().getRotation())
                        .build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Unbinding first means each call leaves only the three newly built use cases bound to the
        // lifecycle.
        cameraProvider.unbindAll();
        cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis, imageCapture);
    }

    /**
     * Runs text recognition on the captured frame using the current cameraOrientation. It toasts
     * the full text, then passes each word-level Element to isAsset on its own, so a tag matches
     * only if recognition returns it as a single element. The runnable runs once recognition has
     * finished, on success or failure. On success it runs even if parsing threw.
     */
    private void ocrScan(ImageProxy preview, Runnable runnable) {
        try {
            InputImage image =
                    InputImage.fromMediaImage(Objects.requireNonNull(preview.getImage()), cameraOrientation);

            ocrRecog.process(image)
                    .addOnSuccessListener(visionText -> {
                        try {
                            String resultText = visionText.getText();
                            // Posting through a main-looper Handler shows the toast on the main
                            // thread, whichever thread runs the listener.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> Toast.makeText(this, "resultText: " + resultText, Toast.LENGTH_LONG).show());
                            // Process text blocks.
                            for (Text.TextBlock block : visionText.getTextBlocks()) {
                                for (Text.Line line : block.getLines()) {
                                    for (Text.Element element : line.getElements()) {
                                        String str = element.getText();
                                        isAsset(str);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "parse: ", e);
                        }
                        runnable.run();
                    })
                    .addOnFailureListener(
                            e -> {
                                Log.e(TAG, "onFailure: ", e);
                                runnable.run();
                            });
        } catch (Exception e) {
            Log.e(TAG, "parse: ", e);
        }
    }

    /**
     * Follows the same flow as ocrScan, but for barcodes. Each barcode's display value is logged,
     * appended on its own line to the toast text and checked with isAsset. If no barcodes are
     * found, the toast shows an empty result, and the runnable still runs after success or
     * failure.
     */
    private void bcScan(ImageProxy preview, Runnable runnable) {
        try {
            InputImage image =
                    InputImage.fromMediaImage(Objects.requireNonNull(preview.getImage()), cameraOrientation);
            StringBuilder resultText = new StringBuilder();
            scanner.process(image)
                    .addOnSuccessListener(barcodes -> {
                        // Guards against a null result list, so the toast and the runnable still
                        // run.
                        if (barcodes != null) {
                            try {
                                for (Barcode barcode : barcodes) {
                                    String str = barcode.getDisplayValue();
                                    Log.d(TAG, "bcScan: " + str);
                                    resultText.append(str).append("\n");
                                    isAsset(str);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "parse: ", e);
                            }
                        }
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> Toast.makeText(this, "resultText: " + resultText, Toast.LENGTH_LONG).show());
                        runnable.run();
                    })
                    .addOnFailureListener(
                            e -> {
                                Log.e(TAG, "onFailure: ", e);
                                runnable.run();
                            });
        } catch (Exception e) {
            Log.e(TAG, "parse: ", e);
        }
    }

    /**
     * From the initial state, disabled is false, so the first call disables all three scan buttons
     * and sets disabled to true. The second call enables them again and resets it. Calls must come
     * in pairs, one before capture and one after the scan or capture error. The close button is
     * never toggled, so the screen can always be left.
     */
    private void toggle() {
        bText.setEnabled(disabled);
        bBarCode.setEnabled(disabled);
        bQr.setEnabled(disabled);
        disabled = !disabled;
    }

    private void takePicture(boolean ocr) {
        toggle();
        mediaActionSound.play(MediaActionSound.SHUTTER_CLICK);
        imageCapture.takePicture(executor, new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(ImageProxy imageProxy) {
                super.onCaptureSuccess(imageProxy);
                if (ocr) {
                    // The runnable is invoked from the recognition success or failure listener. It
                    // frees the frame, rebinds the camera and re-enables the buttons.
                    ocrScan(imageProxy, () -> {
                        imageProxy.close();
                        bindPreview();
                        toggle();
                    });
                } else {
                    bcScan(imageProxy, () -> {
                        imageProxy.close();
                        bindPreview();
                        toggle();
                    });
                }
            }

            @Override
            public void onError(ImageCaptureException exception) {
                super.onError(exception);
                Log.e(TAG, "onError: ", exception);
                // A capture error skips recognition, so only the buttons need restoring.
                // runOnUiThread moves that work from the executor to the main thread.
                runOnUiThread(OcrScanActivity.this::toggle);
            }
        });
    }

    // Maps the reported device orientation in degrees to the image rotation used for recognition.
    @Override
    public void onOrientationChange(int screenOrientation) {
        Log.d(TAG, "onOrientationChange: " + screenOrientation);
        // Each case adds 90 degrees modulo 360, for example 270 gives 0. Any other value leaves
        // cameraOrientation unchanged.
        switch (screenOrientation) {
            case 0:
                cameraOrientation = 90;
                break;
            case 90:
                cameraOrientation = 180;
                break;
            case 180:
                cameraOrientation = 270;
                break;
            case 270:
                cameraOrientation = 0;
                break;
        }
        Log.d(TAG, "onOrientationChange, cameraOrientation: " + cameraOrientation);
    }

    /**
     * Compares str, ignoring case, with each asset's OCR tag and tag number. A null tag never
     * matches. Every matching asset is handled, not only the first. An asset already marked found
     * is skipped, so scanning the same tag again gives no sound, request or broadcast.
     */
    private void isAsset(String str) {
        if (str == null) {
            return;
        }
        for (Asset asset : getAssetList()) {
            Log.d(TAG, "isAsset: " + asset.getTagOcr() + " ---" + str);
            Log.d(TAG, "isAsset: " + asset.getTagNumber() + " ---" + str);
            // if asset found
            if (str.equalsIgnoreCase(asset.getTagOcr()) || str.equalsIgnoreCase(asset.getTagNumber())) {
                Log.d(TAG, "isAsset, asset found: " + str);
                if (!asset.isAssetFound()) {
                    playBeepSound();
                    // The flags are set before the request and the broadcast, so the broadcast
                    // asset carries them and later matches skip this asset.
                    asset.setAssetFound(true);
                    asset.setManuallyFound(true);
                    // If building the request JSON throws, the error is only logged and the
                    // broadcast is still sent.
                    try {
                        updateAsset(asset);
                    } catch (Exception e) {
                        Log.e(TAG, "isAsset: ", e);
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.brimevex.beaconscanner.ASSET_UPDATE_EVENT");
                    intent.putExtra("asset", asset);
                    sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Shows a long toast on whatever thread calls it. The subclass overrides this to post the
     * toast onto the UI thread.
     */
    void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends a PUT through the shared request queue that marks the asset found and manually found,
     * adding the location when one is known. The outcome sets pendingChanges before AssetDao saves
     * the asset. It is true when the server reports failure or the request errors, so unsynced
     * updates stay flagged, and false otherwise.
     */
    private void updateAsset(Asset asset) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("_name", asset.getName());
        object.put("@type", asset.getType());
        object.put("@id", asset.getIdString());
        object.put("ASSET_FOUND", true);
        object.put("manually_found", true);
        setLocation(asset, object);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, "https://assets.example/api", object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("ASSET_SCANNER", this.getClass().getName() + " Response: " + response);
                        try {
                            // A response with no "success" key counts as success. Only an explicit
                            // false flags the asset as pending and shows the server's message.
                            if (response.has("success") && !response.getBoolean("success")) {
                                asset.setPendingChanges(true);
                                AssetDao.save(asset);
                                showMessage(asset.getAssetNumber() + " " + response.getString("message"));
                                Log.d("ASSET_SCANNER", BeaconScanningService.class.getName() + ":onResponse: " + asset.getAssetNumber() + " " + response.getString("message"));
                            } else {
                                asset.setPendingChanges(false);
                                AssetDao.save(asset);
                            }
                        } catch (Exception e) {
                            Log.d("ASSET_SCANNER", BeaconScanningService.class.getName() + ":onResponse: " + e.getMessage());
                            showMessage(e.getMessage());
                        }
                    }
                },
                error -> {
                    // On a request error, the asset is flagged pending and saved. A failed save
                    // only shows its message, and the error is then passed to Utility.handleError
                    // with a null first argument.
                    asset.setPendingChanges(true);
                    try {
                        AssetDao.save(asset);
                    } catch (Exception e1) {
                        showMessage(e1.getMessage());
                    }
                    Utility.handleError(null, getApplicationContext(), error,
                            BeaconScanningService.class.getName() + ":onErrorResponse: ");
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Credentials are joined as user + "/metalsarta:" + password before Basic encoding.
                // NO_WRAP keeps the encoded value free of line breaks, which a header cannot
                // carry.
                String secret = ap.getUser() + "/metalsarta:" + ap.getPass();
                String auth = "Basic " + Base64.encodeToString(secret.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };

        RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Adds a "location" entry only when BeaconScanningService has a last known location; otherwise
     * object is left unchanged. WKT puts longitude first, so longitude 13.4 and latitude 52.5 give
     * "POINT(13.4 52.5)".
     */
    public static void setLocation(Asset asset, JSONObject object) throws JSONException {
        if (BeaconScanningService.getMLastLocation() != null) {
            Log.d("ASSET_SCANNER", "setLocationObject");
            Location mCurrentLocation = BeaconScanningService.getMLastLocation();
            JSONObject location = new JSONObject();
            String wkt = "POINT(" + mCurrentLocation.getLongitude() + " " + mCurrentLocation.getLatitude() + ")";
            location.put("wkt", wkt);
            location.put("sContext", "geo");
            Log.d("ASSET_SCANNER", "geohash" + asset.getGeoHash());
            if (asset.getGeoHash() != null) {
                String geohash = asset.getGeoHash();
                // The hash is the second ';'-separated field of the geohash, so "abc;def" gives
                // "def". With no geohash, the hash is an empty string.
                String[] s = geohash.split(";");
                Log.d("ASSET_SCANNER", geohash);
                location.put("hash", s[1]);
            } else {
                location.put("hash", "");
            }
            // The location is stored in its string form, so the request body carries it as a JSON
            // string, not as a nested object.
            object.put("location", location.toString());
            Log.d("ASSET_SCANNER", location.toString());
        }
    }

    /**
     * Replaces a null list with an immutable empty list once, so isAsset can loop without a null
     * check and this log appears only on the first call.
     */
    private List<Asset> getAssetList() {
        if (assets == null) {
            assets = Collections.emptyList();
            Log.d(TAG, "getAssetList: " + assets.size());
        }
        return assets;
    }

    /**
     * Plays a sound distinct from the shutter click, once for each newly found asset.
     */
    private void playBeepSound() {
        mediaActionSound.play(MediaActionSound.START_VIDEO_RECORDING);
    }
}
