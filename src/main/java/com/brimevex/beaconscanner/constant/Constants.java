/*
 * Shared constant values: broadcast action names, server paths and full endpoint strings, entity
 * and role names, a date format, and tuning numbers for scanning. Every field of an interface is
 * implicitly public, static and final, so the fields declared without those words are constants
 * too.
 */
package com.brimevex.beaconscanner.constant;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public interface Constants {
    /**
     * Service Constants
     */
    Integer APP_SERVICE_NOTIFICATION_ID = 9;
    /**
     * A compile-time true constant; branches testing it always run, and the compiler may fold the
     * test away.
     */
    public static final boolean DEBUG = true;

    /////////////////////////////////////////////////////////
    ///////////////////// PREFERENCES ///////////////////////
    /////////////////////////////////////////////////////////
    String GEOFENCE_ENTITY_NAME = "geofence";
    String LOCATION_INTERSECTS_PARAM = "locationParameter";

    ////////////////////////////////////////////////////////////
    ///////////////////////// BROADCAST ////////////////////////
    ////////////////////////////////////////////////////////////
    public static String BEACON_FOUND_EVENT = "com.brimevex.beaconscanner.BEACON_FOUND_EVENT";
    /**
     * Senders and receivers match broadcasts on these exact strings, so a changed value must be
     * changed on both sides.
     */
    public static String NONE_BEACON_FOUND_EVENT = "com.brimevex.beaconscanner.NONE_BEACON_FOUND_EVENT";
    public static String BEACONS_FOUND_EVENT = "com.brimevex.beaconscanner.BEACONS_FOUND_EVENT";
    public static String ASSET_FOUND_EVENT = "com.brimevex.beaconscanner.ASSET_FOUND_EVENT";
    public static String ASSET_UPDATE_EVENT = "com.brimevex.beaconscanner.ASSET_UPDATE_EVENT";
    public static String RESTART_SCANNER_EVENT = "com.brimevex.beaconscanner.RESTART_SCANNER_EVENT";
    public static String RESTART_PENDING_ASSETS_EVENT = "com.brimevex.beaconscanner.RESTART_PENDING_ASSETS_EVENT";
    public static String STOP_SCANNING_EVENT = "com.brimevex.beaconscanner.STOP_SCANNING_EVENT";
    public static String FINISH_EVENT = "com.brimevex.beaconscanner.FINISH_EVENT";
    public static String CHARSET = "UTF-8";

    ////////////////////////////////////////////////////////////
    ///////////////////////// OBSERVERS ////////////////////////
    ////////////////////////////////////////////////////////////
    public static String OBSERVER_EXEC_URI = "/amtech/observersexec/amtech/observers/";
    public static String GET_PROXIMITY_GEOFENCES_URI = "Get_Proximity_Geofences";

    /**
     * The pattern gives year-month-day, a literal T, then hours:minutes:seconds.milliseconds and a
     * zone offset like +0100. One instance is shared by every user of this interface and uses the
     * default locale and time zone.
     */
    DateFormat TZ_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    String OBSERVATION_TYPE_NAME_FINISHED_EVENT ="/Finish_Event";
    String OBSERVATION_TYPE_FINISHED_EVENT ="/amtech/linkeddata/types/composite/observation/Finish_Event";
    int MAX_MONTHS_SHOWN = 2;

    String TOPIC_FINISHED_EVENT ="/Brimevex/Events/Finished";

    ////////////////////////////////////////////////////////////
    /////////////////////////// URLS ///////////////////////////
    ////////////////////////////////////////////////////////////
    String PHOTO_ASSET_THING_URL = "https://api.service.example/amtech/static/amtech/things/entities/Brimevex_Asset/#{_name}/Photo";
    /**
     * Full endpoint strings repeat the host and path prefix instead of building on
     * VersionConstants.BASE_URL, so moving the server means editing each one.
     */
    String ASSET_THING_URL = "https://api.service.example/amtech/things/entities/Brimevex_Asset";
    String EVENT_THING_URL = "https://api.service.example/amtech/things/entities/Brimevex_Event/";
    String ENTITIES_URI = "/amtech/things/entities";
    String EVENTS_URL = "https://api.service.example/amtech/things/events";
    /**
     * Ends with the observation parameter name and an equals sign, so text placed right after it
     * becomes that parameter's value.
     */
    String SEARCH_EVENTS_URL = "https://api.service.example/amtech/observersexec/amtech/activities/Brimevex_Assets/observers/Search_Events?observation=";

    String EVENT_ID_PARAM ="";
    String ASSET_ENTITY_NAME = "Brimevex_Asset";
    String APP_SOFTWARE_ENTITY_NAME = "Application_software";
    String ACCESS_CONTROL_URL = "https://api.service.example/amtech/system/accesscontrol/users/";
    /**
     * The role path embeds the same tenant name as VersionConstants.TENANT, so changing the tenant
     * there does not update this path.
     */
    String APP_SCANNER_ROLE = "/amtech/system/accesscontrol/tenants/metalsarta/amtech/activities/Brimevex_Assets/actors/AppScanner";

    ////////////////////////////////////////////////////////////////
    //////////////////////// SCAN VALUES /////////////////////////
    //////////////////////////////////////////////////////////////
    Double PROXIMITY_RADIUS = 0.1;
    /**
     * Boxed Double, Integer and Long constants; they unbox where used in arithmetic. The gap
     * between scans, 20000, is four times the scan period of 5000.
     */
    Double BEACON_DISTANCE = 500.0;
    Double GPS_RADIUS = 1000.0;
    Integer MAX_SCANNING_CHANCES = 20;
    Long SCAN_PERIOD = 5000L;
    Long BETWEEN_SCAN_PERIOD = 20000L;
}
