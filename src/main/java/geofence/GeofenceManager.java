/*
 * Keeps geofence listeners in a queue that several threads may share, while each subclass decides
 * how geofences are stored, listed and found.
 */
package geofence;

import app.clientstore.engine.ResourceHolder;
import app.listeners.QueueUtil;
import app.geofence.model.GeofenceData;
import app.geofence.model.GeofenceId;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds the listener queue; subclasses supply lookup, and adding, removing and updating of
 * geofences.
 */
public abstract class GeofenceManager
        implements ResourceHolder {
    /**
     * Created once in the constructor and never replaced; addListener and removeListener lock it
     * around their QueueUtil calls.
     */
    public final ConcurrentLinkedQueue listeners;

    public abstract Queue getAllGeofences();

    public GeofenceManager() {
        this.listeners = new ConcurrentLinkedQueue();
    }

    public abstract List findGeofences(String owner);

    public abstract GeofenceData findGeofence(GeofenceId id);

    public abstract void addGeofence(GeofenceData geofence);

    public abstract void removeGeofence(GeofenceData geofence);

    public abstract void updateGeofence(GeofenceData geofence);

    public final void addListener(GeofenceListener listener) {
        ConcurrentLinkedQueue queue = this.listeners;
        if (queue != null) {
            // Locking the queue makes this QueueUtil call and the one in removeListener run one at
            // a time, so two listener changes on the same manager cannot interleave.
            synchronized (queue) {
                QueueUtil.addIfAbsent(queue, listener);
            }

        }
    }

    public final void removeListener(GeofenceListener listener) {
        ConcurrentLinkedQueue queue = this.listeners;
        if (queue != null) {
            synchronized (queue) {
                QueueUtil.removeIfPresent(queue, listener);
            }

        }
    }
}
