/*
 * Holds one beacon-tagged asset as a Sugar ORM table row and as a Serializable value. Hand-written
 * equality, hashing and text output cover the same field set in the same order. The pendingChanges
 * flag, false by default, is what the DAO's "pending_changes = 1" queries select on. buildLocation
 * turns an Android Location plus the stored geoHash into a JSON string via a ThingLocation and
 * Jackson, caching it in the location field.
 */
package com.brimevex.beaconscanner.dto;

import android.location.Location;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brimevex.beaconscanner.dto.iot.ThingLocation;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.io.Serializable;

/**
 * Marks the class as a Sugar entity, so each field maps to a snake_case column such as
 * asset_number.
 */
@Table
public class BeaconedAsset implements Serializable {

    private String name;
    /**
     * Makes asset_number a unique column, matching how BeaconedAssetDao.save looks up existing
     * rows by asset number alone.
     */
    @Unique
    private String assetNumber;
    private String beaconId;
    private String proximityArea;
    private String tagNumber;
    private String assetDescription;
    private String geoHash;
    private String location;
    private Double battery;
    private Double temperature;
    /**
     * Never assigned; buildLocation reads geoHash.
     */
    private String geohash;
    /**
     * Starts false, so a new instance is not returned by the pending-change queries until set to
     * true.
     */
    private Boolean pendingChanges = false;

    private String idString;

    /**
     * Lets a subclass that overrides this refuse equality with plain BeaconedAsset objects,
     * keeping equals symmetric.
     */
    protected boolean canEqual(Object o) {
        return o instanceof BeaconedAsset;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof BeaconedAsset)) {
            return false;
        }
        final BeaconedAsset other = (BeaconedAsset) o;
        // Asks the other object, not this one, so a subclass on either side can veto the match.
        if (!other.canEqual(this)) {
            return false;
        }
        if (!equalValues(getName(), other.getName())) {
            return false;
        }
        if (!equalValues(getAssetNumber(), other.getAssetNumber())) {
            return false;
        }
        if (!equalValues(getBeaconId(), other.getBeaconId())) {
            return false;
        }
        if (!equalValues(getProximityArea(), other.getProximityArea())) {
            return false;
        }
        if (!equalValues(getTagNumber(), other.getTagNumber())) {
            return false;
        }
        if (!equalValues(getAssetDescription(), other.getAssetDescription())) {
            return false;
        }
        if (!equalValues(getGeoHash(), other.getGeoHash())) {
            return false;
        }
        if (!equalValues(getLocation(), other.getLocation())) {
            return false;
        }
        if (!equalValues(getBattery(), other.getBattery())) {
            return false;
        }
        if (!equalValues(getTemperature(), other.getTemperature())) {
            return false;
        }
        // the geohash slot is compared through getGeoHash()
        if (!equalValues(getGeoHash(), other.getGeoHash())) {
            return false;
        }
        if (!equalValues(getPendingChanges(), other.getPendingChanges())) {
            return false;
        }
        if (!equalValues(getIdString(), other.getIdString())) {
            return false;
        }
        return true;
    }

    /**
     * Two nulls count as equal; a null never equals a non-null value.
     */
    private static boolean equalValues(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    @Override
    public int hashCode() {
        // Each field folds in as result*59 plus its hash, with overflow wrapping silently; for
        // example, a null first field turns 1 into 1*59+43 = 102.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + hashOf(getName());
        result = result * PRIME + hashOf(getAssetNumber());
        result = result * PRIME + hashOf(getBeaconId());
        result = result * PRIME + hashOf(getProximityArea());
        result = result * PRIME + hashOf(getTagNumber());
        result = result * PRIME + hashOf(getAssetDescription());
        result = result * PRIME + hashOf(getGeoHash());
        result = result * PRIME + hashOf(getLocation());
        result = result * PRIME + hashOf(getBattery());
        result = result * PRIME + hashOf(getTemperature());
        result = result * PRIME + hashOf(getGeoHash());
        result = result * PRIME + hashOf(getPendingChanges());
        result = result * PRIME + hashOf(getIdString());
        return result;
    }

    private static int hashOf(Object value) {
        // 43 stands in for null so a null field still shifts the result, mirroring equalValues
        // treating two nulls as equal.
        return value == null ? 43 : value.hashCode();
    }

    @Override
    public String toString() {
        return "BeaconedAsset(name=" + getName() + ", assetNumber=" + getAssetNumber() + ", beaconId=" + getBeaconId()
                + ", proximityArea=" + getProximityArea() + ", tagNumber=" + getTagNumber() + ", assetDescription="
                + getAssetDescription() + ", geoHash=" + getGeoHash() + ", location=" + getLocation() + ", battery="
                + getBattery() + ", temperature=" + getTemperature() + ", geohash=" + getGeoHash() + ", pendingChanges="
                + getPendingChanges() + ", idString=" + getIdString() + ")";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAssetNumber() {
        return assetNumber;
    }

    public void setAssetNumber(String assetNumber) {
        this.assetNumber = assetNumber;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public String getProximityArea() {
        return proximityArea;
    }

    public void setProximityArea(String proximityArea) {
        this.proximityArea = proximityArea;
    }

    public String getTagNumber() {
        return tagNumber;
    }

    public void setTagNumber(String tagNumber) {
        this.tagNumber = tagNumber;
    }

    public String getAssetDescription() {
        return assetDescription;
    }

    public void setAssetDescription(String assetDescription) {
        this.assetDescription = assetDescription;
    }

    public String getGeoHash() {
        return geoHash;
    }

    public void setGeoHash(String geoHash) {
        this.geoHash = geoHash;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Double getBattery() {
        return battery;
    }

    public void setBattery(Double battery) {
        this.battery = battery;
    }

    public Double getTemperature() {
        return temperature;
    }

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }

    public Boolean getPendingChanges() {
        return pendingChanges;
    }

    public void setPendingChanges(Boolean pendingChanges) {
        this.pendingChanges = pendingChanges;
    }

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    /**
     * Expects geoHash, when set, to contain at least one ';' and uses only the text between the
     * first and second one, so "x;y;z" gives "y"; with no ';' the index 1 access throws
     * ArrayIndexOutOfBoundsException. A null geoHash gives an empty hash instead.
     */
    public String buildLocation(Location location) {
        if (location != null) {
            final String hash;
            if (this.geoHash != null) {
                hash = this.geoHash.split(";")[1];
            } else {
                hash = "";
            }
            // Builds WKT-style text with longitude before latitude, so longitude 4.5 and latitude
            // 52.1 give "POINT(4.5 52.1)".
            final ThingLocation thingLocation = new ThingLocation("POINT(" + location.getLongitude() + " " + location.getLatitude() + ")", "geo", hash);
            final ObjectMapper mapper = new ObjectMapper();
            try {
                // The JSON replaces the location field before being returned, so getLocation
                // reflects it afterwards.
                this.location = mapper.writeValueAsString(thingLocation);
                return this.location;
            } catch (JsonProcessingException e) {
                // On a serialization failure the trace is printed, location keeps its old value,
                // and the method falls through to return null.
                e.printStackTrace();
            }
        }

        // Also reached when location is null, leaving the stored location untouched.
        return null;
    }
}
