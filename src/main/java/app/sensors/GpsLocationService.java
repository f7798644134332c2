/*
 * Controls GPS location updates. start resets the first-fix marker and posts a message to the
 * handler, which registers locationListener with the LocationManager on its own thread. stop
 * removes that registration directly on the calling thread, and isEnabled asks whether the GPS
 * provider is on. The collaborators are public fields set from outside, and each method does
 * nothing, or returns false, while a field it needs is null. Permission problems and manager
 * exceptions are logged and reported as ErrorData rather than thrown.
 */
package app.sensors;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Process;

import app.location3.ErrorData;
import app.log.ErrorLogger;
import app.sensors2.ErrorDataService;
import app.sensors2.LocationDataService;

import java.util.Map;

public final class GpsLocationService extends LocationDataService {
	public Context context;
	public ErrorDataService errorListener;
	public LocationManager locationManager;
	public GpsLocationListener locationListener;
	public GpsHandler handler;
	/**
	 * Wall-clock time minus fix time of the first fix after start, written by GpsLocationListener.
	 * Long.MIN_VALUE means no fix has arrived since start.
	 */
	public long firstFixOffset;
	
	public GpsLocationService(Context context) {
		this.context = context;
	}
	
	@Override
	public final void start(Map params) {
		GpsHandler handler = this.handler;
		if(handler != null) {
			this.firstFixOffset = Long.MIN_VALUE;
			// Going through the handler moves requestLocationUpdates onto the handler's looper
			// thread, whatever thread calls start.
			handler.sendEmptyMessage(0);
		}
	}
	
	@Override
	public final void stop(Map params) {
		Context context = this.context;
		LocationManager locationManager = this.locationManager;
		GpsLocationListener locationListener = this.locationListener;
		ErrorDataService errorListener = this.errorListener;
		if(context != null && locationManager != null && locationListener != null && errorListener != null) {
			// Removal also needs fine location to be granted. Without it the listener stays
			// registered and only an error is reported.
			if(context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
				try {
					locationManager.removeUpdates(locationListener);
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
	
	@Override
	public final boolean isEnabled() {
		boolean available = false;
		Context context = this.context;
		ErrorDataService errorListener = this.errorListener;
		LocationManager locationManager = this.locationManager;
		if(context != null && errorListener != null && locationManager != null) {
			// checkPermission returns only granted or denied, so this test matches the ==
			// PERMISSION_GRANTED checks elsewhere.
			if(context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_DENIED) {
				try {
					available = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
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
		// False when a field is missing, when permission is denied, or when the manager throws.
		return available;
	}
}
