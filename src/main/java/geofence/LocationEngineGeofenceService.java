/*
 * Runs the geofence tracking loop as a small state machine. The start task opens each round. A
 * posted message 0 moves the round from waiting to requesting a fix. Listener callbacks or the
 * stop task close each phase through onStopComplete and onStartComplete. mode, startStatus and
 * stopStatus are the shared state every callback checks, so only the first outcome of a phase
 * counts and later ones are dropped. onAttach must run first to fetch the pools, tasks and data
 * services from a GeofenceContext; before that, start and stop return at once. Each round's wake
 * lock is released in onStartComplete, or by start or stop when they cut a round short.
 */
package geofence;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import app.base.ListenerComponent;
import app.base.PoolRegistry;
import app.base.TimedThreadPool;
import app.channel.MessageChannel;
import app.clientstore.engine.EngineContext;
import app.geo.TileMath;
import app.geofence.model.GeofenceBreach;
import app.geofence.model.GeofenceData;
import app.geofence.model.GeofenceEvent;
import app.geofence.model.QueuedLocation;
import app.listeners.QueueUtil;
import app.location3.LocationData;
import app.sensors2.LocationDataService;
import app.sensors2.LocationDataListener;
import app.sensors2.NetworkLocationDataService;
import app.sensors2.NetworkLocationListener;
import app.sensors2.ProviderLocationListener;
import app.sensors2.ProviderLocationService;
import app.sensors2.SignificantMotionDataService;
import app.sensors2.SignificantMotionListener;
import app.sensors2.TimeoutListener;
import app.sensors2.WakeLockDataService;
import geofence2.GeofenceDataService;
import location.geofence.GeofenceOrbitController;

/**
 * Tracks the device against the loaded geofences while the geofence state is active, in rounds. A
 * round takes one fix, checks it with the data service and sends the breaches to the handlers'
 * parents. The next round starts timeout ms later. The first round after a start requests its fix
 * at once; a later one first waits for significant motion or a passive fix, unless retries are
 * left. A fix far from every geofence ends the state toward the orbit (GEOFENCE_END_ORBIT), a fix
 * that stays at one place ends it toward the stationary state (GEOFENCE_END).
 */
