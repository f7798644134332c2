/*
 * Immutable point whose latitude and longitude are held in radians. The degree getters convert on
 * every call, so a latRad of Math.PI / 4 reads back as 45.0 from getLatDeg. All getters return
 * boxed Doubles.
 */
package graph;

import java.io.Serializable;

public class ModelLatLng implements Serializable {
  public final double latRad;
  public final double lngRad;
  
  public ModelLatLng(double latRad, double lngRad) {
    this.latRad = latRad;
    this.lngRad = lngRad;
  }
  
  /**
   * Copies through the boxed getters, so only the two coordinates carry over, not any subclass
   * fields.
   */
  public ModelLatLng(ModelLatLng point) {
    this(point.getLatRad(), point.getLngRad());
  }
  
  public final Double getLatDeg() {
    return Double.valueOf(Math.toDegrees(latRad));
  }
  
  public final Double getLatRad() {
    return Double.valueOf(latRad);
  }
  
  public final Double getLngDeg() {
    return Double.valueOf(Math.toDegrees(lngRad));
  }
  
  public final Double getLngRad() {
    return Double.valueOf(lngRad);
  }
  
  @Override
  public String toString() {
    return new StringBuilder().append("ModelLatLng{latituderad=").append(latRad).append(", longituderad=").append(lngRad).append('}').toString();
  }
  
}
