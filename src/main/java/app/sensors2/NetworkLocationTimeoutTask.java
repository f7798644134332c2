/*
 * Ends a network location request that has run too long. It removes every network location
 * listener, which stops the service once the queue is empty, and then calls each timeout listener.
 * The removal comes first, so timeout listeners always run against a request that is already over.
 */
package app.sensors2;

import app.log.ErrorLogger;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Task that NetworkLocationDataService.onStart submits with a 60000 ms limit.
 */
public final class NetworkLocationTimeoutTask implements Runnable {

    public final NetworkLocationDataService service;

    public NetworkLocationTimeoutTask(NetworkLocationDataService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        final NetworkLocationDataService locationDataService = this.service;
        final ConcurrentLinkedQueue locationListeners = locationDataService.locationListeners;
        final ConcurrentLinkedQueue timeoutListeners = locationDataService.timeoutListeners;
        // With either queue null, nothing is removed and no timeout listener is called.
        if (locationListeners != null && timeoutListeners != null) {
            // Holding the lock across the loop keeps out other locked adds. ConcurrentLinkedQueue
            // allows removal during iteration without throwing, so each listener is visited once.
            synchronized (locationListeners) {
                for (final Object it : locationListeners) {
                    // Each listener is removed, and the removal that empties the queue calls onStop.
                    locationDataService.removeLocationListener((NetworkLocationListener) it);
                }
            }
            // Reached only after every location listener has been removed, so the timeouts report
            // a request that is already closed.
            synchronized (timeoutListeners) {
                for (final Object it : timeoutListeners) {
                    // Timeout listeners stay registered. A throw is logged and does not stop the
                    // loop.
                    try {
                        ((NetworkLocationTimeoutListener) it).onTimeout();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        ErrorLogger.logError("NetworkLocationDataService", exception);
                    }
                }
            }
        }
    }
}
