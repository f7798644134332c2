package app.geofence2;

import geofence.LocationEngineGeofenceService;

public final class GeofenceTimeoutTask extends LocationEngineGeofenceService {
    /**
     * Every instance uses the same fixed 15000L timeout.
     */
    public GeofenceTimeoutTask() {
        super(15000L);
    }
}
