/*
 * A venue as read from the API, with setters for id and name so code can also build one directly.
 * Categories can be null or empty, which getPrimaryCategory absorbs.
 */
package com.ixtaren.api.types;

import java.io.Serializable;
import java.util.List;

/**
 * A venue as the places API sends it. Serializable, so that PlacePicker can return it in an Intent.
 */
public class Venue implements Serializable {
    private String id;
    private String name;
    private List<Category> categories;
    // A venue made here, such as PlacePicker's private row, has an empty location: its row binds it.
    private Location location = new Location();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The first category, or null when there is none.
     */
    public Category getPrimaryCategory() {
        // For categories [a, b] this gives a; both null and an empty list give null.
        return categories == null || categories.isEmpty() ? null : categories.get(0);
    }

    public Location getLocation() {
        return location;
    }

    /**
     * A venue's place details; fields absent from the answer stay at the Java defaults, so
     * distance reads 0 and address null.
     */
    public static class Location implements Serializable {
        private int distance;
        private String address;

        /**
         * Metres from the point the search was made around.
         */
        public int getDistance() {
            return distance;
        }

        public String getAddress() {
            return address;
        }
    }
}
