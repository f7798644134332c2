package app.sensors2;

import app.clientstore.engine.BaseListener;
import app.clientstore.engine.EngineListener;
import app.log.ErrorLogger;
import app.sensors.MultiSensorService;
import app.sensors.SensorDispatchListener;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Owns one dispatcher per feature and the queues they read. Whether a feature is supported is
 * asked of the subclass once and then cached.
 */
public abstract class BaseSensorDataService extends BaseListener {

    /**
     * -1 means the subclass has not been asked yet; 1 and 0 hold its answer.
     */
    public int cachedAccelerometer = -1;
    public int cachedGravity = -1;
    public int cachedGyroscope = -1;
    public EventDispatcher accelerometerDispatcher = new EventDispatcher(this, 1);
    public EventDispatcher gravityDispatcher = new EventDispatcher(this, 2);
    public EventDispatcher gyroscopeDispatcher = new EventDispatcher(this, 3);
    public SensorFilter filter = new SensorFilter();
    public ConcurrentLinkedQueue secondaryQueue = new ConcurrentLinkedQueue();
    public ConcurrentLinkedQueue primaryQueue = new ConcurrentLinkedQueue();
    public ConcurrentLinkedQueue callbacks = new ConcurrentLinkedQueue();

    public abstract boolean supportsAccelerometer();
    public abstract boolean supportsGravity();
    public abstract boolean supportsGyroscope();

    public abstract boolean registerAccelerometer(SampleAccumulator handler);
    public abstract boolean registerGravity(SampleAccumulator handler);
    public abstract boolean registerGyroscope(SampleAccumulator handler);

    @Override
    public final void start(Map params) {
        // Fields are copied to locals because release() sets them to null. After release, start()
        // registers nothing.
        EventDispatcher disp1 = accelerometerDispatcher;
        EventDispatcher disp2 = gravityDispatcher;
        EventDispatcher disp3 = gyroscopeDispatcher;
        SensorFilter filt = filter;
        if (disp1 != null && disp2 != null && disp3 != null && filt != null) {
            // Each enabled feature gets a new accumulator wrapping its own dispatcher. The result
            // of the register call is ignored.
            if (isAccelerometerEnabled()) registerAccelerometer(new SampleAccumulator(disp1));
            if (isGravityEnabled()) registerGravity(new SampleAccumulator(disp2));
            if (isGyroscopeEnabled()) registerGyroscope(new SampleAccumulator(disp3));
        }
    }

    @Override
    public final void stop(Map params) {
        // The cast throws ClassCastException unless the concrete class is MultiSensorService.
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
            // start() runs before the callbacks are flushed.
            start(null);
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
        // Only the primary queue is emptied on stop, so no tracker stays attached once sensors are
        // stopped.
        ConcurrentLinkedQueue handlers1 = primaryQueue;
        ConcurrentLinkedQueue handlers2 = callbacks;
        if (handlers1 != null && handlers2 != null) {
            stop(null);
            handlers1.clear();
            synchronized (handlers2) {
                Iterator iter = handlers2.iterator();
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
        // Detaching the service from each dispatcher turns any later onSample from an accumulator
        // that is still held into a no-op.
        EventDispatcher dispatcher1 = accelerometerDispatcher;
        if (dispatcher1 != null) {
            dispatcher1.service = null;
            accelerometerDispatcher = null;
        }
        EventDispatcher dispatcher2 = gravityDispatcher;
        if (dispatcher2 != null) {
            dispatcher2.service = null;
            gravityDispatcher = null;
        }
        EventDispatcher dispatcher3 = gyroscopeDispatcher;
        if (dispatcher3 != null) {
            dispatcher3.service = null;
            gyroscopeDispatcher = null;
        }
        if (filter != null) {
            filter = null;
        }
        ConcurrentLinkedQueue q1 = secondaryQueue;
        if (q1 != null) {
            q1.clear();
            secondaryQueue = null;
        }
        ConcurrentLinkedQueue q2 = primaryQueue;
        if (q2 != null) {
            q2.clear();
            primaryQueue = null;
        }
        ConcurrentLinkedQueue q3 = callbacks;
        if (q3 != null) {
            q3.clear();
            callbacks = null;
        }
        // This cast has the same MultiSensorService requirement as stop().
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
