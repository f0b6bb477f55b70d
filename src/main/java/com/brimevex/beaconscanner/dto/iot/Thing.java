/*
 * Jackson-mapped record for one item, with Lombok generating accessors, where JSON keys such as
 * "@id", "@type" and "_name" map to plain fields and null fields are left out when writing. Keys
 * with no matching field are gathered by set into the other map and written back flat by any, so
 * they survive a read-then-write round trip. buildLocation turns an Android Location plus the
 * stored geohash into a ThingLocation JSON string and stores it in location.
 */
package com.brimevex.beaconscanner.dto.iot;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize
public @Data class Thing implements Serializable {

    @JsonProperty("@id")
    private String id;

    @JsonProperty("@type")
    private String type;

    @JsonProperty("_name")
    private String name;
    private String description;

    @JsonProperty("Photo")
    private String photo;
    private String message;

    @JsonProperty("errorclass")
    private String errorClass;

    /**
     * Defaults to true, so a response without a success key reads as successful.
     */
    private Boolean success = true;

    @JsonProperty("messagedetail")
    private String messageDetail;

    private String resource;
    private String location;
    private String geohash;
    private String proximityarea;

    /**
     * Kept out as a named property; its entries are read and written through set and any instead.
     */
    @JsonIgnore
    private Map<String, Object> other = new HashMap<>();

    public String buildLocation(Location l) {
        if (l != null) {
            // Takes the second ';'-separated segment of geohash, e.g. "a;b" gives "b"; with no
            // geohash the hash is empty.
            String hash = this.geohash != null ? this.geohash.split(";")[1] : "";
            // WKT puts longitude first: longitude 2.5 and latitude 41.3 give "POINT(2.5 41.3)".
            ThingLocation loc = new ThingLocation("POINT(" + l.getLongitude() + " " + l.getLatitude() + ")", "geo", hash);
            ObjectMapper om = new ObjectMapper();
            try {
                this.location = om.writeValueAsString(loc);
                return this.location;
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        // Reached when l is null or serialization fails; location then keeps its previous value.
        return null;
    }

    @JsonAnyGetter
    public Map<String, Object> any() {
        if (other == null)
            other = new HashMap<>();
        return other;
    }

    @JsonAnySetter
    public void set(String s, Object o) {
        other.put(s, o);
    }

    /**
     * Checks if there are any unknown properties
     *
     * @return true if there are unknown properties.
     */
    public boolean hasUnknowProperties() {
        return !other.isEmpty();
    }

}
