/*
 * Turns a geofencing broadcast into a GeofencingEventData and re-sends it inside the app through
 * LocalBroadcastManager. Only events without an error, with an enter or exit transition and with
 * at least one triggering geofence produce a broadcast: the ids are collected with their prefix
 * removed, and the triggering location is converted along with ingress and egress flags. Any other
 * event, including a null intent, sends nothing.
 */
package com.draradex.locationengine.apklib.geofence.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import geofence5.GeofencingEventData;
import app.db.LocationConverter;

import java.util.ArrayList;
import java.util.List;

public class LocationEngineGeofenceEventReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = (intent != null)? GeofencingEvent.fromIntent(intent) : null;
        if (geofencingEvent != null) {
            // An event with an error sends no broadcast; its error code is read but not passed on.
            if (geofencingEvent.hasError()) {
                // Get the error code
                geofencingEvent.getErrorCode();
            } else {
                GeofencingEventData geofencingEventData = null;
                int transitionCode = geofencingEvent.getGeofenceTransition();
                // Any other transition, such as dwell, leaves the data null, so nothing is sent.
                boolean isEntering = transitionCode == Geofence.GEOFENCE_TRANSITION_ENTER;
                boolean isExiting = transitionCode == Geofence.GEOFENCE_TRANSITION_EXIT;
                if (isEntering || isExiting) {
                    List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
                    // A null geofence list counts as empty, which also produces no broadcast.
                    int triggeringGeofencesCount = (triggeringGeofences != null) ? triggeringGeofences.size() : 0;
                    if (triggeringGeofencesCount > 0) {
                        ArrayList<String> triggeringGeofenceIds = new ArrayList<>(triggeringGeofencesCount);
                        String requestId;
                        for (Geofence geofence : triggeringGeofences) {
                            requestId = geofence.getRequestId();
                            // strip the "DRARADEX_" prefix
                            if (requestId.startsWith("DRARADEX_")) {
                                // 9 is the length of the prefix checked above: the prefix
                                // followed by "home" becomes "home". Ids without the prefix pass
                                // unchanged.
                                requestId = requestId.substring(9);
                            }
                            triggeringGeofenceIds.add(requestId);
                        }

                        geofencingEventData = new GeofencingEventData();
                        geofencingEventData.triggeringGeofenceIds = triggeringGeofenceIds;
                        // The location is converted with LocationConverter before it is stored in
                        // the event data.
                        geofencingEventData.triggeringLocation = LocationConverter.fromLocation(geofencingEvent.getTriggeringLocation());
                        // Exactly one of ingress and egress is true, since only enter or exit
                        // reaches this point.
                        geofencingEventData.ingress = isEntering;
                        geofencingEventData.egress = isExiting;
                    }
                }
                if (geofencingEventData != null) {
                    // Broadcast the event locally
                    // The action and extra key must match the local receivers' filter and lookup
                    // exactly.
                    Intent broadcastIntent = new Intent("geofenceEvent03022017");
                    broadcastIntent.putExtra("geofencingEventData", geofencingEventData);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                }
            }
        }
    }
}
