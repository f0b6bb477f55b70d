/*
 * Connects ViewNearbyAssetsActivity to two broadcasts. BEACONS_FOUND_EVENT passes its "uids"
 * string list to onBeaconsFound, and NONE_BEACON_FOUND_EVENT calls onNoneBeaconFound. Both
 * receivers are registered after the parent's onCreate has created the adapter and are
 * unregistered in onDestroy.
 */
package com.brimevex.beaconscanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * Subclass of ViewNearbyAssetsActivity that receives the scanning service's BEACONS_FOUND_EVENT
 * and NONE_BEACON_FOUND_EVENT while the screen exists.
 */
public final class ViewNearbyAssetsActivity_ extends ViewNearbyAssetsActivity {

    private final IntentFilter intentFilter1_ = new IntentFilter();
    private final BroadcastReceiver onBeaconsFoundReceiver_ = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getStringArrayListExtra yields null when the extra is absent, and that null is
            // passed on to onBeaconsFound unchanged.
            onBeaconsFound(intent.getStringArrayListExtra("uids"));
        }
    };
    private final IntentFilter intentFilter2_ = new IntentFilter();
    private final BroadcastReceiver onNoneBeaconFoundReceiver_ = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onNoneBeaconFound();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent's onCreate runs first so mAdapter exists before any broadcast can reach the
        // receivers.
        super.onCreate(savedInstanceState);
        intentFilter1_.addAction("com.brimevex.beaconscanner.BEACONS_FOUND_EVENT");
        intentFilter2_.addAction("com.brimevex.beaconscanner.NONE_BEACON_FOUND_EVENT");
        // Neither receiver is exported, so only this application's broadcasts are delivered.
        ContextCompat.registerReceiver(this, onBeaconsFoundReceiver_, intentFilter1_, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, onNoneBeaconFoundReceiver_, intentFilter2_, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        // Every receiver registered in onCreate must be unregistered here, or it would stay
        // registered after the activity is destroyed.
        unregisterReceiver(onBeaconsFoundReceiver_);
        unregisterReceiver(onNoneBeaconFoundReceiver_);
        super.onDestroy();
    }
}
