/*
 * Serializable location fix with public fields for time, provider code, coordinates, accuracy,
 * speed, bearing and altitude. Two static helpers convert between provider names and integer codes
 * in both directions. equals accepts the double fields within a fixed tolerance, while time and
 * provider must match exactly.
 */
package app.location3;

import java.io.Serializable;

public class LocationData implements Serializable {

    /**
     * elapsedRealtime and fixTime are not set by any constructor, and equals, hashCode and
     * toString ignore them.
     */
    public long elapsedRealtime;
    public long fixTime;
    public long time;

    public double accuracy;
    public double altitude;
    public double bearing;
    /**
     * Numeric code converted by providerFromName and providerName, with codes 0 to 3 for the four
     * known names.
     */
    public int provider;
    public double latitude;

    public double longitude;
    public double speed;

    // maps a provider name to its numeric code, -1 when unknown
    public static int providerFromName(String providerName) {
        // A null name matches nothing and yields -1, because each literal is the receiver of
        // equals.
        if ("network".equals(providerName)) {
            return 0;
        }

        if ("gps".equals(providerName)) {
            return 1;
        }

        if ("passive".equals(providerName)) {
            return 2;
        }

        if ("draradex".equals(providerName)) {
            return 3;
        }

        return -1;
    }

    /**
     * Inverse of providerFromName for codes 0 to 3. Any other code comes back as its decimal text,
     * so -1 gives "-1" and the result is never null.
     */
    public static String providerName(int provider) {
        switch (provider) {

            case 0:
                return "network";

            case 1:
                return "gps";

            case 2:
                return "passive";

            case 3:
                return "draradex";

            default:
                return Integer.toString(provider);
        }
    }

    /**
     * Every field starts at zero, so provider is code 0, the network provider.
     */
    public LocationData() {
        this(0L, 0, 0, 0, 0, 0, 0, 0);
    }

    public LocationData(long time, int provider, double latitude, double longitude, double accuracy, double speed, double bearing, double altitude) {

        this.time = time;
        this.provider = provider;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.speed = speed;
        this.bearing = bearing;
        this.altitude = altitude;
    }

    /**
     * Copies the eight constructor fields through the getters, so elapsedRealtime and fixTime stay
     * 0 in the copy.
     */
    public LocationData(LocationData locationData) {
        this(locationData.getTime(),
                locationData.getProvider(),
                locationData.getLatitude(),
                locationData.getLongitude(),
                locationData.getAccuracy(),
                locationData.getSpeed(),
                locationData.getBearing(),
                locationData.getAltitude());
    }

    public final double getAccuracy() {
        return accuracy;
    }

    public final double getAltitude() {
        return altitude;
    }

    public final double getBearing() {
        return bearing;
    }

    public final long getElapsedRealtime() {
        return elapsedRealtime;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    public final int getProvider() {
        return provider;
    }

    public final double getSpeed() {
        return speed;
    }

    public final long getTime() {
        return time;
    }

    public final void setElapsedRealtime(long value) {
        elapsedRealtime = value;
    }

    // doubles are compared with a small tolerance
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LocationData that = LocationData.class.cast(o);

        // A difference above 0.0001 fails. Latitudes 10.00005 and 10.0001 differ by 0.00005 and
        // pass, while 10.0 and 10.0002 fail. If either side is NaN, the difference is NaN, the
        // comparison is false, and the field passes.
        if (Math.abs(that.altitude - this.altitude) > 0.0001) {
            return false;
        }

        if (Math.abs(that.accuracy - this.accuracy) > 0.0001) {
            return false;
        }

        if (Math.abs(that.bearing - this.bearing) > 0.0001) {
            return false;
        }

        if (Math.abs(that.latitude - this.latitude) > 0.0001) {
            return false;
        }

        if (Math.abs(that.longitude - this.longitude) > 0.0001) {
            return false;
        }

        if (Math.abs(that.speed - this.speed) > 0.0001) {
            return false;
        }

        if (time != that.time) {
            return false;
        }

        if (provider != that.provider) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // Hashes only time and provider, the fields equals checks exactly, so fixes that equals
        // finds within its tolerance share a hash. The long is folded to an int by xoring its two
        // halves.
        int result = (int) (time ^ (time >>> 32));
        // For example, time 5 and provider 1 give 5 after folding, then 31 * 5 + 1 = 156.
        result = 31 * result + provider;

        return result;
    }

    @Override
    public final String toString() {
        // Comma-separated in constructor argument order, with the provider as its number, not its
        // name.
        return time + ", " + provider + ", " + latitude + ", " + longitude + ", " + accuracy + ", " + speed + ", " + bearing + ", " + altitude;
    }
}
