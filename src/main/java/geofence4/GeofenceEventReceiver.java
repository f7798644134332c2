/*
 * Turns a local broadcast of geofencing event data into a GeofenceEvent and hands it to each
 * callback in the provider's listener queue. Each triggering request id is looked up in the
 * provider's geofence source. The geofences found are gathered together with the triggering
 * location and the ingress and egress flags. The event is built only when at least one id is
 * found.
 */
package geofence4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.geofence.model.GeofenceData;
import app.geofence.model.GeofenceEvent;
import app.geofence.model.GeofenceId;
import app.log.ErrorLogger;
import geofence2.ResultCallback;
import geofence5.GeofencingEventData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Broadcast receiver for local broadcasts carrying geofencing event data;
 * dispatches the resulting geofence events to the registered callbacks.
 *
 * @see com.google.android.gms.location.GeofencingClient
 * @see BroadcastReceiver
 */
public final class GeofenceEventReceiver extends BroadcastReceiver {

    /**
     * Set to null by the provider's onReset, after which every broadcast is dropped.
     */
    public GoogleGeofenceProvider geofenceProvider;

    @Override
    public final void onReceive(Context context, Intent intent) {

        if (geofenceProvider != null) {
            GeofencingEventData data = (GeofencingEventData) intent.getSerializableExtra("geofencingEventData");
            // An intent without the extra produces no event and no callbacks.
            if (data == null) {
                return;
            }

            List<String> triggeringIds = data.triggeringGeofenceIds;
            ArrayList geofenceDataList = new ArrayList();

            for (String geofenceId : triggeringIds) {
                // Each lookup key pairs the raw request id from the event with this app's package
                // name.
                GeofenceId id = new GeofenceId(geofenceId, context.getPackageName());
                // With no source set, no id is found and nothing is dispatched.
                GeofenceData geofence = geofenceProvider.source != null
                        ? geofenceProvider.source.findGeofence(id)
                        : null;
                // Unknown ids are dropped: three triggering ids, one of them unknown, give an
                // event that lists two geofences.
                if (geofence != null) {
                    geofenceDataList.add(geofence);
                }
            }

            int triggered = geofenceDataList.size();

            if (triggered > 0) {
                GeofenceEvent event = new GeofenceEvent();
                event.geofences = geofenceDataList;
                event.location = data.triggeringLocation;
                event.ingress = data.ingress;
                event.egress = data.egress;

                // Dispatch event to the registered callbacks
                ConcurrentLinkedQueue listeners = geofenceProvider.listeners;
                if (listeners != null) {
                    synchronized (listeners) {
                        Iterator iterator = listeners.iterator();

                        while (iterator.hasNext()) {
                            // Each callback is guarded separately, so one callback that throws
                            // does not stop the rest.
                            try {
                                ResultCallback callback = (ResultCallback) iterator.next();
                                callback.onResult(event);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ErrorLogger.logError("GeofenceEventDataService", e);
                            }
                        }

                    }
                }
            }

        }
    }

    public GeofenceEventReceiver(GoogleGeofenceProvider geofenceProvider) {
        this.geofenceProvider = geofenceProvider;
    }
}
