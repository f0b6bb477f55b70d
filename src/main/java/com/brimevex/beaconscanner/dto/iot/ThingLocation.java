package com.brimevex.beaconscanner.dto.iot;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize
@NoArgsConstructor
@AllArgsConstructor
public @Data class ThingLocation implements Serializable {
	
	private String wkt;
	private String sContext;
	private String hash;

	/**
	 * Splits wkt on spaces, expecting "POINT(lon lat" followed by closing parentheses. Returns
	 * null when wkt is null or lacks "POINT".
	 */
	public static Location buildLocation(ThingLocation l) {
		Location loc = new Location("dummy");
		if (l != null && l.getWkt() != null && l.getWkt().contains("POINT")) {
	        String wktCoordinates = l.getWkt();
	        String[] cWKT=wktCoordinates.split(" ");
	        
	        // here we discard 'POINT(' characters from first coordinate
	        String longitude = cWKT[0].substring(6);
	        Double dLong = Double.parseDouble(longitude);
	        String latitude = cWKT[1].replace(")", "");   // here we eliminate the ')' characters at the end of the second coordinate
	        Double dLatitude = Double.parseDouble(latitude);
	        loc.setLatitude(dLatitude);
	        loc.setLongitude(dLong);
	        return loc;
		}
		return null;
	}
	
	/**
	 * Build a JSON string with structure: "{\"wkt\":\"CIRCLE(long_x lat_y,radius)\"}"
	 * @param l Location
	 * @param radius Radius distance like 2500.
	 * @return Json string with contains the structure necessary for use in a proximity area call. 
	 */
	public static String buildCircleWkt(Location l, double radius) {
		// Longitude comes first and the radius follows a comma: lon -100.3, lat 25.6, radius 2500
		// gives CIRCLE(-100.3 25.6,2500.0).
		return "{\"wkt\":\"CIRCLE(" + l.getLongitude() + " " + l.getLatitude() + "," + radius + ")\"}";
	}
}
