/*
 * Shows one asset received under the "asset" intent extra. onCreate fills three text views from it
 * and starts loadPhoto, which fetches the photo with a Volley image request sent with the stored
 * user and password. handleImageZoom switches the photo between its layout height and full screen,
 * keeping the earlier height in imageHeight. onBeaconFound updates the reading line, but only for
 * the asset's own beacon id.
 */
package com.brimevex.beaconscanner;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.ImageRequest;
import com.brimevex.beaconscanner.constant.Constants;
import com.brimevex.beaconscanner.dto.Asset;
import com.brimevex.beaconscanner.util.RequestQueueSingleton;
import com.brimevex.beaconscanner.util.Utility;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shows an asset to AppScanner users: its data, its photo from the platform (a tap zooms it) and
 * the live distance and battery of the asset's own beacon.
 */
public class AssetActivity extends AppCompatActivity {

    private Asset asset;
    private ImageView imageView;
    private View assetInfo;
    private TextView beaconReading;
    /**
     * True while the photo fills the screen; imageHeight holds the height it had before zooming,
     * and the next toggle restores it.
     */
    private boolean zoomed;
    private int imageHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset);
        // Callers must put a Parcelable Asset under "asset", because the getters below use it
        // without a null check.
        asset = getIntent().getParcelableExtra("asset");
        assetInfo = findViewById(R.id.assetInfo);
        imageView = findViewById(R.id.imageView);
        beaconReading = findViewById(R.id.beaconReading);
        ((TextView) findViewById(R.id.assetTagNumber)).setText(asset.getTagNumber());
        ((TextView) findViewById(R.id.assetNumberDescription)).setText(asset.getAssetNumber() + " " + asset.getAssetDescription());
        ((TextView) findViewById(R.id.beaconId)).setText(asset.getBeaconId());
        loadPhoto();
    }

    private void loadPhoto() {
        final ApplicationPreferences ap = ApplicationPreferences.getInstance(this);
        // The photo URL is the constant template with every "#{_name}" placeholder replaced by the
        // asset's name.
        String url = Constants.PHOTO_ASSET_THING_URL.replace("#{_name}", asset.getName());
        // Maximum width and height of 0 make Volley decode the bitmap at full size, and RGB_565
        // uses two bytes per pixel instead of four. Volley delivers the response on the main
        // thread, where setting the image is allowed.
        ImageRequest request = new ImageRequest(url, bitmap -> imageView.setImageBitmap(bitmap), 0, 0,
                ImageView.ScaleType.FIT_CENTER, Bitmap.Config.RGB_565,
                error -> Utility.handleError(null, getApplicationContext(), error, AssetActivity.class.getName() + ":onErrorResponse: ")) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The credentials take the form "user/metalsarta:pass" and are read from
                // preferences when the request is sent. NO_WRAP keeps the Base64 header value on
                // one line.
                String creds = ap.getUser() + "/metalsarta:" + ap.getPass();
                headers.put("Authorization", "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP));
                return headers;
            }
        };
        // The photo arrives asynchronously on the shared queue, after onCreate has already filled
        // the text views.
        RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * The first tap shows the photo over the whole screen, the next one puts it back.
     */
    void handleImageZoom() {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (zoomed) {
            params.height = imageHeight;
        } else {
            // The height is saved only when zooming in, so it is never overwritten with
            // MATCH_PARENT.
            imageHeight = params.height;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        zoomed = !zoomed;
        // GONE frees the info block's space so the MATCH_PARENT photo gets the whole screen.
        assetInfo.setVisibility(zoomed ? View.GONE : View.VISIBLE);
        // Setting the params again requests a new layout, which changing the height in place would
        // not do.
        imageView.setLayoutParams(params);
    }

    /**
     * Readings of other beacons are ignored.
     */
    void onBeaconFound(String uid, Double distance, String battery) {
        // The null check guards the id comparison. Locale.US keeps a dot as the decimal separator,
        // so 1.5 is shown as "1.50 m" on any device.
        if (uid != null && uid.equals(asset.getBeaconId())) {
            beaconReading.setText(String.format(Locale.US, "Distance: %.2f m   Battery: %s", distance, battery));
        }
    }

    void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
