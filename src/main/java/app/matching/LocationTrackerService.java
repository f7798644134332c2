/*
 * Receives location fixes, passes each one on either unmatched or through a reused background
 * task, and turns lists of matched path points into time-ordered traces for registered
 * TrackerSession listeners. onAttach must run first, because it takes the thread pool, location
 * provider, router and wake-lock service from the GeomContext. start then holds a wake lock,
 * resets the session state, creates the RouteMatcher and subscribes to the provider; stop undoes
 * those steps. buildTrace adds interpolated fixes at road junctions, drops out-of-order and
 * repeated positions, and hands the result to dispatchTrace, which records it as lastTrace.
 * release nulls the shared fields, and the null checks in the other handlers then make them do
 * nothing.
 */
package app.matching;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import app.base.DurableThreadPool;
import app.base.ListenerComponent;
import app.clientstore.engine.EngineContext;
import app.clientstore.engine.LocationEngine;
import app.location3.LocationData;
import app.log.ErrorLogger;
import app.sensors2.LocationDataService;
import app.sensors2.LocationDataListener;
import app.sensors2.LocationTimeoutListener;
import app.sensors2.WakeLockDataService;
import graph.ModelLatLng;
import graph.ModelLocation;
import graph.ModelPathPoint;
import graph.ModelRoute;
import graph.ModelSegment;
import graph.ModelTrace;
import graph.SegmentId;
import geo.GeoBearing;
import geo.GeoDistance;
import routing.PathRouter;
import tracking.TrackerSession;

/**
  A map matching service that uses a {@link PathRouter} instance
*/
public final class LocationTrackerService extends ListenerComponent implements LocationDataListener, LocationTimeoutListener {

	/**
	 * Set to the current wall-clock time by dispatchTrace on each delivered trace; release nulls
	 * it, which stops dispatching.
	 */
	public AtomicLong lastUpdateTime;
	/**
	 * onLocation reads this only when it is non-zero; the shown code never sets it after
	 * construction.
	 */
	public AtomicLong lastFixTime;
	public ConcurrentLinkedQueue pendingTraces;
	/**
	 * Holds the subscribers; dispatchTrace casts each entry to TrackerSession, and stop empties
	 * the queue.
	 */
	public ConcurrentLinkedQueue traceListeners;
	
	// thread pool for updates
	public DurableThreadPool executor;
	// data service
	public LocationDataService locationProvider;
	// geometry context
	public GeomContext context;
	// last fix handled
	public LocationData lastFix;
	// last normalized trace
	public ModelTrace lastTrace;
	public PathRouter routeModel;
	/**
	 * A single task instance, built in onAttach, that is resubmitted for every accepted fix.
	 */
	public LocationTrackerTask handler;
	public RouteMatcher matcher;
	public WakeLockDataService wakeLockService;
	/**
	 * start resets these four counters to zero.
	 */
	public int updateCount;
	public int sampleCount;
	public int rejectCount;
	public long totalLatency;
	
