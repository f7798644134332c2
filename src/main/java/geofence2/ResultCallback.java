/*
 * Receives a GeofenceEvent; GeofenceServiceBase keeps these callbacks in its listener queue.
 */
package geofence2;

import app.geofence.model.GeofenceEvent;

public interface ResultCallback {
    public void onResult(GeofenceEvent event);
}
