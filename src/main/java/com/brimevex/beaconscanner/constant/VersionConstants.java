/*
 * Deployment settings: tenant, API and MQTT endpoints, application software id, notification
 * channel id and name, and the log tag. MQTT_BASE_URL carries its port after the colon, unlike the
 * other endpoints.
 */
package com.brimevex.beaconscanner.constant;

public interface VersionConstants {

    public static final String TENANT = "metalsarta";
    public static final String BASE_URL = "https://api.service.example/amtech";
    public static final String APP_SOFTWARE_ID = "RTA";
    public static final String CHANNEL_ID = "BRIMEVEX_SCANNER_CHANNEL";
    public static final String CHANNEL_NAME = "ACME SCANNER";
    public static final String DAP_URL = "https://api.service.example";
    public static final String MQTT_BASE_URL = "mqtt.service.example:31983";
    public static final String TAG = "BRIMEVEX_SCANNER";

}
