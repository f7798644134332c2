/*
 * Runs a short significant-motion check on request and reports the outcome to listeners. Adding
 * the first SignificantMotionListener starts detection: it takes a wake-lock hold, passes a
 * SampleAccumulator that feeds the SignificantMotionDetector to processSample if the feature is
 * enabled, and arms TimeoutTask for 20 seconds. Removing the last listener stops detection, pauses
 * the pool and releases the hold. start does nothing until init has set the scheduler, timeout
 * task and wake-lock service. A separate wake-up mode starts and stops under the
 * "significantMotionWakeUp" type, and release stops any live detection before nulling every shared
 * field.
 */
package app.sensors2;

import app.base.DurableThreadPool;
import app.base.TimedThreadPool;
import app.clientstore.engine.BaseListener;
import app.clientstore.engine.EngineContext;
import app.listeners.QueueUtil;
import app.location3.SensorDataBuffer;
import app.sensors.AccelerometerListener;
import app.sensors.SignificantMotionService;
import app.sensors.SignificantMotionTrigger;
import app.channel.MessageChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class SignificantMotionDataService extends BaseListener {

    /**
     * Three-state caches where -1 means not yet asked, 1 means true and 0 means false, so each
     * abstract query runs at most once.
     */
    public int cachedEnabled = -1;
    public int cachedSupported = -1;
    /**
     * Receives the averaged samples and judges motion; release clears its back link to this
     * service.
     */
    public SignificantMotionDetector detector = new SignificantMotionDetector(this);
    /**
     * Collects the detector's samples for one 15-sample window; it is nulled when a window
     * completes and when processSample returns true at start.
     */
    public SensorDataBuffer buffer;
    public TimedThreadPool scheduler;
    public ConcurrentLinkedQueue listeners = new ConcurrentLinkedQueue();
    public ConcurrentLinkedQueue timeoutListeners = new ConcurrentLinkedQueue();
    public ConcurrentLinkedQueue wakeUpListeners = new ConcurrentLinkedQueue();
    public TimeoutTask timeoutTask;
    public WakeLockDataService wakeLockService;

    public abstract boolean isEnabled();
    public abstract boolean isSupported();
    public abstract void startWakeUpDetection();
    public abstract void stopWakeUpDetection();
    public abstract void stopDetection();
    /**
     * Receives the accumulator built in start, and a true result clears any leftover buffer.
     */
    public abstract boolean processSample(SampleAccumulator acc);

    public final void init(EngineContext ctx) {
        // Named timed pool on which the 20 s timeout runs.
        this.scheduler = ctx.getRunners().timedPool("significantMotionTimeoutThreadPool");
        this.timeoutTask = new TimeoutTask(this);
        this.wakeLockService = ctx.getWakeLockDataService();
    }

    @Override
    public final void start(Map params) {
        WakeLockDataService wakeLock = wakeLockService;
        SignificantMotionDetector det = detector;
        TimedThreadPool pool = scheduler;
        TimeoutTask timeout = timeoutTask;
        if (wakeLock != null && det != null && pool != null && timeout != null) {
            // params must be a HashMap with a "type" entry; another Map class fails the cast, and
            // null params throws NullPointerException once the guard passes.
            String type = (String) ((HashMap) params).get("type");
            if ("significantMotion".equals(type)) {
                // The hold is taken under this class's tag before detection begins, and stop gives
                // it back under the same tag.
                wakeLock.acquire("SignificantMotionDataService");
                if (cachedEnabled == -1) {
                    cachedEnabled = isEnabled() ? 1 : 0;
                }
                if (cachedEnabled == 1 && processSample(new SampleAccumulator(det))) {
                    buffer = null;
                }
                // Resumes the pool that the previous stop paused, then arms TimeoutTask to run
                // after 20000 ms.
                pool.resume();
                pool.executeWithTimeout(timeout, 20000L);
            } else if ("significantMotionWakeUp".equals(type) && isSupportedCached()) {
                startWakeUpDetection();
            }
        }
    }

    @Override
    public final void stop(Map params) {
        DurableThreadPool pool = scheduler;
        ConcurrentLinkedQueue queue = listeners;
        WakeLockDataService wakeLock = wakeLockService;
        if (pool != null && queue != null && wakeLock != null) {
            String type = (String) ((HashMap) params).get("type");
            if ("significantMotion".equals(type)) {
                // Emptying the queue here leaves a late detector result or TimeoutTask with no
                // motion listener to notify.
                stopDetection();
                pool.pause();
                queue.clear();
                wakeLock.release("SignificantMotionDataService");
            } else if ("significantMotionWakeUp".equals(type)) {
                stopWakeUpDetection();
            }
        }
    }

    public final boolean isSupportedCached() {
        if (cachedSupported == -1) {
            cachedSupported = isSupported() ? 1 : 0;
        }
        return cachedSupported == 1;
    }

    public final void addListener(SignificantMotionListener listener) {
        ConcurrentLinkedQueue queue = listeners;
        if (queue != null) {
            synchronized (queue) {
                // addIfAbsent keeps duplicates out, and detection starts only when the new
                // listener sits at the head, which with tail insertion means the queue was empty
                // before.
                boolean added = QueueUtil.addIfAbsent(queue, listener);
                if (added && queue.peek() == listener) {
                    HashMap params = new HashMap(1);
                    params.put("type", "significantMotion");
                    this.start(params);
                }
            }
        }
    }

    public final void addTimeoutListener(TimeoutListener listener) {
        // Timeout listeners never start or stop detection; only TimeoutTask calls them.
        ConcurrentLinkedQueue queue = timeoutListeners;
        if (queue != null) {
            synchronized (queue) {
                QueueUtil.addIfAbsent(queue, listener);
            }
        }
    }

    public final void removeListener(SignificantMotionListener listener) {
        ConcurrentLinkedQueue queue = listeners;
        if (queue != null) {
            synchronized (queue) {
                // Detection stops only when this removal leaves the queue empty.
                boolean removed = QueueUtil.removeIfPresent(queue, listener);
                if (removed && queue.peek() == null) {
                    HashMap params = new HashMap(1);
                    params.put("type", "significantMotion");
                    this.stop(params);
                }
            }
        }
    }

    public final void removeTimeoutListener(TimeoutListener listener) {
        ConcurrentLinkedQueue queue = timeoutListeners;
        if (queue != null) {
            synchronized (queue) {
                QueueUtil.removeIfPresent(queue, listener);
            }
        }
    }

    /**
     * Removing the last wake-up listener stops wake-up detection through stop with the wake-up
     * type.
     */
    public final void removeWakeUpListener(MessageChannel listener) {
        ConcurrentLinkedQueue queue = wakeUpListeners;
        if (queue != null) {
            synchronized (queue) {
                boolean removed = QueueUtil.removeIfPresent(queue, listener);
                if (removed && queue.peek() == null) {
                    HashMap params = new HashMap(1);
                    params.put("type", "significantMotionWakeUp");
                    this.stop(params);
                }
            }
        }
    }

    @Override
    public final void release() {
        // Detection still running for a listener is stopped first, which also drops the wake-lock
        // hold its start took.
        if (listeners != null && listeners.peek() != null) {
            HashMap params = new HashMap(1);
            params.put("type", "significantMotion");
            this.stop(params);
        }
        // From here every field is nulled, so the guards in start, stop and the listener methods
        // turn later calls into no-ops.
        SignificantMotionDetector det = detector;
        if (det != null) {
            det.service = null;
            detector = null;
        }
        buffer = null;
        ConcurrentLinkedQueue motionQueue = listeners;
        if (motionQueue != null) {
            motionQueue.clear();
            listeners = null;
        }
        ConcurrentLinkedQueue timeoutQueue = timeoutListeners;
        if (timeoutQueue != null) {
            timeoutQueue.clear();
            timeoutListeners = null;
        }
        ConcurrentLinkedQueue wakeUpQueue = wakeUpListeners;
        if (wakeUpQueue != null) {
            wakeUpQueue.clear();
            wakeUpListeners = null;
        }
        timeoutTask = null;
        DurableThreadPool pool = scheduler;
        if (pool != null) {
            pool.close();
            scheduler = null;
        }
        wakeLockService = null;
        // The cast requires the concrete object to be a SignificantMotionService.
        SignificantMotionService svc = (SignificantMotionService) this;
        svc.triggerState = null;
        AccelerometerListener accListener = svc.accelerometerListener;
        if (accListener != null) {
            accListener.service = null;
            svc.accelerometerListener = null;
        }
        SignificantMotionTrigger trigger = svc.trigger;
        if (trigger != null) {
            trigger.service = null;
            svc.trigger = null;
        }
        svc.significantMotionSensor = null;
        svc.listener = null;
        svc.sensorManager = null;
    }
}
