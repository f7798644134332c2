/*
 * Serves as a base for geofence consumers that mirror the GeofenceManager's fences and keep a
 * queue of ResultCallback listeners. onAttach takes the manager from the context, and onStart then
 * calls start, resets the subclass, hands it a copy of all current fences and registers this
 * object as a manager listener. onStop calls stop, resets the subclass again and unregisters.
 * release drops the manager and the listener queue, then runs onReset as a hook for subclasses.
 */
package geofence2;

import app.clientstore.engine.BaseListener;
import app.listeners.QueueUtil;
import geofence.GeofenceContext;
import geofence.GeofenceListener;
import geofence.GeofenceManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class GeofenceServiceBase extends BaseListener implements GeofenceListener {

    public GeofenceManager source;
    /**
     * Holds ResultCallback objects; addListener and removeListener lock the queue itself around
     * each change.
     */
    public ConcurrentLinkedQueue listeners = new ConcurrentLinkedQueue();

    public abstract void removeAllGeofences();

    public abstract void onGeofencesLoaded(ArrayList geofences);

    public void onReset() {

    }

    public final void addListener(ResultCallback listener) {
        ConcurrentLinkedQueue listeners = this.listeners;
        if (listeners != null) {
            synchronized (listeners) {
                QueueUtil.addIfAbsent(listeners, listener);
            }
        }
    }

    public final void removeListener(ResultCallback listener) {
        ConcurrentLinkedQueue listeners = this.listeners;
        if (listeners != null) {
            synchronized (listeners) {
                QueueUtil.removeIfPresent(listeners, listener);
            }
        }
    }

    /**
     * Must run before onStart, since onStart and onStop do nothing while source is null.
     */
    public final void onAttach(GeofenceContext context) {
        this.source = context.geofenceManager;
    }

    /**
     * removeAllGeofences runs before loading so subclasses reset first. onGeofencesLoaded is
     * skipped when there are no geofences, and registration comes last.
     */
    @Override
    public final void onStart(Map attr) {
        GeofenceManager source = this.source;
        if (source != null) {
            this.start(null);
            this.removeAllGeofences();
            Collection collection = source.getAllGeofences();
            if (collection != null && collection.size() > 0) {
                // The subclass receives a new list, so changing it leaves the manager's collection
                // untouched.
                ArrayList list = new ArrayList(collection);
                this.onGeofencesLoaded(list);
            }
            source.addListener(this);
        }
    }

    @Override
    public final void onStop(Map attr) {
        GeofenceManager source = this.source;
        if (source != null) {
            // Mirrors onStart in reverse: stop, reset the subclass, then unregister.
            this.stop(null);
            this.removeAllGeofences();
            source.removeListener(this); 
        }
    }

    /**
     * Once listeners is null, addListener does nothing.
     */
    @Override
    public final void release() {
        // With source null, later onStart and onStop calls do nothing.
        this.source = null;
        if (this.listeners != null) {
            this.listeners.clear();
            this.listeners = null;
        }
        this.onReset();
    }

}
