/*
 * Receives geofence events batched into one ActivityTransitionEventDataArray, and is registered
 * through CallbackRegistry.
 */
package geofence2;

import app.location3.ActivityTransitionEventDataArray;

public interface GeofenceCallback {
    public void onGeofenceEvent(ActivityTransitionEventDataArray array);
}
