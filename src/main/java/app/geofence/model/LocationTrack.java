package app.geofence.model;

import java.io.Serializable;
import java.util.ArrayList;

import app.geo.BoundingBox;

/**
 * Bounding box and timestamp of the location samples seen by the geofence
 * engine. The track does not store location information directly, only
 * bounding boxes and timestamps. 
 */
public final class LocationTrack implements Serializable {
	public long timestamp;
	public BoundingBox bounds;
	public final ArrayList waypoints = new ArrayList();
	
	/**
	 * Double.MIN_VALUE is the smallest positive double, not the most negative.
	 */
	public double maxSeen = Double.MIN_VALUE;
	
	public double minSeen = Double.MAX_VALUE;
	
	/**
	 * Double.MAX_VALUE stands for no bounds yet.
	 */
	public final double getLatitudeBound() {
		return (bounds != null) ? bounds.center(14).latitude : Double.MAX_VALUE;
	}
	
	public final double getLongitudeBound() {
		return (bounds != null) ? bounds.center(14).longitude : Double.MAX_VALUE;
	}
	
	public final BoundingBox getBounds() {
		return bounds;
	}
	
	public final long getTimestamp() {
		return timestamp;
	}
	
	public LocationTrack() {}
	
	/**
	 * Copies only timestamp and bounds; waypoints and the seen range start fresh.
	 */
	public LocationTrack(LocationTrack track) {
		timestamp = track.getTimestamp();
		bounds = new BoundingBox(track.getBounds());
	}
}
