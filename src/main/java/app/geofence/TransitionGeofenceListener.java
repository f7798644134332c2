/*
 * Forwards activity transition event arrays from the transition callback registry to the channel
 * that last enabled it. A GEOFENCE_TRANSITION_EVENT_UPDATE message carrying true registers this
 * callback and records the sender and message as the target. The same name relayed with false
 * unregisters it and clears the target. onGeofenceEvent enqueues each array to that target under
 * the tag, and onRelease unregisters and drops the registry.
 */
package app.geofence;

import app.channel.MessageChannel;
import app.location3.ActivityTransitionEventDataArray;

import geofence.GeofenceContext;
import geofence2.CallbackRegistry;
import geofence2.GeofenceCallback;

public final class TransitionGeofenceListener extends MessageChannel implements GeofenceCallback {

    public CallbackRegistry registry;

    public TransitionGeofenceListener(GeofenceContext geofenceContext) {
        super(geofenceContext);
        this.registry = geofenceContext.getGeofenceTransitionEventDataService();
    }

    @Override
    public final void onRelease() {
        if (registry != null) {
            registry.removeCallback(this);
            registry = null;
        }
    }

    @Override
    public final void onMessage(MessageChannel source, String message, Object arg) {
        if (message == "GEOFENCE_TRANSITION_EVENT_UPDATE" && registry != null) {
            if ((Boolean) arg) {
                registry.addCallback(this);
                this.parent = source;
                this.tag = message;
            }
        }
    }

    @Override
    public final void onRelay(MessageChannel source, String message, Object arg) {
        if (message == "GEOFENCE_TRANSITION_EVENT_UPDATE" && registry != null) {
            if (!(Boolean) arg) {
                registry.removeCallback(this);
                this.parent = null;
                this.tag = null;
            }
        }
    }


    @Override
    public final void onGeofenceEvent(ActivityTransitionEventDataArray activityTransitionEventDataArray) {
        // Read once into a local so a concurrent relay clearing parent cannot make it null after
        // the check.
        final MessageChannel parent = this.parent;

        if (parent != null) {
            final String tag = this.tag;
            parent.enqueue(this, tag, activityTransitionEventDataArray);
        }
    }
}
