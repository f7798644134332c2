/*
 * On a Wi-Fi scan broadcast, pulls the latest results from WifiScanService and reduces each one to
 * a StringPair of SSID and BSSID. It then passes the whole list to each WifiScanCallback in the
 * service's wakeUpListeners queue, under that queue's lock.
 */
package app.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;

import app.location3.StringPair;
import app.log.ErrorLogger;
import app.sensors2.WifiScanCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class WifiScanReceiver extends BroadcastReceiver {
	public WifiScanService service;
	
	public WifiScanReceiver(WifiScanService service) {
		this.service = service;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		WifiScanService service = this.service;
		if(service != null) {
			List list = service.getScanResults();
			int n = (list != null) ? list.size() : 0;
			// Null results, from a denied permission or an error, and empty scans deliver nothing.
			if(n > 0) {
				// For example, three results give a list of three pairs in scan order. The same
				// list instance goes to every callback, so a callback that changes it affects the
				// ones after it.
				ArrayList sampleList = new ArrayList(n);
				for(int i = 0; i < n; i++) {
					ScanResult result = (ScanResult)list.get(i);
					StringPair pair = new StringPair();
					pair.first = result.SSID;
					pair.second = result.BSSID;
					sampleList.add(pair);
				}
				
				ConcurrentLinkedQueue listeners = service.wakeUpListeners;
				if(listeners != null) {
					synchronized(listeners) {
						Iterator iterator = listeners.iterator();
						while(iterator.hasNext()) {
							try {
								((WifiScanCallback)iterator.next()).onScanResults(sampleList);
							}
							catch(Exception exception) {
								exception.printStackTrace();
								ErrorLogger.logError("WifiScanDataService", exception);
							}
						}
					}			
				}
			}
		}
	}
}
