/*
 * Keeps the listener queue of a proximity sensor service and tears the service down on release.
 * Removing the last listener calls onStop. release clears the cached value and the listeners, then
 * unlinks the listener object and the sensor objects through the ProximityDataService fields.
 */
package app.sensors2;

import app.clientstore.engine.BaseListener;
import app.listeners.QueueUtil;
import app.location.detection.ProximityDetector;
import app.sensors.ProximityDataService;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base for ProximityDataService. release casts this to that class, so any other subclass fails
 * there.
 */
public abstract class BaseProximityDataService extends BaseListener {

    /**
     * Holds null after release.
     */
    public Float lastValue;
    /**
     * Set to null by release. After that, removeListener does nothing and no onStop call can come
     * from it.
     */
    public ConcurrentLinkedQueue listeners = new ConcurrentLinkedQueue();

    /**
     * Drops the listener; stops updates once no listener remains.
     */
    public final void removeListener(ProximityDetector listener) {
        if (this.listeners != null) {
            // The lock makes the removal and the emptiness check one step, so an add that locks
            // the same queue cannot come between them and leave onStop called while a listener is
            // present.
            synchronized (this.listeners) {
                // Removing an absent listener changes nothing and does not call onStop.
                if (QueueUtil.removeIfPresent(this.listeners, listener) && this.listeners.peek() == null) {
                    this.onStop(null);
                }
            }
        }
    }

    @Override
    public final void release() {
        this.lastValue = null;
        if (this.listeners != null) {
            // The queue is cleared before the field is dropped, so any other code still holding
            // this queue also sees it empty.
            this.listeners.clear();
            this.listeners = null;
        }
        final ProximityDataService proximityDataService = (ProximityDataService) this;
        if (proximityDataService.listener != null) {
            // Clearing the listener's service link drops its reference back to this service.
            proximityDataService.listener.service = null;
            proximityDataService.listener = null;
        }
        // The sensor and its manager are dropped last, after the listener link, and nothing here
        // unregisters from them.
        proximityDataService.sensor = null;
        proximityDataService.sensorManager = null;
    }
}
