/*
 * Holds a latitude and longitude in degrees as nullable Doubles; TileMath.tileToLatLng fills both
 * fields.
 */
package app.geo;

import java.io.Serializable;

public final class LatLng implements Serializable {
    public Double latitude;

    public Double longitude;

    @Override
    public String toString() {
        return "LatLng [latitude=" + this.latitude + ", longitude=" + this.longitude + "]";
    }
}
