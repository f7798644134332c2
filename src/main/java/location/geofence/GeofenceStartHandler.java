/*
 * Starts and stops a geofence session on the LocationEngineGeofenceService. A start message adds
 * this handler to the service's active queue and registers it for start, sticky, transition and
 * proximity callbacks. It then calls onStart and records the requester. An end relay undoes
 * exactly these registrations, calls onStop and forwards the end to the channel that delivered it.
 * onRelease clears the service's listeners and drops the reference, after which both handlers do
 * nothing.
 */
package location.geofence;

import app.channel.MessageChannel;
import app.geofence.model.GeofenceEvent;
import app.listeners.QueueUtil;

import geofence.GeofenceContext;
import geofence.LocationEngineGeofenceService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class GeofenceStartHandler extends MessageChannel
{
    /**
     * Taken from host.isEnabled() once at construction, so registering and unregistering the
     * sticky callback always match for one handler.
     */
    public final boolean sticky;

    public LocationEngineGeofenceService controller;

    public long startTime;

    public GeofenceStartHandler(GeofenceContext host) {
        super(host);
        this.sticky = host.isEnabled();
        this.controller = host.getLocationEngineGeofenceService();
    }

    @Override
    public final void onMessage(MessageChannel channel, String action, Object data)
    {
        if (action == "GEOFENCE_START"
         || action == "GEOFENCE_START_GEOFENCE_EVENT")
        {
            final LocationEngineGeofenceService  controller;

            if ((controller = this.controller) != null) {

                startTime = 0;

                final GeofenceEvent geofenceEvent;
                final Map<String, GeofenceEvent> extras;
                // Only the geofence-event start passes extras, as a one-entry map holding the
                // event under "geofenceEvent"; a plain start passes null.
                if (action == "GEOFENCE_START_GEOFENCE_EVENT") {
                    geofenceEvent = (GeofenceEvent)data;
                    extras = new HashMap<String, GeofenceEvent>(1);
                    extras.put("geofenceEvent", geofenceEvent);
                } else {
                    geofenceEvent = null;
                    extras = null;
                }

                final ConcurrentLinkedQueue activeQueue = controller.activeQueue;

                if (activeQueue != null) {
                    // The queue is changed while holding its monitor, so these changes do not
                    // interleave with other code that locks the same queue.
                    synchronized (activeQueue) {
                        QueueUtil.addIfAbsent(activeQueue, this);
                    }
                }

                controller.registerStart(this);
                if (sticky) {
                    controller.registerSticky(this);
                }
                controller.registerTransitions(this);
                controller.registerProximity(this);

                controller.onStart(extras);

                this.parent = channel;
                this.tag = action;
            }
        }
    }

    @Override
    public final void onRelay(MessageChannel channel, String action, Object data)
    {
        if (action == "GEOFENCE_END"
         || action == "GEOFENCE_END_ORBIT")
        {
            final LocationEngineGeofenceService  controller;

            if ((controller = this.controller) != null) {

                final ConcurrentLinkedQueue activeQueue = controller.activeQueue;

                if (activeQueue != null) {
                    synchronized (activeQueue) {
                        QueueUtil.removeIfPresent(activeQueue, this);
                    }
                }

                controller.unregisterStart(this);
                if (sticky) {
                    controller.unregisterSticky(this);
                }
                controller.unregisterTransitions(this);
                controller.unregisterProximity(this);

                controller.onStop(null);

                this.parent = null;
                this.tag = null;

                // The end is forwarded under the same action, but its data is replaced with null.
                channel.enqueue(channel, action, null);
            }
        }
    }

    @Override
    public final void onRelease()
    {
        final LocationEngineGeofenceService controller;

        if ((controller = this.controller)!=null) {
            controller.clearListeners(null);
            this.controller = null;
        }
    }
}
