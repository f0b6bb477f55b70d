// Stand-in for Google Play services location (play-services-location): the on-device
// fused location service cannot run here.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;
    private long fastestInterval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Every request goes to the GPS provider, the high-accuracy one. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** The shortest time between updates that the GPS provider is asked for. */
    long getMinTime() {
        return Math.min(interval, fastestInterval);
    }
}
