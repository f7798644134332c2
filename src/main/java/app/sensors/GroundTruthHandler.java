/*
 * Registers GroundTruthLocationListener for GPS updates on this Handler's looper thread whenever
 * GroundTruthLocationService.start posts to it. The message itself is ignored. All four service
 * fields must be set, or nothing happens. Fine location permission then decides between the
 * request and an ErrorData naming the missing permission. A throwing request is logged and also
 * dispatched as ErrorData.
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

public final class GroundTruthHandler extends Handler {
	public final GroundTruthLocationService service;
	
	public GroundTruthHandler(GroundTruthLocationService service) {
		super();
		this.service = service;
	}
	
	@Override
	public final void handleMessage(Message message) {
		GroundTruthLocationService service = this.service;
		Context context = service.context;
		LocationManager locationManager = service.locationManager;
		GroundTruthLocationListener locationListener = service.locationListener;
		ErrorDataService errorListener = service.errorListener;
		if(context != null && locationManager != null && locationListener != null && errorListener != null) {
			if(context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
				try {
					// A zero interval and distance mean every GPS fix reaches the listener. It is
					// the same listener that the service's stop later removes.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
				}
				catch(Exception exception) {
					ErrorLogger.logError("DefaultLocationGroundTruthDataService", exception);
					errorListener.dispatch(new ErrorData(exception));
				}
			}
			else {
				errorListener.dispatch(new ErrorData("Permission not granted: android.permission.ACCESS_FINE_LOCATION"));
			}
		}
	}
}
