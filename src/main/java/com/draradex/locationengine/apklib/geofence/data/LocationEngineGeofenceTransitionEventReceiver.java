/*
 * Converts an activity-transition result into an ActivityTransitionEventDataArray and re-sends it
 * inside the app through LocalBroadcastManager.
 */
package com.draradex.locationengine.apklib.geofence.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityTransitionResult;

import app.location3.ActivityTransitionEventDataArray;
import app.db.ActivityTransitionUtils;

public class LocationEngineGeofenceTransitionEventReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent passes null to the converter; a broadcast goes out only when the converter
        // returns a non-null array.
        ActivityTransitionEventDataArray eventDataArray = ActivityTransitionUtils.toTransitionRecord((intent != null)? ActivityTransitionResult.extractResult(intent) : null);
        if (eventDataArray != null) {
            // Send transition event broadcast
            Intent broadcastIntent = new Intent("geofenceTransitionEvent07302003");
            broadcastIntent.putExtra("geofenceTransitionEventDataArray", eventDataArray);
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        }
    }
}
