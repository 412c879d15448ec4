/*
 * Turns a fix into the query strings that ApiRequest.addLocation sends, using Java's default
 * double text, so 50 becomes "50.0" and 0.0001 becomes "1.0E-4".
 */
package com.ixtaren.internal.network.util;

import com.ixtaren.api.FoursquareLocation;

/**
 * A fix's values as the API takes them; each gives null for a null fix.
 */
public class LocationFormat {

    /**
     * "latitude,longitude" in degrees.
     */
    public static String formatLatLng(FoursquareLocation location) {
        // For latitude 1.5 and longitude -2.25 this gives "1.5,-2.25", with no space.
        return location == null ? null : location.getLatitude() + "," + location.getLongitude();
    }

    /**
     * The accuracy in metres.
     */
    public static String formatAccuracy(FoursquareLocation location) {
        return location == null ? null : String.valueOf(location.getAccuracy());
    }

    /**
     * The altitude in metres.
     */
    public static String formatAltitude(FoursquareLocation location) {
        return location == null ? null : String.valueOf(location.getAltitude());
    }
}
