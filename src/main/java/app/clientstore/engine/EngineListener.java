/*
 * Subscribes itself to a LocationEngine and ties its lifecycle to the engine's battery and error
 * services. start and stop turn the battery service on and off. They also add or remove this
 * listener in the error service's listener queue while holding a lock on that queue. release
 * detaches from the engine, cancels and removes every pending EngineRequest, and sets the four
 * queues to null; after that, the dispatch methods find null queues and do nothing. The dispatch
 * methods forward each call to the EngineListener objects in locationQueue or errorQueue, locking
 * that queue while they iterate. A failure from one element is logged and the loop continues with
 * the rest.
 */
package app.clientstore.engine;

import app.sensors2.ErrorDataService;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import app.log.ErrorLogger;
import app.location3.ErrorData;
import app.location3.LocationData;
import app.sensors.BatteryService;
import app.listeners.QueueUtil;

public final class EngineListener extends BaseListener {

    /**
     * Set to null by release, which also clears the engine's subscription.
     */
    public LocationEngine engine;
    public BatteryService batteryDataService;
    public ErrorDataService errorDataService;

    /**
     * Holds EngineRequest objects. release closes each one's session and removes it.
     */
    public ConcurrentLinkedQueue queue = new ConcurrentLinkedQueue();
    /**
     * Its elements are cast to EngineListener when onError forwards to them.
     */
    public ConcurrentLinkedQueue errorQueue = new ConcurrentLinkedQueue();
    public ConcurrentLinkedQueue batchQueue = new ConcurrentLinkedQueue();
    /**
     * Its elements are cast to EngineListener and receive every location and drain call.
     */
    public ConcurrentLinkedQueue locationQueue = new ConcurrentLinkedQueue();

    /**
     * Copies the battery and error services from the engine, then registers itself as the engine's
     * subscription. The setter just assigns, so any listener set earlier is replaced.
     */
    public EngineListener(LocationEngine locationEngine) {
        engine = locationEngine;
        batteryDataService = engine.getBatteryDataService();
        errorDataService = engine.getErrorDataService();

        engine.setSubscription(this);
    }

    /**
     * params is not read. Once release has nulled the services, the null check turns a later start
     * into a no-op.
     */
    @Override
    public final void start(Map params) {
        BatteryService batteryService = this.batteryDataService;
        ErrorDataService errorDataService = this.errorDataService;

        if (batteryService != null && errorDataService != null) {
            // The battery service is started on every call, with no check for other listeners.
            batteryService.onStart(null);

            ConcurrentLinkedQueue errorListeners = errorDataService.listeners;

            if (errorListeners != null) {

                // Locking the shared queue keeps the add and the head check together, so a start
                // or stop that also locks this queue cannot run between them.
                synchronized (errorListeners) {

                    // the first listener to register starts the error service
                    if (QueueUtil.addIfAbsent(errorListeners, this) && errorListeners.peek() == this) {
                        errorDataService.onStart(null);
                    }

                }
            }
        }
    }

    /**
     * Mirror of start. flush, and so close, reach it with null through onStop. Like start, it does
     * nothing once release has nulled the services.
     */
    @Override
    public final void stop(Map params) {
        BatteryService batteryService = this.batteryDataService;
        ErrorDataService errorDataService = this.errorDataService;

        if (batteryService != null && errorDataService != null) {
            batteryService.onStop(null);

            ConcurrentLinkedQueue errorListeners = errorDataService.listeners;

            if (errorListeners != null) {

                synchronized (errorListeners) {

                    // the last listener to leave stops the error service
                    if (QueueUtil.removeIfPresent(errorListeners, this) && errorListeners.peek() == null) {
                        errorDataService.onStop(null);
                    }

                }
            }
        }
    }

    /**
     * The services are nulled first, so any start or stop that runs later returns without touching
     * them.
     */
    @Override
    public final void release() {
        batteryDataService = null;
        errorDataService = null;

        LocationEngine engine = this.engine;

        if (engine != null) {
            // Sets the engine's subscription to null and drops this listener's reference to the
            // engine.
            engine.setSubscription(null);
            this.engine = null;
        }

        ConcurrentLinkedQueue pending = this.queue;
        if (pending != null) {

            synchronized (pending) {
                Iterator iterator = pending.iterator();

                while (iterator.hasNext()) {
                    EngineRequest request = (EngineRequest) iterator.next();

                    // The component is nulled before cancelSession, so a startSession running at
                    // the same time finds null and opens no new session. This is the same order
                    // EngineRequest.close uses, and the element is then removed through the
                    // iterator.
                    request.component = null;
                    request.cancelSession();
                    request.onCleared();

                    iterator.remove();
                }

            }

            // With the field null, later calls skip this queue entirely.
            this.queue = null;
        }

        pending = this.errorQueue;
        if (pending != null) {
            pending.clear();
            this.errorQueue = null;
        }

        pending = this.batchQueue;
        if (pending != null) {
            pending.clear();
            this.batchQueue = null;
        }

        pending = this.locationQueue;
        if (pending != null) {
            pending.clear();
            this.locationQueue = null;
        }
    }

