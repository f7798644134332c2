/*
 * Delivers network-provider fixes to the two queues of its service, much like the GPS listener but
 * without the timing bookkeeping. Each fix goes through LocationConverter, and a null result is
 * dropped. The timer is drained first. Then each app.sensors2.NetworkLocationListener gets
 * onLocation, and then each pending EngineListener gets notifyLocation with the same data. With an
 * empty location-listener queue the service is stopped and nothing is delivered.
 */
package app.sensors;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import app.base.DurableThreadPool;
import app.clientstore.engine.EngineListener;
import app.db.LocationConverter;
import app.location3.LocationData;
import app.log.ErrorLogger;
import app.sensors2.NetworkLocationDataService;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class NetworkLocationListener implements LocationListener {
	public NetworkLocationService service;
	
	public NetworkLocationListener(NetworkLocationService service) {
		this.service = service;
	}
	
    @Override
    public final void onLocationChanged(Location location) {
		// Held as the base NetworkLocationDataService type, whose timer and queues are read below.
		NetworkLocationDataService service = this.service;
		if(service != null) {
			LocationData data = LocationConverter.fromLocation(location);
			// A null result from the converter ends the call with nothing delivered.
			if(data != null) {
				DurableThreadPool timeoutTimer = service.timer;
				ConcurrentLinkedQueue locationListeners = service.locationListeners;
				ConcurrentLinkedQueue pendingQueue = service.pendingQueue;
				if(timeoutTimer != null && locationListeners != null && pendingQueue != null) {
					timeoutTimer.drain();
					synchronized(locationListeners) {
						// With no location listeners left, the service is stopped and the call
						// returns, skipping the pending queue as well.
						if(locationListeners.peek() == null) {
							service.onStop(null);
							return;
						}
						else {
							Iterator iterator = locationListeners.iterator();
							while(iterator.hasNext()) {
								try {
									app.sensors2.NetworkLocationListener listener = (app.sensors2.NetworkLocationListener)iterator.next();
									listener.onLocation(data);
								}
								catch(Exception exception) {
									exception.printStackTrace();
									ErrorLogger.logError("NetworkLocationDataService", exception);
								}
							}
						}
					}
					synchronized(pendingQueue) {
						Iterator iterator = pendingQueue.iterator();
						while(iterator.hasNext()) {
							try {
								EngineListener listener = (EngineListener)iterator.next();
								// Pending listeners are called through notifyLocation here, not
								// onLocation as in the location-listener loop.
								listener.notifyLocation(data);
							}
							catch(Exception exception) {
								exception.printStackTrace();
								ErrorLogger.logError("NetworkLocationDataService", exception);
							}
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
    public final void onStatusChanged(String provider, int status, Bundle extras) {}
}
