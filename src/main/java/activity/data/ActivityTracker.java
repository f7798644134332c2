/*
 * Groups timestamped samples from up to three sensor streams into time windows and hands each
 * finished round of windows to an ActivityRecognizer run on updateExecutor. Each on...Fix call
 * appends to its stream's current buffer until a sample passes nextDeadline. The buffer then moves
 * to its Previous field, the stream's ready flag is set, and flushPending checks whether every
 * enabled stream is ready before it advances the deadline and dispatches. attach fills in the
 * pools and services, start opens buffers and registers with the sensor service, stop unregisters
 * and pauses, and release drops all of it.
 */
package activity.data;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.activity2.ActivityRecognitionHolder;
import app.activity2.ActivityServiceContext;
import app.activity2.LocationEngineActivityService;
import app.base.DurableThreadPool;
import app.base.PoolRegistry;
import app.base.QueuedDispatcher;
import app.base.TimedThreadPool;
import app.clientstore.engine.BaseListener;
import app.clientstore.engine.LocationEngine;
import app.listeners.QueueUtil;
import app.location3.SensorData;
import app.location3.SensorDataBuffer;
import app.sensors2.BaseSensorDataService;
import app.sensors2.WakeLockDataService;

public final class ActivityTracker extends BaseListener {

    /**
     * Set when the primary stream has closed its window and is waiting for the other streams.
     * While it is set, further primary samples go into the new buffer whatever their time, and
     * only flushPending clears it.
     */
    public boolean primaryReady;
    public boolean secondaryReady;
    public boolean tertiaryReady;
    /**
     * End of the current window in milliseconds, compared with SensorData.timestamp. start sets it
     * and flushPending moves it forward.
     */
    public long nextDeadline;
    public ActivityRecognitionHolder recognition;
    public DurableThreadPool updateExecutor;
    public SensorDataBuffer primaryBuffer;
    /**
     * Closed primary window waiting for dispatch. flushPending sends no round while this is null.
     */
    public SensorDataBuffer primaryPrevious;
    public SensorDataBuffer secondaryBuffer;
    public SensorDataBuffer secondaryPrevious;
    public SensorDataBuffer tertiaryBuffer;
    public SensorDataBuffer tertiaryPrevious;
    /**
     * Created by attach and submitted to timeoutExecutor by start.
     */
    public ActivityFlushTask timeoutTask;
    public TimedThreadPool timeoutExecutor;
    public WakeLockDataService wakeLock;
    public BaseSensorDataService sensorService;
    /**
     * Recognizers available for reuse. flushPending takes one when present, and release closes and
     * removes every entry.
     */
    public ConcurrentLinkedQueue idleTasks;
    /**
     * Emptied by stop. removeUpdateListener calls onStop once its removal leaves this empty.
     */
    public ConcurrentLinkedQueue updateListeners;
    /**
     * Holds entries added by addPendingRound, each at most once by identity.
     */
    public ConcurrentLinkedQueue pendingRounds;

    /**
     * The queues exist from construction, before attach. release later sets them to null.
     */
    public ActivityTracker() {
        this.idleTasks = new ConcurrentLinkedQueue();
        this.updateListeners = new ConcurrentLinkedQueue();
        this.pendingRounds = new ConcurrentLinkedQueue();
    }

    /**
     * Does nothing once release has set the queue to null. A listener that is already present is
     * not added again.
     */
    public final void addPendingRound(LocationEngineActivityService listener) {
        ConcurrentLinkedQueue pendingRounds = this.pendingRounds;
        if (pendingRounds != null) {
            synchronized (pendingRounds) {
                QueueUtil.addIfAbsent(pendingRounds, listener);
            }
        }
    }

    /**
     * Rolls the window of the stream that start ties to gravity. Example: with nextDeadline 2200
     * and secondaryReady false, samples at 2100 and 2200 join the buffer. A sample at 2250 moves
     * the buffer to secondaryPrevious, lets flushPending try a dispatch, and starts a fresh buffer
     * holding that sample.
     */
    public final void onSecondaryFix(SensorData sample) {
        SensorDataBuffer buffer = this.secondaryBuffer;
        if (buffer != null) {
            if (sample.timestamp <= this.nextDeadline || this.secondaryReady) {
                buffer.add(sample);
            } else {
                // The flag and the Previous field are set before flushPending runs, because it
                // reads both.
                this.secondaryReady = true;
                this.secondaryPrevious = buffer;
                flushPending();
                SensorDataBuffer next = new SensorDataBuffer();
                this.secondaryBuffer = next;
                // The sample that crossed the deadline becomes the first entry of the next window.
                next.add(sample);
            }
        }
    }

