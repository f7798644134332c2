package app.sensors;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;

import app.location3.LocationData;
import app.log.ErrorLogger;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reads each GPS fix into locals and walks the pending queue. As written, no queue entry receives
 * the fix.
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
			// Only the first fix after start records the wall-clock lead over the fix time. For
			// example, 10,000 minus 9,200 gives 800 ms.
			if(service.firstFixOffset == Long.MIN_VALUE) {
				service.firstFixOffset = systemTime - location.getTime();
			}
			long time = location.getTime();
			int provider = LocationData.providerFromName(location.getProvider());
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			double altitude = location.getAltitude();
			float speed = location.getSpeed();
			float bearing = location.getBearing();
			float accuracy = location.getAccuracy();
			long elapsedRealtime = location.getElapsedRealtimeNanos();
			// Fix age in milliseconds. For example, now 5,000,000,000 ns and fix 4,250,000,000 ns
			// gives 750.
			long fixTime = ((SystemClock.elapsedRealtimeNanos() - elapsedRealtime) / 1000000);
			ConcurrentLinkedQueue listeners = service.pendingQueue;
			// A null queue means the fix is read and then discarded.
			if(listeners != null) {
				synchronized(listeners) {
					Iterator iterator = listeners.iterator();
					while(iterator.hasNext()) {
						try {
							// Every entry fails: a null one with NullPointerException, any other with ClassCastException
							Object callback = iterator.next();
							if(callback == null) {
								throw null;
							}
							else {
								throw new ClassCastException();
							}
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
