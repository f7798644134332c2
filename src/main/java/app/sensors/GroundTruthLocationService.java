/*
 * Starts and stops GPS updates for ground-truth fixes, much like GpsLocationService but with no
 * isEnabled check. start resets firstFixOffset and posts to GroundTruthHandler, which makes the
 * request on its looper thread. stop removes locationListener from the LocationManager when fine
 * location is granted. Missing fields make both methods do nothing, and failures become ErrorData
 * on errorListener.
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
import app.sensors2.LocationProviderService;

import java.util.Map;

public final class GroundTruthLocationService extends LocationProviderService {
	public Context context;
	public ErrorDataService errorListener;
	public LocationManager locationManager;
	public GroundTruthLocationListener locationListener;
	public GroundTruthHandler handler;
	/**
	 * Set to Long.MIN_VALUE by start and filled in by the listener on the first fix.
	 */
	public long firstFixOffset;
	
	public GroundTruthLocationService(Context context) {
		this.context = context;
	}
	
	@Override
	public final void start(Map params) {
		GroundTruthHandler handler = this.handler;
		if(handler != null) {
			this.firstFixOffset = Long.MIN_VALUE;
			handler.sendEmptyMessage(0);
		}
	}
	
	@Override
	public final void stop(Map params) {
		Context context = this.context;
		LocationManager locationManager = this.locationManager;
		GroundTruthLocationListener locationListener = this.locationListener;
		ErrorDataService errorListener = this.errorListener;
		if(context != null && locationManager != null && locationListener != null && errorListener != null) {
			// Without fine location granted, the listener is not removed; only an error is
			// dispatched.
			if(context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
				try {
					locationManager.removeUpdates(locationListener);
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
