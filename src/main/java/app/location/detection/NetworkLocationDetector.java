/*
 * Runs one network location request at a time for a parent channel. It follows the same flow as
 * the GPS detector: onMessage seeds a worst-possible best fix, registers callbacks and schedules a
 * NetworkTimeoutTask. onLocation keeps the best reading and counts failures, and a qualifying
 * reading or a count of 3 ends the request. The limits differ: WIFI_LOCATION_DETECTION allows
 * altitude 450, other tags 1350, and both share a 20000 fix-time ceiling. The timeout listener is
 * put straight into the source's queue rather than added through a method.
 */
package app.location.detection;

import java.util.concurrent.ConcurrentLinkedQueue;

import app.base.DurableThreadPool;
import app.base.TimedThreadPool;
import app.channel.MessageChannel;
import app.clientstore.engine.EngineComponent;
import app.listeners.QueueUtil;
import app.location3.LocationData;
import app.sensors2.NetworkLocationDataService;
import app.sensors2.NetworkLocationListener;
import app.sensors2.NetworkLocationTimeoutListener;

public final class NetworkLocationDetector extends MessageChannel implements NetworkLocationListener, NetworkLocationTimeoutListener {

    public NetworkTimeoutTask timeoutTask;
    /**
     * Counts the readings handled in the current request. Reaching 3 by failures, by a qualifying
     * reading or by the timeout task ends it.
     */
    public int attemptCount;
    /**
     * Best reading so far. It is seeded with maximum altitude and fix time, so any real reading
     * with finite values replaces it.
     */
    public LocationData bestFix;
    /**
     * Readings not strictly later than this fix's time count as failed attempts without being
     * kept.
     */
    public LocationData fixAtStart;
    public NetworkLocationDataService networkSource;
    public TimedThreadPool timeoutThreadPool;

    public NetworkLocationDetector(EngineComponent component) {

        super(component);
        this.timeoutThreadPool = component.getRunners().timedPool("networkLocationDetectTimeoutThreadPool");
        this.timeoutTask = new NetworkTimeoutTask(this);
        this.networkSource = component.getNetworkLocationDataService();
    }

    @Override
    public final void onLocation(LocationData location) {

        int attemptCount = this.attemptCount;
        String tag = this.tag;
        LocationData bestFix = this.bestFix;
        MessageChannel parent = this.parent;
        // Readings are dropped when no request is active or after onRelease has nulled bestFix.
        if (tag == null || bestFix == null || parent == null) {
            return;
        }
        // Tags are compared with ==, so only the identical WIFI_LOCATION_DETECTION instance
        // selects the 450 limit.
        double maxAltitude = tag == "WIFI_LOCATION_DETECTION" ? 450.0 : 1350.0;
        if (location != null) {
            LocationData fixAtStart = this.fixAtStart;
            // A null start fix makes the base 0, so any positive timestamp qualifies as later.
            long timeAfterStart = location.time - (fixAtStart != null ? fixAtStart.time : 0L);
            if (timeAfterStart > 0L) {
                double altitude = location.altitude;
                long fixTime = location.fixTime;
                // Example for WIFI: altitude 300 with fix time 15000 becomes the best fix and ends
                // the request at once. Altitude 600 fails and counts as an attempt.
                if (altitude <= maxAltitude && fixTime <= this.NETWORK_DETECTION_MAX_FIX_TIME) {
                    this.bestFix = location;
                    this.attemptCount = 3;
                } else {
                    // A failing reading replaces the best fix only if its altitude is no higher
                    // and its fix time strictly shorter.
                    if (altitude <= bestFix.altitude && fixTime < bestFix.fixTime) {
                        this.bestFix = location;
                    }
                    this.attemptCount = attemptCount + 1;
                }
            } else {
                this.attemptCount = attemptCount + 1;
            }
        }
        // A count of 3 ends the detection: report the best fix if it is good enough, else time out.
        if (this.attemptCount == 3) {
            bestFix = this.bestFix;
            NetworkLocationDataService networkSource = this.networkSource;
            DurableThreadPool threadPool = this.timeoutThreadPool;
            if (networkSource != null && threadPool != null) {
                networkSource.removeLocationListener(this);
                networkSource.removeTimeoutListener(this);
                threadPool.pause();
            }
            // A best fix that never met the limits, e.g. altitude 600 under WIFI, is not reported
            // and the request ends through onTimeout.
            if (bestFix.time > 0L) {
                double altitude = bestFix.altitude;
                long fixTime = bestFix.fixTime;
                if (altitude <= maxAltitude && fixTime <= this.NETWORK_DETECTION_MAX_FIX_TIME) {
                    // Clearing parent and tag first makes any later reading or timeout stop at the
                    // guard.
                    this.parent = null;
                    this.tag = null;
                    parent.enqueue(this, tag, bestFix);
                    return;
                }
            }
            onTimeout();
        }
    }

