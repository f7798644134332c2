/*
 * Callbacks for a geofence that was added, removed or updated.
 */
package geofence;

import app.geofence.model.GeofenceData;

public interface GeofenceListener {
    void onAdded(GeofenceData geofence);
    void onRemoved(GeofenceData geofence);
    void onUpdated(GeofenceData geofence);
}
