/*
 * Turns each scan-results broadcast into a list of SSID and BSSID pairs and gives that list to
 * every callback registered on the owning WifiScanService. It then asks the WifiManager for a new
 * scan, so scanning runs as a loop driven by its own results. The service's wifiManager,
 * getScanResults and scanListeners are all read when the broadcast arrives, not when the receiver
 * is built.
 */
package app.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import app.location3.StringPair;
import app.log.ErrorLogger;
import app.sensors2.WifiScanCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Handles scan-result broadcasts by copying each result's SSID and BSSID into a StringPair, then
 * starts the next scan.
 */
public final class WifiScanDataReceiver extends BroadcastReceiver
{
    public WifiScanService service;

    public WifiScanDataReceiver(WifiScanService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Copied into a local once, so the null checks and every later use refer to the same
        // service even if the field changes during the broadcast.
        WifiScanService service = this.service;
        WifiManager wifiManager = (service != null) ? service.wifiManager : null;

        // Without a service or WifiManager, the broadcast is ignored and no new scan is started.
        if (service == null || wifiManager == null) return;

        List<ScanResult> scanResults;
        scanResults = service.getScanResults();

        // A null result list counts as zero results and ends the handling the same way.
        int wifiCount = (scanResults != null) ? scanResults.size() : 0;
        // With no results, it returns before startScan, so this receiver does not request another
        // scan.
        if (wifiCount <= 0)
        {
            return;
        }

        ScanResult result;
        // Sized to the result count, so adding every result never grows the list.
        ArrayList<StringPair> foundWifis = new ArrayList<>(wifiCount);

        for (int i = 0; i < wifiCount; i++)
        {
            result = scanResults.get(i);

            StringPair data = new StringPair();
            // SSID and BSSID are copied as they are, including null or empty values.
            data.first = result.SSID;
            data.second = result.BSSID;

            foundWifis.add(data);
        }

        // Every callback gets the same list object, so a change one callback makes to it is seen
        // by the callbacks after it.
        ConcurrentLinkedQueue<?> listeners = service.scanListeners;

        if (listeners != null)
        {
            // While the callbacks run, the lock holds off any add or remove that synchronizes on
            // the same queue.
            synchronized (listeners)
            {
                // A listener that throws is logged, and the remaining listeners are still called.
                for (Object messageSink : listeners)
                {
                    try
                    {
                        ((WifiScanCallback) messageSink).onScanResults(foundWifis);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        ErrorLogger.logError("WifiScanDataService", e);
                    }
                }
            }
        }

        // Each broadcast with results requests the next scan, so scanning continues while results
        // keep arriving.
        wifiManager.startScan();
    }
}
