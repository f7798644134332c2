package app.geofence.model;

import java.util.Queue;

import app.location3.LocationData;

/**
 * Geofence location sample with an attached queue.
 *
 */
public final class QueuedLocation extends LocationData {
	public String direction;
	public Queue pendingQueue;
	
	/**
	 * direction and pendingQueue start null after the copy.
	 */
	public QueuedLocation(LocationData location) {
		super(location);
	}
}