    /**
     * Same rollover as onSecondaryFix, for the stream that start ties to the gyroscope. Samples
     * are ignored while no tertiary buffer exists, as when the gyroscope was disabled at start.
     */
    public final void onTertiaryFix(SensorData sample) {
        SensorDataBuffer buffer = this.tertiaryBuffer;
        if (buffer != null) {
            if (sample.timestamp <= this.nextDeadline || this.tertiaryReady) {
                buffer.add(sample);
            } else {
                this.tertiaryReady = true;
                this.tertiaryPrevious = buffer;
                flushPending();
                SensorDataBuffer next = new SensorDataBuffer();
                this.tertiaryBuffer = next;
                next.add(sample);
            }
        }
    }

    /**
     * Same rollover for the primary stream. Its Previous window is the one flushPending requires,
     * so no round is dispatched before its first rollover. Samples are dropped until start has
     * created primaryBuffer.
     */
    public final void onPrimaryFix(SensorData sample) {
        SensorDataBuffer buffer = this.primaryBuffer;
        if (buffer != null) {
            if (sample.timestamp <= this.nextDeadline || this.primaryReady) {
                buffer.add(sample);
            } else {
                this.primaryReady = true;
                this.primaryPrevious = buffer;
                flushPending();
                SensorDataBuffer next = new SensorDataBuffer();
                this.primaryBuffer = next;
                next.add(sample);
            }
        }
    }

    @Override
    public final void stop(Map config) {
        BaseSensorDataService ds = this.sensorService;
        DurableThreadPool executor = this.updateExecutor;
        TimedThreadPool timeoutExecutor = this.timeoutExecutor;
        ConcurrentLinkedQueue updateListeners = this.updateListeners;
        WakeLockDataService wakeLock = this.wakeLock;
        if (ds != null && executor != null && timeoutExecutor != null && updateListeners != null && wakeLock != null) {
            ConcurrentLinkedQueue primaryQueue = ds.primaryQueue;
            if (primaryQueue != null) {
                synchronized (primaryQueue) {
                    if (QueueUtil.removeIfPresent(primaryQueue, this) && primaryQueue.peek() == null) {
                        ds.onStop(null);
                    }
                }
            }
            executor.pause();
            timeoutExecutor.pause();
            updateListeners.clear();
            // Uses the same tag as the acquire in start.
            wakeLock.release("ActivityDataService");
        }
    }

    @Override
    public final void start(Map config) {
        BaseSensorDataService ds = this.sensorService;
        WakeLockDataService wakeLock = this.wakeLock;
        DurableThreadPool executor = this.updateExecutor;
        TimedThreadPool timeoutExecutor = this.timeoutExecutor;
        ActivityFlushTask timeoutTask = this.timeoutTask;
        if (ds != null && wakeLock != null && executor != null && timeoutExecutor != null && timeoutTask != null && ds.isAccelerometerEnabled()) {
            wakeLock.acquire("ActivityDataService");
            ActivityRecognitionHolder recognition = this.recognition;
            if (recognition != null) {
                QueuedDispatcher handler = recognition.handler;
                if (handler != null) {
                    handler.post(0, null);
                }
                // The first window ends 1200 ms from now, and later ones are 1000 ms wide.
                // Example: a start at t=0 gives deadlines 1200, 2200, 3200. This is set only when
                // the recognition holder is present.
                this.nextDeadline = System.currentTimeMillis() + 1200;
            }
            BaseSensorDataService sensorService = this.sensorService;
            if (sensorService != null) {
                this.primaryBuffer = new SensorDataBuffer();
                if (sensorService.isGravityEnabled()) {
                    this.secondaryBuffer = new SensorDataBuffer();
                }
                if (sensorService.isGyroscopeEnabled()) {
                    this.tertiaryBuffer = new SensorDataBuffer();
                }
                // All flags are cleared so that the first window of each stream can roll over.
                this.primaryReady = false;
                this.secondaryReady = false;
                this.tertiaryReady = false;
                ConcurrentLinkedQueue primaryQueue = sensorService.primaryQueue;
                if (primaryQueue != null) {
                    synchronized (primaryQueue) {
                        // The tracker is appended at the tail, so being the head means it is the
                        // only entry. Only then does sensorService.onStart fire.
                        if (QueueUtil.addIfAbsent(primaryQueue, this) && primaryQueue.peek() == this) {
                            sensorService.onStart(null);
                        }
                    }
                }
            }
            executor.resume();
            timeoutExecutor.resume();
            timeoutExecutor.executeWithTimeout(timeoutTask, 20000L);
        }
    }

