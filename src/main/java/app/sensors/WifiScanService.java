/*
 * Gives access to Wi-Fi scanning through a WifiManager set from outside. isEnabled is true when
 * Wi-Fi is on or background scanning is always available. getScanResults, which WifiScanReceiver
 * calls, returns the manager's last results only when fine location permission is granted.
 */
package app.sensors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Process;

import app.location3.ErrorData;
import app.log.ErrorLogger;
import app.sensors2.ErrorDataService;
import app.sensors2.WifiScanDataService;

import java.util.List;

public final class WifiScanService extends WifiScanDataService {
	public Context context;
	public WifiManager wifiManager;
	public WifiScanReceiver receiver;
	public WifiScanDataReceiver scanSink;
	public ErrorDataService errorListener;
	
	public WifiScanService(Context context) {
		this.context = context;
	}
		
	@Override
	public final boolean isEnabled() {
		WifiManager wifiManager = this.wifiManager;
		if(wifiManager != null) {
			return (wifiManager.isWifiEnabled() || wifiManager.isScanAlwaysAvailable());
		}
		else {
			return false;
		}
	}
	
	public final List getScanResults() {
		Context context = this.context;
		WifiManager wifiManager = this.wifiManager;
		ErrorDataService errorListener = this.errorListener;
		if(context != null && wifiManager != null && errorListener != null) {
			if(context.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
				try {
					// The manager's list is returned as is. Missing fields, a denied permission or
					// an exception all end in null, and the last two are also reported through
					// errorListener.
					return wifiManager.getScanResults();
				}
				catch(Exception exception) {
					ErrorLogger.logError("DefaultWifiScanDataService", exception);
					errorListener.dispatch(new ErrorData(exception));
				}
			}
			else {
				errorListener.dispatch(new ErrorData("Permission not granted: android.permission.ACCESS_FINE_LOCATION"));
			}
		}
		return null;
	}
}
