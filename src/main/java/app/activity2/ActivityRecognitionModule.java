/*
 * Creates one ActivityStateMachine per session and registers this module in that machine's
 * listener queue. Results passed to dispatchActivity go to each entry in this module's own
 * listener queue as ActivityServiceController calls. A listener that throws is logged and the rest
 * still run. onCleared empties and drops that queue, after which dispatchActivity does nothing.
 */
package app.activity2;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import activity.ActivityServiceController;
import app.channel.ListenerChannel;
import app.clientstore.engine.EngineComponent;
import app.clientstore.engine.EngineRequest;
import app.listeners.QueueUtil;
import app.log.ErrorLogger;
import app.model.ActivityDataArray;
import app.state.ActivityStateMachine;

public final class ActivityRecognitionModule extends EngineRequest {

	public ConcurrentLinkedQueue listeners;

	public ActivityRecognitionModule(ActivityServiceContext context) {
		super(context);
		this.listeners = new ConcurrentLinkedQueue();
	}

	@Override
	public final ListenerChannel createSession(EngineComponent context) {
		final ActivityServiceContext activityServiceContext = (ActivityServiceContext) context;
		final ActivityStateMachine stateMachine = new ActivityStateMachine(activityServiceContext);
		final ConcurrentLinkedQueue listeners = stateMachine.listeners;
		if (listeners != null) {
			// The module is added while the queue's monitor is held, and the state machine is
			// returned whether or not it has a queue.
			synchronized (listeners) {
				QueueUtil.addIfAbsent(listeners, this);
				return stateMachine;
			}
		}
		return stateMachine;
	}

	@Override
	public final void onCleared() {
		final ConcurrentLinkedQueue listeners = this.listeners;
		if (listeners != null) {
			listeners.clear();
			this.listeners = null;
		}
	}

	public final void dispatchActivity(ActivityDataArray result) {
		final ConcurrentLinkedQueue listeners = this.listeners;
		if (listeners != null) {
			// The monitor is held for the whole fan-out, so changes that lock the same queue wait
			// until every listener has been called.
			synchronized (listeners) {
				Iterator iterator = listeners.iterator();
				while (iterator.hasNext()) {
					try {
						((ActivityServiceController) iterator.next()).broadcastActivities(result);
					} catch (Exception e) {
						e.printStackTrace();
						ErrorLogger.logError("LocationEngineActivityModule", e);
					}
				}
			}
		}
	}

}
