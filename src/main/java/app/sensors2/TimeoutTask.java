/*
 * Ends a significant-motion session when its scheduled timeout fires. It first removes every
 * motion listener through removeListener, so removing the last one stops detection and releases
 * the wake-lock hold, and then calls every TimeoutListener.
 */
package app.sensors2;

import app.log.ErrorLogger;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class TimeoutTask implements Runnable {

    public final SignificantMotionDataService service;

    public TimeoutTask(SignificantMotionDataService svc) {
        service = svc;
    }

    @Override
    public final void run() {
        SignificantMotionDataService svc = service;
        // If release has nulled either queue, the task does nothing.
        ConcurrentLinkedQueue motionQueue = svc.listeners;
        ConcurrentLinkedQueue timeoutQueue = svc.timeoutListeners;
        if (motionQueue != null && timeoutQueue != null) {
            // Removal goes through the service rather than the iterator and takes the same
            // reentrant lock that removeListener takes; the queue's weakly consistent iterator
            // tolerates removals made during the walk.
            synchronized (motionQueue) {
                Iterator iter = motionQueue.iterator();
                while (iter.hasNext()) {
                    SignificantMotionListener listener = (SignificantMotionListener) iter.next();
                    service.removeListener(listener);
                }
            }

            synchronized (timeoutQueue) {
                Iterator iter = timeoutQueue.iterator();
                while (iter.hasNext()) {
                    try {
                        TimeoutListener listener = (TimeoutListener) iter.next();
                        listener.onTimeout();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ErrorLogger.logError("SignificantMotionDataService", ex);
                    }
                }
            }
        }
    }
}