    @Override
    public final void onMessage(MessageChannel channel, String tag, Object data) {

        if (tag == "NETWORK_LOCATION_DETECTION" || tag == "WIFI_LOCATION_DETECTION") {
            DurableThreadPool threadPool = this.timeoutThreadPool;
            if (threadPool != null) {
                // The request data must be a LocationData or null.
                this.fixAtStart = (LocationData) data;
                this.attemptCount = 0;
                this.bestFix = new LocationData();
                this.bestFix.altitude = Double.MAX_VALUE;
                this.bestFix.fixTime = Long.MAX_VALUE;
                this.parent = channel;
                this.tag = tag;
                threadPool.resume();
                NetworkLocationDataService networkSource = this.networkSource;
                TimedThreadPool timeoutTP = this.timeoutThreadPool;
                NetworkTimeoutTask timeoutTask = this.timeoutTask;
                if (networkSource != null && timeoutTP != null && timeoutTask != null) {
                    networkSource.addLocationListener(this);
                    // Registers for timeouts by inserting itself into the source's
                    // timeoutListeners queue through QueueUtil.addIfAbsent, holding the queue's
                    // lock. A null queue skips this registration, but the task is still scheduled.
                    ConcurrentLinkedQueue<NetworkLocationTimeoutListener> timeoutListeners = networkSource.timeoutListeners;
                    if (timeoutListeners != null) {
                        synchronized (timeoutListeners) {
                            QueueUtil.addIfAbsent(timeoutListeners, this);
                        }
                    }
                    // When the task runs after NETWORK_DETECTION_TIMEOUT (180000), it forces the
                    // request to finish.
                    timeoutTP.executeWithTimeout(timeoutTask, this.NETWORK_DETECTION_TIMEOUT);
                }
            }
        }
    }

    @Override
    public final void onTimeout() {

        MessageChannel parent = this.parent;
        // Only an active request reports a timeout, so repeated timeouts send at most one message.
        if (parent != null) {
            NetworkLocationDataService networkSource = this.networkSource;
            DurableThreadPool threadPool = this.timeoutThreadPool;
            if (networkSource != null && threadPool != null) {
                networkSource.removeLocationListener(this);
                networkSource.removeTimeoutListener(this);
                threadPool.pause();
            }
            this.parent = null;
            this.tag = null;
            // Sends a timeout tag different from the GPS one, so the parent can tell the two
            // detectors apart.
            parent.enqueue(this, "NETWORK_LOCATION_DETECTION_TIMEOUT", null);
        }
    }

    @Override
    public final void onRelay(MessageChannel channel, String tag, Object data) {

        // Cancels without notifying the parent.
        if (tag == "NETWORK_LOCATION_DETECTION_OFF") {
            NetworkLocationDataService networkSource = this.networkSource;
            DurableThreadPool threadPool = this.timeoutThreadPool;
            if (networkSource != null && threadPool != null) {
                networkSource.removeLocationListener(this);
                networkSource.removeTimeoutListener(this);
                threadPool.pause();
            }
            this.parent = null;
            this.tag = null;
        }
    }

    @Override
    public final void onRelease() {

        // After teardown the null pool stops onMessage from starting again, and the null bestFix
        // makes onLocation return.
        this.bestFix = null;
        this.fixAtStart = null;
        NetworkLocationDataService networkSource = this.networkSource;
        if (networkSource != null) {
            networkSource.removeLocationListener(this);
            networkSource.removeTimeoutListener(this);
            this.networkSource = null;
        }
        this.timeoutTask = null;
        DurableThreadPool threadPool = this.timeoutThreadPool;
        if (threadPool != null) {
            threadPool.close();
            this.timeoutThreadPool = null;
        }
    }

    private final long NETWORK_DETECTION_MAX_FIX_TIME = 20000L;
    private final long NETWORK_DETECTION_TIMEOUT = 180000L;
}
