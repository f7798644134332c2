/*
 * Converts a ModelLocation back into LocationData, turning radians into degrees and seconds into
 * whole milliseconds, and then sets the elapsed realtime separately.
 */
package graph;

import app.location3.LocationData;

import java.util.List;

public final class ModelTrace extends LocationData {
  public List samples;
  public ModelTrace(ModelLocation location) {
    super(location.getTimestampMillis(), 3, location.getLatDeg(), location.getLngDeg(), location.getAltitude(), location.getSpeed(), location.getBearingDeg(), location.getAccuracy());
    setElapsedRealtime(location.getElapsedRealtimeNanos());
  }
  public ModelTrace(LocationData location) {
    super(location);
  }
}
