/*
 * Ends a location request that has run too long. It takes every location listener off the service,
 * which stops the service when the queue empties, and then tells each timeout listener. Because
 * the service is stopped first, timeout listeners always see a request that has already ended.
 */
package app.sensors2;

import app.log.ErrorLogger;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Task that LocationDataService.onStart submits with a 60000 ms limit.
 */
public final class LocationTimeoutTask implements Runnable {

    public final LocationDataService service;

    public LocationTimeoutTask(LocationDataService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        final LocationDataService locationDataService = this.service;
        final ConcurrentLinkedQueue listeners = locationDataService.locationListeners;
        final ConcurrentLinkedQueue timeoutListeners = locationDataService.timeoutListeners;
        // If either queue is null, the task returns without removing or notifying anyone.
        if (listeners != null && timeoutListeners != null) {
            // The lock is held for the whole loop. Iterating a ConcurrentLinkedQueue while
            // removeLocationListener removes from it does not throw, and each listener is visited
            // once.
            synchronized (listeners) {
                for (final Object listener : listeners) {
                    // Each listener is removed, and the removal that empties the queue calls onStop.
                    locationDataService.removeLocationListener((LocationDataListener) listener);
                }
            }
            // Runs only after the first loop has finished, so every location listener is already
            // gone when the first onTimeout is called.
            synchronized (timeoutListeners) {
                for (final Object listener : timeoutListeners) {
                    // Timeout listeners stay registered. A throw is logged and does not stop the
                    // loop.
                    try {
                        ((LocationTimeoutListener) listener).onTimeout();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        ErrorLogger.logError("LocationDataService", exception);
                    }
                }
            }
        }
    }
}