    /**
     * Calls onStop when removing this entry leaves updateListeners empty. An entry that is absent
     * changes nothing.
     */
    public final void removeUpdateListener(LocationEngineActivityService listener) {
        ConcurrentLinkedQueue updateListeners = this.updateListeners;
        if (updateListeners != null) {
            synchronized (updateListeners) {
                // Removal and the emptiness test run under the queue's lock, so only the removal
                // that empties the queue triggers onStop.
                if (QueueUtil.removeIfPresent(updateListeners, listener) && updateListeners.peek() == null) {
                    onStop(null);
                }
            }
        }
    }

    /**
     * start does nothing until these are set. This fetches the two pools by name from the engine's
     * PoolRegistry, creates the timeoutTask bound to this tracker, and copies the recognition
     * holder, sensor service and wake-lock service.
     */
    public final void attach(ActivityServiceContext context) {
        PoolRegistry registry = context.engine.runners;
        this.updateExecutor = registry.threadPool("activityUpdateThreadPool");
        this.timeoutExecutor = registry.timedPool("activityUpdateTimeoutThreadPool");
        this.timeoutTask = new ActivityFlushTask(this);
        this.recognition = context.activityRecognition;
        LocationEngine engine = context.engine;
        this.sensorService = engine.sensorDataService;
        this.wakeLock = engine.wakeLockDataService;
    }

    @Override
    public final void release() {
        this.recognition = null;
        DurableThreadPool executor = this.updateExecutor;
        if (executor != null) {
            executor.close();
            this.updateExecutor = null;
        }
        this.primaryBuffer = null;
        this.primaryPrevious = null;
        this.secondaryBuffer = null;
        this.secondaryPrevious = null;
        this.tertiaryBuffer = null;
        this.tertiaryPrevious = null;
        ConcurrentLinkedQueue tasks = this.idleTasks;
        if (tasks != null) {
            // Under the pool's lock, each recognizer is closed and then removed.
            synchronized (tasks) {
                Iterator it = tasks.iterator();
                while (it.hasNext()) {
                    ((ActivityRecognizer) it.next()).close();
                    it.remove();
                }
            }
            this.idleTasks = null;
        }
        ConcurrentLinkedQueue updateListeners = this.updateListeners;
        if (updateListeners != null) {
            updateListeners.clear();
            this.updateListeners = null;
        }
        ConcurrentLinkedQueue pendingRounds = this.pendingRounds;
        if (pendingRounds != null) {
            pendingRounds.clear();
            this.pendingRounds = null;
        }
        this.timeoutTask = null;
        TimedThreadPool timeoutExecutor = this.timeoutExecutor;
        if (timeoutExecutor != null) {
            timeoutExecutor.close();
            this.timeoutExecutor = null;
        }
        this.sensorService = null;
        this.wakeLock = null;
    }

    // Hands the completed sample windows to a recognizer once every enabled stream has rolled over.
    public final void flushPending() {
        BaseSensorDataService ds = this.sensorService;
        ConcurrentLinkedQueue recognizerPool = this.idleTasks;
        SensorDataBuffer primaryPrevious = this.primaryPrevious;
        DurableThreadPool executor = this.updateExecutor;
        // With no primaryPrevious, no round is sent, so a gravity or gyroscope rollover waits for
        // the primary stream's first one.
        if (ds != null && recognizerPool != null && primaryPrevious != null && executor != null) {
            // Calls from different streams may arrive on different threads. The lock lets only one
            // of them see all flags set, advance the deadline and clear the flags, so each round
            // is dispatched once.
            synchronized (this) {
                // A disabled stream counts as ready. Example: with gravity on and the gyroscope
                // off, only primaryReady and secondaryReady are needed.
                if (this.primaryReady && ((!ds.isGravityEnabled() || this.secondaryReady) && (!ds.isGyroscopeEnabled() || this.tertiaryReady))) {
                    // The deadline moves on from its old value, not from the clock, so windows
                    // stay 1000 ms apart. If samples run more than a window late, the next sample
                    // crosses the deadline again at once.
                    this.nextDeadline += 1000;
                    this.primaryReady = false;
                    this.secondaryReady = false;
                    this.tertiaryReady = false;
                    SensorDataBuffer secondaryPrevious = this.secondaryPrevious;
                    SensorDataBuffer tertiaryPrevious = this.tertiaryPrevious;
                    // Reuses a pooled recognizer if one is idle, otherwise creates a new one.
                    // gravitySamples and gyroSamples are null for a stream that has never rolled
                    // over.
                    ActivityRecognizer recognizer = recognizerPool.peek() != null ? (ActivityRecognizer) recognizerPool.remove() : new ActivityRecognizer(this);
                    recognizer.accelSamples = primaryPrevious;
                    recognizer.gravitySamples = secondaryPrevious;
                    recognizer.gyroSamples = tertiaryPrevious;
                    // The recognizer runs on updateExecutor. The Previous fields keep pointing at
                    // the same buffers until the next rollover replaces them.
                    executor.execute(recognizer);
                }
            }
        }
    }
}
