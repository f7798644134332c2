/*
 * One candidate position on a road segment for a location sample, chained to earlier candidates
 * through parent and carrying route, cost and time for path building. The haversine distances to
 * the segment's start node and to the sample are computed on first request and cached, as is the
 * segment key. Equality, hash and text form all come from the segment key, so two points on the
 * same segment are equal wherever they lie.
 */
package graph;

import geo.GeoDistance;

public final class ModelPathPoint extends ModelLatLng {
  public ModelPathPoint parent;
  public Double distanceToSegmentEnd;
  public ModelSamplePoint sample;
  public ModelRoute route;
  public ModelSegment segment;
  public ModelSegmentKey cachedSegmentKey;
  public Double cachedSegmentOffset;
  public Double cachedSampleDistance;
  public Double cost;
  public Double routeTime;
  public ModelPathPoint(double latRad, double lngRad) {
    super(latRad, lngRad);
  }
  /**
   * The sample-derived getters return zero when there is no sample, as for points built from
   * coordinates alone.
   */
  public final double getAltitude() {
    double altitude;
    if (this.sample != null) {
      altitude = this.sample.altitude;
    } else {
      altitude = 0.0;
    }
    return altitude;
  }
  public final double getBearing() {
    double bearingRad;
    if (this.sample != null) {
      bearingRad = this.sample.bearingRad;
    } else {
      bearingRad = 0.0;
    }
    return bearingRad;
  }
  public final Double getSegmentOffset() {
    // Computed once and not cleared if segment changes later; with no segment yet, null is
    // returned and the lookup is retried on the next call.
    if (this.cachedSegmentOffset == null && this.segment != null) {
      this.cachedSegmentOffset = GeoDistance.haversineDistance(this, this.segment.startNode);
    }
    return this.cachedSegmentOffset;
  }
  public final long getElapsedRealtimeNanos() {
    long elapsedRealtimeNanos;
    if (this.sample != null) {
      elapsedRealtimeNanos = this.sample.elapsedRealtimeNanos;
    } else {
      elapsedRealtimeNanos = 0;
    }
    return elapsedRealtimeNanos;
  }
  public final double getSpeed() {
    double speed;
    if (this.sample != null) {
      speed = this.sample.speed;
    } else {
      speed = 0.0;
    }
    return speed;
  }
  @Override
  public final String toString() {
    return getSegmentKey().key.toString();
  }
  /**
   * Copies the sample's coordinates and keeps the sample for the getters and getSampleDistance.
   */
  public ModelPathPoint(ModelSamplePoint sample) {
    super(sample);
    this.sample = sample;
  }
  @Override
  public final boolean equals(Object object) {
    // Both points need a segment set, since the key is used without a null check.
    return (object instanceof ModelPathPoint) && getSegmentKey().equals(((ModelPathPoint) object).getSegmentKey());
  }
  public final Double getSampleDistance() {
    if (this.cachedSampleDistance == null && this.sample != null) {
      this.cachedSampleDistance = GeoDistance.haversineDistance(this, this.sample);
    }
    return this.cachedSampleDistance;
  }
  @Override
  public final int hashCode() {
    return getSegmentKey().hashCode();
  }
  public final ModelSegmentKey getSegmentKey() {
    if (this.cachedSegmentKey == null && this.segment != null) {
      this.cachedSegmentKey = new ModelSegmentKey(this.segment.getKey());
    }
    return this.cachedSegmentKey;
  }
  public final double getTimestampSec() {
    double timestampSec;
    if (this.sample != null) {
      timestampSec = this.sample.timestampSec;
    } else {
      timestampSec = 0.0;
    }
    return timestampSec;
  }
}
