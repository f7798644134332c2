/*
 * Measures the great-circle distance in meters between two graph points whose coordinates are in
 * radians.
 */
package geo;

import static java.lang.Math.asin;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import graph.ModelLatLng;

public abstract class GeoDistance
{
	// Earth's radius in meters
	public static final double RADIUS = 6.3728E6;

	// Calculate the great-circle distance between two points using the Haversine formula
	public static double haversineDistance(ModelLatLng latLng0, ModelLatLng latLng1)
	{
		// Difference in latitude and longitude
		double dLat = latLng1.latRad - latLng0.latRad;
		double dLon = latLng1.lngRad - latLng0.lngRad;

		// Haversine formula
		double a = (sin(dLat / 2) * sin(dLat / 2)) + (cos(latLng0.latRad) * cos(latLng1.latRad)) * (sin(dLon / 2) * sin(dLon / 2));
		// For example, two points one degree of latitude apart, about 0.01745 rad, give roughly
		// 111,200 m.
		double c = 2 * asin(sqrt(a));

		// Return distance in meters
		return RADIUS * c;
	}
}
