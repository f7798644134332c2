/*
 * Classifies activity in rounds of three tracker samples. start takes the wake lock, resets the
 * classifiers, resumes both pools and posts event 0. onMessage then resets the buffer and
 * registers with the ActivityTracker. onSample buffers samples until the third, runs the
 * classifiers, adds derived WALKING and HOLDING entries, hands the result to the inactivity
 * monitors and unregisters. Each round ends by scheduling ActivityServiceStarter, at once or with
 * a 5000 timeout depending on currentState, and by releasing the wake lock, which the starter
 * takes again.
 */
package app.activity2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import activity.data.ActivityTracker;
import app.base.DurableThreadPool;
import app.base.ListenerComponent;
import app.base.PoolRegistry;
import app.base.TimedThreadPool;
import app.clientstore.engine.EngineContext;
import app.inactivity.InactivityMonitor;
import app.listeners.QueueUtil;
import app.log.ErrorLogger;
import app.model.ActivityData;
import app.model.ActivityDataArray;
import app.motion.Classifier;
import app.motion.StationaryClassifier;
import app.sensors2.WakeLockDataService;

public final class LocationEngineActivityService extends ListenerComponent {

	/**
	 * Number of further rounds to run back to back; it is passed to the classifiers as
	 * numActivityWindows and read back after they run.
	 */
	public int currentState;
	/**
	 * Samples received since the round began; only the value 3 triggers classification.
	 */
	public int sampleCount;
	/**
	 * Null until the first round and after release; onSample drops samples while it is null.
	 */
	public ArrayList activityBuffer;

	public ActivityTracker dataService;
	public WakeLockDataService wakeLock;
	public TimedThreadPool updateThreadPool;
	public DurableThreadPool updateNowThreadPool;

	/**
	 * Filled in onAttach. classify runs in list order on one shared result, so later classifiers
	 * see what earlier ones wrote.
	 */
	public ArrayList activityProcessors = new ArrayList();
	public ConcurrentLinkedQueue inactivityMonitors = new ConcurrentLinkedQueue();
	public ActivityServiceStarter updateTask;

	public LocationEngineActivityService() {
		super("LocationEngineActivityService");
	}

	@Override
	public final void start(Map input) {
		final WakeLockDataService wakeLock = this.wakeLock;
		final TimedThreadPool updateThreadPool = this.updateThreadPool;
		final DurableThreadPool updateNowThreadPool = this.updateNowThreadPool;
		// Any of these being null means onAttach has not run or release has, and then no wake lock
		// is taken.
		if (wakeLock == null || updateThreadPool == null || updateNowThreadPool == null) {
			return;
		}

		wakeLock.acquire("LocationEngineActivityService");

		ArrayList processors = this.activityProcessors;
		if (processors != null) {
			// A new start begins with no back-to-back rounds pending.
			currentState = 0;
			int size = processors.size();
			for (int i = 0; i < size; i++) {
				((Classifier) processors.get(i)).reset();
			}
		}
		updateThreadPool.resume();
		updateNowThreadPool.resume();

		// Event 0 is the only event onMessage acts on, and it opens the first round.
		post(0, null);
	}

	@Override
	public final void stop(Map input) {
		final ConcurrentLinkedQueue inactivityMonitors = this.inactivityMonitors;
		final TimedThreadPool updateThreadPool = this.updateThreadPool;
		final DurableThreadPool updateNowThreadPool = this.updateNowThreadPool;
		final WakeLockDataService wakeLock = this.wakeLock;
		if (inactivityMonitors == null || updateThreadPool == null || updateNowThreadPool == null || wakeLock == null) {
			return;
		}

		inactivityMonitors.clear();
		unregisterFromDataService();
		updateThreadPool.pause();
		updateNowThreadPool.pause();

		wakeLock.release("LocationEngineActivityService");
	}

