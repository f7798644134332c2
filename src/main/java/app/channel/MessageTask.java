package app.channel;

import java.util.Queue;

import app.clientstore.engine.ResourceHolder;

/**
 * Reusable carrier for one queued message. After a run it clears its payload and goes back into
 * the target's idleTasks pool.
 */
public final class MessageTask implements Runnable, ResourceHolder {

	public MessageChannel target;
	public MessageChannel sender;
	public String label;
	public Object message;

	public MessageTask(MessageChannel target) {
		super();
		this.target = target;
	}

	@Override
	public void run() {
		MessageChannel target = this.target;
		final MessageChannel sender = this.sender;
		final String label = this.label;
		final Object message = this.message;
		if (target != null) {
			if (sender != null) {
				if (label != null) {
					target.dispatch(sender, label, message);
					// Re-read after dispatch. If the channel was closed in the meantime, its
					// idleTasks is null and the task is not pooled.
					target = this.target;
					Queue queue = target != null ? target.idleTasks : null;
					if (queue != null) {
						this.sender = null;
						this.label = null;
						this.message = null;
						// return this task to the channel's pool for reuse
						queue.add(this);
					}
				}
			}
		}
	}

	@Override
	public void close() {
		target = null;
		sender = null;
		label = null;
		message = null;
	}

}
