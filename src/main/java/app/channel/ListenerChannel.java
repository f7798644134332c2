/*
 * Base for channels that ignore direct and relayed messages and instead push location updates to
 * each ClientRegistry in the engine subscription's batch queue, logging any that throws. Releasing
 * clears the label and then calls the subclass's onStop.
 */
package app.channel;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.clientstore.ClientRegistry;
import app.clientstore.engine.EngineComponent;
import app.clientstore.engine.EngineListener;
import app.location3.LocationData;
import app.log.ErrorLogger;

public abstract class ListenerChannel extends MessageChannel {

	public String label;

	public ListenerChannel(EngineComponent context, String tag) {
		super(context);
		this.label = tag;
	}

	@Override
	public final void onMessage(MessageChannel sender, String label, Object message) {}

	@Override
	public final void onRelay(MessageChannel sender, String label, Object message) {}

	@Override
	public final void onRelease() {
		label = null;
		onStop();
	}

	public final void notifyListeners(LocationData location) {
		EngineComponent context = this.context;
		// Both context and subscription may be null, for example after MessageChannel.close clears
		// context, and then nothing is sent.
		EngineListener subscription = context != null ? context.engine.subscription : null;
		ConcurrentLinkedQueue listeners = context != null && subscription != null ? subscription.batchQueue : null;
		if (listeners != null) {
			synchronized (listeners) {
				if (listeners.peek() != null) {
					Iterator iterator = listeners.iterator();
					while (iterator.hasNext()) {
						try {
							((ClientRegistry) iterator.next()).onUpdate(location);
						} catch (Exception e) {
							e.printStackTrace();
							ErrorLogger.logError("LocationEngine", e);
						}
					}
				}
			}
		}
	}

	public final void setLabel(final String label) {
		final String currentLabel = this.label;
		// Nothing changes once the label is null, as after release, or when it already equals the
		// new one. For example, with label "a", setLabel("a") does nothing and setLabel("b")
		// stores "b".
		if (currentLabel == null || currentLabel.equals(label)) {
			return;
		}
		this.label = label;
	}

	public abstract void onStop();

	public abstract void onStart();

}
