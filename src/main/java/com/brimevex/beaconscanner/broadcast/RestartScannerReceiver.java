/*
 * Ignores the contents of the incoming intent, logs one info line under the scanner tag, and
 * starts BeaconScanningService_.
 */
package com.brimevex.beaconscanner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brimevex.beaconscanner.service.BeaconScanningService_;

public class RestartScannerReceiver extends BroadcastReceiver {

    /****
     *
     * This BroadcastReceiver (re)starts the BeaconScanningService.
     *
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("BRIMEVEX_SCANNER", "Acme Beacon Scanner Service Stops!");
        // If the service is already running, startService delivers another start command to it
        // rather than creating a second instance.
        context.startService(new Intent(context, BeaconScanningService_.class));

    }

}
