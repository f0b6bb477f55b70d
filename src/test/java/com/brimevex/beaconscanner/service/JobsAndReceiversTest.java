/*
 * Covers the background pieces: BeaconedAssetsJobService's download and the two restart receivers.
 * setUp logs in because the job talks to the platform. The job is called directly and polled with
 * waitFor, since its work runs off the main thread; the receivers run on the main looper once it
 * is idled.
 */
package com.brimevex.beaconscanner.service;

import static com.brimevex.beaconscanner.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import com.brimevex.beaconscanner.TestSupport;
import com.brimevex.beaconscanner.dao.BeaconedAssetDao;
import com.brimevex.beaconscanner.dto.BeaconedAsset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JobsAndReceiversTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        TestSupport.loggedIn(TestSupport.AUDITOR, TestSupport.AUDITOR_PASS, "");
    }

    @Test
    public void theBeaconedAssetsJobReplacesTheTableWithEveryPlatformAsset() throws Exception {
        // A row the platform does not hold, used to show that the download replaces the table
        // rather than merging into it.
        BeaconedAsset gone = new BeaconedAsset();
        gone.setAssetNumber("A-0000");
        BeaconedAssetDao.save(gone);

        BeaconedAssetsJobService job = Robolectric.buildService(BeaconedAssetsJobService.class).create().get();
        // Called directly with no JobParameters instead of through the scheduler.
        job.onStartJob(null);
        // The local row disappears only when the table is replaced.
        waitFor("the download", () -> BeaconedAssetDao.find("A-0000") == null);
        // The job must also report itself finished, not just write the rows.
        waitFor("the finished job", () -> shadowOf(job).getIsJobFinished());
        List<BeaconedAsset> stored = BeaconedAssetDao.findByBeaconIds(List.of("0a0b0c0d0e21"));
        assertEquals(1, stored.size());
        assertEquals("LB3307", stored.get(0).getTagNumber());
        // 11 rows, all from the platform; the local A-0000 is not among them.
        assertEquals(11, BeaconedAssetDao.findAll().size());
    }

    @Test
    public void theReceiversRestartTheScannerAndSchedulePendingAssets() {
        // setPackage addresses the broadcasts to this app's own receivers.
        app.sendBroadcast(new Intent("com.brimevex.beaconscanner.RESTART_SCANNER_EVENT").setPackage(app.getPackageName()));
        app.sendBroadcast(new Intent("com.brimevex.beaconscanner.RESTART_PENDING_ASSETS_EVENT").setPackage(app.getPackageName()));
        // Both receivers run only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(BeaconScanningService_.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        // Only the presence of a PendingAssetsJobService job is checked, not its constraints.
        assertTrue(jobs.stream().anyMatch(job -> job.getService().getClassName().equals(PendingAssetsJobService.class.getName())));
    }
}
