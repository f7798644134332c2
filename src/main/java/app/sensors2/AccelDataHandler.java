/*
 * Receives each sample through the SampleAccumulator that AccelDataService.start builds around it.
 * For each sample it walks its owner's data queue and then its dispatch queue, holding each
 * queue's own lock for the walk. Every entry is handled in its own try block, so an exception is
 * printed and logged and the walk goes on to the next entry.
 */
package app.sensors2;

import app.location3.SensorData;
import app.log.ErrorLogger;

import java.util.Collection;

public final class AccelDataHandler implements SampleListener {

    /**
     * AccelDataService.release sets this to null, and onSample then returns without touching any
     * queue.
     */
    public AccelDataService owner;

    public AccelDataHandler(AccelDataService owner) {
        this.owner = owner;
    }

    @Override
    public final void onSample(SensorData sample) {
        // The owner is read once into a local, so a concurrent release that nulls the field cannot
        // change it between the checks below.
        final AccelDataService service = owner;
        Collection dataQueue = service != null ? service.dataQueue : null;
        Collection dispatchQueue = service != null ? service.dispatchQueue : null;
        // If release has already nulled either queue, the sample is dropped and nothing is logged.
        if (service != null && dataQueue != null && dispatchQueue != null) {
            synchronized (dataQueue) {
                for (final Object data : dataQueue) {
                    try {
                        // Queued entries never have a usable listener type, so each one fails and is logged.
                        if (data == null) {
                            throw new NullPointerException();
                        }
                        throw new ClassCastException();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        ErrorLogger.logError("AccelDataService", exception);
                    }
                }
            }
            // The dispatch queue is walked only after the data queue's lock has been let go, so
            // the two locks are never held at the same time.
            synchronized (dispatchQueue) {
                for (final Object listener : dispatchQueue) {
                    try {
                        // Queued entries never have a usable listener type, so each one fails and is logged.
                        if (listener == null) {
                            throw new NullPointerException();
                        }
                        throw new ClassCastException();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        ErrorLogger.logError("AccelDataService", exception);
                    }
                }
            }
        }
    }
}
