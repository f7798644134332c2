package graph;

import app.location3.LocationData;

/**
 * Adds a mutable reported value to an otherwise fixed location.
 */
public final class ModelSamplePoint extends ModelLocation {
  public double reported;
  public ModelSamplePoint(double latRad, double lngRad, double altitude, double speed,
      double bearingRad, double accuracy, double timestampSec, long elapsedRealtimeNanos) {
    super(latRad, lngRad, altitude, speed, bearingRad, accuracy, timestampSec, elapsedRealtimeNanos);
  }
  @Override
  public final String toString() {
    return new StringBuilder().append("ModelSamplePoint{latituderad=").append(latRad)
        .append(", longituderad=").append(lngRad).append(", altitude=").append(altitude)
        .append(", speed=").append(speed).append(", bearingrad=").append(bearingRad)
        .append(", accuracy=").append(accuracy).append(", timestampsec=").append(timestampSec)
        .append(", elapsedRealtimeNanos=").append(elapsedRealtimeNanos).append(", reported=").append(reported).append('}').toString();
  }
  /**
   * Converts from LocationData units: degrees become radians and the millisecond time becomes
   * seconds, so 1500 ms gives 1.5 s. Elapsed realtime passes through unchanged, and the accuracy
   * and altitude that LocationData keeps exchanged are put back in place.
   */
  public ModelSamplePoint(LocationData location) {
    this(Math.toRadians(location.getLatitude()),
        Math.toRadians(location.getLongitude()), location.getAccuracy(),
        location.getSpeed(),
        Math.toRadians(location.getBearing()),
        location.getAltitude(), location.getTime() / 1000.0,
        location.getElapsedRealtime());
  }
}
