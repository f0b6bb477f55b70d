/*
 * Robolectric tests for the agenda screen, run as a user stored by TestSupport.loggedIn.
 * openAgenda grants both location permissions, starts the activity and waits until the agenda view
 * has an adapter. The tests check the listed events and their order, the conversion of event times
 * to the device zone, and the start of the scanning service with both job services scheduled. They
 * also check the permission flow when location is missing, the role-dependent nearby-assets menu
 * item and logout.
 */
package com.brimevex.beaconscanner;

import static com.brimevex.beaconscanner.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.brimevex.beaconscanner.dto.Event;
import com.brimevex.beaconscanner.service.BeaconScanningService_;
import com.brimevex.beaconscanner.service.BeaconedAssetsJobService;
import com.brimevex.beaconscanner.service.PendingAssetsJobService;
import com.github.tibolte.agendacalendarview.agenda.AgendaView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AgendaActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // This runs before each test, ahead of the login helper and any activity.
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    private AgendaActivity openAgenda() throws Exception {
        // Both permissions are granted before the activity is created, so it proceeds without the
        // location request that the permission test relies on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        AgendaActivity activity = Robolectric.setupActivity(AgendaActivity.class);
        AgendaView agenda = activity.findViewById(R.id.agenda_view);
        // The events are not yet shown right after setup, so waitFor polls until the agenda view
        // has an adapter.
        waitFor("the events", () -> agenda.getAdapter() != null);
        return activity;
    }

    @Test
    public void listsTheUsersEventsInRangeByStartAndOpensTheTappedOne() throws Exception {
        TestSupport.loggedIn(TestSupport.AUDITOR, TestSupport.AUDITOR_PASS, "");
        AgendaActivity activity = openAgenda();

        ListAdapter rows = ((AgendaView) activity.findViewById(R.id.agenda_view)).getAdapter();
        // The user has two events, with EV-101 listed before EV-100: ordering follows the start
        // time, not the event number.
        assertEquals(2, rows.getCount());
        assertTrue(rows.getItem(0).toString().startsWith("EV-101 : Office audit"));
        assertTrue(rows.getItem(1).toString().startsWith("EV-100 : Warehouse audit"));

        AgendaView agenda = activity.findViewById(R.id.agenda_view);
        // Position 1 is the second row, EV-100. The click must start AgendaDetailActivity_ with
        // that Event parcelled and store its id "100" as the selected event.
        agenda.performItemClick(null, 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(AgendaDetailActivity_.class.getName(), detail.getComponent().getClassName());
        assertEquals("EV-100", ((Event) detail.getParcelableExtra("event")).getName());
        assertEquals("100", ApplicationPreferences.getInstance(app).getSelectedEvent());
    }

    @Test
    public void eventTimesFromThePlatformAreUtcWhateverTheDevicesZone() throws Exception {
        // The default zone belongs to the whole JVM, so it is saved here and restored in the
        // finally block to keep the other tests unaffected.
        TimeZone deviceZone = TimeZone.getDefault();
        // A zone well away from UTC makes a misread platform time show up as a shifted hour.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"));
        try {
            TestSupport.loggedIn(TestSupport.AUDITOR, TestSupport.AUDITOR_PASS, "");
            ListAdapter rows = ((AgendaView) openAgenda().findViewById(R.id.agenda_view)).getAdapter();

            // Instant.parse reads start_date as an absolute instant, and DateFormat formats it in
            // the device zone. The row must match that, showing the platform time converted to
            // local time.
            Instant start = Instant.parse(TestSupport.platformEntity("Brimevex_Event", "EV-101").get("start_date").asText());
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
            assertEquals("EV-101 : Office audit\n" + format.format(Date.from(start)), rows.getItem(0));
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void startsTheScanningServiceAndSchedulesBothJobs() throws Exception {
        TestSupport.loggedIn(TestSupport.AUDITOR, TestSupport.AUDITOR_PASS, "");
        openAgenda();

        // getNextStartedService consumes the start request, which must name
        // BeaconScanningService_.
        assertEquals(BeaconScanningService_.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        List<String> jobs = new ArrayList<>();
        // Gathering the service class of every pending job lets both job services be checked
        // without relying on job ids or order.
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            jobs.add(job.getService().getClassName());
        }
        assertTrue(jobs.contains(PendingAssetsJobService.class.getName()));
        assertTrue(jobs.contains(BeaconedAssetsJobService.class.getName()));
    }

    @Test
    public void withoutLocationItAsksAndStartsTheServiceOnlyOnceGranted() throws Exception {
        TestSupport.loggedIn(TestSupport.AUDITOR, TestSupport.AUDITOR_PASS, "");
        AgendaActivity activity = Robolectric.setupActivity(AgendaActivity.class);
        // No permission has been granted yet, so no service has started.
        assertNull(shadowOf(app).getNextStartedService());

        // Dismissing the dialog shown on start and idling the main looper lets the activity go on
        // to request the permissions.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With both permissions denied, there is still no service.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());
        // With the same request granted, the scanning service now starts.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(BeaconScanningService_.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void nearbyAssetsAreOfferedToAuditorsOnly() throws Exception {
        // The scanner logs in with its role and gets no locateAsset item, while the auditor logs
        // in below with an empty role.
        TestSupport.loggedIn(TestSupport.SCANNER, TestSupport.SCANNER_PASS, TestSupport.SCANNER_ROLE);
        Menu scannerMenu = ((Toolbar) openAgenda().findViewById(R.id.toolbar)).getMenu();
        assertNull(scannerMenu.findItem(R.id.locateAsset));

        // Logging in again replaces the stored user, so the second agenda opens as the auditor and
        // its locateAsset item leads to the nearby-assets screen.
        TestSupport.loggedIn(TestSupport.AUDITOR, TestSupport.AUDITOR_PASS, "");
        AgendaActivity activity = openAgenda();
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.locateAsset));
        assertEquals(ViewNearbyAssetsActivity_.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closingTheSessionClearsItAndReturnsToLogin() throws Exception {
        TestSupport.loggedIn(TestSupport.AUDITOR, TestSupport.AUDITOR_PASS, "");
        AgendaActivity activity = openAgenda();
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.closeSession));
        // The close-session item first asks for confirmation; clicking the positive button and
        // idling the looper carries out the logout.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity_.class.getName(), login.getComponent().getClassName());
        // Both user and password are cleared, so LoginActivity's stored-user check fails and the
        // login form is shown again.
        assertNull(ApplicationPreferences.getInstance(app).getUser());
        assertNull(ApplicationPreferences.getInstance(app).getPass());
    }
}
