/*
 * Base for the network location service. It couples a wake lock, a timed pool running a timeout
 * task, and listener queues. Adding the first location listener calls onStart, which takes the
 * wake lock, starts updates, resumes the timer, schedules the task and drains the dispatch
 * listeners. Removing the last one calls onStop, which stops updates, pauses the timer, clears
 * registrations, drains and releases the wake lock. initialize must run before either hook has any
 * effect. release closes the timer and clears fields of the NetworkLocationService subclass.
 */
package app.sensors2;

import android.content.Context;
import android.location.LocationManager;

import app.base.TimedThreadPool;
import app.clientstore.engine.BaseListener;
import app.clientstore.engine.EngineContext;
import app.clientstore.engine.EngineListener;
import app.listeners.QueueUtil;
import app.log.ErrorLogger;
import app.sensors.NetworkHandler;
import app.sensors.NetworkLocationService;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class NetworkLocationDataService extends BaseListener {

    public WakeLockDataService wakeLockService;
    /**
     * Created in initialize with a back reference to this service and scheduled on every onStart.
     */
    public NetworkLocationTimeoutTask task;
    /**
     * Comes from the engine's named timed pool. onStart resumes it, onStop pauses it and release
     * closes it.
     */
    public TimedThreadPool timer;

    /**
     * The emptiness of this queue decides when onStart and onStop run.
     */
    public ConcurrentLinkedQueue locationListeners = new ConcurrentLinkedQueue();
    public ConcurrentLinkedQueue dispatchListeners = new ConcurrentLinkedQueue();
    public ConcurrentLinkedQueue timeoutListeners = new ConcurrentLinkedQueue();
    public ConcurrentLinkedQueue pendingQueue = new ConcurrentLinkedQueue();

    public abstract boolean isEnabled();

    @Override
    public final void onStart(Map properties) {
        // Before initialize, or after release, one of these is null, and onStart does nothing,
        // including taking the wake lock.
        if (this.wakeLockService != null && this.timer != null && this.task != null && this.dispatchListeners != null) {
            // The same tag is released at the end of onStop, pairing each started session with one
            // release.
            this.wakeLockService.acquire("NetworkLocationDataService");
            this.start(null);
            // The timer is resumed before the task is scheduled, and paused again in onStop.
            this.timer.resume();
            // The task is scheduled anew on each start with a 60000 ms value, that is one minute.
            this.timer.executeWithTimeout(this.task, 60000L);
            // Each dispatch listener is cast to EngineListener and its updates drained, and a
            // failure in one is logged without stopping the others.
            synchronized (this.dispatchListeners) {
                for (final Object it : this.dispatchListeners) {
                    try {
                        ((EngineListener) it).drainUpdates();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        ErrorLogger.logError("NetworkLocationDataService", exception);
                    }
                }
            }
        }
    }

    @Override
    public final void onStop(Map properties) {
        // This needs the same initialized state as onStart, so after release it returns without
        // touching the wake lock.
        if (this.timer != null && this.locationListeners != null && this.dispatchListeners != null && this.wakeLockService != null) {
            this.stop(null);
            this.timer.pause();
            // The registrations are emptied so the next addLocationListener counts as the first
            // one and restarts updates.
            this.locationListeners.clear();
            synchronized (this.dispatchListeners) {
                for (final Object it : this.dispatchListeners) {
                    try {
                        ((EngineListener) it).drainUpdates();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        ErrorLogger.logError("NetworkLocationDataService", exception);
                    }
                }
            }
            // The wake lock is released last, under the tag onStart used.
            this.wakeLockService.release("NetworkLocationDataService");
        }
    }

    @Override
    public final void release() {
        if (this.locationListeners != null) {
            this.locationListeners.clear();
            this.locationListeners = null;
        }
        if (this.dispatchListeners != null) {
            this.dispatchListeners.clear();
            this.dispatchListeners = null;
        }
        if (this.timeoutListeners != null) {
            this.timeoutListeners.clear();
            this.timeoutListeners = null;
        }
        if (this.pendingQueue != null) {
            this.pendingQueue.clear();
            this.pendingQueue = null;
        }
        this.task = null;
        if (this.timer != null) {
            // The timer is closed, not paused, so no scheduled timeout task runs on it afterwards.
            this.timer.close();
            this.timer = null;
        }
        this.wakeLockService = null;
        // The concrete object must be a NetworkLocationService, and any other subclass throws
        // ClassCastException here after the queues are already gone.
        final NetworkLocationService networkLocationService = (NetworkLocationService) this;
        networkLocationService.context = null;
        networkLocationService.errorListener = null;
        if (networkLocationService.handler != null) {
            // Passing null drops every pending callback and message before the handler reference
            // is cleared.
            networkLocationService.handler.removeCallbacksAndMessages(null);
            networkLocationService.handler = null;
        }
        if (networkLocationService.locationListener != null) {
            // The listener's back reference is cut, so it no longer refers to this service.
            networkLocationService.locationListener.service = null;
            networkLocationService.locationListener = null;
        }
        networkLocationService.locationManager = null;
    }

    /**
     * Drops the listener; stops location updates once no listener remains.
     */
    public final void removeLocationListener(NetworkLocationListener listener) {
        if (this.locationListeners != null) {
            synchronized (this.locationListeners) {
                // Example: with A and B registered, removing A keeps updates running; removing B
                // leaves the head null and calls onStop while the queue lock is held. A false
                // result from removeIfPresent changes nothing.
                if (QueueUtil.removeIfPresent(this.locationListeners, listener) && this.locationListeners.peek() == null) {
                    this.onStop(null);
                }
            }
        }
    }

    /**
     * Registers the listener; starts location updates when it is the first one.
     */
    public final void addLocationListener(NetworkLocationListener listener) {
        if (this.locationListeners != null) {
            synchronized (this.locationListeners) {
                // Only a registration that leaves the new listener at the head starts updates. A
                // added to an empty queue calls onStart, and B added later does not. A false
                // result from addIfAbsent starts nothing.
                if (QueueUtil.addIfAbsent(this.locationListeners, listener) && this.locationListeners.peek() == listener) {
                    this.onStart(null);
                }
            }
        }
    }

    public final void removeTimeoutListener(NetworkLocationTimeoutListener listener) {
        if (this.timeoutListeners != null) {
            synchronized (this.timeoutListeners) {
                // Removing a timeout listener never stops updates.
                QueueUtil.removeIfPresent(this.timeoutListeners, listener);
            }
        }
    }

    public final void initialize(EngineContext context) {
        // Each call fetches the named pool and builds a new task, even when no Context is present.
        this.timer = context.getRunners().timedPool("networkLocationUpdateTimeoutThreadPool");
        this.task = new NetworkLocationTimeoutTask(this);
        this.wakeLockService = context.getWakeLockDataService();
        final NetworkLocationService networkLocationService = (NetworkLocationService) this;
        if (networkLocationService.context != null) {
            networkLocationService.locationManager = (LocationManager) networkLocationService.context.getSystemService(Context.LOCATION_SERVICE);
            // This is the app.sensors listener class, not the app.sensors2 NetworkLocationListener
            // interface of the same simple name.
            networkLocationService.locationListener = new app.sensors.NetworkLocationListener(networkLocationService);
            networkLocationService.handler = new NetworkHandler(networkLocationService);
            networkLocationService.errorListener = context.getErrorDataService();
        }
    }
}
