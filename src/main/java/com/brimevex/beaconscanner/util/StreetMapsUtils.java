/*
 * Turns a thing's polygon location text into a list of map points. Each pair is swapped, since the
 * text gives longitude first and GeoPoint takes latitude first.
 */
package com.brimevex.beaconscanner.util;

import com.brimevex.beaconscanner.dto.iot.Thing;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.springframework.util.StringUtils;

public abstract class StreetMapsUtils {

    public static List<GeoPoint> buildPolygonPoints(Thing thing) {
        List<GeoPoint> polygonPoints = new ArrayList<>();
        // An empty location, or one without the polygon marker, gives an empty list.
        if( !StringUtils.isEmpty( thing.getLocation()) && thing.getLocation().contains( "POLYGON")) {
            // comma-separated "longitude latitude" pairs between "POLYGON((" and "))"
            String POLYGON = thing.getLocation().split("POLYGON\\(\\(")[1].split("\\)\\)")[0];
            for (String point : POLYGON.split(",")) {
                // Trimmed first: a pair may follow ", " as well as ",".
                String[] latLong = point.trim().split(" ");
                // For the pair "10.5 52.3", latitude 52.3 and longitude 10.5 make up the point.
                polygonPoints.add(new GeoPoint( Double.parseDouble( latLong[1]), Double.parseDouble( latLong[0])));
            }
        }
        return polygonPoints;
    }
}
