// Stand-in for Google Play services location (play-services-location): the on-device fused
// location service cannot run here. The fused provider hands on to the platform's
// LocationManager GPS provider, which Robolectric's ShadowLocationManager feeds.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {

        private static LocationManager manager(GoogleApiClient client) {
            return client.getContext().getSystemService(LocationManager.class);
        }

        @SuppressWarnings("MissingPermission")
        public Location getLastLocation(GoogleApiClient client) {
            return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        @SuppressWarnings("MissingPermission")
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            android.location.LocationListener gps = listener::onLocationChanged;
            client.locationListeners.add(gps);
            manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getMinTime(), 0f, gps, Looper.getMainLooper());
        }

        /** The GPS provider batches nothing, so there is nothing to flush. */
        public void flushLocations(GoogleApiClient client) {
        }
    }
}
