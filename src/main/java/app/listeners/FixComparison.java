/*
 * Compares two location fixes field by field with ==, and decides whether a newer fix counts as a
 * move.
 */
package app.listeners;

import app.geo.TileMath;
import app.location3.LocationData;

public abstract class FixComparison {

    /**
     * Returns true when b is null. Otherwise provider, latitude, longitude and altitude must all
     * match for the result to be false.
     */
    public static boolean isDifferent(LocationData a, LocationData b) {
        boolean hasOther = b!= null;
        return !(hasOther&&b!= null && a.provider ==b.provider && a.latitude ==b.latitude && a.longitude ==b.longitude && a.altitude==b.altitude);
    }

    /**
     * Returns true if either fix is null, and otherwise compares only latitude and longitude.
     */
    public static boolean isDifferentPlanar(LocationData a, LocationData b) {
        boolean hasOther = b != null;
        return !(hasOther && a != null && a.latitude == b.latitude && a.longitude == b.longitude);
    }

    /**
     * Returns false for identical fixes and when b is not later than a. Fixes at least
     * minIntervalMs apart always count as a move. Closer fixes count only when the squared
     * distance, divided by the sum of squared altitudes (or left undivided when that sum is 0),
     * reaches 1. Example: distance 3 with altitudes 2 and 1 gives 9/5 = 1.8, so the result is
     * true.
     */
    public static boolean isSignificantMove(LocationData a, LocationData b, long minIntervalMs) {
        if (!isDifferent(a, b)) {
            return false;
        }
        long timeDelta = b.time - a.time;
        if (timeDelta <= 0) {
            return false;
        }
        if (timeDelta < minIntervalMs) {
            double distance = TileMath.distance(b.latitude, b.longitude, a.latitude, a.longitude);
            double euclidDpos = distance * distance;
            double euclidVel = b.altitude * b.altitude + a.altitude * a.altitude;
            double movementScale = euclidVel > 0 ? euclidDpos / euclidVel : euclidDpos;
            if (movementScale < 1) {
                return false;
            }
        }
        return true;
    }
}
