/*
 * Converts whole metres to other units. For example, 100 m gives 0.1 km and 328.084 ft, and 1609 m
 * gives almost exactly one mile.
 */
package com.ixtaren.internal.util;

public class UnitConverter {
    private static final double FEET_PER_METER = 3.28084;
    private static final double METERS_PER_MILE = 1609.344;

    public static float metersToKilometers(int meters) {
        return meters / 1000f;
    }

    public static double metersToFeet(int meters) {
        return meters * FEET_PER_METER;
    }

    public static float metersToMiles(int meters) {
        return (float) (meters / METERS_PER_MILE);
    }
}
