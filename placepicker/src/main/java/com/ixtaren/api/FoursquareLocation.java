/*
 * An immutable value for one position fix. Equality compares all four doubles with ==, and the
 * hash is built from their bit patterns.
 */
package com.ixtaren.api;

/**
 * A device fix: position in degrees, accuracy and altitude in metres. Two fixes with the same
 * values are equal.
 */
public class FoursquareLocation {
    private final double latitude;
    private final double longitude;
    private final double accuracy;
    private final double altitude;

    public FoursquareLocation(double latitude, double longitude, double accuracy, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FoursquareLocation)) {
            return false;
        }
        FoursquareLocation other = (FoursquareLocation) o;
        return latitude == other.latitude && longitude == other.longitude
                && accuracy == other.accuracy && altitude == other.altitude;
    }

    @Override
    public int hashCode() {
        // Each double's IEEE bits enter a long, multiplied by 31 between fields. The last step
        // XORs the high 32 bits into the low 32 to form the int.
        long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
        bits = bits * 31 + Double.doubleToLongBits(accuracy);
        bits = bits * 31 + Double.doubleToLongBits(altitude);
        return (int) (bits ^ (bits >>> 32));
    }
}
