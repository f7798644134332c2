/*
 * Serves GroundTruthLocationService. Each fix first sets the service's first-fix offset if start
 * has reset it. It is then converted by LocationConverter and delivered, under the pending queue's
 * lock, to each EngineListener in that queue. Unlike the GPS listener, it has no location-listener
 * queue and never stops the service itself.
 */
package app.sensors;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import app.clientstore.engine.EngineListener;
import app.db.LocationConverter;
import app.location3.LocationData;
import app.log.ErrorLogger;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reads each GPS fix into a LocationData and hands it to every entry of the pending queue.
 */
public final class GroundTruthLocationListener implements LocationListener {
	public GroundTruthLocationService service;
	
	public GroundTruthLocationListener(GroundTruthLocationService service) {
		this.service = service;
	}
	
	@Override
	public final void onLocationChanged(Location location) {
		GroundTruthLocationService service = this.service;
		if(service != null && location != null) {
			long systemTime = System.currentTimeMillis();
			// Long.MIN_VALUE is set by start, so only the first fix after each start records
			// wall-clock time minus fix time.
			if(service.firstFixOffset == Long.MIN_VALUE) {
				service.firstFixOffset = systemTime - location.getTime();
			}
			LocationData data = LocationConverter.fromLocation(location);
			ConcurrentLinkedQueue listeners = service.pendingQueue;
			// A null queue skips delivery. A listener's exception or a wrongly typed entry is
			// logged, and the remaining entries still run.
			if(listeners != null) {
				synchronized(listeners) {
					Iterator iterator = listeners.iterator();
					while(iterator.hasNext()) {
						try {
							EngineListener listener = (EngineListener)iterator.next();
							listener.onLocation(data);
						}
						catch(Exception exception) {
							exception.printStackTrace();
							ErrorLogger.logError("LocationGroundTruthDataService", exception);
						}
					}
				}
			}
		}
	}
	
	@Override
	public final void onProviderDisabled(String provider) {}
	@Override
	public final void onProviderEnabled(String provider) {}
	@Override
	public final void onStatusChanged(String provider, int status, Bundle bundle) {}
}
