/*
 * Forwards geofence events from the event data service to whichever channel last turned it on. A
 * GEOFENCE_EVENT_UPDATE message carrying true adds this object to the service's listener queue and
 * records the sender and message as the target. The same name relayed with false removes it and
 * clears the target. Each onResult is then enqueued to that target under the recorded tag, and
 * onRelease detaches from the service and drops it, so later messages are ignored.
 */
package app.geofence;

import app.channel.MessageChannel;
import app.geofence.model.GeofenceEvent;
import app.listeners.QueueUtil;

import geofence.GeofenceContext;
import geofence2.GeofenceServiceBase;
import geofence2.ResultCallback;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class GeofenceEventListener extends MessageChannel implements ResultCallback {

    public GeofenceServiceBase eventService;

    public GeofenceEventListener(GeofenceContext geofenceContext) {
        super(geofenceContext);
        this.eventService = geofenceContext.getGeofenceEventDataService();
    }

    @Override
    public final void onRelease() {
        if (eventService != null) {
            eventService.removeListener(this);
            eventService = null;
        }
    }

    @Override
    public final void onMessage(MessageChannel source, String message, Object arg) {
        if (message != "GEOFENCE_EVENT_UPDATE" || eventService == null) {
            return;
        }

        if ((Boolean) arg) {
            ConcurrentLinkedQueue listeners = eventService.listeners;
            if (listeners != null) {
                // The queue is locked for the add, so the add does not interleave with other code
                // that locks the same queue.
                synchronized (listeners) {
                    QueueUtil.addIfAbsent(listeners, this);
                }
            }
            this.parent = source;
            this.tag = message;
        }
    }

    @Override
    public final void onRelay(MessageChannel source, String message, Object arg) {
        if (message == "GEOFENCE_EVENT_UPDATE" && eventService != null && !(Boolean) arg) {
            eventService.removeListener(this);
            this.parent = null;
            this.tag = null;
        }
    }

    @Override
    public final void onResult(GeofenceEvent geofenceEvent) {
        // Reading parent once into a local keeps a concurrent relay that clears the field from
        // making it null between the check and the enqueue.
        final MessageChannel parent = this.parent;
        if (parent != null) {
            final String tag = this.tag;
            parent.enqueue(this, tag, geofenceEvent);
        }
    }

}
