package com.brimevex.beaconscanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.brimevex.beaconscanner.dto.Event;
import com.brimevex.beaconscanner.util.RequestQueueSingleton;
import com.brimevex.beaconscanner.util.SensorOrientationChangeNotifier;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Callable;

/**
 * What the tests share: the platform replacement (started by Maven beside the tests), the
 * app's per-process singletons, which Robolectric does not reset between tests, and waiting for
 * work on Volley's and the background executors' real threads.
 */
public final class TestSupport {

    public static final String AUDITOR = "ana";
    public static final String AUDITOR_PASS = "ana-2026";
    public static final String SCANNER = "luis";
    public static final String SCANNER_PASS = "luis-2026";
    public static final String SCANNER_ROLE = "/amtech/system/accesscontrol/tenants/metalsarta/amtech/activities/Brimevex_Assets/actors/AppScanner";

    private TestSupport() {
    }

    /** A fresh process: no singleton left from an earlier test; the platform is up. */
    public static void newProcess() throws Exception {
        for (Class<?> singleton : new Class<?>[]{ApplicationPreferences.class, RequestQueueSingleton.class,
                SensorOrientationChangeNotifier.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket ignored = new Socket("api.service.example", 443)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the platform replacement is not running", e);
                }
                Thread.sleep(200);
            }
        }
    }

    /** Stores a session as the login screen does. */
    public static ApplicationPreferences loggedIn(String user, String pass, String role) {
        ApplicationPreferences ap = ApplicationPreferences.getInstance(RuntimeEnvironment.getApplication());
        ap.setUser(user);
        ap.setPass(pass);
        ap.setRole(role);
        return ap;
    }

    /** Location granted and the GPS provider on, with this fix. */
    public static Location gpsFix(double longitude, double latitude, float accuracy) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(longitude);
        fix.setLatitude(latitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.simulateLocation(fix);
        return fix;
    }

    /** An event as the agenda hands it on. */
    public static Event event(String name, int eventId, String description) {
        Event event = new Event();
        event.setName(name);
        event.setEventId(eventId);
        event.setDescription(description);
        event.setType("/amtech/linkeddata/types/composite/entity/Brimevex_Event");
        event.setIdString("/amtech/things/entities/Brimevex_Event/" + name);
        event.setComments("");
        return event;
    }

    /** An entity as the platform holds it now. */
    public static JsonNode platformEntity(String type, String name) throws Exception {
        URL url = new URL("https://api.service.example/amtech/things/entities/" + type + "/" + name);
        URLConnection connection = url.openConnection();
        String login = AUDITOR + "/metalsarta:" + AUDITOR_PASS;
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = connection.getInputStream()) {
            return new ObjectMapper().readTree(in);
        }
    }

    /** Lays a list out on a phone-sized area, so that its rows exist. */
    public static void layOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
