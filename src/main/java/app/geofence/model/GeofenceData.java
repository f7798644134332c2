/*
 * Mutable geofence record whose identity is the pair of id and owner. Its position, radius, event
 * code, accuracy and duration can be copied field by field into another instance, and its
 * GeofenceId is built lazily on demand. Both constructors set timestamp to the current time.
 */
package app.geofence.model;

import java.io.Serializable;

/**
 * Geofence identified by its id and the package name of its owner.
 *
 */
public final class GeofenceData implements Serializable {
	public double accuracy;
	
	public long duration;
	
	public String owner;
	
	public GeofenceId key;
	
	public GeofenceBreach breach;
	
	public boolean active;
	
	public boolean dirty;
	
	public long timestamp;
	
	public String id;	
	public double latitude;
	public double longitude;
	public int radius;
	public int event;
	
	public final double getAccuracy() {
		return accuracy;
	}
	
	@Override
	public final String toString() {
		return "ModelGeofenceData{id='" + id + '\''
				+ ", latitude=" + latitude
				+ ", longitude=" + longitude
				+ ", radius=" + radius
				+ ", event=" + event
				+ ", accuracy=" + accuracy
				+ ", timestamp=" + timestamp
				+ ", duration=" + duration
				+ ", owner='" + owner + '\'' + "}";
	}
	
	/**
	 * Copies the latitude, longitude, radius, event, accuracy and duration
	 * of this instance into data.
	 * 
	 * @param data instance to update
	 * @return true if any values were changed, false if no changes took place
	 */
	public final boolean copyTo(GeofenceData data) {
		// n counts changed fields and equal values are skipped, so copying an instance onto itself
		// returns false; id, owner, timestamp, active and dirty are never copied.
		int n = 0;
		
		if (latitude != data.latitude) {
			data.latitude = latitude;
			
			n++;
		}
		
		if (longitude != data.longitude) {
			data.longitude = longitude;
			
			n++;
		}
		
		if (radius != data.radius) {
			data.radius = radius;
			
			n++;
		}
		
		if (event != data.event) {
			data.event = event;
			
			n++;
		}
		
		if (accuracy != data.accuracy) {
			data.accuracy = accuracy;
			
			n++;
		}
		
		if (duration != data.duration) {
			data.duration = duration;
			
			n++;
		}
		
		return n > 0;
	}
	
	/**
	 * The key is cached on the first call and never rebuilt, so changing id or owner afterwards
	 * leaves getKey returning the old key; a null, empty or whitespace-only id or owner throws
	 * NullPointerException naming the field.
	 */
	public final GeofenceId getKey() {
		if (key == null) {
			String id = this.id;
			
			if (id == null || id.trim().length() == 0)
				throw new NullPointerException("id");
			
			String owner = this.owner;
			
			if (owner == null || owner.trim().length() == 0)
				throw new NullPointerException("owner");
			
			key = new GeofenceId(this.id, this.owner);
		}
		
		return key;
	}

	public final double getLatitude() {
		return latitude;
	}

	public final double getLongitude() {
		return longitude;
	}

	public final int getRadius() {
		return radius;
	}
	
	/**
	 * Leaves id and owner null, so getKey throws until both are set.
	 */
	public GeofenceData() {
		timestamp = System.currentTimeMillis();
	}
	
	public GeofenceData(String id, double latitude, double longitude, int radius, int event) {
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.event = event;
		this.timestamp = System.currentTimeMillis();
	}
}
