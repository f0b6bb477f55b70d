/*
 * Shows one asset on an osmdroid map next to geofence polygons, its last position from the IoT
 * service and the device's own position. It lets the user drag that position and send it back with
 * a PUT. The work runs as a chain: onCreate starts the location client and calls findGeofences,
 * which fetches the polygons and hands them to renderGeofences. renderGeofences draws them and
 * then calls findLastLocation, which draws the stored position, adds the draggable device marker
 * and closes the progress dialog. The fields mAsset, mLastLocation and mProgressDialog are shared
 * across these steps, the location callbacks and the save dialog.
 */
package com.brimevex.beaconscanner;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.brimevex.beaconscanner.dao.BeaconedAssetDao;
import com.brimevex.beaconscanner.dto.BeaconedAsset;
import com.brimevex.beaconscanner.dto.iot.Thing;
import com.brimevex.beaconscanner.dto.iot.ThingCollection;
import com.brimevex.beaconscanner.dto.iot.ThingLocation;
import com.brimevex.beaconscanner.service.rest.client.ThingService;
import com.brimevex.beaconscanner.util.RequestQueueSingleton;
import com.brimevex.beaconscanner.util.StreetMapsUtils;
import com.brimevex.beaconscanner.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polygon;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class LocateAssetAtMapActivity
		extends AppCompatActivity
		implements Marker.OnMarkerDragListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

    /**
     * Map view from the layout; every overlay (polygons, the last-position point and the device
     * marker) is added to its overlay list.
     */
    private MapView mMapView;

    /**
     * Asset passed in the intent under the key "asset"; its location is replaced when the marker
     * is dragged, and it is what onSaveClick sends.
     */
    private BeaconedAsset mAsset;

    /**
     * Newest device fix; it stays null until the location client delivers one, and
     * findLastLocation adds the device marker only if it is set by then.
     */
    private Location mLastLocation;

    private GoogleApiClient mGoogleApiClient;

    private ApplicationPreferences ap;

    private ProgressDialog mProgressDialog;

    /**
     * REST client for things; it is not set here and must be assigned before onCreate runs,
     * because findGeofences uses it.
     */
    ThingService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The osmdroid configuration is loaded before setContentView inflates the MapView, so tile
        // settings are in place when the view is built.
        Configuration.getInstance().load(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        ap = ApplicationPreferences.getInstance(this);
        setContentView(R.layout.activity_locate_assete_on_map);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mMapView = findViewById(R.id.mapView);
        mMapView.setTileSource(TileSourceFactory.MAPNIK);
        mMapView.setBuiltInZoomControls(true);
        mMapView.setMultiTouchControls(true);

        // The cast fails on a wrong extra type, and a missing extra makes the next line throw, so
        // callers must always pass a BeaconedAsset.
        mAsset = (BeaconedAsset) getIntent().getSerializableExtra("asset");

        setTitle(mAsset.getAssetNumber() + " " + getString(R.string.title_activity_locate_assete_on_map));

        // The dialog is not cancelable and stays up until findLastLocation or an update response
        // dismisses it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.getting_location));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        // Connection is asynchronous; onConnected runs later, possibly after the map chain has
        // already checked mLastLocation.
        mGoogleApiClient.connect();

        // Starts the fetch, draw, last-position chain described above.
        findGeofences();

    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * Home finishes the activity; returning true for any item consumes every menu selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Page keys map to zoom: PAGE_UP zooms out and PAGE_DOWN zooms in; all other keys go to the
     * default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mMapView == null)
            return super.onKeyUp(keyCode, event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_PAGE_UP:
                mMapView.getController().zoomOut();
                return true;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                mMapView.getController().zoomIn();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * With neither location permission granted, it returns with no fix and no updates, so no
     * device marker is drawn.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The cached fix is stored in preferences at once, so a position is available before a
        // fresh one arrives.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            Log.d("BEACON_SCANNER", this.getClass().getName() + " CoordenadasGLAT" + String.valueOf(mLastLocation.getLatitude()));
            Log.d("BEACON_SCANNER", this.getClass().getName() + " CoordenadasGLONG" + String.valueOf(mLastLocation.getLongitude()));
            ap.setLastLatitude(mLastLocation.getLatitude());
            ap.setLastLongitude(mLastLocation.getLongitude());
        }
        // High-accuracy updates are requested about every 15 s, and no faster than every 10 s.
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(15 * 1000);
        request.setFastestInterval(10 * 1000);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    Log.d("BEACON_SCANNER", this.getClass().getName() + " CoordenadasGLAT:" + String.valueOf(location.getLatitude()));
                    Log.d("BEACON_SCANNER", this.getClass().getName() + " CoordenadasGLONG:" + String.valueOf(location.getLongitude()));
                    ap.setLastLatitude(location.getLatitude());
                    ap.setLastLongitude(location.getLongitude());
                    // Disconnecting after the first non-null fix stops further updates, so only
                    // one fresh position is taken.
                    mGoogleApiClient.disconnect();
                }
                // This runs even when location is null, so a null callback clears the earlier fix.
                mLastLocation = location;
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    public void onConnectionFailed(ConnectionResult result) {

    }

    /**
     * Adds an osmdroid Marker that can be dragged and recenters the map on it at zoom 13. When
     * draggable is true, this activity receives its drag events. A null icon keeps osmdroid's
     * default marker image.
     */
    public void addMarker(GeoPoint center, String title, Integer icon, boolean draggable) {

        IMapController mapController = mMapView.getController();
        mapController.setCenter(center);
        mapController.setZoom(13d);

        Marker marker = new Marker(mMapView);
        marker.setPosition(center);
        // Anchoring at the bottom center puts the tip of the pin, not its middle, on the
        // coordinate.
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        marker.setTitle(title);
        marker.setDraggable(draggable);
        if (draggable)
            marker.setOnMarkerDragListener(this);
        if (icon != null)
            marker.setIcon(getDrawable(icon));
        mMapView.getOverlays().add(marker);

    }

    /**
     * Draws a single fixed icon through an ItemizedIconOverlay and recenters the map there at zoom
     * 12. A later addMarker call overrides that view with its own center and zoom 13.
     */
    void addPoint(GeoPoint center, String title, int icon) {
        IMapController mapController = mMapView.getController();
        mapController.setCenter(center);
        mapController.setZoom(12d);

        final List<OverlayItem> items = new ArrayList<>();
        OverlayItem item = (new OverlayItem(title, "", center));
        item.setMarker(this.getDrawable(icon));
        items.add(item);


        ItemizedIconOverlay<OverlayItem> itemsOverlay = new ItemizedIconOverlay<>(items, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(int index, OverlayItem i) {
                // Returning true consumes a tap on the item; a long press returns false and passes
                // through.
                return true;
            }

            @Override
            public boolean onItemLongPress(int index, OverlayItem i) {
                return false;
            }
        }, getApplicationContext());

        mMapView.getOverlays().add(itemsOverlay);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("BEACON_SCANNER", this.getClass().getName() + ":onDestroy");
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    public void onMarkerDrag(Marker marker) {

    }

    /**
     * Converts the dropped marker position into a Location and lets the asset build its location
     * string from it; this is the value updateAsset later sends.
     */
    public void onMarkerDragEnd(Marker marker) {
        Location location = new Location("dummy");
        location.setLatitude(marker.getPosition().getLatitude());
        location.setLongitude(marker.getPosition().getLongitude());
        mAsset.buildLocation(location);
        Log.d("BEACON_SCANNER", mAsset.getLocation());
    }

    public void onMarkerDragStart(Marker marker) {

    }


    /**
     * Builds a JSON body from the asset's battery, temperature, name, location and id, and queues
     * it as a PUT. On success it saves the asset locally and closes the screen. On a network error
     * it leaves the dialog and error display to Utility.handleError. An error while building the
     * request shows a toast.
     */
    void updateAsset(BeaconedAsset asset) {
        try {
            final JSONObject jsonBody = new JSONObject();
            jsonBody.put("battery", asset.getBattery());
            jsonBody.put("temperature", asset.getTemperature());
            jsonBody.put("_name", asset.getName());
            jsonBody.put("location", asset.getLocation());
            jsonBody.put("@id", asset.getIdString());
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT,
                    "https://iot-platform.example/api", jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    // If the local save throws, the screen stays open and the message is shown
                    // instead.
                    try {
                        BeaconedAssetDao.save(mAsset);
                        finish();
                    } catch (Exception e) {
                        showMessage(e.getMessage());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Utility.handleError(mProgressDialog, getApplicationContext(), error, LocateAssetAtMapActivity.class.getName() + ":onErrorResponse: ");
                }
            }) {
                // Each request sends a JSON content type and a Basic Authorization header built
                // from the user and password stored in preferences.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    String credentials = ap.getUser() + "/" + "metalsarta" + ":" + ap.getPass();
                    // NO_WRAP keeps the Base64 text on one line, since a line break would corrupt
                    // the header value.
                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    params.put("Content-Type", "application/json");
                    params.put("Authorization", auth);
                    return params;
                }
            };

            RequestQueueSingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
        } catch (Exception e) {
            Log.e("BEACON_SCANNER", this.getClass().getName() + ":updateAsset: " + e.getMessage());
            showMessage(e.getMessage());
        }
    }

    /**
     * Fetches the asset's thing by name, stores its location on the asset and saves it. It parses
     * that location as JSON and draws it as a black "Last position" point. It then adds the
     * draggable device marker if a fix exists, and dismisses the progress dialog.
     */
    void findLastLocation() {
        try {
            Thing thing = service.find("Brimevex_Asset", mAsset.getName());
            mAsset.setLocation(thing.getLocation());
            BeaconedAssetDao.save(mAsset);
            ObjectMapper om = new ObjectMapper();
            String location = mAsset.getLocation();

            if (!StringUtils.isEmpty(location)) {
                try {
                    ThingLocation tl = om.readValue(location, ThingLocation.class);
                    Location l = ThingLocation.buildLocation(tl);
                    GeoPoint last = new GeoPoint(l.getLatitude(), l.getLongitude());
                    Log.d("BEACON_SCANNER", this.getClass().getName() + ":onConnected: Latitude = " + l.getLatitude());
                    Log.d("BEACON_SCANNER", this.getClass().getName() + ":onConnected: Longitude = " + l.getLongitude());
                    addPoint(last, "Last position", R.drawable.ic_black_marker);
                    // The location is cleared only after the asset was saved and the point drawn,
                    // so the value held for sending comes from a later marker drag.
                    mAsset.setLocation(null);
                } catch (Exception e) {
                    Log.e("BEACON_SCANNER", this.getClass().getName() + ":onConnected: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.e("BEACON_SCANNER", this.getClass().getName() + ":findLastLocation: " + e.getMessage());
            showMessage(e.getMessage());
        }

        // This runs even if the fetch or parse failed, so the device marker and dialog dismissal
        // never depend on the server call.
        if (mLastLocation != null) {
            addMarker(
                    new GeoPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude()),
                    "My location",
                    null,
                    true
            );
        }
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Falls back to an empty list when the call throws or returns no members, so renderGeofences,
     * and through it findLastLocation, still run.
     */
    void findGeofences() {
        List<Thing> list = new ArrayList<>();
        try {
            ThingCollection<Thing> things = service.findAll("geofence");
            if (!CollectionUtils.isEmpty(things.getMembers())) {
                list = things.getMembers();
            }
        } catch (Exception e) {
            Log.e("BEACON_SCANNER", this.getClass().getName() + ":findGeofences: " + e.getMessage());
            showMessage(e.getMessage());
        }
        renderGeofences(list);
    }

    /**
     * Draws one polygon per geofence and then continues the chain; with an empty list it draws
     * nothing and goes straight to findLastLocation.
     */
    void renderGeofences(List<Thing> geofences) {
        for (Thing geofence : geofences) {
            List<GeoPoint> points = StreetMapsUtils.buildPolygonPoints(geofence);

            Polygon polygon = new Polygon(mMapView);
            polygon.setPoints(points);
            polygon.setTitle(geofence.getName());
            // Translucent, so the streets inside the geofence stay visible.
            polygon.setFillColor(Color.argb(60, 0, 0, 255));


            polygon.setStrokeColor(Color.rgb(0, 0, 139));
            // The outline is dark blue and 5 px wide, set apart from the light blue fill.
            polygon.setStrokeWidth(5);
            mMapView.getOverlays().add(polygon);
        }
        findLastLocation();
    }


    /**
     * Asks for confirmation before sending; only Yes reopens the progress dialog and sends the
     * current mAsset, while No just closes the prompt.
     */
    void onSaveClick() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(getString(R.string.send_info_question))
                .setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mProgressDialog.setMessage(getString(R.string.sending_data));
                mProgressDialog.show();
                updateAsset(mAsset);

            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adb.show();

    }
}
