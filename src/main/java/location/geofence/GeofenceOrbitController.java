/*
 * Runs one orbit session that watches whether the device has moved away from a geofence or stayed
 * put, then reports the end to whoever started it. GEOFENCE_ORBIT_START takes the wake lock and
 * asks the proximity listener for breaches. Each proximity reply either ends the orbit or calls
 * scheduleTimeout, which queues OrbitTerminationTask, arms the passive, Wi-Fi and transition
 * wakeups and releases the wake lock. When the task runs it starts network or coarse detection,
 * and each resulting fix goes through handleLocation, which keeps a merged anchor and sends the
 * fix back to the proximity listener, closing the loop. The handlers share state, deadline,
 * backoffCount and errorCount, which gate the wakeups and lengthen the retry delays until a fix
 * arrives.
 */
package location.geofence;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.base.DurableThreadPool;
import app.base.TimedThreadPool;
import app.channel.MessageChannel;
import app.clientstore.engine.EngineProperties;
import app.geo.TileMath;
import app.geofence.GeofenceEventListener;
import app.geofence.ProximityGeofenceListener;
import app.geofence.TransitionGeofenceListener;
import app.geofence.model.GeofenceBreach;
import app.geofence.model.GeofenceEvent;
import app.listeners.AndroidVersion;
import app.listeners.FixComparison;
import app.location.detection.GpsLocationDetector;
import app.location.detection.NetworkLocationDetector;
import app.location.detection.PassiveLocationDetector;
import app.location.detection.WifiScanDetector;
import app.location3.ActivityTransitionEventDataArray;
import app.location3.LocationData;
import app.sensors2.LocationDataService;
import app.sensors2.NetworkLocationDataService;
import app.sensors2.WakeLockDataService;

import geofence.GeofenceContext;

public final class GeofenceOrbitController extends MessageChannel
{
    /**
     * Distance limit: a leaving breach at or inside it ends the orbit, and only the distance
     * beyond it counts toward the next wait.
     */
    public static final double ACCURACY_THRESHOLD = 1609.34;
    /**
     * handleLocation starts a new anchor once the separation is at least this many times the
     * combined error; errors of 30 and 40 combine to 50, so a separation of 100 or more
     * re-anchors.
     */
    public static final double ACCURACY_THRESHOLD_MULTIPLIER = 2d;
    /**
     * Milliseconds (ten minutes) a fix may stay near the anchor before the orbit ends as
     * stationary.
     */
    public static final long TIME_THRESHOLD = 600000L;

    /**
     * Upper limits on a fix's altitude and fixTime for it to be used directly, both by the passive
     * wakeup and by OrbitTerminationTask.onLocation; they are package-private so that task can
     * read them.
     */
    static final int TERMINATION_ALTITUDE = 1350;
    static final int TERMINATION_TIME     = 20000;

    /**
     * Backoff factor of checkDetectors and of the two detection timeout handlers.
     */
    private static final double TIMEOUT_BACKOFF_FACTOR = 0.985;

    public LocationDataService   gpsService;
    public NetworkLocationDataService       networkState;

    public EngineProperties                       config;

    /**
     * Last fix passed to handleLocation. It is sent to the detectors as their starting hint and is
     * the baseline for the newer-fix checks.
     */
    public LocationData              lastLocation;
    /**
     * Reference position built from fixes that stayed close to it; handleLocation compares each
     * fix with it and changes it in place.
     */
    public LocationData            anchorLocation;

    public GeofenceEventListener eventListener;
    public ProximityGeofenceListener  proximityListener;
    public TransitionGeofenceListener transitionListener;

    public GpsLocationDetector  coarseDetector;
    public NetworkLocationDetector      networkDetector;
    public WifiScanDetector               wifiDetector;
    public PassiveLocationDetector     passiveDetector;

