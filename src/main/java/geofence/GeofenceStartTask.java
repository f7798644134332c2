/*
 * Runnable that starts a LocationEngineGeofenceService: it takes a wake lock, prepares the
 * service, then either marks it started or registers listeners and waits on retries or motion.
 */
package geofence;

import java.util.concurrent.atomic.AtomicInteger;
import org.jetbrains.annotations.NotNull;
import app.sensors2.SignificantMotionDataService;
import app.sensors2.WakeLockDataService;

public final class GeofenceStartTask
        implements Runnable {
    public final LocationEngineGeofenceService service;

    @Override
    public final void run() {
        WakeLockDataService wakeLock = this.service.wakeLockDataService;
        AtomicInteger activeCount = this.service.activeCount;
        SignificantMotionDataService significantMotionDataService = this.service
                .significantMotionDataService;

        // If any of the three service fields is null the task does nothing, not even taking the
        // wake lock.
        if (wakeLock != null &&
            activeCount != null &&
            significantMotionDataService != null) {

            wakeLock.acquire("LocationEngineGeofenceService");
            this.service.prepare();
            // An active count of exactly 1 marks the service started and posts message 0; any
            // other count, such as 0 or 2, goes to listener registration instead.
            if (activeCount.get() == 1) {
                this.service.setStarted(true);
                this.service.post(0, null);
            } else {
                this.service.registerListeners();
                LocationEngineGeofenceService service = this.service;
                // With retries left, message 0 is posted right away. Otherwise the service
                // subscribes to motion and timeout callbacks.
                if (service.retryCount > 0) {
                    service.post(0, null);
                } else {
                    significantMotionDataService.addListener(service);
                    significantMotionDataService
                            .addTimeoutListener(this.service);
                }
            }
        }
    }

    public GeofenceStartTask(@NotNull LocationEngineGeofenceService service) {
        this.service = service;
    }
}
