/*
 * Checks the asset edit screen reached by tapping an asset row as the auditor. A saved change must
 * land in the local AssetDao store flagged as pending, show in the still-open detail list, and be
 * pushed to the platform by PendingAssetsJobService. Invalid or unchanged edits must create no
 * pending work. The edit helper builds the screen from the tapped intent, sets one field, presses
 * save and idles the main looper so posted work ends before the assertions.
 */
package com.brimevex.beaconscanner;

import static com.brimevex.beaconscanner.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.brimevex.beaconscanner.adapter.AssetsAdapter;
import com.brimevex.beaconscanner.dao.AssetDao;
import com.brimevex.beaconscanner.dto.Asset;
import com.brimevex.beaconscanner.service.PendingAssetsJobService;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AssetMaintenanceActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        // As the auditor, a tapped row opens AssetMaintenanceActivity, unlike the scanner login in
        // AssetActivityTest; the first test asserts this.
        TestSupport.loggedIn(TestSupport.AUDITOR, TestSupport.AUDITOR_PASS, "");
    }

    private static AssetMaintenanceActivity edit(Intent tapped, int field, String value) {
        // Each call builds a fresh activity from the same intent, so one test can try several
        // edits on one tapped asset.
        AssetMaintenanceActivity activity = Robolectric.buildActivity(AssetMaintenanceActivity_.class, tapped).setup().get();
        ((EditText) activity.findViewById(field)).setText(value);
        activity.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void anEditIsStoredAsPendingShownInTheListAndUploadedByTheJob() throws Exception {
        AgendaDetailActivity detail = AssetActivityTest.tapFirstAsset(app, "EV-101", 101);
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(AssetMaintenanceActivity_.class.getName(), tapped.getComponent().getClassName());

        // A save that passes validation finishes the screen.
        assertTrue(edit(tapped, R.id.model, "M-2").isFinishing());
        RecyclerView list = detail.findViewById(R.id.recyclerViewAssets);
        // The detail activity built before the edit shows the new model number in its adapter
        // without being rebuilt.
        assertEquals("M-2", ((AssetsAdapter) list.getAdapter()).getData().get(0).getModelNumber());
        Asset stored = AssetDao.findByAssetNumber("A-1004");
        assertEquals("M-2", stored.getModelNumber());
        assertTrue(stored.getPendingChanges());
        assertTrue(stored.getEditedOnEvent());

        // The job is run for the selected event, so it is set to 101 to match the event the edit
        // was made under.
        ApplicationPreferences.getInstance(app).setSelectedEvent("101");
        // A false return tells JobScheduler the run needs no more time; the uploads it queued
        // still finish later, hence the wait below.
        assertFalse("the run holds nothing once its uploads are queued",
                Robolectric.buildService(PendingAssetsJobService.class).create().get().onStartJob(null));
        waitFor("the upload", () -> AssetDao.findPendingChanges("101").isEmpty());
        // A run must leave a PendingAssetsJobService job scheduled with JobScheduler.
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().stream()
                .anyMatch(job -> job.getService().getClassName().equals(PendingAssetsJobService.class.getName())));
        JsonNode onPlatform = TestSupport.platformEntity("Brimevex_Asset", "A-1004");
        assertEquals("M-2", onPlatform.get("MODEL_NUMBER").asText());
        assertTrue(onPlatform.get("EDITED_ON_EVENT").asBoolean());
    }

    @Test
    public void anEmptyTagIsRefusedAndAnUnchangedAssetJustCloses() throws Exception {
        AssetActivityTest.tapFirstAsset(app, "EV-100", 100);
        Intent tapped = shadowOf(app).getNextStartedActivity();

        // A tag of only a space counts as empty: the screen stays open and shows the
        // empty_tag_number toast.
        AssetMaintenanceActivity refused = edit(tapped, R.id.tagNumber, " ");
        assertFalse(refused.isFinishing());
        assertEquals(app.getString(R.string.empty_tag_number), ShadowToast.getTextOfLatestToast());

        Asset first = tapped.getParcelableExtra("asset");
        // Saving the asset's own model number is no change: the screen closes, but nothing is
        // queued for event 100.
        assertTrue(edit(tapped, R.id.model, first.getModelNumber()).isFinishing());
        assertEquals(0, AssetDao.countPendingChanges("100"));
    }
}
