// Part of the stand-in for the IoT platform server: the geometry behind Get_Proximity_Geofences.
package com.brimevex.platform;

import java.util.ArrayList;
import java.util.List;

final class Geo {
    private static final double EARTH_RADIUS_KM = 6371.0;

    private Geo() {
    }

    /**
     * Whether a polygon, given as text holding "POLYGON((lon lat,lon lat,...))", lies within
     * radiusKm of the point: the point is inside it or one of its corners is that near.
     */
    static boolean near(String location, double lon, double lat, double radiusKm) {
        int start = location.indexOf("POLYGON((");
        if (start < 0) {
            return false;
        }
        String ring = location.substring(start + 9, location.indexOf("))", start));
        List<double[]> corners = new ArrayList<>();
        for (String corner : ring.split(",")) {
            String[] xy = corner.trim().split("\\s+");
            corners.add(new double[]{Double.parseDouble(xy[0]), Double.parseDouble(xy[1])});
        }
        boolean inside = false;
        for (int i = 0, j = corners.size() - 1; i < corners.size(); j = i++) {
            double[] a = corners.get(i);
            double[] b = corners.get(j);
            if ((a[1] > lat) != (b[1] > lat) && lon < (b[0] - a[0]) * (lat - a[1]) / (b[1] - a[1]) + a[0]) {
                inside = !inside;
            }
        }
        if (inside) {
            return true;
        }
        for (double[] corner : corners) {
            if (distanceKm(lon, lat, corner[0], corner[1]) <= radiusKm) {
                return true;
            }
        }
        return false;
    }

    private static double distanceKm(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(h));
    }
}
