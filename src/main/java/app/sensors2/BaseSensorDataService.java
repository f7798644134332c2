/*
 * Abstract base for a listener that feeds accelerometer, gravity and gyroscope readings to
 * activity trackers. start asks each sensor's support once, through cached flags, and registers a
 * SampleAccumulator wrapped around the matching EventDispatcher; the dispatcher then forwards
 * averaged samples to the trackers in primaryQueue. onStart and onStop run start or stop and then
 * call drainEvents on every EngineListener in callbacks, and onStop also empties primaryQueue.
 * release cuts the dispatchers' back links and nulls every queue, after which the null checks in
 * start, onStart and onStop make those calls do nothing. The casts in stop and release require the
 * concrete object to be a MultiSensorService.
 */
package app.sensors2;

import app.clientstore.engine.BaseListener;
import app.clientstore.engine.EngineListener;
import app.log.ErrorLogger;
import app.sensors.MultiSensorService;
import app.sensors.SensorDispatchListener;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BaseSensorDataService extends BaseListener {

    /**
     * Three-state cache of supportsAccelerometer: -1 means not yet asked, 1 means supported and 0
     * means not; the gravity and gyroscope fields use the same scheme.
     */
    public int cachedAccelerometer = -1;
    public int cachedGravity = -1;
    public int cachedGyroscope = -1;
    /**
     * Each dispatcher keeps this service as its back link and reads the queues through it on every
     * sample; release clears that link.
     */
    public EventDispatcher accelerometerDispatcher = new EventDispatcher(this, 1);
    public EventDispatcher gravityDispatcher = new EventDispatcher(this, 2);
    public EventDispatcher gyroscopeDispatcher = new EventDispatcher(this, 3);
    /**
     * Only checked for null in start, so once release nulls it no sensor is registered again.
     */
    public SensorFilter filter = new SensorFilter();
    public ConcurrentLinkedQueue secondaryQueue = new ConcurrentLinkedQueue();
    /**
     * Holds the ActivityTracker entries that the dispatchers feed; onStop empties it.
     */
    public ConcurrentLinkedQueue primaryQueue = new ConcurrentLinkedQueue();
    /**
     * Holds EngineListener entries whose drainEvents runs after every onStart and onStop.
     */
    public ConcurrentLinkedQueue callbacks = new ConcurrentLinkedQueue();

    /**
     * Subclass hooks: the support queries are read only through the cached is...Enabled methods,
     * and start ignores the boolean results of the register methods.
     */
    public abstract boolean supportsAccelerometer();
    public abstract boolean supportsGravity();
    public abstract boolean supportsGyroscope();

    public abstract boolean registerAccelerometer(SampleAccumulator handler);
    public abstract boolean registerGravity(SampleAccumulator handler);
    public abstract boolean registerGyroscope(SampleAccumulator handler);

    @Override
    public final void start(Map params) {
        EventDispatcher accelerometer = accelerometerDispatcher;
        EventDispatcher gravity = gravityDispatcher;
        EventDispatcher gyroscope = gyroscopeDispatcher;
        SensorFilter filt = filter;
        // A missing dispatcher or filter, as after release, leaves every sensor unregistered.
        if (accelerometer != null && gravity != null && gyroscope != null && filt != null) {
            // Each start builds fresh accumulators with empty sums and a new 66 ms bucket
            // boundary.
            if (isAccelerometerEnabled()) registerAccelerometer(new SampleAccumulator(accelerometer));
            if (isGravityEnabled()) registerGravity(new SampleAccumulator(gravity));
            if (isGyroscopeEnabled()) registerGyroscope(new SampleAccumulator(gyroscope));
        }
    }

    @Override
    public final void stop(Map params) {
        // Throws ClassCastException for any subclass that is not a MultiSensorService.
        MultiSensorService svc = (MultiSensorService) this;
        svc.accelerometerListener = null;
        svc.unregisterIfUnused();
        svc.gravityListener = null;
        svc.unregisterIfUnused();
        svc.gyroscopeListener = null;
        svc.unregisterIfUnused();
        svc.unregisterIfUnused();
    }

    /**
     * supportsAccelerometer() runs at most once, until cachedAccelerometer is set back to -1.
     */
    public final boolean isAccelerometerEnabled() {
        if (cachedAccelerometer == -1) {
            cachedAccelerometer = supportsAccelerometer() ? 1 : 0;
        }
        return cachedAccelerometer == 1;
    }

    public final boolean isGravityEnabled() {
        if (cachedGravity == -1) {
            cachedGravity = supportsGravity() ? 1 : 0;
        }
        return cachedGravity == 1;
    }

    public final boolean isGyroscopeEnabled() {
        if (cachedGyroscope == -1) {
            cachedGyroscope = supportsGyroscope() ? 1 : 0;
        }
        return cachedGyroscope == 1;
    }

    @Override
    public final void onStart(Map params) {
        ConcurrentLinkedQueue handlers = callbacks;
        if (handlers != null) {
            // start ignores its params, so null is passed; it runs before any handler's
            // drainEvents is called.
            start(null);
            // The walk holds the queue's lock, and a handler that throws is logged while the
            // remaining handlers still run.
            synchronized (handlers) {
                Iterator iter = handlers.iterator();
                while (iter.hasNext()) {
                    try {
                        EngineListener handler = (EngineListener) iter.next();
                        handler.drainEvents();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ErrorLogger.logError("SensorDataService", ex);
                    }
                }
            }
        }
    }

    @Override
    public final void onStop(Map params) {
        ConcurrentLinkedQueue trackers = primaryQueue;
        ConcurrentLinkedQueue handlers = callbacks;
        if (trackers != null && handlers != null) {
            stop(null);
            // Trackers are dropped after stop, so a later onStart delivers samples only to
            // trackers that are added again.
            trackers.clear();
            synchronized (handlers) {
                Iterator iter = handlers.iterator();
                while (iter.hasNext()) {
                    try {
                        EngineListener handler = (EngineListener) iter.next();
                        handler.drainEvents();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ErrorLogger.logError("SensorDataService", ex);
                    }
                }
            }
        }
    }

    @Override
    public final void release() {
        EventDispatcher accelerometer = accelerometerDispatcher;
        if (accelerometer != null) {
            // With the back link gone, a sample still arriving on this dispatcher stops at its
            // null check instead of reaching the queues.
            accelerometer.service = null;
            accelerometerDispatcher = null;
        }
        EventDispatcher gravity = gravityDispatcher;
        if (gravity != null) {
            gravity.service = null;
            gravityDispatcher = null;
        }
        EventDispatcher gyroscope = gyroscopeDispatcher;
        if (gyroscope != null) {
            gyroscope.service = null;
            gyroscopeDispatcher = null;
        }
        if (filter != null) {
            filter = null;
        }
        ConcurrentLinkedQueue secondary = secondaryQueue;
        if (secondary != null) {
            secondary.clear();
            secondaryQueue = null;
        }
        ConcurrentLinkedQueue trackers = primaryQueue;
        if (trackers != null) {
            trackers.clear();
            primaryQueue = null;
        }
        ConcurrentLinkedQueue handlers = callbacks;
        if (handlers != null) {
            handlers.clear();
            callbacks = null;
        }
        // As in stop, the cast requires the concrete object to be a MultiSensorService.
        MultiSensorService svc = (MultiSensorService) this;
        SensorDispatchListener disp = svc.dispatcher;
        if (disp != null) {
            disp.service = null;
            svc.dispatcher = null;
        }
        svc.accelerometerListener = null;
        svc.gravityListener = null;
        svc.gyroscopeListener = null;
        svc.sensorManager = null;
    }
}
