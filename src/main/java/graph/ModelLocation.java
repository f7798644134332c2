/*
 * Extends a point with the data of one location fix: altitude, speed, accuracy, bearing in
 * radians, a timestamp in seconds and an elapsed-realtime nanosecond count. All fields are final
 * and set by the single constructor. The getters convert the bearing to degrees and the timestamp
 * to milliseconds.
 */
package graph;

public class ModelLocation extends ModelLatLng {
  public final double accuracy;
  public final double altitude;
  public final double bearingRad;
  public final long elapsedRealtimeNanos;
  public final double speed;
  public final double timestampSec;

  public final double getAccuracy() {
    return this.accuracy;
  }
  public final double getAltitude() {
    return this.altitude;
  }
  public final double getBearingDeg() {
    return Math.toDegrees(this.bearingRad);
  }
  public final long getElapsedRealtimeNanos() {
    return this.elapsedRealtimeNanos;
  }
  public final double getSpeed() {
    return this.speed;
  }
  /**
   * Truncates toward zero after scaling, so 1.5009 seconds becomes 1500 milliseconds.
   */
  public final long getTimestampMillis() {
    return (long) (this.timestampSec * 1000.0);
  }
  
  /**
   * The arguments are positional doubles, so their order (altitude, speed, bearing, accuracy, then
   * time) must be kept; swapping two of them still compiles.
   */
  public ModelLocation(double latRad, double lngRad, double altitude, double speed,
        double bearingRad, double accuracy, double timestampSec, long elapsedRealtimeNanos) {
    super(latRad, lngRad);
    this.altitude = altitude;
    this.speed = speed;
    this.bearingRad = bearingRad;
    this.accuracy = accuracy;
    this.timestampSec = timestampSec;
    this.elapsedRealtimeNanos = elapsedRealtimeNanos;
  }
  @Override
  public String toString() {
    return new StringBuilder().append("ModelLocationObject{latituderad=").append(latRad)
        .append(", longituderad=").append(lngRad).append(", altitude=").append(altitude)
        .append(", speed=").append(speed).append(", bearingrad=").append(bearingRad)
        .append(", accuracy=").append(accuracy).append(", timestampsec=").append(timestampSec)
        .append(", elapsedRealtimeNanos=").append(elapsedRealtimeNanos).append('}').toString();
  }
}
