/*
 * Controls network-provider location updates. start posts a message so that NetworkHandler makes
 * the request on its looper thread. stop removes locationListener from the LocationManager on the
 * calling thread, and isEnabled reports whether the network provider is on. start needs only the
 * handler; stop needs context, manager, listener and error sink, and isEnabled needs all of these
 * but the listener. Coarse location denials and manager exceptions become ErrorData on
 * errorListener instead of being thrown.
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
import app.sensors2.NetworkLocationDataService;

import java.util.Map;

public final class NetworkLocationService extends NetworkLocationDataService {
	public ErrorDataService errorListener;
	public LocationManager locationManager;
	public NetworkLocationListener locationListener;
	public NetworkHandler handler;
	public Context context;
	
	public NetworkLocationService(Context context) {
		this.context = context;
	}
	
	@Override
	public final void start(Map params) {
		NetworkHandler handler = this.handler;
		if(handler != null) {
			// Unlike the GPS services, start has no first-fix marker to reset.
			handler.sendEmptyMessage(0);
		}
	}
	
	@Override
	public final void stop(Map params) {
		Context context = this.context;
		LocationManager locationManager = this.locationManager;
		NetworkLocationListener locationListener = this.locationListener;
		ErrorDataService errorListener = this.errorListener;
		if(context != null && locationManager != null && locationListener != null && errorListener != null) {
			// Without coarse permission the registration stays in place and only an error is sent.
			if(context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
				try {
					locationManager.removeUpdates(locationListener);
				}
				catch(Exception exception) {
					ErrorLogger.logError("DefaultNetworkLocationDataService", exception);
					errorListener.dispatch(new ErrorData(exception));
				}
			}
			else {
				errorListener.dispatch(new ErrorData("Permission not granted: android.permission.ACCESS_COARSE_LOCATION"));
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
			// Checks coarse permission, the one start and stop use.
			if(context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_DENIED) {
				try {
					available = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				}
				catch(Exception exception) {
					ErrorLogger.logError("DefaultNetworkLocationDataService", exception);
					errorListener.dispatch(new ErrorData(exception));
				}
			}
			else {
				errorListener.dispatch(new ErrorData("Permission not granted: android.permission.ACCESS_COARSE_LOCATION"));
			}
		}
		// False when a field is missing, when permission is denied, or when isProviderEnabled
		// throws.
		return available;
	}
}
