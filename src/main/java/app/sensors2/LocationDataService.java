/*
 * Base for the GPS location service, tying together a wake lock, a timed thread pool that runs a
 * timeout task, and listener queues. Adding the first location listener calls onStart, which takes
 * the wake lock, starts updates, records the start time, schedules the timeout task and drains the
 * data listeners. Removing the last listener calls onStop, which stops updates, pauses the pool,
 * clears registrations, drains again and releases the wake lock. initialize must run first,
 * because both hooks do nothing while the executor, task or wake lock service is null. release
 * tears everything down, including fields of the GpsLocationService subclass.
 */
package app.sensors2;

import android.location.LocationManager;

import app.base.TimedThreadPool;
import app.clientstore.engine.BaseListener;
import app.clientstore.engine.EngineContext;
import app.clientstore.engine.EngineListener;
import app.listeners.QueueUtil;
import app.log.ErrorLogger;
import app.sensors.GpsHandler;
import app.sensors.GpsLocationListener;
import app.sensors.GpsLocationService;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class LocationDataService extends BaseListener {

    /**
     * Holds the wall-clock milliseconds of the latest onStart.
     */
    public long startTime;
    /**
     * Reset to -1L on every onStart; nothing in this class sets it otherwise.
     */
    public long lastFixTime;
    public WakeLockDataService wakeLockService;
    /**
     * Built in initialize with a back reference to this service and handed to the executor on
     * every onStart.
     */
    public LocationTimeoutTask timeoutTask;
    public TimedThreadPool timeoutExecutor;

    /**
     * The emptiness of this queue decides when updates start and stop, through addLocationListener
     * and removeLocationListener.
     */
    public ConcurrentLinkedQueue locationListeners = new ConcurrentLinkedQueue();
    public ConcurrentLinkedQueue dataListeners = new ConcurrentLinkedQueue();
    public ConcurrentLinkedQueue timeoutListeners = new ConcurrentLinkedQueue();
    public ConcurrentLinkedQueue pendingQueue = new ConcurrentLinkedQueue();

    public abstract boolean isEnabled();

    @Override
    public final void onStart(Map properties) {
        // Before initialize, or after release, one of these is null, and onStart then does
        // nothing, not even take the wake lock.
        if (this.wakeLockService != null && this.timeoutExecutor != null && this.timeoutTask != null && this.dataListeners != null) {
            // The same tag is used for the release in onStop, so a start and its matching stop
            // pair one acquire with one release.
            this.wakeLockService.acquire("LocationDataService");
            this.start(null);
            this.startTime = System.currentTimeMillis();
            this.lastFixTime = -1L;
            // The executor is resumed before the timeout task is scheduled, and paused again in
            // onStop.
            this.timeoutExecutor.resume();
            // The task is scheduled again on every start, so a restart after onStop puts a new
            // 60000 ms run on the resumed executor.
            this.timeoutExecutor.executeWithTimeout(this.timeoutTask, 60000L);
            // Each data listener is cast to EngineListener and drained, and a failure in one is
            // logged while the rest still run.
            synchronized (this.dataListeners) {
                for (final Object it : this.dataListeners) {
                    try {
                        ((EngineListener) it).drainBatches();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        ErrorLogger.logError("LocationDataService", exception);
                    }
                }
            }
        }
    }

    @Override
    public final void onStop(Map properties) {
        // This needs the same initialized state as onStart. After release it returns without
        // touching the wake lock.
        if (this.timeoutExecutor != null && this.locationListeners != null && this.dataListeners != null && this.wakeLockService != null) {
            this.stop(null);
            this.timeoutExecutor.pause();
            // Emptying the registrations means the next addLocationListener finds an empty queue,
            // so that first listener restarts updates.
            this.locationListeners.clear();
            synchronized (this.dataListeners) {
                for (final Object it : this.dataListeners) {
                    try {
                        ((EngineListener) it).drainBatches();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        ErrorLogger.logError("LocationDataService", exception);
                    }
                }
            }
            // The wake lock is released last, under the tag onStart used.
            this.wakeLockService.release("LocationDataService");
        }
    }

    @Override
    public final void release() {
        if (this.locationListeners != null) {
            this.locationListeners.clear();
            this.locationListeners = null;
        }
        if (this.dataListeners != null) {
            this.dataListeners.clear();
            this.dataListeners = null;
        }
        if (this.timeoutListeners != null) {
            this.timeoutListeners.clear();
            this.timeoutListeners = null;
        }
        if (this.pendingQueue != null) {
            this.pendingQueue.clear();
            this.pendingQueue = null;
        }
        this.timeoutTask = null;
        if (this.timeoutExecutor != null) {
            // The executor is closed rather than paused, so onStart cannot run again after
            // release.
            this.timeoutExecutor.close();
            this.timeoutExecutor = null;
        }
        this.wakeLockService = null;
        // Both release and initialize assume the concrete object is a GpsLocationService, and the
        // cast fails for any other subclass.
        final GpsLocationService gpsLocationService = (GpsLocationService) this;
        gpsLocationService.context = null;
        gpsLocationService.errorListener = null;
        if (gpsLocationService.handler != null) {
            // Passing null removes every pending callback and message, so queued work is dropped
            // before the handler reference goes.
            gpsLocationService.handler.removeCallbacksAndMessages(null);
            gpsLocationService.handler = null;
        }
        if (gpsLocationService.locationListener != null) {
            // The listener's back reference is cut, so it no longer refers to this service.
            gpsLocationService.locationListener.service = null;
            gpsLocationService.locationListener = null;
        }
        gpsLocationService.locationManager = null;
    }

    /**
     * Drops the listener; stops location updates once no listener remains.
     */
    public final void removeLocationListener(LocationDataListener listener) {
        if (this.locationListeners != null) {
            synchronized (this.locationListeners) {
                // Both the removal and the emptiness test run under the queue lock. Example: with
                // A and B registered, removing A leaves B and nothing stops; removing B empties
                // the queue and calls onStop. When removeIfPresent returns false, nothing stops.
                if (QueueUtil.removeIfPresent(this.locationListeners, listener) && this.locationListeners.peek() == null) {
                    this.onStop(null);
                }
            }
        }
    }

    /**
     * Registers the listener; starts location updates when it is the first one.
     */
    public final void addLocationListener(LocationDataListener listener) {
        if (this.locationListeners != null) {
            synchronized (this.locationListeners) {
                // The head test means only the first registration starts updates. Adding A to an
                // empty queue puts A at the head and calls onStart. Adding B afterwards leaves A
                // at the head, so nothing restarts. When addIfAbsent returns false, nothing
                // starts. onStart runs while this lock is held.
                if (QueueUtil.addIfAbsent(this.locationListeners, listener) && this.locationListeners.peek() == listener) {
                    this.onStart(null);
                }
            }
        }
    }

    public final void addTimeoutListener(LocationTimeoutListener listener) {
        if (this.timeoutListeners != null) {
            synchronized (this.timeoutListeners) {
                // Timeout listeners are only stored, and registering one neither starts nor stops
                // updates.
                QueueUtil.addIfAbsent(this.timeoutListeners, listener);
            }
        }
    }

    public final void initialize(EngineContext context) {
        // Each call fetches the named timed pool and builds a new timeout task.
        this.timeoutExecutor = context.getRunners().timedPool("locationUpdateTimeoutThreadPool");
        this.timeoutTask = new LocationTimeoutTask(this);
        this.wakeLockService = context.getWakeLockDataService();
        final GpsLocationService gpsLocationService = (GpsLocationService) this;
        // Without a Context, only the timeout parts and the wake lock service are set, and the GPS
        // fields keep their previous values.
        if (gpsLocationService.context != null) {
            gpsLocationService.locationManager = (LocationManager) gpsLocationService.context.getSystemService(Context.LOCATION_SERVICE);
            gpsLocationService.locationListener = new GpsLocationListener(gpsLocationService);
            gpsLocationService.handler = new GpsHandler(gpsLocationService);
            gpsLocationService.errorListener = context.getErrorDataService();
        }
    }

    public final void removeTimeoutListener(LocationTimeoutListener listener) {
        if (this.timeoutListeners != null) {
            synchronized (this.timeoutListeners) {
                QueueUtil.removeIfPresent(this.timeoutListeners, listener);
            }
        }
    }
}