	@Override
	public final void onMessage(int event, Object payload) {
		if (event != 0) {
			return;
		}
		final ActivityTracker dataService = this.dataService;
		if (dataService == null) {
			return;
		}

		sampleCount = 0;
		// The capacity matches the three samples that one round collects.
		activityBuffer = new ArrayList(3);

		final ConcurrentLinkedQueue updateListeners = dataService.updateListeners;
		if (updateListeners != null) {
			synchronized (updateListeners) {
				// The tracker is started only when this listener was newly added and sits at the
				// head of the queue.
				if (QueueUtil.addIfAbsent(updateListeners, this)) {
					if (updateListeners.peek() == this) {
						dataService.start(null);
					}
				}
			}
		}
		// Added every round and removed by unregisterFromDataService when the round ends.
		dataService.addPendingRound(this);
	}

	public final void onSample(ActivityDataArray activity) {
		final ArrayList activityBuffer = this.activityBuffer;
		if (activityBuffer == null) {
			return;
		}
		activityBuffer.add(activity);

		// Samples one and two are only buffered. After the third, the count keeps rising past 3,
		// so later samples are buffered but never classified until onMessage resets the count to
		// 0.
		if (++this.sampleCount == 3) {
			ActivityData tiltingObject = null;
			ActivityData onFootObject = null;

			final ActivityDataArray tempResult = new ActivityDataArray();
			final ArrayList activityProcessors = this.activityProcessors;
			if (activityProcessors != null) {
				// Classifiers start from currentState and may overwrite it; the value they leave
				// decides how the next round is scheduled.
				tempResult.numActivityWindows = currentState;
				int size = activityProcessors.size();
				for (int i = 0; i < size; i++) {
					((Classifier) activityProcessors.get(i)).classify(activityBuffer, tempResult);
				}
			}

			final TreeSet activityDataSet = tempResult.activityDataSet;
			if (activityDataSet != null && activityDataSet.size() > 0) {
				// The loop stops once both an ON_FOOT and a TILTING entry are held. Until then, a
				// later entry of the same type replaces an earlier one in set order.
				Iterator tempIterator = activityDataSet.iterator();
				while (tempIterator.hasNext()) {
					ActivityData tempData = (ActivityData) tempIterator.next();
					if (tempData.detectedActivity == ActivityType.ON_FOOT) {
						onFootObject = tempData;
					} else if (tempData.detectedActivity == ActivityType.TILTING) {
						tiltingObject = tempData;
					}
					if (onFootObject != null && tiltingObject != null) {
						break;
					}
				}
				// WALKING and HOLDING are added only after the iteration ends, each copying the
				// confidence and timestamp of its ON_FOOT or TILTING source.
				if (onFootObject != null) {
					ActivityData walking = new ActivityData();
					walking.detectedActivity = ActivityType.WALKING;
					walking.confidence = onFootObject.confidence;
					walking.timestamp = onFootObject.timestamp;
					activityDataSet.add(walking);
				}
				if (tiltingObject != null) {
					ActivityData holding = new ActivityData();
					holding.detectedActivity = ActivityType.HOLDING;
					holding.confidence = tiltingObject.confidence;
					holding.timestamp = tiltingObject.timestamp;
					activityDataSet.add(holding);
				}
			}

			final ConcurrentLinkedQueue inactivityMonitors = this.inactivityMonitors;
			if (inactivityMonitors != null) {
				// A monitor that throws is logged, and the remaining monitors still receive the
				// result.
				synchronized (inactivityMonitors) {
					Iterator iterator = inactivityMonitors.iterator();
					while (iterator.hasNext()) {
						try {
							((InactivityMonitor) iterator.next()).onActivityData(tempResult);
						} catch (Exception e) {
							e.printStackTrace();
							ErrorLogger.logError("LocationEngineActivityService", e);
						}
					}
				}
			}

			// Leaving the tracker here means the next round's onMessage registers this service
			// again.
			unregisterFromDataService();
			int newState = tempResult.numActivityWindows;

			final TimedThreadPool updateThreadPool = this.updateThreadPool;
			final DurableThreadPool updateNowThreadPool = this.updateNowThreadPool;
			final ActivityServiceStarter updateTask = this.updateTask;
			final WakeLockDataService wakeLock = this.wakeLock;
			// Example: if the classifiers leave 3, currentState becomes 2 and the task runs at
			// once. If later rounds leave the value unchanged, they give 1 and then 0, both still
			// at once. The round after that leaves 0 and waits for the 5000 timeout.
			if (updateThreadPool != null && updateNowThreadPool != null && updateTask != null && wakeLock != null) {
				currentState = newState;
				if (newState == 0) {
					updateThreadPool.executeWithTimeout(updateTask, 5000);
				} else {
					currentState -= 1;
					updateNowThreadPool.execute(updateTask);
				}
				// Skipped if any pool, the task or the wake lock has been released.
				wakeLock.release("LocationEngineActivityService");
			}
		}
	}