    /**
     * Forwards the error to each EngineListener in errorQueue. An exception from one element is
     * printed, logged under the tag LocationEngine, and the loop moves on to the next element.
     */
    public final void onError(ErrorData errorData) {
        ConcurrentLinkedQueue errorQueue = this.errorQueue;

        if (errorQueue != null) {

            synchronized (errorQueue) {
                Iterator iterator = errorQueue.iterator();

                while (iterator.hasNext()) {

                    try {
                        EngineListener trackListener = (EngineListener) iterator.next();
                        trackListener.onError(errorData);

                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorLogger.logError("LocationEngine", e);
                    }
                }

            }

        }

    }

    /**
     * The peek check skips creating an iterator when the queue is empty; otherwise each element
     * receives onLocation, with the same per-element logging.
     */
    public final void onLocation(LocationData locationData) {
        ConcurrentLinkedQueue locationQueue = this.locationQueue;

        if (locationQueue != null) {

            synchronized (locationQueue) {

                if (locationQueue.peek() != null) {
                    Iterator iterator = locationQueue.iterator();

                    while (iterator.hasNext()) {

                        try {
                            EngineListener trackListener = (EngineListener) iterator.next();
                            trackListener.onLocation(locationData);

                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorLogger.logError("LocationEngine", e);
                        }
                    }
                }

            }

        }

    }

    /**
     * Same pattern as onError, but over locationQueue, calling drainQueue on each element.
     */
    public final void drainQueue() {
        ConcurrentLinkedQueue locationQueue = this.locationQueue;

        if (locationQueue != null) {

            synchronized (locationQueue) {
                Iterator iterator = locationQueue.iterator();

                while (iterator.hasNext()) {

                    try {
                        EngineListener trackListener = (EngineListener) iterator.next();
                        trackListener.drainQueue();

                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorLogger.logError("LocationEngine", e);
                    }
                }

            }

        }

    }

    /**
     * Like onLocation, but calls notifyLocation on each element of locationQueue.
     */
    public final void notifyLocation(LocationData locationData) {
        ConcurrentLinkedQueue locationQueue = this.locationQueue;

        if (locationQueue != null) {

            synchronized (locationQueue) {

                if (locationQueue.peek() != null) {

                    String provider = LocationData.providerName(locationData.getProvider());

                    Iterator iterator = locationQueue.iterator();

                    while (iterator.hasNext()) {

                        try {
                            EngineListener trackListener = (EngineListener) iterator.next();
                            trackListener.notifyLocation(locationData);

                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorLogger.logError("LocationEngine", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same pattern over locationQueue, calling drainBatches on each element.
     */
    public final void drainBatches() {
        ConcurrentLinkedQueue locationQueue = this.locationQueue;

        if (locationQueue != null) {

            synchronized (locationQueue) {
                Iterator iterator = locationQueue.iterator();

                while (iterator.hasNext()) {

                    try {
                        EngineListener trackListener = (EngineListener) iterator.next();
                        trackListener.drainBatches();

                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorLogger.logError("LocationEngine", e);
                    }
                }

            }

        }

    }

    /**
     * Same pattern over locationQueue, calling drainUpdates on each element.
     */
    public final void drainUpdates() {
        ConcurrentLinkedQueue locationQueue = this.locationQueue;

        if (locationQueue != null) {

            synchronized (locationQueue) {
                Iterator iterator = locationQueue.iterator();

                while (iterator.hasNext()) {

                    try {
                        EngineListener trackListener = (EngineListener) iterator.next();
                        trackListener.drainUpdates();

                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorLogger.logError("LocationEngine", e);
                    }
                }

            }

        }

    }

    /**
     * Same pattern over locationQueue, calling drainEvents on each element.
     */
    public final void drainEvents() {
        ConcurrentLinkedQueue locationQueue = this.locationQueue;

        if (locationQueue != null) {

            synchronized (locationQueue) {
                Iterator iterator = locationQueue.iterator();

                while (iterator.hasNext()) {

                    try {
                        EngineListener trackListener = (EngineListener) iterator.next();
                        trackListener.drainEvents();

                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorLogger.logError("LocationEngine", e);
                    }
                }

            }

        }

    }

}
