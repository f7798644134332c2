/*
 * Timer callback for the detector's 60-second fallback: it takes the DetectTerminationStationary
 * wake lock and posts CHECK_STATIONARY_END, doing nothing once onRelease has cleared wakeLock.
 */
package motion.stationary;

import app.sensors2.WakeLockDataService;

public final class StationaryEndTask implements Runnable {
    public final motion.stationary.StationaryDetector owner;

    @Override
    public final void run() {
        WakeLockDataService wakeLock = owner.wakeLock;
        if (wakeLock != null) {
            wakeLock.acquire("DetectTerminationStationary");
            owner.enqueue(owner, "CHECK_STATIONARY_END", null);
        }
    }


    public StationaryEndTask(motion.stationary.StationaryDetector owner) {
        this.owner = owner;
    }
}
