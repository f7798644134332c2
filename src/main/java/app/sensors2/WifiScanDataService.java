/*
 * Base for the Wi-Fi scan service, driven by the "type" entry of a properties map. "wifiScanData"
 * registers a receiver for scan results and asks the WifiManager to scan. "wifiScanDataWakeUp"
 * only registers a receiver for the same broadcast. stop unregisters the matching receiver and
 * cuts its back reference. The first wake-up listener added starts that mode, and removing the
 * last one stops it. initialize must first obtain the WifiManager from the subclass's Context, and
 * release unregisters whichever receivers are still held.
 */
package app.sensors2;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import androidx.core.content.ContextCompat;

import app.clientstore.engine.BaseListener;
import app.clientstore.engine.EngineContext;
import app.listeners.QueueUtil;
import app.log.ErrorLogger;
import app.sensors.WifiScanReceiver;
import app.sensors.WifiScanDataReceiver;
import app.sensors.WifiScanService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class WifiScanDataService extends BaseListener {

    /**
     * Only release touches this queue in this class, clearing and dropping it.
     */
    public ConcurrentLinkedQueue scanListeners = new ConcurrentLinkedQueue();
    public ConcurrentLinkedQueue wakeUpListeners = new ConcurrentLinkedQueue();

    public abstract boolean isEnabled();

    @Override
    public final void start(Map properties) {
        // A disabled service registers nothing. When the service is enabled, properties must not
        // be null, because get is called on it.
        if (isEnabled()) {
            // Any other type, or a missing one, falls through both branches and does nothing.
            String type = (String) properties.get("type");
            if ("wifiScanData".equals(type)) {
                final WifiScanService wifiScanService = (WifiScanService) this;
                final Context context = wifiScanService.context;
                final WifiManager wifiManager = wifiScanService.wifiManager;
                if (context != null && wifiManager != null) {
                    wifiScanService.scanSink = new WifiScanDataReceiver(wifiScanService);
                    // ContextCompat applies the export flag on platform versions that require one
                    // for dynamically registered receivers.
                    ContextCompat.registerReceiver(context, wifiScanService.scanSink, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), ContextCompat.RECEIVER_EXPORTED);
                    // The scan is requested only after the receiver is registered, so results that
                    // arrive at once still reach it.
                    wifiManager.startScan();
                }
            } else if ("wifiScanDataWakeUp".equals(type)) {
                final WifiScanService wifiScanService = (WifiScanService) this;
                final Context context = wifiScanService.context;
                if (context != null) {
                    // Wake-up mode listens for the same broadcast but requests no scan, so it
                    // reacts to scans started elsewhere.
                    wifiScanService.receiver = new WifiScanReceiver(wifiScanService);
                    ContextCompat.registerReceiver(context, wifiScanService.receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), ContextCompat.RECEIVER_EXPORTED);
                }
            }
        }
    }

    @Override
    public final void stop(Map properties) {
        // Unlike start, stop reads properties before any other check, so it needs a non-null map
        // even when the service is disabled.
        String type = (String) properties.get("type");
        if ("wifiScanData".equals(type)) {
            final WifiScanService wifiScanService = (WifiScanService) this;
            final Context context = wifiScanService.context;
            if (context != null && wifiScanService.scanSink != null) {
                try {
                    // A failure here, such as a receiver unknown to this context, is logged, and
                    // the references are cleared anyway.
                    context.unregisterReceiver(wifiScanService.scanSink);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    ErrorLogger.logError("DefaultWifiScanDataService", exception);
                }
                wifiScanService.scanSink.service = null;
                wifiScanService.scanSink = null;
            }
        } else if ("wifiScanDataWakeUp".equals(type)) {
            final WifiScanService wifiScanService = (WifiScanService) this;
            final Context context = wifiScanService.context;
            if (context != null && wifiScanService.receiver != null) {
                try {
                    context.unregisterReceiver(wifiScanService.receiver);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    ErrorLogger.logError("DefaultWifiScanDataService", exception);
                }
                wifiScanService.receiver.service = null;
                wifiScanService.receiver = null;
            }
        }
    }

    @Override
    public final void release() {
        if (this.scanListeners != null) {
            this.scanListeners.clear();
            this.scanListeners = null;
        }
        if (this.wakeUpListeners != null) {
            this.wakeUpListeners.clear();
            this.wakeUpListeners = null;
        }
        // The concrete object must be a WifiScanService, or this cast throws after both queues are
        // already cleared.
        final WifiScanService wifiScanService = (WifiScanService) this;
        wifiScanService.errorListener = null;
        if (wifiScanService.scanSink != null) {
            if (wifiScanService.context != null) {
                // Any receiver still held is unregistered here outside a try block, and then its
                // back reference is cut.
                wifiScanService.context.unregisterReceiver(wifiScanService.scanSink);
            }
            wifiScanService.scanSink.service = null;
            wifiScanService.scanSink = null;
        }
        if (wifiScanService.receiver != null) {
            if (wifiScanService.context != null) {
                wifiScanService.context.unregisterReceiver(wifiScanService.receiver);
            }
            wifiScanService.receiver.service = null;
            wifiScanService.receiver = null;
        }
        // The WifiManager and Context are dropped last, after the receivers that needed the
        // Context.
        wifiScanService.wifiManager = null;
        wifiScanService.context = null;
    }

    /**
     * Drops the listener; stops the wake up receiver once no listener remains.
     */
    public final void removeWakeUpListener(WifiScanCallback listener) {
        if (this.wakeUpListeners != null) {
            synchronized (this.wakeUpListeners) {
                // Removing the last wake-up listener builds a one-entry map with type
                // "wifiScanDataWakeUp" and stops only that mode; a scan-mode receiver stays
                // registered. A false result from removeIfPresent does nothing.
                if (QueueUtil.removeIfPresent(this.wakeUpListeners, listener) && this.wakeUpListeners.peek() == null) {
                    HashMap properties = new HashMap(1);
                    properties.put("type", "wifiScanDataWakeUp");
                    this.stop(properties);
                }
            }
        }
    }

    public final void initialize(EngineContext context) {
        final WifiScanService wifiScanService = (WifiScanService) this;
        if (wifiScanService.context != null) {
            // With a null Context, wifiManager stays null, and start in scan mode then registers
            // nothing.
            wifiScanService.wifiManager = (WifiManager) wifiScanService.context.getSystemService(Context.WIFI_SERVICE);
            wifiScanService.errorListener = context.getErrorDataService();
        }
    }

    /**
     * Registers the listener; starts the wake up receiver when it is the first one.
     */
    public final void addWakeUpListener(WifiScanCallback listener) {
        if (this.wakeUpListeners != null) {
            synchronized (this.wakeUpListeners) {
                // Example: adding A to an empty queue puts A at the head, so the wake-up receiver
                // is registered. Adding B afterwards leaves A at the head, so no second receiver
                // is created. start also needs isEnabled to be true.
                if (QueueUtil.addIfAbsent(this.wakeUpListeners, listener) && this.wakeUpListeners.peek() == listener) {
                    HashMap properties = new HashMap(1);
                    properties.put("type", "wifiScanDataWakeUp");
                    this.start(properties);
                }
            }
        }
    }
}
