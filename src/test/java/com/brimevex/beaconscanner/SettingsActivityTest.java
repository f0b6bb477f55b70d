/*
 * Drives the settings screen under Robolectric through the generated SettingsActivity_ subclass.
 * Each test fills the two text fields and clicks save through save, then checks what
 * ApplicationPreferences holds, whether the activity finishes, or which service intent was started
 * or stopped. setUp clears the per-process singletons first, so the fields show the defaults 500.0
 * and 1000.0 rather than values saved by an earlier test. A refused save is read back from the
 * latest AlertDialog through dialogMessage.
 */
package com.brimevex.beaconscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.brimevex.beaconscanner.service.BeaconScanningService_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private ApplicationPreferences ap;

    @Before
    public void setUp() throws Exception {
        // Must run before getInstance, or getInstance hands back the preferences object kept from
        // an earlier test in the same JVM.
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        ap = ApplicationPreferences.getInstance(app);
    }

    /**
     * Always sets both fields, so one activity can be reused for several attempts; the click runs
     * the activity's own checks.
     */
    private static void save(SettingsActivity activity, String distance, String radius) {
        ((EditText) activity.findViewById(R.id.beaconDistance)).setText(distance);
        ((EditText) activity.findViewById(R.id.gpsRadius)).setText(radius);
        activity.findViewById(R.id.save).performClick();
    }

    private static String dialogMessage() {
        // Only the newest dialog is read, so after several refused saves each assertion sees the
        // message of the attempt just made.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void showsTheStoredValuesAndSavesNewOnes() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity_.class);
        // The stored doubles come back as text, so the defaults read "500.0" and "1000.0" rather
        // than "500" and "1000".
        assertEquals("500.0", ((EditText) activity.findViewById(R.id.beaconDistance)).getText().toString());
        assertEquals("1000.0", ((EditText) activity.findViewById(R.id.gpsRadius)).getText().toString());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.beaconScanningService)).isChecked());

        save(activity, "3.5", "25");
        // Advances the main looper's clock by 5 s, so that posted or delayed work from the save
        // has run before the preferences and isFinishing are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // A delta of 0 is enough because "3.5" and "25" parse to exact doubles.
        assertEquals(3.5, ap.getBeaconDistance(), 0);
        assertEquals(25.0, ap.getGPSRadius(), 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyOrNonNumericValuesAreRefused() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity_.class);
        // Each refused attempt is checked right after its own click; the distance field is tested
        // empty first, then the radius, then a non-numeric radius.
        save(activity, "", "25");
        assertEquals("Beacon Distance must not be empty", dialogMessage());
        save(activity, "3.5", "");
        assertEquals("GPS Radius must not be empty", dialogMessage());
        save(activity, "3.5", "far");
        assertEquals("Must be a number", dialogMessage());

        // No refused attempt stored anything or closed the screen.
        assertEquals(500.0, ap.getBeaconDistance(), 0);
        assertEquals(1000.0, ap.getGPSRadius(), 0);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theSwitchStartsAndStopsTheScanningService() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity_.class);
        ((SwitchCompat) activity.findViewById(R.id.beaconScanningService)).setChecked(true);
        save(activity, "500.0", "1000.0");
        // getNextStartedService removes the intent from the shadow's queue, which the null check
        // at the end relies on.
        assertEquals(BeaconScanningService_.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Makes the shadow ActivityManager report the scanning service as started, so a new
        // activity reads its switch state from that list.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BeaconScanningService_.class);
        running.started = true;
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        activity = Robolectric.setupActivity(SettingsActivity_.class);
        SwitchCompat serviceSwitch = activity.findViewById(R.id.beaconScanningService);
        assertTrue(serviceSwitch.isChecked());
        serviceSwitch.setChecked(false);
        save(activity, "500.0", "1000.0");
        assertEquals(BeaconScanningService_.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The start from the first activity was already taken off the queue, so null proves the
        // second save started nothing new.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
