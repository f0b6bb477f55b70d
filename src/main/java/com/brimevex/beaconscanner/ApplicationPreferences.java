/*
 * Persists the signed-in user, password, role, selected filter and event, beacon distance, GPS
 * radius and last-read coordinates in one private SharedPreferences file, exposed through a single
 * shared instance. Doubles are stored as strings, so each Double getter parses on read and falls
 * back to a default or null when the key is absent. Setters write through an Editor with apply(),
 * so a value is visible to later getters at once while the disk write happens in the background.
 */
package com.brimevex.beaconscanner;

import android.content.Context;
import android.content.SharedPreferences;

import com.brimevex.beaconscanner.constant.Constants;

import org.springframework.util.StringUtils;

public class ApplicationPreferences {

    private static final String USER = "USERACTIVE";
    private static final String PASS = "PASS";
    private static final String ROLE = "ROLE";
    private static final String SELECTED_ASSET_FILTER= "SELECTED_ASSET_FILTER";
    private static final String SELECTED_EVENT = "SELECTED_EVENT";
    private static final String BEACON_DISTANCE = "BEACON_DISTANCE";
    private static final String GPS_RADIUS = "GPS_RADIUS";
    private static final String LAST_READ_LATITUDE = "LAST_READ_LATITUDE";
    private static final String LAST_READ_LONGITUDE = "LAST_READ_LONGITUDE";

    private static ApplicationPreferences instance = null;
    /**
     * Static, so every caller reads and writes the same preferences object once the first instance
     * exists.
     */
    private static SharedPreferences preferences = null;

    /**
     * Only reachable through getInstance, so the preferences file is opened once per process.
     */
    private ApplicationPreferences(Context context) {
        preferences = context.getSharedPreferences("com.brimevex.beaconscanner", Context.MODE_PRIVATE);
    }

    /**
     * Only the context passed on the first call is used; later contexts are ignored because the
     * cached instance is returned.
     */
    public static ApplicationPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new ApplicationPreferences(context);
        }
        return instance;
    }

    public String getUser() {
        // Returns null when no user has been stored, which callers can use to tell a missing login
        // apart from an empty string.
        return preferences.getString(USER, null);
    }

    public void setUser(String user) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(USER, user);
        editor.apply();
    }

    public String getRole() {
        // Defaults to an empty string rather than null, so isAppScannerUser can call equals
        // without a null check.
        return preferences.getString(ROLE, "");
    }

    public void setRole(String role) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ROLE, role);
        editor.apply();
    }

    public String getPass() {
        return preferences.getString(PASS, null);
    }

    public void setPass(String pass) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PASS, pass);
        editor.apply();
    }

    public int getSelectedAssetFilter() {
        return preferences.getInt(SELECTED_ASSET_FILTER, 0);
    }

    public void setSelectedAssetFilter(int assetFilter) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SELECTED_ASSET_FILTER, assetFilter);
        editor.apply();
    }

    public String getSelectedEvent() {
        return preferences.getString(SELECTED_EVENT, null);
    }

    public void setSelectedEvent(String event) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SELECTED_EVENT, event);
        editor.apply();
    }

    public Double getBeaconDistance() {
        // A missing or empty value yields the constant default, e.g. nothing stored gives
        // Constants.BEACON_DISTANCE; a non-numeric stored string makes parseDouble throw
        // NumberFormatException.
        String value = preferences.getString(BEACON_DISTANCE, null);
        return StringUtils.isEmpty(value)
                ? Constants.BEACON_DISTANCE.doubleValue()
                : Double.parseDouble(value);
    }

    public void setBeaconDistance(Double distance) {
        SharedPreferences.Editor editor = preferences.edit();
        // Passing null stores null, which SharedPreferences treats as removing the key, so the
        // next getBeaconDistance returns the default; 2.5 is stored as "2.5".
        editor.putString(BEACON_DISTANCE, distance == null ? null : String.valueOf(distance));
        editor.apply();
    }

    public Double getGPSRadius() {
        String value = preferences.getString(GPS_RADIUS, null);
        return StringUtils.isEmpty(value)
                ? Constants.GPS_RADIUS.doubleValue()
                : Double.parseDouble(value);
    }

    public void setGPSRadius(Double gpsRadius) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(GPS_RADIUS, gpsRadius == null ? null : String.valueOf(gpsRadius));
        editor.apply();
    }

    /**
     * Unlike distance and radius there is no default here: an absent value returns null, so
     * callers must handle a missing coordinate.
     */
    public Double getLastLatitude() {
        String value = preferences.getString(LAST_READ_LATITUDE, null);
        return StringUtils.isEmpty(value) ? null : Double.parseDouble(value);
    }

    public void setLastLatitude(Double lastLatitude) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LAST_READ_LATITUDE, lastLatitude == null ? null : String.valueOf(lastLatitude));
        editor.apply();
    }

    public Double getLastLongitude() {
        String value = preferences.getString(LAST_READ_LONGITUDE, null);
        return StringUtils.isEmpty(value) ? null : Double.parseDouble(value);
    }

    public void setLastLongitude(Double lastLongitude) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LAST_READ_LONGITUDE, lastLongitude == null ? null : String.valueOf(lastLongitude));
        editor.apply();
    }

    /**
     * True only when the stored role matches this exact path string; an unset role compares as ""
     * and gives false.
     */
    public boolean isAppScannerUser(){
        return getRole().equals("/amtech/system/accesscontrol/tenants/metalsarta/amtech/activities/Brimevex_Assets/actors/AppScanner");
    }
}