	/**
		Creates a new instance
	*/
	public LocationTrackerService(){
		// The same name is used as the wake-lock tag and as the tag for logged errors.
		super("LocationEngineTrackerService");
		this.lastUpdateTime = new AtomicLong(0L);
		this.lastFixTime = new AtomicLong(0L);
		this.pendingTraces = new ConcurrentLinkedQueue();
		this.traceListeners = new ConcurrentLinkedQueue();
	}
	
	
	/**
	 * The cast requires a GeomContext, so any other EngineContext throws ClassCastException here.
	 */
	@Override
	public final void onAttach(EngineContext context){
		GeomContext geomContext = (GeomContext)context;
		this.context = geomContext;
		this.executor = geomContext.engine.runners.threadPool("trackerUpdateThreadPool");
		this.handler = new LocationTrackerTask(this);
		LocationEngine engine = geomContext.engine;
		this.locationProvider = engine.locationDataService;
		this.routeModel = geomContext.roadDataService;
		this.wakeLockService = engine.wakeLockDataService;
	}
	
	
	/**
	 * Closes the pool and empties both queues before dropping them, so later calls find null
	 * fields and return early.
	 */
	@Override
	public final void release(){
		this.lastUpdateTime = null;
		this.lastFixTime = null;
		DurableThreadPool pool = this.executor;
		if (pool != null){
			pool.close();
			this.executor = null;
		}
		this.locationProvider = null;
		this.context = null;
		this.lastFix = null;
		this.lastTrace = null;
		ConcurrentLinkedQueue pendingQueue = this.pendingTraces;
		if (pendingQueue != null){
			pendingQueue.clear();
			this.pendingTraces = null;
		}
		ConcurrentLinkedQueue listeners = this.traceListeners;
		if (listeners != null){
			listeners.clear();
			this.traceListeners = null;
		}
		this.routeModel = null;
		this.handler = null;
		this.matcher = null;
		this.wakeLockService = null;
	}
	
	
	/**
	 * Holds the queue's monitor while it walks the entries; each entry produces one logged
	 * exception, and the queue still holds every entry afterwards.
	 */
	public final void flushPending(){
		ConcurrentLinkedQueue pendingQueue = this.pendingTraces;
		if (pendingQueue != null){
			synchronized (pendingQueue){
				Iterator iterator = pendingQueue.iterator();
				while (iterator.hasNext()) {
					try {
						// every queued entry is rejected and logged
						if (iterator.next() != null){
							throw new ClassCastException();
						}
						throw null;
					} catch (Exception ex) {
						ex.printStackTrace();
						ErrorLogger.logError("LocationEngineTrackerService", ex);
					}
				}
			}
		}
	}
	
	
	/**
	 * Acts only when listeners, pool and wake-lock service are all present, meaning after onAttach
	 * and before release. It drops every subscriber, so sessions must register again after the
	 * next start.
	 */
	@Override
	public final void stop(Map settings_){
		ConcurrentLinkedQueue traceListeners = this.traceListeners;
		DurableThreadPool threadPool = this.executor;
		WakeLockDataService wakeLockService = this.wakeLockService;
		if (traceListeners != null && threadPool != null && wakeLockService != null){
			traceListeners.clear();
			LocationDataService locationProvider = this.locationProvider;
			if (locationProvider != null){
				locationProvider.removeLocationListener(this);
				locationProvider.removeTimeoutListener(this);
			}
			threadPool.pause();
			wakeLockService.release("LocationEngineTrackerService");
		}
	}
	
	
	/**
	 * Runs only after onAttach. A fresh RouteMatcher is created here, and onLocation needs it. The
	 * pool is resumed before the provider subscription, so no fix arrives before tasks can run.
	 */
	@Override
	public final void start(Map settings_){
		WakeLockDataService wakeLockService = this.wakeLockService;
		GeomContext context = this.context;
		DurableThreadPool threadPool = this.executor;
		if (wakeLockService != null && context != null && threadPool != null){
			wakeLockService.acquire("LocationEngineTrackerService");
			this.lastFix = null;
			this.lastTrace = null;
			this.updateCount = 0;
			this.sampleCount = 0;
			this.rejectCount = 0;
			this.totalLatency = 0L;
			this.matcher = new RouteMatcher(context);
			threadPool.resume();
			LocationDataService locationProvider = this.locationProvider;
			if (locationProvider != null){
				locationProvider.addLocationListener(this);
				locationProvider.addTimeoutListener(this);
			}
		}
	}
	
	
	/**
	 * Fixes with fixTime above 15000 are ignored. Each kept fix updates the store's lat1/lon1
	 * under the router's lock, because the background task can use the same router.
	 */
	@Override
	public final void onLocation(LocationData loc){
		PathRouter routeModel = this.routeModel;
		RouteMatcher matcher = this.matcher;
		AtomicLong lastFixTime = this.lastFixTime;
		DurableThreadPool threadPool = this.executor;
		LocationTrackerTask handler = this.handler;
		// matcher exists only after start and release nulls the rest, so fixes outside a started
		// session are dropped.
		if (routeModel != null && matcher != null && lastFixTime != null && threadPool != null && handler != null){
			boolean ignorable = (loc.fixTime > 15000L);
			if (!ignorable){
				double lat = loc.latitude;
				// get longitude
				double lon = loc.longitude;
				synchronized (routeModel){
					GeomManager manager = routeModel.store;
					if (manager != null){
						manager.lat1 = lat;
						manager.lon1 = lon;
					}
				}
				// pass the fix on unmatched when the matcher has no latency window and the running
				// match started over a second ago
				if (!(matcher.updateWindow > 0.0) && lastFixTime.get() != 0L && System.currentTimeMillis() - lastFixTime.get() > 1000L){
					ModelTrace trace = new ModelTrace(loc);
					// notify
					this.dispatchTrace(trace);
					return;
				}
				// store last fix of non-ignorable locations
				this.lastFix = loc;
				// lastFix is assigned before the pool is drained and the same handler is submitted
				// again.
				threadPool.drain();
				// submit new
				threadPool.execute(handler);
			}
		}
	}
	
	
	/**
	 * Each point is kept only if its millisecond time is strictly after the last kept time and
	 * before the next point's time. Before a kept point, one synthetic fix is added at each
	 * junction of the route leading to it. Empty or null input, or a missing router, produces no
	 * dispatch.
	 */
	public final void buildTrace(List trace){
		PathRouter routeModel = this.routeModel;
		if (routeModel != null){
			int len = (trace != null ? trace.size() : 0);
			if (len > 0){
				List normalized = new ArrayList();
				// The previously dispatched trace sets the lower time bound, so points at or
				// before it are skipped.
				LocationData lastLoc = this.lastTrace;
				long lastTime = (lastLoc != null ? lastLoc.time : 0L);
				
				int i = 0;
				while (i < len){
					ModelPathPoint point = (ModelPathPoint)trace.get(i);
					long pointTime = (long)(point.getTimestampSec() * 1000.0);
					i++;
					// look ahead one
					long nextTime = (i < (len - 1)) ? (long)(((ModelPathPoint)trace.get(i)).getTimestampSec() * 1000.0) : Long.MAX_VALUE;
					if (pointTime > lastTime && pointTime < nextTime){
						List leg;
						// build and add fixes for each leg of this part of route
						GeomManager store = routeModel.store;
						if (store != null){
							ModelRoute route = routeModel.getRoute(point);
							SegmentId[] segmentKeys = (route != null) ? route.segmentKeys : null;
							int keyCount = (segmentKeys != null) ? segmentKeys.length : 0;
							// A route with k segment keys has k - 1 junctions; for example, 3 keys
							// give 2 synthetic fixes, and fewer than 2 keys give none.
							if (keyCount > 1){
								// get last point
								ModelPathPoint last = point.parent;
								ModelSegment segment = point.segment;
								if (last != null && segment != null){
									List normLeg = new ArrayList();
									Double routeLength = route.length;
									if (routeLength != null){
										// The distance from the parent point to the end of its
										// segment is cached on the parent, so later points sharing
										// it reuse the value.
										if (last.distanceToSegmentEnd == null){
											ModelSegment lastSegment = last.segment;
											if (lastSegment != null){
												last.distanceToSegmentEnd = GeoDistance.haversineDistance(last, lastSegment.endNode);
											}
										}
										double lastLegTime = last.distanceToSegmentEnd / last.segment.speed;
										double pointLegTime = point.getSegmentOffset() / segment.speed + lastLegTime;
										double shortest = routeLength + pointLegTime;
										double conFactor;
										// conFactor scales modelled times to the observed gap.
										// Example: points 20 s apart with shortest 40 give 20 / 40
										// = 0.5. A ratio at or below 0.001, or a non-positive
										// shortest, sets it to 0, which places every junction fix
										// at the parent's timestamp.
										if (!(shortest > 0.0) || (conFactor = Math.max(1.0, point.getTimestampSec() - last.getTimestampSec()) / shortest) <= 0.001){
											conFactor = 0.0;
										}
										double step = lastLegTime * conFactor;
										double baseTime = last.getTimestampSec() + step;
										Long nanos = last.getElapsedRealtimeNanos();
										if (nanos != null){
											// nanos is in nanoseconds while step is in seconds, so 1.5
											// s adds 1,500,000,000.
											nanos = nanos + (long)(step * 1E09);
										}
										int j = 1;
										while (j < keyCount){
											ModelSegment seg1 = store.getSegment(segmentKeys[j - 1]);
											ModelSegment seg2 = store.getSegment(segmentKeys[j]);
											double turnWeight = GeoBearing.getTurnWeight(seg1, seg2);
											double travelTime = GeoBearing.getTravelTime(seg2);
											// Example with conFactor 0.5, step 2, turnWeight 2 and
											// travelTime 10: halfTurn = 0.5 * 0.5 * 2 + 2 = 2.5.
											// The next step becomes (1 + 10) * 0.5 + 2.5 = 8.
											double halfTurn = conFactor * 0.5 * turnWeight + step;
											double legTs = baseTime + halfTurn;
											if (nanos != null){
												nanos = nanos + (long)(halfTurn * 1E09);
											}
											// place the fix at the end node of the first segment
											ModelLatLng junction = seg1.endNode;
											double junctionLat = junction.latRad;
											double junctionLon = junction.lngRad;
											// Example: segment speeds 10 and 20 average to 15, and
											// conFactor 2 gives 7.5. A conFactor below 1 leaves
											// the average unchanged.
											double speed = (seg1.speed + seg2.speed) * 0.5 / Math.max(1.0, conFactor);
											double bearing1 = GeoBearing.bearing(seg1);
											// Shifting by 2π keeps the turn within [-π, π], so
											// half of it points between the two bearings. Example:
											// bearings 3.0 and -2.5 give -5.5 + 2π ≈ 0.783, so
											// heading ≈ 3.392.
											double turn = GeoBearing.bearing(seg2) - GeoBearing.bearing(seg1);
											if (turn > Math.PI){
												turn -= 2.0 * Math.PI;
											}
											else if (turn < (-Math.PI)){
												turn += 2.0 * Math.PI;
											}
											double heading = turn * 0.5 + bearing1;
											// wrap into [-pi, pi]
											if (heading > Math.PI){
												// Example: heading 3.392 gives floor(6.533 / 6.283)
												// = 1, so one turn is removed and the heading
												// becomes ≈ -2.892.
												heading -= Math.floor((heading - (-Math.PI)) / (2.0 * Math.PI)) * (2.0 * Math.PI);
											}
											else if (heading < (-Math.PI)){
												heading = Math.floor((Math.PI - heading) / (2.0 * Math.PI)) * (2.0 * Math.PI) + heading;
											}
											// Junction fixes have their accuracy clamped to 5–30,
											// while the original point at 344 gets only the lower
											// bound of 5.
											double acc = Math.min(Math.max(5.0, point.getSampleDistance().doubleValue()), 30.0);
											normLeg.add(new ModelLocation(junctionLat, junctionLon, 0.0, speed, heading, acc, legTs, nanos));
											step = (turnWeight * 0.5 + travelTime) * conFactor + halfTurn;
											nanos = nanos + (long)(step * 1E09);
											j++;
											baseTime = legTs + step;
										}
									}
									leg = normLeg;
								}
								else leg = null;
							}
							else leg = null;
						}
						else leg = null;
						int pLen = (leg != null) ? leg.size() : 0;
						if (pLen > 0){
							// add the interpolated fixes that fall in time order
							int k = 0;
							while (k < pLen){
								ModelLocation loc = (ModelLocation)leg.get(k);
								long locTime = (long)(loc.timestampSec * 1000.0);
								k++;
								// The last leg fix is bounded by the point's own time, so every
								// synthetic fix is placed before the point it leads to.
								long nextLocTime = (k < (pLen - 1)) ? (long)(((ModelLocation)leg.get(k)).timestampSec * 1000.0) : pointTime;
								if (locTime > lastTime && locTime < nextLocTime){
									normalized.add(loc);
									lastTime = locTime;
									continue;
								}
							}
						}
						// add the original
						double derivedLat = point.latRad;
						double derivedLon = point.lngRad;
						double altitude = point.getAltitude();
						double speed = point.getSpeed();
						double heading = point.getBearing();
						double acc = Math.max(5.0, point.getSampleDistance().doubleValue());
						double timestampSec = point.getTimestampSec();
						long elapsedRealtimeNanos = point.getElapsedRealtimeNanos();
						normalized.add(new ModelLocation(derivedLat, derivedLon, altitude, speed, heading, acc, timestampSec, elapsedRealtimeNanos));
						lastTime = pointTime;
						continue;
					}
				}
				int normLen = normalized.size();
				if (normLen > 0){
					// The last normalized location becomes the trace head before duplicates are
					// removed. Walking backwards keeps the latest occurrence of each exact
					// latRad/lngRad text pair, and removing by index stays valid because lower
					// indices do not shift.
					int k = (normLen - 1);
					ModelLocation last = (ModelLocation)normalized.get(k);
					ModelTrace normalizedTrace = new ModelTrace(last);
					HashSet unique = new HashSet();
					for (; k > -1; k--){
						ModelLatLng loc = (ModelLocation)normalized.get(k);
						if (!(unique.add(loc.latRad + "," + loc.lngRad))){
							normalized.remove(k);
							normLen--;
						}
					}
					List samples = new ArrayList();
					for (k=0; k < normLen; k++){
						ModelLocation loc = (ModelLocation)normalized.get(k);
						samples.add(new ModelTrace(loc));
					}
					normalizedTrace.samples = samples;
					// notify
					this.dispatchTrace(normalizedTrace);
				}
			}
		}
	}
	
	
	/**
	 * Removes and then re-adds both subscriptions on the provider, renewing them after a timeout.
	 */
	@Override
	public final void onTimeout() {
		LocationDataService locationProvider = this.locationProvider;
		if (locationProvider != null){
			locationProvider.removeLocationListener(this);
			locationProvider.removeTimeoutListener(this);
		}
		locationProvider = this.locationProvider;
		if (locationProvider != null){
			locationProvider.addLocationListener(this);
			locationProvider.addTimeoutListener(this);
		}
	}
	
	
	/**
	 * A trace without samples gets a one-element list holding itself. Each listener runs inside
	 * its own try, so a failing listener, or one that is not a TrackerSession, is logged and the
	 * rest are still notified.
	 */
	public final void dispatchTrace(ModelTrace trace){
		AtomicLong lastTime = this.lastUpdateTime;
		ConcurrentLinkedQueue traceListeners = this.traceListeners;
		if (lastTime != null && traceListeners != null){
			lastTime.set(System.currentTimeMillis());
			this.lastTrace = trace;
			if (trace.samples == null){
				List samples = new ArrayList(1);
				samples.add(trace);
				trace.samples = samples;
			}
			synchronized (traceListeners){
				Iterator iterator = traceListeners.iterator();
				while (iterator.hasNext()) {
					try {
						((TrackerSession)iterator.next()).onLocationUpdate(trace);
					} catch (Exception ex) {
						ex.printStackTrace();
						ErrorLogger.logError("LocationEngineTrackerService", ex);
					}
				}
			}
		}
	}
}
