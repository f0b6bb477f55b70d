/*
 * Any broadcast delivered to this receiver, whatever its action or extras, makes Utility schedule
 * PendingAssetsJobService with the fixed arguments 60, 180 and 0.
 */
package com.brimevex.beaconscanner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brimevex.beaconscanner.service.PendingAssetsJobService;
import com.brimevex.beaconscanner.util.Utility;

public class MyStartServiceReceiver extends BroadcastReceiver {

    /**
     * Schedules the pending assets job.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Utility.scheduleJob(context, PendingAssetsJobService.class, 60, 180,0);
    }
}
