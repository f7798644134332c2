/*
 * Runs on the detector's timeout pool to end a request that ran too long. It unregisters the
 * detector and pauses the pool, then sets the count to 3 and calls onLocation with null.
 * onLocation then reports the best fix if it qualifies, or a timeout.
 */
package app.location.detection;

import app.sensors2.LocationDataService;
import app.base.DurableThreadPool;

public final class GpsTimeoutTask implements Runnable {

    public final GpsLocationDetector detector;

    public GpsTimeoutTask(GpsLocationDetector detector) {

        this.detector = detector;
    }

    @Override
    public final void run() {

        GpsLocationDetector detector = this.detector;
        LocationDataService locationSource = detector.locationSource;
        DurableThreadPool threadPool = detector.timeoutThreadPool;
        if (locationSource != null && threadPool != null) {
            locationSource.removeLocationListener(detector);
            locationSource.removeTimeoutListener(detector);
            threadPool.pause();
        }
        detector.attemptCount = 3;
        // If the request already finished, onLocation's guard returns and nothing is sent.
        detector.onLocation(null);
    }
}
