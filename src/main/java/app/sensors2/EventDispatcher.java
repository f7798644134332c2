/*
 * Delivers averaged sensor samples from a SampleAccumulator to the trackers registered with a
 * BaseSensorDataService. Each call reads both queues through the service back link, so once
 * release clears that link or the queues, samples are dropped without error.
 */
package app.sensors2;

import activity.data.ActivityTracker;
import app.location3.SensorData;
import app.log.ErrorLogger;
import java.util.Collection;
import java.util.Iterator;

/**
 * Forwards each averaged sample to every ActivityTracker in the service's primary queue. The mode
 * picks the tracker method: 1 calls onPrimaryFix, 2 calls onSecondaryFix and 3 calls onTertiaryFix.
 */
public final class EventDispatcher implements SampleListener {

    /**
     * Fixed at construction; a value outside 1 to 3 matches no case, so every tracker is passed
     * over without a call.
     */
    public final int mode;
    /**
     * Set to null by BaseSensorDataService.release, after which onSample does nothing.
     */
    public BaseSensorDataService service;

    public EventDispatcher(BaseSensorDataService svc, int type) {
        service = svc;
        mode = type;
    }

    @Override
    public final void onSample(SensorData data) {
        BaseSensorDataService svc = service;
        Collection secondary = null;
        // Both queues must be present; the primary queue is walked first and the secondary one
        // after it.
        Collection trackers = (svc != null) ? svc.primaryQueue : null;
        if (svc != null) secondary = svc.secondaryQueue;
        if (svc != null && trackers != null && secondary != null) {
            // The queue's lock is held for the whole walk, and a tracker that throws is logged
            // while the loop goes on to the next one.
            synchronized (trackers) {
                Iterator iter = trackers.iterator();
                while (iter.hasNext()) {
                    try {
                        ActivityTracker tracker = (ActivityTracker) iter.next();
                        switch (mode) {
                            case 1:
                                tracker.onPrimaryFix(data);
                                break;
                            case 2:
                                tracker.onSecondaryFix(data);
                                break;
                            case 3:
                                tracker.onTertiaryFix(data);
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ErrorLogger.logError("SensorDataService", ex);
                    }
                }
            }

            synchronized (secondary) {
                Iterator iter = secondary.iterator();
                while (iter.hasNext()) {
                    try {
                        // No handler type is kept for this queue; every entry fails and is logged
                        if (iter.next() != null) {
                            throw new ClassCastException();
                        }
                        switch (mode) {
                            case 1:
                            case 2:
                            case 3:
                                throw null;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ErrorLogger.logError("SensorDataService", ex);
                    }
                }
            }
        }
    }
}
