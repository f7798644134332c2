/*
 * Performs the GPS update request on the thread of this Handler's looper, whenever
 * GpsLocationService.start posts a message to it. It reads the service's context, location
 * manager, listener and error sink, and skips silently if any of them is null. Otherwise it asks
 * for GPS updates when fine location permission is granted. A denial or a failing request is
 * reported through the error sink.
 */
package app.sensors;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import app.location3.ErrorData;
import app.log.ErrorLogger;
import app.sensors2.ErrorDataService;

public final class GpsHandler extends Handler {
	public final GpsLocationService service;
	
	public GpsHandler(GpsLocationService service) {
		// The no-argument Handler constructor binds to the looper of the constructing thread,
		// which must have one.
		super();
		this.service = service;
	}
	
	/**
	 * The message content is ignored; any message triggers the same request.
	 */
	@Override
	public final void handleMessage(Message message) {
		GpsLocationService service = this.service;
		Context context = service.context;
		LocationManager locationManager = service.locationManager;
		GpsLocationListener locationListener = service.locationListener;
		ErrorDataService errorListener = service.errorListener;
		if(context != null && locationManager != null && locationListener != null && errorListener != null) {
			if(context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
				try {
					// A minimum time and distance of zero ask for every update the provider
					// produces.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
				}
				catch(Exception exception) {
					ErrorLogger.logError("DefaultLocationDataService", exception);
					errorListener.dispatch(new ErrorData(exception));
				}
			}
			else {
				errorListener.dispatch(new ErrorData("Permission not granted: android.permission.ACCESS_FINE_LOCATION"));
			}
		}
	}
}