	/**
	 * Detaches this service: it removes itself as an update listener and from pendingRounds.
	 */
	public final void unregisterFromDataService() {
		// This is null after release, which makes the method do nothing.
		final ActivityTracker dataService = this.dataService;
		if (dataService == null) {
			return;
		}
		dataService.removeUpdateListener(this);
		final ConcurrentLinkedQueue pendingRounds = dataService.pendingRounds;
		if (pendingRounds != null) {
			synchronized (pendingRounds) {
				QueueUtil.removeIfPresent(pendingRounds, this);
			}
		}
	}

	/**
	 * The context must be an ActivityServiceContext. Both pools are looked up by name in the
	 * engine's pool registry, and ActivityTracker is added before StationaryClassifier, which is
	 * the order classify runs in.
	 */
	@Override
	public final void onAttach(EngineContext context) {
		final ActivityServiceContext serviceContext = (ActivityServiceContext) context;
		final PoolRegistry engine = serviceContext.engine.runners;
		this.updateThreadPool = engine.timedPool("activityDataUpdateThreadPool");
		this.updateNowThreadPool = engine.threadPool("activityDataUpdateNowThreadPool");
		this.updateTask = new ActivityServiceStarter(this);
		this.activityProcessors.add(new app.motion.ActivityTracker(serviceContext));
		this.activityProcessors.add(new StationaryClassifier(serviceContext));
		this.dataService = serviceContext.dataService;
		this.wakeLock = serviceContext.engine.wakeLockDataService;
	}

	@Override
	public final void release() {
		// With the tracker gone, onMessage and unregisterFromDataService return early from here
		// on.
		this.dataService = null;

		final DurableThreadPool updateNowThreadPool = this.updateNowThreadPool;
		if (updateNowThreadPool != null) {
			updateNowThreadPool.close();
			this.updateNowThreadPool = null;
		}
		final ArrayList activityProcessors = this.activityProcessors;
		if (activityProcessors != null) {
			Iterator iterator = activityProcessors.iterator();
			// Each classifier is closed before it is removed, and the list itself is dropped
			// afterwards.
			while (iterator.hasNext()) {
				((Classifier) iterator.next()).close();
				iterator.remove();
			}
			this.activityProcessors = null;
		}
		final ArrayList activityBuffer = this.activityBuffer;
		if (activityBuffer != null) {
			activityBuffer.clear();
			this.activityBuffer = null;
		}
		final ConcurrentLinkedQueue inactivityMonitors = this.inactivityMonitors;
		if (inactivityMonitors != null) {
			inactivityMonitors.clear();
			this.inactivityMonitors = null;
		}

		this.updateTask = null;

		final TimedThreadPool updateThreadPool = this.updateThreadPool;
		if (updateThreadPool != null) {
			updateThreadPool.close();
			this.updateThreadPool = null;
		}
		this.wakeLock = null;
	}

}
