package app.location.detection;

import app.base.DurableThreadPool;
import app.sensors2.NetworkLocationDataService;

/**
 * Runs on the network detector's timeout pool. It unregisters the detector and pauses the pool,
 * then sets the count to 3 and calls onLocation with null. The detector then reports its best fix
 * if that passes the limits, or a network timeout; if the request already ended, nothing happens.
 */
public final class NetworkTimeoutTask implements Runnable {

    public final NetworkLocationDetector detector;

    public NetworkTimeoutTask(NetworkLocationDetector detector) {

        this.detector = detector;
    }

    @Override
    public final void run() {

        NetworkLocationDetector detector = this.detector;
        NetworkLocationDataService networkSource = detector.networkSource;
        DurableThreadPool threadPool = detector.timeoutThreadPool;
        if (networkSource != null && threadPool != null) {
            networkSource.removeLocationListener(detector);
            networkSource.removeTimeoutListener(detector);
            threadPool.pause();
        }
        detector.attemptCount = 3;
        detector.onLocation(null);
    }
}
