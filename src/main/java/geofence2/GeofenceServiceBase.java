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

/**
 * Attaches to a GeofenceManager and hands subclasses a copy of its current geofences on start.
 * After that it receives change events as a listener.
 */
public abstract class GeofenceServiceBase extends BaseListener implements GeofenceListener {

    public GeofenceManager source;
    public ConcurrentLinkedQueue pending = new ConcurrentLinkedQueue();

    public abstract void onDetach();

    public abstract void onGeofencesLoaded(ArrayList geofences);

    public void onReset() {

    }

    public final void addListener(ResultCallback listener) {
        ConcurrentLinkedQueue pending = this.pending;
        if (pending != null) {
            synchronized (pending) {
                QueueUtil.addIfAbsent(pending, listener);
            }
        }
    }

    public final void removeListener(ResultCallback listener) {
        ConcurrentLinkedQueue pending = this.pending;
        if (pending != null) {
            synchronized (pending) {
                QueueUtil.removeIfPresent(pending, listener);
            }
        }
    }

    public final void onAttach(GeofenceContext context) {
        this.source = context.geofenceManager;
    }

    /**
     * onDetach runs before loading so subclasses reset first. onGeofencesLoaded is skipped when
     * there are no geofences, and registration comes last.
     */
    @Override
    public final void onStart(Map attr) {
        GeofenceManager source = this.source;
        if (source != null) {
            this.start(null);
            this.onDetach();
            Collection collection = source.getListeners();
            if (collection != null && collection.size() > 0) {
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
            this.stop(null);
            this.onDetach();
            source.removeListener(this); 
        }
    }

    /**
     * Once pending is null, addListener does nothing.
     */
    @Override
    public final void release() {
        this.source = null;
        if (this.pending != null) {
            this.pending.clear();
            this.pending = null;
        }
        this.onReset();
    }

}
