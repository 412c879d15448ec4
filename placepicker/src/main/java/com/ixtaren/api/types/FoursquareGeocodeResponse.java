/*
 * Mirrors a nested answer in which geocode holds a list of GeocoderLocation interpretations;
 * either is null when the answer lacks it.
 */
package com.ixtaren.api.types;

import java.util.List;

public class FoursquareGeocodeResponse {
    private Geocode geocode;

    public Geocode getGeocode() {
        return geocode;
    }

    public static class Geocode {
        private List<GeocoderLocation> interpretations;

        public List<GeocoderLocation> getInterpretations() {
            return interpretations;
        }
    }
}
