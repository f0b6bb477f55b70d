/*
 * Feeds BeaconLogActivity from BEACON_FOUND_EVENT broadcasts. The receiver is registered after the
 * parent's onCreate has built the adapter and is unregistered in onDestroy. Each broadcast's uid,
 * distance and battery extras go to onBeaconFound.
 */
package com.brimevex.beaconscanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import java.io.Serializable;

/**
 * Subclass of BeaconLogActivity that receives BEACON_FOUND_EVENT while the screen exists.
 */
public final class BeaconLogActivity_ extends BeaconLogActivity {

    private final IntentFilter intentFilter1_ = new IntentFilter();
    private final BroadcastReceiver onBeaconFoundReceiver_ = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without extras still yields an empty Bundle, so the lookups below return
            // null instead of failing.
            Bundle extras = ((intent.getExtras() == null) ? new Bundle() : intent.getExtras());
            Serializable distanceExtra = extras.getSerializable("distance");
            // A distance that is missing or is not a Double becomes null instead of raising a
            // ClassCastException.
            onBeaconFound(extras.getString("uid"),
                    (distanceExtra instanceof Double) ? ((Double) distanceExtra) : null,
                    extras.getString("battery"));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intentFilter1_.addAction("com.brimevex.beaconscanner.BEACON_FOUND_EVENT");
        // The receiver is not exported, so only this application's broadcasts reach it.
        // Registering after super.onCreate ensures the adapter already exists.
        ContextCompat.registerReceiver(this, onBeaconFoundReceiver_, intentFilter1_, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        // This pairs with the registration in onCreate; without it the receiver would stay
        // registered after the activity is gone.
        unregisterReceiver(onBeaconFoundReceiver_);
        super.onDestroy();
    }
}
