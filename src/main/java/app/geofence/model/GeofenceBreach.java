/*
 * Works out once, at construction, whether a location lies clearly inside or clearly outside a
 * circular geofence given both uncertainties, and keeps every intermediate value as a final field.
 * The combined sigma is scaled by separate ingress and egress multipliers. This widens the
 * distance from the fence centre into two ranges, which are then compared with the radius.
 */
package app.geofence.model;

import java.io.Serializable;

import app.geo.TileMath;
import app.location3.LocationData;

/**
 * Collection of properties used to determine if a geofence breach has occurred.
 *
 */
public final class GeofenceBreach implements Serializable {
	public final GeofenceData geofence;
	public final LocationData location;
	
	public final double sigma0;

	public final double sigma1;
	
	public final double nSigmaIngress;
	
	public final double nSigmaEgress;
	
	public final double distanceCenter;
	
	public final double distanceMinIngress;	
	
	public final double distanceMaxIngress;
	
	public final double distanceMinEgress;
	
	public final double distanceMaxEgress;
	
	public final boolean ingress;
	
	public final boolean egress;
	
	public final double distance;
	
	@Override
	public final String toString() {
		return "ModelGeofenceBreachData{"
				+ "geofence=" + geofence
				+ ", position=" + location
				+ ", sigma0=" + sigma0
				+ ", sigma1=" + sigma1
				+ ", nSigmaIngress=" + nSigmaIngress
				+ ", nSigmaEgress=" + nSigmaEgress
				+ ", distanceCenter=" + distanceCenter			
				+ ", distanceMinIngress=" + distanceMinIngress
				+ ", distanceMaxIngress=" + distanceMaxIngress
				+ ", distanceMinEgress=" + distanceMinEgress
				+ ", distanceMaxEgress=" + distanceMaxEgress
				+ ", ingress=" + ingress
				+ ", egress=" + egress
				+ ", distance=" + distance
				+ ", time=" + 0
				+ ", speed=" + 0.0
				+ "}";
	}
	
	public GeofenceBreach(
			GeofenceData geofence, 
			LocationData location, 
			double nSigmaIngress, 
			double nSigmaEgress) {
		this.geofence = geofence;
		this.location = location;		

		double latitude0 = geofence.getLatitude();
		double longitude0 = geofence.getLongitude();
		double sigma0 = geofence.getAccuracy();
		double radius0 = geofence.getRadius();

		double latitude1 = location.getLatitude();
		double longitude1 = location.getLongitude();
		double sigma1 = location.getAltitude();

		double distance = TileMath.distance(latitude0, longitude0, latitude1, longitude1);
		// The two uncertainties combine as a root sum of squares, e.g. 3 and 4 give 5.
		double sigma = Math.sqrt(sigma1 * sigma1 + sigma0 * sigma0);

		// The parameters are overwritten with the scaled margins, so the nSigmaIngress and
		// nSigmaEgress fields hold distances, not multipliers; with multiplier 2 and sigma 5 the
		// margin is 10.
		nSigmaIngress = nSigmaIngress * sigma;
		nSigmaEgress = sigma * nSigmaEgress;

		double distanceMin = distance - nSigmaIngress;
		double distanceMax = distance + nSigmaIngress;
		double distanceMinEgress = distance - nSigmaEgress;
		double distanceMaxEgress = distance + nSigmaEgress;
		
		boolean ingress;
		
		// Ingress holds when the whole ingress range fits inside the radius, or when the margin
		// exceeds the centre distance; with radius 100, distance 50 and margin 10, distanceMax is
		// 60 and ingress is true.
		if (distanceMax < radius0 || distanceMin < 0.0)
			ingress = true;
		else
			ingress = false;
		
		boolean egress;
		
		if (distanceMinEgress > radius0) // entire circle outside
			egress = true;
		else
			egress = false;
		
		double r = 0.0;

		// distance stays 0 when neither flag is set, or when ingress came only from distanceMin <
		// 0. Otherwise it is the clearance past the boundary: 100 - 60 = 40 inside, or with
		// distance 150, egress margin 10 and radius 100, 140 - 100 = 40 outside.
		if (ingress) {
			// location is inside the perimeter
			if (distanceMax < radius0) {
				r = radius0 - distanceMax;
			}
		}
		else if (egress) {
			// location is outside the perimeter
			r = distanceMinEgress - radius0;
		}
		
		this.sigma0 = sigma0;
		this.sigma1 = sigma1;
		this.nSigmaIngress = nSigmaIngress;
		this.nSigmaEgress = nSigmaEgress;
		this.distanceCenter = distance;
		this.distanceMinIngress = distanceMin;
		this.distanceMaxIngress = distanceMax;
		this.distanceMinEgress = distanceMinEgress;
		this.distanceMaxEgress = distanceMaxEgress;
		this.ingress = ingress;
		this.egress = egress;
		this.distance = r;
	}
}
