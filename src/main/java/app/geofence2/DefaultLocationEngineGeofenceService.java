/*
 * Geofence tracking service whose rounds always start 15 s after the previous round ends.
 */
package app.geofence2;

import geofence.LocationEngineGeofenceService;

public final class DefaultLocationEngineGeofenceService extends LocationEngineGeofenceService {
    /**
     * Every instance uses the same fixed 15000L timeout.
     */
    public DefaultLocationEngineGeofenceService() {
        super(15000L);
    }
}
