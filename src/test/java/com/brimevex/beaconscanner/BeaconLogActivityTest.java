/*
 * Verifies that the beacon log screen turns each BEACON_FOUND_EVENT broadcast into one line of its
 * list, holding the uid, the distance with two decimals and the battery text, newest at position
 * 0. Broadcasts reach the screen only after the main looper is idled.
 */
package com.brimevex.beaconscanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconLogActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void logsEachRangedBeaconNewestFirst() {
        Application app = RuntimeEnvironment.getApplication();
        BeaconLogActivity activity = Robolectric.setupActivity(BeaconLogActivity_.class);
        app.sendBroadcast(new Intent("com.brimevex.beaconscanner.BEACON_FOUND_EVENT")
                .putExtra("uid", "0a0b0c0d0e01").putExtra("distance", 1.25).putExtra("battery", "2950"));
        app.sendBroadcast(new Intent("com.brimevex.beaconscanner.BEACON_FOUND_EVENT")
                .putExtra("uid", "0a0b0c0d0e02").putExtra("distance", 7.0).putExtra("battery", "No TLM"));
        shadowOf(Looper.getMainLooper()).idle();

        ListAdapter log = ((ListView) activity.findViewById(R.id.beaconLog)).getAdapter();
        assertEquals(2, log.getCount());
        // 7.0 is printed as "7.00 m", and the later broadcast comes first.
        assertEquals("0a0b0c0d0e02   7.00 m   battery: No TLM", log.getItem(0));
        assertEquals("0a0b0c0d0e01   1.25 m   battery: 2950", log.getItem(1));
    }
}
