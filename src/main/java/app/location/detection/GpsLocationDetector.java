/*
 * Runs one GPS location request at a time for a parent channel. onMessage starts the request. It
 * seeds a worst-possible best fix, registers for location and timeout callbacks, and schedules a
 * GpsTimeoutTask. onLocation scores each reading against altitude and fix-time limits, keeps the
 * best one and counts failed attempts. A qualifying reading or a count of 3 ends the request: the
 * best fix is enqueued to the parent under the request tag, or onTimeout reports a timeout. Each
 * of these endings unregisters the listeners, pauses the timeout pool and clears parent and tag,
 * which marks the detector idle.
 */
package app.location.detection;

import app.base.DurableThreadPool;
import app.base.TimedThreadPool;
import app.channel.MessageChannel;
import app.clientstore.engine.EngineComponent;
import app.location3.LocationData;
import app.sensors2.LocationDataService;
import app.sensors2.LocationDataListener;
import app.sensors2.LocationTimeoutListener;

public final class GpsLocationDetector extends MessageChannel implements LocationDataListener, LocationTimeoutListener {

    public GpsTimeoutTask timeoutTask;
    /**
     * Counts the readings handled in the current request. The value 3 ends it, whether reached by
     * failed readings, forced by one qualifying reading, or set by the timeout task.
     */
    public int attemptCount;
    /**
     * Best reading so far. onMessage seeds it with maximum altitude and fix time, so the first
     * real reading with finite values replaces it.
     */
    public LocationData bestFix;
    /**
     * Reference point taken from the request data. A reading that is not strictly later than its
     * time counts as a failed attempt and is never kept.
     */
    public LocationData fixAtStart;
    public LocationDataService locationSource;
    public TimedThreadPool timeoutThreadPool;

    public GpsLocationDetector(EngineComponent component) {

        super(component);
        this.timeoutThreadPool = component.getRunners().timedPool("locationDetectTimeoutThreadPool");
        this.timeoutTask = new GpsTimeoutTask(this);
        this.locationSource = component.getLocationDataService();
    }

