/*
 * Checks the map screen for locating an asset. Given a GPS fix and a BeaconedAsset carrying a
 * geohash, the map must show three translucent polygons, one icon overlay for the asset and one
 * "My location" marker at the fix. Moving the marker and confirming the save dialog writes the new
 * point to the platform entity; a wrong stored password first makes the save fail with a 401
 * toast. count filters the overlay list by class, and save presses the floating button, then the
 * dialog's positive button.
 */
package com.brimevex.beaconscanner;

import static com.brimevex.beaconscanner.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.brimevex.beaconscanner.dto.BeaconedAsset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocateAssetAtMapActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.loggedIn(TestSupport.AUDITOR, TestSupport.AUDITOR_PASS, "");
    }

    private static long count(MapView map, Class<?> kind) {
        return map.getOverlays().stream().filter(kind::isInstance).count();
    }

    @Test
    public void showsGeofencesLastAndOwnPositionAndSavesTheDraggedOne() throws Exception {
        // Longitude comes first here: the marker's latitude is later asserted as 25.7.
        TestSupport.gpsFix(-100.3, 25.7, 5f);
        BeaconedAsset asset = new BeaconedAsset();
        asset.setName("A-3006");
        asset.setAssetNumber("A-3006");
        asset.setIdString("/amtech/things/entities/Brimevex_Asset/A-3006");
        // The hash after "geo;" must survive into the saved location, as the last assertion
        // checks.
        asset.setGeoHash("geo;9g3qx");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocateAssetAtMapActivity_.class).putExtra("asset", asset);
        LocateAssetAtMapActivity activity = Robolectric.buildActivity(LocateAssetAtMapActivity_.class, intent).setup().get();
        MapView map = activity.findViewById(R.id.mapView);

        // The device marker appears only once the fix is handled, so the other overlays are
        // counted after waiting for it.
        waitFor("the device marker", () -> count(map, Marker.class) == 1);
        assertEquals(3, count(map, Polygon.class));
        assertEquals(1, count(map, ItemizedIconOverlay.class));
        Marker me = null;
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker) {
                me = (Marker) overlay;
            } else if (overlay instanceof Polygon) {
                // Fill alpha below 255 keeps the map tiles visible through each polygon.
                assertTrue("the streets show through", Color.alpha(((Polygon) overlay).getFillPaint().getColor()) < 255);
            } else if (overlay instanceof ItemizedIconOverlay) {
                // The asset's icon sits at latitude 25.6702, apart from the device fix at 25.7, so
                // the two positions are told apart.
                assertEquals(25.6702, ((ItemizedIconOverlay<?>) overlay).getItem(0).getPoint().getLatitude(), 1e-9);
            }
        }
        assertEquals("My location", me.getTitle());
        assertEquals(25.7, me.getPosition().getLatitude(), 1e-9);

        me.setPosition(new GeoPoint(25.75, -100.25));
        // Setting the position alone changes nothing on screen; onMarkerDragEnd is the callback a
        // real drag would end with.
        activity.onMarkerDragEnd(me);
        // With this password the platform answers 401, and the screen must show that as a toast
        // instead of finishing.
        ApplicationPreferences.getInstance(activity).setPass("wrong");
        save(activity);
        // The latest dialog after the confirmation closes once the request returns.
        waitFor("the refused save", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Error: 401", ShadowToast.getTextOfLatestToast());

        ApplicationPreferences.getInstance(activity).setPass(TestSupport.AUDITOR_PASS);
        save(activity);
        waitFor("the saved location", activity::isFinishing);
        String location = TestSupport.platformEntity("Brimevex_Asset", "A-3006").get("location").asText();
        // GeoPoint takes latitude then longitude, while the stored POINT lists longitude first:
        // (25.75, -100.25) becomes POINT(-100.25 25.75).
        assertTrue(location, location.contains("POINT(-100.25 25.75)"));
        assertTrue(location, location.contains("\"hash\":\"9g3qx\""));
    }

    private static void save(LocateAssetAtMapActivity activity) {
        activity.findViewById(R.id.floating_action_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
