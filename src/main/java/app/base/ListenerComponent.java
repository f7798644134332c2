/*
 * Base for components whose BaseListener lifecycle calls become messages run on their own
 * ControlDispatcher. attach must come first, because it creates the dispatcher; before that,
 * close, onStart, onStop, flush and post do nothing. onStart, onStop or flush, and close post the
 * fixed codes that ControlDispatcher.handle turns into start, stop and dispose. notifyListeners
 * tells the listeners about each change in activation.
 */
package app.base;

import app.clientstore.engine.BaseListener;
import app.clientstore.engine.EngineContext;
import app.geofence2.GeofenceController;
import app.log.ErrorLogger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class ListenerComponent extends BaseListener {
    public ControlDispatcher dispatcher;
    /**
     * Holds GeofenceController objects. notifyListeners casts each one, so an element of another
     * type causes a ClassCastException that is caught and logged.
     */
    public ConcurrentLinkedQueue listeners = new ConcurrentLinkedQueue<>();
    public String tag;
    /**
     * When true, stopping does not pause the pool, so messages posted while the component is
     * stopped still run.
     */
    public final boolean sticky;

    public ListenerComponent(String tag) {
        this(tag, false);
    }

    @Override
    public final void close() {
        QueuedDispatcher dispatcher = this.dispatcher;
        if (dispatcher != null) {
            dispatcher.post(2147483644, null);
        }
    }

    /**
     * Locking the queue keeps close-time clearing out while listeners are being called. A listener
     * that throws is logged, and the listeners after it are still called.
     */
    public final void notifyListeners(boolean active) {
        ConcurrentLinkedQueue listeners = this.listeners;
        if (listeners != null) {
            synchronized (listeners) {
                Iterator iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    try {
                        ((GeofenceController) iterator.next()).setActive(active);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorLogger.logError(tag, e);
                    }
                }
            }
        }
    }

    @Override
    public final void onStart(Map map) {
        QueuedDispatcher dispatcher = this.dispatcher;
        if (dispatcher != null) {
            // Resume must come before the post: while the pool state is 1, obtainTask returns
            // null and the start message would be dropped.
            if (!sticky) {
                DurableThreadPool pool = dispatcher.pool;
                if (pool != null) {
                    pool.resume();
                }
            }
            dispatcher.post(2147483646, map);
        }
    }

    public ListenerComponent(String tag, boolean sticky) {
        this.tag = tag;
        this.sticky = sticky;
    }

    public final void post(int code, Object payload) {
        QueuedDispatcher dispatcher = this.dispatcher;
        if (dispatcher != null) {
            dispatcher.post(code, payload);
        }
    }

    /**
     * The dispatcher exists before onAttach runs, so a subclass can already post from onAttach.
     */
    public final void attach(EngineContext context) {
        dispatcher = new ControlDispatcher(this, context);
        onAttach(context);
    }

    /**
     * By default, codes other than the three lifecycle codes are ignored.
     */
    public void onMessage(int code, Object payload) {
    }

    public abstract void onAttach(EngineContext context);

    @Override
    public final void onStop(Map map) {
        QueuedDispatcher dispatcher = this.dispatcher;
        if (dispatcher != null) {
            dispatcher.post(2147483645, map);
        }
    }

    @Override
    public final void flush() {
        // Stops with a null map, which ControlDispatcher passes on to stop unchanged.
        onStop(null);
    }
}