    @Override
    public final void onLocation(LocationData location) {

        int attemptCount = this.attemptCount;
        String tag = this.tag;
        LocationData bestFix = this.bestFix;
        MessageChannel parent = this.parent;
        // Ignores readings before a request starts, after it finishes (parent and tag cleared) or
        // after onRelease (bestFix nulled).
        if (tag == null || bestFix == null || parent == null) {
            return;
        }
        // LOCATION_DETECTION selects the fine limits: altitude 150 and fix time 5000. Any other
        // tag, such as COARSE_LOCATION_DETECTION, gets 1350 and 20000. Tags are matched with ==,
        // so the identical String instance must be passed.
        boolean fine = tag == "LOCATION_DETECTION";
        double maxAltitude = fine ? 150.0 : 1350.0;
        double maxFixTime = fine ? 5000.0 : 20000.0;
        if (location != null) {
            LocationData fixAtStart = this.fixAtStart;
            // With no start fix the base is 0, so any positive timestamp counts as after the
            // start.
            long timeAfterStart = location.time - (fixAtStart != null ? fixAtStart.time : 0L);
            if (timeAfterStart > 0L) {
                double altitude = location.altitude;
                long fixTime = location.fixTime;
                // Example in fine mode: altitude 120 with fix time 4000 passes both limits. It
                // becomes the best fix and forces the count to 3, so it is reported at once.
                if (altitude <= maxAltitude && fixTime <= maxFixTime) {
                    this.bestFix = location;
                    this.attemptCount = 3;
                } else {
                    // A failing reading still replaces the best fix if its altitude is no higher
                    // and its fix time strictly shorter. Against the seed, altitude 400 with fix
                    // time 8000 wins and counts as attempt 1.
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
            // Re-read, because the branch above may have replaced the best fix.
            bestFix = this.bestFix;
            LocationDataService locationSource = this.locationSource;
            DurableThreadPool threadPool = this.timeoutThreadPool;
            if (locationSource != null && threadPool != null) {
                locationSource.removeLocationListener(this);
                locationSource.removeTimeoutListener(this);
                threadPool.pause();
            }
            // Reports only a best fix with a positive timestamp that also meets the limits. A
            // fine-mode best at altitude 400 fails and ends the request through onTimeout.
            if (bestFix.time > 0L) {
                double altitude = bestFix.altitude;
                long fixTime = bestFix.fixTime;
                if (altitude <= maxAltitude && fixTime <= maxFixTime) {
                    // Parent and tag are cleared before enqueueing, so any later reading or
                    // timeout stops at the guard above.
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

        // Starts a request. The data is cast to LocationData as the start fix; null data leaves
        // fixAtStart null.
        if (tag == "LOCATION_DETECTION" || tag == "COARSE_LOCATION_DETECTION") {
            DurableThreadPool threadPool = this.timeoutThreadPool;
            // After onRelease has nulled the pool, nothing starts.
            if (threadPool != null) {
                this.fixAtStart = (LocationData) data;
                this.attemptCount = 0;
                this.bestFix = new LocationData();
                this.bestFix.altitude = Double.MAX_VALUE;
                this.bestFix.fixTime = Long.MAX_VALUE;
                this.parent = channel;
                this.tag = tag;
                // Each ending path pauses the pool, so it is resumed before the timeout task is
                // submitted again.
                threadPool.resume();
                LocationDataService locationSource = this.locationSource;
                TimedThreadPool timeoutTP = this.timeoutThreadPool;
                GpsTimeoutTask timeoutTask = this.timeoutTask;
                if (locationSource != null && timeoutTP != null && timeoutTask != null) {
                    locationSource.addLocationListener(this);
                    locationSource.addTimeoutListener(this);
                    // When the task runs after GPS_DETECTION_TIMEOUT (180000), it forces the
                    // request to finish with whatever best fix exists.
                    timeoutTP.executeWithTimeout(timeoutTask, this.GPS_DETECTION_TIMEOUT);
                }
            }
        }
    }

    @Override
    public final void onRelay(MessageChannel channel, String tag, Object data) {

        // Cancels silently: unlike onTimeout, nothing is sent to the parent.
        if (tag == "LOCATION_DETECTION_OFF") {
            LocationDataService locationSource = this.locationSource;
            DurableThreadPool threadPool = this.timeoutThreadPool;
            if (locationSource != null && threadPool != null) {
                locationSource.removeLocationListener(this);
                locationSource.removeTimeoutListener(this);
                threadPool.pause();
            }
            this.parent = null;
            this.tag = null;
        }
    }

    @Override
    public final void onTimeout() {

        // Acts only while a request is active, so a timeout after the request has finished sends
        // nothing.
        MessageChannel parent = this.parent;
        if (parent != null) {
            LocationDataService locationSource = this.locationSource;
            DurableThreadPool threadPool = this.timeoutThreadPool;
            if (locationSource != null && threadPool != null) {
                locationSource.removeLocationListener(this);
                locationSource.removeTimeoutListener(this);
                threadPool.pause();
            }
            this.parent = null;
            this.tag = null;
            parent.enqueue(this, "LOCATION_DETECTION_TIMEOUT", null);
        }
    }

    @Override
    public final void onRelease() {

        // Final teardown. Once the pool is closed and nulled, later onMessage calls start nothing.
        LocationDataService locationSource = this.locationSource;
        if (locationSource != null) {
            locationSource.removeLocationListener(this);
            locationSource.removeTimeoutListener(this);
            this.locationSource = null;
        }
        this.bestFix = null;
        this.fixAtStart = null;
        this.timeoutTask = null;
        DurableThreadPool threadPool = this.timeoutThreadPool;
        if (threadPool != null) {
            threadPool.close();
            this.timeoutThreadPool = null;
        }
    }

    private final long GPS_DETECTION_TIMEOUT = 180000L;
}
