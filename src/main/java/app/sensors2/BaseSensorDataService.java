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
    public int cachedFeature1 = -1;
    public int cachedFeature2 = -1;
    public int cachedFeature3 = -1;
    public EventDispatcher firstDispatcher = new EventDispatcher(this, 1);
    public EventDispatcher secondDispatcher = new EventDispatcher(this, 2);
    public EventDispatcher thirdDispatcher = new EventDispatcher(this, 3);
    public SensorFilter filter = new SensorFilter();
    public ConcurrentLinkedQueue secondaryQueue = new ConcurrentLinkedQueue();
    public ConcurrentLinkedQueue primaryQueue = new ConcurrentLinkedQueue();
    public ConcurrentLinkedQueue callbacks = new ConcurrentLinkedQueue();

    public abstract boolean supportsFeature1();
    public abstract boolean supportsFeature2();
    public abstract boolean supportsFeature3();

    public abstract boolean registerFirst(SampleAccumulator handler);
    public abstract boolean registerSecond(SampleAccumulator handler);
    public abstract boolean registerThird(SampleAccumulator handler);

    @Override
    public final void start(Map params) {
        // Fields are copied to locals because release() sets them to null. After release, start()
        // registers nothing.
        EventDispatcher disp1 = firstDispatcher;
        EventDispatcher disp2 = secondDispatcher;
        EventDispatcher disp3 = thirdDispatcher;
        SensorFilter filt = filter;
        if (disp1 != null && disp2 != null && disp3 != null && filt != null) {
            // Each enabled feature gets a new accumulator wrapping its own dispatcher. The result
            // of the register call is ignored.
            if (isFeature1Enabled()) registerFirst(new SampleAccumulator(disp1));
            if (isFeature2Enabled()) registerSecond(new SampleAccumulator(disp2));
            if (isFeature3Enabled()) registerThird(new SampleAccumulator(disp3));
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
     * supportsFeature1() runs at most once, until cachedFeature1 is set back to -1.
     */
    public final boolean isFeature1Enabled() {
        if (cachedFeature1 == -1) {
            cachedFeature1 = supportsFeature1() ? 1 : 0;
        }
        return cachedFeature1 == 1;
    }

    public final boolean isFeature2Enabled() {
        if (cachedFeature2 == -1) {
            cachedFeature2 = supportsFeature2() ? 1 : 0;
        }
        return cachedFeature2 == 1;
    }

    public final boolean isFeature3Enabled() {
        if (cachedFeature3 == -1) {
            cachedFeature3 = supportsFeature3() ? 1 : 0;
        }
        return cachedFeature3 == 1;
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
        EventDispatcher dispatcher1 = firstDispatcher;
        if (dispatcher1 != null) {
            dispatcher1.service = null;
            firstDispatcher = null;
        }
        EventDispatcher dispatcher2 = secondDispatcher;
        if (dispatcher2 != null) {
            dispatcher2.service = null;
            secondDispatcher = null;
        }
        EventDispatcher dispatcher3 = thirdDispatcher;
        if (dispatcher3 != null) {
            dispatcher3.service = null;
            thirdDispatcher = null;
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