    public TimedThreadPool timer;
    public OrbitTerminationTask timeoutTask;
    public WakeLockDataService wakeLock;
    /**
     * Set to 1 by scheduleTimeout while the wakeups are armed and to 0 by disableDetectors.
     * onRelease sets it to null, after which every handler guarded by it does nothing.
     */
    public AtomicInteger state = new AtomicInteger(0);
    /**
     * Wall-clock milliseconds at which the current wait ends; passive and Wi-Fi wakeups that
     * arrive earlier are ignored.
     */
    public long deadline;
    /**
     * Exponent of the retry delay; it is reset at start and by every fix that reaches the end of
     * handleLocation.
     */
    public int backoffCount;
    /**
     * Network timeouts since the last network fix; its parity decides whether a timeout falls back
     * to coarse detection.
     */
    public int errorCount;

    /**
     * Takes the timer pool, properties, wake lock and data services from the host and creates its
     * own listeners and detectors, which onRelease later closes.
     */
    public GeofenceOrbitController(GeofenceContext host)
    {
        super(host);

        this.timer = host.getRunners().orbitDetectPool();
        this.timeoutTask = new OrbitTerminationTask(this);

        this.config  = host.getLocationEngineProperties();

        this.eventListener      = new GeofenceEventListener(host);

        this.proximityListener  = new ProximityGeofenceListener(host);

        this.transitionListener = new TransitionGeofenceListener(host);

        this.coarseDetector  = new GpsLocationDetector(host);
        this.networkDetector = new NetworkLocationDetector(host);
        this.passiveDetector = new PassiveLocationDetector(host);
        this.wifiDetector    = new WifiScanDetector(host);

        this.gpsService = host.getLocationDataService();
        this.networkState = host.getNetworkLocationDataService();

        this.wakeLock      = host.getWakeLockDataService();
    }

    /**
     * Handles only GEOFENCE_ORBIT_START. Actions are compared with ==, so senders must pass these
     * same string literals, not equal strings built at run time.
     */
    @Override
    public final void onMessage(MessageChannel channel, String action, Object data)
    {
        if (action == "GEOFENCE_ORBIT_START") {

            final WakeLockDataService wakeLock;
            final DurableThreadPool timer;
            final EngineProperties config;
            final MessageChannel eventListener;
            final MessageChannel proximityListener;
            // The start is dropped silently if any needed member is null, as it is after
            // onRelease.
            if ((wakeLock = this.wakeLock)!=null
                && (timer = this.timer)!=null
                && (config = this.config)!=null
                && (eventListener = this.eventListener)!=null
                && (proximityListener = this.proximityListener)!=null
            ) {
                // Clearing the counters and both fixes keeps a new orbit from inheriting anything
                // from the last one. The lock taken below is released later by scheduleTimeout or
                // by the end teardown.
                this.backoffCount = 0;
                this.errorCount   = 0;

                this.lastLocation = null;
                this.anchorLocation = null;

                wakeLock.acquire("DetectTerminationGeofenceOrbit");

                // Records the requester and the start action; the end teardown clears both before
                // forwarding.
                this.parent = channel;
                this.tag = action;

                timer.resume();

                if (AndroidVersion.isAtLeastOreo(config)) {
                    eventListener.enqueue(this, "GEOFENCE_EVENT_UPDATE", Boolean.TRUE);
                }

                // The listener's reply comes back to onRelay as GEOFENCE_PROXIMITY with a breach
                // list and sets the first wait.
                proximityListener.enqueue(this, "GEOFENCE_PROXIMITY", null);
            }
        }
    }

