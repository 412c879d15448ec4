/*
 * One geocoder interpretation wrapping a feature with an id and a display name; nothing here sets
 * them, so they come from deserialization.
 */
package com.ixtaren.api.types;

public class GeocoderLocation {
    private Feature feature;

    public Feature getFeature() {
        return feature;
    }

    public static class Feature {
        private String id;
        private String displayName;

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
