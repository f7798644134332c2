package app.location.detection;

import java.util.ArrayList;

import app.channel.MessageChannel;
import app.clientstore.engine.EngineComponent;
import app.sensors2.WifiScanCallback;
import app.sensors2.WifiScanDataService;

/**
 * Forwards Wi-Fi scan results to a parent channel while wake-up scanning is enabled.
 * WIFI_SCAN_WAKEUP with true registers as a wake-up listener and stores the sender and tag. The
 * same tag relayed with false unregisters and clears them. Each result list goes to the parent
 * unchanged under the stored tag, and onRelease unregisters for good.
 */
public final class WifiScanDetector extends MessageChannel implements WifiScanCallback {

    public WifiScanDataService wifiScanSource;

    public WifiScanDetector(EngineComponent component) {

        super(component);
        this.wifiScanSource = component.getWifiScanDataService();
    }

    @Override
    public final void onMessage(MessageChannel channel, String key, Object data) {

        if (key == "WIFI_SCAN_WAKEUP") {
            WifiScanDataService wifiScanSource = this.wifiScanSource;
            // The data must be a non-null Boolean, and false does nothing here. A repeated true
            // overwrites the parent and tag.
            if (wifiScanSource != null && (Boolean) data) {
                wifiScanSource.addWakeUpListener(this);
                this.parent = channel;
                this.tag = key;
            }
        }
    }

    @Override
    public final void onRelay(MessageChannel channel, String key, Object data) {

        if (key == "WIFI_SCAN_WAKEUP") {
            WifiScanDataService wifiScanSource = this.wifiScanSource;
            if (wifiScanSource != null && !(Boolean) data) {
                wifiScanSource.removeWakeUpListener(this);
                this.parent = null;
                this.tag = null;
            }
        }
    }

    @Override
    public final void onScanResults(ArrayList results) {

        MessageChannel listener = this.parent;
        String tag = this.tag;
        // Results that arrive with no parent set are dropped.
        if (listener != null) {
            listener.enqueue(this, tag, results);
        }
    }

    @Override
    public final void onRelease() {

        WifiScanDataService wifiScanSource = this.wifiScanSource;
        if (wifiScanSource != null) {
            wifiScanSource.removeWakeUpListener(this);
            this.wifiScanSource = null;
        }
    }
}