    /**
     * Routes by action: proximity replies set the wait, wakeups and timeouts drive detection,
     * fixes go to handleLocation, and the three end actions tear the orbit down.
     */
    @Override
    public final void onRelay(MessageChannel channel, String action, Object data)
    {
        // A geofence event ends the orbit at once. The running detector is switched off (network
        // if network location is enabled, otherwise coarse), and the end is sent to this
        // controller with the event attached.
        if (action == "GEOFENCE_EVENT_UPDATE") {
            final DurableThreadPool timer;
            if ((timer = this.timer)!=null) {
                final GeofenceEvent geofenceEvent = (GeofenceEvent)data;
                final NetworkLocationDataService networkState;
                final MessageChannel networkDetector;
                final MessageChannel coarseDetector;
                if ((networkState = this.networkState)!=null
                    && (networkDetector = this.networkDetector)!=null
                    && (coarseDetector = this.coarseDetector)!=null
                ) {
                    if (networkState.isEnabled()) {
                        networkDetector.enqueue(this, "NETWORK_LOCATION_DETECTION_OFF", null);
                    } else {
                        coarseDetector.enqueue(this, "LOCATION_DETECTION_OFF", null);
                    }
                }
                timer.drain();
                enqueue(this, "GEOFENCE_ORBIT_END_GEOFENCE_EVENT", geofenceEvent);
            }

        } else  if (action == "GEOFENCE_PROXIMITY") {
            final List<GeofenceBreach> breaches = (List)data;
            final long timeout;
            {
                int breachCount = 0;
                // A null or empty list falls through to the longest wait, one hour.
                if (breaches!=null
                    && (breachCount = breaches.size())>0
                ) {
                    double minDistance = Double.MAX_VALUE;
                    for (int i=0; i<breachCount; i++) {
                        final GeofenceBreach breach = breaches.get(i);
                        // Any breach that is not an egress, or an egress already within
                        // ACCURACY_THRESHOLD, ends the orbit immediately; otherwise the nearest
                        // egress distance is kept.
                        if (breach.egress) {
                            final double distance = breach.distance;
                            if (distance <= ACCURACY_THRESHOLD) {
                                enqueue(this, "GEOFENCE_ORBIT_END", null);

                                return;
                            }

                            if (distance < minDistance) {
                                minDistance = distance;
                            }
                        } else {
                            enqueue(this, "GEOFENCE_ORBIT_END", null);

                            return;
                        }
                    }

                    // time needed to cover the distance beyond the accuracy threshold at 34.7215968 m/s, capped at one hour
                    timeout = Math.min(Double.valueOf((minDistance - ACCURACY_THRESHOLD) / 34.7215968 * 1000.0).longValue(), 3600000L);

                } else {
                    timeout = 3600000L;
                }

                // The wait has a floor of 15 seconds. A nearest distance of 5000 gives about 97652
                // ms and is kept; 2000 gives about 11251 ms and is raised to 15000.
                scheduleTimeout((timeout>=15000L)?timeout:15000L);
            }

        } else {
            if (action == "PASSIVE_LOCATION_DETECTION") {
                final AtomicInteger state;
                final DurableThreadPool timer;
                // Passive fixes are acted on only while the wakeups are armed.
                if ((state = this.state)!=null
                    && (timer = this.timer)!=null
                    && state.get()==1
                ) {
                    final LocationData location = (LocationData) data;
                    final LocationData last = lastLocation;
                    // A provider-1 fix is considered when it is the first fix or when
                    // FixComparison.isSignificantMove accepts it against the last fix. It is then
                    // used directly only if it is newer than the last fix and within the
                    // termination limits.
                    if (location.provider == 1
                            && (last == null || FixComparison.isSignificantMove(last, location, 15000L))
                    ) {
                        final long lastTime = last != null ? last.time : 0L;
                        final long timeDelta = location.time - lastTime;
                        final double altitude = location.altitude;
                        final long time = location.fixTime;
                        // accept a newer fix that lies within the termination limits
                        if (timeDelta > 0L
                                && altitude <= GeofenceOrbitController.TERMINATION_ALTITUDE
                                && time <= GeofenceOrbitController.TERMINATION_TIME
                        ) {
                            timer.drain();
                            handleLocation(location);
                            return;
                        }

                    }

                    // Any other passive fix counts only once the wait is over. In that case the
                    // timer is drained and the timeout task runs immediately on this thread.
                    final long timeLeft = deadline - System.currentTimeMillis();
                    if (timeLeft > 0L) {
                        return;
                    }

                    final DurableThreadPool currentTimer;
                    final OrbitTerminationTask timeoutTask;
                    if ((currentTimer = this.timer) != null
                        && (timeoutTask = this.timeoutTask) != null
                    ) {
                        currentTimer.drain();
                        timeoutTask.run();
                    }
                }
            } else {
                // An activity-transition event while armed runs the timeout task at once, without
                // checking the deadline.
                if (action == "GEOFENCE_TRANSITION_EVENT_UPDATE") {
                    final AtomicInteger state;
                    if ((state = this.state)!=null
                        && state.get()==1
                    ) {
                        final ActivityTransitionEventDataArray events = (ActivityTransitionEventDataArray) data;
                        final DurableThreadPool timer;
                        final OrbitTerminationTask timeoutTask;
                        if ((timer = this.timer) != null
                            && (timeoutTask = this.timeoutTask) != null
                        ) {
                            timer.drain();

                            timeoutTask.run();
                        }
                    }

                } else if (action == "WIFI_SCAN_WAKEUP") {
                    final AtomicInteger state;
                    if ((state = this.state)!=null
                        && state.get()==1
                    ) {
                        // A Wi-Fi scan wakeup, like an unused passive fix, triggers the task only
                        // after the deadline has passed.
                        final long timeLeft = deadline - System.currentTimeMillis();
                        if (timeLeft > 0L) {
                            return;
                        }

                        final DurableThreadPool timer;
                        final OrbitTerminationTask timeoutTask;
                        if ((timer = this.timer) != null
                            && (timeoutTask = this.timeoutTask) != null
                        ) {
                            timer.drain();
                            timeoutTask.run();
                        }
                    }
                } else {
                    // Fixes from either detector go to handleLocation. Only a network fix resets
                    // errorCount, which restarts the parity of the network timeouts.
                    if (action == "NETWORK_LOCATION_DETECTION"
                        || action == "COARSE_LOCATION_DETECTION"
                    ) {

                        final LocationData location = (LocationData) data;
                        if (action == "NETWORK_LOCATION_DETECTION") {
                            this.errorCount = 0;
                        }

                        handleLocation(location);

                    } else {
                        if (action == "NETWORK_LOCATION_DETECTION_TIMEOUT") {
                            final LocationDataService gpsService;
                            final MessageChannel coarseDetector;
                            if ((gpsService = this.gpsService)!=null
                                && (coarseDetector = this.coarseDetector)!=null
                            ) {
                                // With GPS enabled, the first timeout (errorCount 1) goes to
                                // coarse detection without a wait. The second (errorCount 2,
                                // backoffCount 2) waits 600000 - 0.985^2*600000, about 17865 ms.
                                ++this.backoffCount;
                                ++this.errorCount;

                                // every other network timeout falls back to coarse detection
                                if (gpsService.isEnabled() && this.errorCount % 2 == 1) {
                                    coarseDetector.enqueue(this, "COARSE_LOCATION_DETECTION", lastLocation);
                                    return;
                                }

                                final double backoffFactor = GeofenceOrbitController.TIMEOUT_BACKOFF_FACTOR;
                                final int i = this.backoffCount;
                                final long tenMin = 600000L;
                                final double tenMinBackoff = Math.pow(backoffFactor, i);
                                // The delay starts at about 9000 ms when backoffCount is 1 and
                                // approaches ten minutes as 0.985^i shrinks.
                                final long timeout = tenMin - (long) (tenMinBackoff * tenMin);

                                scheduleTimeout(timeout);
                            }
                        } else if (action == "LOCATION_DETECTION_TIMEOUT") {
                            // A coarse detection timeout only backs off: backoffCount is
                            // incremented and used as the exponent. When it reaches 3, the wait is
                            // 600000 - 573402, about 26598 ms.
                            final double backoffFactor = GeofenceOrbitController.TIMEOUT_BACKOFF_FACTOR;
                            final int i = ++this.backoffCount;
                            final long tenMin = 600000L;
                            final double tenMinBackoff = Math.pow(backoffFactor, i);
                            final long timeout = tenMin - (long) (tenMinBackoff * tenMin);

                            scheduleTimeout(timeout);

                        } else if (action == "GEOFENCE_ORBIT_END"
                                   ||action == "GEOFENCE_ORBIT_END_GEOFENCE_EVENT"
                                   || action == "GEOFENCE_ORBIT_END_STATIONARY"
                        ) {
                            // All three end actions, including the stationary and geofence-event
                            // ones, share this teardown. Each is forwarded under its own action
                            // name with its own data.
                            final EngineProperties config;
                            final WakeLockDataService wakeLock;
                            final MessageChannel eventListener;
                            final DurableThreadPool timer;
                            if ((config = this.config)!=null
                                && (eventListener = this.eventListener)!=null
                                && (timer = this.timer)!=null
                                && (wakeLock = this.wakeLock)!=null
                            ) {

                                // Teardown order: wakeups off, then the detector off, event
                                // updates stopped, the timer resumed, the end forwarded. The lock
                                // is released last, so it is held until the end is passed on.
                                disableDetectors();

                                final NetworkLocationDataService networkState;
                                final MessageChannel networkDetector;
                                final MessageChannel coarseDetector;
                                if ((networkState = this.networkState)!=null
                                    && (networkDetector = this.networkDetector)!=null
                                    && (coarseDetector = this.coarseDetector)!=null
                                ) {
                                    if (networkState.isEnabled()) {
                                        networkDetector.enqueue(this, "NETWORK_LOCATION_DETECTION_OFF", null);
                                    } else {
                                        coarseDetector.enqueue(this, "LOCATION_DETECTION_OFF", null);
                                    }
                                }

                                if (AndroidVersion.isAtLeastOreo(config)) {
                                    eventListener.enqueue(this, "GEOFENCE_EVENT_UPDATE", Boolean.FALSE);
                                }

                                timer.resume();

                                this.parent = null;
                                this.tag = null;

                                // The end goes to the channel that delivered it, with the same
                                // action and data, such as the GeofenceEvent from the event
                                // branch.
                                channel.enqueue(channel, action, data);

                                wakeLock.release("DetectTerminationGeofenceOrbit");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets state to null first, then closes and drops each listener, each detector and the timer.
     * Handlers guarded by these null checks then do nothing.
     */
    @Override
    public final void onRelease()
    {
        this.state = null;
        final MessageChannel eventListener;

        if ((eventListener =this.eventListener)!=null) {
            eventListener.close();
            this.eventListener =null;
        }
        final ProximityGeofenceListener proximityListener;

        if ((proximityListener=this.proximityListener)!=null) {
            proximityListener.close();
            this.proximityListener =null;
        }
        final TransitionGeofenceListener transitionListener;

        if ((transitionListener=this.transitionListener)!=null) {
            transitionListener.close();
            this.transitionListener =null;
        }

        this.gpsService = null;
        this.config = null;

        final GpsLocationDetector coarseDetector;

        if ((coarseDetector=this.coarseDetector)!=null) {
            coarseDetector.close();
            this.coarseDetector =null;
        }

        this.lastLocation = null;
        this.anchorLocation = null;

        this.networkState = null;

        final NetworkLocationDetector networkDetector;
        if ((networkDetector=this.networkDetector)!=null) {
            networkDetector.close();
            this.networkDetector =null;
        }

        final DurableThreadPool timer;
        if ((timer=this.timer)!=null) {
            timer.close();
            this.timer =null;
        }

        this.timeoutTask = null;

        final PassiveLocationDetector passiveDetector;
        if ((passiveDetector=this.passiveDetector)!=null) {
            passiveDetector.close();
            this.passiveDetector =null;
        }

        this.wakeLock = null;

        final WifiScanDetector wifiDetector;
        if ((wifiDetector=this.wifiDetector)!=null) {
            wifiDetector.close();
            this.wifiDetector =null;
        }
    }

    /**
     * Folds a fix into the anchor and reports it to the proximity listener, unless the fix ends
     * the orbit as stationary. The first fix becomes the anchor, and a fix at least twice the
     * combined error away replaces it. A closer fix ends the orbit once ten minutes have passed
     * since the anchor's time; otherwise it is merged into the anchor.
     */
    public final void handleLocation(LocationData location) {

        final MessageChannel proximityListener;
        if ((proximityListener=this.proximityListener)!=null) {

            final LocationData anchor = anchorLocation;
            if (anchor==null) {
                this.anchorLocation = location;

            } else {
                final double distance = TileMath.distance(anchor.latitude, anchor.longitude, location.latitude, location.longitude);
                // The two fixes' altitude values are combined root-sum-square as their errors, so
                // 30 and 40 give 50.
                final double accuracySquared = anchor.altitude * anchor.altitude + location.altitude * location.altitude;
                final double accuracy = Math.sqrt(accuracySquared);
                if (distance / accuracy >= ACCURACY_THRESHOLD_MULTIPLIER) {

                    this.anchorLocation = location;
                } else {
                    // a fix that stays near the anchor for the time threshold ends the orbit
                    if (location.time - anchor.time >= TIME_THRESHOLD) {

                        enqueue(this, "GEOFENCE_ORBIT_END_STATIONARY", null);

                        return;
                    }

                    // merge the fix into the anchor, weighting each position by the inverse of its squared error
                    final double w2Sq = location.altitude * location.altitude;
                    final double w1Sq = anchor.altitude * anchor.altitude;

                    // The merged error squared is a^2*b^2/(a^2+b^2), so w1 and w2 below sum to 1
                    // and the fix with the smaller error counts more. An anchor of 30 and a fix of
                    // 40 give a merged error of 24, with weight 0.64 for the anchor and 0.36 for
                    // the fix.
                    final double mergedAccuracy = Math.sqrt(w1Sq * location.altitude * location.altitude / accuracySquared);
                    final double mergedAccuracySq = mergedAccuracy * mergedAccuracy;
                    {
                        final double lat1 = anchor.latitude;
                        final double lng1 = anchor.longitude;
                        final double w1 = mergedAccuracySq / w1Sq;
                        final double lng2 = location.longitude;
                        final double w2 = mergedAccuracySq / w2Sq;
                        // The anchor object is updated in place but keeps its time, so the
                        // ten-minute check still measures from the anchor fix's time.
                        anchor.latitude = location.latitude * w2 + lat1 * w1;

                        anchor.longitude = lng2 * w2 + lng1 * w1;
                        anchor.altitude = mergedAccuracy;
                    }
                }
            }

            // Only an accepted fix reaches here, so the backoff restarts, and the proximity
            // listener's reply to this fix sets the next wait.
            lastLocation = location;
            backoffCount = 0;
            proximityListener.enqueue(this, "GEOFENCE_PROXIMITY", location);
        }
    }

    /**
     * Starts network detection if that is enabled, else coarse detection if GPS is enabled. With
     * neither, it waits for a longer backoff timeout.
     */
    public final void checkDetectors() {

        final NetworkLocationDataService networkState;
        final LocationDataService gpsService;
        final MessageChannel networkDetector;
        final MessageChannel coarseDetector;
        if ((networkState = this.networkState)!=null
            && (gpsService = this.gpsService)!=null
            && (networkDetector = this.networkDetector)!=null
            && (coarseDetector = this.coarseDetector)!=null
        ) {
            final boolean networkEnabled = networkState.isEnabled();
            final boolean gpsEnabled = gpsService.isEnabled();
            if (networkEnabled || gpsEnabled) {

                // The wakeups are switched off before detection starts, so state is 0 while a
                // detector runs, and wakeups are ignored until the next scheduleTimeout.
                disableDetectors();

                if (networkEnabled) {
                    networkDetector.enqueue(this, "NETWORK_LOCATION_DETECTION", lastLocation);
                } else {
                    coarseDetector.enqueue(this, "COARSE_LOCATION_DETECTION", lastLocation);
                }
            } else {

                // With neither source enabled, backoffCount grows and the task is rescheduled, for
                // example after about 9000 ms the first time.
                final double backoffFactor = GeofenceOrbitController.TIMEOUT_BACKOFF_FACTOR;
                final long tenMin = 600000L;
                final int i = ++this.backoffCount;
                final double tenMinBackoff = Math.pow(backoffFactor, i);
                final long timeout = tenMin - (long) (tenMinBackoff * tenMin);
                scheduleTimeout(timeout);
            }
        }
    }

    /**
     * Turns off the passive and Wi-Fi wakeups, and the transition wakeup when
     * AndroidVersion.isAtLeastOreo holds, then sets state to 0. The network and coarse detectors
     * are left running. Nothing happens if any needed member, including state, is null.
     */
    public final void disableDetectors() {
        final MessageChannel passiveDetector;
        final EngineProperties config;
        final MessageChannel transitionListener;
        final MessageChannel wifiDetector;
        final AtomicInteger state;
        if ((passiveDetector = this.passiveDetector)!=null
                && (config = this.config)!=null
                && (transitionListener = this.transitionListener)!=null
                && (wifiDetector = this.wifiDetector)!=null
                && (state = this.state)!=null
        ) {

            passiveDetector.enqueue(this, "PASSIVE_LOCATION_DETECTION", Boolean.FALSE);

            if (AndroidVersion.isAtLeastOreo(config)) {
                transitionListener.enqueue(this, "GEOFENCE_TRANSITION_EVENT_UPDATE", Boolean.FALSE);
            }

            wifiDetector.enqueue(this, "WIFI_SCAN_WAKEUP", Boolean.FALSE);

            state.set(0);
        }
    }

    /**
     * Arms one wait: it records the deadline, hands OrbitTerminationTask to the timer with the
     * delay, arms the wakeup sources with state 1 and releases the wake lock. Every delay computed
     * in this class passes through here.
     */
    public final void scheduleTimeout(long timeout) {
        final TimedThreadPool timer;
        final OrbitTerminationTask timeoutTask;
        final WakeLockDataService wakeLock;
        if ((timer = this.timer)!=null
            && (timeoutTask = this.timeoutTask)!=null
            && (wakeLock = this.wakeLock)!=null
        ) {
            // The deadline is set before the task is queued, so an early wakeup is compared
            // against this wait and not the previous one.
            this.deadline = System.currentTimeMillis() + timeout;
            timer.executeWithTimeout(timeoutTask, timeout);

            final AtomicInteger state;
            final MessageChannel passiveDetector;
            final EngineProperties config;
            final MessageChannel transitionListener;
            final MessageChannel wifiDetector;
            if ((state = this.state)!=null
                && (passiveDetector = this.passiveDetector)!=null
                && (config = this.config)!=null
                && (transitionListener = this.transitionListener)!=null
                && (wifiDetector = this.wifiDetector)!=null
            ) {

                state.set(1);

                passiveDetector.enqueue(this, "PASSIVE_LOCATION_DETECTION", Boolean.TRUE);

                if (AndroidVersion.isAtLeastOreo(config)) {
                    transitionListener.enqueue(this, "GEOFENCE_TRANSITION_EVENT_UPDATE", Boolean.TRUE);
                }

                wifiDetector.enqueue(this, "WIFI_SCAN_WAKEUP", Boolean.TRUE);

            }
            // The lock is released even if the wakeups could not be armed. This release pairs with
            // the acquire made at start or by OrbitTerminationTask.
            wakeLock.release("DetectTerminationGeofenceOrbit");
        }
    }
}
