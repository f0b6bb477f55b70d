/*
 * Runs BeaconScanningService under Robolectric with a simulated GPS fix and hands it ranged
 * beacons directly, then checks the stored asset, the platform's copy and the broadcasts. setUp
 * logs in, selects event 300 and turns Bluetooth on; storedAsset saves an asset tied to that
 * event. range waits for the service's static last location before ranging, so each test must
 * simulate a fix first. stored re-reads the DAO on every call, so the polling lambdas see each new
 * state.
 */
package com.brimevex.beaconscanner.service;

import static com.brimevex.beaconscanner.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;

import com.brimevex.beaconscanner.ApplicationPreferences;
import com.brimevex.beaconscanner.R;
import com.brimevex.beaconscanner.TestSupport;
import com.brimevex.beaconscanner.dao.AssetDao;
import com.brimevex.beaconscanner.dto.Asset;
import com.fasterxml.jackson.databind.JsonNode;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeaconScanningServiceTest {

    /**
     * Expected proximity area after the platform answers; the asset starts out in G-NORTH, so
     * reaching this value shows the update came back.
     */
    private static final String EAST = "/amtech/things/entities/geofence/G-EAST";

    private Application app;
    private ApplicationPreferences ap;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        // Logs in with an empty role.
        ap = TestSupport.loggedIn(TestSupport.AUDITOR, TestSupport.AUDITOR_PASS, "");
        // Matches the event id that storedAsset gives every asset.
        ap.setSelectedEvent("300");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The event's asset as the event screen stores it. */
    private static Asset storedAsset(String number, String beacon, String proximityArea) throws Exception {
        Asset asset = new Asset();
        asset.setName(number);
        asset.setAssetNumber(number);
        asset.setIdString("/amtech/things/entities/Brimevex_Asset/" + number);
        asset.setType("/amtech/linkeddata/types/composite/entity/Brimevex_Asset");
        asset.setBeaconId(beacon);
        asset.setProximityArea(proximityArea);
        asset.setEventId("300");
        return AssetDao.save(asset);
    }

    private static Beacon beacon(String instance) {
        // Every beacon shares the same first id and extra data fields; only the instance id
        // differs, so that id alone tells the assets apart.
        return new Beacon.Builder().setId1("0x00112233445566778899").setId2("0x" + instance)
                .setExtraDataFields(Arrays.asList(0L, 2950L, 0x1780L, 10L, 3600L)).build();
    }

    /** Starts the service and hands it what the Bluetooth scanner ranged. */
    private BeaconScanningService range(Beacon... beacons) throws Exception {
        BeaconScanningService service = Robolectric.buildService(BeaconScanningService_.class).create().get();
        // The service reads the fix asynchronously; ranging before it arrives would test the
        // missing-location path instead.
        waitFor("the GPS fix", () -> BeaconScanningService.getMLastLocation() != null);
        // Called directly in place of the Bluetooth library, with an empty region.
        service.didRangeBeaconsInRegion(Arrays.asList(beacons), new Region("00", null, null, null));
        return service;
    }

    private static Asset stored(String number) throws Exception {
        return AssetDao.findByAssetNumber(number);
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void aNearBeaconMarksItsAssetFoundInItsNewGeofenceOnThePlatform() throws Exception {
        Location fix = TestSupport.gpsFix(-100.2915, 25.666, 5f);
        storedAsset("A-3005", "0a0b0c0d0e35", "/amtech/things/entities/geofence/G-NORTH");
        // The second beacon has no stored asset; it must still be reported in the BEACONS_FOUND
        // uids.
        range(beacon("0a0b0c0d0e35"), beacon("0a0b0c0d0e99"));

        // All three conditions must hold in one pass, because the asset is found locally before
        // the platform's answer clears the pending flag and sets the area.
        waitFor("the platform's answer", () -> stored("A-3005").isAssetFound() && !stored("A-3005").getPendingChanges()
                && stored("A-3005").getProximityArea().equals(EAST));
        assertEquals(fix.getLatitude(), ap.getLastLatitude(), 0);
        assertEquals(2950.0, stored("A-3005").getBattery(), 0);
        assertEquals(23.5, stored("A-3005").getTemperature(), 0);
        // Found by a beacon, not by hand, so the manual flag stays false.
        assertFalse(stored("A-3005").getManuallyFound());
        // Reads the platform directly, proving the change was sent and not only stored locally.
        JsonNode onPlatform = TestSupport.platformEntity("Brimevex_Asset", "A-3005");
        assertTrue(onPlatform.get("ASSET_FOUND").asBoolean());
        assertEquals(EAST, onPlatform.get("proximityarea").asText());
        assertTrue(broadcasts().contains("com.brimevex.beaconscanner.ASSET_FOUND_EVENT"));
        Intent seen = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.brimevex.beaconscanner.BEACONS_FOUND_EVENT".equals(i.getAction())).findFirst().get();
        // The uids keep the ranging order and include the unmatched beacon.
        assertEquals(Arrays.asList("0a0b0c0d0e35", "0a0b0c0d0e99"), seen.getStringArrayListExtra("uids"));
    }

    @Test
    public void offlineTheFoundAssetStaysPending() throws Exception {
        TestSupport.gpsFix(-100.2915, 25.666, 5f);
        storedAsset("A-3004", "0a0b0c0d0e34", "");
        // No active network, so the update cannot reach the platform.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        range(beacon("0a0b0c0d0e34"));

        // The local found flag and the pending flag are awaited separately because they need not
        // be written together.
        waitFor("the found asset", () -> stored("A-3004").isAssetFound());
        waitFor("the pending flag", () -> stored("A-3004").getPendingChanges());
        // The platform's copy keeps ASSET_FOUND false while the change is pending.
        assertFalse(TestSupport.platformEntity("Brimevex_Asset", "A-3004").get("ASSET_FOUND").asBoolean());
    }

    @Test
    public void aPoorFixOrNoSelectedEventMatchesNothing() throws Exception {
        // An accuracy of 5000 instead of 5 makes the fix too poor to use.
        TestSupport.gpsFix(-100.2915, 25.666, 5000f);
        storedAsset("A-3006", "0a0b0c0d0e36", "");
        range(beacon("0a0b0c0d0e36"));
        // String.valueOf turns a missing toast into "null" so startsWith cannot throw; only the
        // prefix is compared because more text may follow the message.
        waitFor("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(app.getString(R.string.low_accuracy)));
        assertFalse(stored("A-3006").isAssetFound());

        // A second service is built here, and with no event selected its ranging is refused.
        ap.setSelectedEvent(null);
        range(beacon("0a0b0c0d0e36"));
        waitFor("the refusal", () -> app.getString(R.string.event_is_not_selected).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(stored("A-3006").isAssetFound());
    }

    @Test
    public void theStopActionAndAFinishedEventStopTheService() throws Exception {
        TestSupport.gpsFix(-100.2915, 25.666, 5f);
        // Ranging nothing just starts the service so its receivers are registered.
        range();
        app.sendBroadcast(new Intent("com.brimevex.beaconscanner.STOP_SCANNING_EVENT"));
        // getNextStoppedService takes the stop off the queue, so the next wait only passes on a
        // new stop.
        waitFor("the stop", () -> shadowOf(app).getNextStoppedService() != null);

        app.sendBroadcast(new Intent("com.brimevex.beaconscanner.FINISH_EVENT"));
        waitFor("the finish", () -> shadowOf(app).getNextStoppedService() != null);
        // Finishing the event also clears the selected event.
        assertNull(ap.getSelectedEvent());
    }
}
