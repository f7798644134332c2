package app.geofence.model;

import java.io.Serializable;
import java.util.List;

import app.location3.LocationData;

/**
 * Ingress or egress event of a location for a list of geofences.
 *
 */
public final class GeofenceEvent implements Serializable {
	/**
	 * Raw List; nothing here stops ingress and egress from both being set.
	 */
	public List geofences;
	public LocationData location;
	public boolean ingress;
	public boolean egress;
	
	@Override
	public final String toString() {
		return "ModelGeofenceEventData{"
				+ "geofences=" + geofences
				+ ", location=" + location
				+ ", ingress=" + ingress
				+ ", egress=" + egress
				+ "}";
	}	
}
