/*
 * Keeps a set of GeofenceCallback objects, each stamped with the time it was added, and ties the
 * listener's lifecycle to that set. The first callback added triggers onStart, and removing the
 * last one triggers onStop. Both methods lock the queue, so the duplicate check, the change and
 * the empty test happen as one step.
 */
package geofence2;

import app.clientstore.engine.BaseListener;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class CallbackRegistry extends BaseListener {

    /**
     * Holds CallbackEntry objects, matched by callback identity rather than equals.
     */
    public ConcurrentLinkedQueue queue = new ConcurrentLinkedQueue();

    public void onReset() {

    }

    public final void removeCallback(GeofenceCallback callback) {
        ConcurrentLinkedQueue queue = this.queue;
        if (queue != null) {
            synchronized(queue) {
                Iterator iterator = queue.iterator();
                while (iterator.hasNext()) {
                    CallbackEntry entry = (CallbackEntry)iterator.next();
                    if (entry.callback == callback) {
                        iterator.remove();
                        // Stops only when this removal left the queue empty.
                        if (queue.peek() == null) {
                            this.onStop(null);
                        }
                        break;
                    }
                }
            }
        }
    }

    public final void addCallback(GeofenceCallback callback) {
        ConcurrentLinkedQueue queue = this.queue;
        if (queue != null) {
            synchronized(queue) {
                Iterator iterator = queue.iterator();
                while (iterator.hasNext()) {
                    CallbackEntry entry = (CallbackEntry)iterator.next();
                    if (entry.callback == callback) {
                        return;
                    }
                }
                CallbackEntry entry = new CallbackEntry(callback, System.currentTimeMillis());
                queue.add(entry);
                // The new entry is at the head only when the queue was empty before, so onStart
                // runs once for each change from empty to non-empty.
                if (queue.peek() == entry) {
                    this.onStart(null);
                }
            }
        }
    }

    @Override
    public final void release() {
        if (queue != null) {
            queue.clear();
            // With the queue null, later addCallback and removeCallback calls do nothing.
            queue = null;
        }
        this.onReset();
    }

}
