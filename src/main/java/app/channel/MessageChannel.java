/*
 * Base for channels that deliver messages on a thread pool named after the concrete class. enqueue
 * fills a pooled or new MessageTask and executes it. The task calls dispatch, which goes to
 * onRelay with the parent as sender when a parent is set, and to onMessage otherwise. close
 * releases the pool and every idle task, then calls onRelease.
 */
package app.channel;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.base.DurableThreadPool;
import app.clientstore.engine.EngineComponent;
import app.clientstore.engine.ResourceHolder;

public abstract class MessageChannel implements ResourceHolder {

	public String tag;
	public EngineComponent context;
	public MessageChannel parent;
	public DurableThreadPool threadPool;
	public ConcurrentLinkedQueue idleTasks = new ConcurrentLinkedQueue();

	public MessageChannel(EngineComponent context) {
		super();
		this.context = context;
		// The constructor dereferences context, so context must not be null.
		this.threadPool = context.getRunners().threadPool(this.getClass().getName().concat(":messageQueueThreadPool"));
	}

	public abstract void onMessage(MessageChannel sender, String label, Object message);

	public abstract void onRelay(MessageChannel sender, String label, Object message);

	public abstract void onRelease();

	public void dispatch(MessageChannel sender, String label, Object message) {
		final MessageChannel parent = this.parent;
		if (parent != null) {
			this.onRelay(parent, label, message);
		} else {
			this.onMessage(sender, label, message);
		}
	}

	@Override
	public void close() {
		this.context = null;
		DurableThreadPool threadPool = this.threadPool;
		if (threadPool != null) {
			threadPool.close();
			this.threadPool = null;
		}
		ConcurrentLinkedQueue queue = this.idleTasks;
		if (queue != null) {
			synchronized (queue) {
				Iterator iterator = queue.iterator();
				while (iterator.hasNext()) {
					((MessageTask) iterator.next()).close();
					iterator.remove();
				}
			}
			// Once idleTasks is null, enqueue returns at once, and tasks that finish their run are
			// not put back in the pool.
			this.idleTasks = null;
		}
		this.parent = null;
		this.tag = null;
		// onRelease is called last, after the pool, tasks, parent and tag have been cleared.
		this.onRelease();
	}

	/**
	 * Synchronized so two callers cannot take the same pooled task. When idleTasks is empty a new
	 * task is made, so the pool grows to peak concurrency.
	 */
	public final synchronized void enqueue(MessageChannel sender, String label, Object message) {
		final ConcurrentLinkedQueue queue = this.idleTasks;
		final DurableThreadPool threadPool = this.threadPool;
		if (queue == null || threadPool == null) {
			return;
		}
		// Tasks in flight are not in idleTasks, so a task taken here is never one that another run
		// is still using.
		final MessageTask task = queue.peek() != null ? (MessageTask) queue.remove() : new MessageTask(this);
		task.sender = sender;
		task.label = label;
		task.message = message;
		threadPool.execute(task);
	}
}
