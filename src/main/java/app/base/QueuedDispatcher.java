/*
 * Runs messages made of an integer code and a payload on a named DurableThreadPool, wrapping each
 * one in a RecyclableTask. post reuses a task from recycled or creates one, sets its code and
 * payload, and passes it to pool.execute. When the task runs, it calls handle and puts itself back
 * in recycled. close shuts the pool, detaches the idle tasks and then calls onDetach.
 */
package app.base;

import app.clientstore.engine.EngineContext;
import app.clientstore.engine.ResourceHolder;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class QueuedDispatcher implements ResourceHolder {
    public ConcurrentLinkedQueue recycled = new ConcurrentLinkedQueue<>();
    public DurableThreadPool pool;

    @Override
    public final void close() {
        DurableThreadPool pool = this.pool;
        if (pool != null) {
            pool.close();
            this.pool = null;
        }

        ConcurrentLinkedQueue recycled = this.recycled;
        if (recycled != null) {
            synchronized (recycled) {
                Iterator iterator = recycled.iterator();
                while (iterator.hasNext()) {
                    RecyclableTask task = (RecyclableTask) iterator.next();
                    // Only idle tasks are detached here. A task that is running keeps its owner,
                    // finds recycled null when it finishes and is not put back in the queue.
                    task.owner = null;
                    task.payload = null;
                    iterator.remove();
                }
            }
            this.recycled = null;
        }

        onDetach();
    }

    /**
     * Synchronized, so taking a task from recycled and setting its fields happen as one step. The
     * message is dropped when the dispatcher is closed, and also when the pool is paused, because
     * execute then refuses it.
     */
    public final synchronized void post(int code, Object payload) {
        ConcurrentLinkedQueue recycled = this.recycled;
        DurableThreadPool pool = this.pool;
        if (recycled != null && pool != null) {
            RecyclableTask task;
            if (recycled.peek() != null) {
                task = (RecyclableTask) recycled.remove();
            } else {
                task = new RecyclableTask(this);
            }

            task.code = code;
            task.payload = payload;
            pool.execute(task);
        }
    }

    public QueuedDispatcher(EngineContext context, String name) {
        pool = context.getRunners().threadPool(name);
    }

    public abstract void handle(int code, Object payload);

    public abstract void onDetach();
}
