/*
 * Turns each GPS fix into a LocationData and fans it out to two queues owned by
 * GpsLocationService: the location listeners first, then the pending engine listeners. Along the
 * way it records, once per start, the offset between wall-clock time and fix time. It also records
 * once the delay from startTime to the first delivered fix. When no location listener remains, it
 * stops the service instead of delivering, so the pending queue gets nothing either.
 */
package app.sensors;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;

import app.base.DurableThreadPool;
import app.clientstore.engine.EngineListener;
import app.location3.LocationData;
import app.log.ErrorLogger;
import app.sensors2.LocationDataListener;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class GpsLocationListener implements LocationListener {
	public GpsLocationService service;
	
	public GpsLocationListener(GpsLocationService service) {
		this.service = service;
	}
	
	@Override
	public final void onLocationChanged(Location location) {
		GpsLocationService service = this.service;
		if(service != null && location != null) {
			long systemTime = System.currentTimeMillis();
			// start resets firstFixOffset to Long.MIN_VALUE, so only the first fix after each
			// start sets it. For example, a wall clock of 10,000 ms and a fix time of 9,200 ms
			// give 800.
			if(service.firstFixOffset == Long.MIN_VALUE) {
				service.firstFixOffset = systemTime - location.getTime();
			}
			LocationData data = new LocationData();
			data.time = location.getTime();
			data.provider = LocationData.providerFromName(location.getProvider());
			data.latitude = location.getLatitude();
			data.longitude = location.getLongitude();
			// LocationData keeps the accuracy in altitude and the altitude in accuracy, as
			// LocationConverter does and every reader of a fix expects.
			data.altitude = location.getAccuracy();
			data.speed = location.getSpeed();
			data.bearing = location.getBearing();
			data.accuracy = location.getAltitude();
			data.elapsedRealtime = location.getElapsedRealtimeNanos();
			// Age of the fix in milliseconds. For example, 5,300,000,000 ns elapsed now minus the
			// fix's 5,000,000,000 ns gives 300,000,000 ns, which is 300 ms.
			data.fixTime = ((SystemClock.elapsedRealtimeNanos() - data.elapsedRealtime) / 1000000);
			DurableThreadPool executor = service.timeoutExecutor;
			ConcurrentLinkedQueue locationListeners = service.locationListeners;
			ConcurrentLinkedQueue pendingQueue = service.pendingQueue;
			// If the service lacks its executor or either queue, the fix is built but delivered
			// nowhere.
			if(executor != null && locationListeners != null && pendingQueue != null) {
				// Set only while the value is -1, so it records the wait from startTime to the
				// first fix that reaches this point.
				if(service.lastFixTime == -1l) {
					service.lastFixTime = (System.currentTimeMillis() - service.startTime);
				}
				executor.drain();
				synchronized(locationListeners) {
					// With no location listeners the service is stopped and the method returns, so
					// pending listeners miss this fix too.
					if(locationListeners.peek() == null) {
						service.onStop(null);
						return;
					}
					else {
						Iterator iterator = locationListeners.iterator();
						while(iterator.hasNext()) {
							// A listener that throws, or an entry that is not a
							// LocationDataListener, is logged and skipped without stopping
							// delivery to the rest.
							try {
								LocationDataListener listener = (LocationDataListener)iterator.next();
								listener.onLocation(data);
							}
							catch(Exception exception) {
								exception.printStackTrace();
								ErrorLogger.logError("LocationDataService", exception);
							}
						}
					}
				}
				// Pending engine listeners get the same LocationData instance, after all location
				// listeners have been called.
				synchronized(pendingQueue) {
					Iterator iterator = pendingQueue.iterator();
					while(iterator.hasNext()) {
						try {
							EngineListener listener = (EngineListener)iterator.next();
							listener.onLocation(data);
						}
						catch(Exception exception) {
							exception.printStackTrace();
							ErrorLogger.logError("LocationDataService", exception);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Provider and status changes are ignored; only fixes are handled.
	 */
	@Override
	public final void onProviderDisabled(String provider) {}
	@Override
	public final void onProviderEnabled(String provider) {}
	@Override
	public final void onStatusChanged(String provider, int status, Bundle bundle) {}
}
