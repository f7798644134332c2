/*
 * Delivers activity transition data that arrives as a local broadcast to the callbacks held in the
 * owning provider's queue. The provider creates this receiver, registers it in start, and on reset
 * unregisters it and clears the back-reference, after which broadcasts are ignored.
 */
package geofence4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.location3.ActivityTransitionEventDataArray;
import app.log.ErrorLogger;
import geofence2.CallbackEntry;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ActivityTransitionEventReceiver extends BroadcastReceiver {

    /**
     * Set to null by the provider's onReset; onReceive then returns without reading the intent.
     */
    public ActivityTransitionProvider activityTransitionProvider;


    @Override
    public final void onReceive(Context context, Intent intent) {
        if (activityTransitionProvider != null) {
            ActivityTransitionEventDataArray data = (ActivityTransitionEventDataArray) intent
                    .getSerializableExtra("geofenceTransitionEventDataArray");


            if (data != null) {
                // Dispatch event through CallbackRegistry
                ConcurrentLinkedQueue queue = this.activityTransitionProvider.queue;

                if (queue != null) {
                    synchronized (queue) {
                        // Iteration holds the queue's monitor, so code that synchronizes on the
                        // same queue waits until delivery ends.
                        Iterator iterator = queue.iterator();

                        while (iterator.hasNext()) {
                            // A callback that throws is logged and skipped, and the later entries
                            // still get the event.
                            try {
                                CallbackEntry entry = (CallbackEntry) iterator.next();
                                // Only strictly newer data is delivered: an entry stamped 1000
                                // ignores data stamped 1000 and receives data stamped 1001.
                                if (data.timestamp > entry.timestamp) {
                                    entry.callback.onGeofenceEvent(data);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ErrorLogger.logError("GeofenceTransitionEventDataService", e);
                            }
                        }
                    }
                }
            }
        }
    }


    public ActivityTransitionEventReceiver(ActivityTransitionProvider activityTransitionProvider) {
        this.activityTransitionProvider = activityTransitionProvider;
    }
}
