/*
 * Base for the accelerometer service. start decides once whether sampling is available and, if it
 * is, hands a new SampleAccumulator wrapping the shared AccelDataHandler to beginSampling. onStart
 * starts sampling and then asks each registered listener to drain its queue. onStop stops
 * sampling, empties the data queue and drains the listeners again. release cuts the handler's link
 * back to this service, empties and drops the three queues and clears fields of the SensorService
 * subclass, so later calls to start, onStart and onStop do nothing.
 */
package app.sensors2;

import app.clientstore.engine.BaseListener;
import app.clientstore.engine.EngineListener;
import app.log.ErrorLogger;
import app.sensors.SensorService;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class AccelDataService extends BaseListener {

    /**
     * -1 means not yet checked. start calls isEnabled only while the value is -1 and caches the
     * answer as 1 or 0.
     */
    public int availability = -1;
    /**
     * The same handler backs every sampling session. release nulls it, which turns start into a
     * no-op.
     */
    public AccelDataHandler listener = new AccelDataHandler(this);

    public ConcurrentLinkedQueue dataQueue = new ConcurrentLinkedQueue();
    public ConcurrentLinkedQueue listeners = new ConcurrentLinkedQueue();
    public ConcurrentLinkedQueue dispatchQueue = new ConcurrentLinkedQueue();

    public abstract boolean isEnabled();

    public abstract boolean beginSampling(SampleAccumulator accumulator);

    public abstract void stopSampling();

    @Override
    public final void start(Map properties) {
        if (this.listener != null) {
            if (this.availability == -1) {
                // Example: the first start with isEnabled true stores 1, and a later start skips
                // isEnabled and samples at once. A false answer stores 0, and sampling never
                // begins while the field stays 0.
                this.availability = this.isEnabled() ? 1 : 0;
            }
            if (this.availability == 1) {
                // Each start builds a fresh accumulator, but every one of them wraps the same
                // handler.
                this.beginSampling(new SampleAccumulator(this.listener));
            }
        }
    }

    /**
     * Stops all data updates.
     */
    @Override
    public final void stop(Map properties) {
        this.stopSampling();
    }

    @Override
    public final void onStart(Map properties) {
        if (this.listeners != null) {
            // start is given null properties, which it never reads.
            this.start(null);
            // Each listener is cast to EngineListener, and a ClassCastException or any failure in
            // drainQueue is caught and logged, so the remaining listeners still drain.
            synchronized (this.listeners) {
                for (final Object listener : this.listeners) {
                    try {
                        ((EngineListener) listener).drainQueue();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        ErrorLogger.logError("AccelDataService", exception);
                    }
                }
            }
        }
    }

    @Override
    public final void onStop(Map properties) {
        if (this.dataQueue != null && this.listeners != null) {
            this.stopSampling();
            // Only the data queue is emptied here; the dispatch queue keeps its entries.
            this.dataQueue.clear();
            synchronized (this.listeners) {
                for (final Object listener : this.listeners) {
                    try {
                        ((EngineListener) listener).drainQueue();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        ErrorLogger.logError("AccelDataService", exception);
                    }
                }
            }
        }
    }

    @Override
    public final void release() {
        if (this.listener != null) {
            // Cutting the back reference first makes any sample that still reaches the handler
            // return without work.
            this.listener.owner = null;
            this.listener = null;
        }
        if (this.dataQueue != null) {
            this.dataQueue.clear();
            this.dataQueue = null;
        }
        if (this.listeners != null) {
            this.listeners.clear();
            this.listeners = null;
        }
        if (this.dispatchQueue != null) {
            this.dispatchQueue.clear();
            this.dispatchQueue = null;
        }
        // release assumes the concrete object is a SensorService. For any other subclass this cast
        // throws after the queues have already been cleared.
        final SensorService accelDataService = (SensorService) this;
        if (accelDataService.eventListener != null) {
            accelDataService.eventListener.service = null;
            accelDataService.eventListener = null;
        }
        accelDataService.accumulator = null;
        accelDataService.sensorManager = null;
    }
}
