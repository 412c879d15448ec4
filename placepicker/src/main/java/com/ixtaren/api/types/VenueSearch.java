/*
 * The answer to a venue search: a list of venues, which is null when absent, and the confident
 * flag, both only read from the response.
 */
package com.ixtaren.api.types;

import java.util.List;

public class VenueSearch {
    private List<Venue> venues;
    private boolean confident;

    public List<Venue> getVenues() {
        return venues;
    }

    /**
     * Whether the first venue is where the device is.
     */
    public boolean isConfident() {
        return confident;
    }
}