public class LocationEngineGeofenceService extends ListenerComponent
        implements LocationDataListener, NetworkLocationListener, ProviderLocationListener,
        SignificantMotionListener, TimeoutListener {

    /**
     * Delay in milliseconds between the end of one round and the start of the next.
     */
    public final long timeout;

    /**
     * Fetched from the GeofenceContext in onAttach and set to null by release. Most methods return
     * early while a service they need is null.
     */
    public WakeLockDataService wakeLockDataService;
    public SignificantMotionDataService significantMotionDataService;
    public LocationDataService locationDataService;
    public NetworkLocationDataService networkLocationDataService;
    public ProviderLocationService passiveLocationDataService;
    public GeofenceDataService geofenceDataService;

    /**
     * startThreadPool runs the next round's start task after timeout. stopThreadPool runs the stop
     * task that caps a wait or a fix request.
     */
    public TimedThreadPool startThreadPool;
    public TimedThreadPool stopThreadPool;
    public GeofenceStartTask startTask;
    public GeofenceStopTask stopTask;

    /**
     * GeofenceStartHandlers in the geofence state. While one is listed, stop does nothing.
     */
    public ConcurrentLinkedQueue activeQueue = new ConcurrentLinkedQueue();
    /**
     * Handlers whose parent gets GEOFENCE_INGRESS_LOCATION and GEOFENCE_EGRESS_LOCATION.
     */
    public ConcurrentLinkedQueue startQueue = new ConcurrentLinkedQueue();
    /**
     * Handlers whose parent gets GEOFENCE_PASSIVE_LOCATION: every geofence a fix lies in, on every
     * fix.
     */
    public ConcurrentLinkedQueue stickyQueue = new ConcurrentLinkedQueue();
    /**
     * Handlers told GEOFENCE_END when the device stays at one place.
     */
    public ConcurrentLinkedQueue transitionQueue = new ConcurrentLinkedQueue();
    /**
     * Handlers told GEOFENCE_END_ORBIT when no geofence lies near a fix.
     */
    public ConcurrentLinkedQueue proximityQueue = new ConcurrentLinkedQueue();

    /**
     * Rounds run since the last start. prepare counts them, so the first round sees 1.
     */
    public AtomicInteger activeCount = new AtomicInteger(0);
    /**
     * Fix requests still to be made without waiting for motion.
     */
    public int retryCount;
    /**
     * -1 with no round open, 1 while a round waits for motion, a passive fix or its request, 0
     * while the round's own fix is requested.
     */
    public int mode = -1;
    /**
     * Outcome of the fix request: 0 pending, 1 fix, 2 no provider enabled, 3 stop task's limit.
     */
    public int startStatus;
    /**
     * Outcome of the wait: 0 pending, 1 motion or a passive fix, 2 motion window over, 3 stop
     * task's limit.
     */
    public int stopStatus;
    /**
     * Checked by onLocation, onSignificantMotion and onTimeout. stop and release clear it, so
     * callbacks that arrive after them do nothing.
     */
    public boolean started;
    /**
     * Fix that opens the current stay. isStationary measures later fixes against it. start, stop
     * and release reset it so a new chain never inherits a stay.
     */
    public LocationData anchorLocation;

    /**
     * Only sets the name and the delay. The data services and pools stay null until onAttach.
     */
    public LocationEngineGeofenceService(long timeout) {
        super("LocationEngineGeofenceService");
        this.timeout = timeout;
    }

    /**
     * Starts the rounds. An orbit that ended on a platform geofence event passes it under
     * "geofenceEvent", and its fix is checked before the first round.
     */
    @Override
    public final void start(Map extras) {
        final TimedThreadPool startThreadPool = this.startThreadPool;
        final TimedThreadPool stopThreadPool = this.stopThreadPool;
        final GeofenceStartTask startTask = this.startTask;
        final WakeLockDataService wakeLock = this.wakeLockDataService;
        // These are null before onAttach or after release. start then does nothing, and the state
        // is left as it was.
        if (startThreadPool == null || stopThreadPool == null || startTask == null || wakeLock == null) {
            return;
        }

        // A start without a stop before it (GEOFENCE_START again) first ends the open round and
        // drops a pending one, so only one chain of rounds runs and the wake lock stays balanced.
        if (mode != -1) {
            clearState();
            mode = -1;
            wakeLock.release("LocationEngineGeofenceService");
        }
        // Drops a next-round start task that an earlier onStartComplete queued, so it cannot fire
        // on top of the round started below.
        startThreadPool.drain();

        // The counter, the retries and the stationary anchor are reset together, so the new chain
        // starts from nothing the previous one left.
        activeCount.set(0);
        retryCount = 0;
        anchorLocation = null;
        // stop pauses both pools, so they are resumed before the first round schedules work on
        // them.
        startThreadPool.resume();
        stopThreadPool.resume();

        // A missing map or extra skips the early check. A non-null extra of another type throws
        // ClassCastException here.
        final GeofenceEvent geofenceEvent = extras != null ? (GeofenceEvent) extras.get("geofenceEvent") : null;
        if (geofenceEvent != null && geofenceEvent.location != null) {
            // Runs after the reset above, so an undecided fix from the event leaves retryCount at
            // 1 for the first round. Its return value is ignored, so this check never ends the
            // state.
            checkLocation(geofenceEvent.location);
        }

        // The first round runs at once and requests its fix without waiting.
        startTask.run();
    }

    /**
     * Stops the rounds once no handler is in the geofence state. The wake lock of an open round is
     * released.
     */
    @Override
    public final void stop(Map params) {
        final ConcurrentLinkedQueue activeQueue = this.activeQueue;
        final TimedThreadPool startThreadPool = this.startThreadPool;
        final TimedThreadPool stopThreadPool = this.stopThreadPool;
        final WakeLockDataService wakeLock = this.wakeLockDataService;
        if (activeQueue == null || startThreadPool == null || stopThreadPool == null || wakeLock == null) {
            return;
        }
        if (activeQueue.peek() != null) {
            return;
        }

        // started is cleared before the sources are detached, so a callback that comes in between
        // is ignored.
        setStarted(false);
        clearState();
        startThreadPool.pause();
        stopThreadPool.pause();
        anchorLocation = null;
        // A mode other than -1 means a round still holds its wake lock, so releasing only then
        // keeps every acquire matched by one release.
        if (mode != -1) {
            mode = -1;
            wakeLock.release("LocationEngineGeofenceService");
        }
    }

    /**
     * Message 0 requests the round's own fix: from GPS when it is enabled, else from the network
     * provider. The stop task ends the request after 60 s. A request whose round has already
     * ended, or that arrives after stop, is dropped.
     */
    @Override
    public final void onMessage(int code, Object payload) {
        // Requiring mode 1 also drops a second message 0 for the same round, because the first one
        // sets mode to 0.
        if (code != 0 || mode != 1) {
            return;
        }
        final LocationDataService locationDataService = this.locationDataService;
        final NetworkLocationDataService networkLocationDataService = this.networkLocationDataService;
        final TimedThreadPool stopThreadPool = this.stopThreadPool;
        final GeofenceStopTask stopTask = this.stopTask;
        if (locationDataService == null || networkLocationDataService == null || stopThreadPool == null || stopTask == null) {
            return;
        }

        // The wait for motion or a passive fix ends here.
        clearState();
        // Each request uses up one retry if any is left. At 0 the count stays at 0.
        if (retryCount > 0) {
            retryCount--;
        }
        mode = 0;
        startStatus = 0;

        if (locationDataService.isEnabled()) {
            // The stop task is scheduled before the listener is added. A fix that arrives at once
            // then drains a task that already exists, instead of leaving a late limit behind for a
            // closed round.
            stopThreadPool.executeDefault(stopTask);
            locationDataService.addLocationListener(this);
        } else if (networkLocationDataService.isEnabled()) {
            stopThreadPool.executeDefault(stopTask);
            networkLocationDataService.addLocationListener(this);
        } else {
            // With neither provider enabled the round closes at once without a fix, and
            // onStartComplete schedules the next round after timeout.
            startStatus = 2;
            onStartComplete(null);
        }
    }

    /**
     * GPS and network fixes answer the round's request (mode 0). Passive fixes arrive only while a
     * round waits (mode 1) and are taken in place of a request.
     */
    @Override
    public final void onLocation(LocationData location) {
        if (!started) {
            return;
        }
        // startStatus 0 lets only the first fix close the request. clearState then detaches every
        // source, and later fixes find startStatus 1.
        if (mode == 0 && startStatus == 0) {
            clearState();
            startStatus = 1;
            onStartComplete(location);
        } else if (mode == 1 && stopStatus == 0) {
            clearState();
            stopStatus = 1;
            onStopComplete(location);
        }
    }

    /**
     * Motion ends the wait at once. Batches without motion leave it running.
     */
    @Override
    public final void onSignificantMotion(boolean detected) {
        // A batch without motion, a closed round or a wait that has already ended each leave the
        // state unchanged.
        if (started && detected && mode == 1 && stopStatus == 0) {
            clearState();
            stopStatus = 1;
            onStopComplete(null);
        }
    }

    /**
     * The motion window ended without motion. That does not show the device is still, since the
     * sensor may be missing, so the round requests its fix as after motion.
     */
    @Override
    public final void onTimeout() {
        // The window end is recorded as stopStatus 2, but it leads to the same posted fix request
        // as motion does.
        if (started && mode == 1 && stopStatus == 0) {
            clearState();
            stopStatus = 2;
            onStopComplete(null);
        }
    }

    /**
     * Opens a round: counts it and clears the outcome of the last one. The round waits (mode 1)
     * until its fix is requested or a passive fix arrives.
     */
    public final void prepare() {
        // The first prepare after start takes the count from 0 to 1. The atomic increment keeps
        // the count correct if rounds are counted from more than one thread.
        activeCount.incrementAndGet();
        mode = 1;
        startStatus = 0;
        stopStatus = 0;
    }

    public final void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * Starts the wait of a later round: fixes that other apps obtain arrive through the passive
     * source and are taken as the round's fix, and the stop task ends the wait after 60 s.
     */
    public final void registerListeners() {
        final ProviderLocationService passiveLocationDataService = this.passiveLocationDataService;
        final TimedThreadPool stopThreadPool = this.stopThreadPool;
        final GeofenceStopTask stopTask = this.stopTask;
        if (passiveLocationDataService != null && stopThreadPool != null && stopTask != null) {
            // Scheduled before the passive listener is added, so a passive fix that arrives
            // straight away drains this task rather than leaving it to fire after the wait has
            // closed.
            stopThreadPool.executeDefault(stopTask);
            passiveLocationDataService.addLocationListener(this);
        }
    }

    /**
     * Takes this service off every source a round may use and drops a pending stop task. mode is
     * kept, so the stop task can still tell which part of the round it ended.
     */
    public final void clearState() {
        final LocationDataService locationDataService = this.locationDataService;
        final NetworkLocationDataService networkLocationDataService = this.networkLocationDataService;
        final ProviderLocationService passiveLocationDataService = this.passiveLocationDataService;
        final SignificantMotionDataService significantMotionDataService = this.significantMotionDataService;
        final TimedThreadPool stopThreadPool = this.stopThreadPool;
        // If any source or the stop pool is missing, nothing is detached. After release every one
        // is null, so this does nothing.
        if (locationDataService != null && networkLocationDataService != null && passiveLocationDataService != null
                && significantMotionDataService != null && stopThreadPool != null) {
            locationDataService.removeLocationListener(this);
            networkLocationDataService.removeLocationListener(this);
            passiveLocationDataService.removeLocationListener(this);
            significantMotionDataService.removeListener(this);
            significantMotionDataService.removeTimeoutListener(this);
            // Only the stop pool is drained. A next-round start task waiting on the start pool
            // stays scheduled.
            stopThreadPool.drain();
        }
    }

    /**
     * Ends a round with its fix, or with null when none came (startStatus 2 or 3). A fix far from
     * every geofence hands the state to the orbit, a fix at the same place for
     * GeofenceOrbitController.TIME_THRESHOLD hands it to the stationary state; otherwise the next
     * round is scheduled. The wake lock taken by the start task is released last.
     */
    public final void onStartComplete(LocationData location) {
        final TimedThreadPool startThreadPool = this.startThreadPool;
        final GeofenceStartTask startTask = this.startTask;
        final WakeLockDataService wakeLock = this.wakeLockDataService;
        if (startThreadPool == null || startTask == null || wakeLock == null) {
            return;
        }
        // mode becomes -1 before anything else, so a fix, motion, timeout or message 0 still on
        // its way finds no open round.
        mode = -1;

        boolean next = true;
        if (location != null) {
            // The orbit test runs first. When it ends the state, isStationary is skipped and the
            // anchor stays where it was.
            if (checkLocation(location)) {
                sendEnd(proximityQueue, "GEOFENCE_END_ORBIT");
                next = false;
            } else if (isStationary(location)) {
                sendEnd(transitionQueue, "GEOFENCE_END");
                next = false;
            }
        }
        if (next) {
            // Example: with timeout 15000 the next round's start task runs 15 s after this round
            // closes. No round is scheduled once the state has ended.
            startThreadPool.executeWithTimeout(startTask, timeout);
        }
        // Released on every path past the null check, including both state ends, to match the lock
        // the round took.
        wakeLock.release("LocationEngineGeofenceService");
    }

    /**
     * Ends the wait of a round. A passive fix is taken as the round's fix; otherwise the round
     * requests its own.
     */
    public final void onStopComplete(LocationData location) {
        if (location != null) {
            onStartComplete(location);
        } else {
            // Message 0 reaches onMessage through post, and onMessage accepts it only while mode
            // is still 1.
            post(0, null);
        }
    }

    /**
     * Checks one fix against every loaded geofence and tells the handlers' parents. A geofence the
     * fix enters goes out once in GEOFENCE_INGRESS_LOCATION, an entered geofence the fix has left
     * in GEOFENCE_EGRESS_LOCATION, and sticky handlers get every geofence the fix lies in as
     * GEOFENCE_PASSIVE_LOCATION. Returns true when no geofence lies within
     * GeofenceOrbitController.ACCURACY_THRESHOLD of the fix, the test the orbit ends on.
     */
    public final boolean checkLocation(LocationData location) {
        final GeofenceDataService data = this.geofenceDataService;
        final ConcurrentHashMap bucketMap = data != null ? data.bucketMap : null;
        final ConcurrentLinkedQueue ingressQueue = data != null ? data.ingressQueue : null;
        final AtomicLong nSigmaIngressBits = data != null ? data.nSigmaIngress : null;
        final AtomicLong nSigmaEgressBits = data != null ? data.nSigmaEgress : null;
        // Without a data service or its structures, the fix is neither checked nor stored. false
        // also keeps the state from ending toward the orbit.
        if (bucketMap == null || ingressQueue == null || nSigmaIngressBits == null || nSigmaEgressBits == null) {
            return false;
        }

        // Kept as the filtered fix: checkBreach and the orbit's first proximity check read it.
        data.locationFilter = location;
        // The sigma factors are kept as raw double bits in AtomicLongs, and longBitsToDouble turns
        // them back into doubles.
        final double nSigmaIngress = Double.longBitsToDouble(nSigmaIngressBits.get());
        final double nSigmaEgress = Double.longBitsToDouble(nSigmaEgressBits.get());

        final LinkedList ingress = new LinkedList();
        final LinkedList inside = new LinkedList();
        // Shortest distance to a geofence the fix is outside of. It is forced to 0 once the fix
        // lies inside or near a perimeter. Example: two outside geofences at 800 and 300 leave
        // 300.
        double clearance = Double.MAX_VALUE;
        boolean undecided = false;
        // Held while the bucket lists are walked by index, so writers that lock the same map
        // cannot change them in the meantime.
        synchronized (bucketMap) {
            Iterator buckets = bucketMap.values().iterator();
            while (buckets.hasNext()) {
                List list = (List) buckets.next();
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    GeofenceData geofence = (GeofenceData) list.get(i);
                    // One breach is computed for every loaded geofence on every fix. Its ingress
                    // and egress flags choose the branch.
                    GeofenceBreach breach = new GeofenceBreach(geofence, location, nSigmaIngress, nSigmaEgress);
                    if (breach.ingress) {
                        // offerIngress is true only for a geofence not entered before.
                        if (data.offerIngress(geofence)) {
                            geofence.active = true;
                            ingress.add(breach);
                        }
                        // Every geofence the fix lies in is listed here, whether it was entered on
                        // this fix or earlier.
                        inside.add(breach);
                        clearance = 0.0;
                    } else if (breach.egress) {
                        clearance = Math.min(clearance, breach.distance);
                    } else {
                        // Within the error of the perimeter: neither in nor out yet.
                        undecided = true;
                        clearance = 0.0;
                    }
                }
            }
        }

        // Entered geofences that the fix shows outside. checkBreach takes them off the queue.
        final LinkedList egress = new LinkedList();
        final Object[] entered;
        synchronized (ingressQueue) {
            // The snapshot is taken under the lock, so checkBreach can remove entries from the
            // live queue while the loop below runs.
            entered = ingressQueue.toArray();
        }
        for (int i = 0; i < entered.length; i++) {
            GeofenceBreach breach = data.checkBreach(((GeofenceData) entered[i]).getKey());
            if (breach != null) {
                egress.add(breach);
            }
        }

        // A fix near a perimeter is followed by another one without waiting for motion.
        retryCount = undecided ? 1 : 0;

        if (ingress.size() > 0) {
            // Ingress and egress both go to the start handlers, ingress first, and each message
            // carries only its own breaches.
            sendLocation(startQueue, "GEOFENCE_INGRESS_LOCATION", queuedLocation(location, "ingress", ingress));
        }
        if (egress.size() > 0) {
            sendLocation(startQueue, "GEOFENCE_EGRESS_LOCATION", queuedLocation(location, "egress", egress));
        }
        if (inside.size() > 0) {
            // Sticky handlers get all geofences the fix is in, tagged "ingress", including ones
            // entered on earlier fixes.
            sendLocation(stickyQueue, "GEOFENCE_PASSIVE_LOCATION", queuedLocation(location, "ingress", inside));
        }
        // With no geofences loaded, clearance stays at Double.MAX_VALUE and the result is true.
        // Any inside or undecided geofence makes it 0 and the result false.
        return clearance > GeofenceOrbitController.ACCURACY_THRESHOLD;
    }

    /**
     * The device counts as still once its fixes stay within twice their combined error of one
     * anchor fix for GeofenceOrbitController.TIME_THRESHOLD, the limits the orbit uses. A fix
     * farther out becomes the new anchor. The altitude field serves as the error radius.
     */
    public final boolean isStationary(LocationData location) {
        final LocationData anchor = this.anchorLocation;
        if (anchor != null) {
            final double distance = TileMath.distance(anchor.latitude, anchor.longitude, location.latitude, location.longitude);
            // Errors combine as a root sum of squares. Example: errors of 30 and 40 give 50, so a
            // fix 80 away has a ratio of 1.6.
            final double accuracy = Math.sqrt(anchor.altitude * anchor.altitude + location.altitude * location.altitude);
            // If both errors are 0, the ratio is infinite or NaN, this test fails and the fix
            // becomes the new anchor.
            if (distance / accuracy < GeofenceOrbitController.ACCURACY_THRESHOLD_MULTIPLIER) {
                // Inside the radius the anchor is kept, so the stay is timed from the anchor's
                // time, not from the previous fix.
                return location.time - anchor.time >= GeofenceOrbitController.TIME_THRESHOLD;
            }
        }
        // Reached on the first fix of a chain and on any fix outside the radius, so the stay is
        // timed again from this fix.
        this.anchorLocation = location;
        return false;
    }

    /**
     * direction becomes the "context" extra of the broadcast: "ingress" or "egress".
     */
    public static QueuedLocation queuedLocation(LocationData location, String direction, LinkedList breaches) {
        final QueuedLocation queued = new QueuedLocation(location);
        queued.direction = direction;
        // The breach list is stored by reference, so the caller must not reuse it after this call.
        queued.pendingQueue = breaches;
        return queued;
    }

    /**
     * Sends a location to the parent of every handler in the queue, the geofence state machine
     * that started it. A handler not yet started has no parent and is skipped.
     */
    public static void sendLocation(ConcurrentLinkedQueue handlers, String label, QueuedLocation location) {
        if (handlers != null) {
            // Locking the queue keeps a locked register or unregister from changing the handler
            // set while this delivery is in progress.
            synchronized (handlers) {
                Iterator iterator = handlers.iterator();
                while (iterator.hasNext()) {
                    MessageChannel handler = (MessageChannel) iterator.next();
                    MessageChannel parent = handler.parent;
                    if (parent != null) {
                        parent.enqueue(handler, label, location);
                    }
                }
            }
        }
    }

    /**
     * Sends an end label to every handler in the queue. The handler takes it in onRelay,
     * unregisters and passes it on to its parent.
     */
    public static void sendEnd(ConcurrentLinkedQueue handlers, String label) {
        if (handlers != null) {
            synchronized (handlers) {
                Iterator iterator = handlers.iterator();
                while (iterator.hasNext()) {
                    MessageChannel handler = (MessageChannel) iterator.next();
                    // The same handler is passed as both the target and the first argument, with
                    // no payload.
                    handler.enqueue(handler, label, null);
                }
            }
        }
    }

    /**
     * Each register and unregister pair adds the handler to, or removes it from, exactly one of
     * the queues, under that queue's lock.
     */
    public final void registerStart(MessageChannel handler) {
        addHandler(startQueue, handler);
    }

    public final void unregisterStart(MessageChannel handler) {
        removeHandler(startQueue, handler);
    }

    public final void registerSticky(MessageChannel handler) {
        addHandler(stickyQueue, handler);
    }

    public final void unregisterSticky(MessageChannel handler) {
        removeHandler(stickyQueue, handler);
    }

    public final void registerTransitions(MessageChannel handler) {
        addHandler(transitionQueue, handler);
    }

    public final void unregisterTransitions(MessageChannel handler) {
        removeHandler(transitionQueue, handler);
    }

    public final void registerProximity(MessageChannel handler) {
        addHandler(proximityQueue, handler);
    }

    public final void unregisterProximity(MessageChannel handler) {
        removeHandler(proximityQueue, handler);
    }

    public static void addHandler(ConcurrentLinkedQueue queue, MessageChannel handler) {
        if (queue != null) {
            synchronized (queue) {
                // The lock matches the one the send loops hold, so no handler is added in the
                // middle of a delivery.
                QueueUtil.addIfAbsent(queue, handler);
            }
        }
    }

    public static void removeHandler(ConcurrentLinkedQueue queue, MessageChannel handler) {
        if (queue != null) {
            synchronized (queue) {
                QueueUtil.removeIfPresent(queue, handler);
            }
        }
    }

    /**
     * Drops every handler from every queue, then stops the rounds.
     */
    public final void clearListeners(Map params) {
        // activeQueue is emptied along with the others, which removes the condition that makes
        // stop return early.
        final ConcurrentLinkedQueue[] queues = {activeQueue, startQueue, stickyQueue, transitionQueue, proximityQueue};
        for (int i = 0; i < queues.length; i++) {
            final ConcurrentLinkedQueue queue = queues[i];
            if (queue != null) {
                synchronized (queue) {
                    queue.clear();
                }
            }
        }
        onStop(params);
    }

    /**
     * Both tasks are built here around this service, and each service gets its own start and stop
     * pools by name from the context's registry.
     */
    @Override
    public final void onAttach(EngineContext context) {
        // The context must be a GeofenceContext, otherwise the cast throws ClassCastException.
        final GeofenceContext geofenceContext = (GeofenceContext) context;
        final PoolRegistry runners = geofenceContext.getRunners();
        this.startThreadPool = runners.timedPool("geofenceStartThreadPool");
        this.stopThreadPool = runners.timedPool("geofenceStopThreadPool");
        this.startTask = new GeofenceStartTask(this);
        this.stopTask = new GeofenceStopTask(this);
        this.wakeLockDataService = geofenceContext.getWakeLockDataService();
        this.significantMotionDataService = geofenceContext.getSignificantMotionDataService();
        this.locationDataService = geofenceContext.getLocationDataService();
        this.networkLocationDataService = geofenceContext.getNetworkLocationDataService();
        this.passiveLocationDataService = geofenceContext.getPassiveLocationDataService();
        this.geofenceDataService = geofenceContext.getGeofenceDataService();
    }

    @Override
    public final void release() {
        // started is cleared and the sources are detached before the pools close, so no callback
        // reaches the fields set to null below.
        setStarted(false);
        clearState();

        final TimedThreadPool startThreadPool = this.startThreadPool;
        if (startThreadPool != null) {
            startThreadPool.close();
            this.startThreadPool = null;
        }
        final TimedThreadPool stopThreadPool = this.stopThreadPool;
        if (stopThreadPool != null) {
            stopThreadPool.close();
            this.stopThreadPool = null;
        }
        this.startTask = null;
        this.stopTask = null;

        // With the queues null, register, send and stop calls all do nothing, and start also
        // returns because its pools are gone.
        this.activeQueue = null;
        this.startQueue = null;
        this.stickyQueue = null;
        this.transitionQueue = null;
        this.proximityQueue = null;

        this.anchorLocation = null;
        this.geofenceDataService = null;
        this.locationDataService = null;
        this.networkLocationDataService = null;
        this.passiveLocationDataService = null;
        this.significantMotionDataService = null;
        this.wakeLockDataService = null;
    }
}
